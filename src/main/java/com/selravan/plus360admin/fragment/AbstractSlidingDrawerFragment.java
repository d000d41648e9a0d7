/*
 * Base fragment that holds weak references to background tasks its subclasses register and cancels
 * the unfinished ones when it detaches. It also offers helpers to read a text field in the host
 * activity and to check for a camera.
 */
package com.selravan.plus360admin.fragment;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.Editable;
import android.util.Log;
import android.widget.EditText;

import com.zalbenix.android.ioc.DependencyInjectingFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class AbstractSlidingDrawerFragment extends DependencyInjectingFragment {
    private Collection<WeakReference<AsyncTask<?, ?, ?>>> registeredTasks = new ArrayList<WeakReference<AsyncTask<?, ?, ?>>>();

    @Override
    public void onDetach() {
        // Cancels, with interruption allowed, every still-referenced task that has not finished,
        // before the superclass detaches. Collected or finished tasks are skipped, and entries are
        // never removed from the list.
        for(WeakReference<AsyncTask<?, ?, ?>> taskRef : registeredTasks){
            AsyncTask<?, ?, ?> asyncTask = taskRef.get();
            if(asyncTask != null && !asyncTask.getStatus().equals(AsyncTask.Status.FINISHED)){
                asyncTask.cancel(true);
            }
        }
        super.onDetach();
    }

    protected void registerTask(AsyncTask<?, ?, ?> task){
        WeakReference<AsyncTask<?, ?, ?>> ref = new WeakReference<AsyncTask<?, ?, ?>>(task);
        registeredTasks.add(ref);
    }

    /**
     * Returns an empty string when there is no activity, no view with that id, or no editable
     * text; a view that is not an EditText makes the cast throw.
     */
    protected String getFieldValue(int fieldId){
        Activity act = getActivity();
        if(act != null){
            EditText field = (EditText) act.findViewById(fieldId);
            if (field != null) {
                Editable editable = field.getEditableText();
                if (editable != null) {
                    return editable.toString();
                }
            }
        }
        return "";
    }

    /**
     * Reports true if either a back or a front camera is present. Any runtime exception, such as
     * having no activity, is logged and reported as no camera.
     */
    protected boolean hasCamera(){
        try {
            PackageManager pm = getActivity().getApplicationContext().getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        } catch (RuntimeException runtimeException) {
            Log.e("Camera", "Error opening camera, hardware doesn't exist.");
        }
        return false;
    }
}
