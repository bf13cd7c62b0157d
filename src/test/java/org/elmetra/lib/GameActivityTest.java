/*
 * Tests the game activity: the views it builds at start and the GameHelper and GameBitmap static
 * calls the engine makes, with results read from the engine() text or from view state. Each test
 * starts WesttravelTVActivity first, and view() and child() search the activity last started
 * through startGame(). Work posted to the main thread needs idle() or idleFor() before asserting,
 * and work done on other threads is awaited with waitFor() or waitForEngine(). count() and drawn()
 * parse the engine text to check how often a call came and with what values.
 */
package org.elmetra.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.HashMap;
import java.util.regex.Pattern;

import net.elmetra.westtraveltv.WesttravelTVActivity;

import org.elmetra.AppTestCase;
import org.elmetra.account.AccountInfo;
import org.elmetra.account.AccountRecord;
import org.elmetra.libkylin3d.R;
import org.elmetra.net.Domain;
import org.elmetra.view.LoginDialog;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** Jobs 9, 10 and 16 to 27: the game activity and what the engine asks of it through GameHelper. */
public class GameActivityTest extends AppTestCase {
	/**
	 * Set by startGame() and read by view() and child(), so those helpers must not run before a
	 * game is started.
	 */
	private WesttravelTVActivity mActivity;

	private WesttravelTVActivity startGame() {
		mActivity = Robolectric.buildActivity(WesttravelTVActivity.class).setup().get();
		return mActivity;
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(Class<T> type) {
		// Looks only at the direct children of the frame inside the content view and returns the
		// first child of the given type, or null if there is none.
		ViewGroup frame = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (type.isInstance(frame.getChildAt(i))) {
				return (T) frame.getChildAt(i);
			}
		}
		return null;
	}

	private View child(int index) {
		// Picks a child of the same frame by position; the tests treat index 2 as the progress
		// view and index 4 as the fade view, so reordering the layout breaks them.
		return ((ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startBuildsViewsAndReadsSavedAccounts() throws Exception {
		// The account is written to the files directory and then removed from memory, so a count
		// of 1 after start proves the activity read the file back.
		AccountRecord.getInstance().setAccountBind(new AccountInfo("100", "secret1"));
		AccountRecord.getInstance().writeAccount(context().getFilesDir().getAbsolutePath());
		AccountRecord.getInstance().remove(0);

		startGame();
		assertEquals(1, AccountRecord.getInstance().getAccountCount());
		assertEquals("secret1", AccountRecord.getInstance().getAccountBind().getPassword());
		assertTrue(view(GameGLSurfaceView.class).isFocused());
		assertEquals(View.GONE, view(GameWebView.class).getVisibility());
		assertEquals(View.GONE, child(2).getVisibility());
		assertEquals(View.GONE, child(4).getVisibility());
		assertTrue(view(GameEditField.class) != null);
		// Starting the game also creates an assets directory under the files directory, which
		// showWebFromFile later loads pages from.
		assertTrue(new File(context().getFilesDir(), "assets").isDirectory());
	}

	private int count(String call) {
		// A limit of -1 keeps trailing empty pieces, so pieces minus one is the number of matches:
		// "xax" split on "x" gives "", "a", "" and count 2. Pattern.quote is needed because the
		// calls contain parentheses.
		return engine().split(Pattern.quote(call), -1).length - 1;
	}

	@Test
	public void autoLoginCreatesAccountThenLogsInWithIt() throws Exception {
		startGame();
		// With no saved account, an empty first argument makes the login create an account on the
		// server and then log in with it.
		GameHelper.doLogin("", "landscape");
		waitFor("an account", () -> AccountRecord.getInstance().getAccountCount() == 1);
		String id = AccountRecord.getInstance().getAccountBind().getAccountID();
		// The expected callback carries ret 0 and, as platformid, the ID of the account that was
		// just created.
		String done = "nativeLoginComplete({\"ret\":0,\"platformid\":\"" + id + "\"})";
		waitForEngine(done);
		assertTrue(new File(context().getFilesDir(), "tb_hzgames_account.tab").isFile());

		// A second login reuses the stored account: the completion appears twice, no second
		// account is made, and no dialog opens.
		GameHelper.doLogin("", "landscape");
		waitFor("a second login", () -> count(done) == 2);
		assertEquals(1, AccountRecord.getInstance().getAccountCount());
		assertNull(latestDialog());
	}

	@Test
	public void autoLoginFailuresOpenLoginDialog() throws Exception {
		startGame();
		// The server rejects this ID and password, so automatic login fails and falls back to the
		// login dialog.
		AccountRecord.getInstance().setAccountBind(new AccountInfo("999999", "wrong1"));
		GameHelper.doLogin("", "landscape");
		waitFor("the login dialog", () -> latestDialog() instanceof LoginDialog);
		latestDialog().dismiss();

		AccountRecord.getInstance().remove(0);
		// With the account removed and the API pointed at a refused port, account creation fails
		// as well; this also opens the dialog, and the engine is never told of a completion.
		Domain.setEndpoint(Domain.ENDPOINT_API, "http://127.0.0.1:1");
		GameHelper.doLogin("", "landscape");
		waitFor("the login dialog", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoginDialog && d.isShowing()));
		assertEquals(0, count("nativeLoginComplete"));
	}

	@Test
	public void purchaseGoesToRegisteredChannelOnly() throws Exception {
		startGame();
		// TXZF is a registered channel, so purchase() returns true, yet the charge reports an
		// error result with the order ID passed back unchanged.
		assertTrue(GameHelper.purchase("{\"channel\":\"TXZF\",\"orderid\":\"42\"}"));
		waitForEngine("nativePurchaseResult(");
		// Takes the text after the first "nativePurchaseResult(" up to the ")" that ends that
		// line, which is the JSON result.
		JSONObject result = new JSONObject(engine().split("nativePurchaseResult\\(")[1].split("\\)\n")[0]);
		assertEquals(GameCharge.RECHARGE_ERROR_OCCURRED, result.getInt("ret"));
		assertEquals("42", result.getString("orderid"));

		// An unknown channel, a body that is not JSON, and loginCallback on TXZF each return
		// false.
		assertFalse(GameHelper.purchase("{\"channel\":\"NOPE\"}"));
		assertFalse(GameHelper.purchase("not json"));
		assertFalse(GameHelper.loginCallback("{\"channel\":\"TXZF\"}"));
	}

	@Test
	public void webViewLoadsPagesAndReportsToEngine() throws Exception {
		startGame();
		GameWebView webView = view(GameWebView.class);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		String url = Domain.getEndpoint(Domain.ENDPOINT_API) + "/page.html";
		assertTrue(GameHelper.showWebFromUrl(url));
		idle();
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		// The page only becomes visible and is reported once onPageFinished is called, which the
		// test does by hand through the shadow's client.
		client.onPageFinished(webView, url);
		assertEquals(View.VISIBLE, webView.getVisibility());
		waitForEngine("nativeWebLoadFinished(" + url + ")");

		GameHelper.showWebFromFile("/help/index.html");
		idle();
		String local = shadowOf(webView).getLastLoadedUrl();
		// A path is loaded from under filesDir/assets, but the engine is told the path it passed,
		// not the full file URL.
		assertEquals("file:///" + context().getFilesDir().getAbsolutePath() + "/assets/help/index.html", local);
		client.onPageFinished(webView, local);
		waitForEngine("nativeWebLoadFinished(/help/index.html)");

		Object game = shadowOf(webView).getJavascriptInterface("Game");
		// A command sent while the page is at another host is not forwarded; once the local page
		// has started, "close" is.
		client.onPageStarted(webView, "http://127.0.0.2:8080/elsewhere.html", null);
		game.getClass().getMethod("sendCommand", String.class).invoke(game, "pay");
		client.onPageStarted(webView, local, null);
		game.getClass().getMethod("sendCommand", String.class).invoke(game, "close");
		waitForEngine("nativeWebCallback(close)");
		assertEquals(0, count("nativeWebCallback(pay)"));
		// Load errors pass the error code and the URL through to the engine, here -2 for the given
		// URL.
		client.onReceivedError(webView, -2, "unreachable", url);
		waitForEngine("nativeWebLoadErrorOccurred(" + url + ", -2)");

		GameHelper.closeWebView();
		idle();
		assertEquals(View.GONE, webView.getVisibility());
	}

	@Test
	public void fadeOutAndInReportWhenAnimationsEnd() throws Exception {
		startGame();
		View fade = child(4);
		GameHelper.fadeOut();
		idle();
		// Fading out shows the fade view at once, and the callback comes only after the animation
		// has run for about a second.
		assertEquals(View.VISIBLE, fade.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitForEngine("nativeFadeOutCallback()");

		GameHelper.fadeIn();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitForEngine("nativeFadeInCallback()");
		// Fading in reports when it ends and hides the fade view again.
		assertEquals(View.GONE, fade.getVisibility());
	}

	@Test
	public void keyboardSeedsEditFieldReportsTypingAndCloses() throws Exception {
		startGame();
		GameEditField editField = view(GameEditField.class);
		GameGLSurfaceView glView = view(GameGLSurfaceView.class);
		InputMethodManager imm = (InputMethodManager) context().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Opening the keyboard puts the given text in the edit field, focuses it and shows the
		// soft input, but does not report that seed text to the engine.
		GameHelper.openIMEKeyboard("abc", 0, 3);
		idle();
		assertEquals("abc", editField.getText().toString());
		assertTrue(editField.isFocused());
		assertTrue(shadowOf(imm).isSoftInputVisible());
		assertFalse(engine().contains("nativeSetEditText(abc"));

		// Only later edits are reported, here "abcd" after one appended character.
		editField.append("d");
		waitForEngine("nativeSetEditText(abcd, ");

		GameHelper.closeIMEKeyboard();
		idle();
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertTrue(glView.isFocused());

		// Null text opens the field empty, and back inside the field returns focus to the GL view.
		GameHelper.openIMEKeyboard(null, 0, 0);
		idle();
		assertEquals("", editField.getText().toString());
		editField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(glView.isFocused());
	}

	@Test
	public void progressViewShowsAfterOneSecondAndHides() throws Exception {
		startGame();
		View progress = child(2);
		GameHelper.showProgressView(true);
		// Showing is delayed by about a second: after 900 ms the view is still gone, and after
		// 1100 ms it is visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertEquals(View.GONE, progress.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.VISIBLE, progress.getVisibility());

		// A hide that arrives before the delay has passed cancels the pending show, so the view
		// stays gone.
		GameHelper.showProgressView(true);
		GameHelper.showProgressView(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void exitGameAsksOrLeaves() throws Exception {
		startGame();
		// true asks first, and the negative button keeps the game running.
		GameHelper.exitGame(true);
		idle();
		AlertDialog dialog = waitForAlert(string(R.string.txt_exit_message));
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(mActivity.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		// false exits at once: the activity finishes and the process is killed.
		GameHelper.exitGame(false);
		idle();
		assertTrue(mActivity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void glBackgroundIsSetByResourceId() throws Exception {
		startGame();
		GameGLSurfaceView glView = view(GameGLSurfaceView.class);
		assertTrue(glView.getBackground() != null);
		// A resource ID of 0 clears the background, while a drawable ID sets that drawable,
		// checked here by its colour.
		GameHelper.setGLBackground(0);
		idle();
		assertNull(glView.getBackground());
		GameHelper.setGLBackground(R.drawable.ap_logo_bg);
		idle();
		assertEquals(0xFF101828, ((GradientDrawable) glView.getBackground()).getColor().getDefaultColor());
	}

	private static MotionEvent touch(int action, float... xy) {
		return touchFrom(0, action, xy);
	}

	/** An event whose pointers have the ids firstId, firstId + 1, ... */
	private static MotionEvent touchFrom(int firstId, int action, float... xy) {
		// Coordinates come in x, y pairs, so count is half the array length and any odd trailing
		// value is ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = firstId + i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		long now = SystemClock.uptimeMillis();
		// The zero and one arguments after the coords are the meta state, button state, x and y
		// precision, device ID, edge flags, source and flags.
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesPinchAndKeysGoToEngine() throws Exception {
		startGame();
		GameGLSurfaceView glView = view(GameGLSurfaceView.class);
		// One pointer, ID 0, is passed through for down, move, up and cancel with its coordinates.
		glView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		waitForEngine("nativeTouchesBegin(0, 10.0, 20.0)");
		glView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 12, 24));
		waitForEngine("nativeTouchesMove(0, 12.0, 24.0)");
		glView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 12, 24));
		waitForEngine("nativeTouchesEnd(0, 12.0, 24.0)");
		glView.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 5, 6));
		waitForEngine("nativeTouchesCancel(0, 5.0, 6.0)");

		glView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// The second pointer goes down at index 1 and is reported as a begin for pointer ID 1.
		glView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		waitForEngine("nativeTouchesBegin(1, 200.0, 100.0)");
		glView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
		// The pointers move from 100 apart (100 and 200) to 200 apart (50 and 250), so the scale
		// is 100 / 200 = 0.50, and the centre is (50 + 250) / 2 = 150.
		waitForEngine("nativeScaleView(0.50, 0.50, 150.0, 100.0)");
		// Once pointer 1 has been lifted, later two-pointer moves are reported as plain moves,
		// with no further scale, so nativeScaleView appears only once.
		glView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 100, 250, 100));
		waitForEngine("nativeTouchesEnd(1, 250.0, 100.0)");
		glView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 100, 290, 100));
		waitForEngine("nativeTouchesMove(1, 290.0, 100.0)");
		assertEquals(1, count("nativeScaleView"));
		// touchFrom starts the IDs at 1, so this single-pointer up ends pointer 1.
		glView.dispatchTouchEvent(touchFrom(1, MotionEvent.ACTION_UP, 290, 100));
		waitForEngine("nativeTouchesEnd(1, 290.0, 100.0)");

		// D-pad keys are consumed and forwarded by key code, where 19 is KEYCODE_DPAD_UP.
		assertTrue(glView.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		assertTrue(glView.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)));
		waitForEngine("nativeKeyDown(19)");
		waitForEngine("nativeKeyUp(19)");
		// Volume keys (code 24) must not reach the engine, while back (code 4) does.
		glView.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		glView.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		glView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForEngine("nativeKeyDown(4)");
		assertEquals(0, count("(24)"));
	}

	@Test
	public void textBitmapIsDrawnIntoPowerOfTwoPixels() throws Exception {
		startGame();
		assertTrue(GameBitmap.createBitmap("#FF0000红色12##\r\n第二行", "宋体", 24, 0xFFFFFFFF, 0x33, 300, 50, true, 0xFF000000, 1, true));
		// The 300 by 50 area rounds up to powers of two, 512 by 64, so the used fraction is 300 /
		// 512 ≈ 0.586 by 50 / 64 ≈ 0.781, with 512 × 64 × 4 = 131072 bytes.
		waitForEngine("nativeInitBitmapDC(512, 64, 0.586, 0.781, 131072 bytes, ");
		assertFalse(engine().contains("131072 bytes, 0 drawn"));

		// Sizes that are already powers of two stay 64 by 32 with fractions of 1.000, giving 64 ×
		// 32 × 4 = 8192 bytes; empty text draws no pixels.
		GameBitmap.createBitmap("", "DejaVuSans.ttf", 24, 0xFFFFFFFF, 0x11, 64, 32, false, 0, 0, false);
		waitForEngine("nativeInitBitmapDC(64, 32, 1.000, 1.000, 8192 bytes, 0 drawn)");
	}

	/** The number of pixels the engine was handed as drawn by the last createBitmap. */
	private int drawn() throws Exception {
		String[] calls = engine().split("nativeInitBitmapDC\\(");
		String last = calls[calls.length - 1];
		// Adds 7 to skip "bytes, ". In "512, 64, 0.586, 0.781, 131072 bytes, 900 drawn)" the piece
		// between is "900".
		return Integer.parseInt(last.substring(last.indexOf("bytes, ") + 7, last.indexOf(" drawn")));
	}

	@Test
	public void textBitmapWrapsOnlyWhenMultiline() throws Exception {
		startGame();
		// Forty digits at size 24 do not fit in 128 pixels, so single-line mode clips the text.
		// Multiline mode wraps it onto more lines and must draw more than twice as many pixels.
		String text = "1234567890123456789012345678901234567890";
		GameBitmap.createBitmap(text, "宋体", 24, 0xFFFFFFFF, 0x11, 128, 128, false, 0, 0, false);
		waitForEngine("nativeInitBitmapDC(128, 128,");
		int single = drawn();
		GameBitmap.createBitmap(text, "宋体", 24, 0xFFFFFFFF, 0x11, 128, 128, false, 0, 0, true);
		waitFor("the second bitmap", () -> count("nativeInitBitmapDC(") == 2);
		assertTrue(single > 0 && drawn() > single * 2);
	}

	@Test
	public void appAndDeviceInfo() throws Exception {
		startGame();
		JSONObject device = new JSONObject(GameHelper.getDeviceInfo());
		assertTrue(device.has("model") && device.has("manufacturer"));
		assertEquals("1.0", GameHelper.getVersionName(context()));
		assertEquals(1, GameHelper.getVersionCode(context()));
		TelephonyManager telephony = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		// With no phone radio, the device ID falls back to ANDROID_ID; with GSM, the telephony
		// device ID is used instead.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "tvbox0001");
		assertEquals("tvbox0001", GameHelper.getDeviceId(context()));
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(telephony).setDeviceId("860000000000001");
		assertEquals("860000000000001", GameHelper.getDeviceId(context()));
		assertEquals("net.elmetra.westtraveltv.hisense", GameHelper.getPackageName());
		assertEquals("hisense", GameHelper.getMetaString(context(), "channel"));
		assertNull(GameHelper.getMetaString(context(), "missing"));
		assertEquals("0CC175B9C0F1B6A831C399E269772661", GameHelper.md5("a".getBytes("UTF-8")));
		assertEquals("游戏", GameHelper.getString("游戏".getBytes("UTF-8"), "UTF-8"));
		// Null bytes and an unknown charset both give an empty string rather than an exception.
		assertEquals("", GameHelper.getString(null, "UTF-8"));
		assertEquals("", GameHelper.getString(new byte[] {65}, "no-such-charset"));
		assertEquals(context().getFilesDir().getAbsolutePath(), GameHelper.getWriteablePath(context()));
		assertTrue(new File(GameHelper.getWriteablePath0(context())).isDirectory());

		File file = new File(context().getFilesDir(), "update.apk");
		file.createNewFile();
		// "640" is read as octal, owner rw, group r, others none, which is rw-r-----.
		GameHelper.setPermission("640", file.getAbsolutePath());
		assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
	}

	@Test
	public void domainEndpointsSurviveRecreation() throws Exception {
		Domain.setEndpoint("extra", "http://127.0.0.1:9/extra");
		ActivityController<WesttravelTVActivity> controller = Robolectric.buildActivity(WesttravelTVActivity.class).setup();
		Bundle saved = new Bundle();
		// The endpoint map is saved into the instance state and then replaced by an empty map, so
		// the value found after recreation can only come from the restored bundle.
		controller.saveInstanceState(saved);
		Domain.msEndpoint = new HashMap<String, String>();
		Robolectric.buildActivity(WesttravelTVActivity.class).setup(saved);
		assertEquals("http://127.0.0.1:9/extra", Domain.getEndpoint("extra"));
		// A name that is not in the map gives the default passed in.
		assertEquals("/x", Domain.getEndpoint("missing", "/x"));
	}
}
