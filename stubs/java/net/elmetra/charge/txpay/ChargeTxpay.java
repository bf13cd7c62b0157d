package net.elmetra.charge.txpay;

import android.content.Context;

import org.elmetra.lib.ChargeAction;
import org.elmetra.lib.GameCharge;
import org.elmetra.lib.GameHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the txpay billing channel, which can't be had here. No payment is ever taken: every
 * order is answered unpaid, through GameHelper.onChargeComplete, with the request's fields and
 * "ret" = GameCharge.RECHARGE_ERROR_OCCURRED.
 */
public class ChargeTxpay implements ChargeAction {
	public ChargeTxpay(Context context) {
	}

	@Override
	public boolean doCharge(JSONObject reqContent) {
		try {
			JSONObject rspContent = new JSONObject(reqContent.toString());
			rspContent.put("ret", GameCharge.RECHARGE_ERROR_OCCURRED);
			GameHelper.onChargeComplete(rspContent.toString());
		} catch (JSONException e) {
			return false;
		}
		return true;
	}
}
