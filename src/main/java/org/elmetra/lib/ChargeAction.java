package org.elmetra.lib;

import org.json.JSONObject;

public interface ChargeAction {

	/**
	 * 充值
	 * 
	 * @param reqContent
	 * @return true: 操作成功, false: 操作失败
	 */
	public abstract boolean doCharge(JSONObject reqContent);

}
