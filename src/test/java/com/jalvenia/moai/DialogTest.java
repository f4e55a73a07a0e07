package com.jalvenia.moai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class DialogTest extends HostTestBase {
	@Test
	public void sendHandsOnTheEditedTextAndCancelDismisses() {
		List<String> sent = new ArrayList<>();
		CustomDialog dialog = new CustomDialog(start().get(), (d, text) -> sent.add(text), "alice", "Hello", true);
		dialog.show();
		assertEquals("Tweet", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
		assertEquals("alice", ((TextView) dialog.findViewById(R.id.tweetfrom)).getText().toString());
		((TextView) dialog.findViewById(R.id.tweettext)).setText("Hello world");
		dialog.findViewById(R.id.tweetsend).performClick();
		assertEquals(List.of("Hello world"), sent);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.tweetcancel).performClick();
		assertFalse(dialog.isShowing());
	}
}
