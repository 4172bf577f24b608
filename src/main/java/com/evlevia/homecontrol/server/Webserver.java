/*
 * Runs a small HTTP/1.0 server for the home-control web interface. Each instance listens on either
 * the plain or the SSL port in its own thread and hands every accepted connection to a
 * WebserverWorker thread. The worker reads the request header and any POST body, requires Basic
 * authentication checked through User, rejects malformed or forbidden paths, and serves files
 * under hcweb/. HTML pages pass through modifyContent, which first acts on
 * objectType/objectName/state parameters and then fills placeholders from template files with
 * room, device and group data. The shared workerList caps how many workers run at once.
 */
package com.evlevia.homecontrol.server;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Webserver implementation.
 */

public class Webserver implements Runnable
{
	static Runnable task;

	static boolean stopRequested = false;
	/**
	 * Base directory for pages and templates. Request paths are appended after an extra "/", but
	 * template names are appended directly, so the trailing slash here is what separates the
	 * directory from a template file name.
	 */
	static final String wwwhome = "hcweb/";
	static final boolean authenticationRequired = true;
	/**
	 * Used by startWebserver: a connection gets a worker while workerList holds at most this many
	 * entries, so up to 21 workers can exist at once.
	 */
	static final int maximumAmountOfWorkers = 20;
	/**
	 * Shared by both listener threads and all workers. Listeners add a worker before starting its
	 * thread and each worker removes itself at the end of run, so the size counts workers in
	 * progress; the synchronized wrapper keeps add, remove and size consistent across threads.
	 */
	static List<WebserverWorker> workerList = Collections.synchronizedList(new ArrayList<WebserverWorker>());
	/**
	 * Set by start(false) and read by isWebserverPlainAlive; stays null until that call.
	 */
	protected static Thread webserverThreadPlain = null;
	protected static Thread webserverThreadEncrypted = null;
	boolean useSsl;

	/**
	 * Determines whether webserver thread is currently alive.
	 */
	public static boolean isWebserverPlainAlive()
	{
		// Before start has run for this mode the field is null, which is reported as not alive.
		if(webserverThreadPlain != null)
		{
			return webserverThreadPlain.isAlive();
		}
		return false;
	}

	/**
	 * Determines whether ssl-encrypted webserver thread is currently alive.
	 */
	public static boolean isWebserverEncryptedAlive()
	{
		if(webserverThreadEncrypted != null)
		{
			return webserverThreadEncrypted.isAlive();
		}
		return false;
	}

	/**
	 * useSsl chooses the port and socket type in startWebserver and the $SERVER text in
	 * modifyContent.
	 */
	public Webserver(boolean useSsl)
	{
		this.useSsl = useSsl;
	}

	/**
	 * Starts this webserver.
	 */
	public static boolean start(boolean useSsl) throws IOException
	{
		try
		{
			int port;
			if(useSsl)
			{
				port = Settings.webserverPortSsl;
			}
			else
			{
				port = Settings.webserverPortPlain;
			}
			// The port is looked up here only for this log line; startWebserver reads the same
			// setting again on the new thread, so a failed bind happens there and does not change
			// the value returned here.
			Miscellaneous.logEvent("Starting webserver on port " + String.valueOf(port) + ", SSL: " + String.valueOf(useSsl), 2);
			Webserver webserver = new Webserver(useSsl);
			// A later call for the same mode overwrites the stored thread, so the alive check then
			// follows only the newest thread.
			if(!useSsl)
			{
				webserverThreadPlain = new Thread(webserver);
				webserverThreadPlain.setName("Thread-webserverThreadPlain");
				webserverThreadPlain.start();
			}
			else
			{
				webserverThreadEncrypted = new Thread(webserver);
				webserverThreadEncrypted.setName("Thread-webserverThreadEncrypted");
				webserverThreadEncrypted.start();
			}
			return true;
		}
		catch(Exception e)
		{
			// Reached only if creating or starting the thread throws; socket errors happen later
			// on the new thread.
			return false;
		}
	}

	@Override
	public void run()
	{
		// Runs on the thread made by start; startWebserver enters an endless accept loop, so this
		// thread keeps serving connections.
		startWebserver();
	}

	/**
	 * Initializes this webserver on the specified port and starts listening for connections.
	 */
	public void startWebserver()
	{
	    int port;
	    if(!useSsl)
	    {
	    	port = Settings.webserverPortPlain;
	    }
	    else
	    {
	    	port = Settings.webserverPortSsl;
	    }

		// Only one of these two is created, depending on useSsl; the other stays null.
		ServerSocket socket = null;
		SSLServerSocket sslServerSocket = null;
	    try
	    {
	    	if(!useSsl)
	    	{
	    		socket = new ServerSocket(port);
	    	}
	    	else
	    	{
	    		sslServerSocket = Miscellaneous.getSslServerSocket(port);
	    	}
	    }
	    catch(IOException e)
	    {
	    	// A failed bind is only logged, and the accept loop below is still entered.
	    	Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 2);
	    }
		Miscellaneous.logEvent("WebServer accepting connections on port " + String.valueOf(port), 2);

	    // Each pass blocks in accept; an IOException from one pass is printed and the loop goes on
	    // with the next connection.
	    while(true)
	    {
	    	Socket connection = null;
	    	try
	    	{
	    		if(!useSsl)
	    		{
	    			connection = socket.accept();
	    		}
	    		else
	    		{
	    			connection = sslServerSocket.accept();
	    		}
	    		// Connections over the limit are only logged, get no worker and are closed.
	    		if(workerList.size() <= maximumAmountOfWorkers)
	    		{
	    			// The worker is added before its thread starts, so the next size check already
	    			// counts it. Example: with 20 workers running, size 20 passes the check and a
	    			// 21st starts; with 21, the next connection is closed.
	    			WebserverWorker worker = new WebserverWorker(connection);
	    			workerList.add(worker);
	    			Thread t = new Thread(worker);
	    			t.setName("Thread-WebserverWorker");
	    			t.start();
	    		}
	    		else
	    		{
	    			Miscellaneous.logEvent("Too many worker threads for webserver. Maximum is " + String.valueOf(maximumAmountOfWorkers) + ".", 4);
	    			connection.close();
	    		}
	    	}
	    	catch (IOException e)
	    	{
	    		System.err.println(e);
	    	}
	    }
	}

	/**
	 * Replaces all special German characters (Umlauts) in the given string with their respective HTML-codes.
	 * @param text Text to be converted for correct display in HTML-markup
	 * @return Modified string
	 */
	static String stringToHtml(String text)
	{
	    // Only these six umlauts are converted; other non-ASCII characters pass through.
	    // modifyContent applies this to the whole page after substitution, so names from rooms and
	    // devices are converted too.
	    text = text.replace("\u00e4", "&auml;");
	    text = text.replace("\u00f6", "&ouml;");
	    text = text.replace("\u00fc", "&uuml;");
	    text = text.replace("\u00c4", "&Auml;");
	    text = text.replace("\u00d6", "&Ouml;");
	    text = text.replace("\u00dc", "&Uuml;");
	    return text;
	}

	/*
	 * Log the given message, prefixed by the date and the client's IP and port, to standard error.
	 */
	private void log(Socket connection, String msg)
	{
		// Uses the client's remote address and port from the socket.
		System.err.println(new Date() + " [" + connection.getInetAddress().getHostAddress() + ":"+connection.getPort() + "] " + msg);
	}

	/**
	 * Prints the error code and shows an error page.
	 */
	private void errorReport(PrintStream pout, Socket connection, String code, String title, String msg)
	{
		// The empty line right after the status line ends the header, so the HTML body goes out
		// without Content-Type or Content-Length and ends when the connection is closed.
		pout.print("HTTP/1.0 " + code + " " + title + "\r\n" + "\r\n" + "<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\r\n" + "<TITLE>" + code + " " +title + "</TITLE>\r\n" + "</HEAD><BODY>\r\n" + "<H1>" + title + "</H1>\r\n" + msg + "<P>\r\n" + "<HR><ADDRESS>FileServer 1.0 at "+connection.getLocalAddress().getHostName() +" Port "+connection.getLocalPort() + "</ADDRESS>\r\n" + "</BODY></HTML>\r\n");
		log(connection,code + " " +title);
	}

	/**
	 * Gets file type for certain file extensions.
	 * @param path Path of file to be analyzed.
	 * @return File type description.
	 */
	private String guessContentType(String path)
	{
		// Matching is by suffix and case-sensitive, so "PAGE.HTML" or an unlisted type such as
		// ".png" falls through to text/plain.
		if(path.endsWith(".html") || path.endsWith(".htm"))
		{
			return "text/html";
		}
		else if(path.endsWith(".css"))
		{
			return "text/css";
		}
		else if(path.endsWith(".js"))
		{
			return "application/javascript";
		}
		else if(path.endsWith(".txt") || path.endsWith(".java"))
		{
			return "text/plain";
		}
		else if(path.endsWith(".gif"))
		{
			return "image/gif";
		}
		else if(path.endsWith(".class"))
		{
			return "application/octet-stream";
		}
		else if(path.endsWith(".jpg") || path.endsWith(".jpeg"))
		{
			return "image/jpeg";
		}
		else
		{
			return "text/plain";
		}
	}

	/**
	 * Sends a file to the client
	 */
	private void sendFile(InputStream file, OutputStream out)
	{
		try
		{
			// Copies in chunks of up to 1000 bytes, writing only the count that read returned, so
			// a short last chunk is not padded. The loop ends when available() reports 0; for the
			// ByteArrayInputStream made from a modified page that is exactly the remaining length.
			byte[] buffer = new byte[1000];
			while(file.available() > 0)
			{
				out.write(buffer, 0, file.read(buffer));
			}
		}
		catch (IOException e)
		{
			System.err.println(e);
		}
	}

	/**
	 * Checks if the given request contains a valid HC-user login.
	 */
	boolean isAuthenticated(ArrayList<String> requestList)
	{
		// Only the first Authorization line counts, since the method returns from inside the loop
		// for it. Example: a value decoding to "admin:pa:ss" yields name "admin" and password
		// "pa:ss".
		for(String requestLine : requestList)
		{
			if(requestLine.startsWith("Authorization:"))
			{
				String search = "Basic ";
				// Takes the text after "Basic ". Invalid Base64 makes decode throw
				// IllegalArgumentException, which reaches the worker's catch in run, so that
				// request is logged and closed without a response.
				String code = requestLine.substring(requestLine.indexOf(search) + search.length());
				byte[] valueDecoded = Base64.getDecoder().decode(code);
				// Bytes are turned into text with the platform default charset.
				String decodedValue = new String(valueDecoded);
				// The password is everything after the first colon, so it may hold colons itself.
				// "name:" gives an empty password and is rejected in the loop.
				String[] authenticationElements = decodedValue.split(":", 2);
				// With limit 2 a string without any colon gives one element and lands in the else
				// branch.
				if(authenticationElements.length >= 2)
				{
					// An empty name, as in ":secret", is rejected here just like an empty
					// password.
					for(String authenticationElement : authenticationElements)
					{
						if(authenticationElement.length() == 0)
						{
							Miscellaneous.logEvent("Not enough credentials given: " + authenticationElement, 4);
							return false;
						}
					}
					// The answer is whatever User.authenticateUser reports for this name and
					// password.
					return User.authenticateUser(authenticationElements[0], authenticationElements[1]);
				}
				else
				{
					Miscellaneous.logEvent("Not enough credentials given: " + decodedValue, 4);
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Reads the user object that resides behind a valid HC-user login
	 */
	protected static User getUserObject(ArrayList<String> requestList)
	{
		// Same parsing as isAuthenticated, but the password is not checked. The worker calls this
		// only after isAuthenticated returned true, so the name has already been verified there.
		for(String requestLine : requestList)
		{
			if(requestLine.startsWith("Authorization:"))
			{
				String search = "Basic ";
				String code = requestLine.substring(requestLine.indexOf(search) + search.length());
				byte[] valueDecoded = Base64.getDecoder().decode(code);
				String decodedValue = new String(valueDecoded);
				String[] authenticationElements = decodedValue.split(":", 2);
				if(authenticationElements.length >= 2)
				{
					for(String authenticationElement : authenticationElements)
					{
						if(authenticationElement.length() == 0)
						{
							Miscellaneous.logEvent("Not enough credentials given: " + authenticationElement, 4);
							return null;
						}
					}
					// The User is built from the name alone.
					return new User(authenticationElements[0]);
				}
				else
				{
					Miscellaneous.logEvent("Not enough credentials given: " + decodedValue, 4);
					return null;
				}
			}
		}
		return null;
	}

	/*
	 * The mini-class WebserverWorker processes the request(s) of the client.
	 */
	protected class WebserverWorker implements Runnable
	{
		/**
		 * Matched case-sensitively at the start of each header line; a header written as
		 * "content-length:" is not recognized, leaving contentLength at 0 and the POST body
		 * unread.
		 */
		final String contentHeader = "Content-Length: ";
		Socket connection = null;
		/** The HC-user who requested the webpage. Might be null for non-authenticated users. */
		protected User user;

		public WebserverWorker(Socket client)
		{
			connection = client;
		}

		@Override
		public void run()
		{
			try
			{
				// The same reader serves the header lines and the POST body, so body text already
				// buffered while reading headers is still available to the body loop, which reads
				// one decoded character per step.
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				OutputStream out = new BufferedOutputStream(connection.getOutputStream());
				PrintStream pout = new PrintStream(out);
				String line;
				String mainRequest = "";
				ArrayList<String> requestList = new ArrayList<String>();
				// Read the request header lines
				int contentLength = 0;
				// The header ends at the first empty line. If the stream ends first, readLine
				// returns null and equals throws NullPointerException, which the outer catch logs
				// before the connection is closed.
				while(!(line = in.readLine()).equals(""))
				{
					if(line.startsWith("Authorization:"))
					{
						// Credentials are not written to the log.
						Miscellaneous.logEvent("Webrequest line: Authorization: <hidden>", 5);
					}
					else
					{
						Miscellaneous.logEvent("Webrequest line: " + line, 5);
					}
					requestList.add(line);
					if(line.startsWith(contentHeader))
					{
						// A non-numeric value throws NumberFormatException into the outer catch;
						// if the header repeats, the last value wins.
						contentLength = Integer.parseInt(line.substring(contentHeader.length()));
					}
				}
				// requestList is never null here; it is empty when the first line read is already
				// blank, and then nothing is written before flush and close.
				if(requestList != null && requestList.size() > 0)
				{
					String[] getParametersArray = null;
					String[] postParametersArray = null;
					// The body is read only for POST, up to contentLength characters or the end of
					// the stream. It becomes the last requestList entry and is split on "&" with
					// no URL decoding, e.g. "objectType=device&objectName=12&state=true" gives
					// three elements for modifyContent.
					if(requestList.get(0).startsWith("POST"))
					{
						StringBuilder additionalLine = new StringBuilder();
						int c = 0;
						for(int i = 0;  i < contentLength;  i++)
						{
							c = in.read();
							if(c == -1)
							{
								break;
							}
							additionalLine.append((char)c);
						}
						requestList.add(additionalLine.toString());
						Miscellaneous.logEvent("Webrequest line: " + additionalLine.toString(), 5);
						postParametersArray = additionalLine.toString().split("&");
					}
					mainRequest = requestList.get(0);
					if(mainRequest == null)
					{
						return;
					}
					// Parse the line
					log(connection, mainRequest);
					// Example: for "GET /index.html?x=1 HTTP/1.1", firstSpace is 4 and secondSpace
					// 19, so requestedUrl is "/index.html?x=1". A line with no second space gives
					// -1, and substring throws into the outer catch.
					int firstSpace = mainRequest.indexOf(" ") + 1;
					int secondSpace = mainRequest.indexOf(" ", firstSpace);
					// Get the desired file
					String requestedUrl = (mainRequest.substring(firstSpace, secondSpace));
					String getParameters = "";
					// Everything after the first "?" is split on "&" and the URL is cut back to
					// the path, so "/index.html?x=1" gives parameters ["x=1"] and path
					// "/index.html".
					if(requestedUrl.contains("?"))
					{
						getParameters = requestedUrl.substring(requestedUrl.indexOf("?") + 1);
						getParametersArray = getParameters.split("&");
						for(String s : getParametersArray)
						{
							Miscellaneous.logEvent("Parameter: " + s, 5);
						}
						requestedUrl = requestedUrl.substring(0, requestedUrl.indexOf("?"));
					}
					// Authenticate the user
					if(!isAuthenticated(requestList))
					{
						// Authentication comes before the request-line and path checks, so every
						// request without valid credentials, even a malformed one, gets 401 with a
						// Basic challenge; the browser then repeats the request with an
						// Authorization header.
						Miscellaneous.logEvent("Sending authentication demand to client.", 5);
						pout.print(
								"HTTP/1.0 401 Unauthorized\r\n" +
								"WWW-Authenticate: Basic realm=\"HomeControl\"\r\n" +
								"Location: http://" + connection.getLocalAddress().getHostAddress() + ":" + connection.getLocalPort() + "/" + requestedUrl + "/" + "\r\n\r\n"
						);
						log(connection,"401 Unauthorized");
					}
					else
					{
						// user belongs to this worker and is read by the "user" branches in
						// modifyContent.
						user = getUserObject(requestList);
						// Check if the request line can be understood, i.e. starts with GET or POST and ends with HTTP/1.0 or HTTP/1.1
						if(
								!mainRequest.startsWith("GET") && !mainRequest.startsWith("POST") ||
								mainRequest.length() < 14 ||
								(!mainRequest.endsWith("HTTP/1.0") && !mainRequest.endsWith("HTTP/1.1"))
						)
						{
							// The condition reads (not GET and not POST) or shorter than 14 or a
							// wrong protocol suffix, since && binds tighter than ||. "GET /
							// HTTP/1.0" is exactly 14 characters, the shortest line accepted.
							errorReport(pout, connection, "400", "Bad Request", "Your browser sent a request that this server could not understand.");
						}
						// Requests containing "..", "/.ht" or ending with "~" are not allowed for security reasons.
						else if(
								!(requestedUrl.indexOf("..") == -1) ||
								!(requestedUrl.indexOf("/.ht") == -1) ||
								requestedUrl.endsWith("~")
						)
						{
							// These tests see the path after the query was removed. Example:
							// "/a/../b" contains ".." and gets 403.
							errorReport(pout, connection, "403", "Forbidden", "You don't have permission to access the requested URL.");
						}
						else
						{
							InputStream file;
							// requestedUrl already starts with "/", so "/rooms" becomes
							// "hcweb///rooms"; java.io.File collapses repeated separators.
							String path = wwwhome +"/"+requestedUrl;
							File f = new File(path);
							// If the file is a directory and its path is not terminated by a slash, the user has to be redirected to the canonical form ending with a slash.
							if(f.isDirectory() && !path.endsWith("/"))
							{
								pout.print(
										"HTTP/1.0 301 Moved Permanently\r\n" +
										"Location: http://" + connection.getLocalAddress().getHostAddress() + ":" + connection.getLocalPort() + "/" + requestedUrl + "/" + "\r\n\r\n"
								);
								log(connection,"301 Moved Permanently");
							}
							else
							{
								// If the request is for a directory, return the index file inside that directory.
								if(f.isDirectory())
								{
									// path ends with "/" at this point, e.g. "hcweb///rooms/"
									// becomes "hcweb///rooms/index.html"; a request for "/" gives
									// "hcweb///" and thus the top-level index.html.
									path = path + "index.html";
									f = new File(path);
								}
								try
								{
									boolean isAjaxOrSmallRequest = false;
									// The non-short-circuit | evaluates both tests but gives the
									// same result as ||. The flag makes modifyContent return
									// "SUCCESS" after a successful action and skip the $SERVER and
									// $ENCRPYTIONPICTURE substitution.
									if(path.endsWith("ajaxHandler.html") | path.endsWith("interface.html"))
									{
										isAjaxOrSmallRequest = true;
									}
									// A missing file throws FileNotFoundException here, which the
									// catch below turns into a 404 page.
									file = new FileInputStream(f);
									if(path.endsWith(".html"))
									{
										// Only ".html" pages are rewritten (".htm" is served as
										// text/html unchanged). try-with-resources closes the file
										// once its whole content is read, and the page is replaced
										// by a byte stream over the modified text, encoded with
										// the platform default charset.
										try (InputStream page = file)
										{
											file = new ByteArrayInputStream(modifyContent(new String(page.readAllBytes()), requestedUrl, getParametersArray, postParametersArray, connection, isAjaxOrSmallRequest).getBytes());
										}
									}
									// No Content-Length is sent; the client learns the end of the
									// body when the worker closes the connection.
									pout.print(
											"HTTP/1.0 200 OK\r\n" +
											"Content-Type: " + guessContentType(path) + "\r\n" +
											"Date: " + new Date() + "\r\n" + "Server: FileServer 1.0\r\n\r\n"
									);
									sendFile(file, out);
									log(connection, "200 OK");
								}
								catch (FileNotFoundException e)
								{
									errorReport(pout, connection, "404", "Not Found", "The requested URL was not found on this server.");
								}
							}
						}
					}
				}
				// Output is buffered and the PrintStream does not auto-flush, so responses smaller
				// than the BufferedOutputStream's buffer reach the client only here.
				out.flush();
			}
			catch (Exception e)
			{
				Miscellaneous.logEvent("An error occured while handling request from client: " + Miscellaneous.getStackTraceAsString(e), 3);
			}
			try
			{
				if(connection != null)
				{
					connection.close();
				}
			}
			catch (IOException e)
			{
				System.err.println(e);
			}
			// Reached after both normal and exception paths, because the catches above do not
			// rethrow; this frees the slot counted by the listener's limit check.
			workerList.remove(this);
		}

	    /**
	     * Modifies the HTML-code according to the given parameters, e.g. adds room-,device- or other data.
	     * @param raw HTML-page to be modified
	     * @param request Name of webpage that is currently being processed
	     * @param getParametersArray Array containing the GET parameters - if any - that were sent with the request
	     * @param postParametersArray Array containing the POST parameters - if any - that were sent with the request
	     * @param connection The client-connection
	     * @param isAjaxOrSmallRequest Whether the request is an Ajax or other small request. Successful actions then only return "SUCCESS".
	     * @return Modified HTML-code
	     */
	    String modifyContent(String raw, String request, String[] getParametersArray, String[] postParametersArray, Socket connection, boolean isAjaxOrSmallRequest)
	    {
	    	String errorMessageForWebpage = null;
	    	try
	    	{
	    		// Parameters are positional: [0] must be objectType, [1] objectName and [2] the
	    		// state; only [0] is checked by name. Fewer than three elements throw
	    		// ArrayIndexOutOfBoundsException, and the outer catch returns "ERROR" as the page.
	    		if(getParametersArray != null && getParametersArray.length > 0 && getParametersArray[0].startsWith("objectType"))
	    		{
	    			String objectType = getParametersArray[0].substring(getParametersArray[0].indexOf("=") + 1);
	    			String objectName = null;
	    			if(getParametersArray[1].startsWith("objectName"))
	    			{
	    				objectName = getParametersArray[1].substring(getParametersArray[1].indexOf("=") + 1);
	    			}
	    			// parseBoolean is true only for "true" in any case; any other text, or a
	    			// missing "=", means false.
	    			boolean desiredState = Boolean.parseBoolean(getParametersArray[2].substring(getParametersArray[2].indexOf("=") + 1));
	    			Miscellaneous.logEvent("Webrequest: " + Miscellaneous.arrayImplode(",  ", getParametersArray), 3);

	    			// Over GET only the "user" type is acted on, and objectName is not used. If
	    			// changeLocation returns false, the full page is rendered instead.
	    			if(objectType.equalsIgnoreCase("user"))
	    			{
		    			try
		    			{
		    				if(user.changeLocation(desiredState))
		    				{
			    	    		// Returned whatever isAjaxOrSmallRequest is, so a successful
			    	    		// location change over GET replaces even a full page with this
			    	    		// text.
			    	    		return "SUCCESS";
		    				}
		    			}
		    			catch(Exception e)
				    	{
		    				errorMessageForWebpage = "User location could not be changed.";
							Miscellaneous.logEvent(errorMessageForWebpage + Miscellaneous.getStackTraceAsString(e), 2);
				    	}
	    			}
	    		}

	    		// POST parameters use the same positional layout and error behavior as the GET
	    		// ones above.
	    		if(postParametersArray != null && postParametersArray.length > 0 && postParametersArray[0].startsWith("objectType"))
	    		{
	    			String objectType = postParametersArray[0].substring(postParametersArray[0].indexOf("=") + 1);
	    			String objectName = null;
	    			if(postParametersArray[1].startsWith("objectName"))
	    			{
	    				objectName = postParametersArray[1].substring(postParametersArray[1].indexOf("=") + 1);
	    			}
	    			boolean desiredState = Boolean.parseBoolean(postParametersArray[2].substring(postParametersArray[2].indexOf("=") + 1));
	    			Miscellaneous.logEvent("Webrequest: " + Miscellaneous.arrayImplode(",  ", postParametersArray), 3);

	    			if(objectType.equalsIgnoreCase("command"))
	    			{
	    				try
	    				{
	    					Command c;
	    					// A numeric name is a command id. Otherwise the form is
	    					// "location.command", e.g. "kitchen.on": the part before the first dot
	    					// finds the device and the second part names the command; a name
	    					// without a dot makes parts[1] throw, and the catch sets the error
	    					// message.
	    					if(Miscellaneous.isNumeric(objectName))
		    				{
	    						c = new Command(Long.parseLong(objectName));
		    				}
		    				else
		    				{
		    					// Parse the objectName -> get location code of device.
		    					String[] parts = objectName.split("\\.");
		    					Device d = Device.getByLocationCode(parts[0].split("\\."));
	    						// A device whose carrier capabilities include
	    						// Device.carrierTypeOrviboS20 is reloaded by id as DeviceS20HC
	    						// before the command is built.
	    						if(d.getCarrierTypeCapabilities().contains(Device.carrierTypeOrviboS20))
	    						{
	    							d = new DeviceS20HC(d.getId());
	    						}
				    			c = new Command(d, parts[1]);
		    				}
	    					// After success on a full page request the method does not return but
	    					// goes on to render the page with current states; the device, group
	    					// and room branches behave the same way.
	    					if(c.execute(false, true))
	    					{
		    					if(isAjaxOrSmallRequest)
		    					{
		    						return "SUCCESS";
		    					}
	    					}
	    				}
		    			catch(Exception e)
		    			{
		    				errorMessageForWebpage = "Command specified in webrequest could not be executed.";
							Miscellaneous.logEvent(errorMessageForWebpage + Miscellaneous.getStackTraceAsString(e), 2);
		    			}
	    			}
	    			else if(objectType.equalsIgnoreCase("device"))
	    			{
	    				try
	    				{
	    					Device d;
	    					if(Miscellaneous.isNumeric(objectName))
		    				{
	    						d = Device.getById(Long.parseLong(objectName));
		    				}
		    				else
		    				{
		    					// Parse the objectName -> get location code of device.
		    					String[] parts = objectName.split("\\.");
		    					// Here the whole dotted name is the location code, e.g.
		    					// "kitchen.lamp" gives ["kitchen", "lamp"].
		    					d = Device.getByLocationCode(parts);
		    				}
	    					if(d.switchDevice(desiredState, false, true))
	    					{
		    					if(isAjaxOrSmallRequest)
		    					{
		    						return "SUCCESS";
		    					}
	    					}
	    				}
		    			catch(Exception e)
		    			{
		    				errorMessageForWebpage = "Device specified in webrequest could not be loaded.";
							Miscellaneous.logEvent(errorMessageForWebpage + Miscellaneous.getStackTraceAsString(e), 2);
		    			}
	    			}
	    			else if(objectType.equalsIgnoreCase("deviceGroup"))
	    			{
	    				try
	    				{
	    					// Groups are looked up by numeric id only; any other name throws
	    					// NumberFormatException and sets the error message.
	    					DeviceGroup dg = DeviceGroup.getById(Long.parseLong(objectName));
	    					if(dg.switchGroup(desiredState, false, true))
	    					{
		    					if(isAjaxOrSmallRequest)
		    					{
		    						return "SUCCESS";
		    					}
	    					}
	    				}
		    			catch(Exception e)
		    			{
		    				errorMessageForWebpage = "DeviceGroup specified in webrequest could not be loaded.";
							Miscellaneous.logEvent(errorMessageForWebpage + Miscellaneous.getStackTraceAsString(e), 2);
		    			}
	    			}
	    			else if(objectType.equalsIgnoreCase("room"))
	    			{
		    			try
		    			{
		    				Room r;
		    				if(Miscellaneous.isNumeric(objectName))
		    				{
		    					// A numeric name loads the room by id; any other name loads it by
		    					// name.
		    					r = new Room(Long.parseLong(objectName), true);
		    				}
		    				else
		    				{
		    					r = new Room(objectName);
		    				}
				    		if(r.switchAllDevices(desiredState, false, true))
				    		{
		    					if(isAjaxOrSmallRequest)
		    					{
		    						return "SUCCESS";
		    					}
				    		}
		    			}
				    	catch(Exception e)
				    	{
				    		// objectName is HTML-escaped because it appears in the page's error
				    		// box; the other error messages hold only fixed text.
				    		errorMessageForWebpage = "Not all devices in room with id " + String.valueOf(objectName).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") + " could be switched.";
							Miscellaneous.logEvent(errorMessageForWebpage + Miscellaneous.getStackTraceAsString(e), 2);
				    	}
	    			}
	    			else if(objectType.equalsIgnoreCase("all"))
	    			{
	    				// Every room is tried even after one fails; success drops to false when
	    				// any room reports failure. The finally returns "SUCCESS" only when no
	    				// room failed, nothing threw, and the request is small; otherwise the page
	    				// is rendered.
	    				boolean success = true;
		    			try
		    			{
				    		ArrayList<Room> allRooms = Room.getAllRooms(true);
				    		for(Room r : allRooms)
				    		{
					    		if(!r.switchAllDevices(desiredState, false, true))
					    		{
					    			success = false;
					    		}
				    		}
				    	}
				    	catch(Exception e)
				    	{
				    		errorMessageForWebpage = "All devices could not be switched.";
							Miscellaneous.logEvent(errorMessageForWebpage + Miscellaneous.getStackTraceAsString(e), 2);
				    	}
				    	finally
		    			{
				    		if(success && errorMessageForWebpage == null && isAjaxOrSmallRequest)
				    		{
		    					return "SUCCESS";
				    		}
		    			}
	    			}
	    			else if(objectType.equalsIgnoreCase("user"))
	    			{
		    			try
		    			{
		    				// Same as the GET branch: success returns "SUCCESS" for full pages as
		    				// well, and failure falls through to rendering.
		    				if(user.changeLocation(desiredState))
		    				{
			    	    		return "SUCCESS";
		    				}
		    			}
		    			catch(Exception e)
				    	{
		    				errorMessageForWebpage = "User location could not be changed.";
							Miscellaneous.logEvent(errorMessageForWebpage + Miscellaneous.getStackTraceAsString(e), 2);
				    	}
	    			}
	    		}

	    		// Small requests skip these two placeholders; a successful one has already
	    		// returned "SUCCESS" above.
	    		if(!isAjaxOrSmallRequest)
	    		{
		    		if(Webserver.this.useSsl)
		    		{
		    			raw = raw.replace("$ENCRPYTIONPICTURE", "lock_closed.png");
		    			// The cast holds because an SSL listener accepts from an SSLServerSocket,
		    			// which yields SSLSocket; the protocol and cipher suite shown come from
		    			// the negotiated session.
		    			SSLSocket sslSocket = (SSLSocket)connection;
		    			raw = raw.replace("$SERVER", Settings.nodeName + " (" + sslSocket.getSession().getProtocol() + ", " + sslSocket.getSession().getCipherSuite() + ")");
		    		}
		    		else
		    		{
		    			raw = raw.replace("$ENCRPYTIONPICTURE", "lock_open.png");
		    			raw = raw.replace("$SERVER", Settings.nodeName);
		    		}
	    		}

	    		// Templates are read from disk on every HTML request, so edits to them show on the
	    		// next page load.
	    		String roomTemplate = Miscellaneous.readFile(new File(wwwhome + "template_room.txt"));
	    		String deviceTemplate = Miscellaneous.readFile(new File(wwwhome + "template_device.txt"));
	    		String deviceGroupTemplate = Miscellaneous.readFile(new File(wwwhome + "template_deviceGroup.txt"));
	    		String tempHumidTemplate = Miscellaneous.readFile(new File(wwwhome + "template_temphumid.txt"));
	    		String motionTemplate = Miscellaneous.readFile(new File(wwwhome + "template_motion.txt"));
	    		String brightnessTemplate = Miscellaneous.readFile(new File(wwwhome + "template_brightness.txt"));
	    		String errorTemplate = Miscellaneous.readFile(new File(wwwhome + "template_errorMessage.txt"));
	    		String commandsTemplate = Miscellaneous.readFile(new File(wwwhome + "template_commands.txt"));
	    		String commandTemplate = Miscellaneous.readFile(new File(wwwhome + "template_command.txt"));

	    		// The error box appears only where the page contains the marker comment; pages
	    		// without it show no error.
	    		if(errorMessageForWebpage != null && errorMessageForWebpage.length() > 0)
	    		{
	    			String errorBox = errorTemplate;
	    			errorBox = errorBox.replace("$ERRORMESSAGE", errorMessageForWebpage);
	    			raw = raw.replace("<!--ROOM_FOR_ERRORBOX-->", errorBox);
	    		}

				try
				{
		    		// A SQLException here is only logged, and the method goes on to the rooms
		    		// section, leaving $DEVICEGROUPSDEFINITION unreplaced.
		    		ArrayList<DeviceGroup> allDeviceGroups = DeviceGroup.getAllDeviceGroups();

		    		// Create the definitions for the additional devicegroups.
		    		String allDeviceGroupsString = "";
		    		for(DeviceGroup dg : allDeviceGroups)
		    		{
			    		String thisDeviceGroupString = deviceGroupTemplate;
			    		thisDeviceGroupString = thisDeviceGroupString.replace("$DEVICEGROUPNAME", dg.getName());
			    		thisDeviceGroupString = thisDeviceGroupString.replace("$DEVICEGROUPID", String.valueOf(dg.getId()));
			    		allDeviceGroupsString = allDeviceGroupsString + thisDeviceGroupString;
		    		}
		    		// Insert the device groups into the page.
		    		raw = raw.replace("$DEVICEGROUPSDEFINITION", allDeviceGroupsString);
		    		// The page is converted here and again after the rooms are inserted; the
		    		// second pass finds no umlauts in this part, since the replacements are ASCII
		    		// entities.
		    		raw = stringToHtml(raw);
		    	}
		    	catch (SQLException e)
		    	{
		    		Miscellaneous.logEvent("Error: " + Miscellaneous.getStackTraceAsString(e), 2);
		    	}

		    	try
		    	{
		    		// A SQLException while loading rooms returns the literal "error" as the page;
		    		// other exceptions reach the outer catch and yield "ERROR".
		    		ArrayList<Room> allRooms = Room.getAllRooms(true);

		    		// Create the room-definitions
		    		String allRoomsString = "";
		    		for(Room room : allRooms)
		    		{
			    		String thisRoomString = roomTemplate;

			    		thisRoomString = thisRoomString.replace("$ROOMNAME", room.getName());
			    		thisRoomString = thisRoomString.replace("$ROOMID", String.valueOf(room.getId()));

			    		//Insert the tempHumidBox of the current room into the current room.
			    		String tempHumidString = "";
			    		// The box is filled only when both values are valid; otherwise the
			    		// placeholder becomes empty so no marker is left in the page.
			    		if(room.getTemperature() != Room.invalidTemperatureValue && room.getHumidity() != Room.invalidHumidityValue)
			    		{
				    		tempHumidString = tempHumidTemplate.replace("$ROOMTEMP", String.valueOf(room.getTemperature()));
				    		tempHumidString = tempHumidString.replace("$ROOMHUMIDITY", String.valueOf(room.getHumidity()));
			    		}
			    		thisRoomString = thisRoomString.replace("$TEMPHUMID", tempHumidString);

			    		//Insert brightness box of the current room into the current room.
			    		String brightnessString = "";
			    		if(room.getBrightness() != Room.invalidBrightnessValue)
			    		{
				    		// Brightness is scaled by 100 and rounded, e.g. 0.423 becomes 42.
				    		brightnessString = brightnessTemplate.replace("$ROOMBRIGHTNESS", String.valueOf(Math.round(room.getBrightness() * 100.0)));
			    		}
			    		thisRoomString = thisRoomString.replace("$BRIGHTNESS", brightnessString);

			    		// Insert motion box into room.
			    		String motionString = "";
			    		if(room.hasValidMotionData())
			    		{
				    		// The result holds an amount and a unit code; the codes s, m, h and d
				    		// become words and any other code shows "?", e.g. ["5", "m"] gives "5
				    		// min".
				    		String[] display = room.getLastActivityDisplayable();
				    		String unit = "?";
				    		if(display[1].equals("s"))
				    		{
				    			unit = "sec";
				    		}
				    		else if(display[1].equals("m"))
				    		{
				    			unit = "min";
				    		}
				    		else if(display[1].equals("h"))
				    		{
				    			unit = "hours";
				    		}
				    		else if(display[1].equals("d"))
				    		{
				    			unit = "days";
				    		}
				    		motionString = motionTemplate.replace("$ROOMMOTION", display[0] + " " + unit);
			    		}
			    		thisRoomString = thisRoomString.replace("$MOTION", motionString);

			    		// Insert device-definitions into current room-definition
			    		String allDevicesString = "";
			    		for(Device device : room.getDeviceList())
			    		{
			    			// Insert values of current device to the lines of the current device.
				    		String thisDeviceString = deviceTemplate;
				    		// "checked" is inserted as the HTML attribute that marks the device's
				    		// checkbox as on.
				    		if(device.getState())
				    		{
					    		thisDeviceString = thisDeviceString.replace("$DEVICESTATE", "checked");
				    		}
				    		else
				    		{
					    		thisDeviceString = thisDeviceString.replace("$DEVICESTATE", "");
				    		}
				    		thisDeviceString = thisDeviceString.replace("$DEVICENAME", device.getName());
				    		thisDeviceString = thisDeviceString.replace("$DEVICEID", String.valueOf(device.getId()));

				    		// Insert the command-definitions for this device
				    		if(device.getCommandList() != null && device.getCommandList().size() > 0)
				    		{
				    			// The list starts with a "Select command" entry with id "dummy",
				    			// followed by one entry per command, and is then wrapped in the
				    			// commands frame; devices without commands get an empty string.
				    			String individualCommands = "";

				    			// Dummy "select command"-string
				    			String emptyCommand = commandTemplate;
				    			emptyCommand = emptyCommand.replace("$COMMANDID", "dummy");
				    			emptyCommand = emptyCommand.replace("$COMMANDNAME", "Select command");
				    			individualCommands = individualCommands + emptyCommand;

					    		for(Command c : device.getCommandList())
					    		{
					    			String oneCommand = commandTemplate;
						    		oneCommand = oneCommand.replace("$COMMANDID", String.valueOf(c.getId()));
						    		oneCommand = oneCommand.replace("$COMMANDNAME", c.getName());
						    		individualCommands = individualCommands + oneCommand;
					    		}

					    		String commandsFrame = commandsTemplate;
					    		commandsFrame = commandsFrame.replace("$COMMANDLIST", individualCommands);

					    		thisDeviceString = thisDeviceString.replace("$DEVICEADDITIONALCOMMANDS", commandsFrame);
				    		}
				    		else
				    		{
					    		thisDeviceString = thisDeviceString.replace("$DEVICEADDITIONALCOMMANDS", "");
				    		}

				    		allDevicesString = allDevicesString + thisDeviceString;
			    		}
			    		thisRoomString = thisRoomString.replace("$DEVICESDEFINITION", allDevicesString);

			    		allRoomsString = allRoomsString + thisRoomString;
		    		}
		    		// Insert rooms into webpage.
		    		raw = raw.replace("$ROOMSDEFINITION", allRoomsString);
		    		raw = stringToHtml(raw);
		    		// Both conversions have run, and all placeholders this method knows have been
		    		// replaced.
		    		return raw;
		    	}
		    	catch (SQLException e)
		    	{
		    		Miscellaneous.logEvent("Error: " + Miscellaneous.getStackTraceAsString(e), 2);
		    		return "error";
		    	}
	    	}
	    	catch(Exception e)
	    	{
	    		Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
	    		// Any exception not caught inside, such as a bad parameter layout, makes "ERROR"
	    		// the whole body, which run still sends with 200 OK and text/html.
	    		return "ERROR";
	    	}
	    }
	}
}
