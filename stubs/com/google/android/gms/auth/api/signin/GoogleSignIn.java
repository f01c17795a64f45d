// Stand-in for Google Sign-In (Google Play services, a sign-in service, not rebuilt here): the
// account is the one a sign-in screen's result intent names under "email"; signing out clears it.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignIn {

    private static String account;

    /**
     * Gives the email; Google Sign-In gives a Task.
     */
    public static synchronized String getSignedInAccountFromIntent(Intent data) throws Exception {
        String email = (data == null ? null : data.getStringExtra("email"));
        if (email == null) {
            throw new Exception("Sign-in canceled");
        }
        account = email;
        return email;
    }

    public static synchronized String getLastSignedInAccount(Context context) {
        return account;
    }

    public static synchronized void signOut(Context context) {
        account = null;
    }
}
