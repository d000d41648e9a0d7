package com.selravan.plus360admin.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.selravan.plus360admin.R;

/**
 * A dialog with a title, a message and a single OK button. Title and message are kept in the
 * arguments, so the dialog survives being re-created; the OK listener does not.
 */
public class ErrorMessageDialog extends DialogFragment {

    private static final String ARG_TITLE_RES = "titleRes";
    private static final String ARG_MESSAGE_RES = "messageRes";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    private DialogInterface.OnClickListener okListener;

    /**
     * Used by the fragment manager when it re-creates the dialog.
     */
    public ErrorMessageDialog() {
    }

    public ErrorMessageDialog(final int titleRes, final int messageRes) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES, titleRes);
        args.putInt(ARG_MESSAGE_RES, messageRes);
        setArguments(args);
    }

    /**
     * The listener runs when OK is pressed. The dialog then cannot be cancelled, so OK is the only
     * way out of it.
     */
    public ErrorMessageDialog(final int titleRes, final int messageRes, final DialogInterface.OnClickListener okListener) {
        this(titleRes, messageRes);
        this.okListener = okListener;
        setCancelable(false);
    }

    public ErrorMessageDialog(final String title, final String message) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (args.containsKey(ARG_TITLE_RES)) {
            builder.setTitle(args.getInt(ARG_TITLE_RES));
            builder.setMessage(args.getInt(ARG_MESSAGE_RES));
        } else {
            builder.setTitle(args.getString(ARG_TITLE));
            builder.setMessage(args.getString(ARG_MESSAGE));
        }
        builder.setPositiveButton(R.string.common_button_confirm, okListener);

        return builder.create();
    }
}
