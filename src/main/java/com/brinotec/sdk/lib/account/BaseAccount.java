/*
 * Abstract base for a signed-in account: a subclass holds the third-party login object of type T
 * and reports its id, name, token, expiry and type string, while the SDK's own UserInfo is kept
 * alongside it through plain setters.
 */
package com.brinotec.sdk.lib.account;

public abstract class BaseAccount<T> {

    /**
     * Set only through setThirdAccount; subclasses that keep their own login object in a separate
     * field leave it null.
     */
    protected T thirdAccount;
    protected UserInfo sdkUserInfo;

    public void setThirdAccount(T thirdAccount) {
        this.thirdAccount = thirdAccount;
    }

    public T getThirdAccount() {
        return thirdAccount;
    }

    /**
     * 第三方平台id
     *
     * @return
     */
    public abstract String getThirdId();

    /**
     * 第三方平台昵称
     *
     * @return
     */
    public abstract String getThirdName();

    public UserInfo getSdkUserInfo() {
        return sdkUserInfo;
    }

    public void setSdkUserInfo(UserInfo sdkUserInfo) {
        this.sdkUserInfo = sdkUserInfo;
    }

    /**
     * 获取联运sdk绑定时所需的用于验证token的字段,如果没有这个字段则为null
     *
     * @return
     */
    public abstract String getThirdToken();

    /**
     * 获取当前认证token是否过期
     *
     * @return
     */
    public abstract boolean isTokenExpired();

    /**
     * 获取认证类型
     *
     * @return
     */
    public abstract String getType();
}
