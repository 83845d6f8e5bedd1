package com.yy.base.imageloader;

import com.yy.base.imageloader.view.RecycleImageView;

/**
 * Drops and restores a view's image; ImageLoader.init hands one to GifHandler and BigPicRecycler.
 */
public interface IRecycler {
    /** @return true when the view's drawable was released */
    boolean recycle(RecycleImageView imageView);

    /** @return true when a reload of the released image was started */
    boolean recovery(RecycleImageView imageView);
}
