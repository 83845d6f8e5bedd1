/*
 * Shows a toast on the main thread through one of three display paths. Every showToast overload
 * builds a Runnable that logs the text. It then hands the text to the installed ICustomToast when
 * needToHack() allows. Otherwise it inflates a ToastView into a plain Toast when the custom toast
 * asks for custom style and SdkVersionUtils.hasR() is false, or falls back to Toast.makeText. The
 * Runnable runs at once on the main thread and is posted there from any other thread.
 */
package com.yy.base.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.yy.base.R;
import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.memoryrecycle.views.YYFrameLayout;
import com.yy.base.taskexecutor.YYTaskExecutor;

/**
 * Toast
 */
public class ToastUtils {

    /**
     * While null, needToHack and isCustomStyle both return false, so only the Toast.makeText path
     * is used.
     */
    private volatile static ICustomToast sCustomToast;

    public static void showToast(Context context, String info, int duration) {
        // The String resolves to the CharSequence four-argument overload; -1 means no gravity
        // override.
        showToast(context, info, duration, -1);
    }

    public static void showToast(Context context, CharSequence info, int duration) {
        showToast(context, info, duration, -1);
    }

    public static void showToast(Context context, @StringRes int info) {
        showToast(context, ResourceUtils.getString(info), Toast.LENGTH_SHORT, -1);
    }

    public static void showToast(Context context, @StringRes int info, int duration) {
        showToast(context, ResourceUtils.getString(info), duration, -1);
    }

    @SuppressLint("ToastUsage")
    public static void showToast(Context context, final CharSequence info, final int duration, int gravity) {
        // Nothing is shown for a null context or for text that FP.empty treats as empty.
        if (context == null || FP.empty(info)) {
            return;
        }
        // In debuggable builds, toasts are dropped when RuntimeContext.isShowToast() is false;
        // other builds skip this check.
        if(RuntimeContext.sIsDebuggable && !RuntimeContext.isShowToast()){
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (MLog.isLogLevelBlowInfo()) {
                    MLog.info("ToastUtils", "%s", info);
                }
                if (needToHack()) {
                    sCustomToast.showToast(info, duration);
                } else {
                    if (isCustomStyle() && !SdkVersionUtils.hasR()) {
                        Toast toast = new Toast(context);
                        ToastView toastView = getToastView(context);
                        toastView.setText(info);
                        // Only positive gravity values are applied, so the default -1 keeps the
                        // platform's placement.
                        if (gravity > 0) {
                            toast.setGravity(gravity, 0, 0);
                        }

                        toast.setView(toastView);
                        // Zero horizontal margin and a vertical margin of 5% of the container
                        // height.
                        toast.setMargin(0, 0.05f);
                        toast.setDuration(duration);
                        toast.show();
                    } else {
                        Toast toast = Toast.makeText(context, info, duration);
                        if (gravity > 0) {
                            toast.setGravity(gravity, 0, 0);
                        }

                        toast.show();
                    }
                }
            }
        };
        if (!YYTaskExecutor.isMainThread()) {
            YYTaskExecutor.postToMainThread(r);
        } else {
            r.run();
        }
    }

    @SuppressLint("ToastUsage")
    public static void showToast(Activity context, @StringRes final int info, final int duration) {
        if (context == null) {
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (MLog.isLogLevelBlowInfo()) {
                    MLog.info("ToastUtils", "%s", info);
                }
                if (needToHack()) {
                    sCustomToast.showToast(ResourceUtils.getString(info), duration);
                } else {
                    if (isCustomStyle() && !SdkVersionUtils.hasR()) {
                        Toast toast = new Toast(context);
                        ToastView toastView = getToastView(context);
                        toastView.setText(info);
                        toast.setView(toastView);
                        toast.setMargin(0, 0.05f);
                        toast.setDuration(duration);
                        toast.show();
                    } else {
                        Toast.makeText(context, info, duration).show();
                    }
                }
            }
        };
        if (!YYTaskExecutor.isMainThread()) {
            YYTaskExecutor.postToMainThread(r);
        } else {
            r.run();
        }
    }

    public static boolean needToHack() {
        // True only on API level 25 or when Build.BRAND equals the given string, and then only if
        // a custom toast is installed and reports canHack().
        boolean need = Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1
                || StringUtils.equal(Build.BRAND, "Meizu");
        return need && sCustomToast != null && sCustomToast.canHack();
    }

    private static ToastView getToastView(Context context) {
        return new ToastView(context);
    }

    private static boolean isCustomStyle() {
        return sCustomToast != null && sCustomToast.isCustomStyle();
    }

    public static void setCustomToast(ICustomToast customToast) {
        ToastUtils.sCustomToast = customToast;
    }


    private static class ToastView extends YYFrameLayout {

        private TextView mToastText;

        public ToastView(@NonNull Context context) {
            this(context, null);
        }

        public ToastView(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            // Inflated with no root and then added as the only child, so R.id.toastText is found
            // inside this layout.
            View view = inflate(context, R.layout.layout_custom_toast, null);
            addView(view);
            mToastText = findViewById(R.id.toastText);
        }

        public void setText(CharSequence text) {
            mToastText.setText(text);
        }

        public void setText(@StringRes int text) {
            mToastText.setText(text);
        }
    }

    /**
     * canHack gates the delegate path together with needToHack's device check, and isCustomStyle
     * selects the inflated ToastView while SdkVersionUtils.hasR() is false.
     */
    public interface ICustomToast {
        void showToast(CharSequence info, int duration);

        boolean isCustomStyle();

        boolean canHack();
    }
}
