/*
 * Checks device facts, the back button and HTTP downloads as the activity reports them. Downloads
 * are served on loopback, by the JDK's HttpServer or by raw sockets, and each test waits for
 * NativeHttpGetFinished lines in the "Engine" log.
 */
package com.jalvenia.moai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class DeviceTest extends HostTestBase {
	@Test
	public void deviceFacts() {
		// Locale and Build.SERIAL are set before start so the activity reads the changed values.
		Locale.setDefault(new Locale("fr", "CA"));
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SERIAL42");
		MoaiNativeActivity activity = start().get();
		assertEquals("fr_CA", activity.GetDeviceLanguage());
		assertEquals("1.0", activity.GetAppVersion());
		assertEquals("SERIAL42", activity.MoaiGetDeviceSerial());
	}

	@Test
	public void theEngineDecidesTheBackButton() {
		MoaiNativeActivity activity = start().get();
		// Without the engine's backButton setting back is ignored; once it is true, back finishes
		// the activity.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		engine("backButton", true);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void httpDownloadHandsTheBytesOrNullToTheEngine() throws Exception {
		// Port 0 takes a free port, read back from the address below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/level.txt", ex -> {
			// Five bytes are announced and written, so the engine line carries the text and its
			// length, 5.
			ex.sendResponseHeaders(200, 5);
			ex.getResponseBody().write("hello".getBytes());
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		MoaiNativeActivity activity = start().get();
		activity.MoaiHttpGetData(base + "/level.txt", 7);
		// No context serves /missing, so HttpServer answers 404 and the engine gets null with
		// length 0.
		activity.MoaiHttpGetData(base + "/missing", 8);
		// Waits until both downloads have reported, then checks each line by content rather than
		// order.
		await(() -> log("Engine").stream().filter(l -> l.startsWith("NativeHttpGetFinished")).count() == 2);
		server.stop(0);
		assertTrue(log("Engine").contains("NativeHttpGetFinished 7 hello 5"));
		assertTrue(log("Engine").contains("NativeHttpGetFinished 8 null 0"));
	}

	@Test
	public void aDownloadThatBreaksClosesItsConnections() throws Exception {
		// Backlog of 2 on loopback so both client connections can queue until accepted.
		ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
		start().get().MoaiHttpGetData("http://127.0.0.1:" + server.getLocalPort() + "/level.txt", 9);
		Socket[] sockets = new Socket[2];
		for (int n = 0; n < 2; n++) {
			// The length is read on one connection and the data on another; a bad chunk size makes the read fail.
			sockets[n] = server.accept();
			sockets[n].getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n".getBytes());
		}
		await(() -> log("Engine").contains("NativeHttpGetFinished 9 null 0"));
		// Reading each request to end of stream passes only if the client closed that connection;
		// one left open times out after five seconds and fails the test.
		for (Socket socket : sockets) {
			socket.setSoTimeout(5000);
			InputStream request = socket.getInputStream();
			while (request.read() != -1) {
			}
		}
		server.close();
	}
}
