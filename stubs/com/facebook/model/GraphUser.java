// Stand-in for the Facebook SDK's signed-in user: the two names the activity reads.
package com.facebook.model;

public class GraphUser {
  private final String firstName;
  private final String lastName;

  public GraphUser(String firstName, String lastName) {
    this.firstName = firstName;
    this.lastName = lastName;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }
}
