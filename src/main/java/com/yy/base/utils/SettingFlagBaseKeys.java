/*
 * Holds the string keys under which shared settings and marker flags are stored and read, along
 * with a few switches derived from them. isNormalMetricSwitchOn, isHttpMetricSwitchOn,
 * isHttpErrorCollectSwitchOn and isWsMetricSwitchOn each first return true in a debuggable build
 * when the env debug flag is true or unset. The last three then check a LowEndMachineOptUtil gate.
 * After that, each makes a per-mille draw against the wall clock through switchCommon and caches
 * it in a static int, where -1 means not yet computed. onPerformanceConfigDataUpdated clears three
 * of those caches so the next call draws again from the stored percentages. The HTTP and Ws metric
 * switches return false whenever the unified switch is on, so outside the debug shortcut they are
 * never on together with it.
 */
package com.yy.base.utils;

import android.os.Build;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;

/**
 * the base keys map for setting
 * 通用的key放这里，不用每个项目都copy 一份
 */
public class SettingFlagBaseKeys {
    /**
     * The ENV_ keys here store lowercase underscore strings. ENV_IMAGE_AUTO_RECYCLE and
     * KEY_IMAGE_AUTO_RECYCLE map to different strings, so they address two separate stored
     * entries, and setting one has no effect on the other.
     */
    public static final String ENV_IMAGE_AUTO_RECYCLE = "image_auto_recycle";
    public static final String ENV_PAGE_AUTO_RECYCLE_WHEN_LOW_MEM = "page_auto_recycle_when_low_mem";

    /**
     * 设置获取是否在调试模式下
     */
    public static final String KEY_IS_DEBUG_MODE = "isDebugMode";

    /**
     * 记录从环境变量读到的设置debug模式标志
     */
    public static final String KEY_DEBUG_MODE_FROM_ENV = "isDebugModeFromEnv";

    /**
     * A lookup matches the string value exactly, so the entry lives under the string shown here,
     * not under the constant's name. Changing the string leaves earlier saved values unreachable
     * through this constant, while the constant name can change freely.
     */
    public static final String KEY_GUID = "guidnew";

    /**
     * The stored string is camel case, and exact matching makes case count, so a lowercase
     * spelling would address another entry.
     */
    public static final String KEY_PHONE_TYPE = "phoneType";
    /**
     * 是否是超级低端机
     */
    public static final String KEY_PHONE_SUPER_LOW = "phonesuperlow";

    /**
     * 是否有存储权限标记
     */
    public static final String KEY_HAS_STORAGE_PERMISSION = "hasstorageper";

    /**
     * KEY_DATA_BOX_EXCEPTION
     */
    public static final String KEY_DATA_BOX_EXCEPTION = "databoxexcep";

    /**
     * log level info or debug
     */
    public static final String KEY_LOG_LEVEL = "loglevel";
    /**
     * logcat log level info or debug
     */
    public static final String KEY_LOW_PHONE_LOG_LEVEL = "lowloglevel";

    public static final String KEY_LOCAL_RES_AUTO_RECYCLE = "localresrecycle";

    /**
     * Distinct from ENV_IMAGE_AUTO_RECYCLE above and from KEY_BIGIMAGE_AUTO_RECYCLE below; each of
     * the three strings is its own entry with its own value.
     */
    public static final String KEY_IMAGE_AUTO_RECYCLE = "recycleimageOn";

    /**
     * A separate entry from KEY_IMAGE_AUTO_RECYCLE, even though both names end in AUTO_RECYCLE.
     */
    public static final String KEY_BIGIMAGE_AUTO_RECYCLE = "bigimagerecycle";
    /**
     * ipc数据传输优化
     */
    public static final String KEY_IPC_PERF_OPT = "ipc_perf_opt";
    /**
     * hiido统计id
     */
    public static final String KEY_HIIDO_ID = "hyhdid";

    /**
     * The key_ prefix is part of the stored string itself here, unlike most of its neighbours, so
     * lookups must include it.
     */
    public static final String KEY_CHANNEL_ID = "key_channel_id";
    /**
     * 启动次数
     */
    public static final String KEY_RUNTIMES = "runtimes";
    /**
     * 是否应该退出后杀掉进程
     */
    public static final String KEY_EXIT_KILL_PROCESS = "exitkillprocess";
    public static final String KEY_APP_VERSION = "appversion";
    /**
     * appversion and appversiondebug are two separate entries, so writing one leaves the other
     * unchanged.
     */
    public static final String KEY_APP_VERSION_DEBUG = "appversiondebug";
    public static final String KEY_WSCLIENT_GZIP = "wsclientgzip";
    /**
     * Stored apart from KEY_APP_VERSION, so both values can be held at once.
     */
    public static final String KEY_LAST_APP_VERSION = "lastappversion";
    /**
     * The three smart-DNS toggles that start here each have their own string, so one can be set
     * differently from the other two.
     */
    public static final String KEY_USE_SMARTDNS = "usesmartdns";
    public static final String KEY_HAGO_OKHTTP_USE_SMARTDNS = "hghttpusesmartdns";
    public static final String KEY_GAME_DOWNLOAD_USE_SMARTDNS = "gdlusmartdns";

    /**
     * Separate from KEY_MAINLOOPER_MSGLIST_COLLECT below: msgcollect and msglistcollect are
     * distinct entries.
     */
    public static final String KEY_MAINLOOPER_MSG_COLLECT = "msgcollect";
    /**
     * 收集mainlooper所有进入的消息
     */
    public static final String KEY_MAINLOOPER_MSGLIST_COLLECT = "msglistcollect";
    /**
     * 收集mainlooper所有进入的消息时的阈值
     */
    public static final String KEY_MAINLOOPER_MSGLIST_COLLECT_TIME = "msglisttime";

    /**
     * The global performance keys that follow store their values under strings with the shorter
     * globalpc prefix, so a search by stored value finds them in that form rather than by their
     * constant names.
     */
    public static final String KEY_GLOBAL_PERF_COLLECT = "globalperfcollect";

    public static final String KEY_GLOBAL_PERF_REPORT_TIME_GAP = "globalpcreporttime";

    public static final String KEY_GLOBAL_PERF_SAVEDB_TIME_GAP = "globalpcsavetime";

    public static final String KEY_GLOBAL_PERF_JUDGEWIN = "globalpcjudgewin";

    public static final String KEY_GLOBAL_NET_IMAGE = "globalnetimage";
    /**
     * A separate entry from KEY_GLOBAL_NET_IMAGE. The trailing new makes a different string, so
     * values stored under one are not seen through the other.
     */
    public static final String KEY_GLOBAL_NET_IMAGE_NEW = "globalnetimagenew";

    public static final String KEY_GLOBAL_NET_HTTP = "globalnethttp";

    public static final String KEY_GLOBAL_WS = "globalnetws";

    public static final String KEY_GLOBAL_FILE_OPERATOR_MONITOR = "global_file_monitor";

    public static final String KEY_GLOBAL_SYSTEM_IPC_MONITOR = "global_ipc_monitor";

    public static final String KEY_GLOBAL_DATA_PARSE_MONITOR = "global_data_parse_monitor";

    public static final String KEY_WS_CLIENT_CONNECT_TIME_OUT = "wsctout";

    /**
     * 游戏是否可以使用客户端同一个ws通道
     */
    public static final String KEY_GAME_CAN_USE_CLIENT_WS = "gameuseclientws";
    /**
     * FACEBOOK登录类型，是使用token还是authCode
     * 0或3表示只使用token
     * 1表示使用authcode和token同时登录，优先authcode，如果登录不上就token
     * 2表示使用token和authcode同时登录，优先token，如果登录不上就authcode
     * 4表示只是用authcode
     * 5表示四只是用token，如果登录失败，重试一次
     * 6表示只是用authcode，如果登录失败，重试一次
     * 7表示token和authcode同时登录，token在面板上隐藏，token失败后可使用authcode
     * 8和1一样，只是会根据版本决定是不是在面板上展示token
     */
    public static final String KEY_FACEBOOK_LOGIN_TYPE = "facebooklogintype";
    /**
     * GOOGLE登录网络错误重试
     */
    public static final String KEY_GOOGLE_LOGIN_ERROR_RETRY = "gloginnetretry";

    /**
     * Master switch read by the three-key switchCommon for isNormalMetricSwitchOn. A missing entry
     * counts as true. A stored false makes the draw miss without the percent ever being read.
     */
    public static final String KEY_NORMAL_METRIC_SWITCH = "normalmetricswitch";
    /**
     * Per-mille hit rate for the unified metric switch, defaulting to 1000 when unset. Example: a
     * stored 1 gives about one hit per thousand computations, and 999 misses only when the
     * millisecond count modulo 1000 is 999.
     */
    public static final String KEY_NORMAL_METRIC_PERCENT = "normalmetricpercent";
    /**
     * Removed by switchCommon each time the unified switch is computed with its master switch
     * true. The removal happens before the percent is read, whatever the draw then returns.
     */
    public static final String KEY_NORMAL_METRIC_PERCENT_SELECT = "normalmetricpercentselect";

    /**
     * HTTP counterpart of KEY_NORMAL_METRIC_SWITCH, passed as the master switch by
     * isHttpMetricSwitchOn in the same way.
     */
    public static final String KEY_HTTP_METRIC_SWITCH = "httpmetricswitch";
    /**
     * Ws counterpart of the master switch, passed to switchCommon by isWsMetricSwitchOn.
     */
    public static final String KEY_WS_METRIC_SWITCH = "wsmetricswitch";
    /**
     * Per-mille percent for the HTTP metric draw, with the same 1000 default and range rule as
     * KEY_NORMAL_METRIC_PERCENT.
     */
    public static final String KEY_HTTP_METRIC_PERCENT = "httpmetricpercent";
    /**
     * Removed on each HTTP metric computation that gets past its master switch.
     */
    public static final String KEY_HTTP_METRIC_PERCENT_SELECT = "httpmetricpercentselect";
    /**
     * Per-mille percent for the Ws metric draw, read with default 1000.
     */
    public static final String KEY_WS_METRIC_PERCENT = "wsmetricpercent";
    /**
     * Removed on each Ws metric computation that gets past its master switch.
     */
    public static final String KEY_WS_METRIC_PERCENT_SELECT = "wsmetricpercentselect";
    /**
     * Read by the one-argument switchCommon with default 200, so with no stored value a draw hits
     * when the millisecond count modulo 1000 is 0 to 199. It has no master switch and no select
     * key to remove.
     */
    public static final String KEY_HTTP_ERROR_COLLECT_PERCENT = "httperrorpercent";

    /**
     * 是否使用旧版本反馈
     */
    public static final String KEY_USE_OLD_FEEDBACK = "useoldfeedback";
    /**
     * facebook login protect switch
     * true: open it (no handler duplicate logins)
     */
    public static final String KEY_FACEBOOK_LOGIN_PROTECT = "facebookloginprotect";

    /**
     * google登录协议类型
     */
    public static final String KEY_GOOGLE_LOGIN_PROTECT = "googleloginprotect";
    /**
     * 登录提示类型
     */
    public static final String KEY_LOGIN_TIPS_TYPE = "logintipstype";

    /**
     * 是否使用webp图片
     */
    public static final String KEY_USE_WEBP = "usewebp";

    /**
     * checkStorageAvailableSize
     */
    public static final String KEY_CHECK_STORE_AVAILABLE_SIZE = "checksasize";

    /**
     * crash in last running or not
     */
    public static final String KEY_CRASH_IN_LAST_RUN = "crashinlastrun";

    public static final String KEY_LCID = "lcid";
    /**
     * gamename when crash
     */
    public static final String KEY_GAMENAME_IN_CRASH = "gameincrash";
    /**
     * room cid when crash
     */
    public static final String KEY_CAHNNEL_IN_CRASH = "roomincrash";
    /**
     * 当前面是否是分享页
     */
    public static final String KEY_IS_ACTIVITY_SHARE = "is_web_share";
    /**
     * 获取服务器时间戳
     */
    public static final String KEY_LOCATION_TIME = "location_time";

    /**
     * instagram开关
     */
    public static final String KEY_INSTAGRAM_SWTICH = "instagram";

    /**
     * shortcut开关
     */
    public static final String KEY_SHORTCUT_SWITCH = "shortcutswitch";
    /**
     * 游戏进程保护开关
     */
    public static final String KEY_GAME_PROTECT_SWITCH = "gameprotect";

    /**
     * 灰度application crash是否上报
     */
    public static final String KEY_GRAYSCALE_CRASH_APPLICAION_SWITCH = "application_crash_swit";

    public static final String KEY_HIIDO_INIT_APPLICAION_SWITCH = "hiidoinitapp";

    public static final String KEY_PATCH_HOST = "patch_host";

    /**
     * 拉取进入游戏的记录
     */
    public static final String KEY_PULL_GAME_HISTORY = "pullgamehistory";

    /**
     * 来自deeplink
     */
    public static final String KEY_FROM_DEEP_LINK = "key_from_deep_link";

    /**
     * 必须使用https
     */
    public static final String KEY_MUST_USE_HTTPS = "mustusehttps";
    /**
     * 使用https的保护开关
     */
    public static final String KEY_USE_HTTPS_PROTECT = "usehttpprotect";
    /**
     * 图片下载需要使用http
     */
    public static final String KEY_IMAGE_USE_HTTP = "imageusehttp";

    /**
     * 好友列表使用二级页面来显示
     */
    public static final String KEY_SECOND_FRIEND_LIST_SWITCH = "second_friend_list_switch";

    /**
     * 是否崩溃上报FD的信息
     */
    public static final String KEY_CRASH_FD = "crashcfd";

    /**
     *  是否崩溃不让使用SVG图片
     */
    public static final String KEY_CRASH_SVG = "crashsvg";

    /**
     * 是否使用旧版本的游戏使用语言选择选择
     */
    public static final String KEY_USE_OLD_GAMELANG_SELECT = "useoldgamelangselect";
    /**
     * wemeet体验官的经纬度信息
     */
    public static final String KEY_WEMEET_LONGITUDE_LATITUDE = "wemeet_lgd_lat";

    /**
     * 用IP直接替换域名的开关，IP本地持久保存
     */
    public static final String KEY_LOGIN_USE_IP = "loginuseip";

    public static final String KEY_CHECK_WHEN_NET_NOTCONNECT = "checkwhenneterror";

    /**
     * 显示网络不可用提示
     */
    public static final String KEY_SHOW_NET_UNAVAILABLE_TIPS = "shownetunavailabletips";

    public static final String KEY_START_UP_VERSION_NAME = "startup_versionname";

    /**
     * 设置YY语音人声期望调整值
     */
    public static final String KEY_ROOM_YY_VOICE_ADJUST_VALUE = "yyvoice_room_value";

    /**
     * 设置屏幕分享灵光频率
     */
    public static final String KEY_ROOM_SCREEN_FREQUENCY_VALUE = "room_screen_send_frequency";

    /**
     * webview 频道的预加载设置, 0 不预加载， 1,预加载
     */
    public static final String KEY_WEBVIEW_PRELOAD = "hywebpre";
    /**
     * 是否对频道的web进行拦截，如果拦截会方法cdn加速，或者一些查询加速相关
     */
    public static final String KEY_WEBVIEW_INTEREPT = "hywebinterept";
    /**
     * webview 频道的悬浮挂件是否用端上的拦截， 0 不拦截， 1，端上拦截 其他，web拦截
     */
    public static final String KEY_WEBVIEW_PENDANT_INTEREPT = "hywebpendantinterept";
    /**
     * hago photo switch
     */
    public static final String KEY_HAGO_PHOTO_SWITCH = "hago_photo_switch";
    /**
     * hago 拍照上报的接口是否跟服务重新使用二段上报
     */
    public static final String KEY_HAGO_PHOTO_LOCATION = "hago_photo_location";

    /**
     * 是否对QUIC进行测试
     */
    public static final String KEY_TEST_QUIC = "test_quic";


    /**
     * net network diagnosis 打开网络诊断
     */
    public static final String KEY_NET_NETWORK_DIAGNOSIS = "network_diagnosis";

    /**
     * 按错误次数触发网络诊断
     */
    public static final String KEY_NET_NETWORK_DIAGNOSIS_BY_ERROR_TIMES =
            "netdiag_errortimes";

    /**
     * all use our sharedpreferences 项目所有的sharedPreferences 都用我们自己定制的方法
     */
    public static final String KEY_ALL_USE_OUR_SHAREDPREFERENCES = "use_our_sharpf";

    /**
     * http ip不通的时候是否可以使用多IP进行重试
     */
    public static final String KEY_HTTP_IP_RETRY = "httpipretry";

    /**
     * heartToCproxy
     */
    public static final String KEY_HEAT_TO_CPROXY = "heartToCproxy";

    /**
     * KEY_SESSION_PAGE_DELAY_INIT_CLOSE ，session登录界面，延迟初始化的开关
     */
    public static final String KEY_SESSION_PAGE_DELAY_INIT_CLOSE = "session_page_delay";

    /**
     * GAMEPROXY COLLECT
     */
    public static final String KEY_GAMEPROXY_COLLECT = "gameproxycollect";

    /**
     * dnscollect
     */
    public static final String KEY_DNS_COLLECT = "dnscollect";
    /**
     * 帐号密码登录开关
     */
    public static final String KEY_ACCOUNT_LOGIN_SWITCH = "accountlogin";
    /**
     * md5 字符串
     */
    public static final String KEY_MD5_STRING = "md5string";
    /**
     * KEY_INVALID_VOICE_ENABLED
     */
    public static final String KEY_INVALID_VOICE_ENABLED = "invalid_voice";

    /**
     * check storage size
     */
    public static final String KEY_CHECK_STORAGE_TEST_VALUE = "checkstoragetestvalue";
    /**
     * 测试网络接口请求链接
     */
    public static final String KEY_TEST_NET_URL = "test_net_url";
    /**
     * 测试网络URL请求方式
     */
    public static final String KEY_TEST_NET_METHOD = "test_net_method";
    /**
     * 测试网络接口请求体长度
     */
    public static final String KEY_TEST_NET_BODY_LENGTH = "test_net_body_length";
    /**
     * 测试网络接口自定义主机IP
     */
    public static final String KEY_TEST_NET_HOST = "test_net_host";
    /**
     * 测试网络接口地址列表
     */
    public static final String KEY_TEST_NET_URI_LIST = "test_net_uri_list";
    /**
     * 测试网络quic 百分比参数
     */
    public static final String KEY_TEST_NET_QUIC_PERCENT = "test_net_quic_percent";
    /**
     * 测试网络接口主机映射
     */
    public static final String KEY_TEST_NET_HOST_MAP = "test_net_host_map";
    /**
     * 是否需要上报接口请求,关闭上报功能
     */
    public static final String KEY_TEST_NET_NEED_STAT = "test_net_need_stat";
    /**
     * 是否使能quic
     */
    public static final String KEY_NET_QUIC_ENABLE = "net_quic_enable";

    /**
     * 是否使能cdn 默认关闭
     */
    public static final String KEY_CDN_SWITCH = "cdn_switch";
    /**
     * 使能cdn的白名单
     */
    public static final String KEY_CDN_HOST_LIST = "cdn_host_list_percent";
    /**
     * 国家是否用hago帐号登录
     * 0和1是一样的
     * 2表示除了国内都使用hago帐号登录
     */
    public static final String KEY_COUNTRY_USE_HAGO_ACCOUNT = "countryusehago";

    /**
     * 可以预加载web的总数目
     */
    public static final String KEY_WEB_PRELOAD_NUM = "webpreloadNum";
    /**
     * 本地sd卡可用存储空间分级阀值
     */
    public static final String KEY_STORAGE_AVAILABLE_SIZE_WARNING_VALUE = "storage_warning_value";
    /**
     * Unlike most keys, the stored string is upper case, and because matching is exact, a
     * lowercase spelling would address a different entry.
     */
    public static final String OSS_USE_WANGSU_TEST = "DEBUGOOS_USE_WANGSU";

    /**
     * 谷歌登录类型
     */
    public static final String KEY_GOOGLE_LOGIN_TYPE = "googlelogintype";

    /**
     * 是否使用网宿获取图片
     */
    public static final String KEY_IAMGE_GET_USE_WANGSU = "imagegetusewangsu";

    /**
     * 是否打开服务器代理
     */
    public static final String KEY_OPEN_SERVER_PROXY = "openserverproxy";

    /**
     * 服务器ping时间间隔
     */
    public static final String KEY_SERVER_PING_TIMEGAP = "serverpingtimegap";

    /**
     * 普通http使用备用的服务器
     */
    public static final String KEY_NORMAL_HTTP_PROXY_BACK = "normalhttpproxyback";

    /**
     * 使用系统的ping,而不是自己写的ping
     */
    public static final String KEY_SERVER_PING_USE_SYSTEM = "usesystemping";

    /**
     * 游戏文件下载是否禁止HTTPS
     */
    public static final String KEY_CDN_DOWNLOAD_USE_HTTP = "cdndownloadusehttp";

    /**
     * 代理切换判断类型
     */
    public static final String KEY_PROXY_SWITCH_JUDGE_TYPE = "proxyjudgetype";

    /**
     * 是否使用硬件加速标记
     */
    public static final String KEY_WEBVIEW_HARDWARE = "webviewhardware";

    /**
     * http链接出错是否进行重试
     */
    public static final String KEY_HTTP_RETRY_CONNECTION = "httpconnectionretry";

    /**
     * imageloader 是否使用新的线程池
     */
    public static final String KEY_IAMGELOADER_USE_NEW_POOL = "imageloaderusenewpool";

    public static final String KEY_GAME_HTTP_USE_NEW_POOL = "gamehttpusenewpool";

    /**
     * okhttp防重试
     */
    public static final String KEY_HTTP_USE_PREVENT_DUPLICATER = "httpduplicater";
    /**
     * 网络模块自己防重试
     */
    public static final String KEY_NET_USE_PREVENT_DUPLICATER = "netduplicater";

    /**
     * 是否收集临时数据
     */
    public static final String KEY_COLLECTT_EMPORARY_DATA_SWITCH = "collecttemporarydata";
    /**
     * 是否开启网络超时开关
     */
    public static final String KEY_HTTP_TIME_OUT_SWITCH = "httptimeoutswitch";

    /**
     * http超时时间
     */
    public static final String KEY_HTTP_TIME_OUT_VALUE = "httptimeoutvalue";
    /**
     * 使用connectionpool的概率
     */
    public static final String KEY_HTTP_USE_CONNECTION_POOL_PERCENT = "useconnectpollpercent";
    /**
     * 当出错的时候是否需要清空connectionpool
     */
    public static final String KEY_HTTP_CLEAR_CONNECTION_WHEN_ERROR = "clearconnectpollwhenerror";
    /**
     * 是否开启无有crash协议
     */
    public static final String KEY_CRASH_PROTECT_SWITCH = "crashprotectswitch";
    /**
     * 崩溃次数
     */
    public static final String KEY_CRASH_PROTECT_TIMES = "crashprotecttimes";

    /**
     * yytask任务执行异常是否上报
     */
    public static final String KEY_YYTASK_EXCEPTION_REPORT = "yytaskcrashreport2";

    /**
     * yytask任务执行超时时间
     */
    public static final String KEY_YYTASK_TASK_RUNNING_TIMEOUT = "yytaskexetimeout";

    /**
     * yytask任务等待超时时间
     */
    public static final String KEY_YYTASK_TASK_WAIT_TIMEOUT = "yytaskwaittimeout";


    /**
     * test server proxy for dns
     */
    public static final String KEY_TEST_SERVER_PROXY = "testserverproxy";

    /**
     * set server host
     */
    public static final String KEY_SET_SERVER_HOST = "setserverhost";

    /**
     * wallet switch
     */
    public static final String KEY_SET_WALLET_SWITCH = "home_wallet_switch";

    /**
     * feedback entry switch
     */
    public static final String KEY_FEEDBACK_ENTRY_SWITCH = "feedback_entry_switch";

    /**
     * counting cconfigs for silent download limit
     * 20-50 20%-50%
     * other: 100%
     */
    public static final String KEY_SLIENT_DOWNLOAD_LIMIT_VALUE = "slientdownloadlimit";

    /**
     * switch to cache logs when app is in the starting progress
     */
    public static final String KEY_LOG_CACHE_WHEN_STARING_SWITCH_ON = "KLCWSSO";
    /**
     * 是否开启sharedprefernces anr防护
     */
    public static final String KEY_SHAREDPREF_ANR_HOOK_FIX = "KSAHF";

    /**
     * 是否开启内存日志
     */
    public static final String KEY_OPEN_MEMORY_LOG = "open_memory_log";

    /**
     * ktv是否使用thunder bolt
     */
    public static final String KEY_KTV_USE_THUNDER_BOLT = "ktv_use_thunder_bolt";

    /**
     * crash内存日志长度
     */
    public static final String KEY_CRASH_MEMORY_LOG_SIZE = "crash_log_size";


    /**
     * 是否开启firebase开关
     */
    public static final String KEY_FIREBASE_SWITCH = "key_firebase_switch";
    /**
     * 游戏的H5的WEBSOCKET 通道使用原生的客户端的同一個通道
     */
    public static final String KEY_GAME_WS = "game_ws_use_same_client";
    /**
     * 游戏来源
     */
    public static final String KEY_GAME_SOURCE_DIALOG_SWITCH = "game_source_dialog_switch";
    /**
     * gamesource 的容量大小默认 200
     */
    public static final String KEY_GAME_SOURCE_LIMIT_SIZE = "game_source_limit_size";
    public static final String KEY_HIIDO_SENSOR_MONITOR_ENABLED = "hiido_sensor_monitor";
    /**
     * 本地日志记录发送
     */
    public static final String KEY_HIIDO_LOG_ENABLED = "hiido_log_enable";


    public static final String KEY_CLOSE_TOKEN_CHECK = "close_token_check";

    public static final String KEY_FEEDBACK_HTTP1 = "key_feedback_http1";

    public static final String KEY_FEEDBACK_TIMEOUT = "key_feedback_timeout";

    /**
     * 一起看上报间隔时间，单位是s
     */
    public static final String KEY_REPORT_AF_GIFT_INTERVAL = "report_af_click_gift_interval";

    public static final String KEY_HOME_VIEW_OOM = "home_view_oom_switch";

    /**
     * Separate from KEY_HOME_VIEW_OOM: the switch and this marker are two entries, each read and
     * written on its own.
     */
    public static final String KEY_HOME_VIEW_OOM_HAPPEN = "home_view_oom_happen";

    /**
     * gp account id close
     */
    public static final String KEY_GP_ACCOUNT_ID_CLOSE = "gp_account_id_close";

    /**
     * fb event thread control
     */
    public static final String KEY_FB_EVENT_THREAD_CLOSE = "fb_event_thread_close";

    /**
     * fb login disable event
     */
    public static final String KEY_FB_LOGIN_DISABLE_EVENT_CLOSE = "fb_login_disable_event_close";

    /**
     *  KEY_WEB_URI_NEED_DECODE
     */
    public static final String KEY_WEB_URI_NEED_DECODE = "web_uri_need_decode";

    public static final String KEY_GP_AD_INIT_MAIN = "gp_ad_init_main_thread";

    /**
     * groupmetrics
     */
    public static final String KEY_GROUP_METRIC_SWITCH = "groupmetrics";
    /**
     * ktvmetrics
     */
    public static final String KEY_KTV_METRIC_SWITCH = "ktvmetrics";
    /**
     * 三方部落socket 还没好
     */
    public static final String KEY_BBS_SERVICE_ON = "keybbson";
    /**
     * webview是否重用开关
     */
    public static final String KEY_WEBVIEW_REUSE = "webviewreuse";
    /**
     * webview预渲染开关
     */
    public static final String KEY_WEBVIEW_PRERENDER = "webprerender";

    /**
     * webview增量下载开关
     */
    public static final String KEY_WEBVIEW_INCREMENTAL_DOWNLOAD = "webincremental";

    /**
    *表情gif使用动态加载Tab
    */
    public static final String KEY_EMOTICON_GIF_TAB = "emoticongiftab";

    /**
     * ktv码率
     */
    public static final String KEY_KTV_CODE_RATE = "KTV_CODE_RATE";

    /**
     *  直播区域
     */
    public static final String KEY_LIVE_AREA_TYPE = "LIVE_AREA_TYPE";

    /**
     * 直播本地缓存的最佳动态配置
     */
    public static final String KEY_LIVE_CAMERA_PREVIEW_SELECT = "LIVE_CAMERA_PREVIEW_SELECT";
    /**
     * 直播卡顿缓存的最佳动态配置
     */
    public static final String KEY_LIVE_CATON_SELECT = "LIVE_CATON_SELECT";

    /**
     * ktv直播本地缓存的最佳动态配置
     */
    public static final String KEY_KTV_LIVE_CONFIG_SELECT = "KTV_LIVE_CONFIG_SELECT";

    /**
     * try catch总开关
     */
    public static final String KEY_TRY_CRASH_SWITCH="keytrycatchswitch";
    /**
     * try catch 具体业务收集开关, 后面拼上具体业务名 比如comp
     */
    public static final String KEY_TRY_CRASH_BIZ_SWITCH="keytrycatchbizswitch-";
    /**
     * try catch 具体业务上报开关, 后面拼上具体业务名 比如comp
     */
    public static final String KEY_TRY_CRASH_BIZ_REPORT_SWITCH="keytrycatchreportbizswitch-";
    /**
     * try catch 具体业务黑名单, 后面拼上具体业务名 比如comp  这个业务只有在这些版本忽略忽略，其它版本可以收集上报
     */
    public static final String KEY_TRY_CRASH_BIZ_BLACK_VERSIONS="keytrycatchbizblackversions-";
    /**
     * 刷新我加入的馆频道的未读数wifi下经常刷新
     */
    public static final String KEY_MY_JOIN_CHANNELS_UNREAD_REFRESH = "cunreadrefresh";
    /**
     *  Hiido 分组上报
     */
    public static final String KEY_HIIDO_GROUP_REPORT = "key_hiido_group_report";
    /**
     * aab so error
     */
    public static final String KEY_AAB_SO_ERROR = "aab_so_error";

    public static final String KEY_SVGA_AUTO_PAUSE = "svgaautopause";

    public static final String KEY_IN_GRAY_VER = "ingrayver";

    public static final String KEY_ANR_UPLOAD_LOGS = "anruploadlogs";

    public static final String KEY_HASREPOST_GAMEEXT = "hasreportgameext";

    public static final String KEY_SHOW_FEEDBACK_RECHARGE_TIP = "feedback_recharge_tip_show";

    /**
     * 进程存活统计延时时间
     */
    public static final String KEY_STAT_PROCESS_ALIVE_DELAY_TIME = "proc_alƒive_delay_time";

    /**
     * 网络数据重复抽样率
     */
    public static final String KEY_NET_STAT_SAMPLING = "net_stat_sampling";

    /**
     * imageloader 重复抽样率
     */
    public static final String KEY_IMAGE_STAT_SAMPLING = "image_stat_sampling";

    /**
     * 解锁帖子
     */
    public static final String KEY_UNLOCK_POST = "key_unlock_post";

    public static final String KEY_BSS_TXT_POST_LIMIT = "key_bbs_txt_post_limit";


    // 极光推送
    public static final String KEY_JIGUANG_HEART = "jiguang_heart";
    public static final String KEY_JIGUANG_ALARM = "jiguang_alarm";
    /**
     * The value of KEY_JIGUANG_SWITCH extends that of KEY_JIGUANG_ALARM with _switch, yet the two
     * are distinct entries with independent values.
     */
    public static final String KEY_JIGUANG_SWITCH = "jiguang_alarm_switch";

    /**
     * 前台拉取消息开关
     */
    public static final String KEY_GROWTH_FETCH_MSG_SWITCH = "push_fetch_msg";
    /**
     * Stored apart from KEY_GROWTH_FETCH_MSG_SWITCH, so the fetch switch and the transport choice
     * can be set separately.
     */
    public static final String KEY_GROWTH_FETCH_USE_HTTP = "push_fetch_use_http";

    /**
     * 是否延迟注册非核心CV事件
     */
    public static final String KEY_DELAY_REGISTER_NON_CORE_CONTROLLERS = "delay_register_non_core_controllers";

    /**
     * 主输入面板中键盘底部有个推荐互动显示条, 该条每天显示两次, 第一次是二次打开APP时, 第二次是一天后再打开APP.
     * 我们将APP在一天内打开次数存在这个值即可, 关闭APP会清空.
     */
    public static final String KEY_TODAY_OPEN_APP_TIMES = "key_today_open_app_times";

    public static final String KEY_VIDEO_EVERY_DAY = "key_video_every_day";

    /**
     * A separate entry from KEY_VIDEO_EVERY_DAY; the day and month values are held side by side.
     */
    public static final String KEY_VIDEO_EVERY_MONTH = "key_video_every_month";

    public static final String KEY_DEBUG_SWITCH_VERSION = "key_debug_switch_version";

    public static final String KEY_WINDOW_SWIPE_ENABLE = "enable_window_swipe";

    public static final String KEY_RADIO_LIVE_CODE_RATE = "radio_live_code_rate";

    /**
     * H5地址替换 BuglyObserverHolder
     */
    public static final String ENV_WEB_URL_REPLACE = "ENV_WEB_URL_REPLACE";

    /**
     * Unlike the ENV_ keys at the top, this stored string is upper case and equal to the constant
     * name.
     */
    public static final String ENV_HOME_DATA = "ENV_HOME_DATA";


    /**
     * 启动事件投递到idle队列
     */
    public static final String KEY_STARUP_EVENT_POST_TO_IDLE_QUEUE = "starupidlequeue";


    public static final String KEY_RADIO_LIVE_ANCHOR_USE_HIGH_QUALITY= "radio_anchor_use_high_quality";

    public static final String KEY_RADIO_LIVE_AUDIENCE_CHECK_MILLIS= "radioWatchCheck";

    /**
     * 是否支持连麦
     */
    public static final String KEY_IS_SUPPORT_LINK_MIC="key_isSupportLinkMic";
    /**
     * Separate from KEY_IS_SUPPORT_LINK_MIC; the extra suffix in the string makes a second entry
     * with its own value.
     */
    public static final String KEY_IS_SUPPORT_LINK_MIC_HAGO="key_isSupportLinkMicHago";
    /**
     * 连麦延迟
     */
    public static final String KEY_LINKMIC_DELAYTIMER="key_linkmic_delaytimer";

    public static final String KEY_X2C_SWITCH = "x2c_switch";



    /**
     * 设备等级
     */
    public static final String ENV_OF_DEVICE_LEVEL = "OF_DEVICE_LEVEL";

    public static final String KEY_IS_SIMULATOR = "issimulator";

    public static final String KEY_ADJUST_ADIPPRESENTER = "adjustensureradippresenter";

    public static final String KEY_WS_REQUEST_RESEND = "wsrequestresend";

    public static final String KEY_AND_PERMISSION_FIX = "andPermissionFix";

    /**
     * The stored string carries a suffix that the constant name lacks, so a value saved under the
     * bare string is not read through this constant.
     */
    public static final String KEY_IMAGELOADER_USE_OUR_EXCUTOR = "imageuseourexcutornew";

    /**
     * The stored string ends in 2, which the name does not show. Only entries saved under that
     * exact string are read through this constant.
     */
    public static final String KEY_IMAGELOADER_EMPTY_URL_FIX = "imageemptyurl2";

    public static final String KEY_IMAGELOADER_DECODE_EXCEPTION_FIX = "imagedecodefix";

    public static final String KEY_WINDOW_ATTACH_EVENT_ADJUST = "windowattacheventadjust";

    public static final String KEY_ENABLE_CLEAR_PRESENTER = "enableclearpresenter";

    public static final String KEY_YYTASK_EXECUTOR_ANR_FIX = "yytaskexecutefix";

    public static final String KEY_CHANNEL_LOG = "channellogswitch";

    public static final String KEY_CHANNEL_MINIVIEW_SHOW_TIME_ADJUST = "miniviewshowtimeadjust";

    public static final String KEY_HEART_MONITOR_TIMES_IN_THREEE_MIN = "heart_monitor_times_in_three_min";

    /**
     * Shares the heart_monitor_ prefix with KEY_HEART_MONITOR_TIMES_IN_THREEE_MIN and
     * KEY_HEART_OPEN_RETRY, but each is a separate entry.
     */
    public static final String KEY_HEART_MONITOR_STAT_RETRY = "heart_monitor_stat_retry";

    public static final String KEY_HEART_OPEN_RETRY = "heart_monitor_open_retry";
    /**
     * 首页tab回收控制 优化内存
     */
    public static final String KEY_HOME_TAB_RECYCLE = "hometabrecycle";

    /**
     * Stored separately from KEY_HOME_TAB_RECYCLE above, so the recycle switch and the recycle
     * type are independent values.
     */
    public static final String KEY_TAB_VIEW_RECYCLE_TYPE = "viewrecycletype";

    /**
     * 是否启用虚拟币体系
     */
    public static final String KEY_ENABLE_REVENUE_SDK = "revenuesdk_v3";

    /**
     * notify size
     */
    public static final String KEY_NOTIFY_SIZE = "notify_size";

    /**
     * game home crash
     */
    public static final String KEY_GAME_HOME_CRASH = "game_home_crash";

    /**
     * Integer codes for a login type choice, defined 1 to 8 and then 10, with 9 left undefined. A
     * stored value outside these has no named meaning here.
     */
    public static class GoogleLoginType {
        /**
         * 使用token，失败后使用authcode
         */
        public static final int USE_IDTOKEN_AND_AUTHCODE = 1;
        /**
         * 使用authcode后使用token
         */
        public static final int USE_AUTHCODE_AND_IDTOKEN = 2;
        /**
         * 只使用token
         */
        public static final int USE_JUST_IDTOKEN = 3;
        /**
         * 只是用authcode
         */
        public static final int USE_JUST_AUTHCODE = 4;
        /**
         *  token失败重试一次
         */
        public static final int USE_JUST_IDTOKEN_WITH_RETRY = 5;
        /**
         *  authcode失败重试一次
         */
        public static final int USE_JUST_AUTHCODE_WITH_RETRY = 6;
        /**
         * token失败使用后authcode，但是面板上只有token
         */
        public static final int USE_IDTOKEN_AND_AUTHCODE_CANSWITCH = 7;
        /**
         * 1和8一样，只是style不一样
         */
        public static final int USE_AUTHCODE_AND_IDTOKEN_CANSWITCH = 8;

        /**
         * 只用老的
         */
        public static final int USE_OLD_AUTHCODE = 10;
    }

    /**
     * Two integer codes for choosing how a proxy switch is judged: 1 means by ping, 2 means by
     * consecutive errors.
     */
    public static class ProxyJudgeType {
        /**
         * 使用ping来判断，如果ping不通切成备用代理
         */
        public static final int USE_PING = 1;
        /**
         * 使用连续的错误次数来判断，如果连续三次出错，切成备用代理
         */
        public static final int USE_ERROR_TIMES = 2;
    }

    /**
     * Cache for isNormalMetricSwitchOn: -1 means not computed, 1 on, 0 off.
     * onPerformanceConfigDataUpdated resets it to -1.
     */
    private static int sNormalMetricSwitch = -1;
    /**
     * Cache for isHttpMetricSwitchOn with the same -1, 1, 0 encoding, also reset by
     * onPerformanceConfigDataUpdated.
     */
    private static int sHttpMetricSwitchOn = -1;
    /**
     * Cache for isWsMetricSwitchOn with the same encoding, also reset by
     * onPerformanceConfigDataUpdated.
     */
    private static int sWsMetricSwitchOn = -1;
    /**
     * Cache for isHttpErrorCollectSwitchOn with the same encoding. onPerformanceConfigDataUpdated
     * does not reset it, so once set it keeps its value while the class stays loaded.
     */
    private static int sHttpErrorCollectSwitchOn = -1;

    /**
     * 统一开关控制
     * 用于替换所有性能监控开关
     */
    public static boolean isNormalMetricSwitchOn () {
        // Debuggable builds return true here without touching the cache when the env debug flag is
        // true or missing. The default true makes an absent flag count as debug.
        if (RuntimeContext.sIsDebuggable && SettingFlags.getBoolean(KEY_DEBUG_MODE_FROM_ENV, true)) {
            return true;
        }
        // A cached 0 or 1 is returned directly, so the percentage draw happens once and repeats
        // only after onPerformanceConfigDataUpdated sets the field back to -1.
        if (sNormalMetricSwitch != -1) {
            return sNormalMetricSwitch == 1;
        }
        if (RuntimeContext.sIsDebuggable && SettingFlags.getBoolean(KEY_DEBUG_MODE_FROM_ENV, true)) {
            sNormalMetricSwitch = System.currentTimeMillis() % 1000 < 500 ? 1 : 0;
            if (MLog.isLogLevelBlowInfo()){
                MLog.info("NormalMetric", "SwitchOn:%d", sNormalMetricSwitch);
            }
        } else if (sNormalMetricSwitch == -1) {
            // Draws through the three-key switchCommon and stores the boolean as 1 or 0, so later
            // calls skip the draw and the select-key removal.
            sNormalMetricSwitch = switchCommon(
                    KEY_NORMAL_METRIC_SWITCH, KEY_NORMAL_METRIC_PERCENT,
                    KEY_NORMAL_METRIC_PERCENT_SELECT) ? 1 : 0;
            if (MLog.isLogLevelBlowInfo()){
                MLog.info("NormalMetric", "SwitchOn:%d", sNormalMetricSwitch);
            }
        }
        // Reading the field again returns the value just stored, so the first call and later
        // cached calls give the same answer.
        return sNormalMetricSwitch == 1;
    }

    /**
     * The steps run in a fixed order: the debug shortcut, the low-end gate, the unified switch,
     * then the cached draw, and each earlier step can end the call with no draw made. Example: in
     * a non-debuggable build with the gate true, the unified switch off and a stored percent of
     * 1000, 1 is cached, and every later call returns true until the caches are reset.
     */
    public static boolean isHttpMetricSwitchOn() {
        // Same debug shortcut as isNormalMetricSwitchOn; it returns before any gate or draw, so
        // the cache stays -1 in this case.
        if (RuntimeContext.sIsDebuggable && SettingFlags.getBoolean(KEY_DEBUG_MODE_FROM_ENV, true)) {
            return true;
        }
        // A false from LowEndMachineOptUtil ends the check before any draw and leaves the cache at
        // -1, so a later true from that gate can still lead to a fresh draw.
        if (!LowEndMachineOptUtil.INSTANCE.getHttpMetricSwitch()) {
            return false;
        }
        // When the unified switch is on it covers HTTP metrics, so this returns false. The call
        // also makes the unified draw first if it has not yet happened, which fixes the order in
        // which the two select keys are removed.
        if (isNormalMetricSwitchOn()) {
            return false;
        }
        if (sHttpMetricSwitchOn == -1) {
            // The ternary applies to the whole OR, so a hit or a debuggable build gives 1.
            // Example: with a percent of 300 and a millisecond time ending in 742, the draw misses
            // and a non-debuggable build caches 0.
            sHttpMetricSwitchOn = switchCommon(
                    KEY_HTTP_METRIC_SWITCH, KEY_HTTP_METRIC_PERCENT,
                    KEY_HTTP_METRIC_PERCENT_SELECT) || RuntimeContext.sIsDebuggable ? 1 : 0;
            if (MLog.isLogLevelBlowInfo()){
                MLog.info("HttpMetric", "SwitchOn:%d", sHttpMetricSwitchOn);
            }
        }
        // isInGray is evaluated on every call and never cached, so a gray build reports true even
        // with a cached 0, but only after the gates above pass and the unified switch is off.
        return sHttpMetricSwitchOn == 1 || RuntimeContext.isInGray();
    }

    /**
     * Follows the HTTP metric order but leaves out the unified-switch check and uses the
     * percent-only draw, so it can be on at the same time as isNormalMetricSwitchOn.
     */
    public static boolean isHttpErrorCollectSwitchOn() {
        if (RuntimeContext.sIsDebuggable && SettingFlags.getBoolean(KEY_DEBUG_MODE_FROM_ENV, true)) {
            return true;
        }
        // Its own low-end gate. Returning here keeps the cache at -1, so no draw is recorded while
        // the gate is false.
        if (!LowEndMachineOptUtil.INSTANCE.getHttpErrorCollectSwitch()) {
            return false;
        }
        if (sHttpErrorCollectSwitchOn == -1) {
            // No master switch applies: the percent alone decides, with 200 when unset. Example: a
            // time ending in 150 hits and one ending in 600 misses, and a debuggable build stores
            // 1 either way.
            sHttpErrorCollectSwitchOn = switchCommon(
                    KEY_HTTP_ERROR_COLLECT_PERCENT, 200) || RuntimeContext.sIsDebuggable ? 1 : 0;
            if (MLog.isLogLevelBlowInfo()){
                MLog.info("HttpErrorCollect", "SwitchOn:%d", sHttpErrorCollectSwitchOn);
            }
        }
        // As in the HTTP metric switch, gray status is rechecked each call and can turn a cached 0
        // into true.
        return sHttpErrorCollectSwitchOn == 1 || RuntimeContext.isInGray();
    }

    /**
     * Same order as isHttpMetricSwitchOn, with its own low-end gate, cache field and three Ws
     * keys, so the HTTP and Ws results are drawn independently.
     */
    public static boolean isWsMetricSwitchOn() {
        if (RuntimeContext.sIsDebuggable && SettingFlags.getBoolean(KEY_DEBUG_MODE_FROM_ENV, true)) {
            return true;
        }
        if (!LowEndMachineOptUtil.INSTANCE.getWsMetricSwitch()) {
            return false;
        }
        // The unified switch suppresses Ws metrics just as it does HTTP metrics, and calling it
        // may trigger the unified draw first.
        if (isNormalMetricSwitchOn()) {
            return false;
        }
        if (sWsMetricSwitchOn == -1) {
            // Because the HTTP and Ws draws happen at different moments, their millisecond-based
            // results can differ even when both percents are equal.
            sWsMetricSwitchOn = switchCommon(
                    KEY_WS_METRIC_SWITCH, KEY_WS_METRIC_PERCENT,
                    KEY_WS_METRIC_PERCENT_SELECT) || RuntimeContext.sIsDebuggable ? 1 : 0;
            if (MLog.isLogLevelBlowInfo()){
                MLog.info("WsMetric", "SwitchOn:%d", sWsMetricSwitchOn);
            }
        }
        // Returns true for gray builds regardless of the cached draw, once the gates above have
        // passed.
        return sWsMetricSwitchOn == 1 || RuntimeContext.isInGray();
    }

    /**
     * Sets three caches back to -1 so each next call draws again from the values stored at that
     * time. The error-collect cache is not among them.
     */
    public static void onPerformanceConfigDataUpdated() {
        sWsMetricSwitchOn = -1;
        sHttpMetricSwitchOn = -1;
        sNormalMetricSwitch = -1;
    }

    /**
     * Three-key draw behind the sampled switches: the switch key gates it, the range key is
     * removed, and the percent key is compared per mille against the wall clock. The result is not
     * cached here; each caller stores it in its own field.
     */
    private static boolean switchCommon(final String switchKey, final String percentKey,
                                        final String rangeKey) {
        // An unset switch counts as true, so only an explicit false skips the draw and also the
        // range-key removal below.
        if (!SettingFlags.getBoolean(switchKey, true)) {
            return false;
        }
        // Removal happens on every computation that gets past the switch, before the percent is
        // read and regardless of whether the draw then hits.
        SettingFlags.removeKey(rangeKey);
        // Read only after the switch passes. Unlike the one-argument form, the default here is
        // fixed at 1000.
        final int percent = SettingFlags.getIntValue(percentKey, 1000);
        //若百分比是1000，全部命中，直接走后面逻辑
        if (percent >= 1000 ||  percent <= 0) {
            // A percent of 1000 or more, the default included, hits; 0 or less misses.
            return percent >= 1000;
        }
        //0~999 代表0.0%～99.9%
        int hitIndex = (int)(System.currentTimeMillis() % 1000);
        // hitIndex comes from the wall clock, 0 to 999. Example: a percent of 250 hits when the
        // time's last three digits are 000 to 249, and two calls in the same millisecond get the
        // same answer.
        return hitIndex < percent;
    }

    /**
     * Percent-only variant with a caller-supplied default and no master switch. It uses the same
     * range rule: 1000 or more hits, 0 or less misses.
     */
    private static boolean switchCommon( final String percentKey,int defaultValue) {
        // Unlike the three-key form, no key is removed and the caller supplies the default used
        // when the percent is unset.
        int percent = SettingFlags.getIntValue(percentKey, defaultValue);
        //若百分比是1000，全部命中，直接走后面逻辑
        if (percent >= 1000 ||  percent <= 0) {
            return percent >= 1000;
        }
        //0~999 代表0.0%～99.9%
        int hitIndex = (int)(System.currentTimeMillis() % 1000);
        // Same wall-clock comparison as above: with a default of 200, a time ending in 199 hits
        // and one ending in 200 misses.
        return hitIndex < percent;
    }


    /**
     * 是否可以用SVG图片
     *
     */
    public static boolean enableSvg() {
        // Both conditions must hold: KEY_CRASH_SVG must be true or unset, and the API level must
        // be above ICE_CREAM_SANDWICH_MR1, which is 15, so devices at 15 or lower always get false
        // here.
        return SettingFlags.getBoolean(KEY_CRASH_SVG, true) && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }


    /**
     * KEY_NOTIFY_TOAST_PRIORITY_SWITCH is declared further down the class. As a compile-time
     * constant its position does not affect this read.
     */
    public static boolean isNotifyToastPriorityEnable() {
        // The default here is false.
        return SettingFlags.getBoolean(KEY_NOTIFY_TOAST_PRIORITY_SWITCH, false);
    }

    /**
     * 保存图片质量
     */
    public static final String KEY_IMAGE_QUALITY_SWITCH = "image_quality_switch";


    /**
     * Its stored string starts with the same text as KEY_CDN_SWITCH's value, but it is a different
     * entry with its own value.
     */
    public static final String KEY_CDN_ERROR_RETRY_TIMES = "cdn_switch_err_times";


    /**
     * 本地预览使用压缩开关
     */
    public static final String KEY_HEIC_LOCAL_CONVER_SWITCH = "heic_local_conver_switch";

    /**
     * luban压缩文件夹下都不压
     */
    public static final String KEY_LUBAN_COMPRESS_IGNOREBY_SIZE = "luban_compress_ignoreby_size";

    /**
     * 业务压缩质量控制
     */
    public static final String KEY_COMPRESS_QUALITY = "compress_quality";

    /**
     * 是否上报所有文件信息,默认不上报
     */
    public static final String KEY_FILE_INFO_FULL_REPORT_RECORD = "file_info_full_report";

    /**
     * 是否定期巡检文件信息以及上报
     */
    public static final String KEY_FILE_INFO_INSPECT_REPORT = "file_info_inspect_report";

    /**
     * 是否定期巡检文件信息以及清理数据库中不存在的文件缓存信息
     */
    public static final String KEY_FILE_INFO_CLEAN = "file_info_clean";


    /**
     * 广告不使用多进程
     */
    public static final String KEY_AD_NOT_USE_MULTI_PROCESS = "adnotusemultiprocess";

    /**
     * The name lacks the KEY_ prefix even though the stored string starts with key_; lookups go
     * only by the string.
     */
    public static final String FOREGROUND_PUSH_FORBID_AB_VALUE = "key_foreground_push_forbid_ab_value";

    /**
     * 本地压缩的开关
     */
    public static final String KEY_LUBAN_COMPRESS_IGNOREBY_ABVALUE = "key_luban_compress_ignoreby";

    public static final String KEY_MEMORY_OPT_ABVALUE = "key_memory_opt_abvalue";

    /**
     * Stored apart from KEY_MEMORY_OPT_ABVALUE, though both strings share the _abvalue ending.
     */
    public static final String KEY_HIDE_NAV_BAR_ABVALUE = "key_hide_nav_bar_abvalue";

    /**
     * 游戏线程检查开关
     */
    public static final String KEY_GAME_ENABLE_THREAD_INSPECTOR = "keyGameThreadInspector";

    /**
     * 打开异步销毁过滤开关
     */
    public static final String KEY_ASYNC_DESTROY_SL_OBJECT = "keyAsyncDestroySlObject";

    /**
     * 打开异步写V8缓存开关
     */
    public static final String KEY_ASYNC_WRITE_V8_BYTECODE = "keyAsyncWriteV8Bytecode";

    /**
     * 是否在子线程进行sharedpreference initSharedPreference() 的DB操作
     */
    public static final String KEY_DB_IN_SUB_THREAD = "keyDbInSubThread";

    /**
     * 是否删除指定host域名的token
     */
    public static final String KEY_REMOVE_TOKEN_BY_HOST = "key_removetoken_by_host";

    /**
     * voice设置底部的返回用向下箭头
     */
    public static final String KEY_VOICE_BOTTOM_ADD = "key_voice_bottom_add";

    /**
     * 使用之前保存的wstoken
     */
    public static final String KEY_TOKEN_INVALID_PROTECT = "wsTokenProtectNew";

    /**
     * ws pingpong 间隔
     */
    public static final String KEY_WEBSOCKET_PING_INTERVAL = "ws_ping_interval";

    /**
     * ws 最大容忍忽略的pong消息
     */
    public static final String KEY_WEBSOCKET_PONG_LOST_TIMES = "ws_pong_lost_times";

    public static final String KEY_FILE_STORAGE_MIGRATE = "file_storage_migrate";

    /**
     * 根据预加载节点服务器返回的值判断
     */
    public static final String KEY_VIDEO_PRELOAD_ONLY_WIFI_SWITCH = "video_preload_only_wifi_switch";

    public static final String KEY_PROFILE_LABEL_TIPS = "key_profile_label_tips";

    /*用于webp转heif*/
    /**
     * 游戏图片heif转换开关
     */
    public static final String KEY_HEIF_GAME_SWITCH = "heif_game_switch";

    /**
     * UURL图片heif 转换开关
     */
    public static final String KEY_HEIF_UURL_SWITCH = "heif_uurl_switch";
    /**
     * 相册图片heif 转换开关
     */
    public static final String KEY_HEIF_ALBUM_SWITCH = "heif_album_switch";

    /**
     * 是否强制使用转码的图片
     */
    public static final String KEY_IMG_FORMAT_FORCE_USE = "img_format_force_use";
    /**
     * The four run-time entries that start here each have their own string, so writing today's
     * value leaves yesterday's and the last values as they were.
     */
    public static final String KEY_TODAY_FOREGROUND_RUN_TIME = "key_today_foreground_run_time";
    public static final String KEY_YESTERDAY_FOREGROUND_RUN_TIME = "key_yesterday_foreground_run_time";
    public static final String KEY_LAST_FOREGROUND_RUN_TIME = "key_last_foreground_run_time";
    public static final String KEY_LAST_FOREGROUND_TIME = "key_last_foreground_time";

    public static final String KEY_SHOW_GUEST_LOGIN_ENTRANCE = "key_show_guest_login_entrance";

    /**
     * KEY_IMAGE_MAX_HTTTP_TO_HTTPS_SUCESS_TIMES
     */
    public static final String KEY_IMAGE_MAX_HTTTP_TO_HTTPS_SUCESS_TIMES = "image_max_http_err_times";

    /**
     * GLSB走https标志
     */
    public static final String KEY_GLSB_USE_HTTPS = "glsb_https";
    /**
     * https TLSSocketFactory 和HostnameVerifier 开关
     */
     public static final String KEY_HTTPS_TRUST_ALLCERTS_SWITCH = "key_https_trust_switch";

     /**
      * 下载线程相关key
      */
     public static final String KEY_DOWNLOAD_THREAD_NUM_DEFAULT = "dl_thread_num_default";
     /**
      * One thread-count entry per network type follows, for 2G, 3G, 4G and Wi-Fi, beside the
      * default above. Each is independent, so setting one leaves the others and the default
      * unchanged.
      */
     public static final String KEY_DOWNLOAD_THREAD_NUM_2G = "dl_thread_num_2g";
     public static final String KEY_DOWNLOAD_THREAD_NUM_3G = "dl_thread_num_3g";
     public static final String KEY_DOWNLOAD_THREAD_NUM_4G = "dl_thread_num_4g";
     public static final String KEY_DOWNLOAD_THREAD_NUM_WIFI = "dl_thread_num_wifi";
     /**
      * A separate switch entry, stored apart from the per-network counts.
      */
     public static final String KEY_DOWNLOAD_THREAD_NUM_SWITCH = "dl_thread_switch";
     /**
      * 多线程下载开关
      */
     public static final String KEY_DOWNLOAD_MULTI_THREAD_SWITCH = "dl_multi_thread_switch";
     /**
      * 缓存buffer大小
      */
     public static final String KEY_DOWNLOAD_BUFFER_SIZE = "dl_buf_size";
     /**
      * 重写buffer大小
      */
     public static final String KEY_DOWNLOAD_SYNC_WRITE_BUFFER_SIZE = "dl_sync_buf_size";

    /**
     * 同一个房间内是否能同时存在语音和文字
     */
    public static final String KEY_VOICE_AND_TEXT_CHANNEL_COEXISTENCE = "keyvoiceandtextchannelExist";

    /**
     * hardware cpu name
     */
    public static final String KEY_HARDWARE_CPU_NAME = "key_hardware_cpu_name";

    /**
     * Pairs with KEY_HARDWARE_CPU_MAX_FREQ: the minimum and maximum are two entries, next to the
     * CPU name entry.
     */
    public static final String KEY_HARDWARE_CPU_MIN_FREQ = "key_hardware_cpu_min_freq";

    public static final String KEY_HARDWARE_CPU_MAX_FREQ = "key_hardware_cpu_max_freq";

    public static final String KEY_WEB_GAME_PATH_SWITCH = "key_web_game_path_switch";

    /**
     * 是否使用source来监听页面
     */
    public static final String KEY_USE_SOURCE_WATCH = "key_use_source_watch";

    /**
     * 是否使用透明导航栏开关
     */
    public static final String KEY_TRANSLUCENT_BAR_SWITCH = "key_translucent_bar_switch";

    /**
     * 是否延迟初始化fb广告
     */
    public static final String KEY_DISABLE_FB_AD_INIT_DELAY = "key_disable_fb_ad_init_delay";


    /**
     * 透明导航栏系统黑名单
     */
    public static final String KEY_IS_TRANSLUCENT_BAR_BLACK_DEVICE = "key_is_translucent_bar_black_device";

    /**
     * 是否支持videoView播放protocol://cover类型
     */
    public static final String KEY_VIDEO_COVER_SUPPORT_BLACK_DEVICE = "key_video_cover_support_black_device";


    /**
     * 是否真的使用延迟初始化fb广告
     */
    public static final String KEY_DISABLE_FB_AD_INIT_USE = "key_disable_fb_ad_init_use";

    /**
     * 关闭webview context replace
     */
    public static final String KEY_DISABLE_WEBVIEW_REPLACE_CONTEXT = "disable_webview_replace_context";

    /**
     * 关闭webview ativity context inflate
     */
    public static final String KEY_DISABLE_WEBVIEW_INFLATER_CONTEXT = "disable_webview_inflater_context";


    /**
     * 视频protocol://cover协议支持
     */
    public static final String KEY_ENABLE_VIDEO_COVER_SUPPORT = "key_enable_video_cover_support";

    /**
     * A separate entry from KEY_TRANSLUCENT_BAR_SWITCH; this string adds env_setting, so each
     * value is read on its own.
     */
    public static final String KEY_TRANSLUCENT_SWITCH_ENV_SETTING = "key_translucent_switch_env_setting";

    /**
     * push sdk 扩展上报开关
     */
    public static final String KEY_PUSH_SDK_EXT_REPORT_SWITCH = "key_push_sdk_ext_report_switch";
    /**
     *是否限制游戏窗口创建
     */
    public static final String KEY_GAME_EXIT_NO_MEM_SWITCH = "key_game_exit_no_mem_switch";

    /**
     * 低端机，非wifi走h.264
     */
    public static final String KEY_LOW_PHONE_VIDEO_H264_SWITCH = "key_low_phone_video_h264_switch";

    public static final String KEY_VIDEO_RATE_MAP = "key_video_rate_map";

    public static final String KEY_MULTI_VIDEO_CLOSE_VIDEO_TIP = "key_multi_video_close_video_tip";

    public static final String KEY_VIDEO_DOWNLOAD_INCREMENT_TIME = "key_video_dl_increment_time";

    public static final String KEY_VIDEO_PRE_UPLOAD = "key_video_pre_upload";

    /**
     * The exit channel name, mode and per-type modes are separate entries, so each can be saved
     * without overwriting the others.
     */
    public static final String KEY_EXIT_CHANNEL_NAME = "key_exit_channel_name";
    public static final String KEY_EXIT_CHANNEL_MODE = "key_exit_channel_mode";
    public static final String KEY_EXIT_CHANNEL_RADIO_VIDEO_MODE = "key_exit_channel_radio_video_mode";
    public static final String KEY_EXIT_CHANNEL_GAME_MODE = "key_exit_channel_game_mode";
    public static final String KEY_FIRST_ENTER_NEW_PARTY_PAGE = "key_first_enter_new_party_page";

    /**
     * The group variants repeat the exit channel pattern with group_ in the string, so they never
     * collide with the entries above.
     */
    public static final String KEY_EXIT_GROUP_CHANNEL_NAME = "key_exit_group_channel_name";
    public static final String KEY_EXIT_GROUP_CHANNEL_MODE = "key_exit_group_channel_mode";
    public static final String KEY_EXIT_GROUP_CHANNEL_RADIO_VIDEO_MODE = "key_exit_group_channel_radio_video_mode";

    public static final String KEY_EXIT_ENTER_ROOM_MODE = "key_exit_enter_room_mode";

    /**
     * 自定义线程池开关
     */
    public static final String KEY_USE_EXECUTOR = "keyUseExecutorNew2";

    /**
     * sharedpreferences 监控开关
     */
    public static final String KEY_SHAREDPREFERENCES_MONITOR = "keysharepref_monitor";

    /**
     * 内存优化，预留内存不足时将内存详情回调给业务
     */
    public static final String KEY_MEMORY_MONITOR_THRESHOLD = "key_memory_monitor_threshold";
    public static final String KEY_MEMORY_MONITOR_FREQUENCY = "key_memory_monitor_frequency";
    /**
     * Stored beside KEY_MEMORY_MONITOR_THRESHOLD and KEY_MEMORY_MONITOR_FREQUENCY as its own
     * entry.
     */
    public static final String KEY_MEMORY_MONITOR_SWITCH = "key_memory_monitor_switch";
    /**
     * fb login 使用webview登录
     */
    public static final String KEY_ONLY_USE_WEBVIEW_LOGIN_FOR_FB = "key_fb_login_webview";

    /**
     * SVGA 内存优化开关
     */
    public static final String KEY_SVGA_MEMORY_OPT_SWITCH = "key_svga_memory_opt_switch";

    /**
     * 透明动画统计
     */
    public static final String KEY_ALPHA_VIDEO_COUNT = "key_alpha_video_count";

    /**
     * 透明动画crash统计
     */
    public static final String KEY_ALPHA_VIDEO_CRASH_COUNT = "key_alpha_video_crash_count";

    /**
     * 透明动画过滤
     */
    public static final String KEY_ALPHA_VIDEO_SAMPLE_FILTER = "key_alpha_video_sample_filter";

    public static final String KEY_NET_OPEN_THREAD_OPT = "keynetopenthreadopt";

    public static final String KEY_THREAD_PRIORITY_ADJUST = "threadPriorityAdjust";

    /**
     * The stored string ends in _new, which the name lacks, so only values saved under that exact
     * string are read through this constant.
     */
    public static final String KEY_THREAD_POOL_TYPE = "thread_pool_type_new";

    public static final String KEY_THREAD_POOL_ALL_USE_SCHEDULED_POOL = "thread_pool_all_use_scheduled";

    public static final String KEY_THREAD_DELAY_USE_MAIN_THREAD = "delayusemainthread";

    public static final String KEY_THREAD_MAX_THREAD_NUM = "maxthreadnum";

    /**
     * Separate from KEY_THREAD_MAX_THREAD_NUM; the _lowphone suffix makes its own entry, and both
     * values can be held at once.
     */
    public static final String KEY_THREAD_MAX_THREAD_BY_LOW_PHONE = "maxthreadnum_lowphone";

    public static final String KEY_THREAD_BLOCKINGQUEUE_OPT = "thread_blockingqueueopt";

    public static final String KEY_WINDOW_INVISIBLE_OPT = "window_invisible_opt";
    /**
     * The stored string ends in 2, which the name does not show.
     */
    public static final String KEY_PAGEVIEW_RECOVERY_OPT = "pageview_recovery_opt2";

    /**
     * gift check md5
     */
    public static final String KEY_GIFT_CHECK_MD5 = "gift_res_check_md5";

    /**
     * 心跳上报开关
     */
    public static final String KEY_KEEP_ALIVE_REPORT_SWITCH = "keep_alive_report_switch";

    /**
     * The stored string shares no words with the constant name, so searches by value must use
     * homepagepreload_opt.
     */
    public static final String KEY_LOGIN_FINISH_AFTER_PRELOADHOMEPAGE = "homepagepreload_opt";
    /**
     * 多应用账号，重启后是否自动重新登录，默认是
     */
    public static final String KEY_MULTI_APP_ACCOUNT_AUTO_RELOGIN = "key_multi_app_account_auto_relogin";


    //////////////////////////////
    // 以下为非settings.xml中的key，适用于各种标记项，暂未区分各项目，尽量节省空间
    //////////////////////////////
    /**
     * for test, last mark upgrade apk's version
     */
    public static final String FLAG_MARK_UPGRADE_VERSION = "key_mark_upgrade_version";
    /**
     * for test, last mark upgrade apk's time
     */
    public static final String FLAG_MARK_UPGRADE_VERSION_TIME = "key_mark_upgrade_version_time";
    /**
     * for test, last mark upgrade check upgrade times
     */
    public static final String FLAG_MARK_UPGRADE_VERSION_CHECK_TIMES = "key_mark_upgrade_version_check_times";

    /**
     * for install hago app , check upgrade result
     */
    public static final String FLAG_CUR_UPGRADE_VERSION = "key_upgrade_version";
    /**
     * Stored beside FLAG_CUR_UPGRADE_VERSION as a separate entry, so the version and the file name
     * are written independently.
     */
    public static final String FLAG_CUR_UPGRADE_FILENAME = "key_upgrade_filename";

    /**
     * 是否允许更新
     */
    public static final String FLAG_ENABLE_UPGRADE = "enable_upgrade";

    /**
     * Named without a KEY_ or FLAG_ prefix, but it is a lookup string like the rest.
     */
    public static final String CDN_USE_QUIC = "cdn_use_quic";
    /**
     * app install times, 使用APP安装时间戳的秒数除1000, 替换GUID
     */
    public static final String KEY_INSTALL_TIME = "install_time";
    // 首次启动时间
    public static final String KEY_FIRST_INSTALL_TIME  = "key_first_install_time";

    /**
     * 账号申诉，提交申述后，结果回调中信息丢失，本地缓存最后一个注销结果id，用于信息不全时提示用户
     */
    public static final String FLAG_APPEAL_RESULT_ID = "flag_appeal_result_id";

    /**
     * 是否关闭极光，不调用其集成逻辑
     */
    public static final String FLAG_CLOSE_JIGUANG = "flag_close_jiguang";
    /**
     * 网络监听是否使用继续receiver
     */
    public static final String FLAG_XIAOMI_NET_RECEIVER = "flag_xm_net_receiver";

    /**
     * 长连和channel-ws是否合并开关
     */
    public static final String KEY_WS_HTTP_MERGE = "ws_http_merge";
    /**
     * OKhttp 线程池替换
     */
    public static final String KEY_OKHTTP_THREAD_POOL_REPLACE = "key_okhttp_thread_pool_replace";

    /**
     * 可靠广播
     */
    public static final String KEY_RELIABLE_BROADCAST = "reliable_broadcast";

    /**
     * 客户端预下载游戏开关
     */
    public static final String KEY_GAME_PREDOWNLOAD_SWITCH = "game_predownload_switch";


    /**
     *压缩包assets文件使用索引表开关
     */
    public static final String KEY_ASSET_FILE_INDEX_ENABLE = "asset_index_enable_switch";

    /**
     * 压缩包assets 索引建表传递开关,关闭时使用 assetsFileCache传递
     */
    public static final String KEY_ASSET_INDEX_LIST_CACHE = "asset_index_list_cache_switch";


    /**
     * 本地push点击统计，记录天数
     */
    public static final String PUSH_CLICK_DAY = "key_push_click_data";
    /**
     * 本地push点击统计，记录连续天数的未点击的push
     */
    public static final String PUSH_NO_CLICK_DAY_COUNT = "key_continuous_push_show_not_click_day_count";

    /**
     * 记录上次显示push的天数
     */
    public static final String PUSH_LAST_SHOW_DAY = "key_push_last_show_day";

    /**
     *记录上次启动的北京日期
     */
    public static final String PREVIOUS_START_DATE = "previous_start_date";

    /**
     * 最近一个月用户每天是否点击过push
     */
    public static final String KEY_PUSH_CONTINUOUS_DAY_LIST = "key_push_continuous_day_list";

    /**
     * Web cdn拦截开关
     */
    public static final String KEY_WEB_CDN_INTERCEPT_SWITCH = "web_cdn_intercept_switch";

    /**
     * 未成功 重复次数
     */
    public static final String GRACE_ERROR_RETRY_TIMES = "grace_error_retry_times";
    /**
     * 支持重发请求能力
     */
    public static final String GRACE_ENABLE_RETRY = "grace_enable_retry";
    /**
     * 开启 tls 1.3 支持
     */
    public static final String GRACE_ENABLE_TLS_1_3 = "grace_enable_tls_1_3";

    /**
     * Five trace-related entries follow, each with its own key_ string and each read on its own.
     */
    public static final String KEY_MATRIX_ENABLE = "key_matrix_enable";
    public static final String KEY_TRACE_ENABLE = "key_trace_enable";
    public static final String KEY_FPS_ENABLE = "key_fps_enable";
    /**
     * The stored string is key_method_threshold, which drops part of the constant name, so
     * searches by value must use that form.
     */
    public static final String KEY_TRACE_EVIL_METHOD_THRESHOLD = "key_method_threshold";
    /**
     * The stored string is key_block_report_file_size, which differs from the constant name.
     */
    public static final String KEY_TRACE_REPORT_FILE_SIZE = "key_block_report_file_size";

    public static final String KEY_ENABLE_SHOW_GOOGLE_SERVICE_AVAILABLE = "key_gp_service_dialog_show_enable";

    /**
     * 顶通优先级开关
     */
    public static final String KEY_NOTIFY_TOAST_PRIORITY_SWITCH = "float_notify_toast_priority_switch";

    public static final String KEY_LIVE_LOADING_TS = "live_loading_ts";
    /**
     * 换台预加载开关
     */
    public static final String KEY_PRELOAD_SWITCH = "preload_switch";

    /**
     * The stored string ends in 1, which the name does not show.
     */
    public static final String KEY_CDN_MULTI_INSTANCE = "cdn_multi_instance1";

    /**
     * look-in-chat 自动回收内存
     */
    public static final String KEY_AUTO_RECYCLE_SVGA = "key_auto_recycle_svga";

    /**
     * 日志 打印sname 过滤
     */
    public static final String KEY_DUBUG_SNAME_FILTER="key_sname_filter";
    /**这个不要随便改，后台要用
     *上报通话 延迟和hago web结合
     */
    public static final String KEY_SPLIT_RPC_SET="split_rpc_set";

    /**
     * 是否开启多人聊天美颜能力
     */
     public static final String KEY_ENABLE_MULTI_VIDEO_BASE_BEAUTY = "enable_multi_video_base_beauty";
}
