package com.selravan.plus360admin.dao;

import com.google.inject.Inject;
import com.selravan.plus360admin.model.dto.AuthConfigResponse;
import com.selravan.plus360admin.model.dto.AuthenticatedUserResponse;
import com.selravan.plus360admin.model.dto.AuthenticationResponse;
import com.selravan.plus360admin.model.dto.District;

/**
 * Provides Offline methods for the Access Control Repository. Will throw
 * UnsupportedOperationExceptions because these operations are not possible when
 * in Offline mode.
 * 
 *
 */

public class AccessControlOfflineDao implements AccessControlDao {

	// Constructor must be public in order for Guice Provider to instantiate
	@Inject
	public AccessControlOfflineDao() {}

	/**
	 * Every operation except ping throws UnsupportedOperationException in this implementation, so
	 * a caller gets an exception, never a null result.
	 */
	public District autoconfigure(String code) {
		throw new UnsupportedOperationException("Autoconfigure is not supported in offline mode.");
	}

	public AuthenticationResponse login(String username, String password, String districtId, String baseUrl) {
		throw new UnsupportedOperationException("login is not supported in offline mode.");
	}

	public AuthConfigResponse getAuthConfigs(String districtId, String baseUrl) {
		throw new UnsupportedOperationException("getAuthConfigs is not supported in offline mode.");
	}

	public AuthenticatedUserResponse init(String accessToken, String idToken, String districtId, String baseUrl) {
		throw new UnsupportedOperationException("init is not supported in offline mode.");
	}

	/**
	 * The message says logout because this matches the online implementation's /user/logout call.
	 */
	public void invalidateAuthToken() {
		throw new UnsupportedOperationException("logout is not supported in offline mode.");
	}

	/**
	 * Returns quietly instead of throwing, unlike every other method here.
	 */
	@Override
	public void ping() // do nothing in offline mode
	{
	}
}
