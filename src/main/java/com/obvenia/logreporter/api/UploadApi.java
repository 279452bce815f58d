/*
 * Declares three Retrofit POST endpoints under api/v1: one fetches an upload policy for a
 * described file, one reports the result of an upload, and one posts a log report. Each returns an
 * unexecuted Call whose body is wrapped in ResponseInfo.
 */
package com.obvenia.logreporter.api;

import com.obvenia.logreporter.model.FileInfo;
import com.obvenia.logreporter.model.NotifyUploadBody;
import com.obvenia.logreporter.model.NotifyUploadResponse;
import com.obvenia.logreporter.model.ReportInfoBody;
import com.obvenia.logreporter.model.ResponseInfo;
import com.obvenia.logreporter.model.UploadPolicy;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public interface UploadApi {
    @NotNull
    @POST("api/v1/fileStore/getSimpleFileUploadPolicy")
    Call<ResponseInfo<UploadPolicy>> getSimpleFileUploadPolicy(@Body @Nullable FileInfo body);

    /**
     * Entries of the headers map are sent as request headers together with the JSON body.
     */
    @NotNull
    @POST("api/v1/fileStore/notifyCstoreUploadResult")
    Call<ResponseInfo<NotifyUploadResponse>> notifyCStoreUploadResult(@HeaderMap @Nullable Map<String, String> headers, @Body @Nullable NotifyUploadBody body);

    /**
     * Unlike the other two endpoints, this one marks its body as non-null, and the server's answer
     * is read as a plain string.
     */
    @NotNull
    @POST("api/v1/log/report")
    Call<ResponseInfo<String>> report(@Body @NotNull ReportInfoBody body);
}
