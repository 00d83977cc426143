/*
 * Builds a single Retrofit REST proxy for the middleware URL on first use and returns that same
 * instance to every later caller. Each request sent through it carries a client-version header,
 * the device's ANDROID_ID and, once known, an auth string. The interface methods each post one
 * form field holding a JSON submission and report results through asynchronous callbacks.
 */
package org.quaralix.financial40.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import java.util.List;

import org.json.JSONObject;
import org.quaralix.financial40.R;
import org.quaralix.financial40.models.Fin40StoryPreview;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class RetrofitApis {
    public static fin40Apis getFin40Apis(Context context, String auth) {
        // The device ID is read on every call, but only the first call's value reaches the
        // interceptor, since later calls reuse the cached proxy.
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The auth string is stored only while none is set, so a different auth passed later is
        // ignored. The interceptor reads it on each request, so a proxy built before any auth
        // starts sending it once it is stored.
        if (authStr == null && auth != null) authStr = auth;
        if (fin40 == null) {
            RestAdapter.Builder restBuilder = new RestAdapter.Builder()
                    .setEndpoint(context.getString(R.string.url_middleware))
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            request.addHeader("X-Fin40-Client-Version", "Android:1.3.5");
                            request.addHeader("X-Fin40-Device-ID", deviceId);
                            if (authStr != null)
                                request.addHeader("X-Fin40-Auth", authStr);
                        }
                    });

            // Debuggable builds log full request and response details.
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                restBuilder.setLogLevel(RestAdapter.LogLevel.FULL);

            RestAdapter restAdapter = restBuilder.build();

            fin40 = restAdapter.create(fin40Apis.class);
        }
        return fin40;
    }

    public interface fin40Apis {
        @FormUrlEncoded
        @POST("/search")
        void search(@Field("submission") JSONObject submission, Callback<List<Fin40StoryPreview>> cb);

        @FormUrlEncoded
        @POST("/like")
        void like(@Field("submission") JSONObject submission, Callback<Response> cb);

        @FormUrlEncoded
        @POST("/comment")
        void comment(@Field("submission") JSONObject submission, Callback<Response> cb);

        @FormUrlEncoded
        @POST("/share")
        void share(@Field("submission") JSONObject submission, Callback<Response> cb);

        @FormUrlEncoded
        @POST("/report")
        void report(@Field("submission") JSONObject submission, Callback<Response> cb);
    }

    private static String authStr = null;

    private static fin40Apis fin40 = null;
}
