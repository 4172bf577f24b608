/*
 * Talks to networked power sockets over UDP port 10000. One background listener thread receives
 * datagrams, turns them into hex text and adds those starting with magicKey to a shared static
 * queue, with arrival time and sender. A timer removes entries that have not been taken within
 * about two seconds. Discovery sends a request to one address or to broadcast, builds device
 * objects from the replies and queries each device in its own thread through a fixed sequence of
 * commands. Switching sends a control command, polls the queue for a confirmation and falls back
 * to re-reading the state. Every sender first calls verifyListenerIsRunning so that replies have a
 * bound socket to arrive at.
 */
package com.evlevia.homecontrol.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

public abstract class DeviceS20 extends Device {
	
	/**
	 * discoverAllDevices sends to this address, and queryDevice compares the target's host string
	 * with it to accept replies from any sender.
	 */
	protected final static String broadcastAddress = "255.255.255.255";
	/**
	 * The listener binds this port and every command is sent to it; if the port is already bound,
	 * the bind throws and the listener thread ends.
	 */
	protected final static int s20Port = 10000;

	/**
	 * The listener keeps only packets whose hex text starts with these digits. They contain no
	 * letters, so the uppercase hex from bytesToHex matches them.
	 */
	protected final static String magicKey = "6864";
	
	/**
	 * Seconds a queued packet may stay before the cleaner removes it. Because the cleaner runs
	 * every 3 s, a packet actually lasts between 2 and about 5 s.
	 */
	protected final static int queueTTL = 2;
	
	/**
	 * Both the cap for every polling loop and the fixed wait in discovery. The loops test with <=,
	 * so they make 401 sleeps of 10 ms and time out after at least 4010 ms.
	 */
	protected final static int maxSleepTime = 4000;
	protected final static int sleepStep = 10;

	/**
	 * Seconds, converted to ms in prepForSwitchCommand.
	 */
	protected final static int querySwitchTolerance = 30;
	
	protected InetAddress ipAddress;
	
	protected String macAddress;
	
	// Time (in ms) from Calendar.getInstance().getTimeInMillis() of the last discovery run.
	protected static long timestampLastDiscovery;

	/**
	 * stopListener sets this and verifyListenerIsRunning clears it before starting a thread. The
	 * receive loop checks it once per datagram.
	 */
	protected static boolean stopRequested = false;
	/**
	 * The listener sets this only after its socket is bound and clears it in its finally block.
	 * verifyListenerIsRunning waits on it.
	 */
	protected static boolean listenerRunning = false;
	/**
	 * The listener fills this list and all waiting methods read it. Its iterators work on a
	 * snapshot, so removing packets during a scan, as the cleaner and takeFromQueue do, does not
	 * throw.
	 */
	protected static CopyOnWriteArrayList<QueuePacket> queue = new CopyOnWriteArrayList<QueuePacket>();
	protected static Thread listenerThread;
	/**
	 * Owned by the listener thread; stopListener closes it to end the blocking receive.
	 */
	protected static DatagramSocket datagramReceiveSocket = null;
	/**
	 * Created lazily by getDatagramSendSocket and shared by the query steps. switchDevice opens
	 * its own short-lived socket instead.
	 */
	static DatagramSocket datagramSendSocket = null;
	
	String name;
	boolean state;
	
	/**
	 * The lock only guards handing out the reference; operations on the list rely on the list's
	 * own thread safety.
	 */
	protected synchronized static CopyOnWriteArrayList<QueuePacket> getQueue() {
		return queue;
	}
	
	public void setIpAddress(InetAddress iPAddress) {
		ipAddress = iPAddress;
	}
	
	public InetAddress getIpAddress() {
		return ipAddress;
	}

	/**
	 * Runs on the single thread started by verifyListenerIsRunning. It also owns the cleanup timer
	 * and the address sets used to drop packets that come from broadcast addresses.
	 */
	public static class Listener implements Runnable {
		
		static TimerTask queueCleaner;
		static Timer queueCleanerTimer;
		
		/**
		 * Read and written only inside the two synchronized methods, so at most one timer is
		 * active at a time.
		 */
		static boolean queueCleanerRunning = false;
		
		/**
		 * Filled on a listener's first run and reused by later listener threads, because run only
		 * tests them for null.
		 */
		static HashSet<InetAddress> listOfBroadcasts;
		static HashSet<InetAddress> listOfOwnAddresses;
		
		/**
		 * Called after every enqueue. It does nothing while a cleaner runs or the queue is empty.
		 * Otherwise it makes a new Timer, because a cancelled Timer cannot schedule again, with a
		 * first sweep after 1 s and then one every 3 s.
		 */
		protected static synchronized void startQueueCleaner() {
			if (!queueCleanerRunning) {
				if (queue.size() > 0) {
					queueCleaner = new CleanUpTask();
					queueCleanerTimer = new Timer();
					
					log("Starting queue cleanup background task.",5);
					queueCleanerTimer.scheduleAtFixedRate(queueCleaner, 1000, 3000);
					
					queueCleanerRunning = true;
				}
			}
		}
		
		static class CleanUpTask extends TimerTask {
			public void run() {
				if (queue.size() > 0) {
					cleanUpQueue();
				}
			}
			/**
			 * Removes every packet whose timestamp is strictly older than now minus queueTTL.
			 * Example: at now = 10000 ms the cutoff is 8000, so a packet from 7900 is removed and
			 * one from 8000 stays. An empty queue stops the timer, and the next enqueue restarts
			 * it.
			 */
			void cleanUpQueue() {
				log("Running queue cleanup sweep. Amount of queue elements now: " + String.valueOf(getQueue().size()),5);
				
			    Calendar now = Calendar.getInstance();
			    Iterator<QueuePacket> iter = getQueue().iterator();
			    while (iter.hasNext()) {
			        QueuePacket currentPacket = iter.next();
			        if (currentPacket.getTimestamp().getTimeInMillis() < (now.getTimeInMillis()-(queueTTL*1000))) {
			        	log("Packet " + currentPacket.getValue() + " was not used. It will be removed from the incoming queue.", 5);
			        	queue.remove(currentPacket);
		        	}
			    }	
			    
			    log("Queue cleanup sweep finished. Amount of queue elements now: " + String.valueOf(getQueue().size()),5);
			    
			    if (getQueue().size() == 0) {
			    	log("Queue empty.", 5);
			    	// Cancelling from inside the timer's own task lets this run finish and
			    	// prevents any further run.
			    	Listener.stopQueueCleaner();
			    }
			}
		}
		
		public static Timer getQueueCleanerTimer() {
			return queueCleanerTimer;
		}
		
		/**
		 * A no-op when no cleaner is running, so the listener shutdown and the cleaner itself may
		 * both call it.
		 */
		protected static synchronized void stopQueueCleaner() {
			if (queueCleanerRunning) {
				log("Stopping queue cleanup background task.", 5);
					getQueueCleanerTimer().cancel();
				queueCleanerRunning = false;
			}
		}

		@Override
		public void run() {
			log("Starting UDP listener on port " + String.valueOf(s20Port) + "...", 3);
			
			if (listOfBroadcasts == null) {
				discoverBroadcastAddresses();
			}
			
			try {
				byte[] result;
				String message = null;
				DatagramPacket packet = null;
				// The static field is replaced by this thread's socket once bound; stopListener
				// closes whatever it holds.
				datagramReceiveSocket = null;
				
				try{
					// Datagrams longer than 100 bytes are truncated to the buffer. The same packet
					// object is reused for every receive.
					byte[] buffer = new byte[100]; // Data buffer for incoming data.
					
					packet = new DatagramPacket(buffer, buffer.length);
					datagramReceiveSocket = new DatagramSocket(s20Port);
					// Set only after binding, so callers in verifyListenerIsRunning do not send
					// before replies can be received.
					listenerRunning = true;
					// receive() blocks, so stopRequested is only seen after the next datagram
					// arrives or stopListener closes the socket.
					while (stopRequested != true) {
						datagramReceiveSocket.receive(packet);
						
						for (InetAddress ownAddress : listOfOwnAddresses) {
							if (ownAddress.getAddress().equals((packet.getAddress()).getAddress())) {
								break;
							}
						}
						
						// Drops packets whose source equals one of the interface broadcast
						// addresses.
						boolean foundBroadcastPacket = false;
						for (InetAddress broadcastaddress : listOfBroadcasts) {
							if (broadcastaddress.getAddress().equals((packet.getAddress()).getAddress())) {
								foundBroadcastPacket = true;
								break;
							}
						}
						if (foundBroadcastPacket || packet.getAddress().getHostAddress().endsWith("255")) {
							continue;
						}

						// getData returns the whole 100-byte buffer, so only getLength bytes are
						// converted.
						result = packet.getData();
						message = bytesToHex(result, packet.getLength());
						
						if (message.startsWith(DeviceS20.magicKey)) {
							QueuePacket queuePacket = new QueuePacket();
							
							queuePacket.setTimestamp(Calendar.getInstance());
							queuePacket.setValue(extractRelevantPart(message));
							queuePacket.setSender(packet.getSocketAddress().toString());
							queuePacket.setSender(packet.getAddress());
							
							getQueue().add(queuePacket);
							
							// Called on every stored packet; startQueueCleaner itself skips the
							// start when a timer is already running.
							startQueueCleaner();
							log("Received, Num-Elements "+ String.valueOf(getQueue().size())+ ", Origin: " + (queuePacket.getSender()).getHostName() + ", Content: " + message, 5);
						} else {
							log("Received invalid packet. Dropping this:" + message, 5);
						}
					}
					datagramReceiveSocket.close();
				} catch (SocketException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} finally {
				log("Exiting UDP listener on port " + String.valueOf(s20Port) + "...", 3);
				// Clearing the flag lets the next verifyListenerIsRunning start a fresh listener
				// thread.
				listenerRunning = false;
			}
		}
		
		/**
		 * Collects broadcast and own addresses of every interface that is up and not loopback.
		 * getBroadcast gives null for IPv6, so only IPv4 addresses add broadcasts. On failure the
		 * sets stay empty rather than null, so discovery is not retried.
		 */
		protected void discoverBroadcastAddresses() {
			listOfBroadcasts = new HashSet<InetAddress>();
			listOfOwnAddresses = new HashSet<InetAddress>();

			try {
				Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();

				while(list.hasMoreElements()) {
					NetworkInterface iface = list.nextElement();

					if (iface == null) continue;
					if (iface.isLoopback())
							continue;
					if (!iface.isUp())
							continue;

					Iterator<InterfaceAddress> it = iface.getInterfaceAddresses().iterator();
					while (it.hasNext()) {
						InterfaceAddress address = it.next();
						if (address == null) continue;
						InetAddress broadcast = address.getBroadcast();
						if(broadcast != null) {
							listOfBroadcasts.add(broadcast);
						}
						InetAddress ownAddresses = address.getAddress();
						if(ownAddresses != null) {
							listOfOwnAddresses.add(ownAddresses);
						}
					}
				}
			} catch (SocketException ex) {
				System.err.println("Error while getting network interfaces");
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * One received datagram: arrival time for the cleaner, full hex text and sender address for
	 * the waiters' matching.
	 */
	public static class QueuePacket extends Observable {
		Calendar timestamp;
		public Calendar getTimestamp() {
			return timestamp;
		}
		public void setTimestamp(Calendar timestamp) {
			this.timestamp = timestamp;
		}
		
		String value;
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		
		InetAddress sender;
		public InetAddress getSender() {
			return sender;
		}
		public void setSender(InetAddress newSender) {
			this.sender = newSender;
		}
		/**
		 * Cutting at the last colon keeps the colons of an IPv6 host. If the lookup fails, the
		 * sender becomes null.
		 */
		public void setSender(String newSender) {
			InetAddress address = null;
			
			// newSender should look like following:
			//		/127.0.0.1:57866
			// resp. IPv6:
			//		/0:0:0:0:0:0:0:1:61404
			
			try {
				// cut the first character and the last part of the port
				address =  InetAddress.getByName(newSender.substring(1, newSender.lastIndexOf(':')));
				
			} catch (UnknownHostException e) {
			}
			
			setSender(address);
		}
		
		/**
		 * Removal goes by equals, which is not overridden here, so only this exact packet leaves
		 * the queue. Other threads scanning a snapshot may still see it.
		 */
		public synchronized void takeFromQueue() {
			getQueue().remove(this);
		}
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getMacAddress() {
		return macAddress;
	}
	/**
	 * Lowercasing keeps the later command texts and confirmation prefixes uniform, since packet
	 * values are compared in lowercase. A null argument throws NullPointerException.
	 */
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress.toLowerCase();
	}
	
	public boolean getState() {
		return state;
	}
	
	public void setState(boolean state) {
		this.state = state;
	}
	
	/**
	 * Wraps queryDevice(DeviceS20) so discovery can query every responding device in parallel.
	 */
	static class DeviceQuerier implements Runnable {
		
		DeviceS20 device;
		
		public DeviceQuerier(DeviceS20 device) {
			this.device = device;
		}
		
		public void run() {
			if (device != null) {
				queryDevice(device);
			} else {
				log("No device specified.", 5);
			}
		}
		
	}

	/**
	 * Returns the first device found at that address. With no reply the empty list makes get(0)
	 * throw IndexOutOfBoundsException, and a failed query returns null, so the call throws
	 * NullPointerException.
	 */
	public static DeviceS20 getByIpAddress(String ipAddress) throws UnknownHostException {
		InetAddress singleAddress = InetAddress.getByName(ipAddress);
		
		return DeviceS20.queryDevice(singleAddress).get(0);
	}
	
	/**
	 * Reverses the MAC two digits at a time. Example: a1b2c3d4e5f6 gives f6e5d4c3b2a1.
	 */
	public String getReverseMacAddress() {
		String mac = this.getMacAddress();
		StringBuilder revMac = new StringBuilder();
		
		int pos = mac.length()-2;
		
		do {
			revMac.append(mac.substring(pos, pos+2));
			pos = pos-2;
		} while (pos >=0);
		
		return revMac.toString().toLowerCase();
	}	
	
	/**
	 * Returns null when the address cannot be resolved, or whatever queryDevice returns, which is
	 * null on any failure.
	 */
	public static ArrayList<DeviceS20> discoverAllDevices() {
		try {
			InetAddress broadcastAddressForUse = InetAddress.getByName(broadcastAddress);
			return queryDevice(broadcastAddressForUse);
		} catch (UnknownHostException e) {
			return null;
		}
	}
	
	/**
	 * Sends one discovery request, waits the full window, then turns every long enough reply from
	 * the target into a device, one per MAC. It queries all of them in parallel and returns the
	 * list. Any exception, including an interrupted join, makes it return null.
	 */
	protected static ArrayList<DeviceS20> queryDevice(InetAddress singleIpOrBroadcastAddress) {
		log("Sending discovery to " + singleIpOrBroadcastAddress.toString(), 5);
		
		// Must come before the send; a reply that arrives while no socket is bound on the port is
		// lost.
		verifyListenerIsRunning();

		try {
			// The same fixed request that queryState sends to a single device.
			byte[] buffer = hexStringToByteArray("686400067161");
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, singleIpOrBroadcastAddress, s20Port);
			DatagramSocket datagramSendSocket = getDatagramSendSocket();
			datagramSendSocket.send(packet);
			
			ArrayList<DeviceS20> respondingDevices = new ArrayList<DeviceS20>();
			
			// Replies are scanned only after this full sleep, not as they arrive.
			Thread.sleep(maxSleepTime);

		    Iterator<QueuePacket> iter;
		    QueuePacket currentPacket;

		    iter = getQueue().iterator();
		    while (iter.hasNext()) {
		        currentPacket = iter.next();
				// Only the length of the sample reply is used: 84 hex digits, 42 bytes. The MAC
				// sits at digits 14 to 26, and the state is digit 83, the last one of that length.
				// Answers to a broadcast come from each device's own address.
				if ((singleIpOrBroadcastAddress.getHostAddress().equals(broadcastAddress) || currentPacket.getSender().equals(singleIpOrBroadcastAddress)) && currentPacket.getValue().length() >= "6864002A716100ACCF2383BEE6202020202020E6BE8323CFAC202020202020534F43303035ADB029DA00".length()) {
					// Taking the reply out of the queue stops queryState or a later discovery from
					// reading it again.
					currentPacket.takeFromQueue();

					DeviceS20 newDevice = new DeviceS20HC();

					// set the generic things
					newDevice.setIpAddress(currentPacket.sender);
					// These digits are uppercase, as bytesToHex makes them; setMacAddress stores
					// them in lowercase.
					String macAddress = currentPacket.getValue().substring(14, 26);
					newDevice.setMacAddress(macAddress);
					
					newDevice.setIpAddress(currentPacket.getSender());
					
					boolean state = false;
					// A non-decimal digit here throws NumberFormatException, which the outer catch
					// turns into a null result for the whole discovery.
					if (Integer.parseInt(currentPacket.getValue().substring(83, 84)) == 1) {
						state = true;
					}
					newDevice.setState(state);
					
					// check if we already have this device in our responding devices list; if not, add it.
					boolean found = false;
					// equalsIgnoreCase is needed because stored MACs are lowercase while
					// macAddress still holds the uppercase digits.
					for (DeviceS20 oneDevice : respondingDevices) {
						if (oneDevice.getMacAddress().equalsIgnoreCase(macAddress)) {
							found = true;
							break;
						}
					}
					if (!found) {
						respondingDevices.add(newDevice);
					}
				}	        
		    }
			
		    ArrayList<Thread> threads = new ArrayList<Thread>();
		    
			// Each device is queried in its own thread and all threads are joined. This returns
			// only after every query step has finished or timed out, and awaitQueryCompletion alone
			// always takes the full polling window.
			for (DeviceS20 respondedDevice : respondingDevices) {
				
				Thread t = new Thread(new DeviceQuerier(respondedDevice));
				t.setName("Thread-DeviceQuerier-respondedDevice-" + respondedDevice.getName());
				threads.add(t);
				t.start();
			}
			
			log("Waiting for all query threads to finish...", 5);
			for (Thread t : threads) {
				// Joining every thread means the list is returned with names and state already
				// filled in.
				t.join();
			}
			log("All query threads finished.", 5);
			
			// Set only after a successful discovery; prepForSwitchCommand uses it to skip
			// re-querying.
			timestampLastDiscovery = Calendar.getInstance().getTimeInMillis();
			
			return respondingDevices;
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Runs the steps in fixed order and swallows each step's exception so the later ones still
	 * run. Only the name result is kept. A device that never answers takes at least about 28.5 s:
	 * 0.5 s, six polling windows of about 4.01 s each, and the 4 s sleep in readDeviceName.
	 */
	protected static void queryDevice(DeviceS20 device) {
		try {
			sendSubscription(device);
		} catch (Exception e) {
		}
		try {
			subscribeAndAwaitAnyReply(device);
		} catch (Exception e) {
		}
		try {
			subscribeAndAwaitConfirmation(device);
		} catch (Exception e) {
		}
		try {
			subscribeAgainAndAwaitConfirmation(device);
		} catch (Exception e) {
		}
		try {
			readSocketTable(device);
		} catch (Exception e) {
		}
		
		try {
			// Whatever readDeviceName returns becomes the name, including the pattern text it
			// returns when no reply matches in time.
			device.setName(DeviceS20.readDeviceName(device));
		} catch (Exception e) {
		}
		
		try {
			DeviceS20.awaitQueryCompletion(device);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Synchronized so the parallel query threads share one socket rather than each creating one; a
	 * closed socket is replaced.
	 */
	protected synchronized static DatagramSocket getDatagramSendSocket() throws SocketException {
		if (datagramSendSocket == null || datagramSendSocket.isClosed()) {
			datagramSendSocket = new DatagramSocket();
		}
		
		return datagramSendSocket;
	}

	
	/**
	 * Sends the discovery request to this device only and polls for a long enough reply from its
	 * address with its MAC. On timeout or error it returns and leaves the stored state unchanged.
	 */
	protected static void queryState(DeviceS20 dev) {
		log("queryState() for " + dev.toString(), 5);

		verifyListenerIsRunning();

		try {
			log("Sending discovery to " + dev.getIpAddress().toString(), 4);
			byte[] buffer = hexStringToByteArray("686400067161");
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, dev.getIpAddress(), s20Port);
			DatagramSocket datagramSendSocket = getDatagramSendSocket();
			datagramSendSocket.send(packet);
			
			int currentSleepTime = 0;
			
			do {
				Thread.sleep(sleepStep);

			    Iterator<QueuePacket> iter;
			    QueuePacket currentPacket;

			    iter = getQueue().iterator();
			    while (iter.hasNext()) {
			        currentPacket = iter.next();
					if (currentPacket.getSender().equals(dev.getIpAddress()) && currentPacket.getValue().length() >= "6864002A716100ACCF2383BEE6202020202020E6BE8323CFAC202020202020534F43303035ADB029DA00".length()) {
						Miscellaneous.logEvent("Found my packet.", 5);
						// The packet is taken from the queue before the MAC check, so a reply with
						// another MAC is discarded and polling goes on.
						currentPacket.takeFromQueue();
						
						String macAddress = currentPacket.getValue().substring(14, 26);
						
						if (dev.getMacAddress().equalsIgnoreCase(macAddress)) {
							// A string comparison, so any digit other than 1 means off and nothing
							// is thrown, unlike in queryDevice.
							dev.setState(currentPacket.getValue().substring(83, 84).equals("1"));
							return;
						}
					}
			    }
			    
			    currentSleepTime = currentSleepTime + sleepStep;
			} while (currentSleepTime <= maxSleepTime);
			log("Expected packet not received.", 4);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
}

	/**
	 * Sends the subscribe command, waits 500 ms without reading any reply and always returns null.
	 */
	private static String sendSubscription(DeviceS20 dev) throws InterruptedException, IOException {
		log("sendSubscription() for " + dev.toString(), 5);
		
		String command;
		
		// With a 12-digit MAC the command is 60 hex digits, 30 bytes. An odd digit count would
		// make hexStringToByteArray throw.
		command = magicKey + "001e636c" + dev.getMacAddress() + "202020202020" + dev.getReverseMacAddress() + "202020202020";
		
		byte[] buffer = hexStringToByteArray(command);
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length, dev.getIpAddress(), s20Port);
		DatagramSocket datagramSendSocket = getDatagramSendSocket();
		datagramSendSocket.send(packet);
		
		Thread.sleep(500);
		
		return null;
	}
	
	/**
	 * Sends the same command as sendSubscription. It returns null as soon as anything from the
	 * device is queued, or the command text after the window.
	 */
	private static String subscribeAndAwaitAnyReply(DeviceS20 respondedDevice) throws IOException, InterruptedException {
		log("subscribeAndAwaitAnyReply() for " + respondedDevice.toString(), 5);
		String command;
		
		command = "6864001e636c" + respondedDevice.getMacAddress() + "202020202020" + respondedDevice.getReverseMacAddress() + "202020202020";

		byte[] buffer = hexStringToByteArray(command);
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length, respondedDevice.getIpAddress(), s20Port);
		DatagramSocket datagramSendSocket = getDatagramSendSocket();
		datagramSendSocket.send(packet);
		
		int currentSleepTime = 0;
		
		do {
			Thread.sleep(sleepStep);

		    Iterator<QueuePacket> iter;
		    QueuePacket currentPacket;

		    iter = getQueue().iterator();
		    while (iter.hasNext()) {
		        currentPacket = iter.next();
		        
				// Any packet from the device ends the wait, whatever its content. Packets matched
				// here, in the later query steps and in switchDevice stay in the queue until the
				// cleaner removes them, so another waiter can see them too.
				if (currentPacket.getSender().equals(respondedDevice.getIpAddress())) {
					return null;
				}	        
		    }
		    
		    currentSleepTime = currentSleepTime + sleepStep;
		} while (currentSleepTime <= maxSleepTime);
		
		return command;
	}
	
	/**
	 * Both sides are lowercased because queued values are uppercase hex. The result is null on a
	 * match, or the expected prefix on timeout.
	 */
	private static String subscribeAndAwaitConfirmation(DeviceS20 respondedDevice) throws IOException, InterruptedException {
		log("subscribeAndAwaitConfirmation() for " + respondedDevice.toString(), 5);
		String command;
		
		command = "6864001e636c" + respondedDevice.getMacAddress() + "202020202020" + respondedDevice.getReverseMacAddress() + "202020202020";

		byte[] buffer = hexStringToByteArray(command);
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length, respondedDevice.getIpAddress(), s20Port);
		DatagramSocket datagramSendSocket = getDatagramSendSocket();
		datagramSendSocket.send(packet);

		String expectedResult = "6864002a716100" + respondedDevice.getMacAddress() + "202020202020" + respondedDevice.getReverseMacAddress() + "202020202020";

		int currentSleepTime = 0;
		
		do {
			Thread.sleep(sleepStep);

		    Iterator<QueuePacket> iter;
		    QueuePacket currentPacket;

		    iter = getQueue().iterator();
		    while (iter.hasNext()) {
		        currentPacket = iter.next();
		        if ((currentPacket.getSender().equals(respondedDevice.getIpAddress())) && (currentPacket.getValue().toLowerCase().startsWith(expectedResult.toLowerCase()))) {
					return null;
				}	        
		    }
		    
		    currentSleepTime = currentSleepTime + sleepStep;
		} while (currentSleepTime <= maxSleepTime);
		
		return expectedResult;
	}
	
	/**
	 * Repeats the previous step with the same command and the same expected prefix.
	 */
	private static String subscribeAgainAndAwaitConfirmation(DeviceS20 respondedDevice) throws InterruptedException, IOException {
		log("subscribeAgainAndAwaitConfirmation() for " + respondedDevice.toString(), 5);
		String command;
		
		command = "6864001e636c" + respondedDevice.getMacAddress() + "202020202020" + respondedDevice.getReverseMacAddress() + "202020202020";

		byte[] buffer = hexStringToByteArray(command);
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length, respondedDevice.getIpAddress(), s20Port);
		DatagramSocket datagramSendSocket = getDatagramSendSocket();
		datagramSendSocket.send(packet);

		String expectedResult = "6864002a716100" + respondedDevice.getMacAddress() + "202020202020" + respondedDevice.getReverseMacAddress() + "202020202020";
		
		int currentSleepTime = 0;
		
		do {
			Thread.sleep(sleepStep);

		    Iterator<QueuePacket> iter;
		    QueuePacket currentPacket;

		    iter = getQueue().iterator();
		    while (iter.hasNext()) {
		        currentPacket = iter.next();
		        if ((currentPacket.getSender().equals(respondedDevice.getIpAddress())) && (currentPacket.getValue().toLowerCase().startsWith(expectedResult.toLowerCase()))) {
					return null;
				}	        
		    }
		    
		    currentSleepTime = currentSleepTime + sleepStep;
		} while (currentSleepTime <= maxSleepTime);
		
		return expectedResult;
		}
	
	/**
	 * Sends a request with a fixed trailer after the MAC and waits for a reply that starts with
	 * the expected prefix and this MAC. The result is null on a match, or the prefix on timeout.
	 */
	private static String readSocketTable(DeviceS20 respondedDevice) throws IOException, InterruptedException {
		log("readSocketTable() for " + respondedDevice.toString(), 5);
		
		String command;
		
		command = "6864001d7274" + respondedDevice.getMacAddress() + "2020202020207200000001000000000000";

		byte[] buffer = hexStringToByteArray(command);
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length, respondedDevice.getIpAddress(), s20Port);
		DatagramSocket datagramSendSocket = getDatagramSendSocket();
		datagramSendSocket.send(packet);

		String expectedResult = "686400247274" + respondedDevice.getMacAddress() + "202020202020";
		
		int currentSleepTime = 0;
		
		do {
			Thread.sleep(sleepStep);

		    Iterator<QueuePacket> iter;
		    QueuePacket currentPacket;

		    iter = getQueue().iterator();
		    while (iter.hasNext()) {
		        currentPacket = iter.next();
		        if ((currentPacket.getSender().equals(respondedDevice.getIpAddress())) && (currentPacket.getValue().toLowerCase().startsWith(expectedResult.toLowerCase()))) {
					return null;
				}	        
		    }
		    
		    currentSleepTime = currentSleepTime + sleepStep;
		} while (currentSleepTime <= maxSleepTime);
		
		return expectedResult;
	}
	
	/**
	 * Sends the same request as awaitQueryCompletion, sleeps 4 s, then polls for a reply matching
	 * the pattern. It returns the decoded name on a match and the pattern text after a timeout, so
	 * an unanswered call lasts at least about 8 s.
	 */
	private static String readDeviceName(DeviceS20 dev) throws IOException, InterruptedException {
		log("readDeviceName() for " + dev.toString(), 5);
		
		String command;
		
		command = "6864001d7274" + dev.getMacAddress() + "2020202020200000000004000000000000";

		byte[] buffer = hexStringToByteArray(command);
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length, dev.getIpAddress(), s20Port);
		DatagramSocket datagramSendSocket = getDatagramSendSocket();
		datagramSendSocket.send(packet);
		
		Thread.sleep(4000);
		
		// The 32-character class stands for a varying block between the MAC and the repeated MAC.
		// The packet is lowercased before matching, so lowercase MACs match.
		String expectedResult = "686400dc7274" + dev.getMacAddress() + "202020202020" + "[a-zA-Z0-9]{32}" + dev.getMacAddress() + "202020202020" + dev.getReverseMacAddress() + "202020202020383838383838202020202020";
		
		int currentSleepTime = 0;
		
		do {
			Thread.sleep(sleepStep);

		    Iterator<QueuePacket> iter;
		    QueuePacket responsePacket;

		    iter = getQueue().iterator();
		    while (iter.hasNext()) {
		        responsePacket = iter.next();
				if (responsePacket.getSender().equals(dev.getIpAddress())) {					
					log(responsePacket.getValue().toLowerCase(), 5);
					Pattern p = Pattern.compile("^" + expectedResult + "*");
					Matcher m = p.matcher(responsePacket.getValue().toLowerCase());
					
					if (m.find()) {
						// The device name starts right after the fixed-length header of the response.
						int pos1 = "686400dc7274accf238342ee20202020202001000000000400010000be0001004325accf238342ee202020202020ee428323cfac202020202020383838383838202020202020".length();
						// If no such run follows, indexOf gives -1 and substring throws.
						// queryDevice catches that, and the name stays unset.
						int pos2 = responsePacket.getValue().indexOf("20202020", pos1);
						
						String deviceNameHex = responsePacket.getValue().substring(pos1, pos2);
						String converted = convertHexToString(deviceNameHex);
						
						log("Found device name: " + deviceNameHex + ", converted: " + converted, 5);
						
						return converted;
					}
				}
		    }
		    
		    currentSleepTime = currentSleepTime + sleepStep;
		} while (currentSleepTime <= maxSleepTime);
				
		return expectedResult;
	}

	/**
	 * Sends the request and polls the whole window without returning early. It logs once per 10 ms
	 * poll for as long as a matching packet stays queued.
	 */
	private static void awaitQueryCompletion(DeviceS20 respondedDevice) throws InterruptedException, IOException {
		log("awaitQueryCompletion() for " + respondedDevice.toString(), 5);
		
		String command;
		
		command = "6864001d7274" + respondedDevice.getMacAddress() + "2020202020200000000004000000000000";

		byte[] buffer = hexStringToByteArray(command);
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length, respondedDevice.getIpAddress(), s20Port);
		DatagramSocket datagramSendSocket = getDatagramSendSocket();
		datagramSendSocket.send(packet);
		
		String expectedResult = "6864001c7274" + respondedDevice.getMacAddress() + "20202020202001000000000300010000";
		
		int currentSleepTime = 0;
		
		do {
			Thread.sleep(sleepStep);


		    Iterator<QueuePacket> iter;
		    QueuePacket currentPacket;

		    iter = getQueue().iterator();
		    while (iter.hasNext()) {
		        currentPacket = iter.next();
				if (currentPacket.getSender().equals(respondedDevice.getIpAddress())) {					
					if (currentPacket.getValue().toLowerCase().startsWith(expectedResult.toLowerCase())) {
						log("Query complete for device.", 4);
					}
				}
		    }
		    
		    currentSleepTime = currentSleepTime + sleepStep;
		} while (currentSleepTime <= maxSleepTime);
		
	}
	

	
	/**
	 * Outside the tolerance it runs queryState and then sendSubscription, each followed by a 300
	 * ms pause, ignoring their errors. timestampLastDiscovery starts at zero, so without a prior
	 * discovery they always run.
	 */
	protected void prepForSwitchCommand() throws IOException, InterruptedException {
		log("prepForSwitchCommand()", 5);
		
		// Within querySwitchTolerance (30 s) of the last discovery, queryState and sendSubscription
		// are skipped. Example: discovery at 100000 ms and a switch at 120000 ms gives 90000 <=
		// 100000, so they are skipped. At 131000 ms, 101000 > 100000, so they run.
		if (Calendar.getInstance().getTimeInMillis() - querySwitchTolerance*1000 <= DeviceS20.timestampLastDiscovery) {
			log("still in tolerance",5);
			// ok, don't query device with queryState and sendSubscription again
		} else {
			
			log("not in tolerance", 5);
		
			try {
				DeviceS20.queryState(this);
			} catch (Exception e) {
				
			}
			log("queryState() finish", 5);
			
			Thread.sleep(300);
			
			try {
				DeviceS20.sendSubscription(this);
			} catch (Exception e) {
				
			}
			Thread.sleep(300);
			log("sendSubscription() finish", 5);
		}
	}
	
	@Override
	public boolean switchDevice(boolean desiredState, boolean useForce, boolean shouldCommandBeRelayed) {
		String desStateString;
		if (desiredState) {
			desStateString = "on";
		} else {
			desStateString = "off";
		}
		
		for (int i=1; i<=Settings.switchAttempts; i++) {
			DeviceS20.verifyListenerIsRunning();
			
			try {
				prepForSwitchCommand();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			String macAddress = this.getMacAddress();
			macAddress = macAddress.toLowerCase();

			log("Switching device "+macAddress+" "+desStateString, 3);
			
			StringBuilder commandBuilder;
			commandBuilder = new StringBuilder();
			// Example: MAC a1b2c3d4e5f6, switching on, gives 4+2+6+12+12+9+1 = 46 hex digits, 23
			// bytes.
			commandBuilder.append("6864");		// Magic Key/Code
			commandBuilder.append("00");
			commandBuilder.append("176463");		// Device Control Code
			commandBuilder.append(macAddress);		// MAC addresses of device
			commandBuilder.append("202020202020");
			commandBuilder.append("000000000");
			commandBuilder.append(boolToInt(desiredState));

			DatagramSocket datagramSendSocket = null;
			
			log("Sending switch packet with content \"" + commandBuilder.toString() + "\" to socket " + this.getIpAddress().getHostAddress(), 4);
			
			try {
				byte[] buffer = hexStringToByteArray(commandBuilder.toString());
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length, this.getIpAddress(), s20Port);
				// A fresh socket for each attempt, closed right after sending; replies still
				// arrive through the listener's queue.
				datagramSendSocket = new DatagramSocket();
				datagramSendSocket.send(packet);
				
				try {
					datagramSendSocket.close();
				} catch (Exception e){}
				
				// Device should respond with successful switch packet.
		
				String expectedResult = "686400177366" + this.getMacAddress() + "202020202020" + "000000000";
				
				// The expected suffix is the requested state digit, the same one the command ends
				// with.
				if (desiredState) {
					expectedResult = expectedResult + "1";
				} else {
					expectedResult = expectedResult + "0";
				}
				
				log("Waiting for confirmation packet...", 4);
				
				int currentSleepTime = 0;
				
				do {
					Thread.sleep(sleepStep);

				    Iterator<QueuePacket> iter;
				    QueuePacket onePacket;

				    iter = getQueue().iterator();
				    while (iter.hasNext()) {
				        onePacket = iter.next();
						
						// The lowercased value matches because expectedResult holds the lowercase
						// MAC from setMacAddress and digits only.
						if (onePacket.getSender().equals(this.ipAddress) && (onePacket.getValue().toLowerCase().startsWith(expectedResult))) {
							log("Device switched successfully.", 3);
							this.setState(desiredState);
							// The single | evaluates both sides. saveState runs when serverRelay
							// is off or when relaying was requested.
							if (!Settings.serverRelay | shouldCommandBeRelayed) {
								saveState();
							}

							ClientHandler.setChangeBit(true);
							return true;
						}

				    }
				    
				    currentSleepTime = currentSleepTime + sleepStep;
				} while (currentSleepTime <= maxSleepTime);
				
				log("Confirmation packet not received.", 4);
				
				log("Forcibly checking status to compensate for missing confirmation packet.", 4);
				
				// queryState changes the state only when a reply arrives, otherwise this compares
				// against the last known state.
				queryState(this);
				if (this.getState() == desiredState) {
					ClientHandler.setChangeBit(true);
					return true;
				}
				
				
			} catch (Exception e) {
				log("Error switching device:", 3);
				e.printStackTrace();
				return false;
			}
			
			
			
			log("Device "+macAddress+" could not be switched "+desStateString+". This was attempt " + String.valueOf(i) + " / " + String.valueOf(Settings.switchAttempts), 4);
		}
		
		// Also reached at once when Settings.switchAttempts is below 1.
		return false;
	}
	
	/**
	 * parseHexBinary accepts either letter case and throws IllegalArgumentException on an odd
	 * length or a non-hex character.
	 */
	public static byte[] hexStringToByteArray(String s) {
    	return DatatypeConverter.parseHexBinary(s);
	}
	
	/**
	 * The output is uppercase, two digits per byte; callers lowercase it before comparing.
	 */
	public static String bytesToHex(byte[] bytes, int bundleSize) {
		// Only the first bundleSize bytes, the datagram's length, belong to the packet.
		return DatatypeConverter.printHexBinary(java.util.Arrays.copyOf(bytes, bundleSize));
	}
	
	/**
	 * Turns each digit pair into one char with that code, 0 to 255. A trailing odd digit is
	 * ignored, so 414 gives A. temp only gathers the decimal codes for the log line.
	 */
	public static String convertHexToString(String hex){

		  StringBuilder sb = new StringBuilder();
		  StringBuilder temp = new StringBuilder();

		  //49204c6f766520796f75204a617661 split into two characters 49, 20, 4c...
		  for( int i=0; i<hex.length()-1; i+=2 ){

		      //grab the hex in pairs
		      String output = hex.substring(i, (i + 2));
		      //convert hex to decimal
		      int decimal = Integer.parseInt(output, 16);
		      //convert the decimal to character
		      sb.append((char)decimal);

		      temp.append(decimal);
		  }
		  
		  log("Decimal : " + temp.toString(), 5);

		  return sb.toString();
	}
	
	public static int boolToInt(boolean in) {
		if (in) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns the message unchanged, so every queued value is the full hex text.
	 */
	static String extractRelevantPart(String message) {
		return message;
	}

	/**
	 * Blocks, polling every 10 ms, until the listener thread has bound its socket or ended
	 * because it could not. One caller at a time starts a listener.
	 */
	static synchronized void verifyListenerIsRunning() {
		log("verifyListenerIsRunning()", 5);
		if (DeviceS20.listenerRunning == false) {
			// Cleared first, so a flag left by an earlier stopListener does not end the new thread
			// after its first datagram.
			stopRequested = false;
			Listener listener = new Listener();
			listenerThread = new Thread(listener);
			listenerThread.setName("Thread-listenerThread");
			listenerThread.start();
			
			// Also ends when the thread dies, for example after a failed bind, so callers go on
			// and their later waits time out.
			while (listenerRunning == false && listenerThread.isAlive()) {
				try {
					log("Waiting for listener to start...", 4);
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			log("Listener started.", 3);
		}
		log("verifyListenerIsRunning() finished", 5);
	}
	
	/**
	 * Does nothing unless a listener is running. Otherwise it blocks the caller 5 s, stops the
	 * cleaner and ends the listener, swallowing any exception.
	 */
	static void stopListener() {
		if (DeviceS20.listenerRunning) {
			try {
				Thread.sleep(5000);
				log("Killing listener...", 4);
				Listener.stopQueueCleaner();
				// Interrupting does not unblock receive() on a plain DatagramSocket, closing it does.
				// isInterrupted below only reports the flag just set, not that the thread has ended.
				stopRequested = true;
				datagramReceiveSocket.close();
				listenerThread.interrupt();
				if (listenerThread.isInterrupted()) {
					log("Listener killed.", 4);
				}	
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public String toString() {
		return "Device responded - IP address: " + this.getIpAddress().getHostAddress() + ", MAC address: " + this.getMacAddress() + ", Name: " + this.getName() + ", State: " + Miscellaneous.getStringForBoolean(this.state);
	}
	
	static void log(String text, int logLevel) {
		Miscellaneous.logEvent(text, logLevel);
	}
}
