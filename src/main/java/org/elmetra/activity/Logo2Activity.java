/*
 * Splash and startup gate for the game. onCreate picks a path from the "egamelogo" meta-data: the
 * egame path plays a timed chain of layouts on msHandler before the server check, and any other
 * value checks at once. updateDomain fetches an XML list of endpoints into Domain, stops on a
 * maintenance notice, then checkVersion either opens GameUpdateActivity or starts Logo2Thread.
 * That worker runs copyAssest and reports only through msHandler, whose handleMessage launches the
 * activity named by the "launcher" meta-data. Network callbacks reach the views through
 * runOnUiThread, and any failure ends in an exit-only dialog.
 */
package org.elmetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.hzgames.service.MultiscreenService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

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

/**
 * msHandler is static and replaced in each onCreate, so messages go to the handler of the most
 * recently created instance.
 */
public class Logo2Activity extends Activity {
	/**
	 * MESSAGE_COPY_PROGRESS is sent by decompressAssest but has no case in handleMessage, so it
	 * falls through the switch with no effect.
	 */
	private static final int MESSAGE_COPY_STARTED = 1;
	private static final int MESSAGE_COPY_COMPLETE = 2;
	private static final int MESSAGE_COPY_FAILTURE = 3;
	private static final int MESSAGE_COPY_PROGRESS = 4;
	private static final Logger msLogger = LoggerFactory.getLogger(Logo2Activity.class);
	private static Handler msHandler = null;
	/**
	 * Volatile because the worker thread writes it while the UI thread reads it in updateGame.
	 */
	private volatile boolean mThreadActivated = false;
	private Thread mCopyThread = null;
	/**
	 * Holds the "egamelogo" meta-data value; it stays "" if the package lookup throws.
	 */
	private String check_egame = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		// requestWindowFeature has to run before any setContentView, which is why it comes ahead
		// of the layout choice below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Created before the egame branch, because that branch posts mShowAppLogo to it straight
		// away.
		msHandler = new Logo2Handler(this);
		
		try{
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), 
					PackageManager.GET_META_DATA);
			// getString yields null when the key is absent; the equals calls below are made on the
			// literals, so null simply selects the normal path.
			check_egame = appInfo.metaData.getString("egamelogo");
			System.out.println(check_egame);
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		
		// The match is case-sensitive against two spellings only: "egame" or "EGAME" starts the
		// timed splash, while "Egame" or null goes straight to updateDomain.
		if("egame".equals(check_egame) || "EGAME".equals(check_egame)){
			this.setContentView(R.layout.egame_logo);
			msHandler.postDelayed(mShowAppLogo, 2000);
		}else{
			this.setContentView(R.layout.ap_activity_logo);
			updateDomain();
		}
		
		// If the package cn.hzgames.multiscreen is installed, its service is started by action
		// name; otherwise the bundled MultiscreenService class is started.
		if(isAvailable(this, "cn.hzgames.multiscreen")) {
			Intent mstIntent = new Intent("cn.hzgames.service.remote.MultiscreenService");
			this.startService(mstIntent);
		}else {
			Intent mstIntent = new Intent(this, MultiscreenService.class);
			this.startService(mstIntent);
		}
		
	}
	
	/**
	 * Any exception from the lookup, including a missing package, leaves the result false.
	 */
	private boolean isAvailable(Context tContext, String packageName) { 
        boolean available = false; 
        try { 
            PackageInfo packageInfo = tContext.getPackageManager().getPackageInfo(packageName, 0); 
            if (packageInfo != null) { 
                available = true; 
            } 
        } catch (Exception e) {;} 
        return available; 
	}
	
	@Override
	protected void onDestroy() {
		// Cancels pending requests and splash steps tied to this activity so their callbacks do not
		// open dialogs on a destroyed window.
		AsyncHttp.getInstance().cancelRequest(this, true);
		msHandler.removeCallbacks(mShowAppLogo);
		msHandler.removeCallbacks(mShowIndroduce);
		msHandler.removeCallbacks(mUpdateDomain);
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_LANDSCAPE) {
			;
		}else if (this.getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_PORTRAIT){
			;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Returning true consumes the back key, so the default finish does not happen and the quit
		// dialog decides instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			pushQuitDialog();
			result = true;
		}else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	private void pushQuitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.txt_exit_title);
		builder.setMessage(R.string.txt_exit_message);
		builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The activity finishes before the process is terminated; cancel only dismisses
				// the dialog.
				Logo2Activity.this.finish();
				GameHelper.terminateProcess();
			}
		});
		builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				;
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Offers only an exit button, so every error or maintenance message shown here ends the app.
	 */
	private void showMessageBox(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.txt_exit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Logo2Activity.this.finish();
				GameHelper.terminateProcess();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void updateDomain() {
		((TextView) findViewById(R.id.app_logo_textview)).setText(R.string.txt_check_update);
		
		// The base URL comes from the "endpointgame" meta-data, and the "channel" meta-data is
		// sent as the only query argument.
		String requestUrl = GameHelper.getMetaString(this, "endpointgame");
		Map<String, String> requestArg = new HashMap<String, String>();
		requestArg.put("channel", GameHelper.getMetaString(this, "channel"));
				
		AsyncHttp.getInstance().doGet(this, requestUrl, requestArg, 
				new AsyncHttpCallback(){
					// 连接服务器异常
					public void onException(Throwable caught) {
						// The callbacks hop to the UI thread because they touch dialogs and views.
						runOnUiThread(new Runnable(){
							public void run() {
								showMessageBox(getString(R.string.txt_connect_server_failed));
							}
						});
					}
					
					// statusCode is not checked; any body that arrives is parsed, and a body that
					// is not valid XML ends in the connection-failed dialog through setupDomain's
					// catch.
					public void onComplete(int statusCode, final byte[] rspContent) {
						// 执行更新域名
						runOnUiThread(new Runnable() {
							public void run() {
								setupDomain(rspContent);
							}
						});
					}});
	}
	
	/**
	 * Expects XML such as <endpoint name="version" url="…"/> and <notice maintain="true"
	 * message="…"/>; each endpoint is stored in Domain under its name, and checkVersion later
	 * reads the "version" one.
	 */
	private void setupDomain(byte[] rspContent) {
		// 开始更新域名
		InputStream is = null;
		
		try {
			is = new ByteArrayInputStream(rspContent);
			
			// 分析XML文档
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// Disallows DOCTYPE declarations where the parser supports the feature; if
				// setFeature throws, entity references are instead left unexpanded.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
				factory.setExpandEntityReferences(false);
			}
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document document = builder.parse(is);
	        
	        // 设置对应终端的域名
	        NodeList nodeList = document.getElementsByTagName("endpoint");
	        // Endpoints are registered in document order before any notice is looked at, so they
	        // are set even when maintenance then stops the flow.
	        for (int i=0; i<nodeList.getLength(); i++) {
	        	Element element = (Element)nodeList.item(i);
	        	Domain.setEndpoint(element.getAttribute("name"), 
	        			element.getAttribute("url"));
	        }
	        
	        nodeList = document.getElementsByTagName("notice");
	        for (int i=0; i<nodeList.getLength(); i++) {
	        	Element element = (Element)nodeList.item(i);
	        	// Only the exact text "true" counts as maintenance, and a notice without the
	        	// attribute does not match. The first matching notice shows its message and
	        	// returns before checkVersion.
	        	if (element.getAttribute("maintain").equals("true")) {
	        		// 显示维护提示信息
	        		showMessageBox(element.getAttribute("message"));
	        		return ;
	        	}
	        }
	        
	        // 开始版本更新 
	        checkVersion();
		}catch (Exception e) {
			// A parse failure or any exception from Domain gives the same connection-failed dialog
			// as a network error.
			msLogger.debug(LogoActivity.class.getName() 
					+ "#setEndpoint() error occurred!!!", e);
			showMessageBox(getString(R.string.txt_connect_server_failed));
		}finally {
			if (null != is) {
				try {
					is.close();
				}catch (Exception e) {
					msLogger.debug(LogoActivity.class.getName() 
							+ "#setEndpoint() close stream error occurred!!!", e);
				}
			}
		}
	}
	
	private void checkVersion() {
		((TextView) findViewById(R.id.app_logo_textview)).setText(R.string.txt_check_update);
		
		// Relies on setupDomain having stored a "version" endpoint, which is why this runs only
		// after the endpoint loop.
		String requestUrl = Domain.getEndpoint("version");		
		HashMap<String, String> requestArg = new HashMap<String, String>();
		requestArg.put("channel", GameHelper.getMetaString(this, "channel"));
				
		AsyncHttp.getInstance().doGet(this, requestUrl, requestArg, 
				new AsyncHttpCallback(){
					// 连接服务器异常
					public void onException(Throwable caught) {
						runOnUiThread(new Runnable(){
							public void run() {
								showMessageBox(getString(R.string.txt_connect_server_failed));
							}
						});
					}
					
					public void onComplete(int statusCode, final byte[] rspContent) {
						// setVersion and needUpdate run on the callback's thread; only the dialog
						// and activity changes are sent to the UI thread. A false from setVersion
						// counts as a server failure.
						if (!GameUpdate.getInstance().setVersion(Logo2Activity.this, 
								rspContent)) {
							runOnUiThread(new Runnable() {
								public void run() {
									showMessageBox(getString(R.string.txt_connect_server_failed));
								}
							});
							return ;
						}
						
						// When an update is needed, GameUpdateActivity takes over and this splash
						// finishes; otherwise startup goes on to the copy worker.
						if (GameUpdate.getInstance().needUpdate()) {
							runOnUiThread(new Runnable() {
								public void run() {
									Intent intent = new Intent();
									intent.setClass(Logo2Activity.this, GameUpdateActivity.class);
									startActivity(intent);
									finish();
								}
							});
						}else {
							runOnUiThread(new Runnable() {
								public void run() {
									updateGame();
								}
							});
						}
					}});
	}
	
	private void updateGame() {
		// Skips starting a second worker only while a thread exists and the flag is set.
		if (mThreadActivated && mCopyThread != null) {
			return ;
		}
		
		mThreadActivated = false;
		// The work runs off the UI thread, so the one-second sleep and any extraction do not block
		// drawing.
		mCopyThread = new Logo2Thread(this);
		mCopyThread.start();
	}
	
	private byte[] readFromAssest(String pathname) {
		InputStream is = null;
		byte[] content = null;
		try {
			is = getAssets().open(pathname);
			// The whole asset is read in one call sized by available(); an empty asset or any
			// error returns null.
			if (is.available() > 0) {
				content = new byte[is.available()];
				is.read(content, 0, is.available());
			}
		}catch (Exception e) {
			msLogger.debug(Logo2Activity.class.getName() 
					+ "#readFromAssest(" + pathname + ") error occurred!!!", e);
			content = null;
		}finally {
			if (is != null) {
				try {
					is.close();
				}catch (Exception e) {
					msLogger.debug(Logo2Activity.class.getName() 
							+ "#readFromAssest() close stream error occurred!!!", e);
				}
			}
		}
		return content;
	}

	private byte[] readFromFile(String pathname) {
		InputStream is = null;
		byte[] content = null;
		try {
			is = new FileInputStream(pathname);
			// Same single-read approach as readFromAssest, but from a file path; a missing file
			// throws inside the try and gives null.
			if (is.available() > 0) {
				content = new byte[is.available()];
				is.read(content, 0, is.available());
			}
		}catch (Exception e) {
			msLogger.debug(Logo2Activity.class.getName() 
					+ "#readFromFile(" + pathname + ") error occurred!!!", e);
			content = null;
		}finally {
			if (is != null) {
				try {
					is.close();
				}catch (Exception e) {
					msLogger.debug(Logo2Activity.class.getName() 
							+ "#readFromFile() close stream error occurred!!!", e);
				}
			}
		}
		return content;
	}
	
	/**
	 * Creates the directory together with any missing parents; an existing directory is left as it
	 * is.
	 */
	private void createDir(String pathname) {
		File file = new File(pathname);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Decides whether extraction runs; false sends copyAssest straight to MESSAGE_COPY_COMPLETE.
	 */
	private boolean needCopy() {
		return false;
	}
	
	/**
	 * Deletes and recreates <filesDir>/checkfile, then fills it with the asset data/version.txt.
	 * It returns true only when that asset was read and fully written; a missing or empty asset
	 * leaves an empty file and false.
	 */
	private boolean markCopy() {
		boolean result = false;
		
		// 生成校验文件
		File target = new File(this.getFilesDir().getAbsolutePath() 
				+ "/checkfile");
		try {
			target.delete();
		}catch (Exception e) {
			msLogger.debug(Logo2Activity.class.getName() 
					+ "#markCopy() error occurred!!!", e);
		}
		try {
			target.createNewFile();
		}catch (Exception e) {
			msLogger.debug(Logo2Activity.class.getName() 
					+ "#markCopy() error occurred!!!", e);
			// Failing to create the file aborts before the asset is read, so copyAssest reports
			// MESSAGE_COPY_FAILTURE.
			return result;
		}
		
		// 复制版本信息
		byte[] buffer = readFromAssest("data/version.txt");
		if (buffer != null) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(target);
				fos.write(buffer, 0, buffer.length);
				result = true;
			}catch (Exception e) {
				msLogger.debug(Logo2Activity.class.getName() 
						+ "#markCopy() error occurred!!!", e);
				result = false;
			}finally {
				if (fos != null) {
					try {
						fos.close();
					}catch (Exception e) {
						msLogger.debug(Logo2Activity.class.getName() 
								+ "#markCopy() error occurred!!!", e);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Extracts every entry of the zip at resourcePath under rootPath. For example, entry
	 * "assets/a.bin" with rootPath "<filesDir>/" becomes <filesDir>/assets/a.bin. It returns false
	 * if the zip is missing or any entry fails, and already written files stay on disk.
	 */
	private boolean decompressAssest(String resourcePath, 
			String rootPath) {
		// 判断是否存在游戏资源信息
		File gameZipFile = new File(resourcePath);
		if (!gameZipFile.exists()) {
			return false;
		}
		
		long originTime = System.currentTimeMillis();
		
		ZipInputStream zipStream = null;
		try {
			zipStream = new ZipInputStream(new FileInputStream(gameZipFile));

			ZipEntry zipEntry = null;
			while ((zipEntry = zipStream.getNextEntry()) != null) {
				// 判断是否需要发送进度更新信息
				long currentTime = System.currentTimeMillis();
				// Elapsed time is checked once per entry, so at most one progress message is sent
				// per second, and none while a single large entry is being written.
				if (currentTime - originTime >= 1000) {
					Message msg = msHandler.obtainMessage(MESSAGE_COPY_PROGRESS);
					msHandler.sendMessage(msg);
					originTime = currentTime;
				}
				
				// 处理解压的资源文件
				if (!zipEntry.isDirectory()) {
					String pathname = rootPath + zipEntry.getName();
					File file = new File(pathname);

					// 创建存放文件的目录
					createDir(file.getParent());

					// 文件不存在时先创建
					if (!file.exists()) {
						file.createNewFile();
					}

					// 写入文件内容
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					// read returns -1 at the end of the current entry, not the whole zip, so each
					// file gets only its own bytes.
					while (true) {
						int count = zipStream.read(buffer);
						if (count == -1) {
							break;
						}
						fos.write(buffer, 0, count);
					}
					fos.close();
				} else {
					String pathname = rootPath + zipEntry.getName();
					createDir(pathname);
				}
				// Closing the entry moves the stream to the next one for getNextEntry.
				zipStream.closeEntry();
			}
		}catch (Exception e) {
			msLogger.debug(Logo2Activity.class.getName() 
					+ "#decompressAssest() error occurred!!!", e);
			return false;
		}finally {
			if (zipStream != null) {
				try {
					zipStream.close();
				}catch (Exception e) {
					msLogger.debug(Logo2Activity.class.getName() 
							+ "#decompressAssest() close stream error occurred!!!", e);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Runs on the worker thread and reports back only through msHandler. apkPath is the APK path,
	 * which is extracted as a zip into the files directory.
	 */
	private void copyAssest() {
		// 获取程序目录
		String filesPath = this.getFilesDir().getAbsolutePath();
		String apkPath = this.getPackageResourcePath();
		Message msg = null;
		
		// 检测是否需要拷贝资源文件
		if (!this.needCopy()) {
			msg = msHandler.obtainMessage(MESSAGE_COPY_COMPLETE);
			msHandler.sendMessage(msg);
			return ;
		}
		
		// 开始复制文件
		String rootPath = filesPath + "/";
		
		// 发送文件复制开始信息
		msg = msHandler.obtainMessage(MESSAGE_COPY_STARTED);
		msHandler.sendMessage(msg);
		
		// 解压资源文件
		if (decompressAssest(apkPath, rootPath)) {
			if (markCopy()) {
				msg = msHandler.obtainMessage(MESSAGE_COPY_COMPLETE);
				msHandler.sendMessage(msg);
			}else {
				msg = msHandler.obtainMessage(MESSAGE_COPY_FAILTURE);
				msHandler.sendMessage(msg);
			}
		}else {
			msg = msHandler.obtainMessage(MESSAGE_COPY_FAILTURE);
			msHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Runs on the UI thread, since Logo2Handler was built in onCreate on the main looper, so views
	 * can be touched directly.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_COPY_STARTED:
			// 解压提示
			((TextView) findViewById(R.id.app_logo_textview)).setText(R.string.txt_decompress_hint);
			break;
		case MESSAGE_COPY_COMPLETE:
			try {
				Intent intent = new Intent();
				// The "launcher" meta-data must be a fully qualified class name; if loading or
				// starting it fails, the error is logged and the splash just finishes.
				intent.setClass(this, Class.forName(
						GameHelper.getMetaString(this, "launcher")));
				this.startActivity(intent);
				this.finish();
			}catch (Exception e) {
				msLogger.debug(Logo2Activity.class.getName() 
						+ "#updateGame() error occurred!!!", e);
				this.finish();
			}
			break;
		case MESSAGE_COPY_FAILTURE:
			// A failed copy closes the splash without any message to the user.
			this.finish();
			break;
		}		
	}

	/**
	 * Static, with a weak reference, so queued splash runnables and messages do not keep a
	 * destroyed activity alive; messages arriving after collection are dropped.
	 */
	private static class Logo2Handler extends Handler {
		WeakReference<Logo2Activity> mActivity = null;
		public Logo2Handler(Logo2Activity tActivity) {
			mActivity = new WeakReference<Logo2Activity>(tActivity);
		}
		@Override
		public void handleMessage(Message msg) {
			Logo2Activity tActivity = mActivity.get();
			if (tActivity != null) {
				tActivity.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Holds the activity weakly so a long extraction does not pin it; if it was collected during
	 * the sleep, no copy happens.
	 */
	private class Logo2Thread extends Thread {
		WeakReference<Logo2Activity> mActivity = null;
		public Logo2Thread(Logo2Activity tActivity) {
			mActivity = new WeakReference<Logo2Activity>(tActivity);
		}
		@Override
		public void run() {
			// 等待一秒
			try {
				// Waits one second before copyAssest; an interrupt only logs and continues.
				Thread.sleep(1 * 1000);
			}catch (Exception e) {
				msLogger.debug(Logo2Activity.class.getName() 
						+ "#run() wait for 1 seconds error occurred!!!", e);
			}
			
			// 复制资源文件
			Logo2Activity tActivity = mActivity.get();
			if (tActivity != null) {
				tActivity.copyAssest();
			}
			
			// 修改线程状态
			mThreadActivated = false;
		}
	}
	/**
	 * Splash step one on the egame path: after the 2000 ms delay from onCreate it shows the app
	 * logo, then posts mShowIndroduce another 2000 ms later, so the domain check begins about 6 s
	 * after launch, not at once.
	 */
	Runnable mShowAppLogo = new Runnable(){
		@Override
		public void run() {
			Logo2Activity.this.setContentView(R.layout.ap_activity_logo);
			msHandler.postDelayed(mShowIndroduce, 2000);
		}
	};

	/**
	 * Splash step two, posted from mShowAppLogo. It shows the introduction and posts the domain
	 * check 2000 ms later, so the UI thread is free to draw it meanwhile.
	 */
	Runnable mShowIndroduce = new Runnable(){
		@Override
		public void run() {
			Logo2Activity.this.setContentView(R.layout.show_indroduce);
			msHandler.postDelayed(mUpdateDomain, 2000);
		}
	};

	/**
	 * Last step of the egame splash chain; onDestroy removes it along with the other two
	 * runnables.
	 */
	Runnable mUpdateDomain = new Runnable(){
		@Override
		public void run() {
			updateDomain();
		}
	};
}
