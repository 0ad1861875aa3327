package com.brabelor.http.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The ad server's API, one call per reply type. The partner is named by the headers given to
 * HttpManager.setHeader; a user by the uid_num that getCheck returns.
 */
public interface AdSyncApiService
{
    @FormUrlEncoded
    @POST("check")
    Call<ResGetCheck> getCheck(@Field("cust_id") String custId);

    @GET("ad_list")
    Call<ResAdList> getAdList(@Query("uid_num") String uidNum);

    @GET("point")
    Call<ResGetPoint> getPoint(@Query("uid_num") String uidNum);

    /** Adds point (a negative one spends) to the user's points. */
    @FormUrlEncoded
    @POST("set_point")
    Call<ResSetPoint> setPoint(@Field("uid_num") String uidNum, @Field("point") int point);

    @FormUrlEncoded
    @POST("app_started")
    Call<ResAppStarted> appStarted(@Field("uid_num") String uidNum, @Field("package_name") String packageName);

    @FormUrlEncoded
    @POST("action_completed")
    Call<ResActionCompleted> actionCompleted(@Field("uid_num") String uidNum, @Field("ad_no") int adNo);

    @GET("packages")
    Call<ResGetPackages> getPackages();

    @GET("vungle")
    Call<ResGetVungle> getVungle(@Query("uid_num") String uidNum);
}
