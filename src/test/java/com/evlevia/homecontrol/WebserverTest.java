/*
 * Runs one daemon for the class with both web servers and sends it HTTP requests written by hand,
 * as a browser would send them. startDaemon makes the keystore before the start, so the TLS server
 * can use keystore.jks, and then waits for both servers to log that they accept connections. Plain
 * requests go to port 36737 and TLS ones to 36738. Each request uses its own socket and reads
 * until the server closes it, so the answers hold the status line and headers as well as the page.
 */
package com.evlevia.homecontrol;

import static com.evlevia.homecontrol.TestDaemon.sql;
import static com.evlevia.homecontrol.TestDaemon.stubLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The web interface of a running daemon, through HTTP as a browser sends it. */
public class WebserverTest extends RunningDaemon {
	/**
	 * Basic credentials for alice, sent as a header line with each request that must be logged in.
	 */
	static final String ALICE = "Authorization: Basic " + Base64.getEncoder().encodeToString("alice:secretpass".getBytes());

	@BeforeClass
	public static void startDaemon() throws Exception {
		daemon = TestDaemon.standard("node1", 36735, "useWebserverPlain=true", "useWebserverSsl=true");
		daemon.makeKeystore();
		insertDevices();
		daemon.start();
		assertTrue(TestDaemon.waitFor(10, () -> daemon.log().contains("WebServer accepting connections on port 36738") && daemon.log().contains("WebServer accepting connections on port 36737")));
	}

	static String http(Socket s, String request) throws IOException {
		// readAllBytes returns only at end of stream, so the answer is complete once the server
		// closes the connection; try closes the socket either way.
		try (s) {
			s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String get(String pathAndHeaders) throws IOException {
		// The caller gives the path, the version and any header lines; the blank line added ends
		// the headers.
		return http(new Socket("127.0.0.1", 36737), "GET " + pathAndHeaders + "\r\n\r\n");
	}

	static String post(String path, String body) throws IOException {
		// Content-Length counts characters, which equals the bytes sent for the plain ASCII bodies
		// used here.
		return http(new Socket("127.0.0.1", 36737), "POST " + path + " HTTP/1.1\r\n" + ALICE + "\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
				+ body.length() + "\r\n\r\n" + body);
	}

	@Test
	public void everyRequestNeedsALogin() throws Exception {
		String anonymous = get("/ HTTP/1.1");
		// Without credentials the server asks for Basic login in the realm HomeControl.
		assertTrue(anonymous, anonymous.startsWith("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"HomeControl\"\r\nLocation: "));
		String wrong = get("/ HTTP/1.1\r\nAuthorization: Basic " + Base64.getEncoder().encodeToString("alice:wrongpass".getBytes()));
		assertTrue(wrong.startsWith("HTTP/1.0 401 Unauthorized\r\n"));
		// A password may hold a colon.
		assertEquals(0, daemon.run("-createUser", "dave", "pass:word", "dave@example.com"));
		assertTrue(get("/ HTTP/1.1\r\nAuthorization: Basic " + Base64.getEncoder().encodeToString("dave:pass:word".getBytes())).startsWith("HTTP/1.0 200 OK\r\n"));
	}

	@Test
	public void thePageListsRoomsDevicesCommandsAndGroups() throws Exception {
		String page = get("/ HTTP/1.1\r\n" + ALICE);
		assertTrue(page, page.startsWith("HTTP/1.0 200 OK\r\nContent-Type: text/html"));
		assertTrue(page.contains("<img src=\"lock_open.png\" alt=\"connection\"> HomeControl on node1</h1>"));
		assertTrue(page.matches("(?s).*<h2>Kitchen</h2>.*id=\"device3\"><input type=\"checkbox\" disabled > Fan .*<h2>Living</h2>.*"
				+ "id=\"device1\"><input type=\"checkbox\" disabled > Lamp .*id=\"device2\"><input type=\"checkbox\" disabled > TV .*<option value=\"1\">Mute</option>.*"));
		assertTrue(page.contains("<li id=\"deviceGroup1\">Fans <form"));
		assertTrue(get("/lock_open.png HTTP/1.1\r\n" + ALICE).startsWith("HTTP/1.0 200 OK\r\n"));
	}

	@Test
	public void formsSwitchDevicesGroupsRoomsAllAndRunCommands() throws Exception {
		// The answer is the page after the switch, with the Lamp's box now checked.
		String page = post("/index.html", "objectType=device&objectName=1&desiredState=true");
		assertTrue(page.contains("id=\"device1\"><input type=\"checkbox\" disabled checked> Lamp"));
		// Command 1 is Mute, sent to the TV in Living.
		assertTrue(post("/index.html", "objectType=command&objectName=1&desiredState=true").contains("<h2>Living</h2>"));
		assertTrue(post("/index.html", "objectType=deviceGroup&objectName=1&desiredState=true").contains("id=\"device3\"><input type=\"checkbox\" disabled checked> Fan"));
		// Room 1 is Living; its stub line is the fourth one below.
		post("/index.html", "objectType=room&objectName=1&desiredState=false");
		// The ajax handler answers with just SUCCESS after the headers instead of a page.
		assertTrue(post("/ajaxHandler.html", "objectType=all&objectName=all&desiredState=false").endsWith("\r\n\r\nSUCCESS"));
		// In order, the lines come from the device, command, group, room and all forms.
		assertEquals(List.of("send 11111 1 1", "irsend SEND_ONCE TV KEY_MUTE", "send 11111 3 1", "send 11111 1 0", "send 11111 3 0"), stubLog());
		// The page's own form for all devices gets the page back.
		assertTrue(post("/index.html", "objectType=all&objectName=all&desiredState=false").contains("<h2>Living</h2>"));
	}

	@Test
	public void interfaceSetsTheUserAtHome() throws Exception {
		// Set to 0 first, so a 1 afterwards can only come from the request.
		sql("UPDATE users SET home=0");
		// The interface takes its fields in the query string of a GET and answers SUCCESS.
		assertTrue(get("/interface.html?objectType=user&objectName=x&desiredState=true HTTP/1.1\r\n" + ALICE).endsWith("\r\n\r\nSUCCESS"));
		assertEquals("1", TestDaemon.query("SELECT home FROM users WHERE username='alice'"));
	}

	@Test
	public void forbiddenMissingAndUnparsableRequests() throws Exception {
		// A path leaving the web directory is refused, though homecontrol.sql lies in the working
		// directory.
		assertTrue(get("/../homecontrol.sql HTTP/1.1\r\n" + ALICE).startsWith("HTTP/1.0 403 Forbidden"));
		assertTrue(get("/missing.html HTTP/1.1\r\n" + ALICE).startsWith("HTTP/1.0 404 Not Found"));
		assertTrue(get("/missing.png HTTP/1.1\r\n" + ALICE).startsWith("HTTP/1.0 404 Not Found"));
		// A method other than GET or POST is answered with 400.
		assertTrue(http(new Socket("127.0.0.1", 36737), "PUT / HTTP/1.1\r\n" + ALICE + "\r\n\r\n").startsWith("HTTP/1.0 400 Bad Request"));
	}

	@Test
	public void theSamePageOverHttps() throws Exception {
		// The socket trusts the certificate made for localhost, so the handshake succeeds only
		// with that host name.
		String page = http(daemon.trustingKeystore().createSocket("localhost", 36738), "GET / HTTP/1.1\r\n" + ALICE + "\r\n\r\n");
		// Over TLS the page shows the closed lock and a TLS note by the node name.
		assertTrue(page, page.contains("<img src=\"lock_closed.png\" alt=\"connection\"> HomeControl on node1 (TLS"));
		assertTrue(page.contains("> Lamp "));
	}
}
