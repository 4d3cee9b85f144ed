/*
 * Serves test downloads over plain HTTP on a loopback port that the system picks. The constructor
 * starts a daemon thread that accepts connections and hands each one to its own thread running
 * serve. serve records the request headers, then answers from raw, redirects or files, checked in
 * that order. Tests fill the public maps and change the volatile settings between requests, and
 * connection threads read them as each request arrives.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small HTTP/1.0 server on 127.0.0.1 that writes its own headers: it serves files with Range
 * (206 and Content-Range), or ignores Range (200), answers 404 for unknown paths and 302 for
 * redirects, and can send slowly so a download is still running when a test acts on it. A raw
 * answer is sent as it stands, part by part with a pause between, then the connection closes.
 */
public class TestServer implements AutoCloseable {

	public final Map<String, byte[]> files = new HashMap<>();
	public final Map<String, String> redirects = new HashMap<>();
	public final Map<String, String[]> raw = new HashMap<>();
	public final CopyOnWriteArrayList<String> requests = new CopyOnWriteArrayList<>();
	public volatile boolean ignoreRange;
	/**
	 * Milliseconds slept before each 4096-byte chunk; 0 sends without a pause.
	 */
	public volatile int delayPer4k;
	public volatile String contentType = "application/octet-stream";
	public volatile String disposition;
	private final ServerSocket server;

	public TestServer() throws Exception {
		// Port 0 lets the system choose a free port, which url reads back.
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (!server.isClosed())
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (Exception e) {
					// accept fails once close shuts the socket, and that ends this loop.
					return;
				}
		});
		// A daemon thread never keeps the test JVM alive.
		accept.setDaemon(true);
		accept.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getLocalPort() + path;
	}

	/**
	 * Seeded with the size, so the same size always gives the same bytes, and a test can compare a
	 * downloaded file with data(size).
	 */
	public static byte[] data(int size) {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			// ISO-8859-1 maps each byte to one char, so header text is read as sent.
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			String request = in.readLine(), line, range = null;
			StringBuilder all = new StringBuilder(request).append('\n');
			while ((line = in.readLine()) != null && line.length() != 0) {
				all.append(line).append('\n');
				// Keeps only what follows the 13 characters of "Range: bytes=", for example "100-"
				// or "0-499".
				if (line.startsWith("Range: bytes="))
					range = line.substring(13);
			}
			// Stored for tests that check request headers, such as a sent Cookie.
			requests.add(all.toString());
			String path = request.split(" ")[1];
			OutputStream out = s.getOutputStream();
			byte[] body = files.get(path);
			// A raw answer goes out part by part with 300 ms between parts, and the socket closes
			// when the try block ends.
			if (raw.containsKey(path)) {
				for (String part : raw.get(path)) {
					out.write(part.getBytes("ISO-8859-1"));
					out.flush();
					Thread.sleep(300);
				}
				return;
			}
			if (redirects.containsKey(path)) {
				out.write(("HTTP/1.0 302 Found\r\nLocation: " + url(redirects.get(path)) + "\r\n\r\n").getBytes());
				return;
			}
			if (body == null) {
				out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
				return;
			}
			String type = "Content-Type: " + contentType + "\r\n"
					+ (disposition == null ? "" : "Content-Disposition: attachment; filename=" + disposition + "\r\n");
			int from = 0, to = body.length - 1;
			if (range != null && !ignoreRange) {
				// The -1 limit keeps an empty end: "100-" splits into "100" and "". For a
				// 1000-byte file, from is then 100 and to stays 999, so the reply carries
				// Content-Length 900 and Content-Range bytes 100-999/1000; "0-499" caps to at 499.
				String[] ends = range.split("-", -1);
				from = Integer.parseInt(ends[0]);
				if (ends[1].length() != 0)
					to = Math.min(to, Integer.parseInt(ends[1]));
				out.write(("HTTP/1.0 206 Partial Content\r\n" + type + "Content-Length: "
						+ (to - from + 1) + "\r\nContent-Range: bytes " + from + "-" + to + "/" + body.length + "\r\n\r\n").getBytes());
			} else
				out.write(("HTTP/1.0 200 OK\r\n" + type + "Content-Length: " + body.length
						+ "\r\n\r\n").getBytes());
			out.flush();
			// Sends from..to in 4096-byte chunks; for 10000 bytes that is 4096, 4096 and 1808.
			for (int at = from; at <= to; at += 4096) {
				if (delayPer4k != 0)
					Thread.sleep(delayPer4k);
				out.write(body, at, Math.min(4096, to + 1 - at));
			}
			out.flush();
		} catch (Exception e) {
			// the client closed the connection
		}
	}

	@Override
	public void close() throws Exception {
		server.close();
	}
}
