package com.selravan.plus360admin.model.dto;

/**
 * Body returned by a password login.
 */
public class AuthenticationResponse {
	private String accessToken;
	/**
	 * An Integer, so a missing value stays null instead of 0.
	 */
	private Integer defaultBuilding;
	/**
	 * Kept as a string; "y" in any case allows offline use.
	 */
	private String allowOffline;
	private String buildNumber;

	public String getAccessToken() {
		return accessToken;
	}

	public Integer getDefaultBuilding() {
		return defaultBuilding;
	}

	public String getAllowOffline() {
		return allowOffline;
	}

	public String getBuildNumber() {
		return buildNumber;
	}
}
