package com.dorvalor.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

/**
 * The program's start (README): launches SplashScreenActivity through the real MainApplication against the
 * replacement server, follows the first run to the main screen and opens each of its five buttons' screens,
 * printing every screen it reaches. Run with: mvn -B -q test -Dtest=StartApp
 */
public class StartApp extends AppTest {

	@Test
	public void start() {
		Activity splash = open(SplashScreenActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		reached(splash);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		CircleSwitchActivity intro = next(splash, CircleSwitchActivity.class);
		reached(intro);
		waitFor(() -> intro.initDataTask.getStatus() == AsyncTask.Status.FINISHED);
		click(intro, R.id.btn_circlesswitch_jump);
		MainActivity main = next(intro, MainActivity.class);
		reached(main);
		int[] buttons = { R.id.img_main_takephoto, R.id.img_main_square, R.id.img_main_source, R.id.img_main_me,
				R.id.img_main_recommend };
		for (int button : buttons) {
			click(main, button);
			Intent intent = shadowOf(main).getNextStartedActivity();
			System.out.println("  button " + main.getResources().getResourceEntryName(button) + " ->");
			try {
				reached(open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent));
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static void reached(Activity screen) {
		shadowOf(Looper.getMainLooper()).idle();
		TextView title = (TextView) screen.findViewById(R.id.title);
		System.out.println("screen: " + screen.getClass().getSimpleName()
				+ (title != null ? " \"" + title.getText() + "\"" : ""));
	}
}
