-- A database at version 0 (no databaseVersion row), as the update steps of DatabaseHandler expect it.
CREATE TABLE `settings` (`settingName` VARCHAR(100) NOT NULL PRIMARY KEY, `settingValue` VARCHAR(500) NOT NULL DEFAULT '');
CREATE TABLE `rooms` (`id` INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY, `name` VARCHAR(100) NOT NULL);
CREATE TABLE `nodes` (`id` INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY, `name` VARCHAR(100) NOT NULL, `relayPort` INT(11) NOT NULL, `roomid` INT(11) NOT NULL);
CREATE TABLE `devices` (`id` INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY, `roomid` INT(11) NOT NULL, `name` VARCHAR(100) NOT NULL, `carrierCapabilities` VARCHAR(50) NOT NULL, `housecode` VARCHAR(20) NOT NULL DEFAULT '', `unitcode` VARCHAR(20) NOT NULL DEFAULT '', `state` TINYINT(2) NOT NULL DEFAULT 0);
CREATE TABLE `users` (`id` INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY, `username` VARCHAR(100) NOT NULL, `password` VARCHAR(300) NOT NULL, `emailAddress` VARCHAR(200) NOT NULL, `userIdentifier` VARCHAR(50) NOT NULL, `home` TINYINT(2) NOT NULL DEFAULT 0);
CREATE TABLE `environment` (`nodeid` INT(11) NOT NULL, `timestamp` BIGINT NOT NULL, `temperature` FLOAT, `humidity` FLOAT, PRIMARY KEY (`nodeid`, `timestamp`), CONSTRAINT `environment_ibfk_1` FOREIGN KEY (`nodeid`) REFERENCES `nodes` (`id`));
INSERT INTO `rooms` (`name`) VALUES ('Living');
INSERT INTO `nodes` (`name`, `relayPort`, `roomid`) VALUES ('node1', 36735, 1);
INSERT INTO `settings` (`settingName`, `settingValue`) VALUES ('mail', 'false');
