/*
 * Links the view's window and visibility state to ImageLoader. Detaching, or becoming hidden while
 * attached, asks it to recycle the drawable unless closeAutoRecycleDrawables returns true.
 * Attaching while shown, or becoming shown while attached, asks it to recover the image. Each
 * drawable set is reported to ImageLoader, and draw, invalidate and visibility events go to
 * GifHandler.
 */
package com.yy.base.imageloader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import com.yy.base.imageloader.GifHandler;
import com.yy.base.imageloader.ImageLoader;
import com.yy.base.memoryrecycle.views.YYImageView;

/**
 * ImageLoader加载图片的目标控件：离开窗口或不可见时回收图片，重新可见时恢复；
 * 绘制、刷新和可见性变化交给GifHandler暂停或重启动画
 */
public class RecycleImageView extends YYImageView {

    public RecycleImageView(Context context) {
        super(context);
    }

    public RecycleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecycleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 当前实际显示的drawable
     */
    public Drawable getImageDrawableInner() {
        return super.getDrawable();
    }

    /**
     * 加载时是否允许把url转换成webp格式，子类可覆盖
     */
    public boolean autoTransforToWebp() {
        return true;
    }

    /**
     * 为true时离开窗口或不可见也不自动回收图片，子类可覆盖
     */
    public boolean closeAutoRecycleDrawables() {
        return false;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        ImageLoader.onImageDrawableUpdated(this, drawable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // isShown checks every ancestor, so a view attached under a hidden parent waits for a
        // later visibility change to recover.
        if (isShown()) {
            ImageLoader.recoveryByBeVisible(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!closeAutoRecycleDrawables()) {
            ImageLoader.recycleByNotVisible(this);
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // GifHandler is told before the attach check, so it also hears of changes while the view
        // is detached.
        GifHandler.onVisibilityChanged(this, visibility);
        // While detached, onAttachedToWindow and onDetachedFromWindow decide recycling, so
        // visibility changes are ignored here.
        if (!isAttachedToWindow()) {
            return;
        }
        if (isShown()) {
            ImageLoader.recoveryByBeVisible(this);
        } else if (!closeAutoRecycleDrawables()) {
            ImageLoader.recycleByNotVisible(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The drawable actually held by the view goes to GifHandler on every draw.
        GifHandler.onDraw(this, getImageDrawableInner());
    }

    @Override
    public void invalidateDrawable(@NonNull Drawable dr) {
        super.invalidateDrawable(dr);
        GifHandler.invalidateDrawable(this, dr);
    }
}
