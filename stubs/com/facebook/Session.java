// Stand-in for the Facebook SDK's session (a sign-in service). openForPublish starts a sign-in
// screen for result; its answer, handed to onActivityResult, opens the session with the requested
// permissions for the account named by the extras "first_name" and "last_name", or fails it.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.model.GraphUser;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the Facebook SDK's Session, the Builder ignores its context, so an unset application id
 * stays null rather than being read from the app's manifest, and a failed sign-in reaches the
 * callback with a null exception rather than an error.
 */
public class Session {
  public static final int REQUEST_CODE = 64206;
  private static Session activeSession;

  private final String applicationId;
  private SessionState state = SessionState.CREATED;
  private List<String> permissions = new ArrayList<String>();
  private OpenRequest openRequest;
  GraphUser user;

  public interface StatusCallback {
    void call(Session session, SessionState state, Exception exception);
  }

  public static class Builder {
    private String applicationId;

    public Builder(Context context) {}

    public Builder setApplicationId(String applicationId) {
      this.applicationId = applicationId;
      return this;
    }

    public Session build() {
      return new Session(applicationId);
    }
  }

  public static class OpenRequest {
    private final Activity activity;
    private StatusCallback callback;
    private List<String> permissions;

    public OpenRequest(Activity activity) {
      this.activity = activity;
    }

    public OpenRequest setCallback(StatusCallback callback) {
      this.callback = callback;
      return this;
    }

    public OpenRequest setPermissions(List<String> permissions) {
      this.permissions = permissions;
      return this;
    }
  }

  private Session(String applicationId) {
    this.applicationId = applicationId;
  }

  public static Session getActiveSession() {
    return activeSession;
  }

  public static void setActiveSession(Session session) {
    activeSession = session;
  }

  public static void saveSession(Session session, Bundle bundle) {
    bundle.putString("com.facebook.Session.applicationId", session.applicationId);
    bundle.putString("com.facebook.Session.state", session.state.name());
  }

  public void openForPublish(OpenRequest request) {
    openRequest = request;
    request.activity.startActivityForResult(
        new Intent("com.facebook.LOGIN").putExtra("app_id", applicationId), REQUEST_CODE);
  }

  public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (requestCode != REQUEST_CODE) return false;
    if (resultCode == Activity.RESULT_OK) {
      state = SessionState.OPENED;
      permissions = openRequest.permissions;
      user = new GraphUser(data.getStringExtra("first_name"), data.getStringExtra("last_name"));
    } else {
      state = SessionState.CLOSED_LOGIN_FAILED;
    }
    openRequest.callback.call(this, state, null);
    return true;
  }

  public boolean isOpened() {
    return state == SessionState.OPENED;
  }

  public List<String> getPermissions() {
    return permissions;
  }
}
