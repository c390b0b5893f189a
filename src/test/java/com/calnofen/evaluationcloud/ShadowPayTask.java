package com.calnofen.evaluationcloud;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.alipay.sdk.app.PayTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Test-only shadow of PayTask (the Alipay stand-in in stubs/), registered for the whole suite in
 * robolectric.properties. By default payV2 runs the stand-in, which answers unpaid.
 * SWITCH: a test sets {@code ShadowPayTask.paid = true} to have payV2 answer as Alipay does after a
 * completed payment (resultStatus 9000 and the signed trade response); the server's payment
 * notification is played with backend.pay(orderId, "2"). AppTestBase clears the switch before each test.
 */
@Implements(value = PayTask.class, isInAndroidSdk = false)
public class ShadowPayTask {
    /** The switch: true = payV2 answers "paid". */
    public static volatile boolean paid;

    @RealObject private PayTask real;

    public static void reset() {
        paid = false;
    }

    @Implementation
    protected Map<String, String> payV2(String orderInfo, boolean showLoading) {
        if (!paid) {
            return reflector(PayTaskReflector.class, real).payV2(orderInfo, showLoading);
        }
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", "9000");
        answer.put("memo", "");
        answer.put("result", "{\"alipay_trade_app_pay_response\":{\"code\":\"10000\",\"msg\":\"Success\",\"trade_no\":\""
                + System.nanoTime() + "\"},\"sign\":\"c2lnbg==\",\"sign_type\":\"RSA2\"}");
        return answer;
    }

    @ForType(PayTask.class)
    interface PayTaskReflector {
        @Direct
        Map<String, String> payV2(String orderInfo, boolean showLoading);
    }
}
