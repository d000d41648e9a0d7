package com.selravan.plus360admin.dao;

import com.selravan.plus360admin.model.dto.AuthConfigResponse;
import com.selravan.plus360admin.model.dto.AuthenticatedUserResponse;
import com.selravan.plus360admin.model.dto.AuthenticationResponse;
import com.selravan.plus360admin.model.dto.District;

/**
 * The AccessControlDao Interface defines behaviors that the Access Control
 * Repository requires to be able to access data in a decoupled manner. It is
 * implemented by Online and Offline repositories.
 *
 */

public interface AccessControlDao {
	// Retrieves the full district information for the given district code
	public abstract District autoconfigure(String code);

	// Allows the user to login with a specified username and password
	public abstract AuthenticationResponse login(String username, String password, String districtId, String baseUrl);

	// Retrieves the authentication configurations specific to a district
	public abstract AuthConfigResponse getAuthConfigs(String districtId, String baseUrl);

	// Initializes the authenticated user
	public abstract AuthenticatedUserResponse init(String accessToken, String idToken, String districtId, String baseUrl);

	// Ends the user's session
	public abstract void invalidateAuthToken();
	
	/**
	 * Checks the session against the server. The offline implementation does nothing here, while
	 * its other methods throw. Callers can therefore ping without knowing which implementation is
	 * bound.
	 */
	public abstract void ping();
	
}
