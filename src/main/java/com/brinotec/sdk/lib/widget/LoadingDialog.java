/*
 * Builds a non-cancelable, untitled dialog from the loading_dialog layout on a transparent,
 * centered, wrap-content window. Callers get it only through create and show it either as is or
 * after replacing its message text.
 */
package com.brinotec.sdk.lib.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brinotec.sdk.lib.R;

/**
 * Loading dialog
 * Use the static method `create` to create a dialog
 */
public class LoadingDialog extends Dialog {

    /**
     * Sole way in, since both constructors are private; it always applies the LoadingDialog style.
     */
    public static LoadingDialog create(Context context) {
        return new LoadingDialog(context);
    }

    private LoadingDialog(@NonNull Context context) {
        this(context, R.style.LoadingDialog);
    }

    private LoadingDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        // Must come before setContentView, since window features can only be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null, false);
        setContentView(view, new ViewGroup.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
        // The back key and outside taps do nothing, so the owner must call dismiss to close it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(R.color.transparent);

        // The window is sized to the layout and centered, and its translucent format lets the
        // transparent background show through.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }

    @Override
    public void show() {
        super.show();
    }

    public void show(String message) {
        // Needs a TextView with id tv_loading_msg in the layout; the text stays set for later
        // calls to the plain show.
        TextView tvMessage = findViewById(R.id.tv_loading_msg);
        tvMessage.setText(message);
        super.show();
    }
}
