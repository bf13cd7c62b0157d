/*
 * Acts as the launch screen: it starts the multiscreen service, fetches server configuration and
 * decides whether the game needs updating. onCreate starts the service and calls updateDomain,
 * which requests an XML document from the URL under the "endpointgame" meta key. setupDomain
 * registers that document's endpoints with Domain and then either shows a maintenance notice or
 * calls updateGame. updateGame queries the "version" endpoint, hands the reply to GameUpdate, and
 * then opens GameUpdateActivity or the class named by the "launcher" meta key. Network, version
 * and parse failures end in a message box whose button finishes the activity and calls
 * GameHelper.terminateProcess.
 */
package org.elmetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.hzgames.service.MultiscreenService;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.elmetra.lib.GameHelper;
import org.elmetra.libkylin3d.R;
import org.elmetra.net.AsyncHttp;
import org.elmetra.net.AsyncHttpCallback;
import org.elmetra.net.Domain;
import org.elmetra.net.GameUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LogoActivity extends Activity {
	private static final Logger msLogger = LoggerFactory.getLogger(LogoActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.ap_activity_logo);
		this.updateDomain();
		// Prefers the service from the separately installed package, started by action name;
		// otherwise it falls back to the MultiscreenService class bundled with this app.
		if (isAvailable(this, "cn.hzgames.multiscreen")) {
			Intent intent = new Intent("cn.hzgames.service.remote.MultiscreenService");
			this.startService(intent);
		} else {
			Intent intent = new Intent(this, MultiscreenService.class);
			this.startService(intent);
		}
	}

	/**
	 * getPackageInfo throws when the package is not installed; the exception is swallowed, info
	 * stays null and the result is false.
	 */
	private boolean isAvailable(Context tContext, String packagename) {
		PackageInfo info = null;
		boolean result = false;
		try {
			info = tContext.getPackageManager().getPackageInfo(packagename, 0);
		} catch (Exception e) {
		}
		result = info != null ? true : false;
		return result;
	}

	@Override
	protected void onDestroy() {
		// Asks AsyncHttp to cancel requests made with this activity before it is destroyed,
		// passing true as the second argument.
		AsyncHttp.getInstance().cancelRequest(this, true);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.pushQuitDialog();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Unlike the update screen, confirming here both finishes the activity and terminates the
	 * process.
	 */
	private void pushQuitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.txt_exit_title);
		builder.setMessage(R.string.txt_exit_message);
		builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LogoActivity.this.finish();
				GameHelper.terminateProcess();
			}
		});
		builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create().show();
	}

	/**
	 * Used for fatal cases: the only button finishes the activity and terminates the process, so
	 * the startup flow never resumes once this box is shown.
	 */
	private void showMessageBox(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.txt_exit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LogoActivity.this.finish();
				GameHelper.terminateProcess();
			}
		});
		builder.create().show();
	}

	/**
	 * The request carries the "channel" meta value as its only parameter; both callbacks post
	 * their work with runOnUiThread so dialogs and parsing follow-up happen on the UI thread.
	 */
	private void updateDomain() {
		((TextView) this.findViewById(R.id.app_logo_textview)).setText(R.string.txt_check_update);
		String requestUrl = GameHelper.getMetaString(this, "endpointgame");
		Map<String, String> requestArg = new HashMap<String, String>();
		requestArg.put("channel", GameHelper.getMetaString(this, "channel"));
		AsyncHttp.getInstance().doGet(this, requestUrl, requestArg, new AsyncHttpCallback() {
			@Override
			public void onException(Throwable caught) {
				LogoActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LogoActivity.this.showMessageBox(LogoActivity.this.getString(R.string.txt_connect_server_failed));
					}
				});
			}

			@Override
			public void onComplete(int statusCode, byte[] rspContent) {
				LogoActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LogoActivity.this.setupDomain(rspContent);
					}
				});
			}
		});
	}

	private void setupDomain(byte[] rspContent) {
		ByteArrayInputStream rspStream = null;
		try {
			rspStream = new ByteArrayInputStream(rspContent);
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations where the parser supports it
			try {
				// Parsers that do not recognise this feature throw ParserConfigurationException;
				// it is ignored so parsing still proceeds.
				builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document xmlDocument = builder.parse(rspStream);
			NodeList nodeList = xmlDocument.getElementsByTagName("endpoint");
			// Endpoints are registered before the notice check and before updateGame, which reads
			// the "version" endpoint from Domain; getAttribute returns an empty string for a
			// missing attribute.
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element xmlElement = (Element) nodeList.item(i);
				Domain.setEndpoint(xmlElement.getAttribute("name"), xmlElement.getAttribute("url"));
			}
			nodeList = xmlDocument.getElementsByTagName("notice");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element xmlElement = (Element) nodeList.item(i);
				// The first notice with maintain exactly "true" shows its message and returns, so
				// updateGame is never reached; any other value, including a missing attribute, is
				// ignored.
				if (xmlElement.getAttribute("maintain").equals("true")) {
					this.showMessageBox(xmlElement.getAttribute("message"));
					return;
				}
			}
			this.updateGame();
		} catch (Exception e) {
			msLogger.debug(LogoActivity.class.getName() + "#setEndpoint() error occurred!!!", e);
			this.showMessageBox(this.getString(R.string.txt_connect_server_failed));
		} finally {
			if (rspStream != null) {
				try {
					rspStream.close();
				} catch (Exception e) {
					msLogger.debug(LogoActivity.class.getName() + "#setEndpoint() close stream error occurred!!!", e);
				}
			}
		}
	}

	/**
	 * Sends the same channel parameter to the "version" endpoint, so it must run only after
	 * setupDomain has applied the endpoint list.
	 */
	private void updateGame() {
		((TextView) this.findViewById(R.id.app_logo_textview)).setText(R.string.txt_check_update);
		String requestUrl = Domain.getEndpoint("version");
		HashMap<String, String> requestArg = new HashMap<String, String>();
		requestArg.put("channel", GameHelper.getMetaString(this, "channel"));
		AsyncHttp.getInstance().doGet(this, requestUrl, requestArg, new AsyncHttpCallback() {
			@Override
			public void onException(Throwable caught) {
				LogoActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LogoActivity.this.showMessageBox(LogoActivity.this.getString(R.string.txt_connect_server_failed));
					}
				});
			}

			@Override
			public void onComplete(int statusCode, byte[] rspContent) {
				// setVersion and needUpdate run directly in the callback, and only the screen
				// changes are posted to the UI thread; a false from setVersion is treated like a
				// connection failure.
				if (!GameUpdate.getInstance().setVersion(LogoActivity.this, rspContent)) {
					LogoActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LogoActivity.this.showMessageBox(LogoActivity.this.getString(R.string.txt_connect_server_failed));
						}
					});
				} else if (GameUpdate.getInstance().needUpdate()) {
					LogoActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent();
							intent.setClass(LogoActivity.this, GameUpdateActivity.class);
							LogoActivity.this.startActivity(intent);
							// Finishing removes this splash screen from the back stack, so leaving
							// the update screen does not return here.
							LogoActivity.this.finish();
						}
					});
				} else {
					LogoActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Same launch as GameUpdateActivity.launchGame: a class that cannot be
							// loaded is logged, and the activity finishes without a message box.
							try {
								Intent intent = new Intent();
								intent.setClass(LogoActivity.this, Class.forName(GameHelper
										.getMetaString(LogoActivity.this, "launcher")));
								LogoActivity.this.startActivity(intent);
								LogoActivity.this.finish();
							} catch (Exception e) {
								msLogger.debug(LogoActivity.class.getName() + "#updateGame() error occurred!!!", e);
								LogoActivity.this.finish();
							}
						}
					});
				}
			}
		});
	}
}
