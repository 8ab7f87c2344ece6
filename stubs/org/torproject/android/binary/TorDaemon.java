// The tor stand-in that TorResourceInstaller installs: the tor network can't be had here, so it takes
// tor's arguments, listens as a SOCKS5 proxy (no authentication, CONNECT) on the SocksPort address and
// connects straight to the target, and prints the log lines of tor 0.3.x that TorService reads.
package org.torproject.android.binary;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TorDaemon {

	public static void main(String[] args) throws IOException {
		String socks = "127.0.0.1:9050";
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("SocksPort")) {
				socks = args[i + 1];
			}
		}
		String host = socks.substring(0, socks.lastIndexOf(':'));
		String portText = socks.substring(socks.lastIndexOf(':') + 1);
		ServerSocket server = new ServerSocket();
		server.bind(new InetSocketAddress(host, portText.equals("auto") ? 0 : Integer.parseInt(portText)));
		System.out.println("[notice] Tor stand-in starting.");
		System.out.println("[notice] Socks listener listening on port " + server.getLocalPort() + ".");
		System.out.println("[notice] Bootstrapped 100%: Done");
		System.out.flush();
		// the app holds tor's standard input open: when it ends, tor ends too
		Thread owner = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (System.in.read() >= 0) {
					}
				} catch (IOException e) {
					// gone
				}
				System.exit(0);
			}
		});
		owner.setDaemon(true);
		owner.start();
		while (true) {
			final Socket client = server.accept();
			new Thread(new Runnable() {
				@Override
				public void run() {
					serve(client);
				}
			}).start();
		}
	}

	private static void serve(Socket client) {
		try (Socket c = client) {
			DataInputStream in = new DataInputStream(c.getInputStream());
			OutputStream out = c.getOutputStream();
			if (in.readUnsignedByte() != 5) {
				return;
			}
			in.skipBytes(in.readUnsignedByte());
			out.write(new byte[] {5, 0});
			in.readUnsignedByte();
			int command = in.readUnsignedByte();
			in.readUnsignedByte();
			int type = in.readUnsignedByte();
			InetAddress address;
			if (type == 3) {
				byte[] name = new byte[in.readUnsignedByte()];
				in.readFully(name);
				address = InetAddress.getByName(new String(name, StandardCharsets.US_ASCII));
			} else {
				byte[] raw = new byte[type == 4 ? 16 : 4];
				in.readFully(raw);
				address = InetAddress.getByAddress(raw);
			}
			int port = in.readUnsignedShort();
			if (command != 1) {
				out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
				return;
			}
			try (Socket target = new Socket(address, port)) {
				out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
				Thread back = pipe(target.getInputStream(), out);
				pipe(in, target.getOutputStream()).join();
				back.join();
			} catch (IOException e) {
				out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
	}

	private static Thread pipe(final InputStream from, final OutputStream to) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[8192];
				try {
					for (int n; (n = from.read(buf)) > 0; ) {
						to.write(buf, 0, n);
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
		t.start();
		return t;
	}
}
