// Stand-in for the hybrid-app engine's context of one JS call: its JSON params, and the
// ret and err that the module answers, which the JS callback would get.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {
    private final JSONObject params;
    private JSONObject ret;
    private JSONObject err;

    public UZModuleContext(JSONObject params) {
        this.params = params;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    /**
     * Ignores delete, which in the engine removes the JS callback after this answer.
     */
    public void success(JSONObject ret, boolean delete) {
        this.ret = ret;
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        this.ret = ret;
        this.err = err;
    }

    public JSONObject getRet() {
        return ret;
    }

    public JSONObject getErr() {
        return err;
    }
}
