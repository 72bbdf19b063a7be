package com.garvatix.ifx.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garvatix.Log;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ifx.controller.Controller;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;

/**
 * Push registration: the Play Services check, the backend calls at the connection's
 * gcm_register_url, and the last successful registration kept on the device so an unchanged one is
 * not sent again.
 */
public class GCM {

	private static final String TAG = "GCM";

	private static final String REGISTER_PATH = "Recipient/Register";

	private static final String UNREGISTER_PATH = "Recipient/UnRegister";

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private static final String PREFERENCES_NAME = "gcm";

	private static final String PROPERTY_REG_ID = "registration_id";

	private static final String PROPERTY_USER_NAME = "user_name";

	private static final String PROPERTY_LOCALE_ID = "locale_id";

	private static final String PROPERTY_BRAND_KEY = "brand_key";

	private static final String PROPERTY_REGISTER_URL = "register_url";

	private static final String PROPERTY_PLAY_SERVICES_CHECKED = "play_services_checked";

	/**
	 * Push needs the default Firebase app, which exists only when the build carries its Firebase
	 * configuration.
	 */
	public static boolean isGCMEnabled() {
		return !FirebaseApp.getApps(Controller.getInstance().getApplication()).isEmpty();
	}

	/**
	 * True when Google Play Services can be used. From an activity a resolvable problem is shown to
	 * the user as the Play Services error dialog.
	 */
	public static boolean checkPlayServices(Context context) {
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		int resultCode = availability.isGooglePlayServicesAvailable(context);
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		}
		if (context instanceof Activity && availability.isUserResolvableError(resultCode)) {
			availability.getErrorDialog((Activity) context, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
		} else {
			Log.controller(TAG, "Google Play Services not supported on this device: " + resultCode);
		}
		return false;
	}

	public static boolean isPlayServicesChecked(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_PLAY_SERVICES_CHECKED, false);
	}

	public static void setPlayServicesChecked(Context context) {
		getPreferences(context).edit().putBoolean(PROPERTY_PLAY_SERVICES_CHECKED, true).apply();
	}

	/**
	 * The registration id last stored at the backend, or "" if there is none.
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * True when regId was already stored at the backend with the same user, locale, brand and
	 * registration URL.
	 */
	public static boolean isRegistrationIdValid(Context context, String userName, int localeId, String brandKey,
			String registerUrl, String regId) {
		SharedPreferences prefs = getPreferences(context);
		String storedRegId = prefs.getString(PROPERTY_REG_ID, "");
		return !TextUtils.isEmpty(storedRegId)
				&& storedRegId.equals(regId)
				&& TextUtils.equals(prefs.getString(PROPERTY_USER_NAME, null), userName)
				&& prefs.getInt(PROPERTY_LOCALE_ID, -1) == localeId
				&& TextUtils.equals(prefs.getString(PROPERTY_BRAND_KEY, null), brandKey)
				&& TextUtils.equals(prefs.getString(PROPERTY_REGISTER_URL, null), registerUrl);
	}

	public static void storeRegistrationId(Context context, String regId, String userName, int localeId,
			String brandKey, String registerUrl) {
		getPreferences(context).edit()
				.putString(PROPERTY_REG_ID, regId)
				.putString(PROPERTY_USER_NAME, userName)
				.putInt(PROPERTY_LOCALE_ID, localeId)
				.putString(PROPERTY_BRAND_KEY, brandKey)
				.putString(PROPERTY_REGISTER_URL, registerUrl)
				.apply();
	}

	public static GCMResponseDTO registerDevice(RegisterDeviceRequestDTO request, JsonApi jsonApi) throws ApiException {
		String body = new Gson().toJson(request);
		return jsonApi.callPostMethod(REGISTER_PATH, body, GCMResponseDTO.class);
	}

	public static GCMResponseDTO unRegisterDevice(UnRegisterDeviceRequestDTO request, JsonApi jsonApi) throws ApiException {
		String body = new Gson().toJson(request);
		return jsonApi.callPostMethod(UNREGISTER_PATH, body, GCMResponseDTO.class);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
