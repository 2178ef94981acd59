// Stand-in for Firebase Cloud Messaging (not served by the registries); no messaging server is reached.
// A message carries the sender and the data map that its caller gives it.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() { return from; }

    /**
     * Gives back the map as passed, even null; Firebase's getData gives an empty map when there is
     * no data.
     */
    public Map<String, String> getData() { return data; }
}
