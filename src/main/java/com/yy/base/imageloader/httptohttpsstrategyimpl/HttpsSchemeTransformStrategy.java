/*
 * Decides per image request whether URLs use http or https, based on how trial https loads turn
 * out. A START status registers a request id with its start time; a SUCESS for a registered id
 * adds to a success count, and once that count reaches a configurable threshold, mEnableHttps
 * turns on for the life of the object, a stat is reported and tracking stops. A FAIL only
 * unregisters the id. strategySelectorResult always rewrites http to https at START; at FINAL it
 * does so only once https is enabled, and otherwise may downgrade https to http when the dynamic
 * switch asks for http. A delayed task purges ids older than two minutes and reschedules itself
 * while any remain.
 */
package com.yy.base.imageloader.httptohttpsstrategyimpl;

import com.yy.base.dynamicswitch.DynamicSwitchFactory;
import com.yy.base.imageloader.strategy.IStrategySelector;
import com.yy.base.imageloader.strategy.StrategyStatus;
import com.yy.base.imageloader.strategy.StrategyType;
import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.URLUtils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class HttpsSchemeTransformStrategy implements IStrategySelector<String, Integer, StrategyStatus, StrategyType> {

    /**
     * Read once per instance from settings, defaulting to 3 successes.
     */
    private final int mMaxHttpToHttpsSuccessTimes = SettingFlags.getIntValue("image_max_http_err_times",3);

    private static final long TIMEOUT = 2 * 60 * 1000L;

    /**
     * 125000 ms; the first id is registered just before the sweep is scheduled, so it is at least
     * 125 s old when the sweep runs, past the 120 s timeout.
     */
    private static final long DELAY = TIMEOUT + 5* 1000L;
    private static final String TAG = "httpsscheme";
    private final ConcurrentHashMap<Integer, Long> mStartTimes = new ConcurrentHashMap<Integer, Long>();

    /**
     * Counts successes across all ids and is never reset, so successes from different requests add
     * up.
     */
    private int mHttpToHttpsSucessTimes = 0;
    private volatile boolean mEnableHttps = false;

    private void notifyResultSucess(Integer id) {
        if (!enableHttps()) {
            // Successes for ids never registered by START are ignored.
            if (!mStartTimes.containsKey(id)) {
                return;
            } else {
                mHttpToHttpsSucessTimes++;

                // 本次登陆周期内只能被设置一次
                if (mHttpToHttpsSucessTimes >= mMaxHttpToHttpsSuccessTimes) {
                    mEnableHttps = true;
                    // 统计看看是否有效
                    TransformHttpsStrategyStat.statTransformHttpsStrategy();
                    MLog.error(TAG,"notifyResultSucess switch https");
                }
            }

            // Removing the id means a repeated success for the same request is not counted again.
            mStartTimes.remove(id);
            MLog.debug(TAG,"notifyResultSucess strategySelector size " + mStartTimes.size() + " remove id " + id);
        }
    }

    private boolean enableHttps() {
        return mEnableHttps;
    }

    private void notifyResultError(Integer id) {
        if (!enableHttps()) {
            if (!mStartTimes.containsKey(id)) {
                return;
            }
            mStartTimes.remove(id);
            MLog.debug(TAG,"notifyResultError strategySelector size " + mStartTimes.size() + " remove id " + id);
        }
    }

    // 开关要求使用 http 且尚未切换到 https 时，将 https 的 url 替换回 http
    private String tryTransformHttpsToHttp(String url) {

        // Downgrades only when the switch wants http, the URL is https, and https has not yet been
        // enabled.
        if (DynamicSwitchFactory.getIDynamicSwitch().useHttp()) {
            if (URLUtils.isHttpsScheme(url)) {
                if (!enableHttps()) {
                    return URLUtils.replaceHttpsToHttp(url);
                } else {
                    return url;
                }
            } else {
                return url;
            }
        } else {
            return url;
        }
    }

    @Override
    public String strategySelectorResult(StrategyStatus status, String url) {
        if (status == StrategyStatus.FINAL) {
            if (StringUtils.isNotEmpty(url) && URLUtils.isHttpScheme(url)) {
                if (enableHttps()) {
                    return URLUtils.replaceHttpToHttps(url);
                } else {
                    return tryTransformHttpsToHttp(url);
                }
            } else {
                return tryTransformHttpsToHttp(url);
            }
        } else if (status == StrategyStatus.START) {
            // At START, http is upgraded whether or not https is enabled; empty or null URLs are
            // returned as given.
            if (StringUtils.isNotEmpty(url)) {
                if (URLUtils.isHttpScheme(url)) {
                    return URLUtils.replaceHttpToHttps(url);
                } else {
                    return url;
                }
            } else {
                return url;
            }
        } else {
            return url;
        }
    }

    /**
     * Once https is enabled, no ids are tracked; a repeated START for the same id keeps its first
     * start time.
     */
    private void strategySelectorStart(Integer id) {
        if (!enableHttps()) {
            // 策略还未完成, 标志没有完成
            if (!mStartTimes.containsKey(id)) {
                mStartTimes.put(id, System.currentTimeMillis());

                clearTimeoutId();
                MLog.debug(TAG,"strategySelector size " + mStartTimes.size() + " add id " + id);
            }
        }
    }

    @Override
    public void strategySelectorStatus(StrategyStatus status, Integer id) {
        if (status == StrategyStatus.SUCESS) {
            notifyResultSucess(id);
        } else if (status == StrategyStatus.FAIL) {
            notifyResultError(id);
        } else if (StrategyStatus.START == status) {
            strategySelectorStart(id);
        }
    }

    @Override
    public StrategyType strategySelectorType() {
        return enableHttps() ? StrategyType.HTTPS : StrategyType.HTTP;
    }

    private volatile boolean mIsRunningTimeout = false;

    private void clearTimeoutId() {
        // The flag keeps at most one sweep pending; removing the task before scheduling it again
        // avoids a duplicate run.
        if (!mIsRunningTimeout) {
            mIsRunningTimeout = true;
            YYTaskExecutor.removeTask(mTimeoutRunnable);
            YYTaskExecutor.execute(mTimeoutRunnable,DELAY);
        }
    }

    private Runnable mTimeoutRunnable = () -> {

            Iterator<ConcurrentHashMap.Entry<Integer, Long>> iterator = mStartTimes.entrySet().iterator();
            while (iterator.hasNext()) {
                ConcurrentHashMap.Entry<Integer, Long> nextEntry = iterator.next();
                Integer key = nextEntry.getKey();
                long time = nextEntry.getValue();
                // Entries 120 s or older are dropped; younger ones wait for the next sweep.
                if (System.currentTimeMillis() - time >= TIMEOUT) {
                    iterator.remove();
                    MLog.debug(TAG,"timeout remove size " + mStartTimes.size() + " add id " + key);
                }
            }

            // Cleared before the check below so that clearTimeoutId can schedule the next sweep.
            mIsRunningTimeout = false;

            if (mStartTimes.size() > 0) {
                clearTimeoutId();
            }
    };
}
