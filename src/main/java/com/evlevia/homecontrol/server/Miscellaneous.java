package com.evlevia.homecontrol.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class Miscellaneous {
	
	private static Date logDate;
	private static DateFormat sdf = null;
	
	static Logger logger = Logger.getLogger(Miscellaneous.class.getName());
	static FileHandler fileHandler = null;
	public static final String lineSeparator = java.lang.System.getProperty("line.separator");
	public static final String genericErrorMessage = "sldaskdm32oierror";
	
	protected static boolean logCleanerRunning = false;


	/**
	 * Writes event described in eventDescription into a logfile.
	 * @param eventDescription Description of event. May be arbitrary text.
	 * @param logLevel Level of the event. See {@link com.evlevia.homecontrol.server.Settings#logLevel Log level}.
	 */
	public static synchronized void logEvent(String eventDescription, int logLevel){
		
		//mask password for auth-server and auth-user: the pw follows the colon after the user name
		//or, for auth-server, the colon after the prefix, and may contain colons itself
		String needle;
		int passwordStart;
		needle = "AUTH-USER".toLowerCase();
		if(eventDescription.toLowerCase().contains(needle)){
			passwordStart = eventDescription.indexOf(":", eventDescription.toLowerCase().indexOf(needle) + needle.length() + 1);
			if(passwordStart >= 0 && !eventDescription.toLowerCase().contains("<passwordMasked>")){
				eventDescription = eventDescription.substring(0, passwordStart).concat("<passwordMasked>");
			}
		}
		needle = "AUTH-SERVER".toLowerCase();
		if(eventDescription.toLowerCase().contains(needle)){
			passwordStart = eventDescription.indexOf(":", eventDescription.toLowerCase().indexOf(needle) + needle.length());
			if(passwordStart >= 0 && !eventDescription.toLowerCase().contains("<passwordMasked>")){
				eventDescription = eventDescription.substring(0, passwordStart).concat("<passwordMasked>");
			}
		}
		
		//mask password for basic http authentication
		needle = "Authorization: Basic".toLowerCase();
		if(eventDescription.toLowerCase().contains(needle)){
			if(!eventDescription.toLowerCase().contains("<passwordMasked>")){
				// keep everything up to the " Basic " prefix and mask the rest
				eventDescription = eventDescription.substring(0, eventDescription.toLowerCase().indexOf(needle) 
						+ needle.length() + 1).concat("<passwordMasked>");
			}
		}
		
		if(logLevel <= Settings.logLevel)
		{
			logDate = new Date();
			SimpleDateFormat fallBackFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSSS");
			
			if(sdf == null && Settings.dateFormat != null){
				sdf = new SimpleDateFormat(Settings.dateFormat);
			}
			
			String formattedDate = null;
			
			if(sdf != null){
				formattedDate = sdf.format(logDate);  //use date format specified in settings
			}
			else {
				formattedDate = fallBackFormatter.format(logDate);  //use fallback date formatter
			}
			
			String textToLog = lineSeparator + formattedDate + ": " + eventDescription;
			
			File logFile = new File("HomeControlLogFile.txt");
			
			if(!logFile.exists()){
				try {
					logFile.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			try {
				Files.write(Paths.get("HomeControlLogFile.txt"), textToLog.getBytes(), StandardOpenOption.APPEND);
			} catch (IOException e) {
			}
			if(isDevelopment()){
				System.out.println(textToLog);
			}
			
			
			//cleanup
			if(logCleanerRunning == false && Math.random() < 0.01){
				
				logCleanerRunning = true;
				
				//cleanup logfile
				logEvent("Cleaning up log file.", 3);
				
				long maxSizeInBytes = ((long) Settings.logMaxSize)*1024*1024;
				
				if(logFile.exists() && logFile.length() > maxSizeInBytes){ //if logfile size > logMaxSize MB then rename it and add "-old"
					File archivedLogFile = new File("HomeControlLogFile.txt-old");
					logFile.renameTo(archivedLogFile);
					
					logEvent("Log renamed to " + archivedLogFile.getAbsolutePath(), 3);
				}
				logEvent("Cleaning up log file finished.", 3);
				
				//collect garbage
				
				logEvent(getGCStats(), 3);
				logEvent("Garbage collection start.", 3);
				System.gc();
				logEvent("Garbage collection finish.", 3);
				logEvent(getGCStats(), 3);
				
				logCleanerRunning = false;
			}
		}
	}
	
	/**
	 * Returns garbage collection statistics of the Java virtual machine.
	 */
	public static String getGCStats()
	{
		StringBuilder returnString = new StringBuilder();
	    long totalGarbageCollections = 0;
	    long garbageCollectionTime = 0;
	    
	    for(GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
	    {
	        long count = gc.getCollectionCount();

	        if(count >= 0)
	        {
	            totalGarbageCollections += count;
	        }

	        long time = gc.getCollectionTime();

	        if(time >= 0)
	        {
	            garbageCollectionTime += time;
	        }
	        
	    }
	    returnString.append("Total Garbage Collections: ".concat(Long.toString(totalGarbageCollections)).concat(lineSeparator));
	    returnString.append("Total Garbage Collection Time (ms): " + Long.toString(garbageCollectionTime));
	    return returnString.toString();

	}

	/** 
	 * Returns the stack trace from a Throwable as String.
	 * @param aThrowable The Throwable from which the stack trace should be read from.
	 * @return The stack trace.
	 */
	public static String getStackTraceAsString(Throwable aThrowable) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		aThrowable.printStackTrace(printWriter);
		return result.toString();
	}
	/** 
	 * Returns the stack trace from a Throwable as String.
	 * @param aThrowable The Throwable from which the stack trace should be read from.
	 * @return The stack trace.
	 */
	public static String getCustomStackTrace(Throwable aThrowable) {
	    final StringBuilder result = new StringBuilder( "Stacktrace: " );
	    result.append( aThrowable.toString() );
	    final String NEW_LINE = System.getProperty( "line.separator" );
	    result.append( NEW_LINE );

	    for ( StackTraceElement element : aThrowable.getStackTrace() ) {
	        result.append( element );
	        result.append( NEW_LINE );
	    }
	    return result.toString();
	}
	
	/**
	 * Notifies the admin via email.
	 * 
	 * @param text the text to send
	 * @param force if true, the notification will force-override disabled settings, otherwise it will be discarded
	 * @param verbosity the level of alerts that should be send
	 * @return true if email was successfully sent
	 */
	public static boolean notifyAdminViaEmail(String text, boolean force, int verbosity){
		if((Settings.notificationsEnabled && Settings.notificationVerbosity >= verbosity) | force){
			
			if(Settings.notificationToAddress.length() > 0 
					&& !Settings.notificationToAddress.equalsIgnoreCase("admin@localhost.com")){ //only send message of mail address is not default

				SmtpSimple smtp = new SmtpSimple();
				try {
					if(smtp.sendEmail(Settings.notificationMailServer, Settings.notificationMailServerPort, 
							Settings.notificationEncryptionType, Settings.notificationAuthenticate, 
							Settings.notificationUsername, Settings.notificationPassword, 
							Settings.notificationFromAddress, Settings.notificationToAddress, "Notification from HomeControl node " + Settings.nodeName, text)){
						logEvent("Successfully sent notification email to " + Settings.notificationToAddress + " via server " + Settings.notificationMailServer, 2);
						return true;
					} else {
						logEvent("Error sending notification email.", 2);
						return false;
					}



				} catch (Exception e) {
					logEvent("Error sending notification email: " + Miscellaneous.getStackTraceAsString(e), 2);
					return false;
				}
			} else {
				 logEvent("Error sending notification email: No valid mail address or only default address specified.", 2);
			}
		} else {
			logEvent("Email notifications are disabled.", 3);
		}
		return false;

		
	}
	
	public static class SmtpSimple {

		public SmtpSimple(){
			
		} 
		 
		public boolean sendEmail(final String mailServer, final int mailServerPort, String encryptionType, final boolean useAuthentication,
				final String username, final String password, final String aFromEmailAddr, final String aToEmailAddr, final String aSubject, final String aBody){
		    
		    Properties properties = System.getProperties();
	        properties.setProperty("mail.smtp.host", mailServer );
	        properties.setProperty("mail.smtp.port", String.valueOf(mailServerPort));
	        properties.setProperty("mail.smtp.auth", String.valueOf(useAuthentication));

	        //check if we should use STARTTLS, TLS or SSL for mail transport.
	        if(encryptionType.equalsIgnoreCase("STARTTLS"))
	        	properties.setProperty("mail.smtp.starttls.enable", "true");
	        else if(encryptionType.equalsIgnoreCase("TLS"))
	        	properties.setProperty("mail.smtp.ssl.enable", "true");
	        else if(encryptionType.equalsIgnoreCase("SSL"))
	        	properties.setProperty("mail.smtp.ssl.enable","true"); 
	        
		    
	        Authenticator auth = new Authenticator() {
	            protected PasswordAuthentication getPasswordAuthentication() {
	              return new PasswordAuthentication(username, password);
	            }
	          };
	          
	        Session session;
	        if(useAuthentication){
	        	session = Session.getDefaultInstance(properties, auth);
	        } else {
	        	session = Session.getDefaultInstance(properties, null);
	        }
	        
	        MimeMessage message = new MimeMessage(session);
	        
		    try {
				message.setFrom(new InternetAddress(aFromEmailAddr));
		        message.addRecipient(Message.RecipientType.TO, new InternetAddress(aToEmailAddr));
		        message.setSubject(aSubject);
		        message.setText(aBody);

		        Transport.send(message);
		      
		      return true;
			} catch (AddressException e) {
				System.err.println("Cannot send email. " + getStackTraceAsString(e));
			} catch (MessagingException e) {
				System.err.println("Cannot send email. " + getStackTraceAsString(e));
			}
		    
		    return false;
		    
		    
		  }
	}
	
	public static Thread.UncaughtExceptionHandler getUncaughtExceptionHandler(final int criticality){
	 Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
		    public void uncaughtException(Thread t, Throwable e) {
		        String error = "HomeControl service on node " + Settings.nodeName + " just experienced an uncaught Exception. " +
		        		"You may want to check the node and possibly restart it.\n" +
		        		"Error details:\n" + Miscellaneous.getStackTraceAsString(e);
		        
		        error = error.concat(lineSeparator + Miscellaneous.getSystemStatus());
		        
		        logEvent(error, 1);
		        
		        
		        notifyAdminViaEmail(error, false, criticality);
		        
		    }
		};
		return handler;
}
	
	public static String getSystemStatus(){
		StringBuilder builder = new StringBuilder();
		builder.append("SYSTEM STATUS" + lineSeparator + "============================================================");
        builder.append(lineSeparator); 
        builder.append("Application interface:" + lineSeparator);
        builder.append("plain text:\t");
        if(Settings.usePlain){
        	builder.append("enabled\t\t/\t");
        } else {
        	builder.append("disabled\t/\t");
        }
        if(TcpServer.isDaemonPlainAlive()){
        	builder.append("alive");
        } else {
        	builder.append("dead");
        }
        builder.append(lineSeparator);
        builder.append("encrypted:\t");
        if(Settings.useSsl){
        	builder.append("enabled\t\t/\t");
        } else {
        	builder.append("disabled\t/\t");
        }
        if(TcpServer.isDaemonEncryptedAlive()){
        	builder.append("alive");
        } else {
        	builder.append("dead");
        }
        builder.append(lineSeparator + "==============================" + lineSeparator);
 
        builder.append("Web interface:" + lineSeparator);
        builder.append("plain text:\t");
        if(Settings.useWebserverPlain){
        	builder.append("enabled\t\t/\t");
        } else {
        	builder.append("disabled\t/\t");
        }
        if(Webserver.isWebserverPlainAlive()){
        	builder.append("alive");
        } else {
        	builder.append("dead");
        }
        builder.append(lineSeparator);
        builder.append("encrypted:\t");
        if(Settings.useWebserverSsl){
        	builder.append("enabled\t\t/\t");
        } else {
        	builder.append("disabled\t/\t");
        }
        if(Webserver.isWebserverEncryptedAlive()){
        	builder.append("alive");
        } else {
        	builder.append("dead");
        }
        builder.append(lineSeparator + "==============================" + lineSeparator);
        
        builder.append("Sensors:" + lineSeparator);
        for(Sensor s : Sensor.getSensorList()){
        	builder.append("Sensor " + s.getSensorName() + " (" +s.getRoom().getName() + "):\t");
        	if(s.isActive()){
            	builder.append("enabled\t\t/\t");
            } else {
            	builder.append("disabled\t/\t");
            }
        	if(s.isAlive()){
            	builder.append("alive");
            } else {
            	builder.append("dead");
            }
        	builder.append("\t\ttype: "+s.getClass().getSimpleName());
        	builder.append(lineSeparator);
        }
        
        builder.append(lineSeparator + "============================================================");
    
        return builder.toString();
        
	}
	
	/**
	 * Loads a file from the file system.
	 * @param file the file to be loaded
	 * @return the file's content
	 */
	public static String readFile(File file){
		String content=null;
		FileReader reader;
		try {
			reader = new FileReader(file);
			char[] chars = new char[(int) file.length()];
			reader.read(chars);
			content = new String(chars);
			reader.close(); 
		} catch (IOException e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * Returns a SSLServerSocket listening on the provided port.
	 * @param port port to create the socket on
	 * @return SSLServerSocket
	 */
	public static SSLServerSocket getSslServerSocket(int port){
		SSLServerSocket sslServerSocket = null;
		
		try {
			// Set the key store to use for validating the server cert.
			if(new File(Settings.keystoreFilename).exists()){
				System.setProperty("javax.net.ssl.keyStore", Settings.keystoreFilename);
				System.setProperty("javax.net.ssl.keyStorePassword", Settings.keystorePassword);
				System.setProperty("javax.net.ssl.trustStore", Settings.keystoreFilename);
				System.setProperty("javax.net.ssl.trustStorePassword", Settings.keystorePassword);	
				if(Settings.sslDebug){
					System.setProperty("javax.net.debug","ssl,handshake,record");
				}
				logEvent("Starting ssl socket for encrypted communication on port " + String.valueOf(port) + "...", 1);
				SSLServerSocketFactory sslServerSocketFactory = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
				sslServerSocket = (SSLServerSocket)sslServerSocketFactory.createServerSocket(port);
				
				//select best protocols
				String [] desiredProtocolsToSet = new String[]{
						"TLSv1.2", "TLSv1.1", "TLSv1"};
				String[] supportedProtocols = sslServerSocket.getSupportedProtocols();
				ArrayList<String> actualProtocolsToSet = new ArrayList<String>();
				for(String dp : desiredProtocolsToSet){
					for(String sp : supportedProtocols){
						if(dp.equalsIgnoreCase(sp)){
							actualProtocolsToSet.add(dp);
						}
					}
				}
				
				//select best ciphersuites
				String [] desiredCipherSuitesToSet = new String[]{
						"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                	    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                	    "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
                	    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                	    "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                	    "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                	    "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
                	    "TLS_RSA_WITH_AES_256_CBC_SHA",
                	    "TLS_RSA_WITH_AES_128_CBC_SHA"};	
				String [] supportedCipherSuites = sslServerSocket.getSupportedCipherSuites();
				ArrayList<String> actualCipherSuitesToSet = new ArrayList<String>();
				for(String dcs : desiredCipherSuitesToSet){
					for(String scs : supportedCipherSuites){
						if(dcs.equalsIgnoreCase(scs)){
							actualCipherSuitesToSet.add(dcs);
						}
					}
				}
				
				logEvent("SUPPORTED PROTOCOLS:", 5);
				for(String protocol : actualProtocolsToSet){
					logEvent(protocol, 5);
				}
				logEvent("SUPPORTED CIPHER SUITES:", 5);
				for(String cipherSuite : actualCipherSuitesToSet){
					logEvent(cipherSuite, 5);
				}
	
				sslServerSocket.setEnabledProtocols(actualProtocolsToSet.toArray(new String[actualProtocolsToSet.size()]));
				sslServerSocket.setEnabledCipherSuites(actualCipherSuitesToSet.toArray(new String[actualCipherSuitesToSet.size()]));

				return sslServerSocket;
			} else {
				logEvent("No keystore file found to start SSL daemon from.", 1);
				return null;
			}
		} catch (IOException e) {
			System.err.println("Could not start server socket: "+e);
			System.exit(-1);
		}
		return sslServerSocket;
	}
	
	/**
	 * Glue an array together using a provided glue.
	 * @param glue the glue (i.e. delimiter of the later imploded string)
	 * @param array the array to be imploded together
	 * @return the array as string
	 */
	public static String arrayImplode(String glue, Object[] array){
		String returnString = "";
		for(Object element : array){
			returnString = returnString.concat(element.toString() + glue);
		}
		if(returnString.length() > 0){
			returnString = returnString.substring(0, returnString.length() - glue.length());
		}
		return returnString;
	}
	
	/**
	 * Checks if provided String stringToCheck is a valid (positive) floating point number. Valid digits are {@code 0,1,2,3,4,5,6,7,8,9} as well as {@code "."} and {@code ","}.
	 * @param stringToCheck String to be checked for being numeric
	 * @return {@code true} if provided String is numeric (as defined above).
	 */
	public static boolean isNumeric(String stringToCheck){

		for(int i=0; i < stringToCheck.length(); i++){
			String character = stringToCheck.substring(i, i+1);
			if(!character.matches("[1234567890]") && !character.equals(".") && !character.equals(",")) {      
			    return false;
			}
		}
		return true;
	}
	
	/**
	 * Creates a temperature string using number and user-specified unit
	 * @param temperature Double containing the temperature
	 * @return a temperature string, containing both number and unit
	 */
	public static String getUnifiedTemperatureString(double temperature){
		if(Settings.temperatureUnit.equals("C")){ //Celsius
			return String.valueOf(Math.round(temperature)) + " °" + Settings.temperatureUnit;
		} else if(Settings.temperatureUnit.equals("F")){ //Fahrenheit
			return String.valueOf(Math.round(temperature*1.8+32)) + " °" + Settings.temperatureUnit;
		} else { //Kelvin
			return String.valueOf(Math.round(temperature+273.15)) + " °" + Settings.temperatureUnit;
		}
	}
	
	/**
	 * Downloads a file.
	 * @param socketAddress the file's address
	 * @return the file's content
	 */
	public static String downloadWebpage(String socketAddress){
		  InputStream is = null;
		  BufferedReader br = null;
		  try {
			URL url = new URL(socketAddress);
		    is = url.openStream();  // throws an IOException
		    br = new BufferedReader(new InputStreamReader(is));

		    String line;
		    StringBuilder returnString = new StringBuilder(); 
		    
		    while ((line = br.readLine()) != null) {
		        returnString.append(line);
		    }

		    if (br != null) br.close();
		    if (is != null) is.close();

		    logEvent("Webpage downloaded: " + returnString.toString(), 5);
		    
		    return returnString.toString();
		    
		  } catch (MalformedURLException mue) {
		       mue.printStackTrace();
		  } catch (IOException ioe) {
		       ioe.printStackTrace();
		  } finally {
		      try {
		          if (br != null) br.close();
		          if (is != null) is.close();
		      } catch (IOException ioe) {
		          // nothing to see here
		      }
		  }
		  return genericErrorMessage;
	}
	
	/**
	 * Delay the execution using a random value between 0 and the user's maximum specified wait time
	 */
	public static void waitBetweenSwitches(){
		long waitTimeMilliseconds = (long) (Math.random() * Settings.switchRoomDelay * 1000);
		try {
			Thread.sleep(waitTimeMilliseconds);
		} catch (InterruptedException e) {
			logEvent("Error waiting random time to run mass command.", 4);
		}
	}
	
	/**
	 * Checks if HomeControl is run inside a development environment.
	 * @return true if debug mode
	 */
	public static boolean isDevelopment(){
		Boolean development = null;
		try {
			development = new File(".").getCanonicalPath().contains("workspace");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return development;
	}
	
	/**
	 * Converts a boolean state to string
	 * @param state the boolean state to convert
	 * @return the state as string
	 */
	public static String getStringForBoolean(boolean state){
		if(state){
			return "on";
		} else {
			return "off";
		}
	}

}
