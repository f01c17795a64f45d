// Stand-in for the Facebook SDK's LoginManager (a sign-in service, not rebuilt here). It shows no
// login screen: it holds no account unless a test's own call to signIn gives it one, and login
// without an account ends as cancelled. Logging out clears the account and the token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;

import java.util.Collection;
import java.util.UUID;

import org.json.JSONObject;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private JSONObject account;

    public static LoginManager getInstance() {
        return instance;
    }

    /** The account that Facebook's login screen would sign in; its "id" is the user id. */
    public synchronized void signIn(JSONObject account) {
        this.account = account;
    }

    public synchronized JSONObject getAccount() {
        return this.account;
    }

    /** Answers the new access token, or null when the login was cancelled. */
    public synchronized AccessToken logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (this.account == null) {
            return null;
        }
        AccessToken accessToken = new AccessToken(UUID.randomUUID().toString(), this.account.optString("id"));
        AccessToken.setCurrentAccessToken(accessToken);
        return accessToken;
    }

    public synchronized void logOut() {
        this.account = null;
        AccessToken.setCurrentAccessToken(null);
    }

    /** Answers whether the result belonged to a login screen; this stand-in never opens one. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
