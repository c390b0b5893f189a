/*
 * Copies the three known string entries out of a raw result map. Each field starts as "" and is
 * overwritten only when its key is present, so every getter returns non-null text.
 */
package com.calnofen.evaluationcloud.ui.pojo;

import java.util.Map;

/**
 * The map returned by the Alipay SDK's payV2: resultStatus ("9000" = paid), result (JSON) and
 * memo. Missing keys read as "".
 */
public class PayResultEntity {
    private String resultStatus = "";
    private String result = "";
    private String memo = "";

    public PayResultEntity(Map<String, String> rawResult) {
        // A null map leaves all three fields as "".
        if (rawResult == null) {
            return;
        }
        for (Map.Entry<String, String> entry : rawResult.entrySet()) {
            String key = entry.getKey();
            // Null values become "", and any key other than the three known ones is ignored.
            String value = entry.getValue() == null ? "" : entry.getValue();
            if ("resultStatus".equals(key)) {
                resultStatus = value;
            } else if ("result".equals(key)) {
                result = value;
            } else if ("memo".equals(key)) {
                memo = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }

    @Override
    public String toString() {
        // Each value is wrapped in braces. For example, a map holding only resultStatus "9000"
        // prints as resultStatus={9000};memo={};result={}.
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
