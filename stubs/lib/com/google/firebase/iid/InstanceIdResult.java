// Stand-in for Firebase's InstanceIdResult (com.google.firebase.iid; the served builds need Google's
// push servers, which can't be had here): the instance token.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
