package com.jalvenia.moai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class DeviceTest extends HostTestBase {
	@Test
	public void deviceFacts() {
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
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		engine("backButton", true);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void httpDownloadHandsTheBytesOrNullToTheEngine() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/level.txt", ex -> {
			ex.sendResponseHeaders(200, 5);
			ex.getResponseBody().write("hello".getBytes());
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		MoaiNativeActivity activity = start().get();
		activity.MoaiHttpGetData(base + "/level.txt", 7);
		activity.MoaiHttpGetData(base + "/missing", 8);
		await(() -> log("Engine").stream().filter(l -> l.startsWith("NativeHttpGetFinished")).count() == 2);
		server.stop(0);
		assertTrue(log("Engine").contains("NativeHttpGetFinished 7 hello 5"));
		assertTrue(log("Engine").contains("NativeHttpGetFinished 8 null 0"));
	}
}
