/*
 * Sends the account calls to the server through Spring's RestTemplate. Client id and discovery URL
 * are read from resources when the object is built. autoconfigure, login, getAuthConfigs and init
 * each build their own template with a Gson converter and use the base URL the caller passes in.
 * invalidateAuthToken and ping use RestHelper's authenticated post and get instead. Failures reach
 * the caller as exceptions, except the logout errors that are caught.
 */
package com.selravan.plus360admin.dao;

import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.model.dto.AuthConfigResponse;
import com.selravan.plus360admin.model.dto.AuthenticatedUserResponse;
import com.selravan.plus360admin.model.dto.AuthenticationResponse;
import com.selravan.plus360admin.model.dto.District;

import java.util.Collections;
import java.util.HashMap;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class AccessControlOnlineDao implements AccessControlDao {
	private static String LOG_TAG = "AccessControlOnlineDao";
	private RestHelper mRestHelper;
	private String mDiscoveryUrl;
    private int mClientId;

	@Inject
	public AccessControlOnlineDao(Context context, RestHelper restHelper) {
		// parseInt throws NumberFormatException if the resource isn't an integer, so construction
		// fails then.
		mClientId = Integer.parseInt(context.getString(R.string.config_client_id));
		// The code is appended with no separator, so the URL must end where the code goes, e.g.
		// ".../district/" + "ABC".
		mDiscoveryUrl = context.getString(R.string.config_discovery_url);
		mRestHelper = restHelper;
	}

	public District autoconfigure(String code) {
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		// The entity has headers only, asking for JSON, and no body.
		HttpEntity<String> entity = new HttpEntity<String>(headers);

		RestTemplate converterEnabledRestTemplate = new RestTemplate();
		// Gson is added after the default converters, so it reads JSON bodies into the given
		// types, such as District.
		converterEnabledRestTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

		ResponseEntity<District> district = converterEnabledRestTemplate.exchange(mDiscoveryUrl + code, HttpMethod.GET, entity, District.class);

		return district.getBody();
	}

	public AuthenticationResponse login(String username, String password, String districtId, String baseUrl) {
		RestTemplate converterEnabledRestTemplate = new RestTemplate();
		converterEnabledRestTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        // The map is sent as JSON: clientId as a number, districtGuid, and the credentials under
        // the keys "u" and "p".
        HashMap<String, Object> authenticationRequestBody = new HashMap<String, Object>();
        authenticationRequestBody.put("clientId", mClientId);
        authenticationRequestBody.put("districtGuid", districtId);
        authenticationRequestBody.put("u", username);
        authenticationRequestBody.put("p", password);

		// RestTemplate's default error handler throws on 4xx and 5xx replies, so a failed login
		// shows up as an exception, not as a null body.
		return converterEnabledRestTemplate.postForObject(baseUrl + "/user/auth", authenticationRequestBody, AuthenticationResponse.class);
	}

	public AuthenticatedUserResponse init(String accessToken, String idToken, String districtId, String baseUrl) {
		RestTemplate converterEnabledRestTemplate = new RestTemplate();
		converterEnabledRestTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        HttpHeaders headers = new HttpHeaders();
        // The access token goes in the authorization header as "Bearer <token>", with the id token
        // and district id as their own headers.
        headers.set("authorization", "Bearer " + accessToken);
        headers.set("idToken", idToken);
        headers.set("districtGuid", districtId);
        HttpEntity<String> entity = new HttpEntity<String>(headers);

		ResponseEntity<AuthenticatedUserResponse> response;
        try {
            response = converterEnabledRestTemplate.exchange(baseUrl + "/user/init",
                    HttpMethod.GET, entity,
                    AuthenticatedUserResponse.class);
        } catch (Exception e) {
        	// The failure is logged with its stack trace, then rethrown unchanged, so callers
        	// still handle the same exception.
        	Log.w(LOG_TAG, e);
        	throw e;
        }

		return response.getBody();
	}

	public AuthConfigResponse getAuthConfigs(String districtId, String baseUrl) {
		RestTemplate converterEnabledRestTemplate = new RestTemplate();
		converterEnabledRestTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

		// The district id is the last path segment, e.g. baseUrl +
		// "/district/authentication/type/" + "42".
		return converterEnabledRestTemplate.getForObject(baseUrl + "/district/authentication/type/" + districtId,
				AuthConfigResponse.class);
	}

	public void invalidateAuthToken() {
		// Bad-argument, unreachable-server and HTTP error status failures are logged and swallowed,
		// so they never reach the caller and the local logout goes on. Other RestClientExceptions
		// still propagate.
		try {
			mRestHelper.postAuthenticatedObject("/user/logout", null);
		} catch (IllegalArgumentException e) {
			Log.w(LOG_TAG, "Unable to logout due to IllegalArgumentException, ignoring");
		} catch (ResourceAccessException e) {
			Log.w(LOG_TAG, "Unable to logout due to ResourceAccessException, ignoring");
		} catch (HttpStatusCodeException e) {
			Log.w(LOG_TAG, "Unable to logout due to HTTP status " + e.getStatusCode() + ", ignoring");
		}
	}
	
	@Override
	public void ping() {
		// The reply is thrown away; only a thrown exception tells the caller the authenticated
		// check failed.
		mRestHelper.getAuthenticatedObject("/user/ping", null);
	}
}
