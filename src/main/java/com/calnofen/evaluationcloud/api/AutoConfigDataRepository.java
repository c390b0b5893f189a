/*
 * Implements AutoConfigDataSource by forwarding each call to the Retrofit ApiService and composing
 * the result with RxSchedulers.io_main(). Methods that need authorization read the token through
 * getToken, which calls SpUtils.getUserToken, on every call. JSON strings from callers are wrapped
 * into application/json request bodies before being handed to the service. getInstance builds a
 * new repository each time, and each instance fetches ApiService from TheApplication in its
 * constructor.
 */
package com.calnofen.evaluationcloud.api;

import com.calnofen.evaluationcloud.TheApplication;
import com.calnofen.evaluationcloud.storage.SpUtils;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class AutoConfigDataRepository implements AutoConfigDataSource {

    private HashMap<String, String> hashMap = new HashMap<>();
    /**
     * Fetched once in the constructor and reused by every method of this instance.
     */
    private ApiService apiService;

    public AutoConfigDataRepository() {
        this.apiService = TheApplication.getApiService();
    }


    /**
     * Returns a fresh object on each call rather than a shared one, so callers that need to hold
     * one instance must keep their own reference.
     */
    public static AutoConfigDataSource getInstance() {
        return new AutoConfigDataRepository();
    }

    /**
     * Needs no token, matching the endpoint, which carries no Authorization header.
     */
    @Override
    public Observable sendVerfyCode(String phone) {
        return apiService.sendVerfyCode(phone)
                .compose(RxSchedulers.io_main());
    }

    /**
     * The id argument fills the registrationId path segment; no token is read because the user is
     * not logged in yet.
     */
    @Override
    public Observable loginOrRegist(String phone,
                                    String code,
                                    String id) {
        return apiService.loginOrRegist(phone, code, id)
                .compose(RxSchedulers.io_main());
    }

    /**
     * getToken() runs when this method is called, not when the Observable is subscribed, so an
     * Observable built before login and subscribed afterwards still carries the older token value.
     */
    @Override
    public Observable undone() {
        return apiService.undone(getToken())
                .compose(RxSchedulers.io_main());
    }

    @Override
    public Observable checkUpdate() {
        return apiService.checkUpdate(getToken())
                .compose(RxSchedulers.io_main());
    }

    @Override
    public Observable getSubjectsByCode(String referralCode) {
        return apiService.getSubjectsByCode(getToken(),
                referralCode)
                .compose(RxSchedulers.io_main());
    }

    @Override
    public Observable getLevels(String referralCode, String subjectId) {
        return apiService.getLevels(getToken(),
                referralCode,
                subjectId)
                .compose(RxSchedulers.io_main());
    }

    /**
     * The JSON string is wrapped unchanged by getRequestBodyJson; this method does not build or
     * check its contents.
     */
    @Override
    public Observable createOrder(String json) {
        return apiService.createOrder(getToken(), getRequestBodyJson(json))
                .compose(RxSchedulers.io_main());
    }

    @Override
    public Observable getAliPayInfo(String orderId) {
        return apiService.getAliPayInfo(getToken(), orderId)
                .compose(RxSchedulers.io_main());
    }

    /**
     * Passes only the orderId, which goes into a query parameter even though the endpoint uses
     * POST.
     */
    @Override
    public Observable getWechatPayInfo(String orderId) {
        return apiService.getWechatPayInfo(getToken(), orderId)
                .compose(RxSchedulers.io_main());

    }

    /**
     * The page number is forwarded unchanged; any paging limits are applied by the server.
     */
    @Override
    public Observable getOrderList(int pageNumber) {
        return apiService.getOrderList(getToken(), pageNumber)
                .compose(RxSchedulers.io_main());
    }

    @Override
    public Observable getTunesCount(String orderId) {
        return apiService.getTunesCount(getToken(),orderId)
                .compose(RxSchedulers.io_main());
    }

    @Override
    public Observable addTunesCount(String orderTuneId) {
        return apiService.addTunesCount(getToken(),orderTuneId)
                .compose(RxSchedulers.io_main());
    }

    @Override
    public Observable logOut() {
        return apiService.logout(getToken())
                .compose(RxSchedulers.io_main());
    }

    @Override
    public Observable getAddressDetail(String orderId) {
        return apiService.getAddressDetail(getToken(), orderId)
                .compose(RxSchedulers.io_main());
    }

    /**
     * Like createOrder and uploadVideo, sends the caller's JSON string as an application/json
     * body.
     */
    @Override
    public Observable setAddressDetail(String json) {
        return apiService.setAddressDetail(getToken(), getRequestBodyJson(json))
                .compose(RxSchedulers.io_main());
    }

    @Override
    public Observable changeState(String orderId) {
        return apiService.changeState(getToken(),orderId)
                .compose(RxSchedulers.io_main());
    }

    @Override
    public Observable uploadVideo(String json) {
        return apiService.uploadVideo(getToken(), getRequestBodyJson(json))
                .compose(RxSchedulers.io_main());
    }

    @Override
    public Observable getOrderDetail(String orderId) {
        return apiService.getOrderDetail(getToken(), orderId)
                .compose(RxSchedulers.io_main());
    }

    /**
     * Forwards dictValue as a second query parameter next to orderId, in that order.
     */
    @Override
    public Observable giveUpOrder(String orderId, String dictValue) {
        return apiService.giveUp(getToken(), orderId,dictValue )
                .compose(RxSchedulers.io_main());
    }

    @Override
    public Observable getDict(String type) {
        return apiService.getDict(getToken(),type)
                .compose(RxSchedulers.io_main());
    }

    @Override
    public Observable resume(String orderId) {
        return apiService.resume(getToken(),orderId)
                .compose(RxSchedulers.io_main());
    }

    /**
     * Last forwarded call; it pages like getOrderList and is also forwarded unchanged.
     */
    @Override
    public Observable getCertList(int pageNumber) {
        return apiService.getCertList(getToken(),pageNumber)
                .compose(RxSchedulers.io_main());
    }




    // 模拟表单提交时 模拟的请求体 RequestBody
    public RequestBody getRequestBody(HashMap<String, String> hashMap) {
        // Builds an application/x-www-form-urlencoded body from the map. Keys and values are
        // appended as given.
        StringBuffer stringBuffer = new StringBuffer();
        // A null or empty map skips the loop and yields an empty body.
        if (hashMap != null && hashMap.size() > 0) {
            // Pairs come out in HashMap iteration order, not insertion order. For example, the map
            // {a=1, b=2} builds "a=1&b=2&", which is trimmed to "a=1&b=2".
            for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                stringBuffer.append(entry.getKey())
                        .append("=")
                        .append(entry.getValue())
                        .append("&");
            }
        }
        // 去掉末尾多余的 "&"
        String mediaContent = stringBuffer.length() > 0
                ? stringBuffer.substring(0, stringBuffer.length() - 1)
                : "";
        // With charset utf-8 in the media type, OkHttp encodes the string content as UTF-8 bytes.
        return RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8")
                , mediaContent);
    }

    //json请求体
    public RequestBody getRequestBodyJson(String json) {
        // The JSON text is sent exactly as passed in, encoded as UTF-8.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                , json);
    }

    public String getToken() {
        // Read on every call, so a token saved after login is seen by requests built afterwards.
        return SpUtils.getUserToken();
    }
}
