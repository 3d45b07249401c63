/*
 * Stand-in for the CAN2Web device (a CAN bus to TCP bridge) that the applet talks to.
 * It sends only what is typed on its standard input and prints what the applet sends.
 *
 * Aufruf: java stubs/CAN2WebDevice.java [port]   (4444 without a port)
 *   a line of two-digit hex bytes, e.g. "81 00 00 00 01 23 02 AA BB", goes out as those bytes,
 *   any other line as its text followed by CR.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class CAN2WebDevice {
	static volatile OutputStream toApplet;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4444;
		ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		System.out.println("CAN2Web device stand-in listening on " + server.getLocalSocketAddress());
		Thread serve = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					System.out.println("applet connected from " + socket.getRemoteSocketAddress());
					toApplet = socket.getOutputStream();
					printReceived(socket.getInputStream());
				} catch (IOException e) {
					System.out.println("connection error: " + e.getMessage());
				}
				toApplet = null;
				System.out.println("applet disconnected");
			}
		});
		serve.start();

		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null) {
			byte[] data;
			if (line.trim().matches("[0-9A-Fa-f]{2}( +[0-9A-Fa-f]{2})*")) {
				String[] hex = line.trim().split(" +");
				data = new byte[hex.length];
				for (int i = 0; i < hex.length; i++) {
					data[i] = (byte) Integer.parseInt(hex[i], 16);
				}
			} else {
				data = (line + "\r").getBytes("ISO-8859-1");
			}
			OutputStream out = toApplet;
			if (out == null) {
				System.out.println("no applet connected, not sent: " + line);
				continue;
			}
			try {
				out.write(data);
				out.flush();
			} catch (IOException e) {
				System.out.println("send failed: " + e.getMessage());
			}
		}
	}

	// Kommandos kommen als Text mit CR (LF wird ignoriert), die Keep-Alives als einzelnes CR
	static void printReceived(InputStream in) throws IOException {
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\r') {
				if (command.size() == 0) {
					System.out.println("received keep-alive CR");
				} else {
					System.out.println("received command: " + command.toString("ISO-8859-1"));
					command.reset();
				}
			} else if (b != '\n') {
				command.write(b);
			}
		}
	}
}
