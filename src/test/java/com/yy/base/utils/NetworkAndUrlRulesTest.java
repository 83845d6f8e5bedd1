package com.yy.base.utils.network;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.yy.base.env.RuntimeContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** The network type rules and change notices that OkHttpUtils, WsClient and image quality rest on. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    private static void setActive(Context c, int type, int subtype, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, subtype, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void typesAndNamesByConnection() {
        Application app = RuntimeEnvironment.getApplication();
        setActive(app, ConnectivityManager.TYPE_WIFI, 0, true);
        assertEquals(1, NetworkUtils.getNetworkType(app));
        assertEquals("wifi", NetworkUtils.getNetworkName(app));
        setActive(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
        assertEquals(4, NetworkUtils.getNetworkType(app));
        setActive(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, true);
        assertEquals(3, NetworkUtils.getNetworkType(app));
        assertEquals("3g", NetworkUtils.getNetworkName(app));
        setActive(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true);
        assertEquals(2, NetworkUtils.getNetworkType(app));
        assertEquals("2g", NetworkUtils.getNetworkName(app));
        setActive(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, false);
        assertFalse(NetworkUtils.isNetworkAvailable(app));
        assertEquals(0, NetworkUtils.getNetworkType(app));
    }

    @Test
    public void listenersAreToldOfChangesUntilRemoved() {
        Application app = RuntimeEnvironment.getApplication();
        RuntimeContext.sApplicationContext = app;
        List<Integer> types = new ArrayList<>();
        List<Boolean> connected = new ArrayList<>();
        NetworkChangeListener l = (type, info) -> {
            types.add(type);
            connected.add(info != null && info.isConnected());
        };
        NetworkUtils.addNetworkChangeListener(l);

        setActive(app, ConnectivityManager.TYPE_WIFI, 0, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        setActive(app, ConnectivityManager.TYPE_WIFI, 0, false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(1, 0), types);
        assertEquals(List.of(true, false), connected);
        assertTrue(NetworkUtils.getNetworkName(app).equals("unknown"));

        NetworkUtils.removeNetworkChangeListener(l);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(2, types.size());
    }
}
