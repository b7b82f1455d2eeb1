/*
 * Wraps one fixed URL for form POSTs: start hands the parameter map and response handler to
 * JieHttpClient.postForm together with the shared JieBusTaipeiDAO timeout.
 */
package com.evsafen.bus.data.city.taipei;

import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClient;

import java.util.HashMap;

/**
 * 臺北市公車動態（ebus.gov.taipei）的表單 POST：UTF-8 表單編碼，逾時為 JieBusTaipeiDAO.timeOut。
 */
public class JieBusTaipeiPostClient {

    private final String url;

    public JieBusTaipeiPostClient(String url) {
        this.url = url;
    }

    public void start(HashMap<String, String> parameters, JieResponse response) {
        JieHttpClient.postForm(url, parameters, response, JieBusTaipeiDAO.timeOut);
    }
}
