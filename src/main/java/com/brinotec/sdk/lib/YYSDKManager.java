/*
 * Acts as a single shared entry point that an app configures through chained setters, binds to an
 * Activity with withActivity, and then prepares with setup. setup builds the pay helper and the
 * loading dialog, and restores the account helper from the platform name saved in shared
 * preferences. Login, logout, bind and user-info calls go to the current BasePlatformHelper, and
 * purchases go to the BasePayHelper. Results come back through sendResultCallback,
 * sendErrorCallback and sendPayResultCallback, which hide the dialog, update the saved platform
 * and pass results to registered listeners. Bind, purchase and FAQ calls first pass through
 * checkRefreshTokenAsync, which refreshes the token only when it has expired.
 */
package com.brinotec.sdk.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solmetec.base.job.AsyncJob;
import com.solmetec.base.job.Subscriber;
import com.solmetec.base.net.HttpHelper;
import com.solmetec.base.net.HttpResponseException;
import com.solmetec.base.net.JsonBeanConvertFactory;
import com.solmetec.base.util.PrefsUtil;
import com.brinotec.sdk.lib.account.BaseAccount;
import com.brinotec.sdk.lib.api.TokenInfo;
import com.brinotec.sdk.lib.api.TokenManager;
import com.brinotec.sdk.lib.pay.BasePayHelper;
import com.brinotec.sdk.lib.pay.GooglePayHelper;
import com.brinotec.sdk.lib.pay.PayListener;
import com.brinotec.sdk.lib.pay.PayType;
import com.brinotec.sdk.lib.platform.BasePlatformHelper;
import com.brinotec.sdk.lib.platform.FacebookAccountHelper;
import com.brinotec.sdk.lib.platform.GoogleAccountHelper;
import com.brinotec.sdk.lib.platform.Platform;
import com.brinotec.sdk.lib.platform.PlatformListener;
import com.brinotec.sdk.lib.platform.SDKAction;
import com.brinotec.sdk.lib.platform.SdkError;
import com.brinotec.sdk.lib.platform.TwitterAccountHelper;
import com.brinotec.sdk.lib.platform.VisitorAccountHelper;
import com.brinotec.sdk.lib.platform.YuyanAccountHelper;
import com.brinotec.sdk.lib.ui.AccountView;
import com.brinotec.sdk.lib.ui.FaqView;
import com.brinotec.sdk.lib.util.Logger;
import com.brinotec.sdk.lib.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class YYSDKManager {

    public static String TAG = "YYSDKManager";
    /**
     * Created lazily by get and set back to null by destroy, so a later get builds a fresh,
     * unconfigured instance.
     */
    private static YYSDKManager ourInstance;
    private LoadingDialog loadingDialog;

    /**
     * Preferences key holding the enum name of the platform last logged in, bound or registered;
     * setup reads it to restore that helper, and a Logout result removes it.
     */
    public static String SDKTHIRDPLATFORM = "SdkThirdPlatform";

    /**
     * Helper for the account in use. It is null until setup restores one or login creates one, and
     * force_logout and release set it back to null. isLogined, logout, getUserInfo and clearCache
     * all depend on it.
     */
    private BasePlatformHelper currentPlatformHelper;
    // 优亚部分登录时 需要先注册帐号，当帐号注册成功后 绑定游客 当前帐号会变为 帐号平台
    // 因此需要保存注册帐号平台帮助类对象 在绑定游客回调时使用
    private BasePlatformHelper lastPlatformHelper;

    private Platform currentPlatform;

    /**
     * Products queued by addGoogleProduct before a pay helper exists; createPayHelper hands them
     * to the new GooglePayHelper, and release clears the map.
     */
    private HashMap<String, Integer> googleProductMap = new HashMap<>();

    /**
     * Both listener lists are created on first add and set to null by release; each callback
     * returns early when its list is null, and otherwise notifies listeners by index in the order
     * they were added.
     */
    private List<PlatformListener<BaseAccount>> platformListeners;
    private List<PayListener> payListeners;

    private String client_id = null;
    private String googlePublicKey = null;
    private String googleServerClientId = null;

    private String faq_url;

    private String twitterKey = null;
    private String twitterSecret = null;

    /**
     * Only read by setup through createPayHelper and by addGoogleProduct, so it must be chosen
     * before setup to decide which pay helper is built.
     */
    private PayType payType = PayType.google;
    private BasePayHelper payHelper;

    /**
     * Required by setup and by every helper created here; the view and user-center methods return
     * quietly while it is null.
     */
    private Activity activity;

    /**
     * FAQ-opening action built by each launchFagView call; it captures that call's param and runs
     * only after the token check succeeds.
     */
    private Runnable launchFag;

    /**
     * When true, login, logout and bind show the loading dialog, and every result callback,
     * onActivityResult and release hide it.
     */
    private boolean useSdkLoading = true;
    private FaqView faqView;
    private AccountView accountView;

    /**
     * Fixed ids used to look the account and FAQ views up in the decor view, so each screen is
     * added at most once and can be found again for removal.
     */
    private int accountViewId = R.id.account_view_id;
    private int faqViewId  = R.id.faq_view_id;

    public static YYSDKManager get() {
        if (ourInstance == null) {
            ourInstance = new YYSDKManager();
        }
        return ourInstance;
    }

    private YYSDKManager() {
    }

    /**
     * Passed to GooglePayHelper when setup builds the pay helper, so it has to be set before
     * setup.
     */
    public YYSDKManager setGooglePublicKey(String signInPublicKey) {
        googlePublicKey = signInPublicKey;
        return this;
    }

    public YYSDKManager setClient_id(String client_id) {
        this.client_id = client_id;
        return this;
    }

    public String getClient_id() {
        return client_id;
    }

    /**
     * Handed to each GoogleAccountHelper that createPlatformHelper builds.
     */
    public YYSDKManager setGoogleServerClientId(String googleServerClientId) {
        this.googleServerClientId = googleServerClientId;
        return this;
    }

    /**
     * Only stored here, for reading back through getTwitterKey and getTwitterSecret.
     */
    public YYSDKManager setTwitterKeySecret(String key, String secret) {
        twitterKey = key;
        twitterSecret = secret;
        return this;
    }

    /**
     * Also initialises TokenManager with the activity's Application. It must run before setup,
     * which throws when no activity is set.
     */
    public YYSDKManager withActivity(Activity activity) {
        this.activity = activity;
        TokenManager.get().setApplication(activity.getApplication()).init();
        return this;
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice for each result.
     */
    public YYSDKManager addActionListener(PlatformListener<BaseAccount> listener) {
        if (platformListeners == null) {
            platformListeners = new ArrayList<>();
        }
        platformListeners.add(listener);
        return this;
    }

    /**
     * List.remove drops only the first matching entry, so a listener added twice stays registered
     * once.
     */
    public YYSDKManager removeActionListener(PlatformListener<BaseAccount> listener) {
        if (platformListeners == null) {
            return this;
        }
        if (platformListeners.contains(listener)) {
            platformListeners.remove(listener);
        }
        return this;
    }

    public YYSDKManager addPayListener(PayListener payListener) {
        if (payListeners == null) {
            payListeners = new ArrayList<>();
        }
        payListeners.add(payListener);
        return this;
    }

    /**
     * Removes the first matching entry. When no list exists yet, it creates an empty one first.
     */
    public YYSDKManager removePayListener(PayListener payListener) {
        if (payListeners == null) {
            payListeners = new ArrayList<>();
        }
        if (payListeners.contains(payListener)) {
            payListeners.remove(payListener);
        }
        return this;
    }

    /**
     * Only setup's createPayHelper uses this to build a helper. Changing it afterwards leaves the
     * existing payHelper in place, although addGoogleProduct checks the new value.
     */
    public YYSDKManager setPayType(PayType payType) {
        this.payType = payType;
        return this;
    }

    public YYSDKManager setDebuggable(boolean debuggable) {
        Logger.setDebugAble(debuggable);
        return this;
    }

    /**
     * Once setup has built a Google pay helper, the product goes straight to it; before that it
     * waits in googleProductMap. Example: adding id "p1" with price 120 before setup stores it in
     * the map, and setup passes the map to the new GooglePayHelper through setProducts. Adding the
     * same id twice before setup keeps the later price.
     */
    public YYSDKManager addGoogleProduct(String productId,Integer payPrice) {
        if(payType == PayType.google && payHelper != null) {
            ((GooglePayHelper)payHelper).addProduct(productId,payPrice);
        } else {
            googleProductMap.put(productId, payPrice);
        }
        return this;
    }

    public YYSDKManager addSDKUrl(String url) {
        // A call that sends the access token sends the current one, so its retry after a token
        // refresh carries the new token.
        HttpHelper.get().setBaseUrl(url).addConvertFactory(JsonBeanConvertFactory.create())
                .headerInterceptor(headers -> {
                    // The header is only overwritten, never added, so requests built without
                    // Authorization still go out without a token.
                    if (headers.containsKey("Authorization")) {
                        headers.put("Authorization", TokenManager.get().getToken());
                    }
                });
        return this;
    }

    /**
     * Base address for the FAQ page; launchFagView appends the access token and its param to it.
     */
    public YYSDKManager addFaqUrl(String url) {
        faq_url = url;
        return this;
    }

    public YYSDKManager useSdkLoading(boolean useSdkLoading) {
        this.useSdkLoading = useSdkLoading;
        return this;
    }

    public boolean useSdkLoading() {
        return useSdkLoading;
    }

    /**
     * Returns null before withActivity and after destroy.
     */
    public Application getApp() {
        if (activity == null) {
            return null;
        }
        return activity.getApplication();
    }

    /*=============================================================
    初始化sdk使用到 account 平台
    ===============================================================*/
    public void setup() {
        if (activity == null) {
            throw new RuntimeException("activity not set.");
        }
        payHelper = createPayHelper(payType);
        loadingDialog = LoadingDialog.create(activity);
        Application application = activity.getApplication();
        // A stored name that Platform.fromString cannot map leaves the current helper unchanged.
        // Restoring a helper does not log in; isLogined still waits for that helper to report an
        // account.
        String thirdPlatform = PrefsUtil.get(application).getString(SDKTHIRDPLATFORM, null);
        Platform platform = Platform.fromString(thirdPlatform);
        if (platform != null) {
            currentPlatformHelper = createPlatformHelper(platform);
            currentPlatform = platform;
        }
    }

    /*==================================================================
    登录 对外使用
    ===================================================================*/
    public void login(Platform platform, String ... params) {
        if (useSdkLoading) {
            showLoading();
        }
        // The existing helper is reused only when it already serves the requested platform;
        // otherwise a new one replaces it. The outcome arrives through the result callbacks, which
        // also hide the dialog shown here.
        if (currentPlatformHelper == null || currentPlatformHelper.getPlatform() != platform) {
            currentPlatformHelper = createPlatformHelper(platform);
        }
        //登录时更新当前使用平台
        currentPlatform = platform;
        currentPlatformHelper.login(params);
    }

    //绑定平台账号--游客帐号绑定到 其他的帐号平台 ，仅游客或优亚帐号才能绑定其他帐号平台
    public void bindPlatform(final Platform platform, final String ... params) {
        // Binding is allowed only from a VISITOR or YU_YAN helper; any other state, including no
        // helper, throws before the loading dialog appears.
        if (currentPlatformHelper == null || (currentPlatformHelper.getPlatform() != Platform.VISITOR && currentPlatformHelper.getPlatform() != Platform.YU_YAN)) {
            throw new RuntimeException("current account is not visitor. can not bind.");
        }
        if (useSdkLoading) {
            showLoading();
        }
        checkRefreshTokenAsync(new ActionListener<TokenInfo>() {
            @Override
            public void onSuccess(TokenInfo data) {
                // The target helper goes into lastPlatformHelper rather than
                // currentPlatformHelper. This lets onActivityResult forward results to it during
                // the bind, and sendResultCallback swaps it in once a BindVisitor or
                // VisitorRegister result arrives.
                lastPlatformHelper = createPlatformHelper(platform);
                lastPlatformHelper.visitorBind(params);
            }

            @Override
            public void onFail(Throwable e) {
                Toast.makeText(activity, "bind Platform error", Toast.LENGTH_SHORT).show();
                // HTTP failures carry the server's error code; any other exception is reported
                // with code -1.
                int code = e instanceof HttpResponseException ? ((HttpResponseException) e).getErrorCode() : -1;
                sendErrorCallback(SDKAction.BindVisitor, platform, SdkError.create(code, e.getMessage()));
            }
        });
    }

    //强制登出
    public void force_logout() {
        // The helper is cleared before listeners are notified, so a listener that calls isLogined
        // or getCurrentPlatform sees no account. The Logout result also removes the saved
        // platform. The token is removed even when no helper exists.
        if (currentPlatformHelper != null) {
            BasePlatformHelper helper = currentPlatformHelper;
            currentPlatformHelper = null;
            get().sendResultCallback(SDKAction.Logout, helper.getPlatform(), helper.getThirdAccount());
        }
        TokenManager.get().removeToken();
    }

    //登出
    public void logout() {
        // checkInit throws when there is no helper, and the method returns silently when the
        // helper has no account. The saved platform is removed only when the helper's Logout
        // result reaches sendResultCallback.
        checkInit();
        if (!isLogined()) return;
        if (useSdkLoading) {
            showLoading();
        }
        currentPlatformHelper.logout();
    }

    /**
     * 获取用户信息
     */
    public void getUserInfo() {
        // Does nothing without a helper; the data is returned through the helper's own callbacks.
        if (currentPlatformHelper != null) {
            currentPlatformHelper.getUserInfo();
        }
    }

    //获取 登录的 账号信息
    public BaseAccount getThirdAccount() {
        if (currentPlatformHelper != null) {
            return currentPlatformHelper.getThirdAccount();
        }
        return null;
    }

    /*===================================================================
    购买
    =====================================================================*/
    public void purchase(final String areaId, final String productId, final int quantity,final String payload,final String roleId) {
        // The purchase starts only once a valid token is available. A failed refresh is reported
        // to pay listeners as a failed Pay result with the message "token expire" and the
        // exception as info. With no pay helper, nothing happens and no callback fires.
        checkRefreshTokenAsync(new ActionListener<TokenInfo>() {
            @Override
            public void onSuccess(TokenInfo data) {
                if (payHelper != null) {
                    payHelper.purchase(areaId, productId,quantity,payload,roleId);
                }
            }

            @Override
            public void onFail(Throwable e) {
                sendPayResultCallback(SDKAction.Pay, false, "token expire", e);
            }
        });
    }

    //获取登录平台
    public Platform getCurrentPlatform() {
        // Reads from the helper, so it returns null before setup or login and after force_logout.
        if (currentPlatformHelper != null) {
            return currentPlatformHelper.getPlatform();
        }
        return null;
    }

    //判断是否是游客
    public boolean isVisitor() {
        return Platform.VISITOR == getCurrentPlatform();
    }

    //判断是否登录
    public boolean isLogined() {
        // Requires both a helper and an account from it.
        return !(currentPlatformHelper == null || currentPlatformHelper.getThirdAccount() == null);
    }

    //UserCenter 显示
    public void launchUserCenter() {
        // An existing view with accountViewId means the screen is already shown, so repeated calls
        // do not stack views. The AccountView is created once and reused, with init run on every
        // add. If the decor view is not a ViewGroup, nothing is shown.
        if(activity == null) return;
        View decorView = activity.getWindow().getDecorView();
        View view = decorView.findViewById(accountViewId);
        if (view != null) {
            return;
        }
        if (accountView == null) {
            accountView = new AccountView(activity);
            accountView.setId(accountViewId);
        }

        if (decorView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) decorView;
            accountView.init();
            group.addView(accountView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    //UserCenter 隐藏
    public void exitUserCenter() {
        // Only detaches the view; accountView is kept and shown again by the next
        // launchUserCenter.
        if(activity == null) return;
        View decorView = activity.getWindow().getDecorView();
        View view = decorView.findViewById(accountViewId);
        if (view == null) {
            return;
        }
        if (decorView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) decorView;
            group.removeView(view);
        }
    }

    /*============================================================================
    刷新token
    ==============================================================================*/
    public void refreshTokenAsync(final ActionListener<TokenInfo> listener) {
        // The refresh runs inside an AsyncJob using its default schedules. Success passes
        // TokenManager's token info to onSuccess, and any exception thrown by refreshToken goes to
        // onFail.
        Logger.i(TAG,"refreshTokenAsync");
        AsyncJob.create(new AsyncJob.OnSubscribe<TokenInfo>() {
            @Override
            public void call(final Subscriber<? super TokenInfo> subscriber) {
                try{
                    TokenManager.get().refreshToken();
                    subscriber.onNext(TokenManager.get().getTokenInfo());
                } catch(Exception e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        }).defaultSchedules().doOnError(listener::onFail).doOnNext(listener::onSuccess).subscribe();
    }

    //token 过期时先刷新
    public void checkRefreshTokenAsync(final ActionListener<TokenInfo> listener) {
        // With an unexpired token, onSuccess runs synchronously before this method returns;
        // otherwise it runs after the refresh job completes. Callers have to work in both cases.
        if(TokenManager.get().isExpired()) {
            refreshTokenAsync(listener);
        } else {
            listener.onSuccess(TokenManager.get().getTokenInfo());
        }
    }

    //打开 faq 页面
    public void launchFagView(final String param) {
        // The URL is built inside the runnable, so it uses the token as it stands after any
        // refresh. param is appended unchanged: with faq_url U, token T and param "&a=1", the page
        // loaded is U?access_token=T&a=1.
        if(activity == null) return;
        launchFag = () -> {
            View decorView = activity.getWindow().getDecorView();
            View view = decorView.findViewById(faqViewId);
            // When the FAQ view is already attached, nothing is added, but the token check has
            // still run.
            if (view != null) {
                return;
            }
            if (faqView == null) {
                faqView = new FaqView(activity);
                faqView.setId(faqViewId);
            }
            if (decorView instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) decorView;
                group.addView(faqView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                Log.e(TAG, "param >>>>>  "+param);
                faqView.loadUrl(faq_url + "?access_token="+TokenManager.get().getToken()+param,activity);
            }
        };
        checkRefreshTokenAsync(new ActionListener<TokenInfo>() {
            @Override
            public void onSuccess(TokenInfo data) {
                launchFag.run();
            }

            @Override
            public void onFail(Throwable e) {
                Toast.makeText(activity, "launch faq error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //隐藏 faq 页面
    public void exitFagView() {
        // Only detaches the view; faqView is kept for the next launchFagView.
        if(activity == null) return;
        View decorView = activity.getWindow().getDecorView();
        View view = decorView.findViewById(faqViewId);
        if (view == null) {
            return;
        }
        if (decorView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) decorView;
            group.removeView(view);
        }
    }

    //仅当从服务器返回 faq 页面选择文件结果时 使用
    public void fagViewOnActivityResult(int requestCode, Intent intent) {
        // launchFagView must already have created faqView, because the field is used here without
        // a null check.
        faqView.fagViewChooseFileResult(requestCode,intent);
    }

    /**
     * Opens a mailto compose screen with a fixed subject and an HTML body template. The template
     * is filled with the device model, the Android release, e_seid as the current server, paySn as
     * the user id, and the given version. Html.fromHtml turns the break tags into line breaks
     * before the text is flattened into EXTRA_TEXT.
     */
    public void sendEmail(String email, String paySn, String e_seid, String version) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + email));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "【アビス・ホライズン】お問い合わせ");
        StringBuffer stringBuffer = new StringBuffer();
        String model = Build.MODEL;
        String RELEASE = Build.VERSION.RELEASE;
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(stringBuffer.append("<html><body>").
                append("※お問い合わせの件名、およびお問い合わせ内容などの必要事項をご記入の上、ご送信してください。").
                append("<br/>ーーーーーーーーーーーーーーーー<br/>").
                append("①問題が発生した日時：").append("<br/>").
                append("②お問い合わせ内容：").append("<br/><br/><br/><br/><br/>").
                append("<br/>ーーーーーーーーーーーーーーーー<br/>").
                append("③スクリーンショットがあればご添付ください").append("<br/><br/><br/><br/><br/>").
                append("<br/>ーーーーーーーーーーーーーーーー<br/>").
                append("お客様情報（下記の情報は削除しないでください）").append("<br/>").
                append("【端末】").append(model).append("<br/>").
                append("【OS】").append(RELEASE).append("<br/>").
                append("【現在サーバー】").append(e_seid).append("<br/>").
                append("【ユーザーID】").append(paySn).append("<br/>").
                append("【アプリバージョン】").append(version).append("<br/>").
                append("ーーーーーーーーーーーーーーーーー</body></html>").toString()).toString());
        activity.startActivity(emailIntent);
    }

    /*====================================================================================
    清理缓存
    =======================================================================================*/
    public void clearCache() {
        if (currentPlatformHelper != null) {
            currentPlatformHelper.clearCache();
        }
    }


    /*=====================================================================================
        回调封装
    ======================================================================================*/
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result goes, regardless of request code, to the pay helper, the current helper and
        // any bind helper, in that order. The loading dialog is then hidden on every result.
        if (payHelper != null) {
            payHelper.onActivityResult(requestCode, resultCode, data);
        }
        if (currentPlatformHelper != null) {
            currentPlatformHelper.onActivityResult(requestCode, resultCode, data);
        }
        // The bind helper must get activity results too, because its flow runs while
        // currentPlatformHelper still points at the visitor helper. It is set only while a bind
        // runs.
        if (lastPlatformHelper != null) {
            lastPlatformHelper.onActivityResult(requestCode, resultCode, data);
        }
        if (useSdkLoading) {
            hideLoading();
        }
    }

    /**
     * Pay listeners get a failed PayInit result only when a pay helper exists and its check
     * returns false. sendResultCallback calls this on Login, but only when action listeners are
     * registered.
     */
    public void checkRemainOrder() {
        Log.i(TAG, "checkRemainOrder");
        if ((payHelper != null && !payHelper.checkRemainOrder())) {
            sendPayResultCallback(SDKAction.PayInit, false, "Pay no init", null);
        }
    }

    /*==========================================================
    退出sdk 清理资源
    ==========================================================*/
    public static void destroy() {
        // After this, get returns a new instance that needs full configuration again; TokenManager
        // and HttpHelper settings are left as they were.
        if (ourInstance != null) {
            ourInstance.release();
            ourInstance = null;
        }
    }

    /**
     * Listener lists are dropped before the helpers are released, so anything a helper reports
     * while releasing reaches no listener.
     */
    private void release() {
        if (useSdkLoading) {
            hideLoading();
        }
        if (payListeners != null) {
            payListeners.clear();
            payListeners = null;
        }
        if (platformListeners != null) {
            platformListeners.clear();
            platformListeners = null;
        }
        googleProductMap.clear();
        if (payHelper != null) {
            payHelper.release();
            payHelper = null;
        }
        if (currentPlatformHelper != null) {
            currentPlatformHelper.release();
            currentPlatformHelper = null;
        }
        activity = null;

    }

    /**
     * Only PayType.google yields a helper; null or any other type gives null, which leaves
     * purchase and checkRemainOrder doing nothing. Queued products are handed over only when the
     * map is non-empty.
     */
    private BasePayHelper createPayHelper(PayType payType) {
        if (payType == null) {
            return null;
        }
        switch (payType) {
            case google:
                GooglePayHelper gHelper = new GooglePayHelper(activity, googlePublicKey);
                if (googleProductMap.size() > 0) {
                    gHelper.setProducts(googleProductMap);
                }
                return gHelper;
        }
        return null;
    }

    /**
     * Every call builds a new helper with the current activity. A null platform returns null, and
     * a platform without a case throws.
     */
    private BasePlatformHelper<? extends BaseAccount> createPlatformHelper(Platform platform) {
        if (platform == null) {
            return null;
        }
        Logger.d("YYSDKManager", "create platform " + platform);
        switch (platform) {
            case GOOGLE:
                return new GoogleAccountHelper(activity, googleServerClientId);
            case FACEBOOK:
                return new FacebookAccountHelper(activity);
            case TWITTER:
                return new TwitterAccountHelper(activity);
            case VISITOR:
                return new VisitorAccountHelper(activity);
            case YU_YAN:
                return new YuyanAccountHelper(activity);
        }
        throw new RuntimeException("platform: " + platform + "not support.");
    }

    //登录平台帮助类 结果回调
    public void sendResultCallback(SDKAction action, Platform platform, BaseAccount account) {
        // The steps run in this order: hide loading, update the saved platform, swap in the bind
        // helper, then notify listeners. Example: a visitor binds GOOGLE, so bindPlatform has
        // placed a GoogleAccountHelper in lastPlatformHelper. The BindVisitor result saves
        // "GOOGLE", makes that helper current and clears lastPlatformHelper before listeners hear
        // of it.
        if (useSdkLoading) {
            hideLoading();
        }
        if (SDKAction.BindVisitor == action || SDKAction.Login == action || SDKAction.VisitorRegister == action) {
            PrefsUtil.get(activity.getApplication()).putString(SDKTHIRDPLATFORM, platform.name());
        }
        if (SDKAction.Logout == action) {
            PrefsUtil.get(activity.getApplication()).remove(SDKTHIRDPLATFORM);
        }
        //绑定或注册成功后 把当前帮助类对象设置为最新平台帮助类
        if (SDKAction.BindVisitor == action || SDKAction.VisitorRegister == action) {
            // Swaps in the helper created by bindPlatform. This is the point where the bound or
            // registered platform becomes the current one, and it relies on lastPlatformHelper
            // still holding that helper. Its bind is over, so it no longer gets activity results
            // apart from the current helper.
            currentPlatformHelper = lastPlatformHelper;
            lastPlatformHelper = null;
        }
        if (platformListeners == null) {
            return;
        }
        // Runs only after the listener check above, so the order check is skipped when no action
        // listeners are registered.
        if (SDKAction.Login == action) {
            checkRemainOrder();
        }
        for (int i = 0; i < platformListeners.size(); i++) {
            platformListeners.get(i).onResult(action, platform, account);
        }
    }

    // 平台帮助类错误结果回调 对外监听
    public void sendErrorCallback(SDKAction action, Platform platform, SdkError e) {
        // The current helper is left alone, so after a failed bind the visitor or YU_YAN account
        // stays current.
        if (useSdkLoading) {
            hideLoading();
        }
        // A failed bind or register ends that helper's flow, so it gets no later activity results.
        if (SDKAction.BindVisitor == action || SDKAction.VisitorRegister == action) {
            lastPlatformHelper = null;
        }
        if (platformListeners == null) {
            return;
        }
        for (int i = 0; i < platformListeners.size(); i++) {
            platformListeners.get(i).onError(action, platform, e);
        }
    }

    //支付帮助类 支付结果回调
    public void sendPayResultCallback(SDKAction action, boolean succuess, String msg, Object info) {
        // info is passed through unchanged, for example the Throwable from purchase's token
        // failure or null from checkRemainOrder.
        if (useSdkLoading) {
            hideLoading();
        }
        if (payListeners == null) {
            return;
        }
        for (int i = 0; i < payListeners.size(); i++) {
            payListeners.get(i).onPayResult(action, succuess, msg, info);
        }
    }

    private void checkInit() {
        // Guards logout, which needs a helper to delegate to.
        if (currentPlatformHelper == null) {
            throw new RuntimeException("platform not init. call initPlatform first.");
        }
    }

    private void showLoading() {
        showLoading(null);
    }

    /**
     * A null message becomes "Loading..."; before setup creates the dialog, this does nothing.
     */
    private void showLoading(String msg) {
        if (loadingDialog != null) {
            loadingDialog.show(msg == null ? "Loading..." : msg);
        }
    }

    /**
     * Does nothing before setup has created the dialog.
     */
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Returns the value stored by setTwitterKeySecret, or null if it was never called.
     */
    public String getTwitterKey() {
        return twitterKey;
    }

    public String getTwitterSecret() {
        return twitterSecret;
    }


}
