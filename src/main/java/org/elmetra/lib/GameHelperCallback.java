/*
 * An implementation registered through GameHelper.setGameHelperCallback receives every UI and
 * platform request that GameHelper forwards.
 */
package org.elmetra.lib;

public interface GameHelperCallback {

    /**
     * Must run the Runnable on the GL thread; GameHelper relies on this to enter native code
     * there.
     */
    public void runOnGLThread(Runnable eventRun);

    public void setGLBackground(int drawableId);

    public void exitGame(boolean bConfirm);

    public void doLogin(String strContent, String strOrientation);

    public void doLogin2(String strContent, String strOrientation);

    public void openIMEKeyboard(String strOldText, int iSelectStart, int iSelectEnd);

    public void closeIMEKeyboard();

    public void showProgressView(boolean bShow);

    /**
     * The returned boolean becomes GameHelper.purchase's result.
     */
    public boolean purchase(String content);

    public boolean loginCallback(String content);

    public boolean showWebFromFile(String strPageFile);

    public boolean showWebFromUrl(String strPageUrl);

    public void closeWebView();

    public void fadeOut();

    public void fadeIn();

}
