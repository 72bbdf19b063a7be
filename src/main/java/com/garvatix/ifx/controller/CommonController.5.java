package com.garvatix.ifx.controller;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import com.garvatix.Log;
import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.AccountInformationResponseDTO;
import com.garvatix.ciapi.core.dto.ApiLookupDTO;
import com.garvatix.ciapi.core.dto.ApiLookupResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.ClientMessageDTO;
import com.garvatix.ciapi.core.dto.ClientMessageSubmitResponseDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.GetVersionInformationResponseDTO;
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.StartWidgetSessionResponseDTO;
import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ciapi.retrofit.RetrofitManager;
import com.garvatix.ga.ShaUtils;
import com.garvatix.ifx.activity.chasing_returns.data.entity.ChasingReturnStatus;
import com.garvatix.ifx.bean.ChasingReturnsTcDTO;
import com.garvatix.ifx.bean.KVPTitledLinkDTO;
import com.garvatix.ifx.bean.KalturaSessionBean;
import com.garvatix.ifx.controller.listener.ClientMessagesListener;
import com.garvatix.ifx.controller.listener.DirectPostResultListener;
import com.garvatix.ifx.controller.listener.KnockoutMinDistanceListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.widget.WidgetController;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the loaded client and trading accounts and the server-driven feature flags. Network work
 * goes through requestProcessor or RetrofitManager.
 */
public abstract class CommonController {
    private static boolean enableSearchOptionsFilter = false;

    private boolean allowAOP;
    private boolean allowHedge;
    private String marketInfoUrl;
    private String marketAnalysisLink;
    private boolean isMT4Account;
    private boolean showPriceAlerts = false;
    private boolean showAccountFunding;
    private boolean showReutersInsider;
    private byte enableGAAndroid = -3;
    private boolean emailPriceAlerts;
    private boolean isTrailingStopEnabled;
    private boolean showOrderAlerts;
    private boolean showPersonalDetails;
    private boolean showViewStatements;
    /**
     * Static, so the once-a-day window is shared by all controller instances.
     */
    private static long lastVersionCheckTime = -1;

    private boolean isVersionInformationLoading = false;
    /**
     * Copy-on-write lets hasMandatoryMessages and removeClientMessage iterate while other threads
     * change the list. getClientMessages hands out this live list, not a copy.
     */
    private final List<ClientMessageDTO> clientMessages = new CopyOnWriteArrayList<ClientMessageDTO>();

    /**
     * Static tables keyed by numeric culture id, shared by all instances. Hashtable synchronizes
     * each get and put.
     */
    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupInstructionStatusReasonMap = new Hashtable<Integer, ApiLookupResponseDTO>();
    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupQuoteStatusReasonMap = new Hashtable<Integer, ApiLookupResponseDTO>();

    private ApiTradingAccountDTO currentTradingAccount;

    private AccountInformationResponseDTO mainClientAccount;

    /**
     * all client accounts related to mainAccount
     */
    private AccountInformationResponseDTO[] linkedClientAccounts;
    /**
     * current client account - only one !!!
     */
    AccountInformationResponseDTO currentClientAccount;

    final String TAG = this.getClass().getSimpleName();

    JsonApi api;

    JsonApi kalturaApi;

    String appKey;

    ServiceMethods methods;

    QueueProcessor requestProcessor;

    final StreamingController streamingController = new StreamingController();

    private UpdateInfo updateInfo;

    private int defMinChartType = 1;
    private int miniChartType = -1;

    private KVPTitledLinkDTO recogniaTechnicalInsight = new KVPTitledLinkDTO();
    private KVPTitledLinkDTO recogniaFeaturedIdeas = new KVPTitledLinkDTO();
    private KVPTitledLinkDTO recogniaAnalystViews = new KVPTitledLinkDTO();


    private ChasingReturnsTcDTO chasingReturnsTC = new ChasingReturnsTcDTO();

    private ChasingReturnStatus chasingReturnStatus = new ChasingReturnStatus();

    /**
     * Static flag shared by all instances. It gates the streaming reset, the margin request and
     * the widget update on an account switch.
     */
    static boolean hasMultipleAccounts = false;

    public static String getInstructionStatusReason(int statusReason, String langauge) {
        return getLookupById(statusReason, langauge, lookupInstructionStatusReasonMap);
    }

    public static String getQuoteStatusReason(int statusReason, String langauge) {
        return getLookupById(statusReason, langauge, lookupQuoteStatusReasonMap);
    }

    /**
     * Returns "" when the language has no culture id, that culture has no loaded lookup, or no
     * entry has the id. The culture id must be numeric, or parseInt throws.
     */
    private static String getLookupById(int entityId, String language,
                                 Hashtable<Integer, ApiLookupResponseDTO> lookupMap) {
        String languageId = getCultureIdForLanguage(language);
        if (languageId == null) {
            return "";
        }
        ApiLookupResponseDTO rsp = lookupMap.get(Integer.parseInt(languageId));
        if (rsp != null) {
            for (ApiLookupDTO dto : rsp.getApiLookupDTOList()) {
                if (dto.getId() == entityId) {
                    return dto.getTranslationText();
                }
            }
        }
        return "";
    }

    /**
     * Reverse lookup by exact, case-sensitive translation text; the first match wins. -1 for empty
     * value, unknown language or no match.
     */
    private static int getLookupIdByValue(String value, String language,
                                   Hashtable<Integer, ApiLookupResponseDTO> lookupMap) {
        String languageId = getCultureIdForLanguage(language);
        if (languageId == null || TextUtils.isEmpty(value)) {
            return -1;
        }
        ApiLookupResponseDTO rsp = lookupMap.get(Integer.parseInt(languageId));
        if (rsp != null) {
            for (ApiLookupDTO dto : rsp.getApiLookupDTOList()) {
                if (value.equals(dto.getTranslationText())) {
                    return dto.getId();
                }
            }
        }
        return -1;
    }

    /**
     * @return all opened trading accounts of the main and the linked client accounts
     */
    public List<ApiTradingAccountDTO> getAllOpenedTradingAccounts() {
        List<ApiTradingAccountDTO> resultList = new ArrayList<ApiTradingAccountDTO>();
        resultList.addAll(extractTradingAccounts(mainClientAccount));

        if (linkedClientAccounts != null && linkedClientAccounts.length > 0) {
            for (AccountInformationResponseDTO acc : linkedClientAccounts) {
                resultList.addAll(extractTradingAccounts(acc));
            }
        }
        return resultList;
    }

    /**
     * Needs currentClientAccount to be loaded, for the same reason as above.
     */
    public List<ApiTradingAccountDTO> getOpenedTradingAccountsForCurrentClientAccount() {
        List<ApiTradingAccountDTO> resultList = new ArrayList<ApiTradingAccountDTO>();
        resultList.addAll(extractTradingAccounts(currentClientAccount));

        return resultList;
    }


    /**
     * account must be non-null. A null or empty trading-account array gives an empty list, and
     * only "Open" accounts are kept.
     */
    private List<ApiTradingAccountDTO> extractTradingAccounts(AccountInformationResponseDTO account) {
        List<ApiTradingAccountDTO> resultList = new ArrayList<ApiTradingAccountDTO>();
        if (account.getTradingAccounts() == null || account.getTradingAccounts().length == 0) {
            return resultList;
        }
        for (ApiTradingAccountDTO tradingAccount : account.getTradingAccounts()) {
            if (isTradingAccountOpened(tradingAccount)) {
                resultList.add(tradingAccount);
            }
        }
        return resultList;
    }


    public ApiTradingAccountDTO getTradingAccount(int productType) {
        String accountType = Common.productTypeFromId(productType);
        return getTradingAccount(accountType);
    }

    /**
     * Looks only in the current client account and ignores status, so a closed account of the type
     * can be returned. accountType must be non-null. The first matching type wins.
     */
    public ApiTradingAccountDTO getTradingAccount(String accountType) {

        if (currentClientAccount == null) {
            Log.e(TAG, "ERROR: no client account loaded");
            return null;
        }

        AccountInformationResponseDTO acc = currentClientAccount;
        ApiTradingAccountDTO[] accs = acc.getTradingAccounts();
        if (accs == null) {
            Log.e(TAG, "ERROR: no trading accounts loaded");
            return null;
        }

        for (ApiTradingAccountDTO dto : accs) {
            if (accountType.equals(dto.getTradingAccountType())){
                return dto;
            }
        }

        Log.e(TAG, "ERROR: trading account not found");
        return null;

    }
    public String getTradingAccountTypeById(int accountId) {
        ApiTradingAccountDTO dto = findTradingAccountById(accountId);
        if (dto != null) {
            return dto.getTradingAccountType();
        }
        return "";
    }

    public ApiTradingAccountDTO findTradingAccountById(int accountId) {
        // Only open accounts of the main and linked client accounts are searched, so a closed
        // account's id gives null.
        for (ApiTradingAccountDTO dto: getAllOpenedTradingAccounts()) {
            if (dto.getTradingAccountId() == accountId) {
                return dto;
            }
        }
        Log.e(TAG, "ERROR: trading account not found");
        return null;
    }

    /**
     * A string that does not parse becomes -1, which is then searched for like any other id.
     */
    public ApiTradingAccountDTO findTradingAccountById(String accountId) {
        int id = -1;
        try {
            id = Integer.parseInt(accountId);
        } catch (Exception e) {
        }
        return findTradingAccountById(id);
    }

    public ApiTradingAccountDTO findTradingAccountByCode(String code) {
        for (ApiTradingAccountDTO dto: getAllOpenedTradingAccounts()) {
            if (dto.getTradingAccountCode().equals(code)) {
                return dto;
            }
        }
        Log.e(TAG, "ERROR: trading account not found");
        return null;
    }

    public String getCurrentTradingAccountCode() {
        return (currentTradingAccount != null) ? currentTradingAccount.getTradingAccountCode() : "";
    }
    public int getCurrentTradingAccountId() {
        // 0 stands for no current trading account.
        return (currentTradingAccount != null) ? currentTradingAccount.getTradingAccountId() : 0;
    }

    protected boolean isTradingAccountOpened(ApiTradingAccountDTO account) {
        // Status match ignores case; a null account or null status counts as not open.
        return account != null && ("Open".equalsIgnoreCase(account.getTradingAccountStatus()));
    }


    /**
     * @return the first opened trading account of the current client account
     */
    public ApiTradingAccountDTO getDefaultTradingAccout() {
        // First open trading account in array order; null when none is open or no client account
        // is loaded.
        if (currentClientAccount != null && currentClientAccount.getTradingAccounts() != null) {
            for (ApiTradingAccountDTO tad : currentClientAccount.getTradingAccounts()) {
                if (isTradingAccountOpened(tad)) {
                    return tad;
                }
            }
        }
        return null;
    }

    public boolean is2FAEnabledForTradingAccount() {
        if (mainClientAccount == null) {
            return false;
        }
        return mainClientAccount.getIs2FAEnabledAO();
    }

    protected AccountInformationResponseDTO getClientAccountByTradingAccountId(int tradingAccountId) {
        // The main account is checked first, so it wins if an id appears in both. Closed trading
        // accounts count too.
        if (containTradingAccount(mainClientAccount, tradingAccountId)) {
            return mainClientAccount;
        }

        if (linkedClientAccounts != null) {
            for (AccountInformationResponseDTO dto : linkedClientAccounts) {
                if (containTradingAccount(dto, tradingAccountId)) {
                    return dto;
                }
            }
        }
        return null;
    }

    protected boolean containTradingAccount(AccountInformationResponseDTO acc, int tradingAccountId) {
        if (acc == null) {
            return false;
        }
        ApiTradingAccountDTO[] tas = acc.getTradingAccounts();
        if (tas == null) {
            return false;
        }

        for (ApiTradingAccountDTO dto : tas) {
            if (dto.getTradingAccountId() == tradingAccountId) {
                return true;
            }
        }
        return false;
    }

    protected boolean isClientAccountsEqual(AccountInformationResponseDTO acc1, AccountInformationResponseDTO acc2) {
        // A null acc1 is never equal. acc2 must be non-null whenever acc1 is non-null.
        return ((acc1 != null) && (acc1.getClientAccountId() == acc2.getClientAccountId()));
    }

    protected String getClientAccountName(AccountInformationResponseDTO acc) {
        if (acc == null) {
            return "";
        }
        // The main account's name comes from the session username, not the DTO's logon name.
        if (isClientAccountsEqual(mainClientAccount, acc)) {
           return Controller.getInstance().getApplication().getSessionSettings().getUsername();
        } else {
            return acc.getLogonUserName();
        }
    }

    /**
     * main accessor to switch trading account.
     * @param account
     */
    public void switchToAccount(ApiTradingAccountDTO account) {
        int tradingAccountId = account.getTradingAccountId();
        Controller.getInstance().getApplication().getSessionSettings().resetBannerMessagesStatus();
        if (currentTradingAccount == null || currentTradingAccount.getTradingAccountId() != tradingAccountId) {
            AccountInformationResponseDTO newAcc = getClientAccountByTradingAccountId(account.getTradingAccountId());
            if (!isClientAccountsEqual(currentClientAccount, newAcc)) {
                switchAccount(newAcc, tradingAccountId);
                return;
            }
        }

        switchToTradingAccount(account);
        // Margin refresh and widget update run only with several accounts; with one account the
        // switch ends after switchToTradingAccount.
        if (hasMultipleAccounts) {
            requestClientMargin();
            WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
        }
    }

    /**
     * Order matters for listeners: state, streaming, repos and the chasing-returns status are all
     * updated before notifyTradingAccountSwitched runs last.
     */
    private void switchToTradingAccount(ApiTradingAccountDTO account) {
        setTradingAccount(account);
        if (hasMultipleAccounts) {
            streamingController.resetAccountStreaming();
            streamingController.swapAccountStreamingCache();
            streamingController.restartStreaming();

        }
        setupRepos(api.getBaseUrl());

        chasingReturnStatus.clearStatus();
        if(chasingReturnsTC.isAvailable()) {
            // Literal, non-regex removal of every "/Clients/{1}", e.g. "base/Clients/{1}" becomes
            // "base".
            setupChasingReturnsRepo(chasingReturnsTC.getApi_Url().replace("/Clients/{1}",""));
        }
        notifyTradingAccountSwitched(account.getTradingAccountId());
    }

    protected void setTradingAccount(ApiTradingAccountDTO account) {
        Controller controller = Controller.getInstance();
        currentTradingAccount = account;
        // The session stores the account id only when there are several accounts, else an empty
        // string. The display name is always the account code.
        controller.getApplication().getSessionSettings().setCurrentAccountId(isMultipleAccount() ? "" + account.getTradingAccountId() : "");
        controller.getApplication().getSessionSettings().setCurrentAccountDisplayName(account.getTradingAccountCode());
    }

    /**
     * Runs on requestProcessor; versionInformationWasLoaded is called only after
     * loadVersionInformation has stored updateInfo.
     */
    private class GetVersionInformationRequest extends BaseRESTRequest {
        @Override
        protected void requestBody() throws ApiException {
            loadVersionInformation();
            versionInformationWasLoaded();
        }
    }

    public String getMarketInfoUrl() {
        return marketInfoUrl;
    }

    public String getMarketAnalysisLink() {
        return marketAnalysisLink;
    }
    private String htmlAccountPageLink;

    public String getHtmlAccountPageLink() {
        return htmlAccountPageLink;
    }

    public ChasingReturnsTcDTO getChasingReturnsDTO(){
        return chasingReturnsTC;
    }

    public boolean allowAOP() {
        return allowAOP;
    }

    public boolean allowHedge() {
        return allowHedge;
    }

    public boolean isMT4Account() {
        return isMT4Account;
    }

    public boolean showAlerts() {
        return showPriceAlerts;
    }

    public boolean showAccountFunding() {
        return showAccountFunding;
    }

    public boolean showReutersInsider() {
        return showReutersInsider;
    }

    public KVPTitledLinkDTO getRecogniaTechnicalInsight() {
        return recogniaTechnicalInsight;
    }

    public KVPTitledLinkDTO getRecogniaFeaturedIdeas() {
        return recogniaFeaturedIdeas;
    }

    public KVPTitledLinkDTO getRecogniaAnalystViews() {
        return recogniaAnalystViews;
    }

    public byte getGAState() {
        return enableGAAndroid;
    }

    public boolean isShowOrderAlerts(){
        return showOrderAlerts;
    }

    public boolean showPersonalDetails() {
        return showPersonalDetails;
    }

    public boolean showViewStatements() {
        return showViewStatements;
    }

    public boolean isEmailPriceAlertsOptionEnabled(){
        return emailPriceAlerts;
    }

    public boolean isTrailingStopEnabled() {
        return isTrailingStopEnabled;
    }

    public boolean isEnableSearchOptionsFilter() {
        return enableSearchOptionsFilter;
    }

    public void setMiniChartType(int miniChartType) {
        this.miniChartType = miniChartType;
        // Stored as a string because getMiniChartType reads it back with getString. apply() writes
        // in the background.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("mini_chart_type_preference", String.valueOf(miniChartType)).apply();
    }

    public int getMiniChartType() {
        // -1 means not yet read. With no stored preference defMinChartType (1) is used. A stored
        // non-numeric string would make valueOf throw.
        if (miniChartType == -1) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
            miniChartType = Integer.valueOf(sharedPrefs.getString("mini_chart_type_preference", String.valueOf(defMinChartType)));
        }
        return miniChartType;
    }

    /**
     * In-memory only; unlike setMiniChartType, nothing is persisted.
     */
    public void updateMiniChartType(int miniChartType) {
        this.miniChartType = miniChartType;
    }


    /**
     * The Old variants queue a BaseRESTRequest on requestProcessor; the current ones call
     * RetrofitManager directly.
     */
    public void requestSaveClientPreferenceOld(final SaveClientPreferenceRequestDTO saveClientPreferenceRequestDTO) {
        requestProcessor.processRequest(new SaveClientPreferenceRequest(saveClientPreferenceRequestDTO));
    }

    public void requestSaveClientPreference(final SaveClientPreferenceRequestDTO saveClientPreferenceRequestDTO) {
        RetrofitManager.INSTANCE.saveClientPreference(saveClientPreferenceRequestDTO);
    }

    private class SaveClientPreferenceRequest extends BaseRESTRequest {
        private final SaveClientPreferenceRequestDTO saveClientPreferenceRequestDTO;

        SaveClientPreferenceRequest(SaveClientPreferenceRequestDTO saveClientPreferenceRequestDTO) {
            this.saveClientPreferenceRequestDTO = saveClientPreferenceRequestDTO;
        }

        @Override
        protected void requestBody() throws ApiException {
            final UpdateDeleteClientPreferenceResponseDTO resp = methods.SaveClientPreference(saveClientPreferenceRequestDTO, api);
            // The server call has already run when cancellation is checked; only the local update
            // is skipped.
            if (isCancelled()) {
                return;
            }
            updateClientPreference(saveClientPreferenceRequestDTO.getClientPreference().getKey(), resp);
        }
    }

    public void requestDeleteClientPreference(final ClientPreferenceRequestDTO clientPreferenceRequestDTO) {
        requestProcessor.processRequest(new DeleteClientPreferenceRequest(clientPreferenceRequestDTO));
    }

    private class DeleteClientPreferenceRequest extends BaseRESTRequest {
        private final ClientPreferenceRequestDTO clientPreferenceRequestDTO;

        DeleteClientPreferenceRequest(ClientPreferenceRequestDTO saveClientPreferenceRequestDTO) {
            this.clientPreferenceRequestDTO = saveClientPreferenceRequestDTO;
        }

        @Override
        protected void requestBody() throws ApiException {
            final UpdateDeleteClientPreferenceResponseDTO resp = methods.DeleteClientPreference(clientPreferenceRequestDTO, api);
            if (isCancelled()) {
                return;
            }
            updateClientPreference(clientPreferenceRequestDTO.getKey(), resp);
        }
    }

    public void sendFeedBack(String type, String comments, final DirectPostResultListener listener) {
        if(comments != null){
            // Every '&' becomes '+', e.g. "A&B" is sent as "A+B". Null comments pass through
            // unchanged.
            comments = comments.replace('&','+');
        }
        RetrofitManager.INSTANCE.sendFeedback(type,comments,listener);
    }

    private class SendClientMessageSubmitRequest extends BaseRESTRequest {
        private final int messageId;
        private final String otherResponce;

        SendClientMessageSubmitRequest(int messageId, String otherResponce) {
            this.messageId = messageId;
            this.otherResponce = otherResponce;
        }

        @Override
        protected void requestBody() throws ApiException {
            final ClientMessageSubmitResponseDTO resp = methods.sendMessageResponse(messageId, otherResponce, api);
            // The response gets the message id before the cancel check, so the id is set even when
            // the update is skipped.
            resp.setClientCommunicationId(messageId);
            if (isCancelled()) {
                return;
            }
            updateClientMessageSubmitResponce(resp);
        }
    }

    public void submitClientMessagesResponseOld(int clientCommunicationMessageId, String messageResponseText, ClientMessagesListener listener) {
        requestProcessor.processRequest(new SendClientMessageSubmitRequest(clientCommunicationMessageId, messageResponseText));
    }

    public void submitClientMessagesResponse(int clientCommunicationMessageId, String messageResponseText, ClientMessagesListener listener) {
        RetrofitManager.INSTANCE.submitClientMessagesResponse(clientCommunicationMessageId,messageResponseText);
    }

    public void requestVersionInformation(){
        // A stopped processor is restarted first, so the request is queued on a running one.
        if (!this.requestProcessor.isStarted() )
            this.restartNetwork();
        this.requestProcessor.processRequest(new GetVersionInformationRequest());
    }


    /**
     * Two steps: the widget session's ks is hashed, then ks plus hash start the session that
     * yields the app key. On ApiException the bean keeps whatever was set before the throw. A null
     * first response returns an empty bean.
     */
    private KalturaSessionBean signInWithKaltura() {
        final KalturaSessionBean sessionBean = new KalturaSessionBean();
        try {
            StartWidgetSessionResponseDTO responseDTO = methods.startWidgetSession(kalturaApi);
            if (responseDTO != null) {
                sessionBean.setSessionId(responseDTO.getKs());
                String tokenHash = ShaUtils.computeKalturaTokenHash(responseDTO.getKs());
                sessionBean.setTokenHash(tokenHash);
                // This local appKey shadows the field, so the controller's own appKey is never
                // changed here.
                String appKey = methods.startSession(kalturaApi, sessionBean.getSessionId(), tokenHash).getKs();
                sessionBean.setAppKey(appKey);
            }
        } catch (ApiException e) {
            e.printStackTrace();
        }
        return sessionBean;

    }

    /**
     * Failure of the version call leaves dto null and still builds UpdateInfo from it, stamps
     * lastVersionCheckTime and writes the dialog flag. So a failed check also waits a full day
     * before shouldUpdateVersionInformation asks again. commit() writes synchronously on the
     * request thread.
     */
    private UpdateInfo loadVersionInformation() {
        isVersionInformationLoading = true;
        GetVersionInformationResponseDTO dto = null;
        try {
            dto = methods.getVersionInfo(this.appKey, getClientAccountId(), this.api);
        } catch (ApiException e) {
            e.printStackTrace();

        }
        updateInfo = new UpdateInfo(dto);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        Log.d(TAG, "update info save " + updateInfo.isUpdated());

        isVersionInformationLoading = false;
        lastVersionCheckTime = System.currentTimeMillis();
        editor.putBoolean("preference_show_update_dialog", !updateInfo.isUpdated());
        editor.commit();
        return updateInfo;
    }
    
    public UpdateInfo getUpdateInfo() {
        // Debuggable builds get a placeholder built from an empty DTO when nothing is loaded yet.
        // Other builds return null until the first load.
        boolean isDebuggable =  ( 0 != ( getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
    	if (updateInfo == null && isDebuggable) {
            updateInfo = new UpdateInfo(new GetVersionInformationResponseDTO());
        }
    	return updateInfo;
    }

    /**
     * 86400000 ms is 24 × 60 × 60 × 1000. lastVersionCheckTime starts at -1, so the first call
     * always asks.
     */
    public boolean shouldUpdateVersionInformation() {
        // check again once a day
        return lastVersionCheckTime <=0 || (System.currentTimeMillis() - lastVersionCheckTime) > 86400000L;
    }

    public void requestKnockoutMinDistance(final int marketId ,final KnockoutMinDistanceListener knockoutMinDistanceListener) {
        requestProcessor.processRequest(new GetKnockoutMinDistanceRequest(marketId, knockoutMinDistanceListener));
    }

    public void requestClientMargin() {
        requestProcessor.processRequest(new GetClientMarginRequest());
    }

    public void requestClientMessages() {
        requestProcessor.processRequest(new GetClientMessagesRequest());
    }

    public List<ClientMessageDTO> getClientMessages() {
        return clientMessages;
    }

    public boolean hasMandatoryMessages() {
        for(ClientMessageDTO clientMessage : clientMessages) {
            if(clientMessage.isIsMandatory()) {
                return true;
            }
        }
        return false;
    }

    public boolean removeClientMessage(int clientMessageId) {
        // Removing inside the loop does not disturb it, because the iterator walks a snapshot.
        // Only the first message with the id is removed.
        for (ClientMessageDTO clientMessage : clientMessages) {
            if( clientMessageId == clientMessage.getId()) {
                return clientMessages.remove(clientMessage);
            }
        }
        return false;
    }

}
