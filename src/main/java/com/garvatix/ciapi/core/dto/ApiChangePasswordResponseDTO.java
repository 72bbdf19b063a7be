/*
 * Holds the single boolean result of ServiceMethods.ChangePassword, which reads false until it is
 * set.
 */
package com.garvatix.ciapi.core.dto;

public class ApiChangePasswordResponseDTO {

    private boolean IsPasswordChanged;
    public boolean getIsPasswordChanged() {
        return IsPasswordChanged;
    }

    public void setIsPasswordChanged(boolean isPasswordChanged) {
        this.IsPasswordChanged = isPasswordChanged;
    }
}
