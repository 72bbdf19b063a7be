/*
 * Keeps the state of one signed-in session in memory: credentials, the chosen account, market
 * search filters, two-factor data, pending push notification targets, and flags for which dialogs
 * and per-account messages have already been shown. Most members are plain getters and setters.
 * Two values are backed by the default SharedPreferences, reached through the Controller's
 * application context: the six-slot field order, which is read lazily and written on each change,
 * and the intro dialog flag, which is read once and cached. reset() clears per-session choices
 * between sessions, while the push notification values are static and so shared by every instance.
 */
package com.garvatix.ifx.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garvatix.ciapi.core.dto.Additional2FAMethodsDTO;
import com.garvatix.ciapi.core.dto.ApiMarketTagDTO;
import com.garvatix.ifx.controller.Controller;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stores both user name and password.
 */
public class SessionSettings {
    private String username = "";
    private String password = "";

    /**
     * Product filter switches keyed by filter name; a name not yet present reads as enabled and is
     * then stored as true.
     */
    private final HashMap<String, Boolean> filters = new HashMap<>(2);

    private boolean tradeHistoryDefault;
    private String marketSearch;
    private String currentAccountId = "";
    private String currentAccountDisplayName = "";
    private String options;
    private ApiMarketTagDTO primaryTag;
    private ApiMarketTagDTO secondaryTag;
    private boolean optionsMarketEnabled;
    private String twoFAToken;
    private Additional2FAMethodsDTO[] additional2FAMethods;

    private String newsCategory = null;

    // -1 until read from preferences, then 1 (show) or 0 (hide)
    private int showIntroDialog = -1;

    private boolean isNaviAccountSectionShown = false;

    private String sessionFromWeb;

    private boolean viaPreLogin;
    private boolean isDefaultWatchlistRequested;
    private boolean isDirectTradeFromNotification = false;
    private boolean isIndirectTradeFromNotification = false;

    /**
     * Static, so these values are shared by all instances and survive reset(); -1 and the empty
     * string mean no pending notification.
     */
    private static int pushNotificationMarketId = -1;
    private static int pushNotificationOrderId = -1;
    private static String pushNotificationAction = "";

    private static String tradeMarketSearchParam = "";

    /**
     * Number of slots in the field order; only the first five are persisted, and the sixth is
     * derived when loading.
     */
    private static final int CFO_FIELD_COUNT = 6;
    /**
     * Filled lazily by initCFOs from preferences or defaults; null means not loaded yet.
     */
    private int[] CFOs;

    // Demo Account expiry variables
    private boolean showDemoExpiresDialog = true;

    /**
     * Account IDs for which each message has already run in this session; copy-on-write sets, so
     * lookups do not fail while entries are being added.
     */
    private CopyOnWriteArraySet<String> isPiiMessageExecuted = new CopyOnWriteArraySet<>();
    private CopyOnWriteArraySet<String> isBannerMessageExecuted = new CopyOnWriteArraySet<>();

    public String getSessionFromWeb() {
        return sessionFromWeb;
    }

    public void setSessionFromWeb(String sessionFromWeb) {
        this.sessionFromWeb = sessionFromWeb;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isTradeHistoryDefault() {
        return tradeHistoryDefault;
    }

    public void setTradeHistoryDefault(boolean tradeHistoryDefault) {
        this.tradeHistoryDefault = tradeHistoryDefault;
    }

    public String getMarketSearch() {
        return marketSearch;
    }

    public void setMarketSearch(String marketSearch) {
        this.marketSearch = marketSearch;
    }

    public boolean isViaPrelogin() {
        return viaPreLogin;
    }

    public void setViaPrelogin(boolean viaPrelogin) {
        this.viaPreLogin = viaPrelogin;
    }

    public boolean isDefaultWatchlistRequested() {
        return isDefaultWatchlistRequested;
    }

    public void setDefaultWatchlistRequested(boolean defaultWatchlistRequested) {
        isDefaultWatchlistRequested = defaultWatchlistRequested;
    }

    /**
     * Clears what belongs to one session: the demo dialog flag goes back to true, the field order
     * and intro flag are forced to reload, and the search filters and both message sets are
     * emptied. Username, password, current account, 2FA data, notification trade flags and the
     * static push values are left as they are.
     */
    public void reset() {
        // Reset demo dialog displaying flag
        showDemoExpiresDialog = true;

        isDefaultWatchlistRequested = false;
        // Dropping the array makes the next getCFOField or setCFOField re-read it from
        // preferences.
        CFOs = null;

        // Re-read the intro flag from preferences on the next check
        showIntroDialog = -1;

        resetMarketSearchFilerOptions();
        isPiiMessageExecuted.clear();
        isBannerMessageExecuted.clear();
    }

    /**
     * Returns the market search text, tags, options and filter map to their unset state, so every
     * filter reads as enabled again.
     */
    public void resetMarketSearchFilerOptions() {
        marketSearch = null;
        primaryTag = null;
        secondaryTag = null;
        options = null;
        optionsMarketEnabled = false;
        filters.clear();
    }

    public boolean isOptionsMarketEnabled() {
        return optionsMarketEnabled;
    }

    public void setOptionsMarketEnabled(boolean optionsMarketEnabled) {
        this.optionsMarketEnabled = optionsMarketEnabled;
    }

    /**
     * Reading an unknown filter stores true for it, so a later read returns the same value until
     * setProductFilterEnabled or a reset changes it.
     */
    public boolean isProductFilterEnabled(String filter) {
        if(!filters.containsKey(filter)){
            filters.put(filter, true);
        }
        return filters.get(filter);
    }

    public void setProductFilterEnabled(String filter, boolean enabled) {
        filters.put(filter, enabled);
    }

    /**
     * A null ID is stored as the empty string, so getCurrentAccountId never returns null; the
     * display name setter below does the same.
     */
    public void setCurrentAccountId(String accountId) {
        this.currentAccountId = accountId == null ? "" : accountId;
    }

    public String getCurrentAccountId() {
        return currentAccountId;
    }

    public void setCurrentAccountDisplayName(String displayName) {
        this.currentAccountDisplayName = displayName == null ? "" : displayName;
    }

    public String getCurrentAccountDisplayName() {
        return currentAccountDisplayName;
    }

    /**
     * Positions outside 0..5 return -1 without loading anything; otherwise the order is loaded on
     * first use and the field ID in that slot is returned.
     */
    public int getCFOField(int position) {

        if (position < 0 || position > (CFO_FIELD_COUNT - 1) ) {
            return -1;
        }

        if (CFOs == null) {
            initCFOs();
        }

        return this.CFOs[position];
    }

    /**
     * Out-of-range positions are ignored. Each accepted write persists the first five slots at
     * once, so a change to slot 5 alone is kept only in memory and is re-derived on the next load.
     */
    public void setCFOField(int position, int fieldID) {

        if (position < 0 || position > (CFO_FIELD_COUNT - 1)) {
            return;
        }

        if (CFOs == null) {
            initCFOs();
        }

        CFOs[position] = fieldID;
        saveCFOs();
    }

    /**
     * Picks the field ID for the sixth slot by testing IDs in the order 0, 1, 5, 2, 4, 3 and
     * returning the first one absent from the array, or 0 if all are present. For example, stored
     * slots 1, 2, 0, 5, 3 give the array {1, 2, 0, 5, 3, 0}; 0, 1, 5 and 2 are found, 4 is not, so
     * 4 is returned.
     */
    private int getFreeCFOField(int[] CFOs) {

        if (!containField(CFOs, 0) ) {
            return 0;
        }
        else if (!containField(CFOs, 1) ) {
            return 1;
        }
        else if (!containField(CFOs, 5) ) {
            return 5;
        }
        else if (!containField(CFOs, 2) ) {
            return 2;
        }
        else if (!containField(CFOs, 4) ) {
            return 4;
        }
        else if (!containField(CFOs, 3) ) {
            return 3;
        }
        else {
            return 0;
        }
    }

    /**
     * Loads the order once, from stored preferences first and from the built-in default when
     * nothing usable was stored.
     */
    private void initCFOs() {

        if (CFOs == null) {
            CFOs = parseCFOs();

            if ( CFOs == null ) {
                // Default order; its first five slots are what saveCFOs writes on the first
                // change.
                int[] defaultCFOs = new int[] {1, 2, 0, 5, 3, 4};
                CFOs = defaultCFOs;
            }

        }

    }

    private boolean containField(int[] CFOs, int fieldID) {

        for (int field: CFOs) {

            if (field == fieldID) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the order stored as five integers joined by "::" and appends the derived sixth slot.
     * Returns null when the key is absent, because the empty default splits into one element, when
     * the count is not five, or when any part is not an integer.
     */
    private int[] parseCFOs() {

        try {
            Context context = Controller.getInstance().getApplication().getBaseContext();
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            String CFOString = sharedPrefs.getString("preference_cfo_position_key", "");

            // Only the first five positions are stored; the sixth is the remaining free field
            String[] CFOsStrings = CFOString.split("::");
            if (CFOsStrings.length != 5) {
                return null;
            }

            int[] CFOs = new int[CFO_FIELD_COUNT];
            CFOs[0] = Integer.valueOf(CFOsStrings[0]);
            CFOs[1] = Integer.valueOf(CFOsStrings[1]);
            CFOs[2] = Integer.valueOf(CFOsStrings[2]);
            CFOs[3] = Integer.valueOf(CFOsStrings[3]);
            CFOs[4] = Integer.valueOf(CFOsStrings[4]);
            CFOs[5] = getFreeCFOField(CFOs);
            return CFOs;
        }
        catch (Exception ex) {
            // Any exception, such as a NumberFormatException from a non-numeric part, makes
            // initCFOs use the default order.
            return null;
        }
    }

    private void saveCFOs() {

        if (CFOs == null || CFOs.length != CFO_FIELD_COUNT) {
            return;
        }

        // For example, {1, 2, 0, 5, 3, 4} is stored as "1::2::0::5::3", the form parseCFOs
        // expects.
        String CFOString = String.format("%s::%s::%s::%s::%s", CFOs[0], CFOs[1], CFOs[2], CFOs[3],
                CFOs[4]);

        Context context = Controller.getInstance().getApplication().getBaseContext();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // apply() updates the in-memory preferences immediately and writes to disk in the
        // background.
        editor.putString("preference_cfo_position_key", CFOString).apply();
    }

    public String getNewsCategory() {
        return newsCategory;
    }

    public void setNewsCategory(String newsCategory) {
        this.newsCategory = newsCategory;
    }

    public void setShowIntroDialog(boolean showIntroDialog) {
        this.showIntroDialog = showIntroDialog ? 1 : 0;
    }

    /**
     * Reads preferences only while the cached value is -1, that is, on first use or after reset();
     * a setShowIntroDialog call fixes the answer without touching preferences. The general intro
     * key is checked first. If it says hide, the key checked for isForexJapanClient, and then the
     * signals key when signals are on outside pre-login mode, can still turn the answer back to
     * show. Each key defaults to true when absent.
     */
    public boolean showIntroDialog() {

        if (showIntroDialog < 0) {

            Context context = Controller.getInstance().getApplication().getBaseContext();
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            showIntroDialog = sharedPrefs.getBoolean("preference_show_intro_key_new", true) ? 1 : 0;

            if (showIntroDialog != 1 && Controller.getInstance().isForexJapanClient()) {
                showIntroDialog = sharedPrefs.getBoolean("preference_show_ko_intro_key_new", true) ? 1 : 0;
            }

            if (showIntroDialog != 1 && Controller.getInstance().signalsEnabled() && !Controller.getInstance().isPreloginMode()) {
                showIntroDialog = sharedPrefs.getBoolean("preference_show_signals_intro_key_new", true) ? 1 : 0;
            }
        }

        return showIntroDialog > 0;
    }

    /**
     * Not cached: reads the general intro key on every call and returns that key's name while it
     * is true or missing, otherwise the signals intro key name.
     */
    public String getWalkthroughType() {

        Context context = Controller.getInstance().getApplication().getBaseContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isForexWalkthrough = sharedPref.getBoolean("preference_show_intro_key_new", true);

        return  isForexWalkthrough ?
                "preference_show_intro_key_new" :
                "preference_show_signals_intro_key_new";
    }

    /**
     * True only while the flag is set and the days left lie between 1 and the configured expiry
     * window inclusive; for example, with a window of 7, 3 days gives true, while 0 or 10 gives
     * false.
     */
    public boolean showDemoExpiresDialog() {

        if (showDemoExpiresDialog) {

            int days = Controller.getInstance().getClientAccountDaysUntilExpitityForDemo();

            if (days <= 0 || days > Controller.getInstance().getDemoAccountExpiryDays())
                return false;
            else
                return true;

        } else {
            return false;
        }
    }

    public void setShowDemoExpiresDialog(boolean showDemoAccountExpireDialog) {
        this.showDemoExpiresDialog = showDemoAccountExpireDialog;
    }

    public boolean showNewFeaturesDialog() {
        return false;
    }

    public void setNaviAccountSectionShown(boolean naviAccountSectionShown) {
        this.isNaviAccountSectionShown = naviAccountSectionShown;
    }

    public boolean getNaviAccountSectionShown() {
        return this.isNaviAccountSectionShown;
    }

    public void setTradeMarketSearchParam(String marketSearch) {
        tradeMarketSearchParam = marketSearch;
    }

    public String getTradeMarketSearchParam() {
        return tradeMarketSearchParam;
    }

    public int getPushNotificationMarketId() {
        return pushNotificationMarketId;
    }

    public void setPushNotificationMarketId(int marketId) {
        pushNotificationMarketId = marketId;
    }

    public int getPushNotificationOrderId() {
        return pushNotificationOrderId;
    }

    public void setPushNotificationOrderId(int orderId) {
        pushNotificationOrderId = orderId;
    }

    /**
     * Normalises a null action to the empty string.
     */
    public String getPushNotificationAction() {
        return TextUtils.isEmpty(pushNotificationAction) ? "" : pushNotificationAction;
    }

    public void setPushNotificationAction(String action) {
        pushNotificationAction = action;
    }

    /**
     * Restores the no-pending sentinels; because the fields are static, this affects every
     * instance.
     */
    public void resetPushNotificationInfo() {
        pushNotificationMarketId = -1;
        pushNotificationOrderId = -1;
        pushNotificationAction = "";
    }

    public boolean isFirstDirectTradeAfterNotification() {
        return isDirectTradeFromNotification;
    }

    public void setFirtsDirectTradeAfterNotification(boolean isTradeFromNotification) {
        isDirectTradeFromNotification = isTradeFromNotification;
    }

    public boolean isFirstIndirectTradeAfterNotification() {
        return isIndirectTradeFromNotification;
    }

    public void setFirstIndirectTradeAfterNotification(boolean isTradeFromDetailedView) {
        isIndirectTradeFromNotification = isTradeFromDetailedView;
    }

    public void resetFirstTradeAfterNotificationFlags() {
        isDirectTradeFromNotification = false;
        isIndirectTradeFromNotification = false;
    }

    public ApiMarketTagDTO getPrimaryTag() {
        return primaryTag;
    }

    public void setPrimaryTag(ApiMarketTagDTO primaryTag) {
        this.primaryTag = primaryTag;
    }

    public ApiMarketTagDTO getSecondaryTag() {
        return secondaryTag;
    }

    public void setSecondaryTag(ApiMarketTagDTO secondaryTag) {
        this.secondaryTag = secondaryTag;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public void set2FAToken(String token) {
        twoFAToken = token;
    }

    public String get2FAToken() {
        return twoFAToken;
    }

    public void setAdditional2FAMethods(Additional2FAMethodsDTO[] methods) {
        additional2FAMethods = methods;
    }

    public Additional2FAMethodsDTO[] getAdditional2FAMethods() {
        return additional2FAMethods;
    }

    /**
     * Lookups are by exact account ID; an entry stays until reset() clears it, or until
     * resetBannerMessagesStatus clears it for banners.
     */
    public boolean isPiiMessageExecuted(String accountId) {
        return isPiiMessageExecuted.contains(accountId);
    }

    public void setPiiMessageExecuted(String accountId) {
        isPiiMessageExecuted.add(accountId);
    }

    public boolean isBannerMessagesExecuted(String accountId) {
        return isBannerMessageExecuted.contains(accountId);
    }

    public void setBannerMessagesExecuted(String accountId) {
        isBannerMessageExecuted.add(accountId);
    }

    /**
     * Clears banner state only; PII entries remain until reset().
     */
    public void resetBannerMessagesStatus() {
        isBannerMessageExecuted.clear();
    }
}
