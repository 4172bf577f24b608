import java.net.InetSocketAddress;

import com.evlevia.homecontrol.client.TcpClient;
import com.evlevia.homecontrol.server.Device;
import com.evlevia.homecontrol.server.Room;

/**
 * Connects to a daemon, checks its protocol version, logs in, lists the rooms with their devices
 * and switches the first device on.
 * Run: java -cp target/homecontrol.jar examples/ClientExample.java host port user password
 */
public class ClientExample {
	public static void main(String[] args) throws Exception {
		String host = args[0];
		int port = Integer.parseInt(args[1]);
		TcpClient client = new TcpClient(new String[] { host }, port, false);
		if (!client.connectToServer(new InetSocketAddress(host, port), 5000) || !client.checkServerVersion(host)
				|| !client.authenticateToServer(args[2], args[3])) {
			System.out.println("Could not connect: " + client.getLastErrorMessage());
			System.exit(1);
		}
		Device first = null;
		for (Room room : client.getRoomList()) {
			System.out.println("Room " + room.getName());
			for (Device device : client.getDeviceList(room)) {
				System.out.println("  " + device.getName() + (device.getState() ? " on" : " off") + ", commands: " + device.getCommandList().size());
				if (first == null) {
					first = device;
				}
			}
		}
		if (first != null) {
			boolean switched = client.switchDevice(first.getRoom().getName(), first.getName(), "1", false);
			System.out.println("Switched " + first.getName() + " on: " + switched);
		}
		client.disconnectFromServer();
	}
}
