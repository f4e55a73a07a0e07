// Stand-in for the Facebook SDK's Graph requests (a sign-in service, its servers out of reach):
// answers on the UI thread; a status update from an open session with publish_actions is logged
// under the tag "Facebook", anything else answers an error.
package com.facebook;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.facebook.model.GraphUser;

public class Request {
  public interface GraphUserCallback {
    void onCompleted(GraphUser user, Response response);
  }

  public interface Callback {
    void onCompleted(Response response);
  }

  public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
    final boolean open = session.isOpened();
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        callback.onCompleted(open ? session.user : null, new Response(open ? null : "Session is not open"));
      }
    });
  }

  public static void executeStatusUpdateRequestAsync(Session session, String message, final Callback callback) {
    final boolean allowed = session.isOpened() && session.getPermissions().contains("publish_actions");
    if (allowed) Log.i("Facebook", "status update: " + message);
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        callback.onCompleted(new Response(allowed ? null : "publish_actions not granted"));
      }
    });
  }
}
