/*
 * Base observer for API calls that routes each ApiRespons to onHandleSuccess and sorts failures
 * into three callbacks. ExceptionEngine converts a failure first; server error codes 2001 to 2004
 * go to onTokenClose, other ApiException codes go to onServerError, and MyException goes to
 * onHttpError.
 */
package com.calnofen.evaluationcloud.api;

import com.elrorio.framework.ApiRespons;
import com.elrorio.framework.exception.ApiException;
import com.elrorio.framework.exception.ExceptionEngine;
import com.elrorio.framework.exception.MyException;

import io.reactivex.observers.DisposableObserver;

public abstract class HttpRxObserver<T> extends DisposableObserver<ApiRespons<T>> {

    protected abstract void onHandleSuccess(ApiRespons<T> t);

    protected abstract void onServerError(ApiException apiException);

    protected abstract void onHttpError(MyException myException);
    protected abstract void onTokenClose();

    @Override
    public void onNext(ApiRespons<T> data) {
        // Every emitted response is passed through unchanged, and its status is not inspected
        // here.
        onHandleSuccess(data);
    }

    @Override
    public void onError(Throwable e) {
        // Failures are first converted by ExceptionEngine; if the result is neither ApiException
        // nor MyException, no callback runs.
        Exception exception = ExceptionEngine.handleException(e);
        if (exception instanceof ApiException) {
            ApiException apiException = (ApiException)exception;
            int code = apiException.getCode();
            // 2001-2004: token / login state invalid
            if(code==2001||
                    code==2002||
                    code==2003||
                    code==2004){
                // Receives only these four codes; for example, code 2003 lands here, while 500
                // goes to onServerError.
                onTokenClose();
            }else {
                onServerError(apiException);

            }
        } else if (exception instanceof MyException) {
            onHttpError((MyException) exception);
        }
    }

    /**
     * Does nothing, so all handling happens in onNext and onError.
     */
    @Override
    public void onComplete() {

    }
}
