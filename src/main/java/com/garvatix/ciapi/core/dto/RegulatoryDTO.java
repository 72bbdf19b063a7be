/*
 * Holds two yes/no regulatory flags and the date the client account was created, with accessors
 * that drop the Is prefix of the field names.
 */
package com.garvatix.ciapi.core.dto;

import java.util.Calendar;

/**
 * Encapsulates information about regulatory entity
 */
public class RegulatoryDTO
{

    private boolean IsMiFIDRegulator;
    private boolean IsPiisProvided;
    private Calendar ClientAccountCreationDate;

    public boolean isMiFIDRegulator()
    {
        return IsMiFIDRegulator;
    }

    public void setMiFIDRegulator(boolean miFIDRegulator)
    {
        this.IsMiFIDRegulator = miFIDRegulator;
    }

    public boolean isPiisProvided()
    {
        return IsPiisProvided;
    }

    public void setPiisProvided(boolean piisProvided)
    {
        this.IsPiisProvided = piisProvided;
    }

    /**
     * Returns the stored Calendar itself, so changing it from outside also changes this object.
     */
    public Calendar getClientAccountCreationDate()
    {
        return ClientAccountCreationDate;
    }

    public void setClientAccountCreationDate(Calendar clientAccountCreationDate)
    {
        this.ClientAccountCreationDate = clientAccountCreationDate;
    }
}
