/*
 * Shows a full-screen list of the accounts held by the AccountRecord singleton and lets the user
 * pick one to sign in with. The adapter reads the account count and each entry from that singleton
 * whenever the list asks, so the rows follow its current contents. Tapping a row marks that
 * account as bound, writes the record to the game's writable path, closes the dialog and opens a
 * LoginDialog. The back key and the back button both return to a LoginDialog without changing the
 * record.
 */
package org.elmetra.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.elmetra.account.AccountInfo;
import org.elmetra.account.AccountRecord;
import org.elmetra.lib.GameHelper;
import org.elmetra.libkylin3d.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountDialog extends Dialog {
	private static final Logger msLogger = LoggerFactory.getLogger(AccountDialog.class);

	private ListView mAccountList = null;

	public AccountDialog(Context context) {
		// The translucent full-screen theme lets the layout cover the whole screen with no title
		// bar.
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is added, so this call has to stay
		// ahead of setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.ap_dialog_account);
		setupUi();

		msLogger.info(AccountDialog.class.getName() + "#onCreate()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back replaces this dialog with a fresh LoginDialog and consumes the key; every other key
		// gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.dismiss();
			new LoginDialog(this.getContext()).show();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	private void setupUi() {
		mAccountList = (ListView) findViewById(R.id.account_list_view);
		mAccountList.setAdapter(new AccountAdapter());
		// Letting the rows themselves take focus is what fires each row's focus listener that
		// shows or hides its star.
		mAccountList.setItemsCanFocus(true);

		findViewById(R.id.account_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountDialog.this.dismiss();
				new LoginDialog(AccountDialog.this.getContext()).show();
			}
		});
	}

	private class AccountAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return AccountRecord.getInstance().getAccountCount();
		}

		@Override
		public Object getItem(int position) {
			// Rows never read their data through this method; getView fetches the AccountInfo by
			// position from AccountRecord itself.
			return "";
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.ap_layout_accountlist, null);
			}

			TextView accountView = (TextView) convertView.findViewById(R.id.list_txt_account);
			final ImageView focusView = (ImageView) convertView.findViewById(R.id.list_img_star);
			// A recycled row may still show the star from its previous position, so it starts
			// hidden and only focus makes it visible.
			focusView.setVisibility(View.INVISIBLE);

			final AccountInfo accountInfo = AccountRecord.getInstance().getAccount(position);

			// A bound account is labelled by its name; any other account is labelled by its ID.
			accountView.setText(accountInfo.getAccountBind() ? accountInfo.getAccountName() : accountInfo
					.getAccountID());
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The account is looked up again by position when the click happens, and is
					// not taken from the label-time lookup.
					AccountInfo accountInfo = AccountRecord.getInstance().getAccount(position);
					AccountRecord.getInstance().setAccountBind(accountInfo);
					// The record is saved before the dialog closes, so the LoginDialog opened next
					// starts after the selection is written.
					AccountRecord.getInstance().writeAccount(GameHelper.getWriteablePath(AccountDialog.this.getContext()));
					AccountDialog.this.dismiss();
					new LoginDialog(AccountDialog.this.getContext()).show();
				}
			});

			convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					focusView.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
				}
			});

			return convertView;
		}
	}
}
