package com.garvatix.ifx.controller;

import android.content.SharedPreferences;
import android.text.TextUtils;
import com.garvatix.Log;
import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.ApiClientApplicationMessageTranslationRequestDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceKeyDTO;
import com.garvatix.ciapi.core.dto.GetClientPreferencesResponseDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ifx.bean.EconomicCalendarDTO;
import com.garvatix.ifx.bean.KeyValuePairDTO;
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO;
import com.google.gson.Gson;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

public abstract class CommonController {

    public static String calendarTitle;
    public static String calendarUrl;

    final String TAG = getClass().getSimpleName();

    JsonApi api;
    private int authState;
    QueueProcessor requestProcessor;
    ServiceMethods methods;
    private boolean isVersionInformationLoading = false;

    /*
     * AUTHENTICATION METHODS
     */

    private abstract class BaseLoginRequest extends BaseRESTRequest {

        private void parseEconomicCalendarDTO(String responce) {
            // Reset first so that an empty or unparseable response leaves both fields null instead
            // of keeping values from an earlier login.
            calendarTitle = null;
            calendarUrl = null;
            if (!TextUtils.isEmpty(responce)) {
                Gson gson = createGson();
                try {
                    // The response wraps the calendar under a "data" field, so that field is
                    // turned back into JSON and parsed again as EconomicCalendarDTO; any parse
                    // failure leaves both fields null.
                    EconomicCalendarDTO dto = gson.fromJson(
                            gson.toJson(gson.fromJson(responce, Map.class).get("data")),
                            EconomicCalendarDTO.class
                    );
                    calendarTitle = dto.getTitle();
                    calendarUrl = dto.getLink();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private MessageTranslationsResponseDTO requestInterestingTranslations() throws ApiException {
            ApiClientApplicationMessageTranslationRequestDTO request = new ApiClientApplicationMessageTranslationRequestDTO();
            String cultureIdStr = getCultureIdForLanguage(getApplicationLocale().getLanguage());
            // The culture id stays 0 when the looked-up id is null or not numeric.
            int cultureId = 0;
            try {
                cultureId = Integer.parseInt(cultureIdStr);
            } catch (NumberFormatException e) {
            }
            request.setInterestedTranslationKeys(KVP_KEYS);
            request.setCultureId(cultureId);
            return methods.GetInterestingMessageTranslations(request, api);
        }

        private double[] getPriceToleranceValues(SharedPreferences kvpPrefs, MessageTranslationsResponseDTO response) {
            try {
                String priceTolerance;
                // A stored value takes precedence over the server translation, even when it is
                // empty.
                if (kvpPrefs.contains("DefaultPriceToleranceValues")) {
                    priceTolerance = kvpPrefs.getString("DefaultPriceToleranceValues", "");
                } else {
                    priceTolerance = findTranslationValue("DefaultPriceToleranceValues", response);
                }
                if (priceTolerance == null) return new double[0];
                // "0.5,1,2" gives {0.5, 1.0, 2.0}. If any entry is not a number, including an
                // empty string, the result is an empty array rather than a partial one.
                String[] pv = priceTolerance.split(",");
                double[] priceTolerances = new double[pv.length];
                for (int i = 0; i < pv.length; i++) {
                    priceTolerances[i] = Double.parseDouble(pv[i]);
                }
                return priceTolerances;
            } catch (Exception e) {
                return new double[0];
            }
        }

        private String findTranslationValue(String key, MessageTranslationsResponseDTO response) {
            KeyValuePairDTO[] translationKeyValuePairs = response.getTranslationKeyValuePairs();
            if (translationKeyValuePairs == null) return null;
            // Searching from the end means that if a key appears more than once, the last pair
            // wins.
            for (int i = translationKeyValuePairs.length - 1; i >= 0; i--) {
                if (key.equals(translationKeyValuePairs[i].getKey())) {
                    return translationKeyValuePairs[i].getValue();
                }
            }
            return null;
        }

        private String findPreferenceValue(String key, GetClientPreferencesResponseDTO responce) {
            ClientPreferenceKeyDTO[] clientPreferences = responce.getClientPreferences();
            if (clientPreferences == null) return null;
            // Searching from the end means that if a key appears more than once, the last
            // preference wins.
            for (int i = clientPreferences.length - 1; i >= 0; i--) {
                if (key.equals(clientPreferences[i].getKey())) {
                    return clientPreferences[i].getValue();
                }
            }
            return null;
        }

        protected abstract void onLoggedIn() throws ApiException;

        protected String getAccountType() {
            int daysUntilExpity = getClientAccountDaysUntilExpitityForDemo();

            // A negative day count means Live, a positive one means Demo, and zero means Test.
            if (daysUntilExpity < 0) return "Live";
            else if (daysUntilExpity > 0) return "Demo";
            else return "Test";
        }

        private class LinkHandler {
            public boolean available;
            public String link;
        }
    }

    private abstract class BaseRESTRequest extends BaseRequest {

        String timer_name;
        String category;

        protected abstract void requestBody() throws ApiException;

        protected void onError(ApiException exception) {
            // Errors that arrive after the request was cancelled are dropped.
            if (!isCancelled()) {
                CommonController.this.handleException(exception, this);
            }
        }

        @Override
        public void run() {
            // A request cancelled before it starts does nothing and leaves executed unchanged.
            if (isCancelled()) return;
            try {
                System.nanoTime();
                requestBody();
                System.nanoTime();
                // This is set to true only when requestBody completes without an ApiException.
                executed = true;
            } catch (ApiException e) {
                executed = false;
                onError(e);
            }
        }
    }

    private class AuthThread implements Runnable {

        private final boolean prelogin;
        private boolean stopAuthenticating;
        private final boolean continueLogin;
        private final String _2FAVerificationCode;

        private AuthThread(boolean prelogin, boolean continueLogin, String _2FAVerificationCode) {
            this.prelogin = prelogin;
            this.continueLogin = continueLogin;
            this._2FAVerificationCode = _2FAVerificationCode;
        }

        public void setStopAuthenticating(boolean stopAuthenticating) {
            this.stopAuthenticating = stopAuthenticating;
        }

        @Override
        public void run() {
            Log.controller(TAG, "Starting authentication thread, auth state = " + authState);
            while (!Thread.interrupted() && !stopAuthenticating) {
                // Only auth state 0 triggers a (continued) login request; any other state just waits
                if (authState != 0) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                } else {
                    // The request queue must be running before a login request is issued.
                    if (!requestProcessor.isStarted()) {
                        restartNetwork();
                    }
                    if (continueLogin) {
                        Log.controller(TAG, "Continue login process, auth state = " + authState);
                        // An empty verification code continues the plain login; any other code is
                        // sent as a 2FA login.
                        if (TextUtils.isEmpty(_2FAVerificationCode)) {
                            doRequestToContinueLogin();
                        } else {
                            doRequestTo2FALogin(_2FAVerificationCode);
                        }
                    } else if (!isVersionInformationLoading) {
                        Log.controller(TAG, "Do login request, auth state = " + authState);
                        doRequestLogin(prelogin);
                    } else {
                        Log.controller(TAG, "Wait until version information will be loaded. State = " + authState);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                        // Skips the 8 second wait, so the login request goes out within about 500
                        // ms of version information finishing.
                        continue;
                    }
                    // After issuing a request, wait 8 seconds before checking the auth state
                    // again, so requests are not repeated while the state settles.
                    try {
                        Thread.sleep(8000);
                    } catch (InterruptedException e) {
                    }
                }
            }
            Log.controller(TAG, "Authentication thread finished, auth state = " + authState);
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface KOMarginSimulationMode {}
}
