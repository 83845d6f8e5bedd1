/*
 * Pauses animated GIF and WebP drawables in RecycleImageView while their screen is in the
 * background or the view is detached, and resumes them afterwards. Pausing is lazy: stopGif only
 * tags a ViewGroup with yy_gif_auto_pause_id. The drawable is hidden the next time
 * invalidateDrawable runs for it and needPauseGif finds a paused ancestor or no window. A hidden
 * drawable's view is marked with yy_gif_set_visible, and restartGif, onDraw and invalidateDrawable
 * use that mark to make it visible again once nothing above it is paused. init ties this to every
 * activity's stop and resume.
 */
package com.yy.base.imageloader;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.yy.base.R;
import com.yy.base.env.RuntimeContext;
import com.yy.base.imageloader.view.RecycleImageView;
import com.yy.base.imageloader.webpanim.decoder.WebpDrawable;
import com.yy.base.logger.MLog;

/**
 * Gif暂停或者重新开始帮助类
 */
public class GifHandler {
    private static final String TAG = "ImageAuto_GifHandler";
    private static IRecycler sRecycler;
    private static IRecoverInterceptor sRecoverInterceptor;

    public static void init(Application application, IRecycler recycler) {
        sRecycler = recycler;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                restartGif(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                stopGif(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * 停止activity需要显示的的gif动画
     */
    private static void stopGif(Activity activity) {
        View rootView = activity.getWindow().getDecorView();
        if (rootView instanceof ViewGroup) {
            // Only the decor view is tagged and no drawable changes here; each animated image
            // below it is paused on its next invalidateDrawable call.
            rootView.setTag(R.id.yy_gif_auto_pause_id, true);
        }
    }

    /**
     * 停止viewgroup需要显示的的gif动画
     */
    public static void stopGif(ViewGroup viewGroup) {
        if (viewGroup == null) {
            return;
        }
        viewGroup.setTag(R.id.yy_gif_auto_pause_id, true);
    }

    /**
     * 开启activity需要显示的gif动画
     */
    private static void restartGif(Activity activity) {
        View rootView = activity.getWindow().getDecorView();
        if (rootView instanceof ViewGroup) {
            // Cleared here as well because restartGif(ViewGroup) skips its own clearing when the
            // interceptor redirects the scan. Without this, needPauseGif would keep finding this
            // paused decor view and refuse every restart.
            rootView.setTag(R.id.yy_gif_auto_pause_id, false);
            restartGif(((ViewGroup) rootView));
        }
    }

    /**
     * 带Check逻辑的ImageView重启动画
     *
     * @return 是否重启了动画
     */
    private static boolean restartGif(ImageView child) {
        if (child == null) {
            return false;
        }

        if (child instanceof RecycleImageView) {
            boolean needStart;
            // Only views that invalidateDrawable paused carry a true marker, so animations that
            // were never paused are not restarted from their first frame.
            Object tmp = child.getTag(R.id.yy_gif_set_visible);
            if (tmp instanceof Boolean) {
                needStart = (boolean) tmp;
            } else {
                needStart = false;
            }
            if (needStart && !needPauseGif(((RecycleImageView) child))) {
                Drawable dr = ((RecycleImageView) child).getImageDrawableInner();
                if (dr instanceof GifDrawable || dr instanceof WebpDrawable) {
                    child.setTag(R.id.yy_gif_set_visible, false);
                    // The second argument asks the drawable to restart its animation, following
                    // Drawable.setVisible(visible, restart); the marker is cleared first so later
                    // draws do not restart it again.
                    dr.setVisible(true, true);
                    if (RuntimeContext.isInGray() && MLog.isLogLevelBlowInfo()) {
                        MLog.info(TAG, "restartGif:%s", child.toString());
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 重启gif
     */
    public static void restartGif(ViewGroup viewGroup) {
        // The interceptor is asked before the null check. When it returns a different view, that
        // view is scanned in place of this one and the call ends without clearing this group's
        // tag.
        if (sRecoverInterceptor != null) {
            View view = sRecoverInterceptor.getRecoverView(viewGroup);
            //当前会更换一个视图扫描回复
            if (view != viewGroup) {
                if (view instanceof ViewGroup) {
                    restartGif((ViewGroup) view);
                } else if (view instanceof ImageView) {
                    restartGif((ImageView) view);
                }
                return;
            }
        }
        if (viewGroup == null) {
            return;
        }
        // Clearing the tag at every nested ViewGroup lets a subtree paused through
        // stopGif(ViewGroup) resume when an enclosing group is restarted.
        viewGroup.setTag(R.id.yy_gif_auto_pause_id, false);
        int childSize = viewGroup.getChildCount();
        View child = null;
        for (int i = 0; i < childSize; ++i) {
            child = viewGroup.getChildAt(i);
            if (child != null) {
                if (child instanceof ViewGroup) {
                    restartGif(((ViewGroup) child));
                } else if (child instanceof ImageView) {
                    restartGif(((ImageView) child));
                }
            }
        }
    }

    public static void onImageDrawableUpdated(RecycleImageView imageView, Drawable dr) {

    }

    /**
     * RecycleImageView draw回调
     */
    public static void onDraw(RecycleImageView recycleImageView, Drawable dr) {
        if (recycleImageView == null) {
            return;
        }
        // This resumes an image whose restart was refused earlier, for example while it was
        // detached, once it is drawn again with no paused ancestor.
        if (dr instanceof GifDrawable || dr instanceof WebpDrawable) {
            boolean needRestart;
            Object tmp = recycleImageView.getTag(R.id.yy_gif_set_visible);
            if (tmp instanceof Boolean) {
                needRestart = (boolean) tmp;
            } else {
                needRestart = false;
            }
            if (needRestart) {
                if (!dr.isVisible()) {
                    if (!needPauseGif(recycleImageView)) {
                        recycleImageView.setTag(R.id.yy_gif_set_visible, false);
                        dr.setVisible(true, true);
                        if (RuntimeContext.isInGray() && MLog.isLogLevelBlowInfo()) {
                            MLog.info(TAG, "restartGif:%s", recycleImageView);
                        }
                    }
                } else {
                    // The drawable is already visible, so only the stale marker is cleared.
                    recycleImageView.setTag(R.id.yy_gif_set_visible, false);
                }
            }
        }
    }

    /**
     * RecycleImageView 调用InvalidateDrawable回调
     */
    public static void invalidateDrawable(RecycleImageView recycleImageView, Drawable dr) {
        if (recycleImageView == null) {
            return;
        }
        if (dr instanceof GifDrawable || dr instanceof WebpDrawable) {
            // Pausing uses setVisible(false, false), which asks for no restart, and records the
            // marker that the restart paths look for. A visible drawable that need not pause has
            // any leftover marker cleared.
            if (dr.isVisible()) {
                if (needPauseGif(recycleImageView)) {
                    dr.setVisible(false, false);
                    recycleImageView.setTag(R.id.yy_gif_set_visible, true);
                    if (RuntimeContext.isInGray() && MLog.isLogLevelBlowInfo()) {
                        MLog.info(TAG, "pauseGif:%s", recycleImageView.toString());
                    }
                } else {
                    recycleImageView.setTag(R.id.yy_gif_set_visible, false);
                }
            } else {
                // An invisible drawable resumes here only when it carries the marker and no
                // ancestor is paused; one hidden for any other reason is left as it is.
                boolean needRestart;
                Object tmp = recycleImageView.getTag(R.id.yy_gif_set_visible);
                if (tmp instanceof Boolean) {
                    needRestart = (boolean) tmp;
                } else {
                    needRestart = false;
                }
                if (needRestart && !needPauseGif(recycleImageView)) {
                    recycleImageView.setTag(R.id.yy_gif_set_visible, false);
                    dr.setVisible(true, true);
                    if (RuntimeContext.isInGray() && MLog.isLogLevelBlowInfo()) {
                        MLog.info(TAG, "restart:%s", recycleImageView.toString());
                    }
                }
            }
        }
    }

    /**
     * RecycleImageView onVisibilityChanged回调
     */
    public static void onVisibilityChanged(final RecycleImageView view, final int visibility) {
        if (visibility != View.VISIBLE) {
            // With the marker cleared, none of this class's restart paths will resume this
            // drawable by itself.
            view.setTag(R.id.yy_gif_set_visible, false);
        }
    }
    /**
     * 判断GIF 当前是否应该暂停
     * @return 暂停返回true,否则返回false
     */
    private static boolean needPauseGif(RecycleImageView recycleImageView) {
        if (recycleImageView == null) {
            return false;
        }
        boolean pause = false;
        // Walks up from the direct parent. The first ViewGroup tagged true means pause, and
        // reaching a parent that is not a ViewGroup ends the walk without pausing. For an image
        // under a stopped activity's decor view, the walk sees true there and pauses. After resume
        // the tag is false, and the walk stops at the decor view's own parent, which is not a
        // ViewGroup.
        ViewParent parent = recycleImageView.getParent();
        if (parent != null) {
            do {
                if (parent instanceof ViewGroup) {
                    if (((ViewGroup) parent).getTag(R.id.yy_gif_auto_pause_id) instanceof Boolean && (boolean) ((ViewGroup) parent).getTag(R.id.yy_gif_auto_pause_id)) {
                        pause = true;
                        break;
                    } else {
                        parent = parent.getParent();
                    }
                } else {
                    break;
                }
            } while (parent != null);
            // 父链走到头都是ViewGroup，视为未挂到窗口，需要暂停
            if (parent == null) {
                pause = true;
            }
        } else {
            // A view with no parent at all counts as detached, so its animation is paused.
            pause = true;
        }
        return pause;
    }

    /**
     * Separate from BigPicRecycler's interceptor; only restartGif(ViewGroup) consults this one.
     */
    public static void setRecoverInterceptor(IRecoverInterceptor recoverInterceptor) {
        GifHandler.sRecoverInterceptor = recoverInterceptor;
    }

    public interface IRecoverInterceptor {

        /**
         * 将recover请求拦截，返回实际需要回复的视图
         *
         * @param holder 加载大图的Holder
         * @return 返回需要回复的视图
         */
        View getRecoverView(ViewGroup holder);
    }

}
