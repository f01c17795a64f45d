// Stand-in for the Facebook SDK's AccessToken (a sign-in service, not rebuilt here): the token of
// the account that the stand-in LoginManager signed in.
package com.facebook;

public class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return this.token;
    }

    public String getUserId() {
        return this.userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        // This is only stored here, whereas the Facebook SDK also caches the token and broadcasts
        // the change.
        currentAccessToken = accessToken;
    }
}
