package com.selravan.plus360admin;

import android.app.Activity;

import com.selravan.plus360admin.activity.AutoConfigureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as its launcher would, under Robolectric and against the backend stand-in, and shows the first
 * screen: its texts on standard output and a picture in target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		AppHost.launch();
		Activity screen = AppHost.follow(AutoConfigureActivity.class);
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		for (String text : AppHost.texts(screen.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		File png = new File("target/screen.png");
		AppHost.png(screen, png);
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
