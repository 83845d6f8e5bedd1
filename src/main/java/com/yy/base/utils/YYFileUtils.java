package com.yy.base.utils;

import android.os.Environment;
import android.os.StatFs;

import com.yy.base.logger.MLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作与存储空间
 */
public class YYFileUtils {

    private static final String TAG = "YYFileUtils";

    /**
     * Copies src over dst (dst's parent dirs are created).
     */
    public static void copyFile(File src, File dst) throws IOException {
        makeParent(dst);
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * Deletes a file, or a directory with its contents.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            return removeDir(file);
        }
        boolean ok = file.delete();
        if (!ok) {
            MLog.error(TAG, "delete failed: %s", file.getAbsolutePath());
        }
        return ok;
    }

    public static byte[] getBytesFromFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            long len = file.length();
            if (len > Integer.MAX_VALUE) {
                throw new IOException("file too large: " + file.getAbsolutePath());
            }
            byte[] bytes = new byte[(int) len];
            int off = 0;
            int n;
            while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) >= 0) {
                off += n;
            }
            if (off < bytes.length) {
                throw new IOException("could not read whole file: " + file.getAbsolutePath());
            }
            return bytes;
        }
    }

    public static void writeBytesToFile(File file, byte[] bytes, boolean append) throws IOException {
        makeParent(file);
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(bytes);
        }
    }

    public static boolean isDirExisted(File dir) {
        return dir != null && dir.exists() && dir.isDirectory();
    }

    /**
     * Removes the directory and everything in it.
     */
    public static boolean removeDir(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        removeFilesInDir(dir);
        return dir.delete();
    }

    /**
     * Removes everything inside the directory and keeps the directory.
     */
    public static void removeFilesInDir(String path) {
        if (path != null) {
            removeFilesInDir(new File(path));
        }
    }

    private static void removeFilesInDir(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                removeDir(child);
            } else if (!child.delete()) {
                MLog.error(TAG, "delete failed: %s", child.getAbsolutePath());
            }
        }
    }

    private static void makeParent(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            MLog.error(TAG, "Can't create dir: %s", parent.getAbsolutePath());
        }
    }

    /**
     * 内部存储可用空间，单位 KB（-1 读取失败）
     */
    public static long getAvailableInternalStorgeSize() {
        long available = getSystemAvailable();
        return available < 0 ? -1 : available / 1024;
    }

    /**
     * 内部存储（data 分区）总空间，单位字节
     */
    public static long getSystemTotalSize() {
        return statSize(Environment.getDataDirectory(), true);
    }

    /**
     * 内部存储（data 分区）可用空间，单位字节
     */
    public static long getSystemAvailable() {
        return statSize(Environment.getDataDirectory(), false);
    }

    public static long getSDCardTotalSize() {
        return statSize(Environment.getExternalStorageDirectory(), true);
    }

    public static long getSDCardAvailableSize() {
        return statSize(Environment.getExternalStorageDirectory(), false);
    }

    private static long statSize(File path, boolean total) {
        try {
            StatFs stat = new StatFs(path.getPath());
            return total ? stat.getTotalBytes() : stat.getAvailableBytes();
        } catch (Exception e) {
            MLog.error(TAG, "statSize error " + path, e);
            return -1;
        }
    }
}
