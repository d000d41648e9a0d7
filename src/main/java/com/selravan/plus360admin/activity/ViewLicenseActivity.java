package com.selravan.plus360admin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravan.plus360admin.R;

/**
 * Displays the license information for all of the open source libraries used.
 */
public class ViewLicenseActivity extends Activity {
	
	/** Linked text color. */
	private int mLinkTextColor;
	
	/** Open source license layout. */
	private ViewGroup mLicenseLayout;

	/** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_license);
        
        this.mLinkTextColor = getResources().getColor(R.color.text_link);
        mLicenseLayout = (ViewGroup) findViewById(R.id.license_container);
        
        appendOpenSourceLicenses();
    }
    
    /**
     * Appends open source licenses to layout.
     */
    private void appendOpenSourceLicenses() {
    	String[] names = getResources().getStringArray(R.array.library_names);
    	String[] urls = getResources().getStringArray(R.array.library_urls);
    	String[] licenseNames =
    			getResources().getStringArray(R.array.library_license_names);
    	String[] licenseUrls =
    			getResources().getStringArray(R.array.library_license_urls);
    	
    	for (int i = 0; i < names.length; i++) {
    		appendOpenSourceLicense(names[i], urls[i], licenseNames[i],
    				licenseUrls[i]);
    	}
    }
    
    /**
     * Appends a single license entry to the layout.
     * 
     * @param name  The name of the library.
     * @param url   The URL location of the library.
     * @param licenseName The name of the license.
     * @param licenseUrl The URL location of the license.
     */
    private void appendOpenSourceLicense(String name, String url,
    		String licenseName, String licenseUrl) {
    	TextView libraryName = createLinkTextView(name, url);
    	TextView licenseUsed = createLinkTextView(licenseName, licenseUrl);
    	View licenseEntry = createOpenSourceLicense(libraryName, licenseUsed);
    	mLicenseLayout.addView(licenseEntry);
    }
    
    /**
     * Creates an underlined text view that opens the given URL when clicked.
     * 
     * @param name  The text to display.
     * @param url   The URL to open.
     * @return  The link text view.
     */
    private TextView createLinkTextView(String name, String url) {
    	SpannableString nameSpan = new SpannableString(name);
    	nameSpan.setSpan(new UnderlineSpan(), 0, name.length(), 0);
    	TextView libraryName = new TextView(this);
    	libraryName.setText(nameSpan);
    	libraryName.setTextColor(mLinkTextColor);
    	libraryName.setOnClickListener(new OnUrlClickListener(
    			ViewLicenseActivity.this, url));
    	return libraryName;
    }
    
    /**
     * Creates a single line indicating the library used and the license it is. 
     * 
     * @param libraryName TextView for the library.
     * @param licenseName TextView for the license.
     */
    private View createOpenSourceLicense(TextView libraryName,
			TextView licenseName) {
    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    	TextView connectingText = createConnectingText();
    	LinearLayout licenseEntry = new LinearLayout(this);
    	licenseEntry.setLayoutParams(layoutParams);
    	licenseEntry.setOrientation(LinearLayout.HORIZONTAL);
    	licenseEntry.addView(libraryName);
    	licenseEntry.addView(connectingText);
    	licenseEntry.addView(licenseName);
		return licenseEntry;
	}
    
    /**
     * Creates the connecting text between the library name and license name.
     * 
     * @return  The text view for the connecting text.
     */
    private TextView createConnectingText() {
    	TextView result = new TextView(this);
    	result.setText(": Licensed under the ");
		return result;
	}

    /**
     * Click handler for when user pressed Done button.
     *
     * @param v  View that triggered the event.
     */
    public void onDoneButtonClick(View v) {
        finish();
    }
    
    /**
     * Launches a web page to view when the user touches one of the links in
     * this activity.
     */
    private static class OnUrlClickListener implements View.OnClickListener {
    	/** Context being operated within. */
        private Context mContext;
        /** URL being explored upon click. */
        private String mUrl;

        /**
         * Parameterized Constructor.
         *
         * @param context Context being used.
         * @param url  URL link to browse when clicked.
         */
        public OnUrlClickListener(Context context, String url) {
            mContext = context;
            mUrl = url;
        }

        /** {@inheritDoc} */
        @Override
        public void onClick(View v) {
            // Use an implicit intent to open the URL.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
            mContext.startActivity(intent);
        }
    }
}
