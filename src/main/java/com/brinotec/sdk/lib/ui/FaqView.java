/*
 * Hosts the FAQ web page in a WebView with JavaScript, DOM storage and file access on, caching
 * off, and a script bridge named android. When a page asks for a file, the chrome client stores
 * its callback and opens a chooser offering the gallery and the camera. The owning Activity must
 * forward the result to fagViewChooseFileResult, which returns the chosen or captured image and
 * clears the callback. Back presses walk the page history and leave the FAQ through the SDK
 * manager when no history remains. loadUrl must run before any chooser or progress event, because
 * both use the Activity it stores.
 */
package com.brinotec.sdk.lib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brinotec.sdk.lib.R;
import com.brinotec.sdk.lib.YYSDKManager;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class FaqView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = "FaqView";

    private WebView webView;
    private Activity activity;
    private ProgressBar progressBar;


    // 文件选择回调 ValueCallback<Uri[]>
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    // 文件选择回调 ValueCallback<Uri>
    private ValueCallback<Uri> valueCallback;
    /**
     * Request code for the chooser that takePhoto starts.
     */
    private static final int FILECHOOSER_RESULTCODE = 1081;

    /**
     * Where the camera writes its photo. It is set in takePhoto, returned when the result intent
     * is null, and passed to the media scanner.
     */
    private Uri imageUri;

    public FaqView(@NonNull Context context) {
        this(context, null);
    }

    public FaqView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        onCreate(null);
    }

    /**
     * Does not call onCreate, so this constructor sets up no layout and no WebView.
     */
    public FaqView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater.from(getContext()).inflate(R.layout.activity_faq, this);
        webView = findViewById(R.id.faq_webview);
        // Page scripts see this object as "android". Only methods marked @JavascriptInterface,
        // such as getClient, can be called from them; that holds from API 17, so below it the
        // object is not exposed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(this, "android");
        }

        // 设置setWebChromeClient对象
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        // LOAD_NO_CACHE makes every load fetch from the network instead of the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);

        // setLayerType exists from API 11. KitKat and later render the page in hardware, API 11 to
        // 18 in software, and older devices keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setOnKeyListener(onKeyListenerr);
    }

    /**
     * Also stores the Activity that the chooser, the media-scan broadcast, the toast and the
     * progress bar use. If webView is null the url is ignored, but the Activity is still stored.
     */
    public void loadUrl(String url, Activity activity) {
        this.activity = activity;
        if (webView != null) {
            Log.e(TAG, "loadUrl:   " + url);
            webView.loadUrl(url);
        }
    }

    // 将文件选择结果交给当前的回调
    public void fagViewChooseFileResult(int requestCode, Intent intent) {
        Log.e(TAG, "返回调用方法--fagViewChooseFileResult   ----- " + requestCode);
        // The pending callback decides the branch. requestCode is only logged. With no callback
        // pending, the user gets a toast.
        if (valueCallback != null) {
            chooseBelow(requestCode, intent);
        } else if (mUploadCallbackAboveL != null) {
            chooseAbove(requestCode, intent);
        } else {
            Toast.makeText(activity, "发生错误", Toast.LENGTH_SHORT).show();
        }
    }

    // 拍照或从相册选择图片
    private void takePhoto() {
        // The camera writes to DCIM/Camera under external storage. File names take the form
        // IMG_yyyyMMdd_HHmmss.jpg, where HH is the 24-hour hour.
        String SAVED_IMAGE_DIR_PATH =
                Environment.getExternalStorageDirectory() + File.separator
                        + Environment.DIRECTORY_DCIM //系统相册目录
                        + File.separator + "Camera" + File.separator; // 拍照目录

        String mFileName = "IMG_" +
                DateFormat.format("yyyyMMdd_HHmmss",
                        Calendar.getInstance(Locale.CHINA)) + ".jpg";

        // 拍照保存的文件
        imageUri = Uri.fromFile(new File(SAVED_IMAGE_DIR_PATH + mFileName));

        Intent takeOrPick = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 指定下相机拍照后的输出路径
        takeOrPick.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        // 相册挑选
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // The gallery pick is the chooser's main intent and the camera capture is added as an
        // extra initial option, so both appear in one list.
        Intent chooser = Intent.createChooser(pick, "Image Chooser");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takeOrPick});
        // Needs activity from loadUrl. The result returns only through the Activity, which must
        // pass it to fagViewChooseFileResult.
        activity.startActivityForResult(chooser, FILECHOOSER_RESULTCODE);
    }

    // 返回结果给 ValueCallback<Uri>
    private void chooseBelow(int resultCode, Intent intent) {
        Log.e(TAG, "返回调用方法--chooseBelow   ----- " + resultCode);
        //刷新图片
        updatePhotos();
        // A result intent is read as a gallery pick, and one without data yields null, telling the
        // page nothing was chosen. A null intent is read as the camera path, which wrote to
        // imageUri because EXTRA_OUTPUT was set.
        if (intent != null) {
            Uri result = intent.getData();
            if (result != null) {
                Log.e(TAG, "系统返回URI：" + result.toString());
                valueCallback.onReceiveValue(result);
            } else {
                valueCallback.onReceiveValue(null);
            }
        } else {
            Log.e(TAG, "自定义结果：" + imageUri.toString());
            valueCallback.onReceiveValue(imageUri);
        }
        // Cleared so the next result cannot go to a callback that has already had its one answer.
        valueCallback = null;
    }

    // 返回结果给 ValueCallback<Uri[]>
    private void chooseAbove(int resultCode, Intent intent) {
        Log.e(TAG, "返回调用方法--chooseAbove--- " + resultCode);
        //刷新图片
        updatePhotos();
        if(intent != null){
            Uri result = intent.getData();
            if (result != null) {
                // The page gets a one-element array, so a single file comes back even if the page
                // allowed several.
                Uri[] uriArray = new Uri[]{result};
                for (Uri uri : uriArray) {
                    Log.e(TAG, "系统返回URI：" + uri.toString());
                }
                mUploadCallbackAboveL.onReceiveValue(uriArray);
            } else {
                mUploadCallbackAboveL.onReceiveValue(null);
            }
        } else {
            Log.e(TAG, "自定义结果：" + imageUri.toString());
            mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
        }
        // Cleared for the same reason as in chooseBelow.
        mUploadCallbackAboveL = null;
    }

    private void updatePhotos() {
        // Asks the media scanner to index imageUri so a new camera photo shows in the gallery. It
        // runs on every result, gallery picks included.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        activity.sendBroadcast(intent);
    }

    private WebViewClient webViewClient = new WebViewClient(){
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(message).setPositiveButton("确定", null);
            builder.setCancelable(false);
            builder.create().show();
            // The alert is confirmed at once, so the page script carries on while the dialog is
            // still open. Returning true keeps WebView from showing its own dialog.
            result.confirm();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            Log.i("ansen", "网页标题:" + title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The spinner is created on the first progress event and laid over the WebView inside
            // this FrameLayout; creating it needs activity to be set.
            if (progressBar == null) {
                progressBar = new ProgressBar(activity.getApplicationContext());
                addView(progressBar);
            }

            // At 100 the page has finished loading, so the bar stays hidden until the next load
            // reports progress.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        // For Android > 5.0
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Log.e(TAG, "运行方法 onShowFileChooser");
            // Keeps the callback until fagViewChooseFileResult answers it. Returning true tells
            // WebView the chooser is handled here. The chooser params are not read, so the page is
            // always offered images.
            mUploadCallbackAboveL = filePathCallback;
            takePhoto();
            // 选择图片
            return true;
        }
    };

    View.OnKeyListener onKeyListenerr = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Back goes to the previous page while history exists. On the first page it leaves the
            // FAQ view and then passes the key on. Only the press acts, not its release.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                //表示按返回键
                if (webView.canGoBack()) {
                    // 返回上一个页面
                    webView.goBack();
                    return true;
                } else {
                    // 退出H5界面
                    YYSDKManager.get().exitFagView();
                }
            }
            // Calls FrameLayout's onKeyDown rather than this class's override, so the back check
            // in that override is not run a second time.
            return FaqView.super.onKeyDown(keyCode, event);
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Used only when this view itself receives the key. When the WebView has focus, the key
        // listener above handles back first.
        if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);

    }

    // JS调用android的方法
    @JavascriptInterface
    public void getClient(String str) {
        // Page scripts call this as android.getClient(text). WebView runs it on a background
        // thread, so any UI work added here must be posted to the main thread.
        Log.i("ansen", "html调用客户端:" + str);
    }


    @Override
    public void onClick(View v) {

    }
}
