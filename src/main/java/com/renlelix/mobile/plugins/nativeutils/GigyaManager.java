/*
 * Passes login, account updates and logout from the plugin to the GSAPI singleton. Login and
 * update take their parameters from the first JavaScript argument and answer with GSAPI's result,
 * or with an error carrying the exception's message.
 */
package com.renlelix.mobile.plugins.nativeutils;

import com.gigya.socialize.android.GSAPI;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class GigyaManager
{
    public void initialize(CordovaInterface cordova, CordovaPlugin plugin)
    {
        // the session is kept by GSAPI, which needs nothing from the plugin
    }

    public void gigyaLogin(JSONArray data, CallbackContext callbackContext)
    {
        try
        {
            callbackContext.success(GSAPI.getInstance().login(getParameters(data)));
        }
        catch (Throwable ex)
        {
            callbackContext.error(String.valueOf(ex.getMessage()));
        }
    }

    public void gigyaLogout(JSONArray data, CallbackContext callbackContext)
    {
        // Logout always answers success, whatever the arguments.
        logout();
        callbackContext.success();
    }

    public void gigyaProfileUpdate(JSONArray data, CallbackContext callbackContext)
    {
        try
        {
            callbackContext.success(GSAPI.getInstance().setAccountInfo(getParameters(data)));
        }
        catch (Throwable ex)
        {
            callbackContext.error(String.valueOf(ex.getMessage()));
        }
    }

    public void logout()
    {
        GSAPI.getInstance().logout();
    }

    // the first argument holds the request parameters
    private JSONObject getParameters(JSONArray data)
    {
        // optJSONObject gives null for a missing or non-object first argument, which becomes an
        // empty parameter set.
        JSONObject params = data.optJSONObject(0);
        return (params == null ? new JSONObject() : params);
    }
}
