/*
 * Sends three blocking GET requests to the widget API. Each builds its own OkHttp client with 60 s
 * timeouts and retry on connection failure, and puts the token and any other parameters in the
 * query string. A successful body is parsed into ResponseData with Gson, and the outcome is posted
 * to the main thread. The calling thread waits for the response, so callers run these off the main
 * thread; a non-2xx status, an empty body or unparsable JSON reaches onSuccess with null. An
 * exception while executing the call or reading its body reaches onError.
 */
package io.dcloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetWork {

    // The API's base URL: the system property widget.api.url, else the production address.
    private static  String httpUrl = System.getProperty("widget.api.url", "https://api.widget.example/apiv1/");

    /**
     * Fetches the data for the rate tab, the first request that loadRateData makes.
     */
    public static void getJsdata(Context mContext, String token , OnRequestResultListener listener){

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(60, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(60, TimeUnit.SECONDS)//设置写的超时时间
                .retryOnConnectionFailure(true) //连接失败时重试
                .build();


        RequestBody body1 = new FormBody.Builder()
                .add("token", token)
                .build();

        // The token is appended to the URL as it stands; the request is a plain GET.
        Request request = new Request.Builder()
                .url(httpUrl+"user/jsdata_get_2"+"?token="+token)
                .get()
                .build();

        //用同步的方式
        // The response is closed whatever its status, which frees its connection.
        try (Response response = okHttpClient.newCall(request).execute()) {
            // A failed status becomes "" instead of an exception, so it ends at onSuccess(null);
            // string() reads the whole body, which can be read only once.
            final String responseData = response.isSuccessful() && response.body() != null
                    ? response.body().string() : "";

            // 使用Gson解析JSON响应
            ResponseData parsedData;
            // Parsing only runs on a non-empty body, and a Gson failure is turned into null
            // instead of being passed to onError.
            if (!responseData.isEmpty()) {
                try {
                    Gson gson = new Gson();
                    parsedData = gson.fromJson(responseData, ResponseData.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    parsedData = null;
                }
            } else {
                parsedData = null;
            }
            // A final copy is needed because parsedData is assigned in several branches and the
            // lambda can only capture a final value.
            final ResponseData result = parsedData;
            // 在主线程中回调结果
            new Handler(Looper.getMainLooper()).post(()-> {
                if (listener != null) {
                    listener.onSuccess(result);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // 在主线程中回调错误
            new Handler(Looper.getMainLooper()).post(()->{
                if (listener != null) {
                    listener.onError(e.getMessage());
                }
            });

        }
    }



    /**
     * from is the currency that loadRateData takes from TargetBean, for example giving
     * ".../index/exchangeRatio?from=USD&token=...".
     */
    public static void getexchangeRatio(Context mContext, String token,String from,OnRequestResultListener listener){

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(60, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(60, TimeUnit.SECONDS)//设置写的超时时间
                .retryOnConnectionFailure(true) //连接失败时重试
                .build();


        RequestBody body1 = new FormBody.Builder()
                .add("token", token)
                .build();

        // Unlike getJsdata, this request adds the currency ahead of the token.
        Request request = new Request.Builder()
                .url(httpUrl+"index/exchangeRatio"+"?from="+from+"&token="+token)
                .get()
                .build();

        //用同步的方式
        // The response is closed whatever its status, which frees its connection.
        try (Response response = okHttpClient.newCall(request).execute()) {
            final String responseData = response.isSuccessful() && response.body() != null
                    ? response.body().string() : "";

            // 使用Gson解析JSON响应
            ResponseData parsedData;
            if (!responseData.isEmpty()) {
                try {
                    Gson gson = new Gson();
                    parsedData = gson.fromJson(responseData, ResponseData.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    parsedData = null;
                }
            } else {
                parsedData = null;
            }
            final ResponseData result = parsedData;
            // 在主线程中回调结果
            new Handler(Looper.getMainLooper()).post(()-> {
                if (listener != null) {
                    listener.onSuccess(result);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // 在主线程中回调错误
            new Handler(Looper.getMainLooper()).post(()->{
                if (listener != null) {
                    listener.onError(e.getMessage());
                }
            });

        }
    }


    /**
     * Same steps as getJsdata, aimed at the information endpoint.
     */
    public static void getInformation(Context mContext, String token, OnRequestResultListener listener) {

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(60, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(60, TimeUnit.SECONDS)//设置写的超时时间
                .retryOnConnectionFailure(true) //连接失败时重试
                .build();


        RequestBody body1 = new FormBody.Builder()
                .add("token", token)
                .build();

        // The query is fixed to limit=5 and page=0, so only one page of five items can be
        // requested.
        Request request = new Request.Builder()
                .url(httpUrl + "index/information" + "?limit=" + 5 + "&page=" + 0 + "&token=" + token)
                .get()
                .build();

        //用同步的方式
        // The response is closed whatever its status, which frees its connection.
        try (Response response = okHttpClient.newCall(request).execute()) {
            final String responseData = response.isSuccessful() && response.body() != null
                    ? response.body().string() : "";

            // 使用Gson解析JSON响应
            ResponseData parsedData;
            if (!responseData.isEmpty()) {
                try {
                    Gson gson = new Gson();
                    parsedData = gson.fromJson(responseData, ResponseData.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    parsedData = null;
                }
            } else {
                parsedData = null;
            }
            final ResponseData result = parsedData;
            // 在主线程中回调结果
            new Handler(Looper.getMainLooper()).post(()-> {
                if (listener != null) {
                    // As in the other two methods, a null result here means a failed status, an
                    // empty body or JSON that did not parse.
                    listener.onSuccess(result);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // 在主线程中回调错误
            new Handler(Looper.getMainLooper()).post(()->{
                if (listener != null) {
                    listener.onError(e.getMessage());
                }
            });

        }
    }
}
