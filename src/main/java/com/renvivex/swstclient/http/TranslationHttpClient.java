/*
 * Singleton that posts a list of translation keys with a locale through Retrofit and reports the
 * result to a TranslationCallback. Each request reads the server address from AppConfig again, so
 * a changed setting takes effect on the next call. Services are cached per address, and each has
 * its own OkHttp client with 10 second timeouts. Every path through the response handler ends in
 * onSuccess with a non-empty map or onError with a message. resetInstance empties the cache and
 * drops the singleton.
 */
package com.renvivex.swstclient.http;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.AppConfig;
import api.TranslationService;
import model.TranslationRequest;
import model.TranslationResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 翻译服务 HTTP Client（单例）
 * 
 * 使用 Retrofit 实现
 */
public class TranslationHttpClient {
    private static final String TAG = "TranslationHttpClient";
    /**
     * Used unless the translation server setting gives another address.
     */
    private static final String BASE_URL = "https://example.com";
    /**
     * Created lazily by getInstance and cleared by resetInstance, both under the class lock.
     */
    private static TranslationHttpClient instance;
    private static final int PORT = 8080;
    private static final int TIMEOUT_SECONDS = 10;

    /**
     * Keyed by the server address, one service for each.
     */
    private Map<String, TranslationService> serviceCache = new HashMap<>();

    private TranslationHttpClient() {
    }
    
    /**
     * 重置单例实例
     */
    public static synchronized void resetInstance() {
        // After a reset, the next getInstance builds a new client with an empty service cache.
        if (instance != null) {
            instance.clearCache();
            instance = null;
        }
    }

    /**
     * Synchronized on the instance so concurrent calls for the same address share one cached
     * service. A null or empty setting falls back to BASE_URL.
     */
    private synchronized TranslationService getService() {
        String baseUrl = AppConfig.getInstance().getTranslationServerUrl();
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = BASE_URL;
        }
        TranslationService service = serviceCache.get(baseUrl);
        if (service != null) {
            return service;
        }

        // Connect, read and write each time out after 10 seconds, and the failure reaches
        // onFailure.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
       .build();


        // Retrofit rejects an address it cannot parse as an HTTP URL with an
        // IllegalArgumentException, thrown from fetchTranslationsForLocale before any callback.
        Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build();

        service = retrofit.create(TranslationService.class);
        serviceCache.put(baseUrl, service);
        return service;
    }

    private String getLocale() {
        // Turns the Java locale form into a hyphenated tag: zh_CN becomes "zh-CN" and en_US
        // becomes "en-US".
        return Locale.getDefault().toString().replace('_', '-');
    }

    public static synchronized TranslationHttpClient getInstance() {
        if (instance == null) {
            instance = new TranslationHttpClient();
        }
        return instance;
    }

    public void clearCache() {
        // Cached services are discarded; the next getService rebuilds one for the current address.
        if (serviceCache != null) {
            serviceCache.clear();
        }
    }

    public interface TranslationCallback {
        void onSuccess(Map<String, String> translations);
        void onError(String error);
    }

    /**
     * 获取翻译数据
     * @param keys 需要翻译的key列表
     * @param callback 回调
     */
    public void fetchTranslations(List<String> keys, TranslationCallback callback) {
        // A null locale makes the request use the system locale.
        fetchTranslationsForLocale(keys, null, callback);
    }

    /**
     * 获取翻译数据
     * @param keys 需要翻译的key列表
     * @param locale locale格式，如 "zh-CN", "en-US"。如果为空，自动从系统获取
     * @param callback 回调
     */
    public void fetchTranslationsForLocale(List<String> keys, String locale, TranslationCallback callback) {
        // Empty input reports an error synchronously and sends no request. A null callback is
        // allowed throughout.
        if (keys == null || keys.isEmpty()) {
            XLog.warn(TAG, "Translation keys are null or empty");
            if (callback != null) callback.onError("Translation keys are null or empty");
            return;
        }

        if (locale == null || locale.isEmpty()) {
            locale = getLocale();
        }
        XLog.debug(TAG, "Fetching translations: keys=" + keys + ", locale=" + locale);

        TranslationRequest req = new TranslationRequest(keys, locale);
        Call<TranslationResponse> call = getService().translate(req);

        // Asynchronous: on Android, Retrofit's default executor delivers onResponse and onFailure
        // on the main thread.
        call.enqueue(new Callback<TranslationResponse>() {
            @Override
            public void onResponse(Call<TranslationResponse> call, Response<TranslationResponse> response) {
                // Non-2xx statuses end here, for example "HTTP error: 404".
                if (!response.isSuccessful()) {
                    String error = "HTTP error: " + response.code();
                    XLog.warn(TAG, error);
                    if (callback != null) callback.onError(error);
                    return;
                }

                TranslationResponse body = response.body();
                if (body == null) {
                    XLog.warn(TAG, "Response body is null");
                    if (callback != null) callback.onError("Response body is null");
                    return;
                }

                if (body.isSuccess()) {
                    Map<String, String> translations = body.getTranslations();
                    // A success flag with a null or empty map is still reported as an error.
                    if (translations != null && !translations.isEmpty()) {
                        XLog.debug(TAG, "Translations fetched successfully: " + translations.size() + " items");
                        if (callback != null) callback.onSuccess(translations);
                    } else {
                        XLog.warn(TAG, "No translations in response");
                        if (callback != null) callback.onError("No translations in response");
                    }
                } else {
                    String error = body.getError();
                    // An empty or missing server message becomes "Unknown error".
                    if (error == null || error.isEmpty()) error = "Unknown error";
                    XLog.warn(TAG, "Translation API returned error: " + error);
                    if (callback != null) callback.onError(error);
                }
            }

            @Override
            public void onFailure(Call<TranslationResponse> call, Throwable t) {
                XLog.warnWithThrowable(TAG, "Network request failed", t);
                // Covers connection failures, timeouts and body conversion errors, all prefixed
                // with "Network error: ".
                if (callback != null) callback.onError("Network error: " + t.getMessage());
            }
        });
    }
}
