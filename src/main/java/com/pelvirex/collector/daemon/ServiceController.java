/*
 * Local command channel. run binds a server socket on the given port and reads one text line from
 * each connection, passing it to a CloseHandler; a true answer closes the server socket and ends
 * the loop, and a bind failure goes to onFailure instead. sendCommand is the client side: it
 * writes one newline-ended command to the local host address and blocks until the listener closes
 * the connection.
 */
package com.pelvirex.collector.daemon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates socket to receive commands from Main.
 *
 */
@Deprecated
public class ServiceController implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(ServiceController.class);
	private CloseHandler closeHandler;
	private int port;

	public ServiceController(int port, CloseHandler closeHandler) {
		// Checked at construction, so run never reaches a null handler.
		if(closeHandler == null)throw new NullPointerException();
		this.closeHandler = closeHandler;
		this.port = port;
	}

	@Override
	public void run() {
		ServerSocket serverSocket = null;
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			logger.error("Couldn't bind to port:"+port, e);
			closeHandler.onFailure();
			return;
		}

		// accept blocks until a connection arrives, so an interrupt is noticed only after the next
		// connection has been handled.
		while (!Thread.interrupted()) {
			Socket socket = null;
			try {
				socket = serverSocket.accept();

				// A connection from another address is closed without being read.
				if (isLocalConnection(socket)) {
					InputStream stream = socket.getInputStream();
					String received = readStream(stream);

					// One command per connection; the socket is closed in finally whichever way
					// this ends. On a stop the port is released first, so a sender that waits for
					// the close can bind it at once.
					if (closeHandler.onClose(received)) {
						serverSocket.close();
						break;
					}
				}
			} catch (IOException ex) {
				logger.error("Couldn't receive command", ex);
			} finally {
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (IOException e) {
				}
			}

			try {
				// Pauses one second after each connection, so at most about one command per second
				// is handled.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}

		// Reached when the thread is interrupted; on the stop path the socket is already closed,
		// and closing it again has no effect.
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Compares the peer's address with the address the connection arrived on. Because sendCommand
	 * connects to getLocalHost, both ends share that address and the check passes; a peer on
	 * another host has a different address and fails it.
	 */
	private boolean isLocalConnection(Socket socket) {
		InetSocketAddress remote = (InetSocketAddress) socket
				.getRemoteSocketAddress();
		InetSocketAddress local = (InetSocketAddress) socket
				.getLocalSocketAddress();
		return remote.getAddress().equals(local.getAddress());
	}

	public static void sendCommand(String command, int port) {
		Socket socket = null;
		InetAddress hostAddress = null;
		OutputStreamWriter writer = null;
		try {
			hostAddress = InetAddress.getLocalHost();
			socket = new Socket(hostAddress, port);
		} catch (IOException e) {
			// Failing to connect is reported as "not running", since no listener holds the port.
			System.out.println(String.format(
                    "Cannot connect to Sevice Control (%s:%d) : %s",
                    hostAddress, port, e.getMessage()));
			System.out
					.println("The insightd can not be stopped because it is not currently running.");
			return;
		}

		try {
			writer = new OutputStreamWriter(socket.getOutputStream());
			writer.write(command);
			writer.write("\n");
			writer.flush();
			// Waits until the listener has closed the connection, as restart binds the port next.
			socket.getInputStream().read();
		} catch (IOException e) {
			System.out.println("Cannot send command to Sevice Control: "
					+ e.getMessage());
            return;
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads at most 1024 bytes and stops at the first value below a space, which covers the
	 * sender's newline and the -1 at end of stream. Example: "stopdispatcher\n" returns
	 * "stopdispatcher". Each byte is cast to a char, so only single-byte characters come through
	 * intact.
	 */
	private String readStream(InputStream stream) throws IOException {
		StringBuffer command = new StringBuffer();

		for (int i = 1024; i > 0; --i) {
			int ch = stream.read();
			if (ch < ' ') {
				return command.toString();
			}
			command.append((char) ch);
		}
		stream.close();

		return command.toString();
	}

	/**
	 * onClose returns true to stop listening; onFailure is called once, when the port cannot be
	 * bound.
	 */
	public interface CloseHandler {

		boolean onClose(String received);

		void onFailure();
		
	}
}
