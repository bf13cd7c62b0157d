/*
 * Per-channel login handler; GameLogin passes it the parsed request and returns its result.
 */
package org.elmetra.lib;

import org.json.JSONObject;

public interface LoginAction {

    public boolean doLogin(JSONObject request);

}
