package org.elmetra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.elmetra.account.AccountRecord;
import org.elmetra.lib.GameHelper;
import org.elmetra.net.Domain;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandInServer;

/**
 * Runs each test in the app as Robolectric hosts it, against the stand-in server on the port that
 * the manifest's endpointgame names, with the engine stand-in's calls read from ENGINE_LOG.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	private static final File ENGINE_LOG = new File(System.getenv("ENGINE_LOG"));
	private static StandInServer msServer = null;
	private long mEngineMark;

	@Before
	public void resetWorld() throws Exception {
		if (msServer == null) {
			msServer = new StandInServer(URI.create(meta("endpointgame")).getPort(), "1");
		}
		String endpoint = meta("endpointgame");
		Domain.setEndpoint(Domain.ENDPOINT_API, endpoint.substring(0, endpoint.lastIndexOf('/')));
		msServer.setMaintain(null);
		msServer.setVersion(String.valueOf(GameHelper.getVersionCode(context())), null);
		// Each test starts with the empty, not yet read account record of a new process.
		Field record = AccountRecord.class.getDeclaredField("msInstance");
		record.setAccessible(true);
		record.set(null, null);
		mEngineMark = ENGINE_LOG.length();
	}

	protected static StandInServer server() {
		return msServer;
	}

	protected static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	protected static String meta(String name) {
		return GameHelper.getMetaString(context(), name);
	}

	/** Changes one of the manifest's meta-data values for this test. */
	protected static void setMeta(String name, String value) throws Exception {
		Bundle metaData = shadowOf(context().getPackageManager())
				.getInternalMutablePackageInfo(context().getPackageName()).applicationInfo.metaData;
		metaData.putString(name, value);
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** What the engine stand-in was handed since this test began. */
	protected String engine() {
		byte[] all;
		try {
			all = ENGINE_LOG.exists() ? Files.readAllBytes(ENGINE_LOG.toPath()) : new byte[0];
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new String(all, (int) mEngineMark, all.length - (int) mEngineMark, StandardCharsets.UTF_8);
	}

	protected void waitForEngine(String line) throws Exception {
		waitFor("engine call " + line, () -> engine().contains(line));
	}

	/** The manifest's launcher activity, started as the launcher starts it. */
	protected static Activity launchApp() throws Exception {
		return start(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
	}

	protected static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the activity to start another one, and returns the intent it used. */
	protected static Intent nextActivity(Activity activity) throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor("an activity started by " + activity, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	protected static AlertDialog waitForAlert(String message) throws InterruptedException {
		waitFor("a dialog saying " + message, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses one of the dialog's buttons, as a user's press is handled. */
	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static String string(int id) {
		return context().getString(id);
	}
}
