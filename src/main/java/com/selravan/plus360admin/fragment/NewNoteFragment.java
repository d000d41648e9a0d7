/*
 * Builds a new note from a type chosen in a spinner, the note text, private and sensitive toggles
 * and optional camera photos, then hands it to the host activity through OnNoteCreatedListener.
 * onCreate restores saved photo URIs and loads the cached note types into two parallel arrays,
 * each with a blank entry at index 0. The spinner shows the labels, and onSubmitClick reads the
 * code at the same position. onPhotoClick records a URI and starts the camera, and
 * onActivityResult decodes the newest URI into a new image slot or removes it from the list.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.activity.StudentDetailsActivity;
import com.selravan.plus360admin.dao.CacheDao;
import com.selravan.plus360admin.facade.AccessControlFacade;
import com.selravan.plus360admin.model.ListItem;
import com.selravan.plus360admin.model.dto.Note;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.selravan.plus360admin.util.BitmapHelper;
import com.selravan.plus360admin.util.KeyboardHelper;
import com.zalbenix.android.ioc.annotation.Autowired;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.springframework.util.StringUtils;

@SuppressWarnings("WeakerAccess")
public class NewNoteFragment extends AbstractSlidingDrawerFragment {

    /**
     * Key for the photo URI list in this fragment's saved instance state.
     */
    private static final String NOTE_URI_ARRAY_BUNDLE = "com.selravan.plus360admin.fragment.NewNoteFragment_NOTE_URI_ARRAY_BUNDLE";
    private Spinner sprNoteType;
    private ToggleButton tbIsPrivate;
    private ToggleButton tbIsSensitive;
    private EditText etNote;
    private Button btnSubmit;
    private Button btnCancel;
    private ImageButton ibPhoto;
    private OnNoteCreatedListener onNoteCreatedCallback;
    /**
     * Parallel arrays filled by loadNoteTypes: one index gives a type's label and its code, and
     * index 0 is the blank choice the spinner starts on.
     */
    private String[] noteTypeLabels;
    private String[] noteTypeCodes;

    @Autowired
    private AccessControlFacade accessControlFacade;
    @Autowired
    private CacheDao cacheDao;

    /**
     * Synchronized, because a photo that cannot be read is removed on the decode task's
     * background thread.
     */
    private List<Uri> notePhotoUriList = Collections.synchronizedList(new ArrayList<Uri>());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // restore photo uris list for capture dialog
        if (savedInstanceState != null
                && savedInstanceState
                .getParcelableArray(NOTE_URI_ARRAY_BUNDLE) != null) {
            Parcelable[] arr = savedInstanceState
                    .getParcelableArray(NOTE_URI_ARRAY_BUNDLE);
            for (int i = 0; i < arr.length; i++) {
                notePhotoUriList.add((Uri) arr[i]);
            }
        }
        // Types are loaded here, before onCreateView builds the spinner adapter from
        // noteTypeLabels, so the arrays already exist when the view is made.
        loadNoteTypes();
    }

    private void loadNoteTypes() {
        Collection<ListItem> noteTypes = cacheDao.getNoteTypes();
        // Each array has one more slot than there are types, to hold the blank first entry; for
        // example, three cached types give arrays of length four, filled at indices 1 to 3 in the
        // collection's iteration order.
        noteTypeLabels = new String[noteTypes.size() + 1];
        noteTypeLabels[0] = "";
        noteTypeCodes = new String[noteTypes.size() + 1];
        noteTypeCodes[0] = "";

        int i = 1;
        for (ListItem type : noteTypes) {
            // A missing description falls back to the code and a missing code to the description,
            // so an item that has only one of them still gets both a label and a code.
            noteTypeLabels[i] = type.getDesc() != null ? type.getDesc() : type.getCode();
            noteTypeCodes[i] = type.getCode() != null ? type.getCode() : type.getDesc();
            i++;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A Bundle stores Parcelable arrays, so the list is copied into a Uri array; an empty list
        // saves an empty array.
        Uri[] arrUri = new Uri[notePhotoUriList.size()];
        outState.putParcelableArray(NOTE_URI_ARRAY_BUNDLE,
                notePhotoUriList.toArray(arrUri));
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View newNoteView = inflater.inflate(R.layout.activity_studentdetails_add_note, container, false);

        // No arguments are read, so the form starts empty apart from the spinner entries.
        initializeFields(newNoteView);

        return newNoteView;
    }

    private void initializeFields(View newNoteView) {
        sprNoteType = (Spinner) newNoteView.findViewById(R.id.studentdetails_addnote_spinner_type);
        tbIsPrivate = (ToggleButton) newNoteView.findViewById(R.id.studentdetails_addnote_toggle_private);
        tbIsSensitive = (ToggleButton) newNoteView.findViewById(R.id.studentdetails_addnote_toggle_sensitive);
        // Each flag toggle stays visible but is disabled when the user lacks read/write permission
        // for its access code, which keeps it at its default state.
        if (!accessControlFacade
                .hasReadWritePermission("REG-PRIVATE-FLDNOTE")) {
            tbIsSensitive.setEnabled(false);
        }
        if (!accessControlFacade
                .hasReadWritePermission("REG-PRIVATE-FLDPRIVATE")) {
            tbIsPrivate.setEnabled(false);
        }
        etNote = (EditText) newNoteView.findViewById(R.id.studentdetails_addnote_edittext_note);

        btnSubmit = (Button) newNoteView.findViewById(R.id.studentdetails_addnote_button_submit);
        btnCancel = (Button) newNoteView.findViewById(R.id.studentdetails_addnote_button_cancel);

        ibPhoto = (ImageButton) newNoteView
                .findViewById(R.id.studentdetails_addnote_picture);
        // The adapter needs noteTypeLabels from onCreate; the photo button is removed from its
        // parent when hasCamera reports no camera.
        populateNoteTypeSpinner(sprNoteType);
        if (hasCamera()) {
            ibPhoto.setOnClickListener(onPhotoClick);
        } else {
            ((ViewManager) ibPhoto.getParent()).removeView(ibPhoto);
        }

        btnSubmit.setOnClickListener(onSubmitClick);
        btnCancel.setOnClickListener(onCancelClick);
    }

    private void populateNoteTypeSpinner(Spinner spinner) {
        // The adapter shows the labels in array order, so a selected spinner position indexes
        // noteTypeLabels and noteTypeCodes alike.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_item,
                noteTypeLabels);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
    }

    public OnClickListener onCancelClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyboardHelper.dismissSoftKeyboard(getActivity());
            // A single pop discards the note, and the listener is never told about photos taken so
            // far.
            getParentFragmentManager().popBackStack();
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
            Uri outputFileUri = Uri.fromFile(new File(notesParentFolder
                    .getPath()
                    + File.separator
                    + imgFileName
                    + ".jpg"));

            // The file URI is the one stored and decoded later; the camera gets a content URI
            // whose authority, the package name plus .fileprovider, must match a declared
            // FileProvider.
            Intent takePictureIntent = new Intent();
            takePictureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera gets a content URI for the file; a file URI may not leave the app.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(),
                    getActivity().getPackageName() + ".fileprovider", new File(outputFileUri.getPath())));
            // add Uri to list so note can save the list before photo is processed.
            notePhotoUriList.add(outputFileUri);
            // The result comes back to onActivityResult under this request code.
            startActivityForResult(takePictureIntent, StudentDetailsActivity.NOTE_CAMERA_REQUEST_CODE);
        }

    };

    public OnClickListener onSubmitClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyboardHelper.dismissSoftKeyboard(getActivity());
            String note = etNote.getText().toString();
            // With the blank entry at position 0 selected, typeCode is the empty string and the
            // type check below fails.
            String typeCode = noteTypeCodes[sprNoteType.getSelectedItemPosition()];
            String type = noteTypeLabels[sprNoteType.getSelectedItemPosition()];
            // StringUtils.hasText is false for null, empty or whitespace-only text, so a note of
            // spaces alone is rejected; the note is checked before the type, so only one error
            // shows at a time.
            if (!StringUtils.hasText(note)) {
                showErrorDialog(getResources().getString(R.string.studentdetails_dialog_error_missingnote));
            } else if (!StringUtils.hasText(typeCode)) {
                showErrorDialog(getResources().getString(
                        R.string.studentdetails_dialog_error_missingtype));
            } else {
                // create a new Note object and pass it back to main activity so
                //   the new note will automatically display in update in our list
                Note n = new Note();
                n.setNoteTypeDesc(type);
                n.setNoteTypeCode(typeCode);
                n.setNote(note);
                n.setPrivate(tbIsPrivate.isChecked() ? "Y" : "N");
                n.setSensitive(tbIsSensitive.isChecked() ? "Y" : "N");
                // New notes created here are always marked for publishing to the web, since the
                // form has no control for it.
                n.setPubToWeb("Y");
                // The listener receives this fragment's own synchronized photo list, not a copy;
                // one back-stack entry is popped afterwards.
                onNoteCreatedCallback.onNoteCreated(n, notePhotoUriList);
                getParentFragmentManager().popBackStack();
            }
        }
    };

    /**
     * Shows a one-button alert titled with the add error string; the confirm button has no
     * listener, so it only closes the dialog.
     */
    private void showErrorDialog(String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.studentdetails_dialog_add_error))
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.common_button_confirm), null)
                .show();
    }

    public interface OnNoteCreatedListener {
        /**
         * Receives the new note and every photo URI still in the list.
         */
        void onNoteCreated(Note n, List<Uri> photos);
    }

    // Override so we have a way to communicate with our Activity
    // saved callback will be used to pass data to activity
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails for a host that does not implement the listener; the exception is
            // thrown again with the host's toString in its message.
            onNoteCreatedCallback = (OnNoteCreatedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " StudentDetailsActivity must implement OnNoteCreatedListener");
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
                    notePhotoContainer = (ViewGroup) NewNoteFragment.this.getActivity().findViewById(R.id.studentdetails_newnote_photo_container);
                    // With the container as root, inflation appends the image layout and returns
                    // the container, so the new view is its last child.
                    View.inflate(NewNoteFragment.this.getActivity(), R.layout.studentdetails_note_image, notePhotoContainer);
                    // cheap to find, since child was just added
                    notePhoto = (ImageView) notePhotoContainer.getChildAt(notePhotoContainer.getChildCount() - 1);
                }

                @Override
                protected Bitmap doInBackgroundAndCatchError(Void... params) {
                    // Takes the last URI, the one onPhotoClick added for this capture; for
                    // example, after three captures index 2 is decoded.
                    Uri uri = notePhotoUriList.get(notePhotoUriList.size() - 1);
                    try {
                        BitmapHelper bitmapHelper = new BitmapHelper(NewNoteFragment.this.getActivity());
                        return bitmapHelper.loadBitmapFromUri(uri, notePhoto.getLayoutParams().height, 0);
                    } catch (IOException e) {
                        // An unreadable photo is dropped from the list so it is not reported to
                        // the listener, and null signals the failure to onPostExecuteSuccess.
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
                        Toast.makeText(NewNoteFragment.this.getActivity(), R.string.note_photo_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute());
        } else if (requestCode == StudentDetailsActivity.NOTE_CAMERA_REQUEST_CODE) {
            // The capture was cancelled or failed, so the URI added by onPhotoClick is dropped.
            notePhotoUriList.remove(notePhotoUriList.size() - 1);
        }
    }
}
