/*
 * Tests the startup path from the launcher screens through the domain and version requests to
 * either the game or the update screen, and the exit prompt that back raises on each screen. Each
 * test first sets server() replies or manifest meta values through the AppTestCase helpers, then
 * launches a screen. It then advances the main looper or waits for an alert, and reads the outcome
 * from the intent the screen started. Server and meta settings must be made before launchApp(),
 * because the launcher acts on them as soon as it starts.
 */
package org.elmetra.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.elmetra.westtraveltv.WesttravelTVActivity;

import org.elmetra.AppTestCase;
import org.elmetra.libkylin3d.R;
import org.elmetra.net.Domain;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

/** Jobs 1 to 7: the launcher's domain and version checks, the update, and back on each screen. */
public class StartupTest extends AppTestCase {
	/**
	 * A fresh directory for each test, holding the package files the update screen downloads;
	 * JUnit deletes it after the test.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private static String logoText(Activity activity) {
		// Returns null when the current layout has no logo text view, which the egame test uses to
		// tell the first splash stage from the later ones.
		TextView textView = (TextView) activity.findViewById(R.id.app_logo_textview);
		return textView == null ? null : textView.getText().toString();
	}

	private static int background(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Reads the colour of the first child of the content frame, so that view's background must
		// be a GradientDrawable or the cast throws.
		return ((GradientDrawable) content.getChildAt(0).getBackground()).getColor().getDefaultColor();
	}

	@Test
	public void launcherChecksDomainAndVersionThenStartsGame() throws Exception {
		// Emptying the endpoint map first means the assertions below can only pass if the launcher
		// filled the map from the domain reply, not from an earlier test.
		Domain.msEndpoint.clear();
		Activity activity = launchApp();
		assertTrue(activity instanceof Logo2Activity);
		assertEquals(string(R.string.txt_check_update), logoText(activity));

		Intent next = nextActivity(activity);
		assertEquals(WesttravelTVActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// The API endpoint must point at the loopback server, and the version endpoint is derived
		// from it by appending "/version".
		assertTrue(Domain.getEndpoint(Domain.ENDPOINT_API).startsWith("http://127.0.0.1:"));
		assertEquals(Domain.getEndpoint(Domain.ENDPOINT_API) + "/version", Domain.getEndpoint(Domain.ENDPOINT_VERSION));
	}

	@Test
	public void maintenanceNoticeStopsStartupWithExitButton() throws Exception {
		server().setMaintain("服务器维护中");
		Activity activity = launchApp();
		AlertDialog dialog = waitForAlert("服务器维护中");
		// The sleep gives the request threads time to act and idle() runs anything they posted, so
		// a start of the game would be caught here; a null next activity shows the notice halted
		// startup.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The negative button is the exit: it finishes the activity and kills the process.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void egameSplashShowsBothLogosAndIntroductionBeforeDomainCheck() throws Exception {
		// With the egamelogo meta value set, two splash stages run before the domain check, each
		// advanced here by two seconds of looper time.
		setMeta("egamelogo", "EGAME");
		Activity activity = launchApp();
		assertNull(logoText(activity));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("", logoText(activity));
		int logoColor = background(activity);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("", logoText(activity));
		// Both splash stages leave the logo text empty, so the second stage is told apart from the
		// first only by its different background colour.
		assertTrue(background(activity) != logoColor);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Only after the third step does the check-update text appear, and the domain check then
		// leads on to the game.
		assertEquals(string(R.string.txt_check_update), logoText(activity));
		assertEquals(WesttravelTVActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
	}

	@Test
	public void unreachableServerBadDomainReplyAndBadVersionReplyShowConnectFailure() throws Exception {
		String failed = string(R.string.txt_connect_server_failed);
		// The real domain endpoint is saved so that the third case can restore it after the first
		// two replace it.
		String endpoint = meta("endpointgame");
		// Port 1 refuses the connection, so the domain request fails outright.
		setMeta("endpointgame", "http://127.0.0.1:1/domain");
		launchApp();
		press(waitForAlert(failed), DialogInterface.BUTTON_NEGATIVE);

		// This URL answers, but not with a domain reply, so the launcher must also treat an
		// unexpected reply as a connect failure.
		setMeta("endpointgame", endpoint.replace("/domain", "/account/create"));
		launchApp();
		waitForAlert(failed).dismiss();

		setMeta("endpointgame", endpoint);
		// A version that is not a number counts as a failure too, and the check must not go on to
		// the game.
		server().setVersion("not a number", null);
		Activity activity = launchApp();
		waitForAlert(failed);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void logoActivityStartsGameOrUpdate() throws Exception {
		// LogoActivity is built directly rather than through launchApp(), and it makes the same
		// choice between game and update.
		Activity activity = Robolectric.buildActivity(LogoActivity.class).setup().get();
		assertEquals(string(R.string.txt_check_update), logoText(activity));
		assertEquals(WesttravelTVActivity.class.getName(), nextActivity(activity).getComponent().getClassName());

		// With the server reporting version 2, the same screen starts the update screen instead of
		// the game.
		server().setVersion("2", null);
		activity = Robolectric.buildActivity(LogoActivity.class).setup().get();
		assertEquals(GameUpdateActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
	}

	/** Goes through the launcher to the update screen, as a newer version leads there. */
	private Activity updateScreen(File packageFile) throws Exception {
		// The file passed here is what the server hands out as the version 2 package; a missing
		// file makes the download fail.
		server().setVersion("2", packageFile);
		Intent next = nextActivity(launchApp());
		assertEquals(GameUpdateActivity.class.getName(), next.getComponent().getClassName());
		return start(next);
	}

	@Test
	public void newerApkIsDownloadedAndHandedToInstaller() throws Exception {
		// (byte)(i * 31) wraps modulo 256, giving varied bytes, so a truncated or reordered copy
		// fails assertArrayEquals; 300000 bytes is shown in megabytes, hence the "M" check below.
		byte[] content = new byte[300000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i * 31);
		}
		File apk = mFolder.newFile("game-2.apk");
		Files.write(apk.toPath(), content);
		Activity activity = updateScreen(apk);

		Intent install = nextActivity(activity);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent's data URI names the downloaded file, which must match the served
		// package byte for byte.
		assertArrayEquals(content, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_download)).getProgress());
		assertTrue(((TextView) activity.findViewById(R.id.txt_download_size)).getText().toString().endsWith("M"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newerGameDataIsUnpackedIntoFilesDirAndGameStarts() throws Exception {
		File zip = mFolder.newFile("data-2.zip");
		// The archive holds a directory entry followed by one file in it; try-with-resources
		// closes the stream, which writes the zip's central directory.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("data/"));
			out.putNextEntry(new ZipEntry("data/level1.txt"));
			out.write("第一关".getBytes(StandardCharsets.UTF_8));
		}
		Activity activity = updateScreen(zip);

		assertEquals(WesttravelTVActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
		// Entries are unpacked under the files directory with their paths kept, so
		// "data/level1.txt" becomes filesDir/data/level1.txt, and the directory entry becomes a
		// real directory.
		File level = new File(context().getFilesDir(), "data/level1.txt");
		assertEquals("第一关", new String(Files.readAllBytes(level.toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(context().getFilesDir(), "data").isDirectory());
	}

	@Test
	public void failedDownloadShowsUpdateFailed() throws Exception {
		// The file is never created, so the download fails and the update-failed alert appears.
		Activity activity = updateScreen(new File(mFolder.getRoot(), "missing-2.zip"));
		press(waitForAlert(string(R.string.txt_update_failed)), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAsksBeforeLeavingEachScreen() throws Exception {
		// The maintenance notice stops both launcher screens at an alert, so each stays in front
		// for the back-key check.
		server().setMaintain("服务器维护中");
		Class<?>[] screens = { LogoActivity.class, Logo2Activity.class, GameUpdateActivity.class, WesttravelTVActivity.class };
		// The alert each screen shows first, in the same order as screens; it is dismissed before
		// pressing back. The update screen, started here with no update to fetch, shows
		// update-failed, while the game shows nothing (null).
		String[] firstShown = { "服务器维护中", "服务器维护中", string(R.string.txt_update_failed), null };
		for (int i = 0; i < screens.length; i++) {
			Activity activity = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
			if (firstShown[i] != null) {
				waitForAlert(firstShown[i]).dismiss();
			}
			// onKeyDown must return true, consuming back instead of letting it close the screen.
			assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			AlertDialog dialog = waitForAlert(string(R.string.txt_exit_message));
			assertEquals(string(R.string.txt_exit_title), shadowOf(dialog).getTitle().toString());
			// The negative button cancels, and the screen must stay open.
			press(dialog, DialogInterface.BUTTON_NEGATIVE);
			assertTrue(!activity.isFinishing());
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// A second back followed by the positive button confirms the exit and finishes the
			// screen.
			press(waitForAlert(string(R.string.txt_exit_message)), DialogInterface.BUTTON_POSITIVE);
			assertTrue(activity.isFinishing());
		}
	}
}
