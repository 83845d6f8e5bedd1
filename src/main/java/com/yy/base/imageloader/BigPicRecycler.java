/*
 * Frees the bitmaps of RecycleImageView views when a bitmap is large compared with the configured
 * display precision, and restores them later; the IRecycler passed to init does the actual release
 * and reload. Both directions walk the view tree recursively and act only on ViewGroup and
 * ImageView children. They record what changed with the yy_bigpic_recycled tag, both on an
 * activity's decor view and on each image view actually released, so recovery touches only
 * released views. Below Android N, init hooks activity lifecycle callbacks: a stopped activity is
 * recycled after five seconds and recovered on resume. Otherwise callers use the public methods,
 * including the memory-warning entry point.
 */
package com.yy.base.imageloader;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.yy.base.R;
import com.yy.base.env.RuntimeContext;
import com.yy.base.imageloader.view.RecycleImageView;
import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.YYTaskExecutor;

import java.util.ArrayList;

/**
 * 回收存储空间太大的bitmap，降低内存使用
 */
public class BigPicRecycler {
    public final static int BIG_RECYCLE_SIZEMULTAIPLIER_WHEN_MEMORY_WARNING = 2;
    /**
     * Pending delayed recycle tasks, each holding its activity as arg. Only lifecycle callbacks
     * and the tasks posted to the main thread read or change this list.
     */
    private static final ArrayList<YYTaskExecutor.RunnableEx> sRunnables = new ArrayList<>(12);

    private static IRecycler sRecycler;
    private static volatile boolean sBigImageAutoRecycle = true;
    /**
     * Default factor for the size threshold in recycleBigPicIfNeed(ImageView, int); 5 means a
     * bitmap must reach five times the base size to be released.
     */
    private static volatile int sBigRecycleSizeMultiplier = 5;
    private static IRecoverInterceptor sRecoverInterceptor;

    public static void init(Application application, IRecycler recycler) {
        sRecycler = recycler;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            //Android N以下版本 需要处理Activity onStop onResume回调
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Cancels the delayed recycle when the activity comes back within five
                    // seconds, so a short trip to the background frees nothing. The break right
                    // after remove stops the for-each loop before it touches the changed list,
                    // which would throw ConcurrentModificationException.
                    for (YYTaskExecutor.RunnableEx runnableEx : sRunnables) {
                        if (runnableEx.getArg() == activity) {
                            YYTaskExecutor.removeRunnableFromMainThread(runnableEx);
                            sRunnables.remove(runnableEx);
                            break;
                        }
                    }
                    // Runs even when no task was pending, so an activity whose images were already
                    // released gets them back.
                    recoveryBigPicIfNeed(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {
                    //activity停止后延迟5秒再回收图片
                    YYTaskExecutor.RunnableEx runnableEx = new YYTaskExecutor.RunnableEx() {
                        @Override
                        public void run() {
                            if (getArg() instanceof Activity) {
                                recycleBigPicIfNeed(((Activity) getArg()));
                            }
                            // Removes itself once run, so onActivityResumed and
                            // onActivityDestroyed no longer find it.
                            sRunnables.remove(this);
                        }
                    };
                    runnableEx.setArg(activity);
                    sRunnables.add(runnableEx);
                    YYTaskExecutor.postToMainThread(runnableEx, 5000);
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // A destroyed activity must not be walked later, so its pending task is taken
                    // out of both the main-thread queue and the list.
                    for (YYTaskExecutor.RunnableEx runnableEx : sRunnables) {
                        if (runnableEx.getArg() == activity) {
                            YYTaskExecutor.removeRunnableFromMainThread(runnableEx);
                            sRunnables.remove(runnableEx);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * 设置回收的size限制因子
     * sizeMultiplier x 图片展示空间
     */
    public static void updateParams(boolean bigImageAutoRecycle, int recycleSizeMultiplier) {
        sBigImageAutoRecycle = bigImageAutoRecycle;
        sBigRecycleSizeMultiplier = recycleSizeMultiplier;
        MLog.debug("ImageAuto_BigPicRecycler", "recycleBigPic switch:%d,multiplier:%d", bigImageAutoRecycle ? 1 : 0,
                recycleSizeMultiplier);
    }

    /**
     * 在Activity切到后台状态时调用
     */
    private static void recycleBigPicIfNeed(final Activity activity) {
        if (sBigImageAutoRecycle && activity != null) {
            if (RuntimeContext.sIsDebuggable && ImageLoader.sDebugSwitch) {
                if (!MLog.isLogLevelAboveDebug()) {
                    MLog.debug("ImageAuto_BigPicRecycler", "recycleBigPic activity:" + activity.toString());
                }
            }
            View rootView = activity.getWindow().getDecorView();
            if (rootView instanceof ViewGroup) {
                recycleBigPicIfNeed(((ViewGroup) rootView));
                // Set whether or not any image was actually released; this tag is what forces the
                // resume path to scan this window later.
                rootView.setTag(R.id.yy_bigpic_recycled, true);
            }
        }
    }

    /**
     * 在Activity切到前台状态时调用
     */
    private static void recoveryBigPicIfNeed(final Activity activity) {
        if (activity == null) {
            return;
        }
        View rootView = activity.getWindow().getDecorView();
        if (rootView instanceof ViewGroup) {
            boolean recycled;
            if (rootView.getTag(R.id.yy_bigpic_recycled) instanceof Boolean) {
                recycled = (Boolean) rootView.getTag(R.id.yy_bigpic_recycled);
            } else {
                recycled = false;
            }
            // Either a recycled window or the enabled switch allows the walk.
            if (recycled || sBigImageAutoRecycle) { //被回收的activity，即使大图回收开关关了，也要正常回复
                if (RuntimeContext.sIsDebuggable && ImageLoader.sDebugSwitch) {
                    if (!MLog.isLogLevelAboveDebug()) {
                        MLog.debug("ImageAuto_BigPicRecycler", "recovery:" + activity.toString());
                    }
                }
                recoveryBigPicIfNeed((ViewGroup) rootView);
                // Cleared so the window is forced through recovery only once for each recycle.
                rootView.setTag(R.id.yy_bigpic_recycled, false);
            }
        }
    }

    /**
     * 内存不足时回收大图，可在onTrimMemory或者onLowMemory中调用
     *
     * @param child viewGroup
     */
    public static void recycleBigPicIfNeedWhenMemoryWarning(ViewGroup child) {
        if (sRecoverInterceptor != null) {
            // A positive value replaces the usual factor: 2 lowers the bar to twice the base size
            // instead of five times, so more images are released under memory pressure. Zero or a
            // negative value falls back to sBigRecycleSizeMultiplier.
            int value = sRecoverInterceptor.getBigRecycleSizeMultiplierWhenMemoryWarning();
            recycleBigPicIfNeed(child, value > 0 ? value : sBigRecycleSizeMultiplier);
        } else {
            recycleBigPicIfNeed(child);
        }
    }

    /**
     * 用于activity的window以外的视图情况下，将大图主动回收
     */
    public static void recycleBigPicIfNeed(ViewGroup viewGroup) {
        recycleBigPicIfNeed(viewGroup, sBigRecycleSizeMultiplier);
    }

    public static void recycleBigPicIfNeed(ViewGroup viewGroup, int bigRecycleSizeMultiplier) {
        // The switch is re-read at every level of the recursion, so turning it off stops the walk
        // for subtrees not yet visited.
        if (sBigImageAutoRecycle && viewGroup != null) {
            int childSize = viewGroup.getChildCount();
            View child = null;
            for (int i = 0; i < childSize; ++i) {
                child = viewGroup.getChildAt(i);
                if (child != null) {
                    if (child instanceof ViewGroup) {
                        recycleBigPicIfNeed((ViewGroup) child, bigRecycleSizeMultiplier);
                    } else if (child instanceof ImageView) {
                        recycleBigPicIfNeed((ImageView) child, bigRecycleSizeMultiplier);
                    }
                }
            }
        }
    }

    /**
     * 回收大图View 并记录ImageView是否是大图被回收的
     */
    private static void recycleBigPicIfNeed(ImageView child, int bigRecycleSizeMultiplier) {
        if (child != null && child instanceof RecycleImageView) {
            // Factors of 1 or less, including 0 and negatives, become 1, so the threshold never
            // drops below the base size.
            if (bigRecycleSizeMultiplier <= 1) {
                bigRecycleSizeMultiplier = 1;
            }
            RecycleImageView imageView = (RecycleImageView) child;
            Drawable drawable = imageView.getImageDrawableInner();
            // GifDrawable content is never released by this path; only still drawables are
            // measured.
            if (drawable != null && !(drawable instanceof GifDrawable)) {
                Bitmap bitmap = ImageLoader.getBitmapFromCustomDrawable(drawable);
                // The base size is width times height of the full image precision: below 777600
                // pixels it is fixed at 77760, otherwise it is a tenth. For 1080x1920, 2073600
                // pixels give 207360, so with factor 5 a getBitmapSize of at least 1036800 is
                // needed. For 480x800 the base is 77760 and the bar is 388800. At exactly 777600
                // both branches give 77760.
                float size = ImageConfig.fullImageConfig().getImagePrecision().getHeight() * ImageConfig
                        .fullImageConfig().getImagePrecision().getWidth();
                if (size < 777600) {
                    size = 77760;
                } else {
                    size *= 0.1f;
                }
                int bitmapSize = ImageUtil.getBitmapSize(bitmap);
                if (bitmapSize >= size * bigRecycleSizeMultiplier) {
                    // The view is tagged only when the recycler reports success, so recovery later
                    // skips views whose release failed or was refused.
                    if (sRecycler != null && sRecycler.recycle(imageView)) {
                        imageView.setTag(R.id.yy_bigpic_recycled, true);
                        if (MLog.isLogLevelBlowInfo()) {
                            MLog.info("ImageAuto_BigPicRecycler", "recycle imageView:%s,size:%d",
                                    imageView.toString(), ((int) size));
                        }
                    }
                }
            }
        }
    }

    /**
     * Public so callers can restore a subtree outside an activity window. Unlike the recycle walk,
     * it ignores sBigImageAutoRecycle, so images already released come back even with the switch
     * off.
     */
    public static void recoveryBigPicIfNeed(final ViewGroup viewGroup) {
        if (viewGroup != null) {
            if (sRecoverInterceptor != null) {
                // If the interceptor returns a different view, only that view is scanned and the
                // holder's own children are skipped. A null result, or one that is neither a
                // ViewGroup nor an ImageView, ends recovery for this holder. The interceptor is
                // asked again for every nested ViewGroup.
                View view = sRecoverInterceptor.getRecoverView(viewGroup);
                //当前会更换一个视图扫描回复
                if (view != viewGroup) {
                    if (view instanceof ViewGroup) {
                        recoveryBigPicIfNeed((ViewGroup) view);
                    } else if (view instanceof ImageView) {
                        recoveryBigPicIfNeed((ImageView) view);
                    }
                    return;
                }
            }
            int childSize = viewGroup.getChildCount();
            View child = null;
            for (int i = 0; i < childSize; ++i) {
                child = viewGroup.getChildAt(i);
                if (child != null) {
                    if (child instanceof ViewGroup) {
                        recoveryBigPicIfNeed(((ViewGroup) child));
                    } else if (child instanceof ImageView) {
                        recoveryBigPicIfNeed((ImageView) child);
                    }
                }
            }
        }
    }

    /**
     * 回复大图
     */
    private static void recoveryBigPicIfNeed(ImageView child) {
        if (child != null && child instanceof RecycleImageView) {
            RecycleImageView imageView = (RecycleImageView) child;
            Drawable drawable = imageView.getImageDrawableInner();
            // A view that still has a drawable counts as not released, whatever its tag says.
            if (drawable == null) {
                boolean recycled;
                Object tmp = imageView.getTag(R.id.yy_bigpic_recycled);
                if (tmp instanceof Boolean) {
                    recycled = (Boolean) tmp;
                } else {
                    recycled = false;
                }
                if (recycled) {
                    // Needs a recycler, plus either a view attached to a window or
                    // closeAutoRecycleDrawables() returning true. Otherwise the tag stays true, so
                    // a later pass can retry.
                    if ((imageView.closeAutoRecycleDrawables() || ViewCompat.isAttachedToWindow(imageView)) && sRecycler != null) {
                        sRecycler.recovery(imageView);
                        child.setTag(R.id.yy_bigpic_recycled, false);
                        if (MLog.isLogLevelBlowInfo()) {
                            MLog.info("ImageAuto_BigPicRecycler", "recovery imageView:" + imageView.toString());
                        }
                    }
                }
            }
        }
    }

    public static void setRecoverInterceptor(IRecoverInterceptor recoverInterceptor) {
        BigPicRecycler.sRecoverInterceptor = recoverInterceptor;
    }

    /**
     * 大图回复试图拦截
     */
    public interface IRecoverInterceptor {

        /**
         * 将recover请求拦截，返回实际需要回复的视图
         *
         * @param holder 加载大图的Holder
         * @return 返回需要回复的视图
         */
        View getRecoverView(ViewGroup holder);

        /**
         * 获取内存受限时的回收大图因子
         *
         * @return 回收因子
         */
        int getBigRecycleSizeMultiplierWhenMemoryWarning();
    }
}
