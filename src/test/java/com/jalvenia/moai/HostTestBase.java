package com.jalvenia.moai;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the activity as Android does on launch; the engine's answers are system properties. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
	@After
	public void clearEngineSettings() {
		System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("moai.")).forEach(System::clearProperty);
	}

	static void engine(String key, Object value) {
		System.setProperty("moai." + key, String.valueOf(value));
	}

	static ActivityController<MoaiNativeActivity> start() {
		return Robolectric.buildActivity(MoaiNativeActivity.class).setup();
	}

	/** Runs the UI thread until the condition holds or five seconds pass. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The log lines written under a tag, such as the engine's "Engine". */
	static List<String> log(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}
}
