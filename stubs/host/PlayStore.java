// Stand-in for the Play store's billing service (a billing service is not rebuilt): the products of
// stubs/host/catalogue.json, nothing owned, and a purchase screen that answers unpaid (cancelled)
// unless a test's own call, payNextPurchase, makes the next purchase paid. A paid purchase is owned
// until consumed, and its data is signed with the stand-in's own RSA key. install() puts it in
// Robolectric's package manager for the billing bind intent and hands the engine stand-in its key.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;
import com.android.vending.billing.IInAppBillingService;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class PlayStore extends IInAppBillingService.Stub {
  private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
  private final KeyPair keys;
  private final Map<String, String> catalogue = new LinkedHashMap<>();
  private final Map<String, String[]> owned = new LinkedHashMap<>(); // token: data, signature
  private String pendingSku;
  private boolean payNext;

  private PlayStore() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    keys = generator.generateKeyPair();
    JSONArray products = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/host/catalogue.json")), "UTF-8"));
    for (int i = 0; i < products.length(); i++) {
      catalogue.put(products.getJSONObject(i).getString("productId"), products.getJSONObject(i).toString());
    }
  }

  public static PlayStore install() throws Exception {
    PlayStore store = new PlayStore();
    Application app = RuntimeEnvironment.getApplication();
    ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
    shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(BIND));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage(name.getPackageName()), name, store);
    System.setProperty("moai.googlePlayKey", Base64.encodeToString(store.keys.getPublic().getEncoded(), Base64.NO_WRAP));
    return store;
  }

  public synchronized void payNextPurchase() {
    payNext = true;
  }

  /** The purchase screen's answer, handed to the activity that started it for result. */
  public synchronized void answerPurchase(Activity activity) throws Exception {
    int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
    if (!payNext) {
      shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
      return;
    }
    payNext = false;
    String token = UUID.randomUUID().toString();
    // The purchase data has only productId, purchaseToken and purchaseState, while Play's also
    // carries orderId, packageName, purchaseTime and developerPayload.
    String data = new JSONObject().put("productId", pendingSku).put("purchaseToken", token).put("purchaseState", 0).toString();
    owned.put(token, new String[] {data, sign(data)});
    Intent answer = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", owned.get(token)[1]);
    shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, answer);
  }

  private String sign(String data) throws Exception {
    Signature signature = Signature.getInstance("SHA1withRSA");
    signature.initSign(keys.getPrivate());
    signature.update(data.getBytes());
    return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
  }

  private static Bundle response(int code) {
    Bundle bundle = new Bundle();
    bundle.putInt("RESPONSE_CODE", code);
    return bundle;
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type) {
    // Only an apiVersion of 3 or more with type "inapp" gets 0; subscriptions ("subs") get 3 here,
    // while Play supports them.
    return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
  }

  @Override
  public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
    ArrayList<String> details = new ArrayList<>();
    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
      if (catalogue.containsKey(sku)) details.add(catalogue.get(sku));
    }
    Bundle bundle = response(0);
    bundle.putStringArrayList("DETAILS_LIST", details);
    return bundle;
  }

  @Override
  public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
    // Buying an item that is already owned and unconsumed is not refused here, whereas Play
    // answers that the item is already owned.
    if (!catalogue.containsKey(sku)) return response(4); // item unavailable
    pendingSku = sku;
    Bundle bundle = response(0);
    bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
        new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
    return bundle;
  }

  @Override
  public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
    ArrayList<String> data = new ArrayList<>();
    ArrayList<String> signatures = new ArrayList<>();
    for (String[] purchase : owned.values()) {
      data.add(purchase[0]);
      signatures.add(purchase[1]);
    }
    Bundle bundle = response(0);
    // Play's INAPP_PURCHASE_ITEM_LIST of owned product ids is left out, and type and
    // continuationToken are ignored, so all owned purchases come in one page.
    bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
    bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
    return bundle;
  }

  @Override
  public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
    return owned.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
  }
}
