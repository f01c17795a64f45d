/*
 * Handles the sign-in screen's result and signing out through GoogleSignIn; initialize must run
 * before logout, which needs the stored activity.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public class GoogleSignInManager
{
    /**
     * Request code the sign-in screen must be started with so that onActivityResult picks up its
     * result.
     */
    public static final int RC_SIGN_IN = 9001;

    private CordovaInterface cordova;

    public void initialize(CordovaInterface cordova, CordovaPlugin plugin)
    {
        this.cordova = cordova;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Results for any other request code are ignored.
        if (requestCode == RC_SIGN_IN)
        {
            try
            {
                GoogleSignIn.getSignedInAccountFromIntent(intent);
            }
            catch (Throwable ex)
            {
                // A failure is only logged.
                Log.d(NativeUtils.TAG, "google sign-in failed: " + ex.getMessage());
            }
        }
    }

    public void logout()
    {
        GoogleSignIn.signOut(this.cordova.getActivity());
    }
}
