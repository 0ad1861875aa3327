/*
 * Builds Retrofit services for the ad sync API from one shared configuration: a base URL and an
 * optional OkHttp client. Callers set the server with setServerUrl and the client with setClient
 * or setHeader, then call getApiService. Anything left unset falls back to CSyncApi.API_HOST and
 * to Retrofit's own default client. Once a client exists, setHeader no longer changes it, so
 * headers and logging are fixed by whichever of setClient or setHeader runs first.
 */
package com.brabelor.http;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import com.brabelor.http.api.AdSyncApiService;
import com.brabelor.lib.LogUtil;

import java.io.IOException;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpManager
{
    private static HttpManager sHttpManager;
    private OkHttpClient mClient;
    private String mBaseUrl;

    private HttpManager()
    {
    }

    /**
     * Returns the one shared instance, creating it on the first call; every later call gets the
     * same object, so settings made through it persist.
     */
    public static HttpManager getInstance()
    {
        if (sHttpManager == null)
        {
            sHttpManager = new HttpManager();
        }
        return sHttpManager;
    }

    /**
     * A new Retrofit and service proxy are built on every call, so a call made after setServerUrl
     * or setHeader picks up the new settings, while services obtained earlier keep the old ones.
     */
    public AdSyncApiService getApiService()
    {
        if (mBaseUrl == null)
        {
            mBaseUrl = CSyncApi.API_HOST;
        }
        Retrofit retrofit;
        // With no client set, Retrofit uses its own default OkHttp client, which adds no headers
        // and no logging.
        if (mClient == null)
        {
            retrofit = new Retrofit.Builder()
                    .baseUrl(mBaseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        } else
        {
            retrofit = new Retrofit.Builder()
                    .baseUrl(mBaseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(mClient)
                    .build();
        }
        return retrofit.create(AdSyncApiService.class);
    }

    public OkHttpClient getClient()
    {
        return mClient;
    }

    public String getServerUrl()
    {
        return mBaseUrl;
    }

    /**
     * Replaces any existing client, including one built by setHeader; it takes effect at the next
     * getApiService call.
     */
    public void setClient(OkHttpClient client)
    {
        mClient = client;
    }

    /**
     * Headers apply only when this call builds the client; if setClient or an earlier setHeader
     * already set one, it returns without change.
     */
    public void setHeader(final Map<String, String> params)
    {
        if (mClient != null)
        {
            return;
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // set the logging level
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // In debug builds the logging interceptor is added after the header interceptor; OkHttp
        // runs application interceptors in the order added, so the logged request already carries
        // the headers. Release builds get only the header interceptor.
        mClient = (LogUtil.isDebug() ?
                builder.addInterceptor(new Interceptor()
                {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException
                    {
                        Request original = chain.request();

                        // Request customization: add request headers
                        Request request = original.newBuilder()
                                .headers(Headers.of(params))
                                .method(original.method(), original.body())
                                .build();
                        return chain.proceed(request);
                    }
                })
                .addInterceptor(loggingInterceptor) :
                builder.addInterceptor(new Interceptor()
                {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException
                    {
                        Request original = chain.request();

                        // Request customization: add request headers
                        Request request = original.newBuilder()
                                .headers(Headers.of(params))
                                .method(original.method(), original.body())
                                .build();
                        return chain.proceed(request);
                    }
                })).build();
    }

    public void setServerUrl(String url)
    {
        mBaseUrl = url;
    }

    /**
     * true selects CSyncApi.API_HOST_DEV and false selects CSyncApi.API_HOST; the choice takes
     * effect at the next getApiService call.
     */
    public void setServerUrl(boolean dev)
    {
        mBaseUrl = dev ? CSyncApi.API_HOST_DEV : CSyncApi.API_HOST;
    }
}
