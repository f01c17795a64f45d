// Stand-in for the Gigya SDK (a sign-in service, not rebuilt here). It holds no account unless a
// test's own call to signIn gives it one: login without one ends as cancelled, account calls
// without a session fail, and logout clears the account.
package com.gigya.socialize.android;

import java.util.Iterator;

import org.json.JSONObject;

public class GSAPI {

    private static final GSAPI instance = new GSAPI();

    private JSONObject account;
    private boolean loggedIn;

    public static GSAPI getInstance() {
        return instance;
    }

    /** The account that Gigya's login screen would sign in, with its "profile". */
    public synchronized void signIn(JSONObject account) {
        this.account = account;
    }

    public synchronized JSONObject login(JSONObject params) throws Exception {
        if (this.account == null) {
            throw new Exception("Login canceled");
        }
        this.loggedIn = true;
        return this.account;
    }

    /** Merges params' "profile" into the account's profile and answers the profile. */
    public synchronized JSONObject setAccountInfo(JSONObject params) throws Exception {
        if (!this.loggedIn) {
            throw new Exception("Not logged in");
        }
        JSONObject profile = this.account.optJSONObject("profile");
        if (profile == null) {
            profile = new JSONObject();
            this.account.put("profile", profile);
        }
        JSONObject changes = params.optJSONObject("profile");
        if (changes != null) {
            Iterator<String> keys = changes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                profile.put(key, changes.get(key));
            }
        }
        return profile;
    }

    public synchronized void logout() {
        this.loggedIn = false;
        this.account = null;
    }
}
