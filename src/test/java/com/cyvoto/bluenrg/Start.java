/*
 * Launches the app the way MainActivityTest needs it and also works as a stand-alone run. launch
 * registers the given service's binder so that bindService connects the screen to that very
 * instance. It then finds the launcher activity through the manifest's launch intent, sets it up
 * and idles the main looper. The start test launches with a fresh service, prints every text in
 * the view tree through print and saves the drawn window as a PNG.
 */
package com.cyvoto.bluenrg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric, its host here, doing Android's part and no more. It
 * starts the launcher activity that the manifest names with the real BluetoothLeService bound,
 * prints the texts on the screen and saves a picture of it as target/screen.png. Not part of the
 * plain test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Android's part: hands the service's binder to bindService, as Android does for a bound
	 * service, then starts the launcher activity and runs the main looper until it is idle.
	 */
	static ActivityController<? extends Activity> launch(BluetoothLeService service) throws ClassNotFoundException {
		Application application = RuntimeEnvironment.getApplication();
		// Robolectric's bindService delivers this binder to onServiceConnected whenever
		// BluetoothLeService is named, so the screen gets the caller's service instance.
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, BluetoothLeService.class), service.onBind(null));
		// The activity is resolved from the manifest rather than named, so the test follows
		// whichever activity is the launcher.
		Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
		// Idling runs work posted during setup, such as the service connection, before the screen
		// is handed back.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void start() throws Exception {
		// The decor view holds the whole window, so both the printed texts and the picture cover
		// everything shown.
		View screen = launch(Robolectric.buildService(BluetoothLeService.class).create().get()).get()
				.getWindow().getDecorView();
		print(screen);
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// FileOutputStream fails if the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/screen.png");
	}

	// Each text on its own line; a table row as "label: value"
	private static void print(View view) {
		// A row counts only its first two children, which must be TextViews, and its other
		// children are not visited.
		if (view instanceof TableRow) {
			TableRow row = (TableRow) view;
			System.out.println(((TextView) row.getChildAt(0)).getText() + ": " + ((TextView) row.getChildAt(1)).getText());
		} else if (view instanceof ViewGroup) {
			// Children are visited depth-first in layout order, so the printed lines follow the
			// screen from top to bottom.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		} else if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		}
	}
}
