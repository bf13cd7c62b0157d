/*
 * Routes JSON charge requests to handlers registered per channel name, held in a lazily created
 * singleton. doCharge parses the request, picks the handler by its "channel" field and returns
 * that handler's result.
 */
package org.elmetra.lib;

import java.util.HashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GameCharge {
	public static final int RECHARGE_RESULT_SUCCEED	= 0;
	public static final int RECHARGE_ERROR_OCCURRED	= 1;
	public static final int RECHARGE_RESULT_PROCESS	= 2;
	private static final Logger msLogger = LoggerFactory.getLogger(GameCharge.class);
	private static GameCharge msInstance = null;
	private HashMap<String, ChargeAction> mActionMap = null;
	
	private GameCharge() {
		mActionMap = new HashMap<String, ChargeAction>();
	}
	
	public synchronized static GameCharge getInstance() {
		if (msInstance == null) {
			msInstance = new GameCharge();
		}
		return msInstance;
	}
	
	public synchronized void registAction(String chargeChannel, ChargeAction chargeAction) {
		// Registering the same channel again replaces the earlier handler.
		mActionMap.put(chargeChannel, chargeAction);
	}

	/**
	 * Returns false when no handler is registered for the channel, when the JSON is malformed or
	 * lacks "channel", or when the handler throws; errors are logged, not rethrown.
	 */
	public boolean doCharge(String reqContent) {
		boolean result = false;
		msLogger.debug(GameCharge.class.getName() + "#doCharge() request = " + reqContent);
		try {
			JSONObject reqObject = new JSONObject(reqContent);
			if (mActionMap.containsKey(reqObject.getString("channel"))) {
				ChargeAction reqAction = mActionMap.get(reqObject.getString("channel"));
				result = reqAction.doCharge(reqObject);
			}
		} catch (Exception e) {
			msLogger.debug(GameCharge.class.getName() + "#doCharge() request format error!!!", e);
		}
		return result;
	}
}
