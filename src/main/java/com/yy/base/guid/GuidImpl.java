/*
 * Keeps one device identifier in memory and persists it in the settings store under the key
 * "guidnew". init loads the cached value from that store. If the store is empty, init schedules a
 * task on YYTaskExecutor that creates a random UUID and saves it through saveUUID, so startup does
 * not wait for it. getGuid re-reads the store while the cached value is still empty and never
 * returns null. Subclasses can replace generation, storage, lookup and validation through the
 * protected hooks.
 */
package com.yy.base.guid;

import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.StringUtils;

import java.util.UUID;

public class GuidImpl implements IGuid{

    /**
     * Shared by the init caller, the background task and getGuid; volatile so a value the task
     * writes is visible to the other threads. An empty string means the identifier is not known
     * yet.
     */
    protected volatile String mGuid = "";

    @Override
    public void init() {
        if (MLog.isLogLevelBlowInfo()) {
            MLog.info(TAG, "init");
        }
        mGuid = queryUUIDFromPref();
        if (StringUtils.isEmpty(mGuid)) {
            //不影响启动流程，异步获取guid
            YYTaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!StringUtils.isEmpty(mGuid) && !isValidUUID(mGuid)) {
                        // 在 pref 中存储的 uuid 是非法的字符串，不再重新生成。
                        saveUUIDToPref(mGuid);
                    } else {
                        // Reached when mGuid is empty or already matches the pattern; saving
                        // through saveUUID lets a subclass choose where the new value goes.
                        mGuid = generateUUID();
                        saveUUID(mGuid);
                    }
                }
            });
        }
        if (!MLog.isLogLevelAboveDebug()) {
            if (MLog.isLogLevelBlowInfo()) {
                MLog.info("GuidImpl", "%s", mGuid);
            }
        }
    }

    @Override
    public String getGuid() {
        try {
            // Covers the gap before the background task has stored a value: each call retries the
            // store until it yields something non-empty.
            if (mGuid == null || mGuid.length() < 1) {
                mGuid = queryUUIDFromPref();
            }
        } catch (Throwable e) {
            MLog.error(TAG, "getGuid error:", e);
            mGuid = "";
        }
        if (mGuid == null) {
            mGuid = ""; // 不返回null
        }
        return mGuid;
    }

    /**
     * 生成UUID 默认方式是直接生成
     */
    protected String generateUUID() {
        String guid = UUID.randomUUID().toString();
        if (!MLog.isLogLevelAboveDebug()) {
            MLog.debug(TAG, "Generate UUID =%s", guid);
        }
        return guid;
    }

    /**
     * 保存UUID 默认方式是保存到pref 可以复盖这个api来定制保存到毫外存等
     */
    protected void saveUUID(String uuid) {
        saveUUIDToPref(uuid);
    }


    /**
     * 将UUID保存到pref文件中
     */
    protected void saveUUIDToPref(String uuid) {
        if (!MLog.isLogLevelAboveDebug()) {
            MLog.debug(TAG, "Save UUID to pref=%s", uuid);
        }
        SettingFlags.setStringValue("guidnew", uuid);
    }

    /**
     * 从pref读取uuid
     */
    protected String queryUUIDFromPref() {
        String guid = SettingFlags.getStringValue("guidnew");
        if (!MLog.isLogLevelAboveDebug()) {
            MLog.debug(TAG, "Query UUID from pref after=%s", guid);
        }
        return guid;
    }

    /**
     * 验证UUID是否合法 默认实现是长度36 并且符号在[A~Z] [a~z] [0~9] [-]
     */
    protected boolean isValidUUID(String uuid) {
        // Checks only length and character set, so the 36-character form from
        // UUID.randomUUID().toString() passes, while a 32-character hex string without hyphens, or
        // any string with an underscore, fails.
        return uuid.matches("[A-Za-z0-9\\-]{36}");
    }

    public static final String TAG = "GUID_LOG";
}
