/*
 * Carries a minimum required version, a latest version and an upgrade link, all as strings. Only
 * getters exist and nothing here assigns the fields, so a new instance returns null from each.
 */
package com.garvatix.ciapi.core.dto;

/**
 * DTO for a getversion information reply
 * 
 */
public class GetVersionInformationResponseDTO {

	private String MinimumRequiredVersion;
	
	private String LatestVersion;
	
	private String UpgradeUrl;
	
	public GetVersionInformationResponseDTO() {
	}

	public String getMinimumRequiredVersion() {
		return MinimumRequiredVersion;
	}

	public String getLatestVersion() {
	    return LatestVersion;
	}

	public String getUpgradeUrl() {
	    return UpgradeUrl;
	}
}
