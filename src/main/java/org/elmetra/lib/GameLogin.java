/*
 * Routes login requests by channel. A lazily created singleton keeps a map from channel name to
 * LoginAction, filled by registAction. doLogin parses the request JSON, reads its "channel" field
 * and hands the whole parsed object to the action registered for that channel, so actions must be
 * registered before requests arrive.
 */
package org.elmetra.lib;

import java.util.HashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GameLogin {

    private static final Logger msLogger = LoggerFactory.getLogger(GameLogin.class);

    public static final int LOGIN_RESULT_SUCCEED = 0;
    public static final int LOGIN_ERROR_OCCURRED = 1;
    public static final int LOGIN_RESULT_PROCESS = 2;

    private static GameLogin msInstance = null;
    private HashMap<String,LoginAction> mActionMap = null;

    private GameLogin() {
        mActionMap = new HashMap<String,LoginAction>();
    }

    public static synchronized GameLogin getInstance() {
        if (msInstance == null) {
            msInstance = new GameLogin();
        }
        return msInstance;
    }

    /**
     * A second registration for the same channel replaces the first.
     */
    public synchronized void registAction(String loginChannel, LoginAction loginAction) {
        mActionMap.put(loginChannel, loginAction);
    }

    public boolean doLogin(String reqContent) {
        boolean bResult = false;

        msLogger.debug(GameLogin.class.getName() + "#doLogin()"
            + " request = " + reqContent);

        try {
            final JSONObject reqObject = new JSONObject(reqContent);
            // A malformed request, or one without a "channel" string, throws; the exception is
            // logged and false is returned. An unregistered channel also returns false, without
            // any log entry.
            if (mActionMap.containsKey(reqObject.getString("channel")) == true) {
                final LoginAction reqAction = mActionMap.get(reqObject.getString("channel"));
                bResult = reqAction.doLogin(reqObject);
            }
        }
        catch (Exception e) {
            msLogger.debug(GameCharge.class.getName()
                + "#doLogin() request format error!!!", e);
        }

        return bResult;
    }

}
