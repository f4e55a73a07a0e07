/*
 * Bridges a native Moai game engine to Android services: Twitter and Facebook posting, Google Play
 * in-app billing, Flurry analytics and ads, Heyzap leaderboards, URL opening and HTTP downloads.
 * Native code calls the public Moai and Heyzap methods. These store request state in fields and
 * pass the work to new threads or to the UI thread through runOnUiThread. Results go back through
 * the native callbacks, each tagged with the integer cookie the caller supplied. Posting to either
 * network shares one flow: mMessage, mURL and mImage are set, authorisation runs, and a
 * CustomDialog is shown whose SendTweet callback posts to the network that mbTwitter selects.
 * onCreate loads the JNI library before it reads the service keys from native code.
 */
package com.jalvenia.moai;

import android.app.NativeActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.jalvenia.moai.util.IabHelper;
import com.jalvenia.moai.util.IabResult;
import com.jalvenia.moai.util.Inventory;
import com.jalvenia.moai.util.Purchase;
import com.jalvenia.moai.util.SkuDetails;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.heyzap.sdk.HeyzapLib;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Implements CustomDialogListener so the posting dialog can call SendTweet back on this activity
 * when the user confirms a post.
 */
public class MoaiNativeActivity extends NativeActivity implements CustomDialogListener {
	// (arbitrary) request code for the purchase flow
	static final int IAB_RC_REQUEST = 10001;
	
	/**
	 * The posting dialog most recently built by DisplayPostTweetDialogUI; the send paths dismiss
	 * it when they finish, so it must exist before SendTweet runs.
	 */
	private CustomDialog mDialog;
	/**
	 * A single spinner shared by every flow; only SetProgressDialog shows or hides it, and it does
	 * so on the UI thread.
	 */
	private ProgressDialog mProgressDlg;
	/**
	 * Created in StartTwitterConnectThread and reused while its authorization is enabled.
	 */
	private Twitter mTwitter;
	private SharedPreferences mSharedPreferences;
	/**
	 * Either rebuilt from shared preferences in onCreate or obtained in
	 * AuthoriseTwitterConnectThread, which also persists it under the TWITTER_AUTH_* keys.
	 */
	private AccessToken mAccessToken;
	/**
	 * Static so the request token made before the browser opens is still held when onNewIntent
	 * exchanges it with the verifier.
	 */
	private static RequestToken mReqToken;
	/**
	 * Selects the network for the shared dialog and for SendTweet: true means Twitter, false means
	 * Facebook.
	 */
	private boolean mbTwitter;
	private String mTwitterUserName;
	
	/**
	 * Pending post content, written by MoaiSendTweet or MoaiUpdateFacebook and read later on other
	 * threads when the post is built.
	 */
	private String mURL;
	private String mMessage;
	/**
	 * Asset path of an optional image; only the Twitter path attaches it.
	 */
	private String mImage;
	private String mFacebookUserName;
	/**
	 * Filled from native code in onCreate; MoaiSendTweet returns at once while either key is null.
	 */
	private static String twitter_consumer_key = null;
	private static String twitter_secret_key = null;
	/**
	 * The oauth_verifier query parameter taken from the callback intent, read by
	 * AuthoriseTwitterConnectThread.
	 */
	private String mOauthVerifier;
	
	/**
	 * True while the verifier is being exchanged on a background thread, so onResume keeps the
	 * spinner up until the exchange hides it.
	 */
	private boolean mbProcessingAuth;

	/**
	 * Shared preference keys under which the Twitter access token is stored.
	 */
	private static final String TWITTER_AUTH_TOKEN = "TwitterToken";
	private static final String TWITTER_AUTH_SECRET = "TwitterSecret";
	private static final String TWITTER_AUTH_ID = "TwitterId";
	private static final String TWITTER_AUTH_NAME = "TwitterName";

	/**
	 * Stays null when native code gives no Google Play key or no billing service is installed;
	 * every IAP entry point returns early in that case.
	 */
	private IabHelper mHelper = null;
	/**
	 * Gates only the display of Flurry ads in MoaiChartboostShowAdvert; caching ignores it.
	 */
	private boolean mAdvertsEnabled = true;
	
	/**
	 * A null id turns off every Flurry call in this class.
	 */
	private String mFlurryId = null;
	
	/**
	 * Callbacks into the engine; each takes back the cookie or callback value the engine passed
	 * with its request so it can match the reply.
	 */
	private native void NativeHttpGetFinished(int callbackData, byte[] strData, int len);
	public native void NativeReportPurchasedItems(int callback, String[] aItems);
	public native void NativeAddSku(int callback,String strSku, String strTitle, String strDescription, String strPrice);
	public native void NativeSetIAPComplete(int callback, boolean bSuccess);
	public native void NativeSetTranactionStatus(int callback, int eStatus);
	
	/**
	 * Configuration read from native code in onCreate; a null key or id turns off the matching
	 * service.
	 */
	public native String NativeGetTwitterConsumerKey();
	public native String NativeGetTwitterSecretKey();
	public native String NativeGetGooglePlayKey();
	public native String NativeGetFlurryAppId();
	
	/**
	 * NativeOnBackButtonPressed returns true when the default back handling should run;
	 * NativeUseHeyzap gates every Heyzap call here.
	 */
	public native boolean NativeOnBackButtonPressed();
	public native boolean NativeUseHeyzap();
	
	/**
	 * Runs on each Facebook session state change; once the session is open it fetches the user's
	 * name and then opens the post dialog through PostFacebookUpdate.
	 */
	private class SessionStatusCallback implements Session.StatusCallback 
	{
		@Override
        public void call(
                Session session, 
                SessionState state, 
                Exception exception) 
		{
			System.gc();
        	// Only the open state does anything; other states leave the spinner as it is.
        	if(session.isOpened())
        	{
        		Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
					
					@Override
					public void onCompleted(GraphUser user,	Response response) 
					{
						if (response.getError() != null)
						{
							ShowMessage("Failed to connect to Facebook");
						}
						else
						{
							// The name is shown as the poster in the dialog built by
							// DisplayPostTweetDialogUI.
							mFacebookUserName = user.getFirstName() + " " + user.getLastName();
							PostFacebookUpdate(mMessage,mURL);
						}
						// Hidden on both the error and the success path.
						SetProgressDialog(null);
					}
				});
        	}
        }
	}
	
	/**
	 * Transaction status codes passed as plain ints to NativeSetTranactionStatus.
	 */
	private final int EIAPT_INPROGRESS = 0;
	private final int EIAPT_PURCHASED = 1;
	private final int EIAPT_FAILED = 2;
	private final int EIAPT_RESTORED = 3;
	private final int EIAPT_CANCELLED = 4;
	private final int EIAPT_FINISHED = 5;
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mPurchasedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	   // Reports owned SKUs only when the query succeeds; when nothing is owned the engine gets a
	   // null array, not an empty one.
	   public void onQueryInventoryFinished(IabResult result, Inventory inventory, int cookie) {
	       if (result.isSuccess()) {
	           WriteLog("Purchased Items:");

	           List<String> skuList = inventory.getAllOwnedSkus();
	           if (skuList != null && skuList.size() > 0) {
	        	   String[] skus = new String[skuList.size()];
	        	   for (int n=0;n<skuList.size();n++) {
	        		   skus[n] = skuList.get(n);
		               WriteLog("  " + skuList.get(n));
	        	   }
	        	   NativeReportPurchasedItems(cookie,skus);
	           } else {
	               WriteLog("  {none}");
	        	   NativeReportPurchasedItems(cookie,null);
	           }
	       }
	   }
	};
	
	// Listener that's called when we finish querying the details
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	   // Sends one NativeAddSku per SKU in the inventory, then always calls NativeSetIAPComplete
	   // with the success flag, so the engine gets a final call even when the query fails.
	   public void onQueryInventoryFinished(IabResult result, Inventory inventory, int cookie) {
	       
		   if (result.isSuccess()) {
			   
			   List<String> cSkus = inventory.getAllSkus();
			   for (int n=0;n<cSkus.size();n++) {
				   SkuDetails cDetails = inventory.getSkuDetails(cSkus.get(n));
				   
			       NativeAddSku(cookie,
			    		   cSkus.get(n),
			    		   cDetails.getTitle(),
			    		   cDetails.getDescription(),
			    		   cDetails.getPrice()
			    		   );
			   }
	       }
		   
		   NativeSetIAPComplete(cookie,result.isSuccess());
	   }
	};
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    // Maps the purchase result to a status. A successful purchase with a non-zero bConsume is
	    // consumed first, and its status is then reported by mConsumeFinishedListener instead of
	    // here.
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase, int cookie, int bConsume) {
	        if (result.isFailure()) {
	            WriteLog("Error purchasing: " + result);
	        }
	        else {
	            WriteLog("Purchase finished: " + result + ", purchase: " + purchase);
	        }

	        // For example, a user cancel gives response IABHELPER_USER_CANCELLED and so
	        // EIAPT_CANCELLED, any other failure gives EIAPT_FAILED, and success gives
	        // EIAPT_PURCHASED.
	        int eStatus = result.isFailure() ? 
	        		(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED ? EIAPT_CANCELLED : EIAPT_FAILED)
	        		:
	        		EIAPT_PURCHASED;

	        if (result.isSuccess() && bConsume != 0) {
	        	WriteLog("Consuming now.");
		        // The cookie is passed on so the consume listener reports against the same engine
		        // request.
		        mHelper.consumeAsync(purchase,mConsumeFinishedListener,cookie);
	        } else {
	        	NativeSetTranactionStatus(cookie, eStatus);
	        }

	    }
	};
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	   // Reports the final status of a consumed purchase; a failed consume is reported as FAILED
	   // or CANCELLED even though the purchase itself went through.
	   public void onConsumeFinished(Purchase purchase, IabResult result, int cookie) {  

	       if (result.isFailure()) {
	           WriteLog("Error consuming: " + result);
	       }
	       else {
	           WriteLog("Consume finished: " + result + ", purchase: " + purchase);
	       }

			int eStatus = result.isFailure() ? 
	        		(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED ? EIAPT_CANCELLED : EIAPT_FAILED)
	        		:
	        		EIAPT_PURCHASED;

	    	NativeSetTranactionStatus(cookie, eStatus);
	   }
	};
	
	
	/**
	 * Runs on a worker thread because updateStatus is a blocking network call. It builds the text,
	 * may attach an asset image and posts, then hides the spinner and dismisses the dialog whether
	 * or not the post worked.
	 */
	public void SendTweetThread(String strMessage)
	{
		SetProgressDialog("Sending Tweet");
		
		InputStream imageStream = null;
		try 
		{
			String message = strMessage;
			if (mURL != null) {
				message = message + " ";
				if (!mURL.startsWith("http://")) {
					message = message + " http://";
				}
				message = message + mURL;
			}
			StatusUpdate status = new StatusUpdate(message); 
			if (mImage != null) {
				AssetManager am = getAssets();
				try {
					// A missing or unreadable asset is logged and the tweet is sent without media.
					imageStream = am.open(mImage);
			        if (imageStream != null) {
			        	status.setMedia("Image Name", imageStream);
			        }				
				} catch (IOException e) {
					WriteLog(e.toString());
				}
			}			

			// Any Twitter error goes to the catch below, which shows a failure toast.
			mTwitter.updateStatus(status);
		}
		catch (Exception e)
		{
			WriteLog("Exception: " + e.toString());
			ShowMessage("Failed to send Tweet");
		}
		finally
		{
			// the image is released whether or not the tweet was sent
			try {
				if (imageStream != null) imageStream.close();
			} catch (IOException e) {
			}
		}
		
		SetProgressDialog(null);
		mDialog.dismiss();
	}
	
	/**
	 * Dialog callback for both networks: mbTwitter picks a tweet on a new thread or an
	 * asynchronous Facebook status update.
	 */
	@Override
	public void SendTweet(CustomDialog dialog, final String strMessage)
	{
		if (mbTwitter)
		{
			new Thread() {
				public void run() 
				{
					SendTweetThread(strMessage);
				}
			}.start();				
		}
		else
		{
			try
			{
				Session session = Session.getActiveSession();
		        // Posting needs the publish_actions permission asked for in MoaiUpdateFacebook;
		        // without it the dialog closes with a failure toast.
		        if (session != null && session.getPermissions().contains("publish_actions"))
		        {
		    		SetProgressDialog("Updating Facebook...");

		    		// Same URL-appending rule as SendTweetThread; the Facebook path never attaches
		    		// an image.
		    		String finalMessage = strMessage;
		    		
					if (mURL != null) {
						finalMessage = finalMessage + " ";
						if (!mURL.startsWith("http://")) {
							finalMessage = finalMessage + " http://";
						}
						finalMessage = finalMessage + mURL;
					}

		    		// The callback dismisses the dialog and hides the spinner on success and on
		    		// error alike.
		    		Request.executeStatusUpdateRequestAsync(session, finalMessage, new Request.Callback()
					{
						@Override
						public void onCompleted(Response response) 
						{
							if (response.getError() != null)
							{
								ShowMessage("Failed to update Facebook");
								WriteLog("executeStatusUpdateRequestAsync : " + response.toString());
							}
							mDialog.dismiss();
							SetProgressDialog(null);
						}
					});	        	
		        }
		        else
		        {
		        	mDialog.dismiss();
					ShowMessage("Failed to update Facebook");
					WriteLog("No permission to publish");
		        }
			}
			catch (Exception e)
			{
				WriteLog("Exception: " + e.toString());
				ShowMessage("Failed to update Facebook");
				mDialog.dismiss();
			}			
		}
	}
	
	private void WriteLog(String str)
	{
	}
	
	/**
	 * Checks that some installed service answers the Play billing bind intent; zero matches means
	 * onCreate skips billing setup.
	 */
	public static boolean isBillingAvailable(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);
		return list.size() > 0;
	}	
	
	
	/**
	 * Order matters here: the JNI library is loaded before the native getters run, and those
	 * getters decide which services start.
	 */
	@Override
    public void onCreate (Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
	    
        try {
        	// Reads android.app.lib_name from this activity's manifest meta-data; if the entry or
        	// the component is missing, no extra library load happens.
        	ActivityInfo ai = getPackageManager().getActivityInfo(getIntent().getComponent(),PackageManager.GET_META_DATA);
        	if (ai.metaData != null) {
        		String ln = ai.metaData.getString("android.app.lib_name");
        		if (ln != null) {
        			WriteLog("Loading JNI lib: " + ln);
        			System.loadLibrary(ln);
        		}
        	}
		} catch (PackageManager.NameNotFoundException e) {
			// catch nothing.
		}        
        
        // Stored in statics and checked by MoaiSendTweet before any Twitter work.
        twitter_consumer_key = NativeGetTwitterConsumerKey();
        twitter_secret_key = NativeGetTwitterSecretKey();
        
        if (NativeUseHeyzap()) {
        	HeyzapLib.load(this,false);	
        }
        
        mFlurryId = NativeGetFlurryAppId();
        // The version name is set only when Flurry is configured.
        if (mFlurryId != null) {
    		FlurryAgent.setVersionName(GetAppVersion());
        }
        
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Built once and reused by SetProgressDialog; no title and not cancelable, so the user
		// waits until the flow hides it.
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProgressDlg.setCancelable(false);
		mbProcessingAuth = false;
        
		try 
        { 
			WriteLog("Getting twitter credentials");

        	// The token is rebuilt only if both token and secret are stored; the user id falls
        	// back to 0 when absent.
        	String strToken = mSharedPreferences.getString(TWITTER_AUTH_TOKEN,null);
    	    String strSecret= mSharedPreferences.getString(TWITTER_AUTH_SECRET,null);
    	    long lId = mSharedPreferences.getLong(TWITTER_AUTH_ID,0);

    	    if (strToken != null && strSecret != null)
    	    {
				mAccessToken = new AccessToken(strToken,strSecret,lId);
				WriteLog("New token created");
    	    }
        }
        catch (Exception e)
        {
			WriteLog("Exception: " + e.toString());
        }
        
		// Billing is set up only with a key from native code and an installed billing service;
		// otherwise mHelper stays null.
		String base64EncodedPublicKey = NativeGetGooglePlayKey();
		if (base64EncodedPublicKey != null && isBillingAvailable(this))
		{
			mHelper = new IabHelper(this,base64EncodedPublicKey);
			// Setup runs asynchronously and its result is only logged; mHelper is kept even if
			// setup reports failure.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			   public void onIabSetupFinished(IabResult result) {
			      if (!result.isSuccess()) {
			         // Oh noes, there was a problem.
				     WriteLog("Problem setting up In-app Billing: " + result);
			      }
			      else {
			    	 WriteLog("Iab setup ok");
			      }
			   }
			});
		}
	}
	
	@Override
	public void onDestroy() 
	{
	    super.onDestroy();
	    // Disposes of the helper and nulls it so any later IAP entry point returns early.
	    if (mHelper != null) mHelper.dispose();
	    mHelper = null;
	}	
	
	/**
	 * Second half of the browser OAuth flow, run on the thread started by onNewIntent. It swaps
	 * the stored request token and verifier for an access token, persists it, and opens the tweet
	 * dialog. The spinner and mbProcessingAuth are reset on both success and failure.
	 */
	void AuthoriseTwitterConnectThread()
	{
		try
		{
			mAccessToken =  mTwitter.getOAuthAccessToken(mReqToken, mOauthVerifier);

			// save access token
			SharedPreferences.Editor e = mSharedPreferences.edit();
			e.putString(TWITTER_AUTH_TOKEN, mAccessToken.getToken());
			e.putString(TWITTER_AUTH_SECRET, mAccessToken.getTokenSecret());
			e.putLong(TWITTER_AUTH_ID, mAccessToken.getUserId());
			// commit writes synchronously on this worker thread, so the token is stored before the
			// dialog opens.
			e.commit();

			// The screen name shown in the tweet dialog comes from the new token.
			mTwitterUserName = mAccessToken.getScreenName();
			
			mTwitter.setOAuthAccessToken(mAccessToken);
			DisplayPostTweetDialog();
		}
		catch (Exception e)
		{
			WriteLog("Exception: " + e.toString());
			ShowMessage("Unable to connect to Twitter");
		}
		
		SetProgressDialog(null);
		
		// Cleared last, so onResume hides the spinner again from now on.
		mbProcessingAuth = false;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();

		// While the verifier exchange runs, coming back from the browser must not hide the
		// spinner, because AuthoriseTwitterConnectThread hides it itself.
		if (!mbProcessingAuth)
		{
			SetProgressDialog(null);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		WriteLog("onNewIntent");
		
		super.onNewIntent(intent);

		try
		{
			// Any new intent with data is treated as the OAuth callback, and its oauth_verifier
			// parameter is taken as the verifier.
			Uri uri = intent.getData();
			if (uri != null)
			{
				mbProcessingAuth = true;
				mOauthVerifier = uri.getQueryParameter("oauth_verifier");
				// The token exchange makes network calls, so it runs on a new thread.
				new Thread() {
					public void run() 
					{
						AuthoriseTwitterConnectThread();
					}
				}.start();				
			}
		}
		catch (Exception e) 
		{
			WriteLog("Exception: " + e.toString());
			ShowMessage("Unable to connect to Twitter");
			SetProgressDialog(null);
		}		
	}
	
	/**
	 * Must run on the UI thread; ShowMessage posts it there.
	 */
	private void ShowMessageOnUI(final String strMsg)
	{
		Toast.makeText(this, strMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Safe to call from worker threads and native callers, since the toast is posted to the UI
	 * thread.
	 */
	public void ShowMessage(final String strMsg)
	{
		runOnUiThread(new Runnable() {
			public void run() 
			{
				ShowMessageOnUI(strMsg);
			}
		});
	}
	
	/**
	 * A non-null message shows the spinner with that text and null hides it; posted to the UI
	 * thread so any thread can call it.
	 */
	public void SetProgressDialog(final String strMsg)
	{
		runOnUiThread(new Runnable() {
			public void run() 
			{
				if (strMsg != null)
				{
					mProgressDlg.setMessage(strMsg);
					mProgressDlg.show();
				}
				else
				{
					mProgressDlg.dismiss();
				}
			}
		});
	}
	
	/**
	 * Builds a new dialog each time, so mDialog always refers to the latest one; the poster name
	 * comes from the network that mbTwitter selects.
	 */
	public void DisplayPostTweetDialogUI()
	{
		String strName;
		if (mbTwitter)
		{
			strName = mTwitterUserName;
		}
		else
		{
			strName = mFacebookUserName;
		}
		mDialog = new CustomDialog(this,this,strName,mMessage,mbTwitter);
		mDialog.show();		
	}
	
	/**
	 * mbTwitter is set on the calling thread before the posted runnable reads it to build the
	 * dialog.
	 */
	public void DisplayPostTweetDialog()
	{
		mbTwitter = true;
		runOnUiThread(new Runnable() {
			public void run() 
			{
				DisplayPostTweetDialogUI();
			}
		});
	}
	
	public void DisplayPostFacebookDialog()
	{
		mbTwitter = false;
		runOnUiThread(new Runnable() {
			public void run() 
			{
				DisplayPostTweetDialogUI();
			}
		});
	}	
	
	/**
	 * Runs on the worker thread started by MoaiSendTweet and takes one of three paths. An
	 * already-authorised client goes straight to the dialog. A saved token is verified and, if it
	 * still works, also goes to the dialog. Otherwise a new request token is made and the browser
	 * opens for the user to authorise, and the flow continues in onNewIntent.
	 */
	public void StartTwitterConnectThread()
	{
		if ( mTwitter != null && mTwitter.getAuthorization().isEnabled() )
		{
			DisplayPostTweetDialog();
		}
		else
		{
			SetProgressDialog("Authorising...");
			
			mTwitter =  new TwitterFactory().getInstance();
			mTwitter.setOAuthConsumer(twitter_consumer_key, twitter_secret_key);

			if (mAccessToken != null)
			{
				WriteLog("Using existing access token");

				mTwitter.setOAuthAccessToken(mAccessToken);
				// If the saved token fails verification, the exception is swallowed and the code
				// falls through to a fresh browser authorisation.
				try {
					/* Verify the credentials */
					mTwitter.verifyCredentials();
					mTwitterUserName = mTwitter.getScreenName();
					WriteLog("Verified ok");
					SetProgressDialog(null);
					DisplayPostTweetDialog();
					return;
				} catch (TwitterException e) {
				}
			}

			try 
			{
				// Cleared first so that a failed request leaves no earlier token behind for
				// onNewIntent to exchange.
				mReqToken = null;
				String callbackURL = "eiconictwitter:///";
				mReqToken = mTwitter.getOAuthRequestToken(callbackURL);
				// The browser takes over from here; the spinner stays up until onResume or the
				// token exchange hides it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mReqToken.getAuthenticationURL())));
			}
			catch (IllegalStateException e)
			{
				// An IllegalStateException is ignored when the client already has authorization
				// enabled; otherwise it is reported with a toast.
				if ( !mTwitter.getAuthorization().isEnabled() )
				{
					WriteLog("Exception: " + e.toString());
					ShowMessage("Unable to connect to Twitter");
					SetProgressDialog(null);
				}
			}
			catch (Exception e)
			{
				WriteLog("Exception: " + e.toString());
				ShowMessage("Unable to connect to Twitter");
				SetProgressDialog(null);
			}
		}
	}
	
	/**
	 * Entry point from native code. It stores the post content and starts authorisation on a new
	 * thread, since StartTwitterConnectThread makes blocking network calls.
	 */
	public void MoaiSendTweet(String strMessage, String strUrl, String strImage)
	{
		if (twitter_consumer_key == null || twitter_secret_key == null) return;
			
		mMessage = strMessage;
		mImage = strImage;
		mURL = strUrl;

		new Thread() {
			public void run() 
			{
				StartTwitterConnectThread();
			}
		}.start();
	}
	
	/**
	 * An open active session goes straight to the dialog. Otherwise a session is built for
	 * strAppId, made active and opened for publishing, and the flow continues in
	 * SessionStatusCallback.
	 */
	public void MoaiUpdateFacebook(String strAppId, String strMessage, String strURL)
	{
		WriteLog("MoaiUpdateFacebook");
		
		mMessage = strMessage;
		mURL = strURL;
		
		Session session = null;
		
		if (Session.getActiveSession() != null && Session.getActiveSession().isOpened())
		{
			PostFacebookUpdate(mMessage,mURL);
		}
		else
		{
			SetProgressDialog("Authorising...");

			WriteLog("No active session");
			
            if (session == null) {
            	session = new Session.Builder(this).setApplicationId(strAppId).build();
            } 
			
			// Made active before opening so onActivityResult can pass the login result to it.
			Session.setActiveSession(session);
	        Session.OpenRequest openReq = new Session.OpenRequest(this);
	        openReq.setCallback(new SessionStatusCallback());

	        List<String>permission = new ArrayList<String>();
	        permission.add("publish_actions");
	        openReq.setPermissions(permission);	
	        session.openForPublish(openReq);	        
		}
	}
	
	/**
	 * Results carrying the billing request code go to IabHelper when billing exists; every other
	 * result goes to the active Facebook session so it can finish its login.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		WriteLog("onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		
	    // Pass on the activity result to the helper for handling
	    if ( requestCode == IAB_RC_REQUEST && mHelper != null ) {
	    	mHelper.handleActivityResult(requestCode, resultCode, data);
	    }
	    else {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	    }
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		WriteLog("onSaveInstanceState");
	    super.onSaveInstanceState(outState);
	    // Saves the Facebook session state into the bundle so it can be restored after the
	    // activity is rebuilt.
	    Session session = Session.getActiveSession();
	    if (session != null) {
	    	Session.saveSession(session, outState);
	    }
	}	
	
	/**
	 * Stores the content again and opens the Facebook variant of the shared dialog.
	 */
	private void PostFacebookUpdate(String strMessage, String strURL)
	{
		mMessage = strMessage;
		mURL = strURL;

		DisplayPostFacebookDialog();
	}
	
	public void MoaiOpenUrl(String strURL)
	{	
		WriteLog("MoaiOpenUrl : " + strURL);
		// The URL string is parsed as given, with no scheme added.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strURL)));
	}
	
	public void MoaiOpenFacebookProfile(String strProfile)
	{	
		WriteLog("MoaiOpenFacebookProfile : " + strProfile);
        try {
            getPackageManager().getPackageInfo("com.facebook.katana", 0);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + strProfile)));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + strProfile)));
        }
	}
	
	public void MoaiOpenTwitterProfile(String strProfile)
	{	
		WriteLog("MoaiOpenTwitterProfile : " + strProfile);
        try 
        {
       		String[] twitterApps = {
                    "com.twitter.android", // official
                    "com.twidroid", // twidroid
                    "com.handmark.tweetcaster", // Tweetcaster
                    "com.thedeck.android" }; // TweetDeck
       		
            Intent tweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + strProfile));

            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

            boolean bFound = false;
            // The outer loop walks the preferences and the inner loop walks the resolved
            // activities; bFound stops both loops. Matching is by prefix, so a package whose name
            // extends a listed one also matches.
            for (int i=0;i<twitterApps.length && !bFound;i++)
            {
                for (ResolveInfo resolveInfo : list) 
                {
                    String p = resolveInfo.activityInfo.packageName;
                    if (p != null && p.startsWith(twitterApps[i])) 
                    {
                        tweetIntent.setPackage(p);
                        bFound = true;
                        break;
                    }
                }
            }

            if (bFound)
            {
            	startActivity(tweetIntent);
            }
            else
            {
                // With no preferred app found, the profile opens on the web; any exception in this
                // method is swallowed and nothing opens.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/" + strProfile)));
            }
        } catch (Exception e) {
            
        }
	}	
	
	/**
	 * Queries details for the given product ids (a null array is passed on as a null list). The
	 * query starts on the UI thread, and results arrive through mGotInventoryListener under the
	 * same cookie.
	 */
	public void MoaiGetIAPDetails(final int cookie, final String[] aProductId)
	{
		if (mHelper == null) return;
		
		if (aProductId != null)
		{
			for (int i=0;i<aProductId.length;i++)
			{
				WriteLog("  " + aProductId[i]);
			}
		}
		
		final List cSkuList = aProductId == null ? null : Arrays.asList(aProductId);

		runOnUiThread(new Runnable() {
			public void run() {
				mHelper.queryInventoryAsync(true,cSkuList,cookie,mGotInventoryListener);
			}
		});
	}
	
	public void MoaiGetIAPPurchasedItems(final int cookie)
	{
		if (mHelper == null) return;
		
		runOnUiThread(new Runnable() {
			public void run() {
				// false asks for owned items only, without product details.
				mHelper.queryInventoryAsync(false,null,cookie,mPurchasedInventoryListener);
			}
		});
	}
	
	/**
	 * Runs on the UI thread, as MoaiPurchaseIAP arranges; IAB_RC_REQUEST lets onActivityResult
	 * send the result back to the helper.
	 */
	private void MoaiPurchaseIAPThread(int cookie,String strSku, int bConsume)
	{
		mHelper.launchPurchaseFlow(this, strSku, IAB_RC_REQUEST,mPurchaseFinishedListener, cookie, bConsume);
	}
	
	public void MoaiPurchaseIAP(final int cookie, final String strSku, final int bConsume)
	{
		if (mHelper == null) return;
		
		WriteLog("Launching purchase flow");

		runOnUiThread(new Runnable() {
			public void run() {
				MoaiPurchaseIAPThread(cookie,strSku,bConsume);
			}
		});
	}	
	
	/**
	 * Only sets the flag that MoaiChartboostShowAdvert checks before showing a Flurry ad.
	 */
	public void MoaiChartboostEnableAdverts(boolean bEnable)
	{
		mAdvertsEnabled = bEnable;
	}
	
	/**
	 * Requests a fullscreen Flurry ad for the placement, passing a new FrameLayout as the
	 * container on each call.
	 */
	private void FlurryShowAdThread(String strLocation)
	{
		FrameLayout container = new FrameLayout(getApplicationContext());
		FlurryAds.getAd(this, strLocation, container, FlurryAdSize.FULLSCREEN, 0);	
	}
	
	/**
	 * Shows an ad only when Flurry is configured and adverts are enabled, and posts the request to
	 * the UI thread.
	 */
	public void MoaiChartboostShowAdvert(final String strLocation)
	{
		if (mFlurryId != null && mAdvertsEnabled)
		{
			WriteLog("FlurryShowAdvert " + strLocation);
			
			runOnUiThread(new Runnable() {
				public void run() 
				{
					FlurryShowAdThread(strLocation);
				}
			});
		}
	}
	
	/**
	 * fetchAd loads the ad for the placement without showing it.
	 */
	private void FlurryCacheAdThread(String strLocation)
	{
		FrameLayout container = new FrameLayout(getApplicationContext());
		FlurryAds.fetchAd(this, strLocation, container, FlurryAdSize.FULLSCREEN);		
	}
	
	/**
	 * Caches even while adverts are disabled, because only the show path checks mAdvertsEnabled.
	 */
	public void MoaiChartboostCacheAdvert(final String strLocation)
	{
		if (mFlurryId != null)
		{
			WriteLog("FlurryCacheAdvert " + strLocation);
		
			runOnUiThread(new Runnable() {
				public void run() 
				{
					FlurryCacheAdThread(strLocation);
				}
			});
		}
	}
	
	/**
	 * Paired with onStop, so each Flurry session started here is ended there when Flurry is
	 * configured.
	 */
	@Override
    protected void onStart() 
	{
    	super.onStart();
        if (mFlurryId != null) {
        	FlurryAgent.onStartSession(this, mFlurryId);
        	FlurryAds.initializeAds(this);
        }
    }

	@Override
    protected void onStop() 
	{
    	super.onStop();
        if (mFlurryId != null) {
        	FlurryAgent.onEndSession(this);
        }
    }
	
	@Override
	public void onBackPressed() 
	{
		// Native code decides: a false return consumes the back press, so the activity stays open.
		if (NativeOnBackButtonPressed())
		{
			super.onBackPressed();
		}
	}
	
	/**
	 * Does the work on the UI thread, where the public wrapper posts it.
	 */
	public void HeyzapShowLeaderboardsThread()
	{
		if (NativeUseHeyzap())
		{
			WriteLog("HeyzapShowLeaderboards");
			HeyzapLib.showLeaderboards(this);
		}
	}
	
	/**
	 * Posts the leaderboard display to the UI thread so native code can call it from any thread.
	 */
	public void HeyzapShowLeaderboards()
	{
		runOnUiThread(new Runnable() {
			public void run() 
			{
				HeyzapShowLeaderboardsThread();
			}
		});
	}
	
	public void HeyzapShowAchievementsThread()
	{
		if (NativeUseHeyzap())
		{
			WriteLog("HeyzapShowAchievements");
			HeyzapLib.showAchievements(this);
		}
	}
	
	/**
	 * Posts the achievements display to the UI thread.
	 */
	public void HeyzapShowAchievements()
	{
		runOnUiThread(new Runnable() {
			public void run() 
			{
				HeyzapShowAchievementsThread();
			}
		});
	}
	
	public void HeyzapSumbitScore(float fScore, String strScore, String strLeaderboardId)
	{
		if (NativeUseHeyzap())
		{
			// The UK locale forces a dot as the decimal separator, so 12.5f becomes "12.500000" on
			// any device.
			HeyzapLib.submitScore(this, String.format(Locale.UK,"%f",fScore), strScore, strLeaderboardId);
		}
	}
	
	public void HeyzapSumbitAchievement(String[] strAchievement)
	{
		if (NativeUseHeyzap())
		{
			// Copies the array into the List that unlockAchievement takes.
			List<String> strList = new ArrayList<String>();
			for (int n=0;n<strAchievement.length;n++)
			{
				strList.add(strAchievement[n]);
			}
			HeyzapLib.unlockAchievement(this, strList);
		}
	}
	
	/**
	 * Returns language and country joined by an underscore, for example fr_CA for French (Canada),
	 * or en_GB if a MissingResourceException is thrown.
	 */
	public String GetDeviceLanguage()
	{
		String strDeviceLanguage;
		try {
	        strDeviceLanguage = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
		} catch (MissingResourceException e ) {
			strDeviceLanguage = "en_GB";
		}
		return strDeviceLanguage;
	}
	
	/**
	 * Downloads a URL on a new thread and hands the whole body to native code under callbackData;
	 * any exception or a size mismatch reports null with length 0 instead.
	 */
	public void MoaiHttpGetData(final String strURL,final int callbackData)
	{
		Thread t = new Thread() {
			public void run() 
			{
				URLConnection connection = null;
				InputStream input = null;
				try {
					URL url = new URL(strURL);
					connection = url.openConnection();
					connection.connect();
					
					// The declared content length, compared with the bytes actually read to decide
					// between success and failure.
					int lengthOfFile = connection.getContentLength();

					// download the file
					input = new BufferedInputStream(url.openStream());

					ByteArrayOutputStream output = new ByteArrayOutputStream();

					// a non-empty buffer, so read() always makes progress
					byte data[] = new byte[8192];

					long total = 0;

					int count;
					// read returns -1 at the end of the stream; each chunk is added to an
					// in-memory buffer, so the whole body is held in memory before the callback.
					while ((count = input.read(data)) != -1) {
						total += count;
						output.write(data,0,count);
					}
					
					output.flush();
					output.close();

					// success only when the whole content was received
					if (total == lengthOfFile)
					{
						NativeHttpGetFinished(callbackData,output.toByteArray(),output.size());
					}
					else
					{
						NativeHttpGetFinished(callbackData,null,0);
					}
					
				} catch (Exception e) {
					Log.v("MoaiApp", "Web Get Exception " + e.getMessage());
					NativeHttpGetFinished(callbackData,null,0);
				}
				finally {
					// both connections are released whether or not the download succeeded
					try {
						if (input != null) input.close();
					} catch (IOException e) {
					}
					if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
				}

			}
		};
		t.start();
	}
	
	/**
	 * Returns the manifest versionName, or "Unknown" when the package lookup fails.
	 */
	public String GetAppVersion()
	{
		String strVersion = "Unknown";
		
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            strVersion = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
              
        }
        
        return strVersion;
	}
	
	/**
	 * aParams is a flat key/value array: {"level","3","mode","hard"} becomes {level=3, mode=hard}.
	 * It must have an even length, since each step reads aParams[i+1].
	 */
	public void MoaiFlurryLogEvent(final String strEvent, final String[] aParams, boolean bTimed)
	{
		if (mFlurryId != null)
		{
			if ( aParams == null || aParams.length == 0 )
			{
				FlurryAgent.logEvent(strEvent,bTimed);
			}
			else
			{
				Map<String, String> params = new HashMap<String, String>();
				for ( int i = 0; i < aParams.length; i+=2 )
				{
					params.put(aParams[i], aParams[i+1]);
				}
				FlurryAgent.logEvent(strEvent, params, bTimed);
			}
		}
	}
	
	/**
	 * Ends, by name, a timed event started through MoaiFlurryLogEvent with bTimed set to true.
	 */
	public void MoaiFlurryLogEventEnd(String strEvent, final String[] aParams)
	{
		if (mFlurryId != null)
		{
			if ( aParams == null || aParams.length == 0 )
			{
				FlurryAgent.endTimedEvent(strEvent);
			}
			else
			{
				FlurryAgent.endTimedEvent(strEvent);
			}
		}
	}
	
	public String MoaiGetDeviceSerial()
	{
		// Returns the platform's Build.SERIAL string as is.
		return Build.SERIAL;
	}
}
