/*
 * Success or failure handler. The one-argument overloads forward to the abstract pair with an
 * empty JiePassObject that is created once per response and reused on every call.
 */
package com.evsafen.ui.handler;

import com.evsafen.ui.util.JiePassObject;

/**
 * 成功／失敗的回應，可呼叫多次。
 */
public abstract class JieResponse {

    private final JiePassObject jieResponsePassObject = new JiePassObject();

    public abstract void onSuccess(Object result, JiePassObject passObject);

    public abstract void onFailure(String message, JiePassObject passObject);

    public void onSuccess(Object result) {
        onSuccess(result, jieResponsePassObject);
    }

    public void onFailure(String message) {
        onFailure(message, jieResponsePassObject);
    }
}
