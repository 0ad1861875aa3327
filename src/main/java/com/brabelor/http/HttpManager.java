package com.brabelor.http;

import a.ab;
import a.r;
import a.t;
import a.w;
import a.z;

import com.brabelor.http.api.AdSyncApiService;
import com.brabelor.lib.LogUtil;

import java.io.IOException;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpManager
{
    private static HttpManager sHttpManager;
    private w mClient;
    private String mBaseUrl;

    private HttpManager()
    {
    }

    /**
     * Created lazily on the first call; the private constructor keeps this the only instance.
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
     * A new Retrofit is built on each call, so URL or client changes affect only services created
     * afterwards. With no base URL set, API_HOST is used and kept.
     */
    public AdSyncApiService getApiService()
    {
        if (mBaseUrl == null)
        {
            mBaseUrl = CSyncApi.API_HOST;
        }
        Retrofit retrofit;
        // Without a client, Retrofit's default client is used, and no headers from setHeader are
        // added.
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

    public w getClient()
    {
        return mClient;
    }

    public String getServerUrl()
    {
        return mBaseUrl;
    }

    public void setClient(w client)
    {
        mClient = client;
    }

    /**
     * This works only while no client exists. Once a client is built, or after setClient, later
     * calls change nothing, even with different params.
     */
    public void setHeader(final Map<String, String> params)
    {
        if (mClient != null)
        {
            return;
        }

        w.a_2 builder = new w.a_2();
        a.b.a_2 loggingInterceptor = new a.b.a_2();
        // set the logging level
        int level = a.b.a_2.a_3.d;
        if (level == 0)
        {
            throw new NullPointerException("level == null. Use Level.NONE instead.");
        }
        loggingInterceptor.a_5 = level;
        // Both branches add the same header interceptor; loggingInterceptor is added as well only
        // when LogUtil.isDebug() is true.
        mClient = (LogUtil.isDebug() ?
                builder.a(new t()
                {
                    @Override
                    public ab intercept(t.a_2 chain) throws IOException
                    {
                        z original = chain.a();

                        // Request customization: add request headers
                        z request = original.a()
                                .a(r.a(params))
                                .a(original.b, original.d_3)
                                .a();
                        return chain.a(request);
                    }
                })
                .a(loggingInterceptor) :
                builder.a(new t()
                {
                    @Override
                    public ab intercept(t.a_2 chain) throws IOException
                    {
                        z original = chain.a();

                        // Request customization: add request headers
                        z request = original.a()
                                .a(r.a(params))
                                .a(original.b, original.d_3)
                                .a();
                        return chain.a(request);
                    }
                })).a();
    }

    /**
     * Takes effect on the next getApiService call. Retrofit rejects a base URL whose path does not
     * end in '/'.
     */
    public void setServerUrl(String url)
    {
        mBaseUrl = url;
    }

    public void setServerUrl(boolean dev)
    {
        mBaseUrl = dev ? CSyncApi.API_HOST_DEV : CSyncApi.API_HOST;
    }
}
