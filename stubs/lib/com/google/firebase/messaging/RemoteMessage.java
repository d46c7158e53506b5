// Stand-in for Firebase's RemoteMessage (com.google.firebase.messaging; the served builds need Google's
// push servers, which can't be had here): a push message's data, built by the host that delivers it.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
