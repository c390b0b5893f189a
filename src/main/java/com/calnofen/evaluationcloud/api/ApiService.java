/*
 * Declares the HTTP endpoints of the student-side server as a Retrofit interface, covering login,
 * orders, payment, video upload counts, mailing address, dictionary values and certificates. Each
 * method returns an RxJava Observable of ApiRespons wrapping the decoded result type. @Path values
 * are placed into the URL template, @Query values are appended as query parameters, and @Body
 * sends a prebuilt RequestBody. Every endpoint except the verification-code and login calls
 * carries a fixed TokenType:STUDENT header plus an Authorization header taken from the token
 * argument. The repository in this package supplies that token on each call.
 */
package com.calnofen.evaluationcloud.api;

import com.calnofen.evaluationcloud.ui.pojo.AddressEtntity;
import com.calnofen.evaluationcloud.ui.pojo.AliPayOrderDataEntity;
import com.calnofen.evaluationcloud.ui.pojo.CertListEntity;
import com.calnofen.evaluationcloud.ui.pojo.CreateOrderResEntity;
import com.calnofen.evaluationcloud.ui.pojo.DictEntity;
import com.calnofen.evaluationcloud.ui.pojo.ExamTuneEntity;
import com.calnofen.evaluationcloud.ui.pojo.LevelEntity;
import com.calnofen.evaluationcloud.ui.pojo.LoginResEntiy;
import com.calnofen.evaluationcloud.ui.pojo.NotFinishOrderEntity;
import com.calnofen.evaluationcloud.ui.pojo.OrderDetailEntity;
import com.calnofen.evaluationcloud.ui.pojo.OrderListEntity;
import com.calnofen.evaluationcloud.ui.pojo.SubjectsEntity;
import com.calnofen.evaluationcloud.ui.pojo.UpdateEntity;
import com.calnofen.evaluationcloud.ui.pojo.WechatPayResEntity;
import com.elrorio.framework.ApiRespons;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit generates the implementation at runtime from these annotations, so a changed path or
 * parameter name alters the request without any compile-time check against the server. Because the
 * methods return Observable, nothing is sent until the returned Observable is subscribed.
 * Subscribing twice sends the request twice. In sendVerfyCode the phone argument fills the {code}
 * path segment. In loginOrRegist all three values travel as URL path segments rather than as query
 * or body fields. getWechatPayInfo is a POST with no body; only the orderId query parameter and
 * the headers are sent.
 */
public interface ApiService {

    //发送验证码
    @GET("student/login/code/{code}")
    Observable<ApiRespons<String>> sendVerfyCode(@Path("code") String phone);

    //登录或者注册
    @GET("student/login/registryOrLogin/{phone}/{code}/{registrationId}")
    Observable<ApiRespons<LoginResEntiy>> loginOrRegist(@Path("phone") String phone,
                                                        @Path("code") String code,
                                                        @Path("registrationId") String registrationId);

    //未完成订单数量
    @GET("student/info/order/undone/count")
    @Headers({"TokenType:STUDENT"})
    Observable<ApiRespons<NotFinishOrderEntity>> undone(@Header("Authorization") String token);

    /**
     * Sends only the Authorization token and the static TokenType header. The client's own version
     * is not passed as a parameter here, so any version comparison has to happen in the caller or
     * the server.
     */
    @GET("student/version/android/checkVersion")
    @Headers({"TokenType:STUDENT"})
    Observable<ApiRespons<UpdateEntity>> checkUpdate(@Header("Authorization") String token);

    @GET("student/order/subject")
    @Headers({"TokenType:STUDENT"})
    Observable<ApiRespons<SubjectsEntity>> getSubjectsByCode(@Header("Authorization") String token,
                                                             @Query("referralCode") String referralCode);

    /**
     * Takes the same referralCode as getSubjectsByCode together with a subjectId. Both are query
     * parameters, so a null one is dropped from the URL. Unlike the subject call, the payload is a
     * List of LevelEntity.
     */
    @GET("student/order/level")
    @Headers({"TokenType:STUDENT"})
    Observable<ApiRespons<List<LevelEntity>>> getLevels(@Header("Authorization") String token,
                                                        @Query("referralCode") String referralCode,
                                                        @Query("subjectId") String subjectId);

    //创建订单
    @Headers({"TokenType:STUDENT"})
    @POST("student/order/create")
    Observable<ApiRespons<CreateOrderResEntity>> createOrder(@Header("Authorization") String token, @Body RequestBody body);

    //获取阿里支付信息
    @GET("student/pay/ali/create/order/app")
    @Headers("TokenType:STUDENT")
    Observable<ApiRespons<AliPayOrderDataEntity>> getAliPayInfo(@Header("Authorization") String token,
                                                                @Query("orderId") String orderId);

    //获取阿里支付信息
    @GET("student/pay/ali/create/order/app/dev")
    @Headers("TokenType:STUDENT")
    Observable<ApiRespons<AliPayOrderDataEntity>> getAliPayInfoDev(@Header("Authorization") String token,
                                                                   @Query("orderId") String orderId);
    //获取微信支付信息
    @Headers({"TokenType:STUDENT"})
    @POST("student/pay/wx/createOrder/app")
    Observable<ApiRespons<WechatPayResEntity>> getWechatPayInfo(@Header("Authorization") String token,
                                                    @Query("orderId") String orderId);

    // 订单列表
    @GET("student/order/list")
    @Headers("TokenType:STUDENT")
    Observable<ApiRespons<OrderListEntity>> getOrderList(@Header("Authorization") String token,
                                                         @Query("pageNumber") int pageNumber);

    // 获取视频的上传次数
    @GET("student/order/video/info")
    @Headers("TokenType:STUDENT")
    Observable<ApiRespons<ArrayList<ExamTuneEntity>>> getTunesCount(@Header("Authorization") String token,
                                                                    @Query("orderId")String orderId);
    // 增加视频的上传次数
    @GET("student/order/video/add")
    @Headers("TokenType:STUDENT")
    Observable<ApiRespons<String>> addTunesCount(@Header("Authorization") String token,@Query("orderTuneId")String orderTuneId);

    // 退出登录
    @GET("student/login/login/out")
    @Headers("TokenType:STUDENT")
    Observable<ApiRespons<LoginResEntiy>> logout(@Header("Authorization") String token);

    //查询地址详情
    @GET("student/order/mailing/detail")
    @Headers({"TokenType:STUDENT"})
    Observable<ApiRespons<AddressEtntity>> getAddressDetail(@Header("Authorization") String token,
                                                            @Query("orderId") String orderId);

    //提交地址信息
    @Headers({"TokenType:STUDENT"})
    @POST("student/order/mailing/submit")
    Observable<ApiRespons<String>> setAddressDetail(@Header("Authorization") String token,
                                                    @Body RequestBody body);

    //更改考试状态
    @GET("student/order/user/recordEnd")
    @Headers("TokenType:STUDENT")
    Observable<ApiRespons<String>> changeState(@Header("Authorization") String token,
                                               @Query("orderId")String orderId);
    //上传视频
    @Headers({"TokenType:STUDENT"})
    @POST("student/order/submit/video")
    Observable<ApiRespons<String>> uploadVideo(@Header("Authorization") String token,
                                               @Body RequestBody body);


    //订单详情
    @GET("student/order/detail")
    @Headers({"TokenType:STUDENT"})
    Observable<ApiRespons<OrderDetailEntity>> getOrderDetail(@Header("Authorization") String token,
                                                             @Query("orderId") String orderId);

    //订单放弃
    @GET("student/order/give/up")
    @Headers("TokenType:STUDENT")
    Observable<ApiRespons<String>> giveUp(@Header("Authorization") String token,
                                          @Query("orderId")String orderId,
                                          @Query("dictValue")String dictValue);
    //dic 配置的数据
    @GET("student/dict/get/inType")
    @Headers("TokenType:STUDENT")
    Observable<ApiRespons<ArrayList<DictEntity>>> getDict(@Header("Authorization") String token,
                                                          @Query("type")String type);

    //继续考试
    @GET("student/order/resume/exam")
    @Headers("TokenType:STUDENT")
    Observable<ApiRespons<String>> resume(@Header("Authorization") String token,
                                          @Query("orderId")String orderId);
    //证书列表
    @GET("student/order/certificate/list")
    @Headers("TokenType:STUDENT")
    Observable<ApiRespons<CertListEntity>> getCertList(@Header("Authorization") String token,
                                                       @Query("pageNumber") int pageNumber);

}
