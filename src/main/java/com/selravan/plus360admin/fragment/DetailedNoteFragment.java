/*
 * Shows one student note in detail and lets the signed-in user edit or delete it when their
 * permissions allow. initializeFields finds the views and uses the bundle's creator, sensitive and
 * private values, together with read-write checks on the injected AccessControlFacade, to either
 * wire or hide Edit and Delete. populateFieldsWithBundledData then fills the texts, keeps the type
 * code, date-time, position and pub-to-web flag in fields, and loads any photos. Edit rebuilds a
 * bundle from the shown texts and those fields and adds EditDetailedNoteFragment over this one on
 * the back stack. Delete asks for confirmation, reports to the host through OnNoteDeletedListener
 * and pops back.
 */
package com.selravan.plus360admin.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.facade.AccessControlFacade;
import com.selravan.plus360admin.ui.TimeView;
import com.selravan.plus360admin.util.BitmapHelper;
import com.selravan.plus360admin.util.DateHelper;
import com.selravan.plus360admin.util.PreferenceHelper;
import com.zalbenix.android.ioc.DependencyInjectingFragment;
import com.zalbenix.android.ioc.annotation.Autowired;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DetailedNoteFragment extends DependencyInjectingFragment
{
	/**
	 * Argument keys: the bundle given to this fragment must use these keys, with the photo paths
	 * as a string ArrayList, the position as an int and pub-to-web as a boolean.
	 */
	public static final String NOTE_TIME_DETAILED_ITEM = "com.selravan.plus360admin.activity.Fragment_NOTE_TIME_DETAILED_ITEM";
	public static final String NOTE_DATETIME_DETAILED_ITEM = "com.selravan.plus360admin.activity.Fragment_NOTE_DATETIME_DETAILED_ITEM";
	public static final String NOTE_PUBTOWEB_DETAILED_ITEM = "com.selravan.plus360admin.activity.Fragment_NOTE_PUBTOWEB_DETAILED_ITEM";
	public static final String NOTE_PRIVATE_DETAILED_ITEM = "com.selravan.plus360admin.activity.Fragment_NOTE_PRIVATE_DETAILED_ITEM";
	public static final String NOTE_SENSITIVE_DETAILED_ITEM = "com.selravan.plus360admin.activity.Fragment_NOTE_SENSITIVE_DETAILED_ITEM";
	public static final String NOTE_CREATOR_DETAILED_ITEM = "com.selravan.plus360admin.activity.Fragment_NOTE_CREATOR_DETAILED_ITEM";
	public static final String NOTE_SUMMARY_DETAILED_ITEM = "com.selravan.plus360admin.activity.Fragment_NOTE_SUMMARY_DETAILED_ITEM";
	public static final String NOTE_TYPE_DETAILED_ITEM = "com.selravan.plus360admin.activity.Fragment_NOTE_TYPE_DETAILED_ITEM";
	public static final String NOTE_TYPECODE_DETAILED_ITEM = "com.selravan.plus360admin.activity.Fragment_NOTE_TYPECODE_DETAILED_ITEM";
	public static final String NOTE_DATE_DETAILED_ITEM = "com.selravan.plus360admin.activity.Fragment_NOTE_DATE_DETAILED_ITEM";
	public static final String NOTE_PHOTOPATHS_ITEM = "com.selravan.plus360admin.activity.Fragment_NOTE_PHOTOPATHS_ITEM";
	public static final String NOTE_POSITION = "com.selravan.plus360admin.activity.Fragment_NOTE_POSITION";
	
	/**
	 * Parses the value under NOTE_TIME_DETAILED_ITEM on a 12-hour clock with an AM/PM marker;
	 * Locale.US keeps the marker and digits independent of the device locale.
	 */
	private static final SimpleDateFormat noteDateTimeStorageFormat = new SimpleDateFormat("MM-dd-yyy hh:mm:ss aa", Locale.US);
	/**
	 * Set from the host activity in onAttach and used only when a deletion is confirmed.
	 */
	private OnNoteDeletedListener onNoteDeletedCallback;
	/**
	 * These values are not shown in any view but must be handed on to the edit screen and to the
	 * delete callback, so they are kept as fields.
	 */
	private String noteTypeCode;
	private String noteDateTime;
	private boolean notePubToWeb;
	private int notePosition;
	private TextView tvDate, tvNote, tvCreator, tvPrivate, tvSensitive, tvType, tvNotePhotoHeader;
	private TimeView tvTime;
	private ViewGroup vgNotePhotos;
	private HorizontalScrollView hsvNotePhotoScroller;
	/**
	 * Marked for injection; initializeFields queries it during onCreateView, so it must be set by
	 * then.
	 */
	@Autowired
	private AccessControlFacade accessControlFacade;
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView (inflater, container, savedInstanceState);
		View rootView = inflater.inflate (R.layout.activity_studentdetails_note_detail, container, false);

		initializeFields (rootView);
		populateFieldsWithBundledData (getArguments ());

		return rootView;
	}
	
	private void initializeFields (View rootView)
	{
		tvDate = (TextView) rootView.findViewById (R.id.studentdetails_detailed_notedate);
		tvTime = (TimeView) rootView.findViewById (R.id.studentdetails_detailed_notetime);
		tvNote = (TextView) rootView.findViewById (R.id.studentdetails_detailed_notesummary);
		tvCreator = (TextView) rootView.findViewById (R.id.studentdetails_detailed_notecreator);
		tvType = (TextView) rootView.findViewById (R.id.studentdetails_detailed_notetype);
		tvPrivate = (TextView) rootView.findViewById (R.id.studentdetails_detailed_private);
		tvSensitive = (TextView) rootView.findViewById (R.id.studentdetails_detailed_sensitive);
		tvNotePhotoHeader = (TextView) rootView.findViewById (R.id.studentdetails_detailed_notephotoheader);
		// Stays hidden unless createNotePhotos finds at least one photo path.
		tvNotePhotoHeader.setVisibility (View.INVISIBLE);
		vgNotePhotos = (ViewGroup) rootView.findViewById (R.id.studentdetails_detailednote_photo_container);
		hsvNotePhotoScroller = (HorizontalScrollView) rootView.findViewById (R.id.studentdetails_detailed_note_scroller);		
		
		Button btnBack = (Button) rootView.findViewById (R.id.studentdetails_detailed_note_back);
		btnBack.setOnClickListener (onBackClicked);
		
		// The same arguments are read again in populateFieldsWithBundledData; here they are needed
		// only for the permission decision.
		Bundle bundledData = getArguments ();
		
		Button btnEdit = (Button) rootView.findViewById (R.id.studentdetails_detailed_note_edit);
		Button btnDelete = (Button) rootView.findViewById (R.id.studentdetails_detailed_note_delete);
		// A missing value counts as not sensitive; only a case-insensitive "sensitive" (or
		// "private" on the next line) sets the flag.
		Boolean isSensitiveNote = (bundledData.getString (NOTE_SENSITIVE_DETAILED_ITEM) == null) ? false : bundledData.getString (NOTE_SENSITIVE_DETAILED_ITEM).equalsIgnoreCase ("sensitive");
		Boolean isPrivateNote = (bundledData.getString (NOTE_PRIVATE_DETAILED_ITEM) == null) ? false : bundledData.getString (NOTE_PRIVATE_DETAILED_ITEM).equalsIgnoreCase ("private");
		
		// The base right is always required: REG-MAINT-NOTES for the user's own note and
		// REG-MAINT-OTHERNOTE for anyone else's. A sensitive note also needs REG-PRIVATE-FLDNOTE,
		// and a private note also needs REG-PRIVATE-FLDPRIVATE. For example, an own note that is
		// sensitive but not private needs REG-MAINT-NOTES and REG-PRIVATE-FLDNOTE. Authorship is
		// decided by comparing the creator with the saved username, ignoring case, so
		// NOTE_CREATOR_DETAILED_ITEM must be present.
		boolean mayModifyNote; 
		
		// The signed-in user may modify own notes with read-write access to "REG-MAINT-NOTES"
		if (bundledData.getString (NOTE_CREATOR_DETAILED_ITEM).equalsIgnoreCase (new PreferenceHelper(getActivity()).getString(R.string.pref_key_username)))
			mayModifyNote = (
								!isSensitiveNote && !isPrivateNote && accessControlFacade.hasReadWritePermission ("REG-MAINT-NOTES") ||
								(isSensitiveNote && !isPrivateNote && accessControlFacade.hasReadWritePermission ("REG-MAINT-NOTES") && accessControlFacade.hasReadWritePermission ("REG-PRIVATE-FLDNOTE")) ||
								(!isSensitiveNote && isPrivateNote && accessControlFacade.hasReadWritePermission ("REG-MAINT-NOTES") && accessControlFacade.hasReadWritePermission ("REG-PRIVATE-FLDPRIVATE")) ||
								(isSensitiveNote && isPrivateNote && accessControlFacade.hasReadWritePermission ("REG-MAINT-NOTES") && accessControlFacade.hasReadWritePermission ("REG-PRIVATE-FLDNOTE") && accessControlFacade.hasReadWritePermission ("REG-PRIVATE-FLDPRIVATE"))
							);
		// The signed-in user may modify other people's notes with read-write access to "REG-MAINT-OTHERNOTE"
		else
			mayModifyNote = (
					!isSensitiveNote && !isPrivateNote && accessControlFacade.hasReadWritePermission ("REG-MAINT-OTHERNOTE") ||
					(isSensitiveNote && !isPrivateNote && accessControlFacade.hasReadWritePermission ("REG-MAINT-OTHERNOTE") && accessControlFacade.hasReadWritePermission ("REG-PRIVATE-FLDNOTE")) ||
					(!isSensitiveNote && isPrivateNote && accessControlFacade.hasReadWritePermission ("REG-MAINT-OTHERNOTE") && accessControlFacade.hasReadWritePermission ("REG-PRIVATE-FLDPRIVATE")) ||
					(isSensitiveNote && isPrivateNote && accessControlFacade.hasReadWritePermission ("REG-MAINT-OTHERNOTE") && accessControlFacade.hasReadWritePermission ("REG-PRIVATE-FLDNOTE") && accessControlFacade.hasReadWritePermission ("REG-PRIVATE-FLDPRIVATE"))
				);
		
		// GONE rather than INVISIBLE, so the hidden buttons take up no space in the layout.
		if (mayModifyNote)
		{
			btnEdit.setOnClickListener (onEditClicked);
			btnDelete.setOnClickListener (onDeleteClicked);
		}
		else
		{
			btnEdit.setVisibility (View.GONE);
			btnDelete.setVisibility (View.GONE);
		}
	}
	
	private void populateFieldsWithBundledData (Bundle dataBundle)
	{
		// Reads the time from NOTE_TIME_DETAILED_ITEM, while the date text shown comes separately
		// from NOTE_DATE_DETAILED_ITEM.
		Date parsedNoteDate = DateHelper.parseDate (dataBundle.getString(NOTE_TIME_DETAILED_ITEM), DetailedNoteFragment.noteDateTimeStorageFormat);
		
		tvDate.setText (dataBundle.getString (NOTE_DATE_DETAILED_ITEM));
		tvTime.setTime (parsedNoteDate);
		tvPrivate.setText (dataBundle.getString (NOTE_PRIVATE_DETAILED_ITEM));
		tvSensitive.setText (dataBundle.getString (NOTE_SENSITIVE_DETAILED_ITEM));		
		tvNote.setText(dataBundle.getString (NOTE_SUMMARY_DETAILED_ITEM));
		tvType.setText(dataBundle.getString (NOTE_TYPE_DETAILED_ITEM));
		tvCreator.setText(dataBundle.getString (NOTE_CREATOR_DETAILED_ITEM));
		noteTypeCode = dataBundle.getString (NOTE_TYPECODE_DETAILED_ITEM);
		noteDateTime = dataBundle.getString (NOTE_DATETIME_DETAILED_ITEM);
		// If these keys are absent, Bundle returns 0 for the position and false for pub-to-web.
		notePosition = dataBundle.getInt (NOTE_POSITION);
		notePubToWeb = dataBundle.getBoolean (NOTE_PUBTOWEB_DETAILED_ITEM);
		
		createNotePhotos (dataBundle.getStringArrayList (NOTE_PHOTOPATHS_ITEM));
	}
	
	private void createNotePhotos (ArrayList<String> notePhotoPaths)
	{
		// With no paths, nothing is added here: the header stays invisible and the scroller keeps
		// the visibility the layout gives it.
		if((notePhotoPaths != null) && !notePhotoPaths.isEmpty ())
		{
			hsvNotePhotoScroller.setVisibility (View.VISIBLE);
			tvNotePhotoHeader.setVisibility (View.VISIBLE);
			ImageView newlyCreatedPhoto;
			for(String photoPath : notePhotoPaths)
			{
				// Passing vgNotePhotos as the parent attaches the inflated view to it, so the new
				// image is its last child; this relies on the layout's root being an ImageView.
				View.inflate (getActivity (), R.layout.studentdetails_note_image, vgNotePhotos);
				newlyCreatedPhoto = (ImageView) vgNotePhotos.getChildAt (vgNotePhotos.getChildCount () - 1);
				BitmapHelper photoHelper = new BitmapHelper (getActivity ());
				try
				{
					// The bitmap is loaded at the height given in the image view's layout params;
					// if loading throws, the IOException is swallowed and the view is left without
					// an image.
					Bitmap photoBitmap = photoHelper.loadBitmapFromPath(photoPath, newlyCreatedPhoto.getLayoutParams().height, 0);
					newlyCreatedPhoto.setImageBitmap(photoBitmap);
				}
				catch (IOException e)
				{
					// A photo that cannot be loaded stays empty
				}
			}
		}
	}
	
	/**
	 * The sensitive and private flags are read back from the shown text, so "Sensitive" becomes
	 * true and any other text, including empty, becomes false; the creator, type and note text
	 * also come from the views.
	 */
	private Bundle createBundleForEditNote ()
	{
		Bundle dataBundle = new Bundle ();
		dataBundle.putString (EditDetailedNoteFragment.EDITNOTE_TYPE, tvType.getText().toString ());
		dataBundle.putBoolean (EditDetailedNoteFragment.EDITNOTE_SENSITIVE, tvSensitive.getText ().toString ().equalsIgnoreCase ("sensitive"));
		dataBundle.putBoolean (EditDetailedNoteFragment.EDITNOTE_PRIVATE, tvPrivate.getText ().toString ().equalsIgnoreCase ("private"));
		dataBundle.putString (EditDetailedNoteFragment.EDITNOTE_NOTES, tvNote.getText ().toString ());
		dataBundle.putString (EditDetailedNoteFragment.EDITNOTE_TYPECODE, noteTypeCode);
		dataBundle.putString (EditDetailedNoteFragment.EDITNOTE_DATETIME, noteDateTime);
		dataBundle.putInt (EditDetailedNoteFragment.EDITNOTE_POSITION, notePosition);
		dataBundle.putString (EditDetailedNoteFragment.EDITNOTE_CREATOR, tvCreator.getText ().toString ());
		dataBundle.putBoolean (EditDetailedNoteFragment.EDITNOTE_PUBTOWEB, notePubToWeb);
		return dataBundle;
	}
	
	/**
	 * add is used instead of replace, so this detail stays underneath; addToBackStack lets Back
	 * remove the new fragment and return here, with the same slide animations used on enter, exit
	 * and pop.
	 */
	private void performFragmentTransaction (Fragment fragment, int destinationLayoutId, Bundle argumentBundle)
	{
		fragment.setArguments (argumentBundle);
		FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
		transaction.setCustomAnimations (R.anim.slide_in_from_right, R.anim.slide_out_to_right, R.anim.slide_in_from_right, R.anim.slide_out_to_right);
		transaction.add (destinationLayoutId, fragment);
		transaction.addToBackStack (null);
		transaction.commit ();
	}
	
	public View.OnClickListener onBackClicked = new View.OnClickListener ()
	{
		@Override
		public void onClick (View v) 
		{
			getParentFragmentManager().popBackStack();
		} 
	};
	
	public View.OnClickListener onEditClicked = new View.OnClickListener ()
	{
		@Override
		public void onClick (View v) 
		{
			Fragment editNoteItemFragment = new EditDetailedNoteFragment ();
			// getId() is the container this fragment was added to, so the editor is placed in the
			// same container on top of it.
			performFragmentTransaction (editNoteItemFragment, getId(), createBundleForEditNote ());
		} 
	};
	
	public View.OnClickListener onDeleteClicked = new View.OnClickListener ()
	{
		@Override
		public void onClick (View v) 
		{
		    // The negative button has no listener, so choosing it only dismisses the dialog and
		    // the note stays as it is.
		    new AlertDialog.Builder (getActivity())
		    .setTitle(getResources().getString (R.string.studentdetails_confirm_deletenote))
		    .setMessage(getResources().getString (R.string.studentdetails_confirm_deletenotemessage))
		    .setPositiveButton(getResources().getString (R.string.studentdetails_confirm_deletenoteyes), new DialogInterface.OnClickListener()
		    {
		        @Override
		        public void onClick(DialogInterface dialog, int which)
		        {
		        	// The host receives the stored date-time, type code and list position to
		        	// identify the note, and then this detail is popped off the back stack.
		        	onNoteDeletedCallback.onNoteDeleted (noteDateTime, noteTypeCode, notePosition);
		        	getParentFragmentManager().popBackStack();
		        }
		     })
		     .setNegativeButton(getResources().getString (R.string.studentdetails_confirm_deletenoteno), null)
		     .show();
		} 
	};
	
    @Override
    public void onAttach (Activity activity)
    {
        super.onAttach(activity);
        // Casting here fails at attach time, so a host activity without the interface shows up at
        // once rather than only when a delete is confirmed.
        try
        {
            onNoteDeletedCallback = (OnNoteDeletedListener) activity;  
        } 
        catch (ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " StudentDetailsActivity must implement OnNoteDeletedListener");
        } 
    }
	
	/**
	 * Implemented by the host activity, which carries out the deletion from the identifiers it is
	 * given.
	 */
	public interface OnNoteDeletedListener
	{
		void onNoteDeleted(String noteDateTime, String noteTypeCode, int notePosition);
	}
}
