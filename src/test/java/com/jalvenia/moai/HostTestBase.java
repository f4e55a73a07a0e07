package com.jalvenia.moai;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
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

	/** The compose dialog once shown, or null. */
	static CustomDialog awaitDialog() throws InterruptedException {
		await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
		return ShadowDialog.getLatestDialog() instanceof CustomDialog ? (CustomDialog) ShadowDialog.getLatestDialog() : null;
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Edits the compose dialog's text to "Hello there" and sends it; the dialog closes. */
	static void send(Dialog dialog) throws InterruptedException {
		((TextView) dialog.findViewById(R.id.tweettext)).setText("Hello there");
		dialog.findViewById(R.id.tweetsend).performClick();
		await(() -> !dialog.isShowing());
		assertFalse(dialog.isShowing());
	}

	static void assertNoDialogShowing() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
	}

	/** The log lines written under a tag, such as the engine's "Engine". */
	static List<String> log(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}
}
