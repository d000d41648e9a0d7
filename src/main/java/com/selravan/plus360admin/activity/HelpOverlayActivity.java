/*
 * Displays a help page from the app's assets in a transparent WebView, named by the
 * INTENT_EXTRA_HELPFILE string extra. A JavaScript object named bridge lets the page close the
 * activity by calling hide.
 */
package com.selravan.plus360admin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selravan.plus360admin.R;

public class HelpOverlayActivity extends Activity {
    public static final String INTENT_EXTRA_HELPFILE = "com.selravan.plus360admin.activity.HelpOverlayActivity_INTENT_EXTRA_HELPFILE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_overlay);
        String helpFile = getIntent().getStringExtra(INTENT_EXTRA_HELPFILE);
        // With no file name there is nothing to load, so the activity closes before any WebView
        // setup.
        if (helpFile == null || helpFile.length() == 0) {
            finish();
            return;
        }
        WebView webView = (WebView)findViewById(R.id.helpOverlayWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new HelpJavaScriptBridge(), "bridge");
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // The extra is a path relative to the assets folder.
        webView.loadUrl("file:///android_asset/" + helpFile);
        webView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    //Treat hide as a finish() since we call this activity from MainActivity.showHelpOverlay()
    private class HelpJavaScriptBridge {
        /**
         * Only methods with this annotation can be called from the page's JavaScript through the
         * bridge object.
         */
        @JavascriptInterface
        public void hide() {
            HelpOverlayActivity.this.finish();
        }
    }
}
