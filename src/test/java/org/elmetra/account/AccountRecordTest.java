/*
 * Exercises the shared AccountRecord singleton in three areas. It writes the account list to a
 * file and reads it back, checks that an unreadable or missing file leaves the list intact, and
 * checks the binding rules. Because the instance persists across tests, clear empties it before
 * each one by removing the head until the count is zero.
 */
package org.elmetra.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 15: saved accounts, and the record's binding rules. */
public class AccountRecordTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private final AccountRecord mRecord = AccountRecord.getInstance();

	@Before
	public void clear() {
		while (mRecord.getAccountCount() > 0) {
			mRecord.remove(0);
		}
	}

	private static AccountInfo account(String id, String name) {
		AccountInfo info = new AccountInfo(id, "pw" + id);
		// Each account's password is pw plus its id, and its name counts as bound only when one is
		// given.
		info.setAccountName(name, !name.isEmpty());
		return info;
	}

	@Test
	public void accountsAreWrittenToTheFileAndReadBack() throws Exception {
		String path = mFolder.getRoot().getAbsolutePath();
		AccountInfo second = account("2", "bob_0002");
		second.setPassword("chosen1", true);
		mRecord.setAccountBind(account("1", ""));
		// Bound last, so it becomes the current binding at index 0, and account 1 moves to index
		// 1.
		mRecord.setAccountBind(second);
		mRecord.writeAccount(path);
		assertTrue(new File(path, "tb_hzgames_account.tab").isFile());

		clear();
		mRecord.readAccount(path);
		assertEquals(2, mRecord.getAccountCount());
		AccountInfo read = mRecord.getAccountBind();
		assertEquals("2", read.getAccountID());
		assertEquals("bob_0002", read.getAccountName());
		assertEquals("chosen1", read.getPassword());
		assertTrue(read.getAccountBind() && read.getPasswordBind());
		assertFalse(mRecord.getAccount(1).getAccountBind());
		assertEquals("pw1", mRecord.getAccount(1).getPassword());
	}

	@Test
	public void unreadableFileLeavesTheListAsItWas() throws Exception {
		mRecord.setAccountBind(account("1", ""));
		// Three bytes that do not form a valid account file. Reading them, and reading a folder
		// with no file, must both leave account 1 in place.
		Files.write(new File(mFolder.getRoot(), "tb_hzgames_account.tab").toPath(), new byte[] {1, 2, 3});
		mRecord.readAccount(mFolder.getRoot().getAbsolutePath());
		mRecord.readAccount(new File(mFolder.getRoot(), "missing").getAbsolutePath());
		assertEquals(1, mRecord.getAccountCount());
		assertEquals("1", mRecord.getAccountBind().getAccountID());
	}

	@Test
	public void bindingMovesToFrontReplacesSameIdAndFallsBackToFirst() {
		mRecord.setAccountBind(account("1", ""));
		mRecord.setAccountBind(account("2", "carol_02"));
		// Binding an id already present replaces that entry and moves it to the front, so the
		// count stays 2.
		mRecord.setAccountBind(account("1", "alice_01"));
		assertEquals(2, mRecord.getAccountCount());
		assertEquals("alice_01", mRecord.getAccount(0).getAccountName());
		assertEquals("2", mRecord.findAccount("carol_02").getAccountID());
		// findAccount matches either a name or an id, and an index past the end gives null rather
		// than throwing.
		assertEquals("1", mRecord.findAccount("1").getAccountID());
		assertNull(mRecord.getAccount(5));

		mRecord.remove(0);
		// With the bound head removed, the binding falls back to the first remaining account, and
		// binding null leaves it there.
		assertEquals("2", mRecord.getAccountBind().getAccountID());
		mRecord.setAccountBind(null);
		assertEquals("2", mRecord.getAccountBind().getAccountID());
	}
}
