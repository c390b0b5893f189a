/*
 * Runs once per process as the Android Application. It records a static instance, then sets up the
 * Retrofit ApiService for the environment-selected gateway, JPush, Bugly crash reporting, Aliyun
 * OSS and the OkGo HTTP client, in that order. Other code reaches these through the static
 * getInstance and getApiService, which return null until onCreate has set them. MultiDex is
 * installed in attachBaseContext, before onCreate runs.
 */
package com.calnofen.evaluationcloud;

import android.app.Application;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.calnofen.evaluationcloud.api.ApiService;
import com.elrorio.framework.http.HttpClient;
import com.elrorio.framework.http.config.HttpConfig;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.cookie.store.MemoryCookieStore;
import com.lzy.okgo.interceptor.HttpLoggingInterceptor;
import com.lzy.okgo.model.HttpHeaders;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class TheApplication extends Application {
    public static int environment = 2;//0测试环境，1预演环境，2生产环境
    public static ApiService apiService;
    private static TheApplication instance;
    OSS oss;
    /**
     * OSS region endpoint passed to OSSClient in initOss.
     */
    String endpoint = "http://oss-cn-beijing.aliyuncs.com";
    private String registrationId = "";
    private String ACTION_WECHATPAY = "WECHATPAYOK_APPLY";

    @Override
    public void onCreate() {
        super.onCreate();


        // Set first so later init steps and any static getInstance caller see a non-null
        // application.
        instance = this;
        initHttpConfig();
        initJpush();

        initBugly();
        initOss();
        initOkGo();

    }

    public String getACTION_WECHATPAY() {
        return ACTION_WECHATPAY;
    }

    public void setACTION_WECHATPAY(String ACTION_WECHATPAY) {
        this.ACTION_WECHATPAY = ACTION_WECHATPAY;
    }



    private void initHttpConfig() {
        // environment picks the gateway: 0 and 1 keep the test gateway, 2 switches to the HTTPS
        // production gateway, and any other value also keeps the test default.
        String baseUrl = "http://test.app.example:8066/gateway/";
        if (environment == 0)
            baseUrl = "http://test.app.example:8066/gateway/";
        else if (environment == 1)
            baseUrl = "http://test.app.example:8066/gateway/";
        else if (environment == 2)
            baseUrl = "https://api.app.example/gateway/";
        // HTTP response cache in the app cache directory, capped at 1024 * 1024 * 10 = 10,485,760
        // bytes.
        Cache cache = new Cache(new File(getCacheDir(), "httpCache"), 1024 * 1024 * 10);
        apiService = HttpClient.getInstance(new HttpConfig().setContext(this)
                .setHttpCache(cache)
                .setTimeout(20000)
                .setBaseUrl(baseUrl)
                .setUrlHeadreTag("url_name")).getRetrofit().create(ApiService.class);
    }

    public static ApiService getApiService() {
        // Null until initHttpConfig has run in onCreate.
        if (apiService == null)
            return null;
        return apiService;
    }

    public String getRegistrationId() {
        // Fetched lazily from JPush and cached; if JPush has no ID yet it returns empty, and the
        // lookup repeats on the next call.
        if (TextUtils.isEmpty(registrationId))
            registrationId = JPushInterface.getRegistrationID(this);
        return registrationId;


    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public void initJpush() {
        // 调试模式, 默认不开调试模式. 该接口必须在init之前调.
        JPushInterface.setDebugMode(true);
        // 初始化sdk
        JPushInterface.init(this);
        // 显示在通知栏的最新信息条数
        JPushInterface.setLatestNotificationNumber(this, 5);
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate so classes from secondary dex files can load during the init steps.
        MultiDex.install(this);

    }

    public void initOss() {
        // The provider fetches temporary STS credentials from this gateway endpoint, so OSS calls
        // depend on it being reachable.
        OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider("https://api.app.example/gateway/student/file/sts");

        oss = new OSSClient(getApplicationContext(), endpoint, credentialProvider);
        OSSLog.enableLog();
    }

    public OSS getOss() {

        return oss;
    }


    //汉字
    InputFilter nameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // matches() needs the whole inserted text to be one character in this CJK range, so
            // typing one such character is accepted, while letters, digits or multi-character
            // pastes return empty and are dropped.
            Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
            Matcher m = p.matcher(source.toString());
            if (!m.matches()) return "";
            return null;
        }
    };

    private void initBugly() {
        // 获取当前包名
        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        // 获取当前进程名
        String processName = getProcessName(android.os.Process.myPid());
        // 设置是否为上报进程
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // Uploads reports only from the main process, whose name equals the package name; if the
        // name cannot be read, the process uploads anyway.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        // 初始化Bugly
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);
    }



    //OKGO的初始化
    private void initOkGo() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("OkGo");

        // Logs full request and response bodies at INFO level.
        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY);
        loggingInterceptor.setColorLevel(Level.INFO);
        builder.addInterceptor(loggingInterceptor);

        //超时时间设置，60秒
        builder.readTimeout(60000, TimeUnit.MILLISECONDS);      //全局的读取超时时间
        builder.writeTimeout(60000, TimeUnit.MILLISECONDS);     //全局的写入超时时间
        builder.connectTimeout(60000, TimeUnit.MILLISECONDS);


        builder.cookieJar(new CookieJarImpl(new MemoryCookieStore()));            //使用内存保持cookie，app退出后，cookie消失


        HttpHeaders headers = new HttpHeaders();

        // Returns a cached response first and then requests fresh data; cache time -1 is OkGo's
        // never-expire value, failed calls are retried up to 3 times, and headers is empty, so no
        // common headers are added.
        OkGo.getInstance().init(this)                           //必须调用初始化
                .setOkHttpClient(builder.build())
                .setCacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST)               //全局统一缓存模式
                .setCacheTime(-1)           //全局统一缓存时间
                .setRetryCount(3)                               //全局统一超时重连次数
                .addCommonHeaders(headers);                     //全局公共头

    }


    public static TheApplication getInstance() {
        return instance;
    }

    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // cmdline holds NUL-separated arguments, so the first line is the process name plus
            // trailing NULs, which trim removes because they sort below space.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            // Any failure falls through to return null, which initBugly treats as an upload
            // process.
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }


}
