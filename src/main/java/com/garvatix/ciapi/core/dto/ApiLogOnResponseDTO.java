/*
 * Carries the outcome of a log-on: the session string, whether a password change or second factor
 * is needed, a token and extra methods for that second factor, and a numeric user type.
 */
package com.garvatix.ciapi.core.dto;

public class ApiLogOnResponseDTO {
        private String Session;
        private boolean PasswordChangeRequired;
        private boolean Is2FAEnabled;
        private String TwoFAToken;
        private Additional2FAMethodsDTO[] Additional2FAMethods;
        private int UserType;

        public String getSession() {
            return Session;
        }

        public void setSession(String session) {
            this.Session = session;
        }

        public boolean getPasswordChangeRequired() {
            return PasswordChangeRequired;
        }

        public void setPasswordChangeRequired(boolean passwordChangeRequired) {
            PasswordChangeRequired = passwordChangeRequired;
        }

        /**
         * Is2FAEnabled and PasswordChangeRequired read false until set.
         */
        public boolean getIs2FAEnabled() {
            return Is2FAEnabled;
        }

        public void setIs2FAEnabled(boolean is2FAEnabled) {
            Is2FAEnabled = is2FAEnabled;
        }

        public String getTwoFAToken() {
            return TwoFAToken;
        }

        public void setTwoFAToken(String twoFAToken) {
            TwoFAToken = twoFAToken;
        }

        /**
         * Returns the stored array itself, so a caller changing an element changes this response
         * too.
         */
        public Additional2FAMethodsDTO[] getAdditional2FAMethods() {
            return Additional2FAMethods;
        }

        public void setAdditional2FAMethods(Additional2FAMethodsDTO[] additional2FAMethods) {
            Additional2FAMethods = additional2FAMethods;
        }

        /**
         * UserType is a primitive int, so it reads 0 until set.
         */
        public int getUserType() {
            return UserType;
        }

        public void setUserType(int userType) {
            UserType = userType;
        }
}
