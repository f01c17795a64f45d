package com.renlelix.mobile;

import android.os.Bundle;
import android.view.KeyEvent;

import org.apache.cordova.CordovaActivity;

/**
 * The app's launcher activity: hosts the Cordova WebView that loads the page from config.xml.
 */
public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // launchUrl is read from config.xml during super.onCreate, so the load has to come after
        // it.
        loadUrl(launchUrl);
    }

    /**
     * Offers every key event to the plugins first; a plugin that answers true consumes it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // appView is null until the WebView exists. Only a plugin that returns Boolean.TRUE
        // consumes the key; a null or any other reply falls through to the activity.
        if (appView != null && Boolean.TRUE.equals(appView.getPluginManager().postMessage("dispatchKeyEvent", event)))
        {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
