package com.zennolix.networkOperations;

import app.prefs.UserPreferences;

import android.app.Activity;
import android.content.Context;

import com.zennolix.common.ESchoolApp;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends one request at a time to the school API and reports it to a ResultCallback. Each caller
 * builds a new client per request. With an Activity the callbacks run on its UI thread; without
 * one they run on the OkHttp worker thread.
 */
public class ApiClient {

    /**
     * APP1 is the school API under baseUrl; TINYURL is an absolute third-party URL.
     */
    public enum RequestTarget { APP1, TINYURL }

    /**
     * Receives the exception behind a failure, on the worker thread, before onFailure.
     */
    public interface ErrorListener {
        void onError(Throwable t);
    }

    /**
     * Prefix of every APP1 URL, ending in "/". ESchoolApp.onCreate sets it from R.string.base_url.
     */
    public static String baseUrl = "";

    /**
     * One client for the whole process, so every request shares its connection pool.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .build();

    private final Activity activity;
    private final ResultCallback callback;
    private ErrorListener errorListener;
    private volatile boolean ignoreResponse;
    private volatile boolean cancelled;
    private Call call;

    /**
     * Callbacks are posted to the activity's UI thread.
     */
    public ApiClient(Activity activity, ResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * For services and background work: there is no Activity, so callbacks run on the worker
     * thread whatever noActivity says.
     */
    public ApiClient(ResultCallback callback, boolean noActivity) {
        this.activity = null;
        this.callback = callback;
    }

    /**
     * Sends the request asynchronously. APP1 goes to baseUrl + path with the school code in the
     * "X-School" header; TINYURL goes to path as given, without that header. isGet sends a GET
     * (parameters are already in path); otherwise body is POSTed, an empty form when null. A URL
     * that cannot be parsed is reported as a failure.
     */
    public void sendRequest(String path, String schoolCode, RequestBody body, boolean isGet, RequestTarget target) {
        Request request;
        try {
            Request.Builder builder = new Request.Builder();
            if (target == RequestTarget.TINYURL) {
                builder.url(path == null ? "" : path);
            } else {
                builder.url(baseUrl + path);
                builder.header("X-School", schoolCode == null ? "" : schoolCode);
            }
            if (isGet) {
                builder.get();
            } else {
                builder.post(body == null ? new FormBody.Builder().build() : body);
            }
            request = builder.build();
        } catch (IllegalArgumentException e) {
            deliver(null, e);
            return;
        }

        call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliver(null, e);
            }

            @Override
            public void onResponse(Call c, Response response) {
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful()) {
                        deliver(null, new IOException("HTTP " + response.code() + " for " + c.request().url()));
                        return;
                    }
                    deliver(responseBody == null ? "" : responseBody.string(), null);
                } catch (IOException e) {
                    deliver(null, e);
                }
            }
        });
    }

    /**
     * Cancels the request in flight. From then on this client fires no callback, even for a
     * response that has already arrived.
     */
    public void cancelRequest() {
        cancelled = true;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * With true, the request is still sent but no callback fires. Must be called before
     * sendRequest.
     */
    public void setIgnoreResponse(boolean ignore) {
        ignoreResponse = ignore;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Adds device_id, device_token, device_type ("android"), app_version and version_code to the
     * builder. Call it before build().
     */
    public static void addDeviceParams(Context context, FormBody.Builder builder, UserPreferences prefs) {
        builder.add("device_id", String.valueOf(prefs.getDeviceId()));
        builder.add("device_token", String.valueOf(prefs.getDeviceToken()));
        builder.add("device_type", "android");
        builder.add("app_version", ESchoolApp.getAppVersionName(context));
        builder.add("version_code", String.valueOf(ESchoolApp.getAppVersionCode(context)));
    }

    private boolean isSilent() {
        return cancelled || ignoreResponse;
    }

    /**
     * Reports one finished request: onSuccess(text) when error is null, otherwise the error
     * listener and onFailure; then onFinished. Nothing fires once the client is silent.
     */
    private void deliver(final String text, final Throwable error) {
        if (isSilent()) {
            return;
        }
        if (error != null && errorListener != null) {
            errorListener.onError(error);
        }
        Runnable report = new Runnable() {
            @Override
            public void run() {
                if (isSilent() || callback == null) {
                    return;
                }
                if (error == null) {
                    callback.onSuccess(text);
                } else {
                    callback.onFailure();
                }
                callback.onFinished();
            }
        };
        if (activity != null) {
            activity.runOnUiThread(report);
        } else {
            report.run();
        }
    }
}
