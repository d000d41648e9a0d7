/*
 * Edits an existing note and lets the user attach camera photos to it. The caller supplies the
 * note's values in the fragment arguments under the EDITNOTE_ keys. onCreateView inflates the
 * layout, looks up the views and fills them from those arguments. The type code, date-time, list
 * position, publish flag and creator are held in fields and copied unchanged into the Note that
 * onUpdateClick builds. onPhotoClick appends a photo URI before the camera starts,
 * onSaveInstanceState and onCreate carry the URIs across recreation, and onActivityResult removes
 * a URI whose capture fails or cannot be decoded. The host activity gets the result through
 * OnNoteUpdateListener, which onAttach binds.
 */
package com.selravan.plus360admin.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.activity.StudentDetailsActivity;
import com.selravan.plus360admin.facade.AccessControlFacade;
import com.selravan.plus360admin.model.dto.Note;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.selravan.plus360admin.util.BitmapHelper;
import com.selravan.plus360admin.util.KeyboardHelper;
import com.zalbenix.android.ioc.annotation.Autowired;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class EditDetailedNoteFragment extends AbstractSlidingDrawerFragment {
    /**
     * Argument keys the caller fills before the view is created; a key left out reads back as
     * null, false or 0 in populateFieldsWithBundledData, and that value goes into the updated
     * Note.
     */
    public static final String EDITNOTE_TYPE = "com.selravan.plus360admin.activity.Fragment_EDITNOTE_TYPE";
    public static final String EDITNOTE_TYPECODE = "com.selravan.plus360admin.activity.Fragment_EDITNOTE_TYPECODE";
    public static final String EDITNOTE_SENSITIVE = "com.selravan.plus360admin.activity.Fragment_EDITNOTE_SENSITIVE";
    public static final String EDITNOTE_PRIVATE = "com.selravan.plus360admin.activity.Fragment_EDITNOTE_PRIVATE";
    public static final String EDITNOTE_NOTES = "com.selravan.plus360admin.activity.Fragment_EDITNOTE_NOTES";
    public static final String EDITNOTE_POSITION = "com.selravan.plus360admin.activity.Fragment_EDITNOTE_POSITION";
    public static final String EDITNOTE_DATETIME = "com.selravan.plus360admin.activity.Fragment_EDITNOTE_DATETIME";
    public static final String EDITNOTE_PUBTOWEB = "com.selravan.plus360admin.activity.Fragment_EDITNOTE_PUBTOWEB";
    public static final String EDITNOTE_CREATOR = "com.selravan.plus360admin.activity.Fragment_EDITNOTE_CREATOR";
    /**
     * Key for the photo URI list in this fragment's own saved instance state, written in
     * onSaveInstanceState and read in onCreate.
     */
    private static final String NOTE_URI_ARRAY_BUNDLE = "com.selravan.plus360admin.fragment.NewNoteFragment_NOTE_URI_ARRAY_BUNDLE";
    private TextView tvNoteType;
    private ToggleButton tbNoteIsSensitive;
    private ToggleButton tbNoteIsPrivate;
    private EditText etNotes;
    private Button btnUpdate;
    private Button btnCancel;
    /**
     * Bound in onAttach to the host activity, which must implement OnNoteUpdateListener.
     */
    private OnNoteUpdateListener noteUpdatedCallback;
    /**
     * Values the form does not show: they come from the arguments and go back unchanged into the
     * Note, while notePosition tells the listener which list entry the update belongs to.
     */
    private String noteTypeCode;
    private String noteDateTime;
    private int notePosition;
    private boolean notePubToWeb;
    private String noteCreator;
    private ImageButton ibPhoto;

    @Autowired
    private AccessControlFacade accessControlFacade;

    /**
     * Output URIs of the camera requests, in the order they were started. The last entry is the
     * file the most recent capture writes to, and onActivityResult depends on that. Synchronized,
     * because a photo that cannot be read is removed on the decode task's background thread.
     */
    private List<Uri> notePhotoUriList = Collections.synchronizedList(new ArrayList<Uri>());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring the saved URIs means a capture started before the fragment was recreated still
        // finds its file as the last list entry when the result arrives.
        if (savedInstanceState != null
                && savedInstanceState
                .getParcelableArray(NOTE_URI_ARRAY_BUNDLE) != null) {
            Parcelable[] arr = savedInstanceState
                    .getParcelableArray(NOTE_URI_ARRAY_BUNDLE);
            for (int i = 0; i < arr.length; i++) {
                notePhotoUriList.add((Uri) arr[i]);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A Bundle stores Parcelable arrays, so the list is copied into a Uri array; an empty list
        // saves an empty array, which onCreate restores as no entries.
        Uri[] arrUri = new Uri[notePhotoUriList.size()];
        outState.putParcelableArray(NOTE_URI_ARRAY_BUNDLE,
                notePhotoUriList.toArray(arrUri));
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View editNoteView = inflater.inflate(R.layout.activity_studentdetails_edit_note, container, false);

        // The views must be looked up before they can be filled, so initializeFields runs first;
        // getArguments must not be null here.
        initializeFields(editNoteView);
        populateFieldsWithBundledData(getArguments());

        return editNoteView;
    }

    private void populateFieldsWithBundledData(Bundle args) {
        tvNoteType.setText(args.getString(EDITNOTE_TYPE));
        tbNoteIsSensitive.setChecked(args.getBoolean(EDITNOTE_SENSITIVE));
        tbNoteIsPrivate.setChecked(args.getBoolean(EDITNOTE_PRIVATE));
        etNotes.setText(args.getString(EDITNOTE_NOTES));

        noteTypeCode = args.getString(EDITNOTE_TYPECODE);
        noteDateTime = args.getString(EDITNOTE_DATETIME);
        notePosition = args.getInt(EDITNOTE_POSITION);

        notePubToWeb = args.getBoolean(EDITNOTE_PUBTOWEB);
        noteCreator = args.getString(EDITNOTE_CREATOR);
    }

    private void initializeFields(View editNoteView) {
        tvNoteType = (TextView) editNoteView.findViewById(R.id.studentdetails_edittext_type);

        tbNoteIsSensitive = (ToggleButton) editNoteView.findViewById(R.id.studentdetails_toggle_sensitive);
        // Each flag toggle stays visible but is disabled when the user lacks read/write permission
        // for its access code, so the value from the arguments cannot be changed.
        if (!accessControlFacade.hasReadWritePermission("REG-PRIVATE-FLDNOTE")) {
            tbNoteIsSensitive.setEnabled(false);
        }

        tbNoteIsPrivate = (ToggleButton) editNoteView.findViewById(R.id.studentdetails_toggle_private);
        if (!accessControlFacade.hasReadWritePermission("REG-PRIVATE-FLDPRIVATE")) {
            tbNoteIsPrivate.setEnabled(false);
        }
        etNotes = (EditText) editNoteView.findViewById(R.id.studentdetails_edittext_note);
        btnUpdate = (Button) editNoteView.findViewById(R.id.studentdetails_button_update);
        btnUpdate.setOnClickListener(onUpdateClick);
        btnCancel = (Button) editNoteView.findViewById(R.id.studentdetails_button_cancel);
        btnCancel.setOnClickListener(onCancelClick);

        ibPhoto = (ImageButton) editNoteView
                .findViewById(R.id.studentdetails_editnote_picture);
        // When hasCamera reports no camera, the photo button is removed from its parent layout, so
        // onPhotoClick can never run.
        if (hasCamera()) {
            ibPhoto.setOnClickListener(onPhotoClick);
        } else {
            ((ViewManager) ibPhoto.getParent()).removeView(ibPhoto);
        }
    }

    public OnClickListener onCancelClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyboardHelper.dismissSoftKeyboard(getActivity());
            // A single pop leaves the note unchanged, and the listener is never told about photos
            // taken so far.
            getParentFragmentManager().popBackStack();
        }
    };

    public OnClickListener onUpdateClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyboardHelper.dismissSoftKeyboard(getActivity());
            String note = etNotes.getText().toString();
            // Only an empty note is rejected; text made only of spaces has a length above zero and
            // passes.
            if (note != null && note.length() > 0) {
                // create a new Note object and pass it back to main activity so
                //   the new note will automatically display in update in our list
                Note n = new Note();
                n.setNote(note);
                // Toggle states are stored as the strings Y and N, the same form used for the
                // publish flag below.
                n.setPrivate(tbNoteIsPrivate.isChecked() ? "Y" : "N");
                n.setSensitive(tbNoteIsSensitive.isChecked() ? "Y" : "N");
                n.setNoteTypeDesc(tvNoteType.getText().toString());
                n.setNoteTypeCode(noteTypeCode);
                n.setNoteDateTime(noteDateTime);
                n.setEnteredBy(noteCreator);
                n.setPubToWeb(notePubToWeb ? "Y" : "N");

                // The listener receives this fragment's own synchronized photo list, not a copy.
                EditDetailedNoteFragment.this.noteUpdatedCallback.onNoteUpdated(n, notePosition, notePhotoUriList);
                // Two back-stack entries are popped here, against one in onCancelClick.
                getParentFragmentManager().popBackStack();
                getParentFragmentManager().popBackStack();
            } else {
                showErrorDialog(getResources().getString(R.string.studentdetails_dialog_error_missingnote));
            }
        }
    };

    public OnClickListener onPhotoClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            KeyboardHelper.dismissSoftKeyboard(getActivity());
            // create parameters for Intent with filename
            String imgFileName = new SimpleDateFormat("yyyyMMddHHmmss",
                    Locale.US).format(new Date());

            File rootFolder = getActivity()
                    .getExternalFilesDir(
                            Environment.DIRECTORY_PICTURES);

            // Photos go in a notes subfolder of the app's external pictures directory, which is
            // created on first use.
            File notesParentFolder = new File(rootFolder.getAbsolutePath()
                    + File.separator + "notes");
            if (!notesParentFolder.exists()) {
                notesParentFolder.mkdirs();
            }
            // This plain file URI is the one kept in notePhotoUriList and later decoded; the
            // camera sees only the content URI built from the same path.
            Uri outputFileUri = Uri.fromFile(new File(notesParentFolder
                    .getPath()
                    + File.separator
                    + imgFileName
                    + ".jpg"));

            // The authority, which is the package name plus .fileprovider, must match a
            // FileProvider declared for the app, or getUriForFile throws.
            Intent takePictureIntent = new Intent();
            takePictureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera gets a content URI for the file; a file URI may not leave the app.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(),
                    getActivity().getPackageName() + ".fileprovider", new File(outputFileUri.getPath())));
            // add Uri to list so note can save the list before photo is processed.
            notePhotoUriList.add(outputFileUri);
            // The result comes back to onActivityResult under this request code, and both branches
            // there test for it.
            startActivityForResult(takePictureIntent, StudentDetailsActivity.NOTE_CAMERA_REQUEST_CODE);
        }

    };


    /**
     * Shows a one-button alert titled with the edit error string; the confirm button has no
     * listener, so it only closes the dialog.
     */
    private void showErrorDialog(String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle(
                        getResources().getString(
                                R.string.studentdetails_dialog_edit_error))
                .setMessage(message)
                .setPositiveButton(
                        getResources().getString(
                                R.string.common_button_confirm), null).show();
    }

    /*
     * Interface
     * 			StudentDetailsActivity must implement this in order to use it
     */
    public interface OnNoteUpdateListener {
        /**
         * Receives the rebuilt note, the position read from the arguments, and every photo URI
         * still in the list.
         */
        void onNoteUpdated(Note n, int position, List<Uri> photos);
    }

    // Override so we have a way to communicate with our Activity
    // saved callback will be used to pass data to activity
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails for a host that does not implement the listener; the exception is
            // thrown again with the host's toString in its message.
            noteUpdatedCallback = (OnNoteUpdateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " StudentDetailsActivity must implement OnNoteUpdateListener");
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {

        /**
         * CAPTURE IMAGE
         */
        if (requestCode == StudentDetailsActivity.NOTE_CAMERA_REQUEST_CODE
                && resultCode == Activity.RESULT_OK) {

            // A new image slot is added on the main thread before decoding, so the background step
            // can read that slot's height as the target size.
            registerTask(new ErrorHandlingAsyncTask<Void, Void, Bitmap>(getActivity()) {

                ViewGroup notePhotoContainer;

                ImageView notePhoto;

                @Override
                protected void onPreExecute() {
                    // inflate new view
                    notePhotoContainer = (ViewGroup) EditDetailedNoteFragment.this.getActivity().findViewById(R.id.studentdetails_editnote_photo_container);
                    // With the container as root, inflation appends the image layout to it and
                    // returns the container itself, so the new view is the container's last child.
                    View.inflate(EditDetailedNoteFragment.this.getActivity(), R.layout.studentdetails_note_image, notePhotoContainer);
                    // cheap to find, since child was just added
                    notePhoto = (ImageView) notePhotoContainer.getChildAt(notePhotoContainer.getChildCount() - 1);
                }

                @Override
                protected Bitmap doInBackgroundAndCatchError(Void... params) {
                    // Takes the last URI, the one onPhotoClick added for this capture; for
                    // example, after two captures the list holds two URIs and index 1 is decoded.
                    Uri uri = notePhotoUriList.get(notePhotoUriList.size() - 1);
                    try {
                        BitmapHelper bitmapHelper = new BitmapHelper(EditDetailedNoteFragment.this.getActivity());
                        // The bitmap is loaded to fit the layout height of the slot just inflated.
                        return bitmapHelper.loadBitmapFromUri(uri, notePhoto.getLayoutParams().height, 0);
                    } catch (IOException e) {
                        // An unreadable photo is dropped from the list so it is not reported to
                        // the listener, and the null result tells onPostExecuteSuccess that
                        // decoding failed.
                        notePhotoUriList.remove(uri);
                        return null;
                    }
                }

                @Override
                protected void onPostExecuteSuccess(Bitmap photo) {
                    // A null bitmap means the file could not be read, and a short toast reports
                    // this instead of showing an image.
                    if (photo != null) {
                        notePhoto.setImageBitmap(photo);
                    } else {
                        Toast.makeText(EditDetailedNoteFragment.this.getActivity(), R.string.note_photo_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute());
        } else if (requestCode == StudentDetailsActivity.NOTE_CAMERA_REQUEST_CODE) {
            // The capture was cancelled or failed, so the URI added by onPhotoClick is dropped.
            notePhotoUriList.remove(notePhotoUriList.size() - 1);
        }
    }
}
