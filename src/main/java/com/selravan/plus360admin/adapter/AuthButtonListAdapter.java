/*
 * Renders one login button per AuthConfig and turns a tap into either the standard login form or
 * an OpenID Connect authorization flow. getView labels each button and shows or hides it, and its
 * click handler stores the chosen auth type in shared preferences before switching the
 * LoginActivity's screen. For OIDC it flags the activity as returning from OIDC and shows the
 * splash. configureAuthRequest then discovers the issuer's configuration asynchronously and
 * launches the authorization intent, whose result comes back to the activity under
 * OIDC_AUTHORIZATION_REQUEST.
 */
package com.selravan.plus360admin.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.google.inject.Inject;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.activity.LoginActivity;
import com.selravan.plus360admin.model.AuthConfig;
import com.selravan.plus360admin.util.PreferenceHelper;

import java.util.List;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.springframework.util.StringUtils;

/** Adapter responsible for handling custom button authorizations from the login activity.
 * This adapter handles oidc and custom authorizations currently.
 *
 */
public class AuthButtonListAdapter extends ArrayAdapter<Button> {

    /* Codes for request/response for starting and ending an OIDC flow */
    public static final int OIDC_AUTHORIZATION_REQUEST = 100;
    public static final int OIDC_LOGOUT = 101;

    /* Label strings */
    public static final String LEGACY_LABEL = "LEGACY";
    public static final String ESCHOOLPLUS_LABEL = "eSchoolPLUS";
    private static final String OIDC_LABEL = "OIDC";
    private static final String TAG = AuthButtonListAdapter.class.getSimpleName();

    private Context context;
    @Inject
    private PreferenceHelper prefHelper;
    private LoginActivity loginActivity;
    private List<AuthConfig> authConfigs;

    public AuthButtonListAdapter(Context context, List<AuthConfig> authConfigs, PreferenceHelper prefHelper, LoginActivity loginActivity) {
        super(context, 0);

        this.context = context;
        this.prefHelper = prefHelper;
        this.loginActivity = loginActivity;
        this.authConfigs = authConfigs;

    }

    @Override
    public int getCount() {
        // Rows are driven by authConfigs, and each position indexes into that list, so the list
        // passed to the constructor must be non-null.
        return  authConfigs.size();
    }

    @Override
    public Button getItem(int i) {
        return super.getItem(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Only a missing view is inflated; a recycled one is reused as is, and every property
        // below is reset because it may have shown another config.
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.item_auth_button, null);
        }

        final AuthConfig authConfig = authConfigs.get(position);
        // Configs with no name, or of type LEGACY, are labelled with ESCHOOLPLUS_LABEL; any other
        // config shows its own name.
        if (authConfig.getAuthName() == null || authConfig.getAuthType().equals(LEGACY_LABEL)) {
            ((Button) v).setText(ESCHOOLPLUS_LABEL);
        } else {
            ((Button) v).setText(authConfigs.get(position).getAuthName());
        }
        // Disabled configs are GONE rather than INVISIBLE, so they take no space in the list;
        // VISIBLE is set explicitly to undo that on a recycled button.
        if (authConfig.getEnabledAdmin() == false) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
        }
        // A new listener is attached on each bind so that it captures the config of the current
        // position.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor prefEditor = prefHelper.edit();
                // Only an OIDC config with a non-blank IdP URL starts the OIDC flow; an OIDC
                // config without one, and every other type, falls back to the standard login with
                // LEGACY stored.
                if (authConfig != null && authConfig.getAuthType().equals(OIDC_LABEL)) {
                    if (StringUtils.hasText(authConfig.getIdPUrl())) {
                        prefEditor.putString(context.getString(R.string.pref_key_login_auth_type), OIDC_LABEL);
                        // commit writes synchronously, so the stored auth type is in place before
                        // the activity changes screen.
                        prefEditor.commit();
                        notifyDataSetChanged();
                        // Set before the flow starts so the activity can treat its next result as
                        // an OIDC return; the failure path in configureAuthRequest resets it.
                        loginActivity.returningFromOIDC = true;
                        loginActivity.showSplashScreen();
                        configureAuthRequest(authConfig);
                    } else {
                        prefEditor.putString(context.getString(R.string.pref_key_login_auth_type), LEGACY_LABEL);
                        prefEditor.commit();
                        notifyDataSetChanged();
                        loginActivity.showStandardLogin();
                    }
                } else {
                    prefEditor.putString(context.getString(R.string.pref_key_login_auth_type), LEGACY_LABEL);
                    prefEditor.commit();
                    notifyDataSetChanged();
                    loginActivity.showStandardLogin();
                }
            }
        });
        return v;
    }

    /**
     * Initiate the OAuth flow for logging in an admin user via authorization request
     * @param authConfig
     */
    private void configureAuthRequest(final AuthConfig authConfig) {
        // Issuer discovery runs asynchronously. On failure it is logged, no authorization request
        // is started, and the login screen returns in place of the splash with an error dialog.
        AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(authConfig.getIdPUrl()),
                new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
                    @Override
                    public void onFetchConfigurationCompleted(
                            AuthorizationServiceConfiguration serviceConfiguration,
                            AuthorizationException ex) {
                        if (ex != null) {
                            Log.e(TAG, "Failed to fetch Authorization Service configuration.");
                            loginActivity.returningFromOIDC = false;
                            loginActivity.hideSplashScreen();
                            loginActivity.showLoginErrorDialog(R.string.login_dialog_message_unexpected_error);
                            return;
                        }
                        // Requests the authorization code response type, using the Android client
                        // id and redirect URI from the config.
                        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                                serviceConfiguration,
                                authConfig.getClientIdAndroid(),
                                "code",
                                Uri.parse(authConfig.getRedirectUrlAndroid()));
                        // prompt=login asks the provider to show its login screen even when a
                        // session already exists.
                        builder.setPrompt("login");
                        builder.setScope(authConfig.getScopes());
                        AuthorizationService authorizationService = new AuthorizationService(context);
                        Intent authRequestIntent = authorizationService.getAuthorizationRequestIntent(builder.build());
                        // The request code lets the activity match the authorization response when
                        // it comes back.
                        loginActivity.startActivityForResult(authRequestIntent, OIDC_AUTHORIZATION_REQUEST);
                        authorizationService.dispose();
                    }
                });
    }

}
