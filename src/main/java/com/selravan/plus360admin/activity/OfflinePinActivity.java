package com.selravan.plus360admin.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.ui.ErrorMessageDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Activity that prompts the user to enter an offline PIN.
 */
public class OfflinePinActivity extends AbstractActivity {

    /** Date format used for the expiration date field. */
    private SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    private DatePickerDialog.OnDateSetListener onSetDateListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.MONTH, monthOfYear);
                    c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    c.set(Calendar.YEAR, year);

                    String expirationDateString = df.format(c.getTime());
                    EditText expirationDate =
                            (EditText) findViewById(R.id.pin_expirationDate);
                    expirationDate.setText(expirationDateString);
                }
            };

    /** Prompt for the expiration date on touch. */
    private View.OnTouchListener expirationDateTouchListener =
            new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        showExpirationDateDialog(v);
                        return true;
                    }

                    return false;
                }
            };

    /** Prompt for the expiration date on focus acquisition. */
    private View.OnFocusChangeListener expirationDateFocusChangeListener =
            new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        showExpirationDateDialog(v);
                    }
                }
            };

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_pin);

        EditText expirationDate = (EditText) findViewById(R.id.pin_expirationDate);
        expirationDate.setOnTouchListener(expirationDateTouchListener);
        expirationDate.setOnFocusChangeListener(expirationDateFocusChangeListener);

        int[] passwordFieldIds = { R.id.pin_pin, R.id.pin_verifyPin };
        configurePasswordFields(passwordFieldIds);
    }

    /**
     * Sets the {@link EditText} specified as password fields (user obscured
     * and special typeface).
     *
     * @param passwordFieldIds  R.id constants to set as password fields.
     */
    private void configurePasswordFields(int[] passwordFieldIds) {
        for (int passwordFieldId : passwordFieldIds) {
            EditText passwordField = (EditText) findViewById(passwordFieldId);
            passwordField.setTypeface(Typeface.DEFAULT);
            passwordField.setTransformationMethod(
                    new PasswordTransformationMethod());
        }
    }

    private void showExpirationDateDialog(View v) {
        // Default date for the picker is tomorrow.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        String expirationDateString =
                ((EditText) v).getText().toString().trim();
        if (expirationDateString.length() > 0) {
            try {
                date.setTime(df.parse(expirationDateString));
            } catch (ParseException e2) {
                // Invalid format of expirationDate is a corner case
                // don't abort over corner case, set to sensible default
                date.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else {
            date.add(Calendar.DAY_OF_MONTH, 1);
        }

        DatePickerDialog datePicker = new DatePickerDialog(this,
                onSetDateListener, date.get(Calendar.YEAR),
                date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        datePicker.show();
    }

    /**
     * Creates the minimum date (tomorrow).
     *
     * @return  The minimum date.
     */
    private Date createMinDate() {
        Calendar date = Calendar.getInstance();

        // Set time to 00:00:00.000
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        date.add(Calendar.DAY_OF_MONTH, 1);

        Date minDate = date.getTime();
        return minDate;
    }

    /**
     * Creates the maximum date (end of the day seven days from today).
     *
     * @return  The maximum date.
     */
    private Date createMaxDate() {
        Calendar date = Calendar.getInstance();

        // Set time to 23:59:59.999.
        date.set(Calendar.HOUR_OF_DAY, 23);
        date.set(Calendar.MINUTE, 59);
        date.set(Calendar.SECOND, 59);
        date.set(Calendar.MILLISECOND, 999);
        date.add(Calendar.DAY_OF_MONTH, 7);

        Date maxDate = date.getTime();
        return maxDate;
    }

    /**
     * Cancels the operation.
     *
     * @param v  View that triggered the event.
     */
    public void onCancelClick(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Validates the {@link EditText} fields.  Will present error message and
     * not exit activity if user input has errors.
     *
     * @param v  View that triggered the event.
     */
    public void onSaveClick(View v) {
        String pin = ((EditText) findViewById(R.id.pin_pin)).getText()
                .toString().trim();
        String verifyPin = ((EditText) findViewById(R.id.pin_verifyPin))
                .getText().toString().trim();
        String expirationDateString =
                ((EditText) findViewById(R.id.pin_expirationDate)).getText()
                    .toString().trim();

        // PIN length must be at least 4.
        if (pin.length() < 4) {
            new ErrorMessageDialog(R.string.pin_error_shortpin_title,
                    R.string.pin_error_shortpin_message).show(
                            getSupportFragmentManager(), getClass().getName());
            return;
        }

        // PIN and Verify PIN field match.
        if (!pin.equals(verifyPin)) {
            new ErrorMessageDialog(R.string.pin_error_mismatchedpin_title,
                    R.string.pin_error_mismatchedpin_message).show(
                            getSupportFragmentManager(), getClass().getName());
            return;
        }

        // Expiration date is specified.
        if (expirationDateString.length() == 0) {
            new ErrorMessageDialog(R.string.pin_error_noexp_title,
                    R.string.pin_error_noexp_message).show(
                            getSupportFragmentManager(), getClass().getName());
            return;
        }

        Date expiration = null;
        try {
            expiration = df.parse(expirationDateString);
        } catch (ParseException pe) {
            Log.e(getClass().getName(), "Invalid date format!");
        }

        Date minDate = createMinDate();
        Date maxDate = createMaxDate();

        if (expiration == null || expiration.before(minDate) || expiration.after(maxDate)) {
            String title = getString(R.string.pin_error_noexp_title);
            String message = getString(R.string.pin_error_invalidexp_message,
                    df.format(minDate), df.format(maxDate));
            new ErrorMessageDialog(title, message).show(
                    getSupportFragmentManager(), getClass().getName());
            return;
        }

        // Passes validation checks, save settings and return success!
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(R.string.pref_key_offline_pin), pin);
        editor.putBoolean(getString(R.string.pref_key_offline_enabled), true);
        editor.putString(getString(R.string.pref_key_offline_expires),
                expirationDateString);
        editor.commit();

        setResult(Activity.RESULT_OK);
        finish();
    }
}
