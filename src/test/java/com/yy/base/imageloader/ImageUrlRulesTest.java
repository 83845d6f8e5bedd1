/*
 * Checks the URL rewriting applied before an image request, with no network involved. The rules
 * cover processing-parameter and backup-host rewriting in ImageLoaderBackUrl, webp and heif
 * request URLs from ImageFormatTransformer, quality steps chosen by network type in
 * ImageQualityTransformer, and HttpsSchemeTransformStrategy's switch to https after enough
 * successes. setUp saves the main-process flag, then forces main process and non-debug mode;
 * tearDown restores both. Because the https strategy selector is shared and its state may change
 * between tests, expected URLs go through scheme() to match whatever it currently chooses.
 */
package com.yy.base.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.yy.base.env.RuntimeContext;
import com.yy.base.imageloader.httptohttpsstrategyimpl.HttpsSchemeTransformStrategy;
import com.yy.base.imageloader.strategy.StrategySelector;
import com.yy.base.imageloader.strategy.StrategyStatus;
import com.yy.base.imageloader.strategy.StrategyType;
import com.yy.base.imageloader.view.RecycleImageView;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.YYImageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** URL rules applied before an image request. */
@RunWith(RobolectricTestRunner.class)
public class ImageUrlRulesTest {
    /**
     * A forward processing host and, on the next line, the backup host that getBackupUrl maps it
     * to.
     */
    private static final String SG = "http://o-sg.imgcdn-a.example";
    private static final String SG_BAK = "http://o-ws-bts-ali-sg.imgcdn-a.example";
    /**
     * The processing parameter that asks for webp output.
     */
    private static final String WEBP = "?x-oss-process=image/format,webp";

    private boolean mainProcess;

    @Before
    public void setUp() {
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        // Saved so tearDown can restore the value other tests expect.
        mainProcess = RuntimeContext.sIsMainProcess;
        RuntimeContext.sIsMainProcess = true;
        RuntimeContext.sIsDebuggable = false;
    }

    @After
    public void tearDown() {
        RuntimeContext.sIsMainProcess = mainProcess;
        RuntimeContext.sIsDebuggable = false;
    }

    /** What the shared https strategy turns an http url into right now (other tests may switch it). */
    private static String scheme(String httpUrl) {
        // Reads the shared selector's state at call time, not at class load.
        boolean https = StrategySelector.getStrategySelector(HttpsSchemeTransformStrategy.class)
                .strategySelectorType() == StrategyType.HTTPS;
        return https ? httpUrl.replaceFirst("http:", "https:") : httpUrl;
    }

    @Test
    public void jpgOnOssHostIsAskedAsWebpAndHasABackupHost() {
        // getBackupUrl takes the plain http form, not the scheme-converted one.
        String url = ImageLoaderBackUrl.urlTransform(null, SG + "/a/b.jpg");
        assertEquals(scheme(SG + "/a/b.jpg" + WEBP), url);
        assertEquals(SG_BAK + "/a/b.jpg" + WEBP, ImageLoaderBackUrl.getBackupUrl(SG + "/a/b.jpg" + WEBP));
    }

    @Test
    public void urlTransformRules() {
        // a repeated processing parameter keeps only its last occurrence, and gains the webp step
        assertEquals(scheme(SG + "/b.png?x-oss-process=image/resize,w_10/format,webp"),
                ImageLoaderBackUrl.urlTransform(null,
                        SG + "/b.png?x-oss-process=image/q_1?x-oss-process=image/resize,w_10"));
        // a view that refuses webp keeps its jpg parameters as they are
        RecycleImageView view = new RecycleImageView(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean autoTransforToWebp() {
                return false;
            }
        };
        assertEquals(scheme(SG + "/b.jpg?x-oss-process=image/resize,w_10"),
                ImageLoaderBackUrl.urlTransform(view, SG + "/b.jpg?x-oss-process=image/resize,w_10"));
        // a gif on the processing host is converted to webp even then
        assertEquals(scheme(SG + "/b.gif" + WEBP), ImageLoaderBackUrl.urlTransform(view, SG + "/b.gif"));
        // other hosts and local paths lose the processing parameter
        assertEquals(scheme("http://other.example/b.jpg"),
                ImageLoaderBackUrl.urlTransform(null, "http://other.example/b.jpg" + WEBP));
        // Local paths are never scheme-converted; they only lose the parameter.
        assertEquals("/sdcard/b.jpg", ImageLoaderBackUrl.urlTransform(null, "/sdcard/b.jpg" + WEBP));
        // A string that starts with the parameter leaves nothing, and null comes back.
        assertNull(ImageLoaderBackUrl.urlTransform(null, WEBP + "/x"));
    }

    @Test
    public void backupUrlRules() {
        // In release builds an https backup host maps back to its forward host.
        assertEquals("https://o-id.imgcdn-a.example/x.png",
                ImageLoaderBackUrl.getBackupUrl("https://o-ws-bts-ali-id.imgcdn-a.example/x.png"));
        assertEquals("http://other.example/x.png", ImageLoaderBackUrl.getBackupUrl("http://other.example/x.png"));
        // debug builds map only the http forward hosts
        RuntimeContext.sIsDebuggable = true;
        assertEquals(SG_BAK + "/x.png", ImageLoaderBackUrl.getBackupUrl(SG + "/x.png"));
        assertNull(ImageLoaderBackUrl.getBackupUrl("https://o-sg.imgcdn-a.example/x.png"));
        RuntimeContext.sIsDebuggable = false;
        // Outside the main process, the same SG URL that mapped above in debug mode gets no
        // backup.
        RuntimeContext.sIsMainProcess = false;
        assertNull(ImageLoaderBackUrl.getBackupUrl(SG + "/x.png"));
    }

    @Test
    public void realRequestUrlForWebpAndHeif() {
        // The webp thumbnail suffix the transformer is expected to append for a 300x200 request.
        String webpSuffix = YYImageUtils.getThumbnailPostfixPx(300, 200, true);
        assertEquals("http://h.example/a/b.jpg" + webpSuffix, ImageFormatTransformer.getRealRequestUrl(
                new ImgFormatInfo("http://h.example/a/b.jpg", 300, 200, ImgFormat.WEBP)));
        // heif: the long side 395 is within 10 px of 400, so the heif segments go and the size is appended
        assertEquals("http://h.example/a/b.jpg_heif_400", ImageFormatTransformer.getRealRequestUrl(
                new ImgFormatInfo("http://h.example/a/heif/v1/200x400/b.jpg", 100, 395, ImgFormat.HEIF)));
        // no size within 10 px, or an unknown version: webp suffix on the untouched url
        String heifUrl = "http://h.example/a/heif/v1/200x400/b.jpg";
        // For 385x100 the long side is 385. The only size within reach, 400, is 15 px away, more
        // than 10, so only the webp suffix is added.
        assertEquals(heifUrl + YYImageUtils.getThumbnailPostfixPx(385, 100, true),
                ImageFormatTransformer.getRealRequestUrl(new ImgFormatInfo(heifUrl, 385, 100, ImgFormat.HEIF)));
        String v2 = "http://h.example/a/heif/v2/400/b.jpg";
        // The segment after "heif" is v2 here, which the rule does not handle, so webp applies.
        assertEquals(v2 + YYImageUtils.getThumbnailPostfixPx(400, 100, true),
                ImageFormatTransformer.getRealRequestUrl(new ImgFormatInfo(v2, 400, 100, ImgFormat.HEIF)));
        // The ORGIN format returns the URL untouched.
        assertEquals(heifUrl, ImageFormatTransformer.getRealRequestUrl(
                new ImgFormatInfo(heifUrl, 400, 100, ImgFormat.ORGIN)));
        // no size list after the version, or nothing after "heif": webp as well
        for (String bare : new String[]{"http://h.example/a/heif/v1/b.jpg", "http://h.example/a/heif/v1", "http://h.example/heif"}) {
            // Each bare form gets the webp suffix for the request size.
            assertEquals(bare + YYImageUtils.getThumbnailPostfixPx(400, 100, true),
                    ImageFormatTransformer.getRealRequestUrl(new ImgFormatInfo(bare, 400, 100, ImgFormat.HEIF)));
        }
    }

    @Test
    public void qualityFollowsNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        String url = SG + "/b.jpg" + WEBP + "/resize,w_10";
        // UMTS mobile network: Q_75 is inserted right after the webp step, before "/resize,w_10".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED));
        assertEquals(SG + "/b.jpg" + WEBP + "/quality,Q_75/resize,w_10", ImageQualityTransformer.INSTANCE.getUrlWithQuality(url));
        // A URL without the processing parameter is returned unchanged.
        assertEquals(SG + "/b.jpg", ImageQualityTransformer.INSTANCE.getUrlWithQuality(SG + "/b.jpg"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        // The slower EDGE network drops quality to Q_50.
        assertEquals(SG + "/b.jpg" + WEBP + "/quality,Q_50/resize,w_10", ImageQualityTransformer.INSTANCE.getUrlWithQuality(url));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // On Wi-Fi no quality step is added.
        assertEquals(url, ImageQualityTransformer.INSTANCE.getUrlWithQuality(url));
    }

    @Test
    public void httpsAfterConfiguredSuccesses() {
        // Sets the threshold to two counted successes before https becomes the chosen type.
        SettingFlags.setIntValue("image_max_http_err_times", 2);
        // A fresh instance, so its counts start at zero, unlike the shared selector.
        HttpsSchemeTransformStrategy strategy = new HttpsSchemeTransformStrategy();
        String url = "http://o-sg.imgcdn-a.example/b.jpg";
        // A START request is answered with the https form even while the type is still HTTP.
        assertEquals("https://o-sg.imgcdn-a.example/b.jpg", strategy.strategySelectorResult(StrategyStatus.START, url));
        strategy.strategySelectorStatus(StrategyStatus.START, 1);
        strategy.strategySelectorStatus(StrategyStatus.START, 2);
        // an id never started, a failed one, and a repeated success do not count
        strategy.strategySelectorStatus(StrategyStatus.SUCESS, 9);
        strategy.strategySelectorStatus(StrategyStatus.FAIL, 2);
        strategy.strategySelectorStatus(StrategyStatus.SUCESS, 2);
        // Only id 1's first success counts, so after this block the count is 1, below the
        // threshold of 2.
        strategy.strategySelectorStatus(StrategyStatus.SUCESS, 1);
        strategy.strategySelectorStatus(StrategyStatus.SUCESS, 1);
        assertEquals(StrategyType.HTTP, strategy.strategySelectorType());
        // While the type is HTTP, a FINAL request keeps the http URL.
        assertEquals(url, strategy.strategySelectorResult(StrategyStatus.FINAL, url));
        strategy.strategySelectorStatus(StrategyStatus.START, 3);
        // The success of id 3, started first, brings the count to 2 and switches the type to
        // HTTPS.
        strategy.strategySelectorStatus(StrategyStatus.SUCESS, 3);
        assertEquals(StrategyType.HTTPS, strategy.strategySelectorType());
        assertEquals("https://o-sg.imgcdn-a.example/b.jpg", strategy.strategySelectorResult(StrategyStatus.FINAL, url));
    }
}
