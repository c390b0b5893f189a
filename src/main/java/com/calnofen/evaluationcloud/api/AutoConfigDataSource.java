/*
 * Lists the network operations the app's screens call, each returning a raw Observable.
 * AutoConfigDataRepository supplies the token, wraps JSON bodies and applies schedulers, so
 * callers pass only business values.
 */
package com.calnofen.evaluationcloud.api;

import io.reactivex.Observable;

/**
 * Returns are raw Observable, so callers must cast or treat emissions as ApiRespons themselves.
 */
public interface AutoConfigDataSource {

    Observable sendVerfyCode(String phone);

    Observable loginOrRegist(String phone, String code, String id);

    Observable undone();
    Observable checkUpdate();

    Observable getSubjectsByCode(String referralCode);

    Observable getLevels(String referralCode, String subjectId);

    /**
     * The json argument must already be the full request body text; it is not built here.
     */
    Observable createOrder(String json);

    Observable getAliPayInfo(String orderId);

    Observable getWechatPayInfo(String orderId);

    Observable getOrderList(int pageNumber);

    Observable getTunesCount(String orderId);

    Observable addTunesCount(String orderTuneId);

    Observable logOut();

    Observable getAddressDetail(String orderId);

    Observable setAddressDetail(String json);

    Observable changeState(String orderId);

    Observable uploadVideo(String json);

    Observable getOrderDetail(String orderId);

    Observable giveUpOrder(String orderId, String dictValue);

    Observable getDict(String type);

    Observable resume(String orderId);

    Observable getCertList(int pageNumber);
}
