/*
 * Holds one pending purchase order: area id, product id, quantity, role id and the payload that
 * links it to a store purchase. GooglePayHelper saves and restores it as JSON through toJson and
 * fromJson, and Parcelable offers a second form that uses the same field order.
 */
package com.brinotec.sdk.lib.pay;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo implements Parcelable, Serializable {

    /**
     * Lets Android rebuild instances from a Parcel via the protected constructor.
     */
    public static final Creator<OrderInfo> CREATOR = new Creator<OrderInfo>() {
        @Override
        public OrderInfo createFromParcel(Parcel in) {
            return new OrderInfo(in);
        }

        @Override
        public OrderInfo[] newArray(int size) {
            return new OrderInfo[size];
        }
    };

    String areaId;
    String productId;
    int quantity;
    String roleId;
    String payload;

    /**
     * The payload comes before roleId here, unlike the field order; GooglePayHelper passes uuid
     * and then userid.
     */
    OrderInfo(String areaId, String productId, int quantity, String payload, String roleId) {
        this.areaId = areaId;
        this.productId = productId;
        this.quantity = quantity;
        this.roleId = roleId;
        this.payload = payload;
    }

    /**
     * optString and optInt fill missing keys with an empty string or 0, so a partial JSON still
     * yields an object.
     */
    OrderInfo(JSONObject jsonObject) {
        this.areaId = jsonObject.optString("areaId");
        this.productId = jsonObject.optString("productId");
        this.quantity = jsonObject.optInt("quantity");
        this.roleId = jsonObject.optString("roleId");
        this.payload = jsonObject.optString("payload");
    }

    /**
     * Reads fields in exactly the order that writeToParcel writes them.
     */
    protected OrderInfo(Parcel in) {
        areaId = in.readString();
        productId = in.readString();
        quantity = in.readInt();
        roleId = in.readString();
        payload = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(areaId);
        dest.writeString(productId);
        dest.writeInt(quantity);
        dest.writeString(roleId);
        dest.writeString(payload);
    }

    /**
     * Returns null if building the JSON throws; storeOrderInfo then fails on getBytes and reports
     * the order as not stored.
     */
    public String toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("areaId", this.areaId);
            jsonObject.put("productId", this.productId);
            jsonObject.put("quantity", this.quantity);
            jsonObject.put("roleId", this.roleId);
            jsonObject.put("payload", this.payload);
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null for null or empty text and for invalid JSON.
     */
    public static OrderInfo fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            return new OrderInfo(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
