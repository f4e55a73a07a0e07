/*
 * Shows a full-screen dialog where the user edits post text under a sender label, with the title
 * "Tweet" or "Facebook" chosen by a flag. The constructor only stores its arguments, and onCreate
 * later builds the views from them. The send button reads the current text and passes it, along
 * with the dialog itself, to the listener. Send leaves the dialog open, so only cancel or the back
 * key closes it here.
 */
package com.jalvenia.moai;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class CustomDialog extends Dialog { 
	private	void WriteLog(String msg)
	{
		Log.v("jalvenia", "JAVA: " + msg);
	}
	private CustomDialogListener myListener;
	private Context myContext;

	private EditText mTweetEdit;
	private String   mTweetText;
	private String   mTweetFrom;
	private ProgressDialog  mProgressDlg; 
	/**
	 * True shows the title "Tweet", and false shows "Facebook".
	 */
	private boolean mbTwitter;
	
	public CustomDialog(Context context, CustomDialogListener listener, String tweetfrom, String tweetText, boolean bTwitter) {
	    super(context); 

	    
		mTweetText = tweetText;
		mTweetFrom = tweetfrom;
	    myListener = listener;
	    myContext = context;
	    mbTwitter = bTwitter;
	} 

	@Override public void onCreate(Bundle savedInstanceState){ 
	    super.onCreate(savedInstanceState); 


	    mProgressDlg = new ProgressDialog( myContext );
	    mProgressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    mProgressDlg.setCancelable(false);
		
	    // Window features must be requested before setContentView, because Android throws once
	    // content has been added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    setContentView(R.layout.post); 
	    
	    setCancelable(true);

		// Stretch the dialog window to fill the screen
		WindowManager.LayoutParams lpWindow = this.getWindow().getAttributes();
		// The setAttributes call below makes the window apply this full-screen size.
		lpWindow.height = WindowManager.LayoutParams.FILL_PARENT;
		lpWindow.width = WindowManager.LayoutParams.FILL_PARENT;

		this.getWindow().setAttributes(lpWindow);
	    

	    TextView dlgTitle = findViewById(R.id.dialogTitle);
	    if (mbTwitter )
	    	dlgTitle.setText("Tweet");
	    else
	    	dlgTitle.setText("Facebook");
	    
	    TextView tweetfrom = findViewById(R.id.tweetfrom);
	    // A null sender keeps whatever text the layout defines.
	    if( null != mTweetFrom )
	    	tweetfrom.setText( mTweetFrom );
	    
    	mTweetEdit 	= findViewById(R.id.tweettext);
    	mTweetEdit.setText(mTweetText);
	    
	    Button tweetsend   = findViewById(R.id.tweetsend);
	    tweetsend.setOnClickListener(	new	Button.OnClickListener() {
			public void onClick(View v) {
				// The text is read at click time so the listener gets the user's edits, and
				// mTweetText keeps the latest value.
				mTweetText = mTweetEdit.getText().toString();
                // The dialog is passed along and stays open, which leaves closing it to the
                // listener.
                myListener.SendTweet(CustomDialog.this, mTweetText);
			}
		});
	    
	    Button tweetcancel = findViewById(R.id.tweetcancel);
	    tweetcancel.setOnClickListener(	new	Button.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

	}  
	
}
