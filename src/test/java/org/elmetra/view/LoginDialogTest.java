/*
 * Drives LoginDialog and AccountDialog the way a player would: it opens them through
 * GameHelper.doLogin2, types with setText, clicks buttons and presses back. Server requests finish
 * off the main thread, so every step waits on the ViewFlipper's displayed page, on an alert, or on
 * a dialog showing. Every test starts the game activity in @Before, and the dialogs read and
 * update the AccountRecord singleton, which the tests check after each step.
 */
package org.elmetra.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import net.elmetra.westtraveltv.WesttravelTVActivity;

import org.elmetra.AppTestCase;
import org.elmetra.account.AccountInfo;
import org.elmetra.account.AccountRecord;
import org.elmetra.lib.GameHelper;
import org.elmetra.libkylin3d.R;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 11 to 14: the login dialog's pages and the account switch dialog. */
public class LoginDialogTest extends AppTestCase {
	/**
	 * Indexes of the ViewFlipper's pages, matched by waitForPage() against getDisplayedChild().
	 */
	private static final int LOGIN_PAGE = 0;
	private static final int REGIST_PAGE = 1;
	private static final int BIND_PAGE = 2;
	private static final int PASSWORD_PAGE = 3;
	/**
	 * Counts the names made in this run, so two calls within one millisecond still differ.
	 */
	private static int msNames = 0;

	@Before
	public void startGame() {
		Robolectric.buildActivity(WesttravelTVActivity.class).setup();
	}

	/** A username that the stand-in server hasn't seen yet. */
	private static String newName() {
		// For example, a clock ending in 123456 and a counter of 0 give "u123456_0".
		return String.format("u%06d_%d", System.currentTimeMillis() % 1000000, msNames++);
	}

	private static <T extends Dialog> T showing(Class<T> type) throws InterruptedException {
		// Waits until some dialog of the type is showing, then returns the last showing one in
		// shown order, since earlier instances stay in ShadowDialog's list.
		waitFor("a " + type.getSimpleName(), () -> ShadowDialog.getShownDialogs().stream()
				.anyMatch(dialog -> type.isInstance(dialog) && dialog.isShowing()));
		return ShadowDialog.getShownDialogs().stream().filter(dialog -> type.isInstance(dialog) && dialog.isShowing())
				.map(type::cast).reduce((first, last) -> last).get();
	}

	/** Opens the login dialog as the engine does, and waits until its login page shows an account. */
	private static LoginDialog openLogin() throws InterruptedException {
		GameHelper.doLogin2("", "landscape");
		LoginDialog dialog = showing(LoginDialog.class);
		// The account field can fill in after the dialog appears, once a request completes, so
		// tests wait for it before reading it.
		waitFor("an account on the login page", () -> text(dialog, R.id.login_edit_account).length() > 0);
		return dialog;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void type(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
	}

	private static void waitForPage(Dialog dialog, int page) throws InterruptedException {
		ViewFlipper flipper = (ViewFlipper) dialog.findViewById(R.id.ap_account_flipper_view_root);
		waitFor("page " + page, () -> flipper.getDisplayedChild() == page);
	}

	@Test
	public void loginPageShowsCreatedAccountAndLogsIn() throws Exception {
		LoginDialog dialog = openLogin();
		AccountInfo account = AccountRecord.getInstance().getAccountBind();
		assertEquals(account.getAccountID(), text(dialog, R.id.login_edit_account));
		String password = text(dialog, R.id.login_edit_password);
		assertEquals(account.getPassword(), password);

		// An empty account shows its tip under the account field, and bind stays disabled until a
		// login succeeds.
		type(dialog, R.id.login_edit_account, "");
		click(dialog, R.id.login_btn_login);
		assertEquals(string(R.string.txt_please_enter_hzaccount), text(dialog, R.id.login_txt_tips0));
		assertFalse(dialog.findViewById(R.id.login_btn_bind).isEnabled());
		type(dialog, R.id.login_edit_account, account.getAccountID());
		type(dialog, R.id.login_edit_password, "");
		click(dialog, R.id.login_btn_login);
		assertEquals(string(R.string.txt_please_enter_hzpassword), text(dialog, R.id.login_txt_tips1));

		// A wrong password raises the login-failed alert and leaves the dialog open.
		type(dialog, R.id.login_edit_password, "wrong99");
		click(dialog, R.id.login_btn_login);
		waitForAlert(string(R.string.txt_login_failed)).dismiss();
		assertTrue(dialog.isShowing());

		type(dialog, R.id.login_edit_password, password);
		click(dialog, R.id.login_btn_login);
		// A correct login reports the account ID to the engine, closes the dialog and enables
		// bind.
		waitForEngine("nativeLoginComplete({\"ret\":0,\"platformid\":\"" + account.getAccountID() + "\"})");
		assertFalse(dialog.isShowing());
		assertTrue(dialog.findViewById(R.id.login_btn_bind).isEnabled());
	}

	@Test
	public void createPageValidatesInputThenRegistersAndReturns() throws Exception {
		AccountRecord.getInstance().setAccountBind(new AccountInfo("1", "secret1"));
		LoginDialog dialog = openLogin();
		click(dialog, R.id.login_btn_create);
		waitForPage(dialog, REGIST_PAGE);
		String name = newName();
		// Each row gives the account, the password, the tip field the message goes to, and the
		// expected message; the empty inputs and the short "ab" and "12" are rejected before any
		// request.
		String[][] cases = {
				{ "", "secret12", "tips0", string(R.string.txt_please_enter_username) },
				{ name, "", "tips1", string(R.string.txt_please_enter_hzpassword) },
				{ "ab", "secret12", "tips0", string(R.string.txt_hzaccount_format_error) },
				{ name, "12", "tips1", string(R.string.txt_hzpassword_format_error) } };
		for (String[] input : cases) {
			type(dialog, R.id.create_edit_account, input[0]);
			type(dialog, R.id.create_edit_password, input[1]);
			click(dialog, R.id.create_btn_create);
			assertEquals(input[3], text(dialog, input[2].equals("tips0") ? R.id.create_txt_tips0 : R.id.create_txt_tips1));
		}

		type(dialog, R.id.create_edit_account, name);
		type(dialog, R.id.create_edit_password, "secret12");
		// A successful registration goes back to the login page, binds the new named account and
		// fills in its name and password; the count of 2 includes account "1".
		click(dialog, R.id.create_btn_create);
		waitForPage(dialog, LOGIN_PAGE);
		AccountInfo account = AccountRecord.getInstance().getAccountBind();
		assertEquals(name, account.getAccountName());
		assertTrue(account.getAccountBind());
		assertEquals(2, AccountRecord.getInstance().getAccountCount());
		assertEquals(name, text(dialog, R.id.login_edit_account));
		assertEquals("secret12", text(dialog, R.id.login_edit_password));

		// Registering a name that is already taken raises the register-failed alert.
		click(dialog, R.id.login_btn_create);
		waitForPage(dialog, REGIST_PAGE);
		type(dialog, R.id.create_edit_account, name);
		type(dialog, R.id.create_edit_password, "other123");
		click(dialog, R.id.create_btn_create);
		waitForAlert(string(R.string.txt_regist_failed)).dismiss();
		// Back on the registration page returns to the login page, and back on the login page asks
		// to exit.
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForPage(dialog, LOGIN_PAGE);
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForAlert(string(R.string.txt_exit_message));
	}

	@Test
	public void bindNamesTheAccountThenSetsItsPassword() throws Exception {
		LoginDialog dialog = openLogin();
		click(dialog, R.id.login_btn_bind);
		waitForPage(dialog, BIND_PAGE);
		// "ab" is rejected as a name before any request is sent.
		type(dialog, R.id.bind_edit_username, "ab");
		click(dialog, R.id.bind_btn_alter_username);
		assertEquals(string(R.string.txt_hzaccount_format_error), text(dialog, R.id.bind_txt_tips0));
		String name = newName();
		type(dialog, R.id.bind_edit_username, name);
		// A valid name is stored on the bound account and moves the dialog on to the password
		// page.
		click(dialog, R.id.bind_btn_alter_username);
		waitForPage(dialog, PASSWORD_PAGE);
		assertEquals(name, AccountRecord.getInstance().getAccountBind().getAccountName());

		// An empty password and a mismatch each raise an alert; matching passwords return to the
		// login page with the new name and password filled in, and mark the password as bound.
		type(dialog, R.id.password_edit_password0, "");
		click(dialog, R.id.password_btn_alter_password);
		waitForAlert(string(R.string.txt_enter_hzpassword)).dismiss();
		type(dialog, R.id.password_edit_password0, "newpass1");
		type(dialog, R.id.password_edit_password1, "newpass2");
		click(dialog, R.id.password_btn_alter_password);
		waitForAlert(string(R.string.txt_hzpassword_not_match)).dismiss();
		type(dialog, R.id.password_edit_password1, "newpass1");
		click(dialog, R.id.password_btn_alter_password);
		waitForPage(dialog, LOGIN_PAGE);
		assertEquals(name, text(dialog, R.id.login_edit_account));
		assertEquals("newpass1", text(dialog, R.id.login_edit_password));
		assertTrue(AccountRecord.getInstance().getAccountBind().getPasswordBind());

		// Once a name is set, bind opens the password page directly, and back returns to the login
		// page.
		click(dialog, R.id.login_btn_bind);
		waitForPage(dialog, PASSWORD_PAGE);
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForPage(dialog, LOGIN_PAGE);
		// With the password field changed to "secret1", bind raises the inquire-failed alert.
		type(dialog, R.id.login_edit_password, "secret1");
		click(dialog, R.id.login_btn_bind);
		waitForAlert(string(R.string.txt_inquire_failed));
	}

	@Test
	public void switchDialogListsAccountsAndBindsThePickedOne() throws Exception {
		AccountInfo named = new AccountInfo("200001", "secret1");
		named.setAccountName("alice_01", true);
		// The named account is bound last, so it is the current one, and the login page shows its
		// name instead of its ID.
		AccountRecord.getInstance().setAccountBind(new AccountInfo("200002", "secret2"));
		AccountRecord.getInstance().setAccountBind(named);
		LoginDialog dialog = openLogin();
		assertEquals("alice_01", text(dialog, R.id.login_edit_account));

		// Switch hides the login dialog and lists both accounts, with the named one first,
		// labelled by its name.
		click(dialog, R.id.login_btn_switch);
		AccountDialog accounts = showing(AccountDialog.class);
		assertFalse(dialog.isShowing());
		ListView list = (ListView) accounts.findViewById(R.id.account_list_view);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("alice_01", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_txt_account)).getText());
		// Picking row 1 closes the list, binds 200002 and opens a login dialog showing that ID.
		list.getAdapter().getView(1, null, list).performClick();
		assertFalse(accounts.isShowing());
		assertEquals("200002", AccountRecord.getInstance().getAccountBind().getAccountID());
		LoginDialog again = showing(LoginDialog.class);
		assertEquals("200002", text(again, R.id.login_edit_account));

		// Reading the file back after removing an entry gives 200002 at index 0, so the pick was
		// saved to the files directory.
		AccountRecord.getInstance().remove(0);
		AccountRecord.getInstance().readAccount(context().getFilesDir().getAbsolutePath());
		assertEquals("200002", AccountRecord.getInstance().getAccount(0).getAccountID());

		click(again, R.id.login_btn_switch);
		accounts = showing(AccountDialog.class);
		// Back closes the account list and brings a login dialog back; the list's back button does
		// the same, and the login dialog then shown is a new instance, not the one from before.
		accounts.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(accounts.isShowing());
		showing(LoginDialog.class);
		click(showing(LoginDialog.class), R.id.login_btn_switch);
		showing(AccountDialog.class).findViewById(R.id.account_btn_back).performClick();
		assertTrue(showing(LoginDialog.class) != again);
	}
}
