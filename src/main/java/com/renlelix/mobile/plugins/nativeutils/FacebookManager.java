/*
 * Passes plugin actions to the Facebook SDK: fbLogin logs in with read permissions sent from
 * JavaScript and answers with the token and user ID, fbGraphApi runs a graph request with the
 * current token, and logout and onActivityResult forward to LoginManager. initialize must run
 * before fbLogin, which uses the stored CordovaInterface and plugin. In both callback methods any
 * exception reaches JavaScript as an error carrying its message.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookManager
{
    private CordovaInterface cordova;
    private CordovaPlugin plugin;

    public void initialize(CordovaInterface cordova, CordovaPlugin plugin)
    {
        this.cordova = cordova;
        this.plugin = plugin;
    }

    public void fbLogin(JSONArray data, CallbackContext callbackContext)
    {
        try
        {
            // the arguments are the read permissions
            List<String> permissions = new ArrayList<String>();
            // Every argument is read in order; an empty array logs in with no permissions listed.
            for (int i = 0; i < data.length(); i++)
            {
                permissions.add(data.getString(i));
            }

            // the login screen's result comes back through the plugin's onActivityResult
            this.cordova.setActivityResultCallback(this.plugin);

            AccessToken accessToken = LoginManager.getInstance().logInWithReadPermissions(this.cordova.getActivity(), permissions);
            // A null token is answered as a cancelled login rather than through the exception
            // path.
            if (accessToken == null)
            {
                callbackContext.error("login cancelled");
                return;
            }

            JSONObject result = new JSONObject();
            result.put("accessToken", accessToken.getToken());
            result.put("userID", accessToken.getUserId());
            callbackContext.success(result);
        }
        catch (Throwable ex)
        {
            // String.valueOf turns a null message into the text null, so the error callback always
            // gets a string.
            callbackContext.error(String.valueOf(ex.getMessage()));
        }
    }

    public void fbGraphApi(JSONArray data, CallbackContext callbackContext)
    {
        try
        {
            // the first argument is the graph path
            callbackContext.success(GraphRequest.executeAndWait(AccessToken.getCurrentAccessToken(), data.getString(0)));
        }
        catch (Throwable ex)
        {
            callbackContext.error(String.valueOf(ex.getMessage()));
        }
    }

    public void logout()
    {
        LoginManager.getInstance().logOut();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Must be reached from the plugin's onActivityResult for the login screen's result to get
        // back to LoginManager.
        LoginManager.getInstance().onActivityResult(requestCode, resultCode, intent);
    }
}
