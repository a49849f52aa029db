package com.brinono.affair.utils;

/**
 * Alipay's result string, e.g. resultStatus={6001};memo={用户中途取消};result={}, split into its
 * three values. A key that is missing reads as null.
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        // Parts are split only at a ';' that starts the next key={, so values may hold ';'.
        for (String part : rawResult.split(";(?=\\w+=\\{)")) {
            int start = part.indexOf("={");
            int end = part.lastIndexOf("}");
            if (start < 0 || end < start + 2) {
                continue;
            }
            String key = part.substring(0, start);
            String value = part.substring(start + 2, end);
            if (key.equals("resultStatus")) {
                resultStatus = value;
            } else if (key.equals("result")) {
                result = value;
            } else if (key.equals("memo")) {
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
}
