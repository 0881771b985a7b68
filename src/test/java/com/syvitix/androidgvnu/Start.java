/*
 * Builds the app's first screen under Robolectric with the ApiServer and PlayBilling registered,
 * and draws the window it ends on into a PNG. If the launcher starts LoginActivity, the login and
 * password properties, when given, are typed in and the login result is handed back to the
 * launcher. The section property then taps that launcher row and builds the activity it starts.
 */
package com.syvitix.androidgvnu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.ApiServer;
import standin.PlayBilling;

/**
 * The program's start under Robolectric, with the stand-ins up: opens the launcher and saves what
 * it shows to target/start.png. With -Dlogin=... -Dpassword=... it signs in first; with -Dsection=N
 * it then opens the launcher's section N (0 first).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		ApiServer server = StandIns.start();
		PlayBilling.register(server);
		// setup runs the launcher up to resume; when no user is signed in, it starts
		// LoginActivity, which is picked up next.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Activity shown = main.get();
		// null when the launcher started nothing, for example when a user is already signed in.
		Intent login = shadowOf(main.get()).getNextStartedActivity();
		if (login != null) {
			final LoginActivity act = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
			shown = act;
			if (System.getProperty("login") != null) {
				((EditText) act.findViewById(R.id.auth_login)).setText(System.getProperty("login"));
				((EditText) act.findViewById(R.id.auth_pass)).setText(System.getProperty("password"));
				act.findViewById(R.id.auth_btn).performClick();
				StandIns.await(() -> act.isFinishing());
				// Hands LoginActivity's result code to the launcher as its activity result, so the
				// launcher goes on to show its sections.
				shadowOf(main.get()).receiveResult(login, shadowOf(act).getResultCode(), null);
				shown = main.get();
			}
		}
		if (System.getProperty("section") != null) {
			// opens that section of the launcher, as a tap on its row does
			ListView list = (ListView) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
			int pos = Integer.parseInt(System.getProperty("section"));
			// getView builds that row's view, to be passed as the clicked view; position and id
			// are both pos.
			list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
			Intent next = shadowOf(main.get()).getNextStartedActivity();
			// The activity class is taken from the started intent, so whichever section's activity
			// was started can be built.
			shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			// The sleep gives background loads time to finish; await(() -> true) then runs the
			// looper once and idles it, so their results are drawn.
			Thread.sleep(2000);
			StandIns.await(() -> true);
		}
		View root = shown.getWindow().getDecorView();
		// A full-size ARGB_8888 bitmap; GraphicsMode NATIVE makes draw render real pixels into it.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The path is relative to the working directory, and the target folder has to exist.
		FileOutputStream out = new FileOutputStream(new File("target/start.png"));
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		server.stop();
	}
}
