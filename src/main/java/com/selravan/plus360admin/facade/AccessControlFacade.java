/*
 * Handles sign-in, session checks, offline PIN mode and permission lookups, keeping its state in
 * shared preferences read and written through PreferenceHelper. Discovery (autoconfigure) stores
 * the server URL and district GUID, which loginWithPassword, getAuthConfigs and init then read, so
 * discovery has to run before them. A session is either an OIDC AuthState stored in preferences or
 * a plain auth token checked by an occasional server ping; hasValidAuthToken picks between the
 * two. authenticateActivityAccess is the gate each screen calls: it checks offline PIN expiry or
 * token validity and falls through to logout, which stops image syncing, ends the session and
 * returns to the login screen. Permission codes are cached in memory after the first lookup until
 * resetPermissions clears them.
 */
package com.selravan.plus360admin.facade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.inject.Inject;
import com.selravan.plus360admin.MainApplication;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.dao.AccessControlDao;
import com.selravan.plus360admin.dao.CacheDao;
import com.selravan.plus360admin.model.AuthConfig;
import com.selravan.plus360admin.model.dto.AuthenticatedUserResponse;
import com.selravan.plus360admin.model.dto.AuthenticationResponse;
import com.selravan.plus360admin.model.dto.District;
import com.selravan.plus360admin.service.ImageCacheService;
import com.selravan.plus360admin.util.AccessControlUtil;
import com.selravan.plus360admin.util.PreferenceHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;

import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;

public class AccessControlFacade {

    /**
     * Result codes of loginWithPassword: SUCCESS_FORCE_UPDATE means a default building id was just
     * stored, and OTHER_ERROR covers every failure that is neither a 401 nor an SSL cause.
     */
    public static final int LOGIN_RESPONSE_SUCCESS = 0;
    public static final int LOGIN_RESPONSE_SUCCESS_FORCE_UPDATE = 1;
    public static final int LOGIN_RESPONSE_FAILURE = 2;
    public static final int LOGIN_RESPONSE_SSL_ERROR = 3;
    public static final int LOGIN_RESPONSE_OTHER_ERROR = 4;

    /**
     * Result codes of autoconfigure; CREDENTIALS is returned when the server answers with an HTTP
     * error status.
     */
    public static final int DISCOVERY_SERVICE_SUCCESS = 0;
    public static final int DISCOVERY_SERVICE_FAILURE = 1;
    public static final int DISCOVERY_SERVICE_CONNECTION_FAILURE = 2;
    public static final int DISCOVERY_SERVICE_CREDENTIALS = 3;

    private static final String TAG = AccessControlFacade.class.getName();

    public static final String EXTRA_SCREEN_TRANSITION = "com.selravan.plus360admin.SCREEN_TRANSITION";

    /**
     * 1000 * 60 * 15 = 900,000 ms, the window after a successful ping in which the token-only
     * check trusts the stored token without contacting the server.
     */
    private static final long SESSION_TIMEOUT = 1000 * 60 * 15; // 15 minutes

    private Context context;
    private CacheDao cache;
    private AccessControlDao accessControlDao;
    private PreferenceHelper prefHelper;
    private SimpleDateFormat pinExpriationDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    /**
     * Maps permission code to "R" or "W"; null until first read, and a null value makes the next
     * lookup reload it from CacheDao.
     */
    private Map<String, String> permissions;

    /**
     * Static, so every facade instance shares one timestamp; it starts at 0, so the first
     * token-only check in a process pings when online.
     */
    public static long lastRestCall;

    @Inject
    public AccessControlFacade(CacheDao cache,
                               AccessControlDao accessControlDao,
                               Context context) {
        this.accessControlDao = accessControlDao;
        this.context = context;
        prefHelper = new PreferenceHelper(context);
        this.cache = cache;
    }

    public void enableOfflineMode() {
        SharedPreferences.Editor editor = prefHelper.edit();
        editor.putBoolean(context.getString(R.string.pref_key_offline_enabled), true);
        editor.commit();
    }

    /**
     * Committed before the permission reset so the reload that follows no longer sees offline
     * mode.
     */
    public void disableOfflineMode() {
        SharedPreferences.Editor editor = prefHelper.edit();
        editor.putBoolean(context.getString(R.string.pref_key_offline_enabled), false);
        editor.commit();
        // Clear the permissions cache so permissions will be populated for the online user.
        resetPermissions();
    }

    public boolean isOfflineModeEnabled() {
        return prefHelper.getBoolean(R.string.pref_key_offline_enabled);
    }

    /**
     * With an OIDC AuthState, the answer is the state's isAuthorized value; without one, a stored
     * plain token counts as valid unless a ping made after the session timeout fails.
     */
    public boolean hasValidAuthToken() {
        final AuthState authState = AccessControlUtil.getAuthState(prefHelper);
        long curTime = System.currentTimeMillis();

        if (authState != null) {
            if (authState.getAccessTokenExpirationTime() != null) {
                // An expired access token triggers a refresh that runs asynchronously; this method
                // does not wait for it.
                if (curTime > authState.getAccessTokenExpirationTime()) {
                    // The service serves this one refresh and is disposed when it completes.
                    final AuthorizationService refreshService = new AuthorizationService(context);
                    authState.performActionWithFreshTokens(
                            refreshService,
                            new AuthState.AuthStateAction() {
                                @Override
                                public void execute(String accessToken,
                                                    String idToken,
                                                    AuthorizationException ex) {
                                    // Disposed before checking the result so the service is
                                    // released on both success and failure; on success the
                                    // refreshed state is saved under both the login key and the
                                    // logout key.
                                    refreshService.dispose();
                                    if (ex != null) {
                                        Log.w(TAG, "Negotiation for fresh tokens failed.", ex);
                                    } else {
                                        SharedPreferences.Editor editor = prefHelper.edit();
                                        editor.putString(context.getString(R.string.pref_key_login_auth_state), authState.jsonSerializeString());
                                        editor.putString(context.getString(R.string.pref_key_login_auth_state_for_logout), authState.jsonSerializeString());
                                        editor.commit();
                                    }
                                }
                            });
                }
            }

            Log.d(TAG, "authState.isAuthorized(): " + authState.isAuthorized());
            // Reflects the state at call time, before any refresh callback above has updated it.
            return authState.isAuthorized();
        } else {
            Log.d(TAG, "Using ping");
            // To test whether or not the auth token is still valid, we'll ping the server.
            String authToken = prefHelper.getString(R.string.pref_key_auth_token);

           // Example: lastRestCall 0 and curTime 1,000,000 gives a gap of 1,000,000 > 900,000, so
           // it pings; a gap of 600,000 skips the ping.
           if (curTime - lastRestCall > SESSION_TIMEOUT) {
               // The token may still be valid. Verify with the server.
               if (!isOfflineModeEnabled()) {
                   try {
                       ping();
                       // Updated only after a successful ping, so a failed ping keeps later calls
                       // pinging.
                       lastRestCall = curTime;
                   } catch (Exception e) {
                       Log.e(TAG, "Problem with ping.", e);
                       // If there is a problem, we'll say the authToken is invalid.
                       return false;
                   }
               }
            }

           // Reached without server contact when offline mode is on or within the timeout window,
           // so validity then depends only on a non-empty stored token.
           return StringUtils.hasText(authToken);
        }
    }

    /**
     * A missing expiry means no PIN; a malformed one is treated as a programming error and thrown
     * as a RuntimeException.
     */
    public boolean hasCurrentPin() {
        String pinExpirationDate = prefHelper.getString(R.string.pref_key_offline_expires);
        if(pinExpirationDate == null) {
            return false;
        }
        Date pinExpiresOn;
        try {
            pinExpiresOn = pinExpriationDateFormat.parse(pinExpirationDate);
        } catch (ParseException e) {
            throw new RuntimeException("PIN expiration date format is incorrect!", e);
        }
        // The MM/dd/yyyy value parses to local midnight at the start of that day, so a PIN stops
        // being current as soon as its stated day begins.
        return pinExpiresOn.getTime() > (new Date()).getTime();
    }


    /**
     * Resolves a district code to its data URL, name and GUID and stores all three in one commit,
     * so later logins see a consistent set.
     */
    public int autoconfigure(String code) {
        try {
            District district = accessControlDao.autoconfigure(code);
            SharedPreferences.Editor editor = prefHelper.edit();
            editor.putString(context.getString(R.string.pref_key_config_server_url), district.getDataUrl());
            editor.putString(context.getString(R.string.pref_key_config_district_name), district.getDistrictName());
            editor.putString(context.getString(R.string.pref_key_config_district_guid), district.getDistrictGuid());
            editor.commit();
            return DISCOVERY_SERVICE_SUCCESS;
        } catch (HttpStatusCodeException httpStatusCodeException) {
            return DISCOVERY_SERVICE_CREDENTIALS;
        } catch (RestClientException rce) {
            return DISCOVERY_SERVICE_CONNECTION_FAILURE;
        } catch (Exception ex) {
            return DISCOVERY_SERVICE_FAILURE;
        }
    }

    /**
     * Requires autoconfigure to have stored the district GUID and server URL; nothing is written
     * to preferences unless the DAO login returns.
     */
    public int loginWithPassword(String username, String password) {
        final String districtGuid = prefHelper.getString(R.string.pref_key_config_district_guid);
        final String serverUrl = prefHelper.getString(R.string.pref_key_config_server_url);

        try {
            AuthenticationResponse authenticationResponse =
                    accessControlDao.login(username, password, districtGuid, serverUrl);
            String buildingId = prefHelper.getString(R.string.pref_key_building_id);
            String prevUsername = prefHelper.getString(R.string.pref_key_prev_username);
            int returnCode = LOGIN_RESPONSE_SUCCESS;
            SharedPreferences.Editor editor = prefHelper.edit();

            // Example: stored building "12", previous user "alice" and now "bob" resets the
            // building to bob's default and forces an update; a null previous username with a
            // building set keeps it.
            if (!StringUtils.hasText(buildingId) || (prevUsername != null && !prevUsername.equals(username))) {
                //case, this is a new username or there is no building id.
                //Build ID is set as username's default
                editor.putString(context.getString(R.string.pref_key_building_id), String.valueOf(authenticationResponse.getDefaultBuilding()));
                returnCode = LOGIN_RESPONSE_SUCCESS_FORCE_UPDATE;
            }
            editor.putString(context.getString(R.string.pref_key_prev_username), username);
            editor.putString(context.getString(R.string.pref_key_auth_token), authenticationResponse.getAccessToken());
            // Only "y" in any case enables going offline; null or any other value stores false.
            editor.putBoolean(context.getString(R.string.pref_key_can_go_offline), "y".equalsIgnoreCase(authenticationResponse.getAllowOffline()));
            editor.putString(context.getString(R.string.pref_key_username), username);
            editor.putString(context.getString(R.string.pref_key_server_build_number),
                    authenticationResponse.getBuildNumber() == null ? "" : authenticationResponse.getBuildNumber());

            editor.commit();
            return returnCode;
        } catch (HttpStatusCodeException hsce) {
            // Only 401 maps to FAILURE; any other HTTP status falls through to OTHER_ERROR at the
            // end.
            if (hsce.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                return LOGIN_RESPONSE_FAILURE;
            }
        } catch(ResourceAccessException rae) {
            // Non-SSL access failures also fall through to OTHER_ERROR.
            if(rae.getCause() instanceof SSLException) {
                Log.w(TAG, "An SSLException occurred when contacting the login endpoint.");
                return LOGIN_RESPONSE_SSL_ERROR;
            }
        } catch(Exception ex) {
            Log.i(TAG, "Error contacting the login endpoint.", ex);
        }
        return LOGIN_RESPONSE_OTHER_ERROR;
    }

    /**
     * Offline check against the stored username and PIN with no server call; both arguments must
     * be non-null, and it returns false when no PIN has been stored.
     */
    public boolean loginWithPin(String username, String pin) {
        String storedUsername = prefHelper.getString(R.string.pref_key_username);
        String storedPin = prefHelper.getString(R.string.pref_key_offline_pin);

        return (storedPin != null) && username.equals(storedUsername) && pin.equals(storedPin);
    }

    public void logout() {
        //stop IMAGE SYNC service
        context.stopService(new Intent(context, ImageCacheService.class));

        // Read before hasValidAuthToken, which may start an asynchronous token refresh.
        final AuthState authState = AccessControlUtil.getAuthState(prefHelper);
        // Server-side or OIDC cleanup is only attempted while the session still counts as valid;
        // an expired session skips straight to clearing the local token.
        if (hasValidAuthToken()) {
            if (authState == null) {
                accessControlDao.invalidateAuthToken();
            } else {
                AccessControlUtil.clearOIDCPrefs(context, prefHelper, false, true );
            }
        }

        // Runs in every case, whatever the token state.
        AccessControlUtil.clearAuthTokenAndReturnToLoginScreen(context);
    }

    /**
     * Offline sessions end when the PIN has expired or the activity was not reached through an
     * in-app screen transition; online sessions end when the token is not valid.
     */
    public void authenticateActivityAccess(Activity activity) {
        if (isOfflineModeEnabled()) {
            if (!hasCurrentPin()) {
                // Disable offline mode if the offline pin has expired.
                disableOfflineMode();
                ((MainApplication) activity.getApplication()).configureInjector();
                logout();
            } else {
                Intent intent = activity.getIntent();
                if (!AccessControlUtil.isScreenTransitionIntent(intent)) {
                    // The user started the application fresh instead of returning to one of our pages
                    logout();
                }
            }
        } else if (!hasValidAuthToken()) {
            logout();
        }
    }

    public void resetPermissions() {
        this.permissions = null;
    }

    public boolean hasReadPermission(String permissionCode) {
        String permission = getPermission(permissionCode);
        // "W" implies read access; a code absent from the map gives null and so neither
        // permission.
        return "R".equals(permission) || "W".equals(permission);
    }

    public boolean hasReadWritePermission(String permissionCode) {
        return "W".equals(getPermission(permissionCode));
    }

    /**
     * Loads the whole map from CacheDao once, then serves every later code from memory until
     * resetPermissions or disableOfflineMode clears it.
     */
    private String getPermission(String permissionCode) {
        if (permissions == null) {
            permissions = cache.getPermissions();
        }
        return this.permissions.get(permissionCode);
    }

    public void ping() {
        accessControlDao.ping();
    }

    /**
     * Never throws: any failure, including a null link in the response chain, yields an empty
     * list.
     */
    public List<AuthConfig> getAuthConfigs() {
        final String districtGuid = prefHelper.getString(R.string.pref_key_config_district_guid);
        final String serverUrl = prefHelper.getString(R.string.pref_key_config_server_url);

        List<AuthConfig> authConfigs;

        try {
            authConfigs = accessControlDao.getAuthConfigs(districtGuid, serverUrl).getAuthConfigData().getAuthConfigs();
        } catch (Exception e) {
            Log.w(TAG, "There was an issue retrieving authorization configurations or no results were returned.", e);
            authConfigs = Collections.emptyList(); // return empty list in case of failure
        }

        return authConfigs;
    }

    /**
     * Reads the district GUID and server URL stored by autoconfigure, fetches the authenticated
     * user for the given OIDC tokens, and stores that user's default building, offline flag and
     * build number.
     */
    public AuthenticatedUserResponse init(final String accessToken,
                                                    final String idToken) {
        final String districtGuid = prefHelper.getString(R.string.pref_key_config_district_guid);
        final String serverUrl = prefHelper.getString(R.string.pref_key_config_server_url);
        final String prevAccessToken = prefHelper.getString(R.string.pref_key_prev_auth_access_token);
        AuthenticatedUserResponse callResult = null;

        try {
            callResult = accessControlDao.init(accessToken, idToken, districtGuid, serverUrl);

            SharedPreferences.Editor editor = prefHelper.edit();
            // The building id is reset when none is stored or when the previous access token
            // differs from the one given; a null previous token with a building set keeps it.
            if (!StringUtils.hasText(prefHelper.getString(R.string.pref_key_building_id)) ||
                    (prevAccessToken != null && !prevAccessToken.equals(accessToken))) {
                //case, this is a new username or there is no building id.
                //Build ID is set as username's default
                editor.putString(context.getString(R.string.pref_key_building_id), String.valueOf(callResult.getUser().getDefaultBuilding()));
            }

            editor.putBoolean(context.getString(R.string.pref_key_can_go_offline), "y".equalsIgnoreCase(callResult.getUser().getAllowOffline()));
            editor.putString(context.getString(R.string.pref_key_server_build_number),
                    callResult.getUser().getBuildNumber() == null ? "" : callResult.getUser().getBuildNumber());

            editor.commit();
        } catch (Exception e) {
            Log.w(TAG, "There was an issue retrieving authorization initialization information.", e);
            // Logged and rethrown, so callers still see the failure and no preference changes are
            // committed.
            throw e;
        }

        return callResult;
    }
}
