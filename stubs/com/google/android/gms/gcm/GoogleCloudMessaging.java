// Stand-in for Google Cloud Messaging from Google Play services (not served by any registry
// reached here): register makes the registration id from the app's package and the sender ids.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0)
            throw new IOException("no sender id");
        StringBuilder id = new StringBuilder(context.getPackageName());
        for (String senderId : senderIds)
            id.append(':').append(senderId);
        return Integer.toHexString(id.toString().hashCode()) + "-" + id;
    }
}
