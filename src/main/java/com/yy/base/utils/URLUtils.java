package com.yy.base.utils;

import android.net.Uri;

import java.util.Locale;

public class URLUtils {
    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";
    /** The image CDN domains of the app; their "o-" hosts serve OSS image processing. */
    private static final String[] OUR_IMAGE_DOMAINS = {
            "imgcdn-a.example", "imgcdn-b.example", "imgcdn-c.example", "imgcdn-d.example", "imgcdn-e.example"
    };

    public static boolean isHttpScheme(String url) {
        return url != null && url.regionMatches(true, 0, HTTP, 0, HTTP.length());
    }

    public static boolean isHttpsScheme(String url) {
        return url != null && url.regionMatches(true, 0, HTTPS, 0, HTTPS.length());
    }

    public static String replaceHttpToHttps(String url) {
        return isHttpScheme(url) ? HTTPS + url.substring(HTTP.length()) : url;
    }

    public static String replaceHttpsToHttp(String url) {
        return isHttpsScheme(url) ? HTTP + url.substring(HTTPS.length()) : url;
    }

    /** True when the url's host is one of the app's image CDN domains or a sub-domain of one. */
    public static boolean isOurHostByUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        for (String domain : OUR_IMAGE_DOMAINS) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }
}
