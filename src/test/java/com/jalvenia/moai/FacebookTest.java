package com.jalvenia.moai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.Session;
import java.util.List;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class FacebookTest extends HostTestBase {
	ActivityController<MoaiNativeActivity> controller;

	/** The sign-in screen covers the activity while it runs, as on a device. */
	void answerSignIn(int answer) {
		controller.pause();
		// Takes the sign-in the activity started; the name extras become the "First Last" shown in
		// the dialog.
		Intent signIn = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		shadowOf(controller.get()).receiveResult(signIn, answer, new Intent().putExtra("first_name", "First").putExtra("last_name", "Last"));
		controller.resume();
	}

	/** MoaiUpdateFacebook with the sign-in answered, or a session opened with the given permissions. */
	Dialog update(List<String> permissions, int answer) throws InterruptedException {
		controller = start();
		// The active session is static, so one left by an earlier test is cleared first.
		Session.setActiveSession(null);
		if (permissions != null) {
			Session session = new Session.Builder(controller.get()).setApplicationId("123").build();
			Session.setActiveSession(session);
			session.openForPublish(new Session.OpenRequest(controller.get()).setPermissions(permissions).setCallback((s, state, e) -> {}));
			answerSignIn(answer);
		}
		controller.get().MoaiUpdateFacebook("123", "Hello", "example.org");
		// With no session the sign-in is started by MoaiUpdateFacebook itself, so it is answered
		// after the call.
		if (permissions == null) answerSignIn(answer);
		return awaitDialog();
	}

	@Test
	public void signInThenPostWithTheUrl() throws Exception {
		Dialog dialog = update(null, Activity.RESULT_OK);
		assertEquals("Facebook", text(dialog, R.id.dialogTitle));
		assertEquals("First Last", text(dialog, R.id.tweetfrom));
		send(dialog);
		assertEquals(List.of("status update: Hello there  http://example.org"), log("Facebook"));
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// Saved state after the post shows the session is still open.
		assertEquals("OPENED", saved.getString("com.facebook.Session.state"));
	}

	@Test
	public void withoutPublishActionsNothingIsPosted() throws Exception {
		Dialog dialog = update(List.of("email"), Activity.RESULT_OK);
		send(dialog);
		assertEquals("Failed to update Facebook", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), log("Facebook"));
	}

	@Test
	public void cancelledSignInShowsNoDialog() throws Exception {
		// A cancelled sign-in shows no compose dialog, so awaitDialog runs its five seconds and
		// gives null.
		assertNull(update(null, Activity.RESULT_CANCELED));
		assertNoDialogShowing();
	}
}
