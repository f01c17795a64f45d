// Stand-in for the Facebook SDK's GraphRequest (a sign-in service, not rebuilt here): answers the
// signed-in account's data for the path "me" while the given token is the current one.
package com.facebook;

import com.facebook.login.LoginManager;

import org.json.JSONObject;

public class GraphRequest {

    public static JSONObject executeAndWait(AccessToken accessToken, String graphPath) throws Exception {
        JSONObject account = LoginManager.getInstance().getAccount();
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken() || account == null) {
            throw new Exception("An active access token must be used to query information about the current user.");
        }
        if (!"me".equals(graphPath) && !"/me".equals(graphPath)) {
            throw new Exception("Unknown path components: " + graphPath);
        }
        return new JSONObject(account.toString());
    }
}
