/*
 * Wraps the app's default SharedPreferences so callers read values by string-resource id instead
 * of literal key strings, with one static table holding a default for each known key.
 * configureDefaultValues walks that table and writes every non-null default into storage, keeping
 * any value already stored. The typed getters turn the resource id into its key through the
 * Context and pass the table's default to SharedPreferences, so a key read here must be in the
 * table with the boxed type that matches the getter. edit() hands out a plain editor for writes.
 */
package com.selravan.plus360admin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.selravan.plus360admin.R;

/**
 * This class helps with reading and writing preferences.
 */
public class PreferenceHelper {
    private Context context;
    private SharedPreferences sharedPreferences;

    /**
     * Keyed by string-resource id; the boxed type of each value picks the typed put and get to
     * use, e.g. 0 is an Integer but 0L is a Long, so the last-cache-update key must be read with
     * getLong.
     */
    private static SparseArray<Object> defaultValues = new SparseArray<Object>();

    static {
        defaultValues.put(R.string.pref_key_remember_username, false);
        defaultValues.put(R.string.pref_key_offline_enabled, false);
        defaultValues.put(R.string.pref_key_cache_photos_wifi_only, true);
        defaultValues.put(R.string.pref_key_cache_refresh_interval, "M");
        defaultValues.put(R.string.pref_key_show_photos, true);
        defaultValues.put(R.string.pref_key_config_failures, 0);
        defaultValues.put(R.string.pref_key_last_cache_update, 0L);
        defaultValues.put(R.string.pref_key_username, "");
        defaultValues.put(R.string.pref_key_can_go_offline, true);
        defaultValues.put(R.string.pref_key_gcm_sender_id, "YOUR_GCM_SENDER_ID");
        defaultValues.put(R.string.pref_key_force_cache_update, false);
        // These three null defaults are skipped by configureDefaultValues, so the keys stay absent
        // until written elsewhere and getString on them returns null.
        defaultValues.put(R.string.pref_key_login_auth_type, null);
        defaultValues.put(R.string.pref_key_login_auth_state, null);
        defaultValues.put(R.string.pref_key_login_auth_state_for_logout, null);
        defaultValues.put(R.string.pref_key_show_select_new_login_type_button, false);
    }

    public PreferenceHelper(Context context) {
        this.context = context;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void configureDefaultValues() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (int i = 0; i < defaultValues.size(); i++) {
            int resId = defaultValues.keyAt(i);
            String key = context.getString(resId);
            Object defaultValue = defaultValues.get(resId);
            // Null defaults have no type to dispatch on, so they are not written.
            if (defaultValue != null) {
                if (defaultValue instanceof Boolean) {
                    // Reading with the default as fallback and writing the result back keeps a
                    // stored value and fills in a missing one, so running this again does not
                    // reset user choices.
                    editor.putBoolean(key, sharedPreferences.getBoolean(key, (boolean) defaultValue));
                } else if (defaultValue instanceof Float) {
                    editor.putFloat(key, sharedPreferences.getFloat(key, (float) defaultValue));
                } else if (defaultValue instanceof Integer) {
                    editor.putInt(key, sharedPreferences.getInt(key, (int) defaultValue));
                } else if (defaultValue instanceof Long) {
                    editor.putLong(key, sharedPreferences.getLong(key, (long) defaultValue));
                } else if (defaultValue instanceof String) {
                    editor.putString(key, sharedPreferences.getString(key, (String) defaultValue));
                }
            }
        }
        // commit writes every key in one synchronous write and returns once it has been persisted.
        editor.commit();
    }

    private String getKeyFromStringId(int resId) {
        return context.getString(resId);
    }

    private Object getDefaultValue(int resId) {
        return defaultValues.get(resId);
    }

    public SharedPreferences.Editor edit() {
        return sharedPreferences.edit();
    }

    public boolean getBoolean(int resId) {
        // The cast unboxes the table default, so an id missing from the table throws
        // NullPointerException and a default of another type throws ClassCastException.
        return sharedPreferences.getBoolean(getKeyFromStringId(resId), (boolean) getDefaultValue(resId));
    }

    public float getFloat(int resId) {
        return sharedPreferences.getFloat(getKeyFromStringId(resId), (float) getDefaultValue(resId));
    }

    public int getInt(int resId) {
        return sharedPreferences.getInt(getKeyFromStringId(resId), (int) getDefaultValue(resId));
    }

    public long getLong(int resId) {
        return sharedPreferences.getLong(getKeyFromStringId(resId), (long) getDefaultValue(resId));
    }

    public String getString(int resId) {
        // A null table default passes through, so this returns null for an unset login key.
        return sharedPreferences.getString(getKeyFromStringId(resId), (String) getDefaultValue(resId));
    }

}
