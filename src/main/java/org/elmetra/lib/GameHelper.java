/*
 * Static bridge between the game and the Android host. Plain helpers read paths, package metadata,
 * version, device identity and hashes from a Context passed in by the caller. UI and platform
 * requests are forwarded to the one GameHelperCallback stored by setGameHelperCallback. Results
 * from the platform (login, purchase, web page events, fades) go the other way: each on* method
 * wraps the matching GameRenderer native call in a Runnable and hands it to the callback's
 * runOnGLThread, so native code is entered on the GL thread. The callback and the Context are
 * process-wide static state, so setGameHelperCallback and setContext must run before the methods
 * that use them; until then those methods do nothing and return false or an empty string.
 */
package org.elmetra.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GameHelper {

    private static final Logger msLogger = LoggerFactory.getLogger(GameHelper.class);

    /**
     * Receives every forwarded request. It is null until setGameHelperCallback runs, and while it
     * is null each forwarding method is a no-op.
     */
    private static GameHelperCallback msGameHelperCallback = null;
    /**
     * Read only by getPackageName; the other helpers take their Context as a parameter instead.
     */
    private static Context msContext = null;

    /**
     * 获取文件读写目录
     *
     * @return 文件读写目录
     */
    public static String getWriteablePath(Context tContext) {
        // Always the app's internal files directory; unlike getWriteablePath0, external storage is
        // never considered.
        return tContext.getFilesDir().getAbsolutePath();
    }

    /**
     * 销毁进程
     */
    public static void terminateProcess() {
        // Kills the current process at once through its own pid, so no lifecycle callbacks run
        // afterwards.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 获取文件读写目录(外部存储与内部存储中可用空间较大者)
     *
     * @return 文件读写目录
     */
    public static String getWriteablePath0(Context tContext) {
        String strWriteablePath = "";

        // Picks whichever of external storage and the internal files directory has more usable
        // bytes; an empty external path falls straight back to internal.
        final String strExternalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (strExternalStorage == null || strExternalStorage.isEmpty()) {
            strWriteablePath = tContext.getFilesDir().getAbsolutePath();
        }
        else {
            final File externalFile = new File(strExternalStorage);
            final File internalFile = new File(tContext.getFilesDir().getAbsolutePath());
            // The comparison is strict, so the internal path wins on a tie and whenever the
            // external root is missing or is not a directory. Example: 5 GB usable externally
            // against 2 GB internally returns the external root; 2 GB against 2 GB returns the
            // internal path.
            if (externalFile.exists() == true
                && externalFile.isDirectory() == true
                && externalFile.getUsableSpace() > internalFile.getUsableSpace()) {
                strWriteablePath = externalFile.getAbsolutePath();
            }
            else {
                strWriteablePath = internalFile.getAbsolutePath();
            }
        }
        return strWriteablePath;
    }

    /**
     * 修改文件权限
     *
     * @param permission
     * @param filePath
     */
    public static void setPermission(String permission, String filePath) {
        try {
            // Runtime.exec splits this single string into arguments, and waitFor blocks the caller
            // until chmod exits; the exit code is not checked.
            String command = "chmod " + permission + " " + filePath;
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec(command);
            process.waitFor();
        }
        catch (Exception e) {
            // Any failure, including an interrupted wait, is only logged, so the caller gets no
            // signal that the permissions were not changed.
            msLogger.error(GameHelper.class.getName() + "#setPermission("
                + permission + ", " + filePath + ") error occurred!!!",
                e);
        }
    }

    /**
     * 获取AndroidManifest.xml文件中的meta信息
     *
     * @param tContext
     * @param metaName
     * @return
     */
    public static String getMetaString(Context tContext, String metaName) {
        // Stays empty when the lookup throws, for example when the app declares no meta-data and
        // metaData is therefore null. A present bundle that lacks metaName, or holds a non-string
        // value under it, yields null instead, because Bundle.getString returns null in those
        // cases.
        String strMeta = "";
        try {
            ApplicationInfo applicationInfo = tContext.getPackageManager().getApplicationInfo(
                tContext.getPackageName(), PackageManager.GET_META_DATA);
            strMeta = applicationInfo.metaData.getString(metaName);
        }
        catch (Exception e) {
            msLogger.error(GameHelper.class.getName() + "#getMetaString() error occurred!!!", e);
        }
        return strMeta;
    }

    /**
     * 获取应用版本名
     *
     * @param tContext
     * @return
     */
    public static String getVersionName(Context tContext) {
        // Stays empty if the package lookup throws.
        String strVersion = "";
        try {
            PackageManager packageManager = tContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(tContext.getPackageName(), 0);
            strVersion = packageInfo.versionName;
        }
        catch (Exception e) {
            msLogger.error(GameHelper.class.getName() + "#getVersionName() error occurred!!!", e);
        }
        return strVersion;
    }

    /**
     * 获取应用版本号
     *
     * @param tContext
     * @return
     */
    public static int getVersionCode(Context tContext) {
        // 0 is returned on failure, so callers can't tell a failed lookup from a real version code
        // of 0.
        int iVersionCode = 0;
        try {
            PackageManager packageManager = tContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(tContext.getPackageName(), 0);
            iVersionCode = packageInfo.versionCode;
        }
        catch (Exception e) {
            msLogger.error(GameHelper.class.getName() + "#getVersionCode() error occurred!!!", e);
        }
        return iVersionCode;
    }

    /**
     * 获取设备识别码
     *
     * @param tContext
     * @return
     */
    public static String getDeviceId(Context tContext) {
        String strDeviceId = "";
        TelephonyManager telephonyManager = (TelephonyManager) tContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Devices without a phone radio (PHONE_TYPE_NONE) report Settings.Secure.ANDROID_ID;
        // devices with a radio report the telephony device id instead, so the kind of identifier
        // depends on the hardware.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            strDeviceId =
                Settings.Secure.getString(tContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        else {
            strDeviceId = telephonyManager.getDeviceId();
        }
        return strDeviceId;
    }

    /**
     * 获取md5数据
     *
     * @param bytes
     * @return
     */
    public static String md5(byte[] bytes) {
        String strMD5 = "";
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            final byte[] calc = messageDigest.digest(bytes);
            // BigInteger(1, digest) reads the 16 digest bytes as an unsigned number, and %032x
            // left-pads with zeros, so a digest whose first byte is 0x00 still gives 32 hex
            // digits. The digits are then upper-cased. The result stays empty if MD5 is
            // unavailable.
            strMD5 = String.format("%032x", new BigInteger( 1, calc)).toUpperCase(Locale.getDefault());
        }
        catch (Exception e) {
            msLogger.error(GameHelper.class.getName() + "#md5() error occurred!!!", e);
        }
        return strMD5;
    }

    /**
     * 获取字符串(非抛异常方式)
     *
     * @param bytes
     * @param charsetName
     * @return
     */
    public static String getString(byte[] bytes, String charsetName) {
        // Returns an empty string for null bytes or an unknown charset name, and logs the charset
        // case only at debug level, so callers need not handle UnsupportedEncodingException.
        String strValue = "";
        try {
            if (bytes != null) {
                strValue = new String(bytes, charsetName);
            }
        }
        catch (UnsupportedEncodingException e) {
            msLogger.debug(GameHelper.class.getName() + "#getString() error occurred!!!", e);
        }
        return strValue;
    }

    /**
     * 设置GameHelperCallback
     *
     * @param gameHelperCallback
     */
    public static void setGameHelperCallback(GameHelperCallback gameHelperCallback) {
        // Replaces any earlier callback; passing null turns every forwarding method below back
        // into a no-op.
        msGameHelperCallback = gameHelperCallback;
    }

    /**
     * 设置Context
     *
     * @param tContext
     */
    public static void setContext(Context tContext) {
        // Kept until replaced; only getPackageName reads it.
        msContext = tContext;
    }

    /**
     * 在GL线程中执行Runnable
     *
     * @param eventRun
     */
    public static void runOnGLThread(Runnable eventRun) {
        // With no callback set, the Runnable is dropped; it is not run on the calling thread as a
        // fallback.
        if (msGameHelperCallback != null) {
            msGameHelperCallback.runOnGLThread(eventRun);
        }
    }

    /**
     * 设置GL背景图
     *
     * @param drawableId
     */
    public static void setGLBackground(int drawableId) {
        if (msGameHelperCallback != null) {
            msGameHelperCallback.setGLBackground(drawableId);
        }
    }

    /**
     * 退出游戏
     *
     * @param bConfirm
     */
    public static void exitGame(boolean bConfirm) {
        if (msGameHelperCallback != null) {
            msGameHelperCallback.exitGame(bConfirm);
        }
    }

    /**
     * 登录平台1
     *
     * @param strContent
     * @param strOrientation
     */
    public static void doLogin(String strContent, String strOrientation) {
        if (msGameHelperCallback != null) {
            msGameHelperCallback.doLogin(strContent, strOrientation);
        }
    }

    /**
     * 登录平台2
     *
     * @param strContent
     * @param strOrientation
     */
    public static void doLogin2(String strContent, String strOrientation) {
        if (msGameHelperCallback != null) {
            msGameHelperCallback.doLogin2(strContent, strOrientation);
        }
    }

    /**
     * 打开输入法
     *
     * @param old
     * @param selectStart
     * @param selectEnd
     */
    public static void openIMEKeyboard(String old, int selectStart, int selectEnd) {
        if (msGameHelperCallback != null) {
            msGameHelperCallback.openIMEKeyboard(old, selectStart, selectEnd);
        }
    }

    /**
     * 关闭输入法
     */
    public static void closeIMEKeyboard() {
        if (msGameHelperCallback != null) {
            msGameHelperCallback.closeIMEKeyboard();
        }
    }

    /**
     * 显示进度视图
     *
     * @param bShow
     */
    public static void showProgressView(boolean bShow) {
        if (msGameHelperCallback != null) {
            msGameHelperCallback.showProgressView(bShow);
        }
    }

    /**
     * 游戏内充值
     *
     * @param content
     * @return 未设置回调时返回false
     */
    public static boolean purchase(String content) {
        // false comes back both when no callback is set and when the callback itself reports
        // false, so callers cannot tell the two cases apart.
        boolean bRet = false;
        if (msGameHelperCallback != null) {
            bRet = msGameHelperCallback.purchase(content);
        }
        return bRet;
    }

    /**
     * 游戏内登录
     *
     * @param content
     * @return 未设置回调时返回false
     */
    public static boolean loginCallback(String content) {
        // Same false-when-unset rule as purchase.
        boolean bRet = false;
        if (msGameHelperCallback != null) {
            bRet = msGameHelperCallback.loginCallback(content);
        }
        return bRet;
    }

    /**
     * 显示本地网页
     *
     * @param strPageFile 本地网页地址
     * @return boolean
     */
    public static boolean showWebFromFile(String strPageFile) {
        boolean bRet = false;
        if (msGameHelperCallback != null) {
            bRet = msGameHelperCallback.showWebFromFile(strPageFile);
        }
        return bRet;
    }

    /**
     * 显示网络网页
     *
     * @param strPageUrl 网络网页地址
     * @return boolean
     */
    public static boolean showWebFromUrl(String strPageUrl) {
        boolean bRet = false;
        if (msGameHelperCallback != null) {
            bRet = msGameHelperCallback.showWebFromUrl(strPageUrl);
        }
        return bRet;
    }

    /**
     * 关闭网页
     */
    public static void closeWebView() {
        if (msGameHelperCallback != null) {
            msGameHelperCallback.closeWebView();
        }
    }

    /**
     * 渐出画面
     */
    public static void fadeOut() {
        if (msGameHelperCallback != null) {
            msGameHelperCallback.fadeOut();
        }
    }

    /**
     * 渐显画面
     */
    public static void fadeIn() {
        if (msGameHelperCallback != null) {
            msGameHelperCallback.fadeIn();
        }
    }

    /**
     * 获取包名
     *
     * @return
     */
    public static String getPackageName() {
        // Empty until setContext has been called.
        String sPackageName = "";
        if (msContext != null) {
            sPackageName = msContext.getPackageName();
        }
        return sPackageName;
    }

    /**
     * 执行游戏内登录回调
     *
     * @param rspContent
     */
    public static void onLoginComplete(String rspContent) {
        if (msGameHelperCallback != null) {
            // The native login result is posted to the GL thread rather than called directly. If
            // no callback is set, the response is dropped and native code never hears that the
            // login finished. The on* methods below follow the same pattern.
            msGameHelperCallback.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GameRenderer.nativeLoginComplete(rspContent);
                }
            });
        }
    }

    /**
     * 执行游戏内充值回调
     *
     * @param rspContent
     */
    public static void onChargeComplete(String rspContent) {
        if (msGameHelperCallback != null) {
            // Same GL-thread hop as onLoginComplete, for the purchase result.
            msGameHelperCallback.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GameRenderer.nativePurchaseResult(rspContent);
                }
            });
        }
    }

    /**
     * 执行网页加载完毕回调
     *
     * @param rspContent
     */
    public static void onWebLoadFinished(String rspContent) {
        if (msGameHelperCallback != null) {
            msGameHelperCallback.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GameRenderer.nativeWebLoadFinished(rspContent);
                }
            });
        }
    }

    /**
     * 执行网页加载出错回调
     *
     * @param url
     * @param errCode
     * @param desc
     */
    public static void onWebLoadErrorOccurred(String url, int errCode, String desc) {
        if (msGameHelperCallback != null) {
            // All three values are captured by the Runnable and delivered together when the GL
            // thread runs it.
            msGameHelperCallback.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GameRenderer.nativeWebLoadErrorOccurred(url, errCode, desc);
                }
            });
        }
    }

    /**
     * 执行网页游戏内回调
     *
     * @param rspContent
     */
    public static void onWebCallback(String rspContent) {
        if (msGameHelperCallback != null) {
            msGameHelperCallback.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GameRenderer.nativeWebCallback(rspContent);
                }
            });
        }
    }

    /**
     * 执行渐出完毕回调
     */
    public static void onFadeOutCallback() {
        if (msGameHelperCallback != null) {
            msGameHelperCallback.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GameRenderer.nativeFadeOutCallback();
                }
            });
        }
    }

    /**
     * 执行渐显完毕回调
     */
    public static void onFadeInCallback() {
        if (msGameHelperCallback != null) {
            msGameHelperCallback.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GameRenderer.nativeFadeInCallback();
                }
            });
        }
    }

    /**
     * 获取设备信息
     *
     * @return 包含model和manufacturer的json字符串
     */
    public static String getDeviceInfo() {
        // Build values go under fixed keys, giving {"model":…,"manufacturer":…}. A null Build
        // value makes put drop that key. If put throws, whatever was already added is still
        // returned, down to {}.
        JSONObject rspContent = new JSONObject();
        try {
            rspContent.put("model", Build.MODEL);
            rspContent.put("manufacturer", Build.MANUFACTURER);
        }
        catch (Exception e) {
            msLogger.error(GameHelper.class.getName() + "#getDeviceInfo() error occurred!!!", e);
        }
        return rspContent.toString();
    }
}
