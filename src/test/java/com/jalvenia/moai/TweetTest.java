package com.jalvenia.moai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import host.TwitterServer;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TweetTest extends HostTestBase {
	TwitterServer twitter;

	@Before
	public void startTwitter() throws Exception {
		twitter = TwitterServer.start();
		engine("twitterConsumerKey", "consumer");
		engine("twitterSecretKey", "secret");
	}

	@After
	public void stopTwitter() {
		twitter.stop();
	}

	@Test
	public void signInThenTweetWithUrlAndImageThenReuseTheStoredToken() throws Exception {
		ActivityController<MoaiNativeActivity> controller = start();
		controller.get().MoaiSendTweet("Hello", "example.org/game", "share.png");
		await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
		// The browser signs in as "alice" and follows the redirect to the app's callback.
		Uri signIn = shadowOf(controller.get()).getNextStartedActivity().getData();
		HttpURLConnection browser = (HttpURLConnection) new URL(signIn + "&screen_name=alice").openConnection();
		// Redirects aren't followed so the callback URL can be read from Location instead of being
		// fetched.
		browser.setInstanceFollowRedirects(false);
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));

		CustomDialog dialog = awaitDialog();
		assertEquals("Tweet", text(dialog, R.id.dialogTitle));
		assertEquals("alice", text(dialog, R.id.tweetfrom));
		// Sign-in stores a token in the default shared preferences under TwitterToken, which the
		// second send reuses.
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(controller.get()).getString("TwitterToken", null));
		send(dialog);
		assertEquals("Hello there  http://example.org/game", twitter.tweets.get(0).status());
		// The uploaded media must equal the share.png asset byte for byte.
		assertArrayEquals(controller.get().getAssets().open("share.png").readAllBytes(), twitter.tweets.get(0).media());

		// Forgets earlier dialogs so awaitDialog can only find the new one.
		ShadowDialog.reset();
		// A new activity with the stored token shows the dialog straight away, here with null URL
		// and image.
		start().get().MoaiSendTweet("Again", null, null);
		CustomDialog again = awaitDialog();
		assertEquals("alice", text(again, R.id.tweetfrom));
		// Cancel closes the dialog at once, so the check needs no wait.
		again.findViewById(R.id.tweetcancel).performClick();
		assertFalse(again.isShowing());
	}

	@Test
	public void noTwitterMeansAMessageAndNoProgress() throws Exception {
		// Stopping the server first makes the connection fail, giving a toast and no dialog.
		twitter.stop();
		start().get().MoaiSendTweet("Hello", null, null);
		await(() -> "Unable to connect to Twitter".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Unable to connect to Twitter", ShadowToast.getTextOfLatestToast());
		assertNoDialogShowing();
	}
}
