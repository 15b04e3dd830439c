import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the rc45 relay server (the "vhub"), which can't be had here. Each connection sends
 * its instanceId and a newline; two connections with the same id are paired and bytes are copied
 * both ways until one side closes. Listens on loopback only, on the port given (0 picks a free one),
 * and prints that port.
 */
public class VhubServer {
	private static final Map<String, Socket> waiting = new HashMap<>();

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("vhub listening on port " + server.getLocalPort());

		while (true) {
			Socket socket = server.accept();
			new Thread(() -> pair(socket)).start();
		}
	}

	private static void pair(Socket socket) {
		try {
			String instanceId = readLine(socket.getInputStream());
			Socket other;
			synchronized (waiting) {
				other = waiting.remove(instanceId);
				if (other == null) {
					waiting.put(instanceId, socket);
					return;
				}
			}
			copy(socket, other);
			copy(other, socket);
		} catch (IOException e) {
			close(socket);
		}
	}

	/**
	 * Byte by byte, so that data sent right behind the line stays in the socket.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				throw new EOFException();
			}
			line.append((char) b);
		}
		return line.toString();
	}

	private static void copy(Socket from, Socket to) {
		new Thread(() -> {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
			} catch (IOException e) {
				// either side closed
			}
			close(from);
			close(to);
		}).start();
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
