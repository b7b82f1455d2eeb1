/*
 * Runs a subclass's background work and then its follow-up on the main thread, using the shared
 * executor and main-thread helper from JieHttpClient.
 */
package com.evsafen.ui.util;

/**
 * 建立後自動開始：load() 在背景執行緒執行，之後 complete() 在主執行緒執行。
 * 開始時間延到主執行緒的下一輪，讓子類別的欄位先初始化完成。
 */
public abstract class JieLoader {

    public JieLoader() {
        JieHttpClient.onMainThread(() -> JieHttpClient.executor.execute(() -> {
            try {
                // An exception in load is only logged, and complete still runs afterwards.
                load();
            } catch (Exception e) {
                JiePrint.print("JieLoader：" + e);
            }
            JieHttpClient.onMainThread(this::complete);
        }));
    }

    /** itemCount 為要處理的項目數，不影響執行方式。 */
    public JieLoader(int itemCount) {
        this();
    }

    public abstract void load();

    public abstract void complete();
}
