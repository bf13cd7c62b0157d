/*
 * Shows a full-screen landscape screen that drives a game update through the GameUpdate singleton
 * and reports its progress. onCreate binds the progress views, creates a MessageHandler and passes
 * it to GameUpdate.updateBegin. GameUpdate then posts messages, and handleMessage routes them to
 * setupUi for download and unzip progress, to an error dialog on failure, to launching the game
 * once unzipping completes, or to the package installer once an APK is ready. onDestroy calls
 * updateCancel, and the back key asks for confirmation before finishing.
 */
package org.elmetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.elmetra.lib.GameHelper;
import org.elmetra.libkylin3d.R;
import org.elmetra.net.GameUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameUpdateActivity extends Activity {
	private static final Logger msLogger = LoggerFactory.getLogger(GameUpdateActivity.class);

	private Handler mHandler = null;
	private ProgressBar mProgressBar = null;
	private TextView mDownloadSizeView = null;
	private TextView mNetSpeedView = null;
	/**
	 * Speed sampling state: index 0 is the byte count at the last speed sample, index 2 is that
	 * sample's time in milliseconds, and index 1 is the latest total. All three start at zero.
	 */
	private long[] mProgress = new long[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before setContentView, since Android rejects window
		// feature requests once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.ap_activity_update);
		mProgressBar = (ProgressBar) this.findViewById(R.id.progress_download);
		mDownloadSizeView = (TextView) this.findViewById(R.id.txt_download_size);
		mNetSpeedView = (TextView) this.findViewById(R.id.txt_net_speed);

		// The handler is created on the main thread, so the messages GameUpdate posts to it are
		// handled on the UI thread and may touch views.
		mHandler = new MessageHandler(this);
		// With a zero total this sets the bar to 0, leaves the size text unchanged and skips the
		// speed calculation.
		this.setupUi(0, 0);
		GameUpdate.getInstance().updateBegin(this, mHandler);
	}

	@Override
	protected void onDestroy() {
		// Stops the update so GameUpdate does not keep working or posting for an activity that is
		// being destroyed.
		GameUpdate.getInstance().updateCancel();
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
	 * Confirmation for the back key; OK finishes only this activity, and Cancel just dismisses the
	 * dialog.
	 */
	private void pushQuitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.txt_exit_title);
		builder.setMessage(R.string.txt_exit_message);
		builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GameUpdateActivity.this.finish();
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
	 * Example: readBytes 524288 of totalBytes 1048576 gives a 50% bar and the size text "1.00M";
	 * if the last sample was 421888 bytes taken 1000 ms earlier, the speed is (524288 - 421888) /
	 * 1024 / 1.0 = 100.00kb/s.
	 */
	private void setupUi(long readBytes, long totalBytes) {
		if (totalBytes != 0)
			mDownloadSizeView.setText(String.format("%.2fM", totalBytes / 1048576f));
		mProgressBar.setProgress(totalBytes == 0 ? 0 : (int) (readBytes / (float) totalBytes * 100));
		mProgress[1] = totalBytes;
		long curTime = System.currentTimeMillis();
		// Speed is only updated when there is progress, a known total and a positive time gap; the
		// time check avoids dividing by zero when two messages arrive in the same millisecond.
		if (readBytes != 0 && totalBytes != 0 && curTime - mProgress[2] > 0) {
			mNetSpeedView.setText(String.format("%.2fkb/s",
					(readBytes - mProgress[0]) / 1024f / ((curTime - mProgress[2]) / 1000f)));
			mProgress[0] = readBytes;
			mProgress[2] = curTime;
		}
	}

	private void showErrorMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.txt_exit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GameUpdateActivity.this.finish();
			}
		});
		builder.create().show();
	}

	/**
	 * Starts the activity whose class name is stored under the "launcher" meta key; if the class
	 * cannot be loaded or started, the error is logged and this screen still closes.
	 */
	private void launchGame() {
		try {
			Intent intent = new Intent();
			intent.setClass(this, Class.forName(GameHelper.getMetaString(this, "launcher")));
			startActivity(intent);
			this.finish();
		} catch (Exception e) {
			msLogger.error(LogoActivity.class.getName() + "#launchGame() error occurred!!!", e);
			this.finish();
		}
	}

	private void updateApk(String filePath) {
		// Makes the downloaded file readable by other users (mode 644) so the package installer
		// can open it before the install intent is sent.
		GameHelper.setPermission("644", filePath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
		startActivity(intent);
		this.finish();
	}

	/**
	 * Download and unzip progress both go through setupUi, so the bar and speed readout are reused
	 * across both phases, with arg1 as the done count and arg2 as the total.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case GameUpdate.MESSAGE_DOWNLOAD_PROGRESS:
			setupUi(msg.arg1, msg.arg2);
			break;
		case GameUpdate.MESSAGE_UPDATE_FAILED:
			showErrorMessage(this.getString(R.string.txt_update_failed));
			break;
		case GameUpdate.MESSAGE_UNZIP_PROGRESS:
			setupUi(msg.arg1, msg.arg2);
			break;
		case GameUpdate.MESSAGE_UNZIP_COMPLETE:
			mProgressBar.setProgress(100);
			launchGame();
			break;
		case GameUpdate.MESSAGE_APK_COMPLETE:
			mProgressBar.setProgress(100);
			// For an APK update, the message object carries the path of the downloaded file.
			updateApk((String) msg.obj);
			break;
		default:
			break;
		}
	}

	/**
	 * Holds the activity weakly so a queued message does not keep a finished activity alive;
	 * messages that arrive after it has been collected are dropped.
	 */
	private static class MessageHandler extends Handler {
		private WeakReference<GameUpdateActivity> mActivity = null;

		public MessageHandler(GameUpdateActivity tActivity) {
			mActivity = new WeakReference<GameUpdateActivity>(tActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			GameUpdateActivity tActivity = mActivity.get();
			if (tActivity != null) {
				tActivity.handleMessage(msg);
			}
		}
	}
}
