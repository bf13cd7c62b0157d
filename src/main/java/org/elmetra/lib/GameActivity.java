/*
 * Hosts the game in a fullscreen landscape activity. It builds a stack of layered views around a
 * GL surface and serves GameHelper's requests by moving each one onto the UI thread or the GL
 * thread. During onCreate it prepares the private files folder, the Domain state and the saved
 * account, and registers itself with GameHelper only after the views exist, so callbacks can use
 * them. Login first tries silent account creation or silent login over HTTP. If that fails, it
 * falls back to the interactive LoginDialog.
 */
package org.elmetra.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.elmetra.account.AccountInfo;
import org.elmetra.account.AccountRecord;
import org.elmetra.libkylin3d.R;
import org.elmetra.net.AsyncHttp;
import org.elmetra.net.AsyncHttpCallback;
import org.elmetra.net.Domain;
import org.elmetra.view.LoginDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses get all the lifecycle, UI and callback wiring from here; every field below is created
 * either at construction or in setupUi.
 */
abstract public class GameActivity extends Activity implements GameHelperCallback {
	private final static Logger msLogger = LoggerFactory.getLogger(GameActivity.class);
	private GameGLSurfaceView mGLSurfaceView = null;
	private View mProgressView = null;
	private View mFadeView = null;
	private GameWebView mWebView = null;
	/**
	 * The Handler is built with the activity, so it is bound to the main looper, and the runnables
	 * it posts run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Posted with a delay by showProgressView and cancelled on hide, so the spinner appears only
	 * when the wait lasts longer than the delay.
	 */
	private Runnable mShowProgressView = new Runnable() {
		@Override
		public void run() {
			mProgressView.setVisibility(View.VISIBLE);
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Make landscape
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android needs requestWindowFeature before any content is set, which is why this runs
		// before setupUi calls setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Setup path
		GameHelper.setPermission("700", this.getFilesDir().getAbsolutePath());
		// The assets folder is created and given permission 700 only when it is missing; an
		// existing folder keeps whatever permissions it has.
		final File assetsDir = new File(this.getFilesDir().getAbsolutePath() + "/assets");
		if (!assetsDir.exists()) {
			assetsDir.mkdirs();
			GameHelper.setPermission("700", assetsDir.getAbsolutePath());
		}

		// Gives GameBitmap the activity context before setupUi creates the renderer.
		GameBitmap.setContext(this);

		// Setup domain
		Domain.onCreate(savedInstanceState);

		// Read user account for auto login
		AccountRecord.getInstance().readAccount(GameHelper.getWriteablePath(this));

		// Setup UI
		setupUi();

		// Native
		GameHelper.setGameHelperCallback(this);
		// Registered after setupUi, so when GameHelper calls runOnGLThread or the view methods,
		// mGLSurfaceView, mWebView and the other views are already set.
		GameHelper.setContext(this);

		msLogger.info(GameActivity.class.getName() + "#onCreate()");
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with Domain.onCreate(savedInstanceState) in onCreate, so Domain state survives the
		// activity being recreated.
		Domain.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The GL view must follow the activity lifecycle; on pause it is paused before
		// super.onPause, the reverse of the order used on resume.
		this.mGLSurfaceView.onResume();
	}

	@Override
	protected void onPause() {
		this.mGLSurfaceView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		msLogger.info(GameActivity.class.getName() + "#onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Has only a default branch, so an orientation change does nothing beyond the superclass
		// handling.
		switch (this.getResources().getConfiguration().orientation) {
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean bResult;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key is consumed and opens the confirm dialog instead of closing the
			// activity.
			this.pushQuitDialog();
			bResult = true;
			break;
		default:
			bResult = super.onKeyDown(keyCode, event);
			break;
		}
		return bResult;
	}

	@Override
	public void runOnGLThread(final Runnable eventRun) {
		// queueEvent runs the runnable on the GL render thread, so GL calls from other threads go
		// through here.
		this.mGLSurfaceView.queueEvent(eventRun);
	}

	@Override
	public void setGLBackground(final int resourceId) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameActivity.this.mGLSurfaceView.setBackgroundResource(resourceId);
			}
		});
	}

	@Override
	public void exitGame(final boolean confirm) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When confirm is true the user is asked first; when false the game exits at once.
				if (confirm) {
					GameActivity.this.pushQuitDialog();
				} else {
					GameActivity.this.exitGame();
				}
			}
		});
	}

	@Override
	public void doLogin(final String content, final String orientation) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// If no account is stored, a new one is requested from /account/create. If one
				// exists, its ID and password are posted to /account/login. On both paths an
				// exception, a non-200 status or a parse error falls back to the LoginDialog.
				if (AccountRecord.getInstance().getAccountCount() <= 0) {
					final String requestUrl = Domain.getEndpoint("hzgamesapi", "/account/create");
					AsyncHttp.getInstance().doGet(GameActivity.this, requestUrl, null, new AsyncHttpCallback() {
						@Override
						public void onException(final Throwable caught) {
							GameActivity.this.doLogin2(content, orientation);
						}

						@Override
						public void onComplete(final int statusCode, final byte[] rspContent) {
							if (statusCode != 200) {
								GameActivity.this.doLogin2(content, orientation);
							} else {
								// The create response is parsed and stored on the UI thread, and
								// the account file is rewritten before GameHelper hears the
								// result.
								GameActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											final JSONObject rspObject = new JSONObject(GameHelper.getString(rspContent, "UTF-8"));
											AccountInfo accountInfo = new AccountInfo(rspObject.getString("accountid"), rspObject.getString("password"));
											// Each bind flag counts as set only when the server
											// returns exactly "T"; any other value means not
											// bound.
											accountInfo.setAccountName(rspObject.getString("username"), rspObject.getString("bindname").equals("T"));
											accountInfo.setPassword(rspObject.getString("password"), rspObject.getString("bindpwd").equals("T"));
											AccountRecord.getInstance().setAccountBind(accountInfo);
											AccountRecord.getInstance().writeAccount(GameHelper.getWriteablePath(GameActivity.this));
											JSONObject rspContext = new JSONObject();
											// GameHelper gets {"ret":0,"platformid":<accountid>}
											// on both the create path and the login path.
											rspContext.put("ret", 0);
											rspContext.put("platformid", rspObject.getString("accountid"));
											GameHelper.onLoginComplete(rspContext.toString());
										} catch (Exception e) {
											msLogger.debug(GameActivity.class.getName() + "#doLogin() auto regist failed!!!", e);
											GameActivity.this.doLogin2(content, orientation);
										}
									}
								});
							}
						}
					});
				} else {
					final AccountInfo accountInfo = AccountRecord.getInstance().getAccountBind();
					final String requestUrl = Domain.getEndpoint("hzgamesapi", "/account/login");
					final HashMap<String, String> requestArgs = new HashMap<String, String>();
					requestArgs.put("account", accountInfo.getAccountID());
					requestArgs.put("password", accountInfo.getPassword());
					AsyncHttp.getInstance().doPost(GameActivity.this, requestUrl, requestArgs, new AsyncHttpCallback() {
						@Override
						public void onException(final Throwable caught) {
							// doLogin2 posts to the UI thread itself, so it can be called straight
							// from this callback.
							doLogin2(content, orientation);
						}

						@Override
						public void onComplete(final int statusCode, final byte[] rspContent) {
							if (statusCode != 200) {
								doLogin2(content, orientation);
							} else {
								try {
									final JSONObject rspObject = new JSONObject(GameHelper.getString(rspContent, "UTF-8"));
									JSONObject rspContext = new JSONObject();
									rspContext.put("ret", 0);
									rspContext.put("platformid", rspObject.getString("accountid"));
									GameHelper.onLoginComplete(rspContext.toString());
								} catch (Exception e) {
									msLogger.debug(GameActivity.class.getName() + "#doLogin() auto login failed!!!", e);
									GameActivity.this.doLogin2(content, orientation);
								}
							}
						}
					});
				}
			}
		});
	}

	@Override
	public void doLogin2(final String content, final String orientation) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new LoginDialog(GameActivity.this).show();
			}
		});
	}

	@Override
	public void openIMEKeyboard(final String originText, final int start, final int end) {
		GameGLSurfaceView.openIMEKeyboard(originText, start, end);
	}

	@Override
	public void closeIMEKeyboard() {
		GameGLSurfaceView.closeIMEKeyboard();
	}

	@Override
	public void showProgressView(boolean visible) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any pending show is cancelled first. For example, showProgressView(true)
				// followed by showProgressView(false) within 1000 ms means the progress view never
				// appears.
				GameActivity.this.mHandler.removeCallbacks(GameActivity.this.mShowProgressView);
				if (visible) {
					GameActivity.this.mHandler.postDelayed(GameActivity.this.mShowProgressView, 1000);
				} else {
					GameActivity.this.mProgressView.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public boolean purchase(final String reqContent) {
		// Returns whatever GameCharge reports for the request, with no thread switch.
		return GameCharge.getInstance().doCharge(reqContent);
	}

	@Override
	public boolean loginCallback(final String reqContent) {
		return GameLogin.getInstance().doLogin(reqContent);
	}

	@Override
	public boolean showWebFromFile(final String localPath) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameActivity.this.mWebView.showFromFile(localPath);
			}
		});
		// Returns true as soon as the load is posted, before the web view has actually shown
		// anything.
		return true;
	}

	@Override
	public boolean showWebFromUrl(final String remoteUrl) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameActivity.this.mWebView.showFromUrl(remoteUrl);
			}
		});
		return true;
	}

	@Override
	public void closeWebView() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameActivity.this.mWebView.closeView();
			}
		});
	}

	@Override
	public void fadeOut() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The black fade view becomes visible and animates in; it stays visible afterwards
				// and covers the game until fadeIn hides it. GameHelper is told when the animation
				// ends.
				final Animation fadeOut = AnimationUtils.loadAnimation(GameActivity.this, R.anim.ap_game_fadeout);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(final Animation animation) {}

					@Override
					public void onAnimationRepeat(final Animation animation) {}

					@Override
					public void onAnimationEnd(final Animation animation) {
						GameHelper.onFadeOutCallback();
					}
				});
				GameActivity.this.mFadeView.startAnimation(fadeOut);
				GameActivity.this.mFadeView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void fadeIn() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Animation fadeIn = AnimationUtils.loadAnimation(GameActivity.this, R.anim.ap_game_fadein);
				fadeIn.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(final Animation animation) {}

					@Override
					public void onAnimationRepeat(final Animation animation) {}

					@Override
					public void onAnimationEnd(final Animation animation) {
						// The view is hidden before onFadeInCallback, so the game is already
						// uncovered when GameHelper is notified.
						GameActivity.this.mFadeView.setVisibility(View.GONE);
						GameHelper.onFadeInCallback();
					}
				});
				GameActivity.this.mFadeView.startAnimation(fadeIn);
			}
		});
	}

	/**
	 * Later children of the FrameLayout draw on top. From bottom to top the layers are edit field,
	 * GL surface, progress view, web view and fade view, so the fade covers everything and the
	 * edit field sits hidden under the GL view.
	 */
	private void setupUi() {
		final ViewGroup.LayoutParams frameLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		final FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.setLayoutParams(frameLayoutParams);

		final GameEditField editField = new GameEditField(this);
		editField.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		frameLayout.addView(editField);

		this.mGLSurfaceView = new GameGLSurfaceView(this);
		this.mGLSurfaceView.setBackgroundResource(R.drawable.background2);
		this.mGLSurfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		frameLayout.addView(this.mGLSurfaceView);

		final LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		this.mProgressView = inflater.inflate(R.layout.ap_layout_progress, frameLayout, false);
		this.mProgressView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		frameLayout.addView(this.mProgressView);
		this.mProgressView.setVisibility(View.GONE);

		this.mWebView = new GameWebView(this);
		this.mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		frameLayout.addView(this.mWebView);
		this.mWebView.setVisibility(View.GONE);

		this.mFadeView = new View(this);
		this.mFadeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		this.mFadeView.setBackgroundColor(Color.BLACK);
		frameLayout.addView(this.mFadeView);
		this.mFadeView.setVisibility(View.GONE);

		// The renderer and edit field are attached to the GL view before setContentView puts it on
		// screen.
		this.mGLSurfaceView.setGameRenderer(new GameRenderer(this));
		this.mGLSurfaceView.setEditField(editField);

		this.setContentView(frameLayout);
	}

	private void exitGame() {
		this.finish();
		// finish alone would leave the process alive; terminateProcess then ends it.
		GameHelper.terminateProcess();
	}

	private void pushQuitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.txt_exit_title);
		builder.setMessage(R.string.txt_exit_message);
		builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				GameActivity.this.exitGame();
			}
		});
		builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});
		builder.create().show();
	}
}
