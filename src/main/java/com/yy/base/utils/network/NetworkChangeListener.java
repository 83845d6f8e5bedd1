package com.yy.base.utils.network;

import android.net.NetworkInfo;

/** Told on the main thread when connectivity changes; info is the active network, or null. */
public interface NetworkChangeListener {
    void onChange(int type, NetworkInfo info);
}
