/*
 * Holds the client and trading account details that ServiceMethods.GetClientAndTradingAccount
 * returns, as plain fields with accessors and no logic of its own. Array getters return the stored
 * array itself, so changing an element through a getter changes this object.
 */
package com.garvatix.ciapi.core.dto;

public class AccountInformationResponseDTO {
    private ApiAccountHolderDTO[] AccountHolders;
    /**
     * Kept as a String, while ServiceMethods.getVersionInfo takes accountOperatorId as an int, so
     * a caller must convert it first.
     */
    private String AccountOperatorId;
    private String ClientAccountCurrency;
    private int ClientAccountId;
    /**
     * An int here, while the culture-based service calls take cultureId as a String.
     */
    private int CultureId;
    private boolean Is2FAEnabledAO;
    private boolean IsDMAClient;
    private boolean IsNfaEnabledClient;
    private String LegalPartyUniqueReference;
    /**
     * Uses its own type, so linked accounts nest: a linked entry may hold its own
     * LinkedClientAccounts, and code walking them must handle a null array at any level.
     */
    private AccountInformationResponseDTO[] LinkedClientAccounts;
    private String LogonUserName;
    private String PersonalEmailAddress;
    private RegulatoryDTO Regulatory;
    private ApiTradingAccountDTO[] TradingAccounts;
    /**
     * Starts at -1 rather than the float default of 0, so any check on this value must allow for
     * -1 when the setter was never called.
     */
    private float DaysUntilExpiryForDemo = -1;

    public String getLogonUserName() {
        return LogonUserName;
    }

    public void setLogonUserName(String username) {
        this.LogonUserName = username;
    }

    public String getPersonalEmailAddress() {
        return PersonalEmailAddress;
    }

    public void setPersonalEmailAddress(String personalEmailAddress) {
        this.PersonalEmailAddress = personalEmailAddress;
    }

    public int getClientAccountId() {
        return ClientAccountId;
    }

    public void setClientAccountId(int clientAccountId) {
        this.ClientAccountId = clientAccountId;
    }

    public String getClientAccountCurrency() {
        return ClientAccountCurrency;
    }

    public void setClientAccountCurrency(String clientAccountCurrency) {
        this.ClientAccountCurrency = clientAccountCurrency;
    }

    public ApiTradingAccountDTO[] getTradingAccounts() {
        return TradingAccounts;
    }

    public void setTradingAccounts(ApiTradingAccountDTO[] tradingAccounts) {
        this.TradingAccounts = tradingAccounts;
    }

    public int getCultureId() {
        return CultureId;
    }

    public void setCultureId(int cultureId) {
        this.CultureId = cultureId;
    }

    public AccountInformationResponseDTO[] getLinkedClientAccounts() {
        return LinkedClientAccounts;
    }

    public void setLinkedClientAccounts(AccountInformationResponseDTO[] linkedClientAccounts) {
        this.LinkedClientAccounts = linkedClientAccounts;
    }

    /**
     * IsNfaEnabledClient and IsDMAClient have getters but no setters, so no method of this class
     * changes them, and they read false unless assigned some other way.
     */
    public boolean isNfaEnabledClient() {
        return IsNfaEnabledClient;
    }

    public boolean isDMAClient() {
        return IsDMAClient;
    }

    public float getDaysUntilExpiryForDemo() {
        return DaysUntilExpiryForDemo;
    }

    public void setDaysUntilExpiryForDemo(float daysUntilExpiryForDemo) {
        DaysUntilExpiryForDemo = daysUntilExpiryForDemo;
    }

    public String getLegalPartyUniqueReference() {
        return LegalPartyUniqueReference;
    }

    public void setLegalPartyUniqueReference(String legalPartyUniqueReference) {
        LegalPartyUniqueReference = legalPartyUniqueReference;
    }

    /**
     * Uses a get prefix, unlike isNfaEnabledClient and isDMAClient, so search for both prefixes
     * when looking for boolean accessors.
     */
    public boolean getIs2FAEnabledAO() {
        return Is2FAEnabledAO;
    }

    public void setIs2FAEnabledAO(boolean is2FAEnabledAO) {
        Is2FAEnabledAO = is2FAEnabledAO;
    }

    public String getAccountOperatorId() {
        return AccountOperatorId;
    }

    public void setAccountOperatorId(String accountOperatorId) {
        AccountOperatorId = accountOperatorId;
    }

    public RegulatoryDTO getRegulatory() {
        return Regulatory;
    }

    public void setRegulatory(RegulatoryDTO regulatory) {
        Regulatory = regulatory;
    }

    public ApiAccountHolderDTO[] getAccountHolders() {
        return AccountHolders;
    }

    public void setAccountHolders(ApiAccountHolderDTO[] accountHolders) {
        AccountHolders = accountHolders;
    }
}
