package com.yy.grace.converter.file;

import com.yy.grace.Callback;

/**
 * Stand-in for the maker's Grace HTTP library (not served): a download callback that is told the
 * progress and can stop the download.
 */
public interface FileCallback<T> extends Callback<T> {
    void onProgress(long current, long total);

    boolean isCancel();
}
