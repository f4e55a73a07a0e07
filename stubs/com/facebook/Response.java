// Stand-in for the Facebook SDK's Graph response: an error or none.
package com.facebook;

public class Response {
  private final FacebookRequestError error;

  Response(String errorMessage) {
    error = errorMessage == null ? null : new FacebookRequestError(errorMessage);
  }

  public FacebookRequestError getError() {
    return error;
  }

  @Override
  public String toString() {
    return "Response{error=" + error + "}";
  }
}
