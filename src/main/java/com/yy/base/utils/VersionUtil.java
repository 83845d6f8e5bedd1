package com.yy.base.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.yy.base.logger.MLog;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's version, "major.minor.build" with an optional "-SNAPSHOT" suffix.
 */
public class VersionUtil {
    private static final String TAG = "VersionUtil";
    private static final Pattern VER_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)(.*)$");

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            MLog.error(TAG, "getPackageInfo error", e);
            return null;
        }
    }

    /** The versionName of the app, or "" when it cannot be read. */
    public static String getLocalName(Context context) {
        PackageInfo info = context != null ? getPackageInfo(context) : null;
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /** The app's version; 0.0.0 when its versionName does not parse. */
    public static Ver getLocalVer(Context context) {
        try {
            return getVerFromStr(getLocalName(context));
        } catch (IllegalArgumentException e) {
            return new Ver(0, 0, 0, false);
        }
    }

    /** Parses "1.2.3" or "1.2.3-SNAPSHOT"; throws IllegalArgumentException for other text. */
    public static Ver getVerFromStr(String version) {
        Matcher m = version != null ? VER_PATTERN.matcher(version.trim()) : null;
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("bad version: " + version);
        }
        return new Ver(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), m.group(4).toUpperCase(Locale.US).contains("SNAPSHOT"));
    }

    public static class Ver {
        public final int mMajor;
        public final int mMinor;
        public final int mBuild;
        public final boolean mSnapshot;

        public Ver(int major, int minor, int build, boolean snapshot) {
            mMajor = major;
            mMinor = minor;
            mBuild = build;
            mSnapshot = snapshot;
        }

        public String getVersionCodeWithoutSnapshot() {
            return mMajor + "." + mMinor + "." + mBuild;
        }

        /** The version as shown in an "about" line: the name plus the app's versionCode. */
        public String aboutDisplayName(Context context) {
            PackageInfo info = context != null ? getPackageInfo(context) : null;
            return info != null ? toString() + " (" + info.versionCode + ")" : toString();
        }

        @Override
        public String toString() {
            return getVersionCodeWithoutSnapshot() + (mSnapshot ? "-SNAPSHOT" : "");
        }
    }
}
