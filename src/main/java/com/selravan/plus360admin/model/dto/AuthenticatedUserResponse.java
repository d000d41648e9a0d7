package com.selravan.plus360admin.model.dto;

/**
 * Wraps the user object from a response, holding an offline flag and a build number as Strings and
 * a default building number.
 */
public class AuthenticatedUserResponse {

	private AuthenticatedUser user;

	public AuthenticatedUser getUser() {
		return user;
	}

	public void setUser(AuthenticatedUser user) {
		this.user = user;
	}

	public class AuthenticatedUser {
		private String allowOffline;
		private String buildNumber;
		/**
		 * Boxed Integer rather than int, so an absent value stays null instead of reading as 0.
		 */
		private Integer defaultBuilding;

		public String getAllowOffline() {
			return allowOffline;
		}

		public void setAllowOffline(String allowOffline) {
			this.allowOffline = allowOffline;
		}

		public String getBuildNumber() {
			return buildNumber;
		}

		public void setBuildNumber(String buildNumber) {
			this.buildNumber = buildNumber;
		}

		public Integer getDefaultBuilding() {
			return defaultBuilding;
		}

		public void setDefaultBuilding(Integer defaultBuilding) {
			this.defaultBuilding = defaultBuilding;
		}
	}
}
