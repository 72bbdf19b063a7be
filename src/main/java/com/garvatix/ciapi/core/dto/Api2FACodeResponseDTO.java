/*
 * Wraps the single Calendar returned by ServiceMethods.Send2FAVerificationCode. The getter hands
 * out the stored Calendar itself, so changing it changes this object.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;
import java.util.Calendar;

public class Api2FACodeResponseDTO implements Serializable {
    private Calendar ScheduledUTC;

    public Calendar getScheduledUTC() {
        return this.ScheduledUTC;
    }

    public void setScheduledUTC(Calendar utcScheduled) {
        this.ScheduledUTC = utcScheduled;
    }

}
