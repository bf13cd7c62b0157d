/*
 * Walks the app from its launcher through each activity it opens, printing what each screen shows;
 * main lets it run as a plain program. start brings up a StandInServer on endpointgame's port,
 * given the installed version code. It then loops: it builds the activity named by the current
 * intent, idles the main looper every 50 ms, prints the screen text when it changes, and takes the
 * next started activity as the new intent. The walk ends at the class named by the launcher
 * meta-data, at an intent with no component, when an activity finishes without starting another,
 * or after 30 seconds.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.URI;
import java.util.Objects;

import org.elmetra.lib.GameHelper;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandInServer;

/**
 * Starts the app as Android would, with Robolectric as the host: the stand-in server on the port
 * that the manifest's endpointgame names, then the manifest's launcher activity, then each activity
 * that one starts, printing each screen as it passes. Run: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	public static void main(String[] args) {
		// Exits with status 1 if the test failed, after printing each failure's stack trace.
		Result result = JUnitCore.runClasses(AppStart.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		StandInServer server = new StandInServer(URI.create(GameHelper.getMetaString(context, "endpointgame")).getPort(),
				String.valueOf(GameHelper.getVersionCode(context)));
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		String game = GameHelper.getMetaString(context, "launcher");
		Activity activity;
		// Kept across activities, so a new activity whose screen reads the same as the last prints
		// no shows line.
		String screen = "";
		long deadline = System.currentTimeMillis() + 30000;
		while (intent != null && System.currentTimeMillis() < deadline) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, intent).setup().get();
			System.out.println("activity: " + type.getName());
			intent = null;
			while (intent == null && !activity.isFinishing() && System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idle();
				String shown = describe(activity);
				if (!shown.equals(screen)) {
					System.out.println("  shows: " + shown);
					screen = shown;
				}
				// The game activity is the last step: the walk stops after printing its first
				// screen, with intent still null.
				if (type.getName().equals(game)) {
					break;
				}
				intent = shadowOf(activity).getNextStartedActivity();
				Thread.sleep(50);
			}
			// An implicit intent names no class to build, so it is printed and the walk ends.
			if (intent != null && intent.getComponent() == null) {
				System.out.println("  starts: " + intent);
				intent = null;
			}
		}
		server.stop();
	}

	/** The texts on the activity's screen and the message of any dialog above it. */
	private static String describe(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// Only an AlertDialog that is still showing counts; a dismissed one can remain the latest
		// dialog but is not described.
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			text.append(" | dialog: ").append(shadowOf((AlertDialog) dialog).getMessage());
		}
		return text.toString().trim();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A visible view is written as its text when it has some. Otherwise it is written by class
		// name if it is a leaf or one of the app's own org.elmetra views. Plain layout containers
		// add only their children, and a hidden view hides its whole subtree.
		if (view instanceof TextView && !Objects.toString(((TextView) view).getText(), "").isEmpty()) {
			text.append(' ').append(((TextView) view).getText());
		} else if (!(view instanceof ViewGroup) || view.getClass().getName().startsWith("org.elmetra")) {
			text.append(' ').append('[').append(view.getClass().getSimpleName()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
