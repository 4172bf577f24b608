package com.evlevia.homecontrol.server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One shared UDP listener thread serves every subscribed sensor. A second thread retries sensors
 * whose update request failed.
 */
public class SensorUdpListener  implements Runnable{
	/**
	 * 600 s is a retry every 10 minutes.
	 */
	protected static final int failedSensorRetryTime = 600;	//In seconds
	protected static SensorUdpListener instance = null;
	protected static boolean isRunning =  false;
	// Both lists are read by the listener and checker threads while subscribers change them.
	protected static List<SensorSubscribable> subscribedSensors = new CopyOnWriteArrayList<SensorSubscribable>();
	protected static List<SensorSubscribable> failedSensors = new CopyOnWriteArrayList<SensorSubscribable>(); //Sensors that couldn't be subscribed successfully
	protected static Thread listenerThread = null, failedSensorCheckThread = null;
	protected static DatagramSocket dsocket = null;
	protected static FailedSensorChecker failedSensorChecker = null;
	
	public static boolean isRunning() {
		return isRunning;
	}

	public static SensorUdpListener getInstance(){
		if (instance == null){
			instance = new SensorUdpListener();
		}
		return instance;
	}
	
	
	/**
	 * The listener is started before the request. A sensor already subscribed is ignored. A sensor
	 * whose request fails is queued for retry once.
	 */
	public static synchronized void subscribe(SensorSubscribable newSensor){
		SensorUdpListener.startUpSensorListener();
		if (!subscribedSensors.contains(newSensor)) {
			if (newSensor.requestUpdates()) subscribedSensors.add(newSensor);
			else if (!failedSensors.contains(newSensor)) failedSensors.add(newSensor);
		}
	}
	
	
	public static synchronized void unSubscribe(SensorSubscribable sensorToBeRemoved){
		if (subscribedSensors.contains(sensorToBeRemoved) | failedSensors.contains(sensorToBeRemoved)){
			if (subscribedSensors.contains(sensorToBeRemoved)) subscribedSensors.remove(sensorToBeRemoved);
			if (failedSensors.contains(sensorToBeRemoved)) failedSensors.remove(sensorToBeRemoved);
			
			//Kill this thread if it's running and not needed anymore
			if (subscribedSensors.size() == 0 && failedSensors.size() == 0 && SensorUdpListener.isRunning()){
				listenerThread.interrupt();
				SensorUdpListener.isRunning = false;
				if (dsocket != null) dsocket.close(); // ends the blocking receive
			}
		}
	}
	
	protected static synchronized void startUpSensorListener(){
		//A thread is relatively heavyweight, so start it only when needed
		if(!SensorUdpListener.isRunning){
			SensorUdpListener.isRunning = true;
        	listenerThread = new Thread(getInstance());
        	listenerThread.setName("Thread-" + SensorUdpListener.class.getName());
			listenerThread.start();
		}
	}
	
	static class FailedSensorChecker implements Runnable{
		@Override
		public void run() {
			boolean isFailedSensorCheckerRunning = false;
			if (!isFailedSensorCheckerRunning){
				Miscellaneous.logEvent("Starting FailedSensorChecker...", 4);
				isFailedSensorCheckerRunning = true;
				Thread.setDefaultUncaughtExceptionHandler(Miscellaneous.getUncaughtExceptionHandler(3));
				
				while (true){
					
					// Iterating backwards keeps the remaining indexes valid when entry i is
					// removed.
					for (int i = failedSensors.size() - 1; i >= 0; i--){
						if (failedSensors.get(i).requestUpdates()) {
							subscribedSensors.add(failedSensors.get(i));
							failedSensors.remove(i);
							startUpSensorListener();
						}
					}
					
			        try {
						// 600 * 1000 = 600000 ms between retry rounds.
						Thread.sleep(SensorUdpListener.failedSensorRetryTime * 1000);
					} catch (InterruptedException e) {
					}
				}
			}
			else Miscellaneous.logEvent("Not starting SensorUdpListener. Already running.", 3);						
		}
	}
	
	
	@Override
	public void run() {
		
		// Only the thread that startUpSensorListener started last listens.
		if (Thread.currentThread() == listenerThread){
			Miscellaneous.logEvent("Starting SensorUdpListener...", 3);
			Thread.setDefaultUncaughtExceptionHandler(Miscellaneous.getUncaughtExceptionHandler(3));
			
			String msg;
			DatagramPacket packet;
			boolean found = false;
			
			if (failedSensorChecker == null){
				failedSensorChecker = new FailedSensorChecker();
			}
		
			if (failedSensorCheckThread == null){
				failedSensorCheckThread = new Thread(failedSensorChecker);
				failedSensorCheckThread.setName("Thread-failedSensorCheckThread");
			}
			
			try{
				// A Thread can be started only once. Starting a finished one throws, so the catch
				// wraps the same checker in a new Thread.
				failedSensorCheckThread.start();
			}
			catch(IllegalThreadStateException e){
				//Thread has been started before, so create a new one unless it still runs
				if (!failedSensorCheckThread.isAlive()) {
					failedSensorCheckThread = new Thread(failedSensorChecker);
					failedSensorCheckThread.setName("Thread-failedSensorChecker");
					failedSensorCheckThread.start();
				}
			}
			
			try {
				dsocket = new DatagramSocket(Settings.sensorUdpWatchPort);
				byte[] buffer = new byte[2048];
				packet = new DatagramPacket(buffer, buffer.length);
				while (true) {
					found = false;
					dsocket.receive(packet);
					// Only the received byte count is decoded, using the platform default charset.
					msg = new String(buffer, 0, packet.getLength());
					// receive() shrinks the packet length to the datagram size. Resetting it
					// restores the full 2048-byte capacity for the next datagram.
					packet.setLength(buffer.length);
					Miscellaneous.logEvent("Got network packet from " + packet.getAddress().getHostName() + ": " + msg, 5);
					
					if (Sensor.authenticateMessage(msg)){
						for (SensorSubscribable s: subscribedSensors) {
							Sensor sensor = (Sensor) s;
							//TODO: For clean code, the ":<port>" part should be split from the host part in the DB when storing it.
							//TODO: This part can then be removed.
							String sensorPureAddress = sensor.getSensorPin().substring(0, sensor.getSensorPin().indexOf(":"));	//kick away the ":<port>" part
							//Reverse lookup of packet.getAddress().getHostName() may not work if reverse lookup entry is wrong or not existent, so test also the host address
							if (packet.getAddress().getHostName().equals(sensorPureAddress) | 
								packet.getAddress().getHostAddress().equals(sensorPureAddress)){	//Check if address is equal
								found = true;
								Miscellaneous.logEvent("Message from " + packet.getAddress().getHostName() + ". This is a known sensor. Receiving data from it...", 4);
								s.notifyOfNewValues(null);	//TODO: Send real data		
								break;
							}
						}
						if (!found) Miscellaneous.logEvent("Message from " + packet.getAddress().getHostName() + ". This is not a known sensor. Dropping this message.", 4);
					}
					else{
						Miscellaneous.logEvent("Ignoring message from sensor. It appears to be forged or the encrpytion key on both nodes not identic.", 2);
					}
				}
			} catch (Exception e) {
				// Any exception ends the listener loop, and the socket is closed in finally.
				System.err.println(e);
			} finally {
				// A listener that a newer one replaced had its socket closed by unSubscribe.
				if (Thread.currentThread() == listenerThread) {
					if (dsocket != null)
						dsocket.close();
					SensorUdpListener.isRunning = false;
				}
			}
		}
		else Miscellaneous.logEvent("Not starting SensorUdpListener. Already running.", 3);				
	}
}
