/*
 * WebView that shows game pages, either local ones under the files directory's assets folder or
 * remote ones, and reports their lifecycle back to the game through GameHelper. showFromUrl
 * records the origin of the page the game asked for. On each page start, the client recomputes the
 * origin of the new URL and sets mTrusted only when it matches. The JavaScript object exposed as
 * "Game" forwards sendCommand to GameHelper.onWebCallback only while mTrusted is set. Page
 * finishes and load errors are reported the same way, and each finished load makes the view
 * visible again.
 */
package org.elmetra.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameWebView extends WebView {

    private static final Logger msLogger = LoggerFactory.getLogger(Logger.class);
    /** The origin of the page the game last loaded, and whether the page now shown has it. */
    private volatile String mOrigin = null;
    /**
     * Declared volatile because the JavaScript bridge method reads it on a WebView background
     * thread, while onPageStarted writes it on the UI thread.
     */
    private volatile boolean mTrusted = false;

    public GameWebView(Context context) {
        super(context);
        initView(context);
    }

    public GameWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GameWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void showFromFile(String filePath) {
        showFromUrl("file:///" + getContext().getFilesDir().getAbsolutePath() + "/assets" + filePath);
    }

    public void showFromUrl(String fileUrl) {
        // The origin is stored before loading, so the onPageStarted that this load triggers
        // compares against it.
        mOrigin = originOf(fileUrl);
        loadUrl(fileUrl);
    }

    public void closeView() {
        // Hides the view but keeps mOrigin; the next onPageFinished makes the view visible again.
        stopLoading();
        setVisibility(View.GONE);
    }

    @JavascriptInterface
    public void sendCommand(String params) {
        msLogger.debug(GameWebView.class.getName() + "#sendCommand(" + params + ")");
        // Performs no check of its own; the "Game" bridge object in initView applies the mTrusted
        // test before calling this.
        GameHelper.onWebCallback(params);
    }

    /** Scheme, host and port; for a local page, the game's assets folder. */
    private String originOf(String url) {
        String assets = "file:///" + getContext().getFilesDir().getAbsolutePath() + "/assets/";
        // Every local asset page shares one origin, the assets prefix itself, so moving between
        // asset pages keeps the bridge enabled.
        if (url.startsWith(assets)) {
            return assets;
        }
        Uri uri = Uri.parse(url);
        // Uri.getPort returns -1 when the URL names no port, so the string then ends in ":-1". The
        // same URL with its default port written out explicitly gives a different string and does
        // not match.
        return uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView(Context context) {
        //不使用缓存加载网页
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        //不可缩放
        getSettings().setBuiltInZoomControls(false);
        //不允许弹出新页面
        getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        //可以执行js
        getSettings().setJavaScriptEnabled(true);
        //文字编码
        getSettings().setDefaultTextEncodingName("UTF-8");
        //透明背景
        setBackgroundColor(0x00000000);
        //取消滚动条
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        //接管WebView管理
        setWebViewClient(new GameWebViewClient());
        //将本类的指定方法映射到js对象中, 只给游戏自己打开的来源的网页
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void sendCommand(String params) {
                // Checked at call time, so a command sent after the view has moved to another
                // origin is dropped without notice.
                if (mTrusted) {
                    GameWebView.this.sendCommand(params);
                }
            }
        },"Game");
    }

    private final class GameWebViewClient extends WebViewClient {
        /*
        * 加载网页资源时调用
        */
        @Override
        public void onLoadResource(WebView view, String url) {
            msLogger.info(GameWebViewClient.class.getName() + "#onLoadResource() " + url);
            super.onLoadResource(view, url);
        }
        /*
        * 页面加载完成时调用
        */
        @Override
        public void onPageFinished(WebView view, String url) {
            msLogger.info(GameWebViewClient.class.getName() + "#onPageFinished() " + url);
            super.onPageFinished(view, url);
            // Shown again on every finished load, which undoes an earlier closeView.
            view.setVisibility(View.VISIBLE);
            String assetsUrl = "file:///" + GameWebView.this.getContext().getFilesDir().getAbsolutePath() + "/assets";
            // Local asset pages are reported by their path below the assets folder, so
            // ".../assets/ui/a.html" becomes "/ui/a.html", the same form showFromFile takes. Any
            // other URL is reported whole.
            if (url.startsWith(assetsUrl)) {
                GameHelper.onWebLoadFinished(url.substring(assetsUrl.length(), url.length()));
            }
            else {
                GameHelper.onWebLoadFinished(url);
            }
        }
        /*
        * 页面开始到加载时调用
        *
        */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            msLogger.info(GameWebViewClient.class.getName() + "#onPageStarted() " + url);
            // Recomputed for every page start, including navigations the page starts itself, so
            // mTrusted turns off as soon as the view leaves the recorded origin. Before the first
            // showFromUrl, mOrigin is null and nothing matches.
            mTrusted = originOf(url).equals(mOrigin);
            super.onPageStarted(view, url, favicon);
        }
        /*
        * 接收到错误时调用
        *
        */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            msLogger.info(GameWebViewClient.class.getName()
                +"#onReceivedError(" + errorCode
                +", " + description
                +", " + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Reaches the game on the GL thread, through GameHelper's callback.
            GameHelper.onWebLoadErrorOccurred(failingUrl, errorCode, description);
        }
        /*
         * 处理keyEvent
         */
        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            msLogger.info(GameWebViewClient.class.getName()
                + "#shouldOverrideKeyEvent()");
            return super.shouldOverrideKeyEvent(view, event);
        }
        /*
         * url链接改由自己处理,而非用系统浏览器打开
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            msLogger.info(GameWebViewClient.class.getName() + "#shouldOverrideUrlLoading() " + url);
            // Returns the default, so the WebView loads every link itself instead of handing it to
            // another app.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

}
