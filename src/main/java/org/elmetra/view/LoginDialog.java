/*
 * Runs a full-screen account dialog with four pages (login, create account, bind a name, set a
 * password) held in one ViewFlipper, each driven by an inner action object that owns its page
 * view. setupUi inflates the pages, passes each to its action's setupAction and makes login
 * current; setCurrentAction is the only place mCurrentAction changes, and key presses reach that
 * action before the Dialog. Each page checks its inputs, shows a non-cancelable progress dialog
 * and sends a request through AsyncHttp; every callback is posted through mHandler, where the
 * progress dialog is dismissed and a result handler runs. Successful results update the shared
 * AccountRecord, make the returned account the bound one and write the record to the writable
 * path, then refresh the login fields, switch page, or report the login to GameHelper and close.
 */
package org.elmetra.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;
import org.elmetra.account.AccountInfo;
import org.elmetra.account.AccountRecord;
import org.elmetra.lib.GameHelper;
import org.elmetra.libkylin3d.R;
import org.elmetra.net.AsyncHttp;
import org.elmetra.net.AsyncHttpCallback;
import org.elmetra.net.Domain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 登录及创建账号对话框.  */
public class LoginDialog extends Dialog {
	/** 日志对象. */
	private static final Logger msLogger = LoggerFactory.getLogger(LoginDialog.class);
	/** 不使用Flipper动画. */
	private static final int FLIPPER_ANIMATION_NONE = -1;
	
	/** Flipper视图. */
	private ViewFlipper mViewFlipper = null;
	/** 当前动作. */
	private AccountAction mCurrentAction = null;
	/** 登录动作. */
	private LoginAction mLoginAction = new LoginAction();
	/** 创建帐号动作. */
	private RegistAction mRegistAction = new RegistAction();
	/** 关联帐号动作. */
	private BindAction mBindAction = new BindAction();
	/** 密码动作. */
	private PasswordAction mPasswordAction = new PasswordAction();
	/** Handler to main thread. */
	private Handler mHandler = new Handler();

	/** 对话框动作接口. */
	private interface AccountAction {
		
		/**
		 * 构建UI.
		 * @param view 视图.
		 */
		void setupAction(View view);
		/** 设定动作为前端页面. */
		void setActive();
		/**
		 * 按键消息.
		 * @param keyCode 按键代码.
		 * @param event 按键事件.
		 * @return 已经处理返回true.
		 */
		boolean onKeyDown(int keyCode, KeyEvent event);
	}

	/**
	 * 构造函数.
	 * @param context 上下文环境.
	 */
	public LoginDialog(Context context) {
		// The translucent, full-screen, no-title theme makes the dialog fill the screen while
		// letting the window behind show through wherever the layout leaves its background
		// transparent.
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features such as FEATURE_NO_TITLE must be requested before setContentView, so the
		// no-title request has to stay ahead of the layout; setupUi has to follow the layout
		// because it finds the flipper by id inside it.
		super.onCreate(savedInstanceState);
		
		// 设定为无标题模式
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// 设定布局文件
		setContentView(R.layout.ap_dialog_login);

		// 构建UI
		setupUi();

		msLogger.info(new StringBuilder(LoginDialog.class.getName()).append("#onCreate()").toString());
	}

	/**
	 * Keys go to the current page's action first, and the Dialog's default handling runs only when
	 * there is no action yet or the action returns false. That is how Back on the login page opens
	 * the quit prompt instead of closing the dialog, and Back on any other page returns to login.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mCurrentAction == null || !mCurrentAction.onKeyDown(keyCode, event)) {
			return super.onKeyDown(keyCode, event);
		} else {
			return true;
		}
	}

	/**
	 * 构建UI.
	 */
	private void setupUi() {
		// Pages are inflated once here and reused for the dialog's whole life. Each later visit
		// resets them only through the action's setActive.
		mViewFlipper = (ViewFlipper)findViewById(R.id.ap_account_flipper_view_root);
		LayoutInflater inflater = (LayoutInflater)getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent drops the layout_ attributes on each page's root element,
		// so these WRAP_CONTENT parameters are what the flipper uses to size every page.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// 登录页面
		View tView = inflater.inflate(R.layout.ap_layout_login, null);
		mViewFlipper.addView(tView, layoutParams);
		// Each action keeps the view it is given. Its setActive later compares that view with the
		// flipper's current child and looks up the child's index, so the order of the addView
		// calls does not affect switching.
		mLoginAction.setupAction(tView);
		// 创建帐号页面
		tView = inflater.inflate(R.layout.ap_layout_regist, null);
		mViewFlipper.addView(tView, layoutParams);
		mRegistAction.setupAction(tView);
		// 关联帐号页面
		tView = inflater.inflate(R.layout.ap_layout_bind, null);
		mViewFlipper.addView(tView, layoutParams);
		mBindAction.setupAction(tView);
		// 密码页面
		tView = inflater.inflate(R.layout.ap_layout_password, null);
		mViewFlipper.addView(tView, layoutParams);
		// After this last page is set up, login is made current with no animation, since none has
		// been set on the flipper yet. Then ADJUST_RESIZE shrinks the window while the soft
		// keyboard is open, and STATE_HIDDEN keeps the keyboard closed when the dialog first
		// appears.
		mPasswordAction.setupAction(tView);
		// 默认动作为登录动作
		setCurrentAction(mLoginAction, FLIPPER_ANIMATION_NONE, FLIPPER_ANIMATION_NONE);

		// 设定输入法弹出窗口不会遮挡住对话框
		getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
		);
	}

	/**
	 * 设定当前动作.
	 * @param accountAction 当前动作.
	 * @param inAnimation 进场动画.
	 * @param outAnimation 退场动画.
	 */
	private void setCurrentAction(AccountAction accountAction, int inAnimation, int outAnimation) {
		// Passing FLIPPER_ANIMATION_NONE leaves whatever animation the flipper already holds; it
		// does not clear it. Forward moves in this class pass the
		// flipin_from_right/flipout_to_left pair, and returns to login pass
		// flipin_from_left/flipout_to_right. The animations are set before setActive, so the
		// setDisplayedChild call inside it plays the new pair.
		mCurrentAction = accountAction;
		
		// 设定动画
		if (inAnimation != FLIPPER_ANIMATION_NONE) {
			mViewFlipper.setInAnimation(getContext(), inAnimation);
		}
		if (outAnimation != FLIPPER_ANIMATION_NONE) {
			mViewFlipper.setOutAnimation(getContext(), outAnimation);
		}
		// 激活当前动作
		mCurrentAction.setActive();
	}

	/**
	 * 显示提示信息对话框.
	 * @param message 提示信息.
	 */
	private void showMessageBox(String message) {
		// The OK listener can be empty because an AlertDialog button dismisses its dialog after
		// the listener returns. The box opens on top of the login dialog and leaves the current
		// page unchanged.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(message);
		builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}
	
	/**
	 * 弹出退出对话框.
	 */
	private void pushQuitDialog() {
		// Opened by Back on the login page. OK ends the whole process through
		// GameHelper.terminateProcess, while Cancel closes only this prompt and leaves the login
		// page current.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.txt_exit_title);
		builder.setMessage(R.string.txt_exit_message);
		builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 退出进程. Important!!!
				GameHelper.terminateProcess();
			}
		});
		builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();

	}

	/** 关联帐号动作. */
	private class BindAction implements AccountAction {
		/** 动作容器视图. */
		private View mActionView = null;
		/** 提示信息. */
		private TextView mTipView = null;

		/**
		 * The bind page lets the user choose a name for the account currently bound in
		 * AccountRecord. Its single button sends that name through bindAccount.
		 */
		@Override
		public void setupAction(View view) {
			mActionView = view;
			mTipView = (TextView)mActionView.findViewById(R.id.bind_txt_tips0);
			mTipView.setText("");

			// 修改关联帐号的按钮
			mActionView.findViewById(R.id.bind_btn_alter_username).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bindAccount();
				}
			});
		}

		@Override
		public void setActive() {
			// The flipper is switched only when this page is not already showing. The name field
			// is cleared on every activation, so text from an earlier visit is never resent.
			if (!mActionView.equals(mViewFlipper.getCurrentView())) {
				mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mActionView));
			}
			((EditText)mActionView.findViewById(R.id.bind_edit_username)).setText("");
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean ret;
			// Back returns straight to the login page, whichever page led here, using the return
			// animation pair, and consumes the key.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				setCurrentAction(mLoginAction, R.anim.ap_account_flipin_from_left, R.anim.ap_account_flipout_to_right);
				ret = true;
			} else {
				ret = false;
			}
			return ret;
		}

		/**
		 * 关联帐号名.
		 */
		private void bindAccount() {
			EditText editText = (EditText)mActionView.findViewById(R.id.bind_edit_username);
			String username = editText.getText().toString();
			mTipView.setText("");
			
			// Each failed check writes its tip and returns before any request is made; the tip is
			// cleared first so an old error does not linger after a corrected entry.
			if (username == null || username.length() <= 0) {
				mTipView.setText(R.string.txt_please_enter_username);
				return;
			}
			// 检查关联帐号名合法性
			if (!Pattern.matches("[\\da-zA-Z0-9_-]{6,10}", username)) {
				mTipView.setText(R.string.txt_hzaccount_format_error);
				return;
			}
			// With indeterminate true and cancelable false, the progress dialog stays up until
			// code dismisses it, so every callback path below dismisses it first.
			final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "", 
					getContext().getString(R.string.txt_wait_process), true, false);
			// The account id comes from the bound account, which the login page's bindComplete
			// sets just before switching here. The request is a GET carrying accountid and the
			// chosen username.
			AccountInfo accountInfo = AccountRecord.getInstance().getAccountBind();
			String requestUrl = Domain.getEndpoint("hzgamesapi", "/account/binding");
			HashMap<String, String> requestArgs = new HashMap<String, String>();
			requestArgs.put("accountid", accountInfo.getAccountID());
			requestArgs.put("username", username);
			// AsyncHttp may call back on another thread, so both callbacks post to mHandler. That
			// runs the dismissal and result handling on the handler's looper thread, where these
			// views can be touched.
			AsyncHttp.getInstance().doGet(this, requestUrl, requestArgs, new AsyncHttpCallback() {
				@Override
				public void onException(final Throwable caught) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							// 关联帐号失败
							bindException(caught);
						}
					});
				}

				@Override
				public void onComplete(final int statusCode, final byte[] rspContent) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							// 关联帐号完成
							bindComplete(statusCode, rspContent);
						}
					});
				}});
		}

		/**
		 * 关联帐号产生异常.
		 * @param caught 失败对象.
		 */
		private void bindException(Throwable caught) {
			// The four network failure types (unknown host, connect timeout, socket error, socket
			// timeout) all show the network message, and any other throwable shows the bind
			// failure text. Since the network branches share one text, their order does not change
			// the outcome.
			if (caught instanceof UnknownHostException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else if (caught instanceof ConnectTimeoutException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else if (caught instanceof SocketException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else if (caught instanceof SocketTimeoutException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else {
				showMessageBox(getContext().getString(R.string.txt_bindname_failed));
			}
		}
		
		/**
		 * 关联帐号回调.
		 * @param statusCode 状态码.
		 * @param rspContent 回文.
		 */
		private void bindComplete(int statusCode, byte[] rspContent) {
			// Any status other than 200, such as 404 or 500, shows the failure message without
			// reading the body.
			if (statusCode != 200) {
				showMessageBox(getContext().getString(R.string.txt_bindname_failed));
				return;
			}
			try {
				// The body is decoded as UTF-8 and must be a JSON object with accountid, username
				// and bindname strings. An absent key makes getString throw, which lands in the
				// catch below. A known id reuses the stored AccountInfo, and an unknown one gets a
				// new AccountInfo with an empty password.
				JSONObject rspObject = new JSONObject(GameHelper.getString(rspContent, "UTF-8"));
				AccountInfo accountInfo = AccountRecord.getInstance().getAccountById(rspObject.getString("accountid"));
				if (accountInfo == null) {
					accountInfo = new AccountInfo(rspObject.getString("accountid"), "");
				}
				// A bindname of exactly "T" marks the name as bound; any other value, such as "F",
				// leaves it unbound.
				accountInfo.setAccountName(rspObject.getString("username"), rspObject.getString("bindname").equals("T"));
				// 设定新关联帐号为当前帐号
				AccountRecord.getInstance().setAccountBind(accountInfo);
				AccountRecord.getInstance().writeAccount(GameHelper.getWriteablePath(getContext()));
				// 切换页面到密码页面
				setCurrentAction(mPasswordAction, R.anim.ap_account_flipin_from_right, R.anim.ap_account_flipout_to_left);
			} catch (Exception e) {
				msLogger.debug(new StringBuilder(getClass().getName())
					.append("#bindComplete() parse bind result failed!!!").toString(), e);
				showMessageBox(getContext().getString(R.string.txt_bindname_failed));
			}
		}
	}

	/** 登录动作. */
	private class LoginAction implements AccountAction {
		/** 动作容器视图. */
		private View mActionView = null;
		/** 提示信息. */
		private TextView mTipView0 = null;
		/** 提示信息. */
		private TextView mTipView1 = null;

		/**
		 * The login page shows the bound account and offers login, an inquiry that leads to
		 * binding, account creation, and a switch to AccountDialog.
		 */
		@Override
		public void setupAction(View view) {
			mActionView = view;
			mTipView0 = (TextView)mActionView.findViewById(R.id.login_txt_tips0);
			mTipView0.setText("");
			mTipView1 = (TextView)mActionView.findViewById(R.id.login_txt_tips1);
			mTipView1.setText("");

			// 关联帐号的按钮
			final Button buttonBind = (Button)mActionView.findViewById(R.id.login_btn_bind);
			// 账号文本编辑框
			final EditText accountEdit = (EditText)mActionView.findViewById(R.id.login_edit_account);
			// 密码文本编辑框
			final EditText passwordEdit = (EditText)mActionView.findViewById(R.id.login_edit_password);
			// Both watchers apply the same rule: the bind button is enabled and focusable only
			// while both fields are non-empty, whichever field changed. For example, account "abc"
			// with an empty password disables it. The setText calls in setAccountInfo also fire
			// these watchers.
			accountEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String account = accountEdit.getText().toString();
					String password = passwordEdit.getText().toString();
					buttonBind.setEnabled((account != null && account.length() > 0)
						&& (password != null && password.length() > 0));
					buttonBind.setFocusable((account != null && account.length() > 0)
						&& (password != null && password.length() > 0));
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void afterTextChanged(Editable s) {
				}
			});
			passwordEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String account = accountEdit.getText().toString();
					String password = passwordEdit.getText().toString();
					buttonBind.setEnabled((account != null && account.length() > 0)
						&& (password != null && password.length() > 0));
					buttonBind.setFocusable((account != null && account.length() > 0)
							&& (password != null && password.length() > 0));
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void afterTextChanged(Editable s) {
				}
			});
			// 关联帐号
			mActionView.findViewById(R.id.login_btn_bind).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bindAccount();
				}
			});
			// 创建帐号
			mActionView.findViewById(R.id.login_btn_create).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentAction(mRegistAction, R.anim.ap_account_flipin_from_right, R.anim.ap_account_flipout_to_left);
				}
			});
			// 登录帐号
			mActionView.findViewById(R.id.login_btn_login).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loginAccount();
				}
			});
			// 帐号切换按钮
			mActionView.findViewById(R.id.login_btn_switch).setOnClickListener(new View.OnClickListener() {
				// This dialog is dismissed before AccountDialog is shown, and nothing here reopens
				// it.
				@Override
				public void onClick(View v) {
					// 隐藏对话框
					LoginDialog.this.dismiss();
					// 显示帐号切换对话框
					AccountDialog accountDialog = new AccountDialog(getContext());
					accountDialog.show();
				}
			});
		}

		@Override
		public void setActive() {
			// setActive runs every time login becomes current. With a bound account, the fields
			// are refilled and anything the user typed is replaced. Without one, registAccount is
			// posted rather than called, so it runs only after the current call chain (setupUi
			// inside onCreate, or a page switch) has returned. Each such activation sends another
			// create request.
			if (!mActionView.equals(mViewFlipper.getCurrentView())) {
				mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mActionView));
			}
			// 获取当前帐号
			AccountInfo accountInfo = AccountRecord.getInstance().getAccountBind();
			if (accountInfo != null) {
				setAccountInfo(accountInfo);
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						registAccount();
					}
				});
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean ret;
			// Back is consumed here, so the Dialog's default never closes the login page; the quit
			// prompt decides instead.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				pushQuitDialog();
				ret = true;
			} else {
				ret = false;
			}
			return ret;
		}

		/**
		 * 设定账号信息.
		 * @param accountInfo 账号信息.
		 */
		private void setAccountInfo(AccountInfo accountInfo) {
			EditText editText = (EditText)mActionView.findViewById(R.id.login_edit_account);
			// The account field shows the name once it is bound, and otherwise the account id. An
			// automatically created account whose bindname was not "T" therefore shows its id.
			editText.setText(accountInfo.getAccountBind() ? accountInfo.getAccountName() : accountInfo.getAccountID());
			editText = (EditText)mActionView.findViewById(R.id.login_edit_password);
			editText.setText(accountInfo.getPassword());
			// A bound password is masked. An unbound one uses the visible-password type, so it can
			// be read as it stands. Focus then goes to the login button.
			if (accountInfo.getPasswordBind()) {
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else {
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			mActionView.findViewById(R.id.login_btn_login).requestFocus();
		}
		
		/**
		 * 注册帐号.
		 */
		private void registAccount() {
			// Automatic account creation sends a GET to the create endpoint with no arguments and
			// expects the server to supply the id, username and password.
			final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "", 
					getContext().getString(R.string.txt_wait_process), true, false);
			String requestUrl = Domain.getEndpoint("hzgamesapi", "/account/create");
			AsyncHttp.getInstance().doGet(this, requestUrl, null, new AsyncHttpCallback() {
				@Override
				public void onException(final Throwable caught) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							// 创建帐号失败
							registException(caught);
						}
					});
				}

				@Override
				public void onComplete(final int statusCode, final byte[] rspContent) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							// 创建帐号完成
							registComplete(statusCode, rspContent);
						}
					});
				}});
		}

		/**
		 * 登录帐号.
		 */
		private void loginAccount() {
			// The account is checked before the password, and each check returns on failure. With
			// both fields empty, only the account tip appears.
			EditText editText = (EditText)mActionView.findViewById(R.id.login_edit_account);
			String username = editText.getText().toString();
			editText = (EditText)mActionView.findViewById(R.id.login_edit_password);
			String password = editText.getText().toString();
			mTipView0.setText("");
			mTipView1.setText("");
			
			if (username == null || username.length() <= 0) {
				mTipView0.setText(R.string.txt_please_enter_hzaccount);
				return;
			}
			if (password == null || password.length() <= 0) {
				mTipView1.setText(R.string.txt_please_enter_hzpassword);
				return;
			}
			final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "", 
					getContext().getString(R.string.txt_wait_process), true, false);
			String requestUrl = Domain.getEndpoint("hzgamesapi", "/account/login");
			HashMap<String, String> requestArgs = new HashMap<String, String>();
			requestArgs.put("account", username);
			requestArgs.put("password", password);
			// Login is a POST carrying account and password. Its results go to loginComplete and
			// loginException.
			AsyncHttp.getInstance().doPost(this, requestUrl, requestArgs, new AsyncHttpCallback() {
				@Override
				public void onException(final Throwable caught) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							// 登录帐号失败
							loginException(caught);
						}
					});
				}

				@Override
				public void onComplete(final int statusCode, final byte[] rspContent) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							// 登录帐号完成
							loginComplete(statusCode, rspContent);
						}
					});
				}});
		}
		
		/**
		 * 关联帐号.
		 */
		private void bindAccount() {
			// This uses the same checks as loginAccount but POSTs to the inquire endpoint. Results
			// go to this class's bindComplete and bindException, which show the inquiry failure
			// text rather than the bind text.
			EditText editText = (EditText)mActionView.findViewById(R.id.login_edit_account);
			String username = editText.getText().toString();
			editText = (EditText)mActionView.findViewById(R.id.login_edit_password);
			String password = editText.getText().toString();
			mTipView0.setText("");
			mTipView1.setText("");
			
			if (username == null || username.length() <= 0) {
				mTipView0.setText(R.string.txt_please_enter_hzaccount);
				return;
			}
			if (password == null || password.length() <= 0) {
				mTipView1.setText(R.string.txt_please_enter_hzpassword);
				return;
			}
			final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "", 
					getContext().getString(R.string.txt_wait_process), true, false);
			String requestUrl = Domain.getEndpoint("hzgamesapi", "/account/inquire");
			HashMap<String, String> requestArgs = new HashMap<String, String>();
			requestArgs.put("account", username);
			requestArgs.put("password", password);
			AsyncHttp.getInstance().doPost(this, requestUrl, requestArgs, new AsyncHttpCallback() {
				@Override
				public void onException(final Throwable caught) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							// 查询帐号失败
							bindException(caught);
						}
					});
				}

				@Override
				public void onComplete(final int statusCode, final byte[] rspContent) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							// 查询帐号完成
							bindComplete(statusCode, rspContent);
						}
					});
				}});
		}

		/**
		 * 注册帐号结束回调.
		 * @param statusCode 状态码.
		 * @param rspContent 回文.
		 */
		private void registComplete(int statusCode, byte[] rspContent) {
			// This handles the automatic creation started by setActive, and a non-200 status shows
			// the registration failure text.
			if (statusCode != 200) {
				showMessageBox(getContext().getString(R.string.txt_regist_failed));
				return;
			}
			try {
				// This is the only handler that takes the password from the response, since the
				// user typed none. A new account receives it through the constructor, and
				// setPassword stores it again together with the bindpwd flag, so an existing
				// account gets it too.
				JSONObject rspObject = new JSONObject(GameHelper.getString(rspContent, "UTF-8"));
				AccountInfo accountInfo = AccountRecord.getInstance().getAccountById(rspObject.getString("accountid"));
				if (accountInfo == null) {
					accountInfo = new AccountInfo(rspObject.getString("accountid"), rspObject.getString("password"));
				}
				accountInfo.setAccountName(rspObject.getString("username"), rspObject.getString("bindname").equals("T"));
				accountInfo.setPassword(rspObject.getString("password"), rspObject.getString("bindpwd").equals("T"));
				// 设定新关联帐号为当前帐号
				AccountRecord.getInstance().setAccountBind(accountInfo);
				AccountRecord.getInstance().writeAccount(GameHelper.getWriteablePath(getContext()));
				// 显示帐号信息到UI
				setAccountInfo(accountInfo);
			} catch (Exception e) {
				msLogger.debug(new StringBuilder(LoginDialog.class.getName())
					.append("#registComplete() parse regist result failed!!!").toString(), e);
				showMessageBox(getContext().getString(R.string.txt_regist_failed));
			}
		}

		/**
		 * 注册帐号产生异常.
		 * @param caught 失败对象.
		 */
		private void registException(Throwable caught) {
			// Network failures show the network message, and anything else shows the registration
			// failure text. This matches BindAction's mapping except for that final text.
			if (caught instanceof UnknownHostException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else if (caught instanceof ConnectTimeoutException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else if (caught instanceof SocketException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else if (caught instanceof SocketTimeoutException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else {
				showMessageBox(getContext().getString(R.string.txt_regist_failed));
			}
		}
		
		/**
		 * 登录帐号产生异常.
		 * @param caught 失败对象.
		 */
		private void loginException(Throwable caught) {
			// The same network mapping applies, with the login failure text as the fallback.
			if (caught instanceof UnknownHostException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else if (caught instanceof ConnectTimeoutException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else if (caught instanceof SocketException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else if (caught instanceof SocketTimeoutException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else {
				showMessageBox(getContext().getString(R.string.txt_login_failed));
			}
		}

		/**
		 * 关联帐号产生异常.
		 * @param caught 失败对象.
		 */
		private void bindException(Throwable caught) {
			// The same network mapping applies, with the inquiry failure text as the fallback,
			// since this follows the inquire request.
			if (caught instanceof UnknownHostException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else if (caught instanceof ConnectTimeoutException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else if (caught instanceof SocketException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else if (caught instanceof SocketTimeoutException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else {
				showMessageBox(getContext().getString(R.string.txt_inquire_failed));
			}
		}
		
		/**
		 * 登录帐号回调.
		 * @param statusCode 状态码.
		 * @param rspContent 回文.
		 */
		private void loginComplete(int statusCode, byte[] rspContent) {
			// On status 200 the account is updated, bound and saved before the game is told about
			// the login. Any status other than 200 shows the login failure text.
			if (statusCode != 200) {
				showMessageBox(getContext().getString(R.string.txt_login_failed));
				return;
			}
			try {
				JSONObject rspObject = new JSONObject(GameHelper.getString(rspContent, "UTF-8"));
				AccountInfo accountInfo = AccountRecord.getInstance().getAccountById(rspObject.getString("accountid"));
				if (accountInfo == null) {
					// 新帐号
					accountInfo = new AccountInfo(rspObject.getString("accountid"), "");
				}
				// 设置新密码
				EditText editText = (EditText)mActionView.findViewById(R.id.login_edit_password);
				// The stored password is the text still in the password field, not a value from
				// the response; bindpwd "T" marks it as bound.
				String newPassword = editText.getText().toString();
				accountInfo.setAccountName(rspObject.getString("username"), rspObject.getString("bindname").equals("T"));
				accountInfo.setPassword(newPassword, rspObject.getString("bindpwd").equals("T"));
				// 设定新帐号为当前帐号
				AccountRecord.getInstance().setAccountBind(accountInfo);
				AccountRecord.getInstance().writeAccount(GameHelper.getWriteablePath(getContext()));
				// 登录完成
				JSONObject rspContext = new JSONObject();
				rspContext.put("ret", 0);
				rspContext.put("platformid", rspObject.getString("accountid"));
				GameHelper.onLoginComplete(rspContext.toString());
				dismiss();
			} catch (Exception e) {
				msLogger.debug(new StringBuilder(getClass().getName())
					.append("#loginComplete() parse login result failed!!!").toString(), e);
				showMessageBox(getContext().getString(R.string.txt_login_failed));
			}
		}

		/**
		 * 关联帐号回调.
		 * @param statusCode 状态码.
		 * @param rspContent 回文.
		 */
		private void bindComplete(int statusCode, byte[] rspContent) {
			// A non-200 status or a parse failure shows the inquiry failure text.
			if (statusCode != 200) {
				showMessageBox(getContext().getString(R.string.txt_inquire_failed));
				return;
			}
			try {
				JSONObject rspObject = new JSONObject(GameHelper.getString(rspContent, "UTF-8"));
				AccountInfo accountInfo = AccountRecord.getInstance().getAccountById(rspObject.getString("accountid"));
				if (accountInfo == null) {
					// 新帐号
					accountInfo = new AccountInfo(rspObject.getString("accountid"), "");
				}
				// 设置新密码
				EditText editText = (EditText)mActionView.findViewById(R.id.login_edit_password);
				String newPassword = editText.getText().toString();
				accountInfo.setAccountName(rspObject.getString("username"), rspObject.getString("bindname").equals("T"));
				accountInfo.setPassword(newPassword, rspObject.getString("bindpwd").equals("T"));
				// 设定新帐号为当前帐号
				AccountRecord.getInstance().setAccountBind(accountInfo);
				AccountRecord.getInstance().writeAccount(GameHelper.getWriteablePath(getContext()));
				// 已关联则切换到密码页面, 否则切换到关联帐号页面
				setCurrentAction(accountInfo.getAccountBind()?mPasswordAction:mBindAction,
					R.anim.ap_account_flipin_from_right, R.anim.ap_account_flipout_to_left);
			} catch (Exception e) {
				msLogger.debug(new StringBuilder(LoginDialog.class.getName())
					.append("#bindComplete() parse inquire result failed!!!").toString(), e);
				showMessageBox(getContext().getString(R.string.txt_inquire_failed));
			}
		}
	}

	/** 创建帐号动作. */
	private class RegistAction implements AccountAction {
		/** 动作容器视图. */
		private View mActionView = null;
		/** 提示信息. */
		private TextView mTipView0 = null;
		/** 提示信息. */
		private TextView mTipView1 = null;

		/**
		 * The create page registers a named account with a user-chosen password. Cancel and Back
		 * both return to login without sending anything.
		 */
		@Override
		public void setupAction(View view) {
			mActionView = view;
			mTipView0 = (TextView)mActionView.findViewById(R.id.create_txt_tips0);
			mTipView0.setText("");
			mTipView1 = (TextView)mActionView.findViewById(R.id.create_txt_tips1);
			mTipView1.setText("");

			// 创建帐号按钮
			mActionView.findViewById(R.id.create_btn_create).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					registAccount();
				}
			});
			// 取消按钮
			mActionView.findViewById(R.id.create_btn_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentAction(mLoginAction, R.anim.ap_account_flipin_from_left, R.anim.ap_account_flipout_to_right);
				}
			});
		}

		@Override
		public void setActive() {
			// Both input fields are cleared on each activation. The tip texts are cleared only by
			// setupAction and by registAccount.
			if (!mActionView.equals(mViewFlipper.getCurrentView())) {
				mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mActionView));
			}
			
			((EditText)mActionView.findViewById(R.id.create_edit_account)).setText("");
			((EditText)mActionView.findViewById(R.id.create_edit_password)).setText("");
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean ret;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				setCurrentAction(mLoginAction, R.anim.ap_account_flipin_from_left, R.anim.ap_account_flipout_to_right);
				ret = true;
			} else {
				ret = false;
			}
			return ret;
		}

		/**
		 * 注册帐号.
		 */
		private void registAccount() {
			EditText editText = (EditText)mActionView.findViewById(R.id.create_edit_account);
			String username = editText.getText().toString();
			editText = (EditText)mActionView.findViewById(R.id.create_edit_password);
			String password = editText.getText().toString();
			mTipView0.setText("");
			mTipView1.setText("");
			
			// Checks run in this order: empty name, empty password, name format, password format;
			// each writes its own tip and returns.
			if (username == null || username.length() <= 0) {
				mTipView0.setText(R.string.txt_please_enter_username);
				return;
			}
			if (password == null ||password.length() <= 0) {
				mTipView1.setText(R.string.txt_please_enter_hzpassword);
				return;
			}
			// 检查帐号合法性
			if (!Pattern.matches("[\\da-zA-Z0-9_-]{6,10}", username)) {
				mTipView0.setText(R.string.txt_hzaccount_format_error);
				return;
			}
			// 检查密码合法性
			if (!Pattern.matches("[\\da-zA-Z0-9]{6,16}", password)) {
				mTipView1.setText(R.string.txt_hzpassword_format_error);
				return;
			}
			final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "", 
					getContext().getString(R.string.txt_wait_process), true, false);
			String requestUrl = Domain.getEndpoint("hzgamesapi", "/account/regist");
			HashMap<String, String> requestArgs = new HashMap<String, String>();
			requestArgs.put("username", username);
			requestArgs.put("password", password);
			// Registration is a POST carrying username and password. Its results go to this
			// class's registComplete and registException.
			AsyncHttp.getInstance().doPost(this, requestUrl, requestArgs, new AsyncHttpCallback() {
				@Override
				public void onException(final Throwable caught) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							// 创建帐号失败
							registException(caught);
						}
					});
				}

				@Override
				public void onComplete(final int statusCode, final byte[] rspContent) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							// 创建帐号完成
							registComplete(statusCode, rspContent);
						}
					});
				}});
		}

		/**
		 * 注册帐号回调.
		 * @param statusCode 状态码.
		 * @param rspContent 回文.
		 */
		private void registComplete(int statusCode, byte[] rspContent) {
			// A non-200 status or a parse failure shows the registration failure text.
			if (statusCode != 200) {
				showMessageBox(getContext().getString(R.string.txt_regist_failed));
				return;
			}
			try {
				JSONObject rspObject = new JSONObject(GameHelper.getString(rspContent, "UTF-8"));
				AccountInfo accountInfo = AccountRecord.getInstance().getAccountById(rspObject.getString("accountid"));
				if (accountInfo == null) {
					accountInfo = new AccountInfo(rspObject.getString("accountid"), "");
				}
				// 设置新密码
				EditText editText = (EditText)mActionView.findViewById(R.id.create_edit_password);
				// The password saved is the one typed on this page, since the response's password
				// is not read here.
				String newPassword = editText.getText().toString();
				accountInfo.setAccountName(rspObject.getString("username"), rspObject.getString("bindname").equals("T"));
				accountInfo.setPassword(newPassword, rspObject.getString("bindpwd").equals("T"));
				// 设定新帐号为当前帐号
				AccountRecord.getInstance().setAccountBind(accountInfo);
				// After the record is written, the switch to login makes LoginAction.setActive
				// refill its fields from this newly bound account.
				AccountRecord.getInstance().writeAccount(GameHelper.getWriteablePath(getContext()));
				// 返回登录UI
				setCurrentAction(mLoginAction, R.anim.ap_account_flipin_from_left, R.anim.ap_account_flipout_to_right);
			} catch (Exception e) {
				msLogger.debug(new StringBuilder(getClass().getName())
					.append("#registComplete() parse regist result failed!!!").toString(), e);
				showMessageBox(getContext().getString(R.string.txt_regist_failed));
			}
		}

		/**
		 * 注册产生异常.
		 * @param caught 失败对象.
		 */
		private void registException(Throwable caught) {
			// Network failures show the network message, and anything else shows the registration
			// failure text.
			if (caught instanceof UnknownHostException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else if (caught instanceof ConnectTimeoutException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else if (caught instanceof SocketException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else if (caught instanceof SocketTimeoutException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else {
				showMessageBox(getContext().getString(R.string.txt_regist_failed));
			}
		}
	}

	/** 密码动作. */
	private class PasswordAction implements AccountAction {
		/** 动作容器视图. */
		private View mActionView = null;
		/** 提示信息. */
		private TextView mTipView0 = null;
		/** 提示信息. */
		private TextView mTipView1 = null;

		/**
		 * The password page sets a new password for the bound account, and its button runs
		 * doPassword.
		 */
		@Override
		public void setupAction(View view) {
			mActionView = view;
			mTipView0 = (TextView)mActionView.findViewById(R.id.password_txt_tips0);
			mTipView0.setText("");
			mTipView1 = (TextView)mActionView.findViewById(R.id.password_txt_tips1);
			mTipView1.setText("");

			// 修改密码的按钮
			mActionView.findViewById(R.id.password_btn_alter_password).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doPassword();
				}
			});
		}

		@Override
		public void setActive() {
			// Both password fields are cleared on every activation, so entries never carry over
			// between visits.
			if (!mActionView.equals(mViewFlipper.getCurrentView())) {
				mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mActionView));
			}
			((EditText)mActionView.findViewById(R.id.password_edit_password0)).setText("");
			((EditText)mActionView.findViewById(R.id.password_edit_password1)).setText("");
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean ret;
			// Back returns directly to the login page without sending the change.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				setCurrentAction(mLoginAction, R.anim.ap_account_flipin_from_left, R.anim.ap_account_flipout_to_right);
				ret = true;
			} else {
				ret = false;
			}
			return ret;
		}

		/**
		 * 修改密码.
		 */
		private void doPassword() {
			String password1 = ((EditText)mActionView.findViewById(R.id.password_edit_password0)).getText().toString();
			String password2 = ((EditText)mActionView.findViewById(R.id.password_edit_password1)).getText().toString();
			mTipView0.setText("");
			mTipView1.setText("");
			
			// Empty entries and a mismatch are reported in message boxes, while a bad format goes
			// to the second tip. For example, "abc123"/"abc124" gives the mismatch box, and
			// "abc12"/"abc12" passes the match check but fails the format check on length 5.
			if (password1 == null || password1.length() <= 0) {
				// 请输入登录密码...
				showMessageBox(getContext().getString(R.string.txt_enter_hzpassword));
				return;
			}
			if (password2 == null || password2.length() <= 0) {
				// 请确认登录密码...
				showMessageBox(getContext().getString(R.string.txt_enter_confirm_hzpassword));
				return;
			}
			// 检查密码是否相同
			if (!password1.equals(password2)) {
				// 两次输入的密码不同
				showMessageBox(getContext().getString(R.string.txt_hzpassword_not_match));
				return;
			}
			// 检查密码是否合法
			if (!Pattern.matches("[\\da-zA-Z0-9]{6,16}", password1)) {
				mTipView1.setText(R.string.txt_hzpassword_format_error);
				return;
			}
			final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "", 
					getContext().getString(R.string.txt_wait_process), true, false);
			// The request is a POST carrying the bound account's id and both entries. Results go
			// to passwordComplete and passwordException.
			AccountInfo accountInfo = AccountRecord.getInstance().getAccountBind();
			String requestUrl = Domain.getEndpoint("hzgamesapi", "/account/password");
			HashMap<String, String> requestArgs = new HashMap<String, String>();
			requestArgs.put("account", accountInfo.getAccountID());
			requestArgs.put("password1", password1);
			requestArgs.put("password2", password2);
			AsyncHttp.getInstance().doPost(this, requestUrl, requestArgs, new AsyncHttpCallback() {
				@Override
				public void onException(final Throwable caught) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							// 修改密码失败
							passwordException(caught);
						}
					});
				}

				@Override
				public void onComplete(final int statusCode, final byte[] rspContent) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							// 修改密码完成
							passwordComplete(statusCode, rspContent);
						}
					});
				}});
		}

		/**
		 * 修改密码失败.
		 * @param caught 异常句.
		 */
		private void passwordException(Throwable caught) {
			// Network failures show the network message, and anything else shows the password
			// failure text.
			if (caught instanceof UnknownHostException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else if (caught instanceof ConnectTimeoutException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else if (caught instanceof SocketException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else if (caught instanceof SocketTimeoutException) {
				// 网络错误
				showMessageBox(getContext().getString(R.string.txt_network_failed));
			} else {
				showMessageBox(getContext().getString(R.string.txt_password_failed));
			}
		}

		/**
		 * 修改密码回调.
		 * @param statusCode 状态码.
		 * @param rspContent 回文.
		 */
		private void passwordComplete(int statusCode, byte[] rspContent) {
			// A non-200 status or a parse failure shows the password failure text.
			if (statusCode != 200) {
				showMessageBox(getContext().getString(R.string.txt_password_failed));
				return;
			}
			try {
				JSONObject rspObject = new JSONObject(GameHelper.getString(rspContent, "UTF-8"));
				AccountInfo accountInfo = AccountRecord.getInstance().getAccountById(rspObject.getString("accountid"));
				if (accountInfo == null) {
					accountInfo = new AccountInfo(rspObject.getString("accountid"), "");
				}
				// 设置新密码
				EditText editText = (EditText)mActionView.findViewById(R.id.password_edit_password0);
				// The first field's text becomes the stored password, and bindpwd "T" marks it as
				// bound. The return to login then masks the field in setAccountInfo when the
				// password is bound.
				String newPassword = editText.getText().toString();
				accountInfo.setAccountName(rspObject.getString("username"), rspObject.getString("bindname").equals("T"));
				accountInfo.setPassword(newPassword, rspObject.getString("bindpwd").equals("T"));
				// 设定新帐号为当前帐号
				AccountRecord.getInstance().setAccountBind(accountInfo);
				AccountRecord.getInstance().writeAccount(GameHelper.getWriteablePath(getContext()));
				// 返回到登录画面
				setCurrentAction(mLoginAction, R.anim.ap_account_flipin_from_left, R.anim.ap_account_flipout_to_right);
			} catch (Exception e) {
				msLogger.debug(new StringBuilder(LoginDialog.class.getName())
					.append("#passwordComplete() parse password result failed!!!").toString(), e);
				showMessageBox(getContext().getString(R.string.txt_password_failed));
			}
		}
	}
}
