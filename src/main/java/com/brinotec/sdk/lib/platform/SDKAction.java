/*
 * Operations whose outcomes are reported through the result and error callbacks.
 */
package com.brinotec.sdk.lib.platform;

public enum SDKAction {
    Login,
    BindVisitor,
    VisitorRegister,
    Logout,
    Pay,
    PayInit,
    GetUserInfo
}
