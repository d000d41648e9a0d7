/*
 * Switches the screen between a splash layout with a spinning image and the activity's own layout
 * by overriding setContentView. Each non-splash layout that is set is remembered, and onResume
 * restores it if the splash is still showing, so the splash does not outlast a pause and resume.
 */
package com.selravan.plus360admin.activity;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.util.AccessControlUtil;

public class AbstractSplashScreenActivity extends AbstractActivity {

	private static final int SPLASH_VIEW = R.layout.activity_splash;
	/**
	 * Last non-splash layout id; hideSplashScreen restores this one.
	 */
	private int savedContentView;
	/**
	 * Layout currently shown, updated on every setContentView call.
	 */
	private int currentContenView;

	public AbstractSplashScreenActivity() {
		super();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.menu_logged_out, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		this.startActivity(AccessControlUtil.createScreenTransitionIntent(this,
				ApplicationSettingsActivity.class));
		return true;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		this.currentContenView = layoutResID;
		if (layoutResID != AbstractSplashScreenActivity.SPLASH_VIEW) {
			this.savedContentView = layoutResID;
		} else {
			// The spinner view exists only in the splash layout, so the animation can start only
			// after that layout has been set just above.
			ImageView cogImage = (ImageView) this
					.findViewById(R.id.connecting_image_spinner);
			Animation rotate = AnimationUtils.loadAnimation(this,
					R.anim.spin_animation);
			cogImage.startAnimation(rotate);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (this.currentContenView == AbstractSplashScreenActivity.SPLASH_VIEW) {
			this.hideSplashScreen();
		}
	}

	public void showSplashScreen() {
		this.setContentView(AbstractSplashScreenActivity.SPLASH_VIEW);
	}

	public void hideSplashScreen() {
		this.setContentView(this.savedContentView);
	}
}
