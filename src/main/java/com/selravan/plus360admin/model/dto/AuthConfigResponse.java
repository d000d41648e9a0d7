/*
 * Wraps a response carrying an error message and a list of AuthConfig entries. The list is read
 * from the JSON key "data" through the inner AuthConfigData class.
 */
package com.selravan.plus360admin.model.dto;

import com.google.gson.annotations.SerializedName;
import com.selravan.plus360admin.model.AuthConfig;

import java.util.ArrayList;
import java.util.List;

public class AuthConfigResponse {
	private String errorMessage;
	
	/**
	 * The field name differs from the JSON key, so the annotation is what maps "data" onto it.
	 */
	@SerializedName("data")
	private AuthConfigData authConfigData;
	
	public AuthConfigData getAuthConfigData() {
		return authConfigData;
	}

	public void setAuthConfigData(AuthConfigData authConfigData) {
		this.authConfigData = authConfigData;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public class AuthConfigData {
		/**
		 * Starts as an empty list when the object is built with new, so callers get an empty list
		 * rather than null in that case.
		 */
		List<AuthConfig> authConfigs = new ArrayList<AuthConfig>();
		
		public List<AuthConfig> getAuthConfigs() {
			return authConfigs;
		}

		public void setAuthConfigs(List<AuthConfig> authConfigs) {
			this.authConfigs = authConfigs;
		}
	}
}
