/*
 * Checks NetworkUtils' mapping of the active connection to a numeric type and a name, its change
 * listeners, and the URL rules in URLUtils and YYImageUtils. setActive swaps the NetworkInfo
 * reported by the shadow ConnectivityManager, and NetworkUtils reads whatever is installed. The
 * listener test also sends CONNECTIVITY_ACTION broadcasts and idles the main looper so the
 * receivers run. The URL part covers scheme swaps, matching the CDN host, and resize query
 * suffixes built from view sizes or pixel values.
 */
package com.yy.base.utils;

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
import android.view.View;
import android.view.ViewGroup;

import com.yy.base.env.RuntimeContext;
import com.yy.base.utils.network.NetworkChangeListener;
import com.yy.base.utils.network.NetworkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** Network types and change notices (OkHttpUtils, WsClient, image quality) and image URL rules. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAndUrlRulesTest {
    /**
     * A URL on the host that the rules treat as ours, reused by the scheme, host and thumbnail
     * checks.
     */
    private static final String OURS = "http://o-sg.imgcdn-a.example/a/b.jpg";

    /**
     * Builds a NetworkInfo whose detailed and plain states agree with connected, marks it
     * available, and installs it as the active network.
     */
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
        // Expected mapping: wifi is 1 ("wifi"), LTE 4, HSPA 3 ("3g"), EDGE "2g"; a disconnected
        // network is unavailable and type 0 whatever its subtype.
        assertEquals(1, NetworkUtils.getNetworkType(app));
        assertEquals("wifi", NetworkUtils.getNetworkName(app));
        setActive(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
        assertEquals(4, NetworkUtils.getNetworkType(app));
        setActive(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, true);
        assertEquals(3, NetworkUtils.getNetworkType(app));
        assertEquals("3g", NetworkUtils.getNetworkName(app));
        setActive(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true);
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
            // A null info is recorded as not connected.
            connected.add(info != null && info.isConnected());
        };
        NetworkUtils.addNetworkChangeListener(l);

        setActive(app, ConnectivityManager.TYPE_WIFI, 0, true);
        // Broadcasts are delivered on the main looper, so idling after each send runs the
        // receivers; a wifi connect then a disconnect should give types [1, 0] and connected
        // [true, false].
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        setActive(app, ConnectivityManager.TYPE_WIFI, 0, false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(1, 0), types);
        assertEquals(List.of(true, false), connected);

        NetworkUtils.removeNetworkChangeListener(l);
        // The broadcast still goes out after removal, but the lists must stay at two entries.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(2, types.size());
    }

    @Test
    public void schemesHostsAndThumbSuffixes() {
        // The scheme swaps round-trip; a lookalike host and our host placed only in the path both
        // fail the check, so the match is on the URL's host.
        assertEquals("https://o-sg.imgcdn-a.example/a/b.jpg", URLUtils.replaceHttpToHttps(OURS));
        assertEquals(OURS, URLUtils.replaceHttpsToHttp(URLUtils.replaceHttpToHttps(OURS)));
        assertTrue(URLUtils.isOurHostByUrl(OURS));
        assertFalse(URLUtils.isOurHostByUrl("http://o-sg.notimgcdn-a.example/b.jpg"));
        assertFalse(URLUtils.isOurHostByUrl("http://www.a.example/o-sg.imgcdn-a.example/b.jpg"));

        View view = new View(RuntimeEnvironment.getApplication());
        // With no layout params the view has no size and gets no suffix; at 120 by 80 it gets an
        // m_lfit resize with both w and h.
        assertEquals("", YYImageUtils.getThumb(view, false, OURS));
        view.setLayoutParams(new ViewGroup.LayoutParams(120, 80));
        assertEquals("?x-oss-process=image/resize,m_lfit,w_120,h_80", YYImageUtils.getThumb(view, false, OURS));
        // Not our CDN, or a url that already has a query: no suffix.
        assertEquals("", YYImageUtils.getThumb(view, false, "http://www.a.example/b.jpg"));
        assertEquals("", YYImageUtils.getThumb(view, false, OURS + "?x-oss-process=image/resize,w_10"));
        // The negative width is left out and true appends format,webp; with both sizes negative
        // and false the suffix is empty.
        assertEquals("?x-oss-process=image/resize,m_lfit,h_50/format,webp", YYImageUtils.getThumbnailPostfixPx(-1, 50, true));
        assertEquals("", YYImageUtils.getThumbnailPostfixPx(-1, -1, false));
    }
}
