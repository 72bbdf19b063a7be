/*
 * Pairs an int LegalPartyId with a Name for one account holder, and AccountInformationResponseDTO
 * keeps an array of these; the class has plain getters and setters only.
 */
package com.garvatix.ciapi.core.dto;

public class ApiAccountHolderDTO {
    private int LegalPartyId;
    private String Name;

    public int getLegalPartyId() {
        return LegalPartyId;
    }

    public void setLegalPartyId(int legalPartyId) {
        this.LegalPartyId = legalPartyId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }
}
