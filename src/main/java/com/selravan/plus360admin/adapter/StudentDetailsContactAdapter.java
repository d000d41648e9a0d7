/*
 * Binds each contact of one student into a recycled list row built from list_item_contact, with
 * all contacts loaded from StudentFacade once in the constructor. getView reuses a ViewHolder
 * stored in the row's tag, then picks one of two layouts: a contact whose type is "Student
 * Address" shows the student's home language and hides name, classification and relationship,
 * while every other type shows those three. Both paths then hand off to the same helpers for
 * address lines, phone rows and the email block. Because rows are recycled, each helper sets text
 * and visibility on both sides of its checks so little from a previously bound contact carries
 * over.
 */
package com.selravan.plus360admin.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.facade.StudentFacade;
import com.selravan.plus360admin.model.Contact;
import com.selravan.plus360admin.model.ContactPhone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Extends ArrayAdapter<Contact> to display contact details for a student.
 */
public class StudentDetailsContactAdapter extends ArrayAdapter<Contact> {

    private Context mContext;
    /**
     * Link color for phone numbers and non-action emails, resolved once from R.color.text_link in
     * the constructor instead of on every bind.
     */
    private int mLinkTextColor;
    /**
     * Kept so getView can look up the student record again for the home language shown on the
     * "Student Address" row.
     */
    private String mStudentId;
    private StudentFacade mStudentFacade;

    /**
     * Passing 0 as the layout resource works only because getView inflates its own layout and
     * never falls back to ArrayAdapter's default; contacts are then added one by one in the order
     * the facade's collection yields them, so the adapter holds every contact as soon as it is
     * constructed.
     */
    public StudentDetailsContactAdapter(Context context, String studentId, StudentFacade studentFacade) {
        super(context, 0);

        mStudentFacade = studentFacade;
        mStudentId = studentId;
        mContext = context;

        mLinkTextColor = mContext.getResources().getColor(R.color.text_link);

        Collection<Contact> contacts = mStudentFacade.getContacts(studentId);

        for (Contact contact : contacts) {
            add(contact);
        }
    }

    /**
     * Caches the views of one inflated row so a recycled row skips the findViewById lookups;
     * phoneNumberRef records the phone rows added at runtime so the next bind can remove them.
     */
    private static class ViewHolder {
        public TableRow trHomeLanguage;
        public TableRow trAddress;
        public TableRow trClassification;
        public TableRow trRelationship;
        public TableRow trName;
        public TableLayout trPhones;
        public TableRow trEmailLayout;
        public TableRow trAdditionalEmailLayout;
        public TextView trEmailLabel;
        public TextView trPrimaryEmailLabel;
        public TextView trAdditionalEmailLabel;
        public TextView tvHomeLanguage;
        public TextView tvClassification;
        public TextView tvRelationship;
        public TextView tvAddress1;
        public TextView tvAddress2;
        public TextView tvAddress3;
        public TextView tvEmail;
        public TextView tvAdditionalEmail;
        public TextView tvName;
        /**
         * Rows that generatePhoneNumbers added to trPhones for the contact currently bound;
         * cleared and refilled on every bind.
         */
        public List<TableRow> phoneNumberRef;
        ImageView tvPaperPlaneIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Contact contact = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact, null);

            holder = new ViewHolder();

            holder.trHomeLanguage = (TableRow)convertView.findViewById(R.id.studentdetails_contact_layout_homelanguage);
            holder.trAddress = (TableRow)convertView.findViewById(R.id.studentdetails_contact_layout_address);
            holder.trClassification = (TableRow)convertView.findViewById(R.id.studentdetails_contact_layout_classification);
            holder.trRelationship = (TableRow)convertView.findViewById(R.id.studentdetails_contact_layout_relationship);
            holder.trName = (TableRow)convertView.findViewById(R.id.studentdetails_contact_layout_name);
            holder.trPhones = (TableLayout)convertView.findViewById(R.id.studentdetails_contacts_tablelayout);
            holder.trEmailLayout = (TableRow)convertView.findViewById(R.id.studentdetails_contact_layout_email);

            holder.trEmailLabel = (TextView)convertView.findViewById(R.id.studentdetails_contact_label_email);
            holder.trPrimaryEmailLabel = (TextView)convertView.findViewById(R.id.studentdetails_contact_label_primaryemail);
            holder.trAdditionalEmailLayout = (TableRow)convertView.findViewById(R.id.studentdetails_contact_layout_additionalemail);
            holder.trAdditionalEmailLabel = (TextView)convertView.findViewById(R.id.studentdetails_contact_label_additionalemail);
            holder.tvHomeLanguage = (TextView)convertView.findViewById(R.id.studentdetails_contact_value_homelanguage);
            holder.tvClassification = (TextView)convertView.findViewById(R.id.studentdetails_contact_value_classification);
            holder.tvRelationship = (TextView)convertView.findViewById(R.id.studentdetails_contact_value_relationship);
            holder.tvName = (TextView)convertView.findViewById(R.id.studentdetails_contact_value_name);
            holder.tvAddress1 = (TextView)convertView.findViewById(R.id.studentdetails_contact_value_address1);
            holder.tvAddress2 = (TextView)convertView.findViewById(R.id.studentdetails_contact_value_address2);
            holder.tvAddress3 = (TextView)convertView.findViewById(R.id.studentdetails_contact_value_address3);
            holder.tvEmail = (TextView)convertView.findViewById(R.id.studentdetails_contact_value_email);
            holder.tvAdditionalEmail = (TextView)convertView.findViewById(R.id.studentdetails_contact_value_additionalemail);
            holder.tvPaperPlaneIcon = (ImageView) convertView.findViewById(R.id.studentdetails_contact_layout_Paper_Plane_icon);

            // Starts empty for a fresh row, since no runtime phone rows exist yet for
            // generatePhoneNumbers to remove.
            holder.phoneNumberRef = new ArrayList<TableRow>();

            // Storing the holder in the tag is what lets the else branch below recover it when the
            // list hands this row back for reuse.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // The match ignores case, so "student address" or "STUDENT ADDRESS" also take this branch;
        // any other value is shown as a named contact.
        if(contact.getContactType().equalsIgnoreCase("Student Address")) {

            holder.trClassification.setVisibility(View.GONE);
            holder.trName.setVisibility(View.GONE);
            holder.trRelationship.setVisibility(View.GONE);
            holder.trHomeLanguage.setVisibility(View.VISIBLE);
            holder.trAddress.setVisibility(View.VISIBLE);

            //Home language
            String homeLanguage = mStudentFacade.getStudent(mStudentId).getHomeLangDesc();
            // Home language comes from the student record through the facade on every bind, not
            // from the contact itself.
            generateLanguage(holder, homeLanguage);

            //Address
            String address1 = contact.getStreet1();
            String address2 = contact.getStreet2();
            String address3 = contact.getCityStateZip();

            //Email
            String additionalEmail = contact.getAdditionalEmail();

            // After these checks both email values are either the contact's own string or "", so
            // generateEmail never receives null for them.
            if (additionalEmail == "" || additionalEmail == null) {
                additionalEmail = "";
            }
            String email = contact.getEmail();

            if (email == "" || email == null) {
                email = "";
            }
            Boolean isStudentCheckedAPI = contact.getAllowStudent();

            Boolean isContactCheckedAPI = contact.getAllowContact();

            Boolean isPaperPlaneFlightChecked = false;

            // Either allow flag turns on the paper-plane email action; for example allowStudent
            // true and allowContact false still gives the row the paper-plane icon.
            if (isStudentCheckedAPI == true || isContactCheckedAPI == true) {
                isPaperPlaneFlightChecked = true;
            }
            // In this branch the last argument to generateEmail is allowStudent, which alone
            // decides whether the additional email is shown and sent.
            generateAddress(holder, address1, address2, address3);

            //Phone Numbers
            generatePhoneNumbers(holder, contact.getPhones());

            //Email
            generateEmail(holder, email, additionalEmail, isPaperPlaneFlightChecked, isStudentCheckedAPI);
        } else {
            // Named-contact layout: home language hidden, classification, name and relationship
            // shown, with the contact type text itself placed in the classification field.
            holder.trHomeLanguage.setVisibility(View.GONE);
            holder.trClassification.setVisibility(View.VISIBLE);
            holder.trName.setVisibility(View.VISIBLE);
            holder.trRelationship.setVisibility(View.VISIBLE);

            /*set Contact type */
            holder.tvClassification.setText(contact.getContactType());

            //set relationship description
            holder.tvRelationship.setText(contact.getRelationshipDesc());
            // generateName joins the three name parts with single spaces, skipping the empty ones.
            generateName(holder, contact.getFirstName(), contact.getMiddleName(), contact.getLastName());
            String address1 = contact.getStreet1();
            String address2 = contact.getStreet2();
            String address3 = contact.getCityStateZip();

            //Email
            String additionalEmail = contact.getAdditionalEmail();

            if (additionalEmail == "" || additionalEmail == null) {
                additionalEmail = "";
            }
            String email = contact.getEmail();

            if (email == "" || email == null) {
                email = "";
            }
            // Same flag logic as the student branch, except that allowContact is what
            // generateEmail receives to decide on the additional email.
            Boolean isStudentCheckedAPI = contact.getAllowStudent();

            Boolean isContactCheckedAPI = contact.getAllowContact();

            Boolean isPaperPlaneFlightChecked = false;

            if (isStudentCheckedAPI == true || isContactCheckedAPI == true) {
                isPaperPlaneFlightChecked = true;
            }

            generateAddress(holder, address1, address2, address3);

            //Phone Numbers
            generatePhoneNumbers(holder, contact.getPhones());

            //Email
            generateEmail(holder, email, additionalEmail, isPaperPlaneFlightChecked, isContactCheckedAPI);
        }

        return convertView;
    }

    /**
     * Always sets the text, blanking it for null or empty input, so a recycled row never keeps
     * another student's language.
     */
    private void generateLanguage(ViewHolder holder, String language) {
        if (language != null && language.length() > 0) {
            holder.tvHomeLanguage.setText(language);
        } else {
            holder.tvHomeLanguage.setText("");
        }
    }

    /**
     * Each line is hidden with GONE when null or empty rather than left blank, so a contact with
     * only street1 and city/state/zip shows two lines with no gap; stale text in a hidden view is
     * overwritten before that view is made visible again.
     */
    private void generateAddress(ViewHolder holder, String address1, String address2, String address3) {

        if (address1 != null && address1.length() > 0) {
            holder.tvAddress1.setText(address1);
            holder.tvAddress1.setVisibility(View.VISIBLE);
        } else {
            holder.tvAddress1.setVisibility(View.GONE);
        }

        if (address2 != null && address2.length() > 0) {
            holder.tvAddress2.setText(address2);
            holder.tvAddress2.setVisibility(View.VISIBLE);
        } else {
            holder.tvAddress2.setVisibility(View.GONE);
        }

        if (address3 != null && address3.length() > 0) {
            holder.tvAddress3.setText(address3);
            holder.tvAddress3.setVisibility(View.VISIBLE);
        } else {
            holder.tvAddress3.setVisibility(View.GONE);
        }

    }

    /**
     * Rebuilds the phone rows from scratch: rows this recycled view received on its last bind are
     * removed from trPhones via phoneNumberRef, the list is cleared, and one new row is built per
     * phone that has a number. Children that come from the inflated layout stay, because only rows
     * recorded in phoneNumberRef are removed.
     */
    private void generatePhoneNumbers(ViewHolder holder, Collection<ContactPhone> phones) {

        for (TableRow tr : holder.phoneNumberRef) {
            holder.trPhones.removeView(tr);
        }

        holder.phoneNumberRef.clear();

        // With no phones nothing is built. Otherwise the 120 dp label width is converted to pixels
        // for this screen, for example 240 px at a density of 2.0.
        if(!phones.isEmpty()) {

            // Calculate the number of pixels needed
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, mContext.getResources().getDisplayMetrics());
            /**
             * Single Row Layout parameters for holding label and value of phone details
             */
            TableRow.LayoutParams rowParams =
                    new TableRow.LayoutParams(
                                            TableRow.LayoutParams.MATCH_PARENT,
                                            TableRow.LayoutParams.WRAP_CONTENT
            );

            /**Layout parameters for the phone label*/
            TableRow.LayoutParams labelParams =
                    new TableRow.LayoutParams(
                                            TableRow.LayoutParams.MATCH_PARENT,
                                            TableRow.LayoutParams.WRAP_CONTENT
            );

                /**Layout parameters for the phone value*/
            TableRow.LayoutParams valueParams =
                    new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT
            );

                // Each phone gets its own row, label and value views, but all rows share the three
                // LayoutParams objects created above.
                for (ContactPhone phone : phones) {
                    //Container table row
                    TableRow trContainer = new TableRow(getContext());
                    trContainer.setLayoutParams(rowParams);

                    /**Label for phone number
                     * For eg "Home:"
                     */
                    TextView labelprofileField = new TextView(getContext());
                    // The label is the phone description plus a colon, bold, fixed at the computed
                    // width and allowed to wrap, so the values line up in one column.
                    labelprofileField.setTextAppearance(getContext(), R.style.DefaultDrawerText);
                    labelprofileField.setTypeface(null, Typeface.BOLD);
                    labelprofileField.setText(phone.getPhoneDesc() + ":");
                    labelprofileField.setWidth(px);
                    labelprofileField.setSingleLine(false);
                    labelprofileField.setLayoutParams(labelParams);

                    /**
                     * Value for student profile field
                     */
                    TextView valueprofileField = new TextView(getContext());
                    valueprofileField.setTextAppearance(getContext(), R.style.DefaultDrawerText);
                    valueprofileField.setLayoutParams(valueParams);

                    //// Now add profileField number and its extension and auto link the contents
                    String extn = phone.getPhoneExt();
                    // Number and extension are joined by one space even when the extension is
                    // missing: "555-0100" with no extension gives "555-0100 ", with extension "12"
                    // gives "555-0100 12".
                    String phone_num = phone.getPhoneNum();
                    String phoneNumberAndExtension = phone_num + " " + ((extn == null || extn.length() <= 0) ? "" : extn);
                    valueprofileField.setText(phoneNumberAndExtension);
                    // Auto-link is switched off so links come only from the Linkify.addLinks call
                    // that follows, which marks phone numbers and any other recognised patterns in
                    // the link color.
                    valueprofileField.setAutoLinkMask(0) ;
                    valueprofileField.setGravity(Gravity.BOTTOM);
                    valueprofileField.setLinkTextColor(mLinkTextColor);

                    Linkify.addLinks(valueprofileField, Linkify.ALL);


                    // A phone with a null or empty number is skipped entirely, label included;
                    // only rows actually added are recorded for removal on the next bind.
                    if (phone_num != null && phone_num.length() > 0) {
                        //// Add in the entire row
                        trContainer.addView(labelprofileField);
                        trContainer.addView(valueprofileField);
                        holder.phoneNumberRef.add(trContainer);

                        // add to main table
                        holder.trPhones.addView(trContainer);
                    }
                }
        }
    }

    /**
     * Three outcomes: with the paper-plane flag and a non-blank email, the primary-email label and
     * icon show and the icon opens a send chooser; without the flag but with an email, the address
     * is shown as a linkified plain email; with a blank or missing email, every email label and
     * the icon are hidden. isPrimaryContactChecked matters only in the first case, where it alone
     * decides whether the additional email is shown and added to the recipients. Both Boolean
     * flags are unboxed, so they must be non-null.
     */
    private void generateEmail(ViewHolder holder, final String email, String additionalEmail, Boolean isPaperPlaneFlightChecked, Boolean isPrimaryContactChecked) {
        if (isPaperPlaneFlightChecked) {
            if (email != null && !email.trim().isEmpty()) {
                // Final so the click listener can capture it; every branch below assigns it
                // exactly once, one address per entry.
                final String[] emailAddresses;
                holder.tvEmail.setText(email);
                holder.tvEmail.setAutoLinkMask(0);
                holder.tvEmail.setSingleLine(false);
                holder.trEmailLabel.setVisibility(View.GONE);
                holder.trPrimaryEmailLabel.setVisibility(View.VISIBLE);
                // The icon becomes visible here, and its click listener is set again below on
                // every bind so it carries this row's addresses rather than those of a contact
                // this recycled view showed earlier.
                holder.tvPaperPlaneIcon.setVisibility(View.VISIBLE);

                // Example: email and additional email both set with this flag true give two
                // recipients and a visible additional label; with the flag false or an empty
                // additional email, only the primary address is sent and the additional text is
                // cleared.
                if (isPrimaryContactChecked) {
                    if (additionalEmail != null && !additionalEmail.isEmpty()) {
                        holder.tvAdditionalEmail.setText(additionalEmail);
                        holder.tvAdditionalEmail.setAutoLinkMask(0);
                        holder.tvAdditionalEmail.setSingleLine(false);
                        holder.trAdditionalEmailLabel.setVisibility(View.VISIBLE);
                        emailAddresses = new String[] {email, additionalEmail};

                    } else {
                        emailAddresses = new String[] {email};
                        holder.trAdditionalEmailLabel.setVisibility(View.GONE);
                        holder.tvAdditionalEmail.setText("");
                    }
                } else {
                    emailAddresses = new String[] {email};
                    holder.trAdditionalEmailLabel.setVisibility(View.GONE);
                    holder.tvAdditionalEmail.setText("");
                }
                /**
                 * Set onClick handler for paper plane icon
                 */
                holder.tvPaperPlaneIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // ACTION_SEND with a plain text type, wrapped in a chooser, lets the user
                        // pick any app that accepts the intent, with the recipients prefilled from
                        // the captured array.
                        Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
                        sendEmailIntent.setType("text/plain");
                        /**
                         * EXTRA EMAIL can take an array of string.
                         */
                        sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
                        getContext().startActivity(Intent.createChooser(sendEmailIntent, "Send mail..."));
                    }
                });
            } else {
                // Flag on but no usable email: all labels and the icon are hidden, and tvEmail
                // receives the value, which is empty or only whitespace here.
                holder.trPrimaryEmailLabel.setVisibility(View.GONE);
                holder.trEmailLabel.setVisibility(View.GONE);
                holder.trAdditionalEmailLabel.setVisibility(View.GONE);
                holder.tvPaperPlaneIcon.setVisibility(View.GONE);
                holder.tvAdditionalEmail.setText("");
                holder.tvEmail.setText(email);
            }
        } else {
            if (email != null && !email.trim().isEmpty()) {
                holder.tvEmail.setText(email);
                holder.tvEmail.setAutoLinkMask(0);
                holder.tvEmail.setSingleLine(false);
                holder.tvEmail.setLinkTextColor(mLinkTextColor);

                // Linkify.ALL turns the address into a mailto link drawn in the link color, since
                // auto-link was switched off just above.
                Linkify.addLinks(holder.tvEmail, Linkify.ALL);

                holder.trEmailLabel.setVisibility(View.VISIBLE);
                holder.trPrimaryEmailLabel.setVisibility(View.GONE);
                holder.trAdditionalEmailLabel.setVisibility(View.GONE);
                holder.tvPaperPlaneIcon.setVisibility(View.GONE);
                holder.tvAdditionalEmail.setText("");
            } else {
                // No email and no paper-plane flag: everything is hidden just as in the flagged
                // no-email case.
                holder.trEmailLabel.setVisibility(View.GONE);
                holder.trPrimaryEmailLabel.setVisibility(View.GONE);
                holder.trAdditionalEmailLabel.setVisibility(View.GONE);
                holder.tvPaperPlaneIcon.setVisibility(View.GONE);
                holder.tvAdditionalEmail.setText("");
                holder.tvEmail.setText(email);
            }
        }

    }

    /**
     * Example: "Ann", null, "Lee" gives "Ann Lee"; a missing last name leaves a trailing space, as
     * in "Ann ".
     */
    private void generateName(ViewHolder holder, String firstName, String middleName, String lastName) {
        String fName = (firstName != null && firstName.length() > 0) ? firstName + " " : "";
        String mName = (middleName != null && middleName.length() > 0) ? middleName + " " : "";
        String lName = (lastName != null && lastName.length() > 0) ? lastName : "";

        String name = fName + mName + lName;
        holder.tvName.setText(name);
    }
}
