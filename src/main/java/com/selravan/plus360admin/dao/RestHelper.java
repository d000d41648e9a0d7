/*
 * Sends authenticated JSON requests to the server whose base URL is read from preferences, and
 * decodes responses with Gson. Every call builds fresh headers through getRequestHeaders. These
 * use the stored OpenID Connect auth state when one exists, and otherwise an OAuth header with a
 * stored token. Each request uses a new RestTemplate wired to the shared error handler, so 4xx and
 * 5xx responses become exceptions before any result is read. After each request the handler lets
 * through, the time is written to AccessControlFacade.lastRestCall.
 */
package com.selravan.plus360admin.dao;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.facade.AccessControlFacade;
import com.selravan.plus360admin.util.AccessControlUtil;
import com.selravan.plus360admin.util.PreferenceHelper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.openid.appauth.AuthState;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

public class RestHelper {

    private static final String TAG = RestHelper.class.getSimpleName();

    /**
     * Header name and prefix used only when no auth state is stored; the prefix ends in a space so
     * the token follows it directly.
     */
    public static final String AUTH_HEADER = "Authorization";
    public static final String AUTH_TYPE = "OAuth ";

    /**
     * Header names used when an auth state exists; the Bearer prefix likewise carries its
     * separating space.
     */
    public static final String OIDC_HEADER_AUTH = "authorization";
    public static final String OIDC_HEADER_BEARER = "Bearer ";
    public static final String OIDC_HEADER_ID_TOKEN = "idToken";
    public static final String OIDC_HEADER_DISTRICT_GUID = "districtGuid";

    /**
     * Created from the context in the constructor and read on every call for the base URL, tokens
     * and district GUID, so changed preferences apply to the next request.
     */
    private PreferenceHelper preferenceHelper;
    /**
     * This handler logs 4xx and 5xx responses and throws them as HttpClientErrorException or
     * HttpServerErrorException, so the call does not go on with the error body.
     */
    RestTemplateResponseErrorHandler errorHandler;

    @Inject
    public RestHelper(Context context) {
        preferenceHelper = new PreferenceHelper(context);
        errorHandler = new RestTemplateResponseErrorHandler();
    }

    /**
     * Sends an authenticated GET request to the provided URL and returns the result as an object.
     *
     * @param url the address
     *
     * @param clazz subClass of entity
     * @return result of the request
     */
    public <T> T getAuthenticatedObject(String url, Class<T> clazz) {
        final HttpHeaders requestHeaders = getRequestHeaders();
        final HttpEntity<String> requestEntity = new HttpEntity<String>(requestHeaders);
        final RestTemplate restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        restTemplate.setErrorHandler(errorHandler);
        // The body is fetched as a raw string and decoded with Gson here rather than by a message
        // converter.
        String json = null;
        // With no server URL configured, no request is sent and null is returned. When clazz is
        // null the request is still sent, but null is returned.
        if (getBaseUrl() != null) {
            ResponseEntity<String> responseEntity = restTemplate.exchange(
                    getBaseUrl() + url,
                    HttpMethod.GET,
                    requestEntity,
                    String.class
            );
            json = responseEntity.getBody();
            // Set after any response that the handler lets through.
            AccessControlFacade.lastRestCall = System.currentTimeMillis();
            if (clazz != null) {
                Gson gson = new Gson();
                // Gson returns null for a null or empty body, so a success response without
                // content also yields null.
                return gson.fromJson(json, clazz);
            }
        }
        return null;
    }


    /**
     * Sends an authenticated GET request to the provided URL and returns the result
     * as a list.
     *
     * @param url     the URL to hit
     * @param typeRef the expected type of the values (subclass)
     * @param <T>     the java type of the values
     * @return the result of the query
     */
    public <T> List<T> getAuthenticatedList(String url, TypeToken<List<T>> typeRef) {
        final HttpHeaders requestHeaders = getRequestHeaders();
        final HttpEntity<String> requestEntity = new HttpEntity<String>(requestHeaders);
        final RestTemplate restTemplate = new RestTemplate();
        restTemplate.setErrorHandler(errorHandler);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        ResponseEntity<String> responseEntity = restTemplate.exchange(
                getBaseUrl() + url,
                HttpMethod.GET,
                requestEntity,
                String.class
        );
        String json = responseEntity.getBody();

        AccessControlFacade.lastRestCall = System.currentTimeMillis();

        Gson gson = new Gson();
        // typeRef.getType() carries the full generic list type, so each element is decoded to T
        // rather than to a generic map.
        return gson.fromJson(json, typeRef.getType());
    }

    /**
     * Posts a new object to the server. The object is marshalled into a JSON object.
     *
     * @param url    the URL to hit
     * @param object the object to marshall
     */
    public void postAuthenticatedObject(String url, Object object) {
        final HttpHeaders requestHeaders = getRequestHeaders();
        // Marks the body as JSON; the GsonHttpMessageConverter added below serializes the object
        // into it.
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        final HttpEntity<Object> requestEntity = new HttpEntity<Object>(object, requestHeaders);

        final RestTemplate restTemplate = new RestTemplate();
        restTemplate.setErrorHandler(errorHandler);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
        // The response body is requested as a String and ignored; success is signalled only by the
        // absence of an exception.
        restTemplate.exchange(
                getBaseUrl() + url,
                HttpMethod.POST,
                requestEntity,
                String.class
        );

        AccessControlFacade.lastRestCall = System.currentTimeMillis();
    }

    /**
     * Sends a DELETE carrying only the auth headers and no body; an error status surfaces as an
     * exception from exchange.
     */
    public void deleteAuthenticatedObject(String url) {
        final HttpHeaders requestHeaders = getRequestHeaders();
        final HttpEntity<Object> requestEntity = new HttpEntity<Object>(requestHeaders);

        final RestTemplate restTemplate = new RestTemplate();
        restTemplate.setErrorHandler(errorHandler);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
        restTemplate.exchange(
                getBaseUrl() + url,
                HttpMethod.DELETE,
                requestEntity,
                String.class
        );

        AccessControlFacade.lastRestCall = System.currentTimeMillis();
    }

    /**
     * Serializes the map as the JSON body; RestTemplate.put returns nothing, so success is
     * signalled only by the absence of an exception.
     */
    public void putAuthenticatedObject(String url, Map<String, Object> dto) {
        final HttpHeaders requestHeaders = getRequestHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        final HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<Map<String, Object>>(dto, requestHeaders);

        final RestTemplate restTemplate = new RestTemplate();
        restTemplate.setErrorHandler(errorHandler);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
        restTemplate.put(
                getBaseUrl() + url,
                requestEntity
        );

        AccessControlFacade.lastRestCall = System.currentTimeMillis();
    }

    /**
     * When an auth state is present it takes precedence over the stored token, and the two header
     * sets are never sent together.
     */
    private HttpHeaders getRequestHeaders() {
        final HttpHeaders requestHeaders = new HttpHeaders();

        AuthState authState = AccessControlUtil.getAuthState(preferenceHelper);
        if (authState != null) {
            String districtGuid = preferenceHelper.getString(R.string.pref_key_config_district_guid);
            // For an access token abc this sends authorization: Bearer abc, alongside the ID token
            // and the district GUID from preferences.
            requestHeaders.set(OIDC_HEADER_AUTH, OIDC_HEADER_BEARER + authState.getAccessToken());
            requestHeaders.set(OIDC_HEADER_ID_TOKEN, authState.getIdToken());
            requestHeaders.set(OIDC_HEADER_DISTRICT_GUID, districtGuid);

        } else {
            // For a stored token xyz this sends Authorization: OAuth xyz.
            String authToken = preferenceHelper.getString(R.string.pref_key_auth_token);
            requestHeaders.set(AUTH_HEADER, AUTH_TYPE + authToken);
        }

        return requestHeaders;
    }


    /**
     * Returns the configured server URL.
     *
     * @return the base URL
     */
    private String getBaseUrl() {
        // Request paths all begin with a slash and are joined directly, so a base ending in /api
        // plus /building/calendar/5 gives .../api/building/calendar/5.
        return preferenceHelper.getString(R.string.pref_key_config_server_url);
    }

    private class RestTemplateResponseErrorHandler implements ResponseErrorHandler {

        @Override
        public boolean hasError(ClientHttpResponse response)
                throws IOException {
            // Only the 4xx and 5xx series count as errors; 1xx, 2xx and 3xx responses pass through
            // to the caller.
            return (
                    response.getStatusCode().series() == HttpStatus.Series.CLIENT_ERROR
                            || response.getStatusCode().series() == HttpStatus.Series.SERVER_ERROR
            );
        }

        /**
         * Logs, then throws, so the caller's error handling sees the status instead of a normal
         * result.
         */
        @Override
        public void handleError(ClientHttpResponse response)
                throws IOException {
            // RestTemplate calls handleError only after hasError returns true, so one of the two
            // branches below always throws.
            if (response.getStatusCode().series() == HttpStatus.Series.SERVER_ERROR) {
                Log.w(TAG, "An HTTP server error occurred: "
                        + " (" + response.getStatusCode() + ") "
                        + response.getStatusText());
                throw new HttpServerErrorException(response.getStatusCode(), response.getStatusText());
            } else if (response.getStatusCode().series() == HttpStatus.Series.CLIENT_ERROR) {
                Log.w(TAG, "An HTTP client error occurred: "
                        + " (" + response.getStatusCode() + ") "
                        + response.getStatusText());
                throw new HttpClientErrorException(response.getStatusCode(), response.getStatusText());
            }
        }
    }

}
