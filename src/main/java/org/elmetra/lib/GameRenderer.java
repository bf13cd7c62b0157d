/*
 * GLSurfaceView renderer that hands all drawing to native code. When the GL surface is created, it
 * initialises the native side with the stored screen size, package name, APK path and files
 * directory, then asks GameHelper to clear the background. After that, each frame calls
 * nativeRender. The static native methods are the entry points through which events reach the
 * native game; GameHelper posts its callbacks to them on the GL thread. setScreenWidthAndHeight
 * must run before the surface is created, because the size is read only at that point.
 */
package org.elmetra.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {

    /**
     * 16666666 ns is one sixtieth of NANOSECONDSPERSECOND, i.e. a 60 frames-per-second interval.
     */
    private static final long msAnimationInterval = 16666666L;
    private static final long NANOSECONDSPERSECOND = 1000000000L;
    private static final long NANOSECONDSPERMINISECOND = 1000000;

    private long mAnimationTime = 0L;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;

    private final Context mContext;

    public GameRenderer(Context context) {
        mContext = context;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig eglConfig) {
        // Width and height are whatever setScreenWidthAndHeight stored, or 0 and 0 if it has not
        // run yet. The writable path is passed with a trailing slash.
        GameRenderer.nativeInit(mScreenWidth, mScreenHeight,
            mContext.getPackageName(),
            mContext.getPackageResourcePath(),
            mContext.getFilesDir().getAbsolutePath() + "/");

        // Goes through GameHelper, so it reaches the host only if a callback is already
        // registered.
        GameHelper.setGLBackground(0);
    }

    /**
     * Does nothing, so this renderer never calls nativeResize after init.
     */
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // GLSurfaceView calls this on its GL thread for every frame it draws.
        GameRenderer.nativeRender();
    }

    /**
     * Only affects the next onSurfaceCreated; it does not resize an existing surface.
     */
    public void setScreenWidthAndHeight(int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
    }

    //==========================================================================================
    // Java Native
    //==========================================================================================

    public static native void nativeInit(int width, int height, String packageName, String resourcePath, String strWriteablePath);
    public static native void nativeResize(int width, int height);
    public static native void nativeRender();
    public static native void nativeLoginComplete(String rspContent);
    public static native void nativePurchaseResult(String rspContent);
    public static native void nativeWebLoadFinished(String remoteUrl);
    public static native void nativeWebLoadErrorOccurred(String remoteUrl, int errorCode, String description);
    public static native void nativeWebCallback(String rspContent);

    public static native void nativeTouchesBegin(int id, float x, float y);
    public static native void nativeTouchesEnd(int id, float x, float y);
    public static native void nativeTouchesMove(int[] ids, float[] xs, float[] ys);
    public static native void nativeTouchesCancel(int[] ids, float[] xs, float[] ys);
    public static native void nativeScaleView(float scaleX, float scaleY, float offsetX, float offsetY);
    public static native void nativeKeyDown(int keyCode);
    public static native void nativeKeyUp(int keyCode);
    public static native void nativeSetEditText(String contentText, int index, int length);

    public static native void nativeOnPause();
    public static native void nativeOnResume();
    public static native void nativeFadeOutCallback();
    public static native void nativeFadeInCallback();

}
