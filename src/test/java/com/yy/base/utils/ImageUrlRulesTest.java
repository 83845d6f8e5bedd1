package com.yy.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The URL rules the image loader's rewrites (J16) rest on. */
@RunWith(RobolectricTestRunner.class)
public class ImageUrlRulesTest {
    private static final String OURS = "http://o-sg.imgcdn-a.example/a/b.jpg";

    @Test
    public void schemesAndHosts() {
        assertEquals("https://o-sg.imgcdn-a.example/a/b.jpg", URLUtils.replaceHttpToHttps(OURS));
        assertEquals(OURS, URLUtils.replaceHttpsToHttp(URLUtils.replaceHttpToHttps(OURS)));
        assertEquals("ftp://x/y", URLUtils.replaceHttpToHttps("ftp://x/y"));
        assertTrue(URLUtils.isOurHostByUrl(OURS));
        assertTrue(URLUtils.isOurHostByUrl("https://media.imgcdn-e.example/x.png"));
        assertFalse(URLUtils.isOurHostByUrl("http://o-sg.notimgcdn-a.example/b.jpg"));
        assertFalse(URLUtils.isOurHostByUrl("http://www.a.example/o-sg.imgcdn-a.example/b.jpg"));
    }

    @Test
    public void thumbSuffixFollowsTheViewSize() {
        View view = new View(RuntimeEnvironment.getApplication());
        assertEquals("", YYImageUtils.getThumb(view, false, OURS));
        view.setLayoutParams(new ViewGroup.LayoutParams(120, 80));
        assertEquals("?x-oss-process=image/resize,m_lfit,w_120,h_80", YYImageUtils.getThumb(view, false, OURS));
        assertEquals("?x-oss-process=image/resize,m_lfit,w_120,h_80/format,webp", YYImageUtils.getThumb(view, true, OURS));
        // Not our CDN, or a url that already has a query: no suffix.
        assertEquals("", YYImageUtils.getThumb(view, false, "http://www.a.example/b.jpg"));
        assertEquals("", YYImageUtils.getThumb(view, false, OURS + "?x-oss-process=image/resize,w_10"));
        assertEquals("?x-oss-process=image/resize,m_lfit,h_50/format,webp", YYImageUtils.getThumbnailPostfixPx(-1, 50, true));
        assertEquals("", YYImageUtils.getThumbnailPostfixPx(-1, -1, false));
    }
}
