/*
 * Callback that the dialog's send button invokes with the edited text.
 */
package com.jalvenia.moai;

public interface CustomDialogListener { 
	  public void SendTweet(CustomDialog dialog, String tweetText); 
	}
