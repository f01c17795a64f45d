package com.renlelix.mobile.plugins.pushnotification;

import android.app.NotificationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cordova plugin that registers the device for GCM push notifications and
 * forwards received notifications to JavaScript.
 */
public class PushNotificationService extends CordovaPlugin {

	/**
	 * Fields
	 */
	public static final String TAG = "PushNotificationService";

	public static final String REGISTER = "registerForPush";

	public static final String UNREGISTER = "unregisterFromPush";

	public static final String EXIT = "exit";

	/**
	 * Main callback context
	 */
	private static CallbackContext mainCallbackContext;

	/**
	 * Main cordova web
	 */
	private static CordovaWebView cordovaWebView;

	/**
	 * Notification
	 */
	private static Bundle notification = null;

	/**
	 * Used to calculate if the app is active or in background
	 */
	private static boolean inBackground = false;

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.apache.cordova.CordovaPlugin#pluginInitialize()
	 */
	protected void pluginInitialize() {
		// The flags are static and outlive a plugin instance, so a new instance starts in the
		// foreground.
		inBackground = false;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.apache.cordova.CordovaPlugin#execute(java.lang.String,
	 *      org.json.JSONArray, org.apache.cordova.CallbackContext)
	 */
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) {
		boolean result = false;

		if (action.equals(REGISTER)) {
			try {
				mainCallbackContext = callbackContext;
				cordovaWebView = webView;

				JSONObject options = data.getJSONObject(0);
				// A missing or non-string "senderID" throws here and is reported through the error
				// callback below.
				new RegisterTask().execute((String) options.get("senderID"));
				
				result = true;
			} catch (Throwable t) {
				// Reset fields
				mainCallbackContext = null;
				cordovaWebView = null;

				result = false;
				callbackContext.error("Exception: " + t.getMessage());
			}

			// Setting received notification
			if (result) {
				// Delivers a notification cached before registration, then clears it so it is sent
				// only once.
				if (notification != null) {
					onReceiveNotification(notification);
					notification = null;
				}
			}
		} else if (action.equals(UNREGISTER)) {
			/**
			 * The GCM registration is kept; only the callback context and
			 * the cordova web instance are cleared.
			 */
			mainCallbackContext = null;
			cordovaWebView = null;
			
			result = true;
			callbackContext.success();
		} else {
			result = false;
			callbackContext.error("Invalid action : " + action);
		}
		return result;
	}

	/**
	 * Sends message to JavaScript SDK
	 * 
	 * @param message
	 */
	private static void sendToMainCallback(JSONObject message) {

		if (mainCallbackContext != null) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
					message);
			// Keeping the callback lets the same JavaScript callback receive the device ID and
			// every later notification.
			pluginResult.setKeepCallback(true);
			mainCallbackContext.sendPluginResult(pluginResult);
		}

	}

	/**
	 * Send notification to JavaScript SDK
	 * 
	 * @param notification
	 */
	public static void onReceiveNotification(Bundle notification) {

		if (notification != null) {
			// Only one notification is cached; a second one arriving before registration replaces
			// the first.
			if ((mainCallbackContext == null) || (cordovaWebView == null)) {
				// caching
				PushNotificationService.notification = notification;
			} else {

				try {
					JSONObject message = new JSONObject();
					message.put("type", "message");
					// The payload is sent as a JSON string, not as a nested object.
					message.put("value",
							convertBundleToJson(notification).toString());

					sendToMainCallback(message);
				} catch (Throwable t) {
					// ignore
				}

			}
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.apache.cordova.CordovaPlugin#onPause(boolean)
	 */
	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);

		inBackground = true;

		// remove all pending notifications while the app is in background
		NotificationManager mNotificationManager = (NotificationManager) cordova
				.getActivity().getSystemService(
						android.content.Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.apache.cordova.CordovaPlugin#onResume(boolean)
	 */
	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		inBackground = false;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.apache.cordova.CordovaPlugin#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A destroyed activity counts as background for listeners.
		inBackground = true;

		// Clean up web view reference
		cordovaWebView = null;
	}

	/**
	 * Converts bundle to json object
	 * 
	 * @param extras
	 * @return the converted object, or null on failure
	 */
	private static JSONObject convertBundleToJson(Bundle extras) {
		JSONObject json;

		try {
			json = new JSONObject().put("event", "message");

			JSONObject jsondata = new JSONObject();
			Iterator<String> it = extras.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				Object value = extras.get(key);

				if (key.equals("from") || key.equals("collapse_key")) {
					json.put(key, value);
				} else if (key.equals("background")) {
					// Bundle.getInt returns 0 when "background" was stored as another type, for
					// example the string "1".
					json.put(key, extras.getInt("background"));
				} else if (key.equals("coldstart")) {
					json.put(key, extras.getBoolean("coldstart"));
				} else {
					// These keys are copied to the top level and, when they are strings, also into
					// "aps".
					if (key.equals("message") || key.equals("msgcnt")
							|| key.equals("soundname")) {
						json.put(key, value);
					}

					// Non-string values of other keys are not copied into "aps".
					if (value instanceof String) {
						// Try to figure out if the value is another JSON
						// object
						String strValue = (String) value;
						// A string such as "{\"a\":1}" becomes the object {"a":1}; text that fails
						// to parse is kept as the raw string.
						if (strValue.startsWith("{")) {
							try {
								JSONObject json2 = new JSONObject(strValue);
								jsondata.put(key, json2);
							} catch (Exception e) {
								jsondata.put(key, value);
							}
						} else if (strValue.startsWith("[")) {
							try {
								JSONArray json2 = new JSONArray(strValue);
								jsondata.put(key, json2);
							} catch (Exception e) {
								jsondata.put(key, value);
							}
						} else {
							jsondata.put(key, value);
						}
					}
				}
			}
			json.put("aps", jsondata);

		} catch (Throwable e) {
			json = null;
		}

		return json;
	}

	/**
	 * Convenient static method for listener
	 * 
	 * @return
	 */
	public static boolean isInBackground() {
		return inBackground;
	}

	/**
	 * Convenient static method for listeners
	 * 
	 * @return
	 */
	public static boolean isActive() {
		// The web view is set only by a successful registerForPush and is cleared by
		// unregisterFromPush, a failed registration and onDestroy.
		return cordovaWebView != null;
	}

	private final class GCMTask extends AsyncTask<String, Void, Void> {

		/**
		 * GoogleCloudMessaging.register blocks on the network, so it runs here, off the UI thread.
		 */
		protected Void doInBackground(String... params) {

			try {
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(cordova.getActivity().getApplicationContext());

				// Get deviceID
				String regid = gcm.register(params[0]);

				// Setting device ID
				JSONObject message = new JSONObject();

				message.put("type", "deviceID");
				message.put("value", regid);

				sendToMainCallback(message);

			} catch (Throwable t) {
				// Returning error
				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,
						"Registration Error");
				// Clearing the context stops later messages until the next successful
				// registerForPush. After unregisterFromPush there is no context to tell.
				if (mainCallbackContext != null) {
					mainCallbackContext.sendPluginResult(pluginResult);
				}
				mainCallbackContext = null;
			}

			return null;
		}

		protected void onProgressUpdate(Void... progress) {
		}

		protected void onPostExecute(Void result) {
		}
	}

	private final class RegisterTask implements Runnable {

		private String senderId;

		@Override
		public void run() {
			new GCMTask().execute(senderId);
		}

		public void execute(String senderId) {
			this.senderId = senderId;

			// AsyncTask must be created and started on the UI thread, so the GCM task is launched
			// from runOnUiThread rather than from the Cordova call thread.
			cordova.getActivity().runOnUiThread(this);
		}
	}

}
