/*
 * Uses the one daemon that RunningDaemon keeps for the class, with the devices from insertDevices,
 * and empties the schedules table before each test while RunningDaemon empties the stub log. Most
 * tests create and delete schedules over SCHEDULE commands, then poll the stub log for the signals
 * the daemon sent when they ran. One test restarts that shared daemon to check that stored
 * schedules are armed at start. The last test leaves the daemon alone: it puts a recording timer
 * into Schedule.timer and calls armSchedule directly to check the first run times and periods it
 * computes.
 */
package com.evlevia.homecontrol;

import static com.evlevia.homecontrol.TestDaemon.query;
import static com.evlevia.homecontrol.TestDaemon.sql;
import static com.evlevia.homecontrol.TestDaemon.stubLog;
import static com.evlevia.homecontrol.TestDaemon.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evlevia.homecontrol.TestDaemon.Line;
import com.evlevia.homecontrol.common.ScheduleTemplate.Enum_SchedulingType;
import com.evlevia.homecontrol.server.Schedule;

/** Schedules created over the API of a running daemon, and the arming of recurring ones. */
public class ScheduleTest extends RunningDaemon {
	/**
	 * Lamp as the API writes a device: its id, name, housecode 11111, unitcode 1 and room Living,
	 * with fields joined by di.
	 */
	static final String LAMP = "1;diLamp;di11111;di1;di0;di1;riLiving;difalse;di0";

	@BeforeClass
	public static void startDaemon() throws Exception {
		daemon = TestDaemon.standard("node1", 36735);
		insertDevices();
		daemon.start();
	}

	@Before
	public void clear() throws Exception {
		sql("DELETE FROM schedules");
	}

	/**
	 * Builds a new one-time schedule, id 0, fields joined by si; once("A", "device", "x", true, 5)
	 * gives "0;siA;sidevice;six;sitrue;sionce;si5".
	 */
	static String once(String name, String type, String object, boolean state, long at) {
		return "0;si" + name + ";si" + type + ";si" + object + ";si" + state + ";sionce;si" + at;
	}

	@Test
	public void oneTimeSchedulesSwitchDevicesGroupsAndRunCommands() throws Exception {
		long now = System.currentTimeMillis();
		try (Line l = daemon.login("alice", "secretpass")) {
			assertEquals("SUCCESS", l.ask("SCHEDULE.CREATE():" + once("LampOn", "device", LAMP, true, now + 2000)));
			// A group is given as its id and name, joined by dgi.
			assertEquals("SUCCESS", l.ask("SCHEDULE.CREATE():" + once("FansOn", "deviceGroup", "1;dgiFans", true, now + 2500)));
			assertEquals("SUCCESS", l.ask("SCHEDULE.CREATE():" + once("Mute", "command", "Mute;ci1;ciKEY_MUTE;ci2;ci1;ciLiving.TV", true, now + 3000)));
			String list = l.ask("SCHEDULE.GETLIST");
			// The list shows the group expanded to its member, device 3 Fan, and the command
			// schedule with its time as given.
			assertTrue(list, list.matches("SCHEDULES\\(\\):\\d+;siFansOn;sideviceGroup;si1;dgiFans;dgi3;diFan;.*;se\\d+;siLampOn;sidevice;si1;diLamp;.*"
					+ ";se\\d+;siMute;sicommand;siMute;ci1;ciKEY_MUTE;ci2;ci1;ciLiving.TV;sitrue;sionce;si" + (now + 3000)));
		}
		// The three schedules run 2, 2.5 and 3 seconds after now, so the log is awaited until it
		// holds all three lines.
		assertTrue(waitFor(10, () -> stubLog().size() == 3));
		assertEquals(List.of("send 11111 1 1", "send 11111 3 1", "irsend SEND_ONCE TV KEY_MUTE"), stubLog());
		assertEquals("1", query("SELECT state FROM devices WHERE name='Lamp'"));
		// Rearming, as a deleted schedule does, runs none of those that ran already.
		java.nio.file.Files.write(TestDaemon.STUB_LOG, new byte[0]);
		String later = once("Later", "command", "Mute;ci1;ciKEY_MUTE;ci2;ci1;ciLiving.TV", true, now + 60000);
		try (Line l = daemon.login("alice", "secretpass")) {
			assertEquals("SUCCESS", l.ask("SCHEDULE.CREATE():" + later));
			// replaceFirst swaps the leading id 0 for the stored id, the only form of the schedule
			// that DELETE is given here.
			assertEquals("SUCCESS", l.ask("SCHEDULE.DELETE(" + later.replaceFirst("0", query("SELECT id FROM schedules WHERE name='Later'")) + ")"));
		}
		// Two seconds give any wrongly rerun schedule time to show in the log.
		Thread.sleep(2000);
		assertEquals(List.of(), stubLog());
	}

	@Test
	public void deletedSchedulesDoNotRunAndStoredOnesRunAfterARestart() throws Exception {
		long now = System.currentTimeMillis();
		String gone = once("Gone", "command", "Mute;ci1;ciKEY_MUTE;ci2;ci1;ciLiving.TV", true, now + 4000);
		try (Line l = daemon.login("alice", "secretpass")) {
			assertEquals("SUCCESS", l.ask("SCHEDULE.CREATE():" + gone));
			String id = query("SELECT id FROM schedules WHERE name='Gone'");
			// Deleted four seconds before it would run.
			assertEquals("SUCCESS", l.ask("SCHEDULE.DELETE(" + gone.replaceFirst("0", id) + ")"));
			assertEquals("SCHEDULES():<empty>", l.ask("SCHEDULE.GETLIST"));
		}
		// Waits past the four seconds the deleted schedule had.
		Thread.sleep(5000);
		assertEquals(List.of(), stubLog());

		// Stored while the daemon is down, it is armed by the next start.
		daemon.close();
		// Command id 1 is Mute on the TV, due five seconds after now, written straight into the
		// table without the daemon.
		sql("INSERT INTO schedules (name, objectType, objectToUse, desiredState, schedulingType, timestamp, days, hour, minute) VALUES ('Later', 'command', 1, 1, 'once', "
				+ (System.currentTimeMillis() + 5000) + ", '', 0, 0)");
		daemon.start();
		assertTrue(waitFor(15, () -> stubLog().equals(List.of("irsend SEND_ONCE TV KEY_MUTE"))));
	}

	@Test
	public void recurringScheduleRunsOnItsDayAtItsMinute() throws Exception {
		Calendar next = Calendar.getInstance();
		// The next whole minute, or the one after when fewer than ten seconds are left: at
		// 10:41:55 it is 10:43:00, at 10:41:20 it is 10:42:00.
		next.add(Calendar.MINUTE, next.get(Calendar.SECOND) > 50 ? 2 : 1);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		try (Line l = daemon.login("alice", "secretpass")) {
			// A recurring schedule switching the group Fans off, with its day, hour and minute
			// joined by s2.
			assertEquals("SUCCESS", l.ask("SCHEDULE.CREATE():0;siFanWeekly;sideviceGroup;si1;dgiFans;sifalse;sireoccuring;si"
					+ next.get(Calendar.DAY_OF_WEEK) + ";s2" + next.get(Calendar.HOUR_OF_DAY) + ";s2" + next.get(Calendar.MINUTE)));
			// The Fan is switched on first, so the schedule's off shows as a second log line.
			assertEquals("SUCCESS", l.ask("COMMAND.RUN(SWITCH):Kitchen.Fan;commSep1;commSep1"));
		}
		assertEquals("reoccuring", query("SELECT schedulingType FROM schedules"));
		// Up to 140 seconds, longer than the two minutes the chosen minute can lie ahead.
		assertTrue(waitFor(140, () -> stubLog().equals(List.of("send 11111 3 1", "send 11111 3 0"))));
		// The schedule may not fire before its minute.
		assertTrue(System.currentTimeMillis() >= next.getTimeInMillis());
	}

	/** Records what armSchedule hands to the timer. */
	static class RecordingTimer extends Timer {
		final List<Date> firstRuns = new ArrayList<>();
		final List<Long> periods = new ArrayList<>();

		@Override
		public void scheduleAtFixedRate(TimerTask task, Date firstTime, long period) {
			firstRuns.add(firstTime);
			periods.add(period);
		}
	}

	@Test
	public void recurringScheduleIsArmedForItsNextDayAndHourAndWeekly() {
		Calendar now = Calendar.getInstance();
		int today = now.get(Calendar.DAY_OF_WEEK);
		// Gives the day before today in Calendar's 1 to 7 count: today 1 gives (6 % 7) + 1 = 7,
		// today 3 gives 2.
		int yesterday = (today + 5) % 7 + 1;
		RecordingTimer timer = new RecordingTimer();
		// A static field; the daemon runs in another process, so only this JVM's schedules use the
		// recording timer.
		Schedule.timer = timer;
		Schedule s = new Schedule();
		s.setSchedulingType(Enum_SchedulingType.reoccuring);
		s.setDays(new Integer[] { today, yesterday });
		// An hour that already passed today (or, just after midnight, the first minute).
		boolean passed = now.get(Calendar.HOUR_OF_DAY) > 0;
		s.setHour(passed ? now.get(Calendar.HOUR_OF_DAY) - 1 : 0);
		s.setMinute(passed ? 59 : 0);
		assertTrue(s.armSchedule());

		// Each day gets its own task, recorded in the order of getDays, with a period of one week,
		// 604800000 ms.
		for (int i = 0; i < 2; i++) {
			Calendar at = Calendar.getInstance();
			at.setTime(timer.firstRuns.get(i));
			assertEquals(s.getDays()[i].intValue(), at.get(Calendar.DAY_OF_WEEK));
			assertEquals(s.getHour(), at.get(Calendar.HOUR_OF_DAY));
			assertEquals(s.getMinute(), at.get(Calendar.MINUTE));
			assertTrue(at.after(now));
			assertEquals(7 * 24 * 3600 * 1000L, timer.periods.get(i).longValue());
		}
		// Today's time has passed, so today's run is next week; yesterday's is in six days.
		long days = (timer.firstRuns.get(0).getTime() - now.getTimeInMillis()) / (24 * 3600 * 1000L);
		assertEquals(passed ? 6 : 0, days);
		// Yesterday's weekday comes round again only after more than five days.
		assertTrue(timer.firstRuns.get(1).getTime() - now.getTimeInMillis() > 5 * 24 * 3600 * 1000L);
	}
}
