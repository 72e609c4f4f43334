// Stand-in for networked scanners, for tests and the example; it is not a scanner and answers only
// from its arguments. It binds the UDP port on the loopback address (0 picks a free one) and answers
// every request with one datagram per scanner: the lines type, name, MAC address, product ID and the
// TCP port on which that scanner accepts and holds one connection at a time until the client closes.
// Run: java stubs/ScannerStandIn.java <udp-port> <type,name,mac,productId>...
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScannerStandIn {
	public static void main(String[] args) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		List<byte[]> replies = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			String[] fields = args[i].split(",", 4);
			ServerSocket server = new ServerSocket(0, 1, loopback);
			String reply = String.join("\n", fields[0], fields[1], fields[2], fields[3], String.valueOf(server.getLocalPort()));
			replies.add(reply.getBytes(StandardCharsets.UTF_8));
			new Thread(() -> holdConnections(server, fields[1])).start();
		}
		DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]), loopback);
		System.out.println("Scanner stand-in on UDP port " + socket.getLocalPort());
		byte[] buffer = new byte[512];
		while (true) {
			DatagramPacket request = new DatagramPacket(buffer, buffer.length);
			socket.receive(request);
			for (byte[] reply : replies) {
				socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
			}
		}
	}

	private static void holdConnections(ServerSocket server, String name) {
		while (true) {
			try (Socket client = server.accept()) {
				System.out.println(name + " connected");
				while (client.getInputStream().read() >= 0) {
				}
				System.out.println(name + " closed");
			} catch (IOException e) {
				System.out.println(name + ": " + e);
			}
		}
	}
}
