/*
 * Lets the user enter a server URL, district name and district GUID by hand, or have them filled
 * from the url, name and guid query parameters of the launching URI. On save, if all three are
 * non-empty, they are written to the default shared preferences, the force-cache-update flag is
 * set through PreferenceHelper and LoginActivity is opened. Otherwise an error dialog is shown,
 * whose OK rebinds the fields and the GO action on the server URL field. A receiver listening for
 * ACTION_CONFIGURE_SUCCESS is registered in onCreate and unregistered in onDestroy.
 */
package com.selravan.plus360admin.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selravan.plus360admin.MainApplication;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.broadcast.FinishActivityBroadcastReceiver;
import com.selravan.plus360admin.util.AccessControlUtil;
import com.selravan.plus360admin.util.PreferenceHelper;

public class ManualConfigureActivity extends AbstractSplashScreenActivity {
    /**
     * Query parameter names read by parseUriData from the launching URI.
     */
    private static final String PARAM_URL = "url";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_GUID = "guid";
    private EditText etServerUrl;
    private EditText etDistrictName;
    private EditText etDistrictGuid;
    /**
     * Set from the URI, then overwritten from the fields on each save.
     */
    private String districtUrl;
    private String districtName;
    private String districtGuid;
    private FinishActivityBroadcastReceiver finishActivityBroadcastReceiver;
    /**
     * Only the server URL field gets this listener; GO hides the keyboard and then saves.
     */
    private TextView.OnEditorActionListener onImeSubmit = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_GO) {
                InputMethodManager keyboard = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                onManualConfigureSave(textView);
                handled = true;
            }
            return handled;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manualconfigure);
        initializeFields();
        IntentFilter finishCreateIntentFilter = new IntentFilter();
        finishCreateIntentFilter.addAction(MainApplication.ACTION_CONFIGURE_SUCCESS);
        finishActivityBroadcastReceiver = new FinishActivityBroadcastReceiver(this);
        registerReceiver(finishActivityBroadcastReceiver, finishCreateIntentFilter, Context.RECEIVER_EXPORTED);
        etServerUrl.setOnEditorActionListener(onImeSubmit);
        // The URI only fills the fields and does not save, so the user still confirms with save or
        // GO.
        parseUriData(getIntent().getData());
    }

    private void initializeFields() {
        etDistrictName = findViewById(R.id.manualconfigure_input_districtname);
        etDistrictGuid = findViewById(R.id.manualconfigure_input_districtguid);
        etServerUrl = findViewById(R.id.manualconfigure_input_dataurl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishActivityBroadcastReceiver);
    }

    private void showManualConfigurationErrorDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(ManualConfigureActivity.this).create();
        alertDialog.setTitle(getString(R.string.manualconfigure_error_title));
        alertDialog.setMessage(getString(R.string.manualconfigure_error_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.manualconfigure_error_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        initializeFields();
                        // Re-applies the GO action and listener to the server URL field referenced
                        // after rebinding.
                        etServerUrl.setImeOptions(EditorInfo.IME_ACTION_GO);
                        etServerUrl.setOnEditorActionListener(onImeSubmit);
                    }
                });
        alertDialog.show();
    }

    public void onManualConfigureSave(View v) {
        // Values are taken from the fields at save time, so URI values count only if still shown
        // in the fields.
        districtUrl = etServerUrl.getText().toString();
        districtName = etDistrictName.getText().toString();
        districtGuid = etDistrictGuid.getText().toString();
        manualConfigure();
    }

    private void manualConfigure() {
        // The splash is shown and then hidden at the end, whether the save succeeds or the error
        // dialog opens.
        showSplashScreen();
        if (doFieldsHaveData(districtUrl, districtName, districtGuid)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            // The three values go into the default shared preferences, while the
            // force-cache-update flag below goes through PreferenceHelper, as on the
            // auto-configure success path.
            editor.putString(getString(R.string.pref_key_config_server_url), districtUrl);
            editor.putString(getString(R.string.pref_key_config_district_name), districtName);
            editor.putString(getString(R.string.pref_key_config_district_guid), districtGuid);
            editor.commit();
            SharedPreferences.Editor helperEditor = new PreferenceHelper(getApplicationContext()).edit();
            helperEditor.putBoolean(getApplicationContext().getString(R.string.pref_key_force_cache_update), true);
            helperEditor.commit();
            Intent nextIntent = AccessControlUtil.createScreenTransitionIntent(getApplicationContext(), LoginActivity.class);
            startActivity(nextIntent);
        } else {
            showManualConfigurationErrorDialog();
        }
        hideSplashScreen();
    }

    private void parseUriData(Uri uri) {
        if (uri != null) {
            // A parameter missing from the URI yields null, which leaves its field empty.
            districtName = uri.getQueryParameter(PARAM_NAME);
            districtUrl = uri.getQueryParameter(PARAM_URL);
            districtGuid = uri.getQueryParameter(PARAM_GUID);
            etDistrictName.setText(districtName);
            etDistrictGuid.setText(districtGuid);
            etServerUrl.setText(districtUrl);
        }
    }

    /**
     * Checks only for null or empty strings: a name of a single space passes, while an empty GUID
     * fails the whole check.
     */
    private static boolean doFieldsHaveData(String districtUrl, String districtName, String districtGuid) {
        return ((districtUrl != null && !districtUrl.equalsIgnoreCase("")) && (districtName != null && !districtName
                .equalsIgnoreCase("")) && (districtGuid != null && !districtGuid.equalsIgnoreCase("")));
    }
}
