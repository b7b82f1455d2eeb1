/*
 * Looks up the device's country code from its public IP through JieHttpClient and keeps it in the
 * static countryCode for later reads.
 */
package com.evsafen.ui.util;

import com.evsafen.ui.handler.JieResponse;

/**
 * 依裝置的對外 IP 查國家代碼（ip-api.com）。
 */
public class JieIpTools {

    public static final String COUNTRY_CODE_TAIWAN = "TW";

    /** 查到之前為 ""（未知）。 */
    public static String countryCode = "";

    public static void getData(final JieResponse response) {
        JieHttpClient.get("http://ip-api.com/json", new JieResponse() {
            @Override
            public void onSuccess(Object result, JiePassObject passObject) {
                // The code is stored before the caller hears of success. A reply that cannot be
                // parsed goes to onFailure instead and leaves countryCode unchanged.
                try {
                    countryCode = new JieJSONObject(result.toString()).getString("countryCode");
                } catch (Exception e) {
                    response.onFailure(e.toString());
                    return;
                }
                // The caller gets the raw response body, not the country code.
                response.onSuccess(result);
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                response.onFailure(message);
            }
        });
    }
}
