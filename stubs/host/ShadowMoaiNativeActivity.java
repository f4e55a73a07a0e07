// Host stand-in for the native engine: MoaiNativeActivity's native methods. The keys and the
// yes/no answers come from system properties (moai.twitterConsumerKey, moai.twitterSecretKey,
// moai.googlePlayKey, moai.flurryAppId, moai.useHeyzap, moai.backButton); each call writes one
// log line under the tag "Engine", so that a run reads what the engine was asked and received.
package host;

import android.util.Log;
import com.jalvenia.moai.MoaiNativeActivity;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Unlike the native engine, the report methods pass nothing on, and each key or yes/no answer is
 * read from a system property: an unset key gives null, and an answer is true only when its
 * property is "true" in any letter case.
 */
@Implements(MoaiNativeActivity.class)
public class ShadowMoaiNativeActivity extends ShadowNativeActivity {
  public static final String TAG = "Engine";

  private static <T> T log(String call, T answer) {
    Log.i(TAG, call + " " + answer);
    return answer;
  }

  private static boolean answer(String call, String property) {
    return log(call, Boolean.getBoolean(property));
  }

  @Implementation
  protected void NativeHttpGetFinished(int callbackData, byte[] strData, int len) {
    log("NativeHttpGetFinished " + callbackData, (strData == null ? null : new String(strData)) + " " + len);
  }

  @Implementation
  protected void NativeReportPurchasedItems(int callback, String[] aItems) {
    log("NativeReportPurchasedItems " + callback, Arrays.toString(aItems));
  }

  @Implementation
  protected void NativeAddSku(int callback, String strSku, String strTitle, String strDescription, String strPrice) {
    log("NativeAddSku " + callback, strSku + " " + strTitle + " " + strDescription + " " + strPrice);
  }

  @Implementation
  protected void NativeSetIAPComplete(int callback, boolean bSuccess) {
    log("NativeSetIAPComplete " + callback, bSuccess);
  }

  @Implementation
  protected void NativeSetTranactionStatus(int callback, int eStatus) {
    log("NativeSetTranactionStatus " + callback, eStatus);
  }

  @Implementation
  protected String NativeGetTwitterConsumerKey() {
    return log("NativeGetTwitterConsumerKey", System.getProperty("moai.twitterConsumerKey"));
  }

  @Implementation
  protected String NativeGetTwitterSecretKey() {
    return log("NativeGetTwitterSecretKey", System.getProperty("moai.twitterSecretKey"));
  }

  @Implementation
  protected String NativeGetGooglePlayKey() {
    return log("NativeGetGooglePlayKey", System.getProperty("moai.googlePlayKey"));
  }

  @Implementation
  protected String NativeGetFlurryAppId() {
    return log("NativeGetFlurryAppId", System.getProperty("moai.flurryAppId"));
  }

  @Implementation
  protected boolean NativeOnBackButtonPressed() {
    return answer("NativeOnBackButtonPressed", "moai.backButton");
  }

  @Implementation
  protected boolean NativeUseHeyzap() {
    return answer("NativeUseHeyzap", "moai.useHeyzap");
  }
}
