package com.selravan.plus360admin.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.ui.ErrorMessageDialog;
import com.selravan.plus360admin.util.AccessControlUtil;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

/**
 * Common superclass for all tasks that load data from the server. There are two major benefits to extending this rather
 * than AsyncTask directly:
 * 
 * - If HTTP 401 errors or resource access errors are encountered, the generic error handling logic will send the user
 * back to the login screen. The auth token will also be cleared at this time.
 * 
 * - In case of a forbidden error the layout will be changed to display the forbidden error. Other errors clear the
 * layout and show an error dialog.
 * 
 * @param <Params>
 *            the type of the parameters sent to the method
 * @param <Progress>
 *            the type of the progress units published during the background computation
 * @param <Result>
 *            the type of the result of the background computation
 */
public abstract class ErrorHandlingAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Only used to show the error dialog. When null, generic errors clear the layout but show no
     * dialog.
     */
    private FragmentActivity mFragmentActivity;

    private Context mContext;

    /**
     * Target of the 403 header and of the clearing on other errors. When null, both handlers leave
     * the screen untouched.
     */
    private ViewGroup mViewGroup;

    /**
     * Written on the background thread and read in onPostExecute on the UI thread. AsyncTask runs
     * the two in that order. Non-null here means failure, even if a result was produced.
     */
    private Exception mBackgroundException;

    /**
     * Creates a new async task superclass instance.
     * 
     * @param context
     *            the current context
     */
    public ErrorHandlingAsyncTask(final Context context) {
        mContext = context;
    }

    public ErrorHandlingAsyncTask(final Context context, final FragmentActivity fragmentActivity) {
        mContext = context;
        mFragmentActivity = fragmentActivity;
    }

    public ErrorHandlingAsyncTask(final Context context, final ViewGroup viewGroup) {
        mContext = context;
        mViewGroup = viewGroup;
    }

    public ErrorHandlingAsyncTask(final Context context, final FragmentActivity fragmentActivity, final ViewGroup viewGroup) {
        mContext = context;
        mFragmentActivity = fragmentActivity;
        mViewGroup = viewGroup;
    }

    @Override
    protected final Result doInBackground(final Params... params) {
        // Any exception from the subclass is kept instead of thrown, so the outcome is always
        // routed through onPostExecute.
        try {
            return doInBackgroundAndCatchError(params);
        } catch (Exception e) {
            mBackgroundException = e;
        }

        // Failed runs always reach the handlers below with a null result.
        return null;
    }

    @Override
    protected final void onPostExecute(final Result result) {
        // A null result with no stored exception still counts as success and goes to
        // onPostExecuteSuccess.
        if (mBackgroundException == null) {
            onPostExecuteSuccess(result);
        } else if (mBackgroundException instanceof ResourceAccessException) {
            // Resource access failures are treated like a lost session: the token is cleared and
            // the user returns to login without any dialog.
            AccessControlUtil.clearAuthTokenAndReturnToLoginScreen(mContext);
        } else if (mBackgroundException instanceof HttpStatusCodeException) {
            HttpStatusCodeException statusCodeException = (HttpStatusCodeException) mBackgroundException;
            // 403 goes to the forbidden handler, 401 goes to login, and any other status goes to
            // the generic error handler.
            if (statusCodeException.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
                Log.i(getClass().getName(), "User does not have permission to access this endpoint.",
                        mBackgroundException);
                onPostExecuteForbidden(result, mBackgroundException);
            } else if (statusCodeException.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                AccessControlUtil.clearAuthTokenAndReturnToLoginScreen(mContext);
            } else {
                onPostExecuteError(result, mBackgroundException);
            }
        } else {
            // Every other exception lands here, including runtime errors thrown by subclass code,
            // not only network failures.
            Log.i(getClass().getName(), "Unable to contact server.", mBackgroundException);
            onPostExecuteError(result, mBackgroundException);
        }
    }

    /**
     * Can use if you want your own handling for post execute
     */
    protected void onPostExecuteSuccess(final Result result) {

    }

    /**
     * Change the layout to display a simple header for the 403 forbidden access error.
     */
    protected void onPostExecuteForbidden(final Result result, final Exception exception) {
        if (mViewGroup != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            int white = mContext.getResources().getColor(android.R.color.white);

            TextView forbiddenHeader = new TextView(mViewGroup.getContext());
            forbiddenHeader.setLayoutParams(layoutParams);
            forbiddenHeader.setGravity(Gravity.CENTER);
            forbiddenHeader.setText(R.string.error_403);
            forbiddenHeader.setBackgroundColor(white);
            // Existing children are removed first so the 403 header is the only child and fills
            // the container.
            mViewGroup.removeAllViews();
            mViewGroup.addView(forbiddenHeader);
        }
    }

    /**
     * Override if you want your own handling for post execute error
     */
    protected void onPostExecuteError(final Result result, final Exception exception) {
        // The layout is cleared whenever a container was given, whether or not a dialog follows.
        if (mViewGroup != null) {
            mViewGroup.removeAllViews();
        }
        if (mFragmentActivity != null) {
            ErrorMessageDialog dialog = new ErrorMessageDialog(R.string.error_title, R.string.error_other);
            // The class name doubles as the fragment tag.
            dialog.show(mFragmentActivity.getSupportFragmentManager(), getClass().getName());
        }
    }

    /**
     * <p>
     * Override this method to perform a computation on a background thread. The specified parameters are the parameters
     * passed to {@link #execute(Object[])} by the caller of this task.
     * </p>
     * <p>
     * This method can call {@link #publishProgress} to publish updates on the UI thread.
     * </p>
     * 
     * @param params
     *            The parameters of the task.
     * @return A result, defined by the subclass of this task.
     * 
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #publishProgress
     */
    protected abstract Result doInBackgroundAndCatchError(Params... params);

}
