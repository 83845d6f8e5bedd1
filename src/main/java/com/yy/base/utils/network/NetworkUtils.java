package com.yy.base.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;

import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";
    public static final int NET_INVALID = 0;
    public static final int NET_WIFI = 1;
    public static final int NET_2G = 2;
    public static final int NET_3G = 3;
    public static final int NET_4G = 4;

    private static final CopyOnWriteArrayList<NetworkChangeListener> sListeners = new CopyOnWriteArrayList<>();
    private static Context sReceiverContext;

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (Exception e) {
            MLog.error(TAG, "getActiveNetworkInfo error", e);
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /** NET_WIFI (also Ethernet), NET_2G, NET_3G, NET_4G (LTE and 5G), or NET_INVALID when offline. */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return NET_INVALID;
        }
        return getNetworkType(info);
    }

    private static int getNetworkType(NetworkInfo info) {
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            return NET_WIFI;
        }
        String name = getMobileName(info.getSubtype());
        if ("2g".equals(name)) {
            return NET_2G;
        }
        return "3g".equals(name) ? NET_3G : NET_4G;
    }

    /** "wifi", "2g", "3g", "4g", "5g", or "unknown" when offline. */
    public static String getNetworkName(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "unknown";
        }
        if (getNetworkType(info) == NET_WIFI) {
            return "wifi";
        }
        return getMobileName(info.getSubtype());
    }

    private static String getMobileName(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "4g";
        }
    }

    /**
     * The first listener registers a connectivity receiver on the application context (again if
     * that context is replaced); listeners
     * are told of each later change (not of the state current at registration).
     */
    public static void addNetworkChangeListener(NetworkChangeListener listener) {
        if (listener == null) {
            return;
        }
        sListeners.addIfAbsent(listener);
        registerReceiver();
    }

    public static void removeNetworkChangeListener(NetworkChangeListener listener) {
        sListeners.remove(listener);
    }

    private static synchronized void registerReceiver() {
        Context context = RuntimeContext.sApplicationContext;
        if (context == null || context == sReceiverContext) {
            return;
        }
        sReceiverContext = context;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (isInitialStickyBroadcast()) {
                    return;
                }
                NetworkInfo info = getActiveNetworkInfo(ctx);
                int type = info != null && info.isConnected() ? getNetworkType(info) : NET_INVALID;
                if (MLog.isLogLevelBlowInfo()) {
                    MLog.info(TAG, "network changed, type:%d", type);
                }
                for (NetworkChangeListener l : sListeners) {
                    l.onChange(type, info);
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
