// Stand-in for the Facebook SDK (a sign-in service): the states a stand-in session passes through.
package com.facebook;

public enum SessionState {
  CREATED, OPENED, CLOSED_LOGIN_FAILED
}
