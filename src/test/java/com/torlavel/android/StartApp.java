/*
 * Runs the inner Launch test through JUnitCore from a main method. It prints failure traces and
 * exits with 0 only on success. Launch asks the package manager for the launcher intent and builds
 * that activity. It then keeps building whatever activity the current screen started, prints the
 * visible texts of the last screen and renders it to a PNG.
 */
package com.torlavel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a user opens it, on Robolectric against the stand-ins: the launcher
 * activity from the manifest, then whatever screen it sends the user to. Prints that screen's class
 * and visible texts and writes its screenshot. Run by the README's start command; not a test.
 */
public class StartApp {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launch.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		// Exit code 1 on any failure, so the calling command sees it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Launch {
		@Test
		public void launch() throws Exception {
			AppTestCase.startStandIns();
			String pkg = RuntimeEnvironment.getApplication().getPackageName();
			Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
			// The class is loaded by the intent's component name. asSubclass fails at once if that
			// class is not an Activity.
			Activity screen = Robolectric.buildActivity(Activity.class.getClassLoader()
					.loadClass(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			Intent next;
			// Follows each started screen in turn. Without a session, home starts login, so login
			// is the screen that gets shown.
			while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
				screen = Robolectric.buildActivity(Activity.class.getClassLoader()
						.loadClass(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			}
			System.out.println("Showing: " + screen.getClass().getName());
			View root = screen.getWindow().getDecorView();
			printTexts(root);
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			// Written under the start.dir system property, or under target when it is not set. The
			// file name follows the screen, for example screenshot-LoginActivity.png.
			File file = new File(System.getProperty("start.dir", "target"), "screenshot-" + screen.getClass().getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality of 100 is ignored.
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + file.getAbsolutePath());
		}

		private static void printTexts(View view) {
			// A hidden view's whole subtree is skipped.
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView) {
				TextView tv = (TextView) view;
				// An empty text falls back to the hint, so empty input fields still print what
				// they ask for.
				CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
				if (text != null && text.length() > 0) {
					System.out.println("  " + text);
				}
			} else if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					printTexts(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}
}
