package com.yy.base.imageloader.transform;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * The base of the project's bitmap transforms. Glide's caches tell transforms apart by
 * equals/hashCode and the disk-cache key; here all three come from getId, the class name plus the
 * parameters a subclass adds.
 */
public abstract class YYBitmapTransformation extends BitmapTransformation {

    protected String getId() {
        return getClass().getName();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass()
                && getId().equals(((YYBitmapTransformation) o).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(getId().getBytes(CHARSET));
    }
}
