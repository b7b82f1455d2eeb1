/*
 * Callback that stores its constructor arguments as a JiePassObject and hands that same object
 * back on every onComplete call; the short overloads pass a result, or null, with it.
 */
package com.evsafen.ui.handler;

import com.evsafen.ui.util.JiePassObject;

/**
 * 完成時呼叫的回呼，可呼叫多次；建構子的參數會作為 passObject 傳回。
 */
public abstract class JieCallback {

    private final JiePassObject jieCallbackPassObject;

    public JieCallback(Object... objects) {
        jieCallbackPassObject = new JiePassObject(objects);
    }

    public abstract void onComplete(Object result, JiePassObject passObject);

    public void onComplete(Object result) {
        onComplete(result, jieCallbackPassObject);
    }

    public void onComplete() {
        onComplete(null, jieCallbackPassObject);
    }
}
