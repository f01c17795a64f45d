// Stand-in for Google Cloud Messaging's client (Google Play services, served only by Google's
// Maven repository): registration answers an id derived from the app's package and the sender ids,
// and a blank sender id fails as GCM does.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        StringBuilder key = new StringBuilder(this.context.getPackageName());
        for (String senderId : senderIds) {
            if (senderId == null || senderId.trim().length() == 0) {
                throw new IOException("INVALID_SENDER");
            }
            key.append('/').append(senderId);
        }
        try {
            // Computed locally; real GCM registration gets the id from Google's servers.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.toString().getBytes("UTF-8"));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
