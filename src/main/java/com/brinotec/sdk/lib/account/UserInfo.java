/*
 * Wraps the JSON object describing the SDK's own user and reads its id, name, status and userType
 * fields through JsonBean's typed getters.
 */
package com.brinotec.sdk.lib.account;

import com.solmetec.base.bean.JsonBean;

import org.json.JSONObject;

public class UserInfo extends JsonBean {


    public UserInfo(JSONObject object) {
        super(object);
    }

    public int getId() {
        return getInt("id");
    }

    public String getName() {
        return get("name");
    }

    /**
     * 账户状态
     */
    public String getStatus() {
        return get("status");
    }

    public String getUserType() {
        return get("userType");
    }
}
