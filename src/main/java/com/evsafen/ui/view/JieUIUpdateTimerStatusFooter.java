/*
 * startTimer compares elapsed uptime with updateTime and either calls the subclass's loading and
 * update at once, or shows a rounded-up countdown and checks again each second on the main-looper
 * Handler. The interval runs from the stamp that updateLastUpdateTime records, and while that
 * stamp is 0 the refresh is immediate. No tick is posted after update, so each new cycle needs
 * another startTimer call.
 */
package com.evsafen.ui.view;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JiePassObject;

/**
 * 定時更新的狀態列：每 updateTime 秒呼叫 loading() 與 update(response)，其間每秒呼叫 counting() 並顯示倒數。
 */
public abstract class JieUIUpdateTimerStatusFooter extends JieUIStatusFooter {

    public boolean isOnResume = false;//stop() 之後為 true。

    protected String lastUpdateTime = "";//yyyy/MM/dd HH:mm:ss
    protected int updateTime;//更新間隔（秒）。

    private long lastUpdateMillis = 0;//0 表示下次開始時立即更新。
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * @param updateTime 更新間隔（秒）
     * @param maxTime 呼叫端給的第三個值（180 秒）；此處不使用
     */
    public JieUIUpdateTimerStatusFooter(JieUIActivity activity, int updateTime, int maxTime) {
        super(activity);
        this.updateTime = updateTime;
    }

    /**
     * 開始計時（先取消進行中的計時）：距上次更新已滿 updateTime 秒時立即更新，否則每秒倒數到時再更新。
     */
    public void startTimer(final JieResponse response) {
        // Dropping pending ticks first keeps a second startTimer call from running two countdown
        // loops at once.
        handler.removeCallbacksAndMessages(null);
        disableValueButton();
        new Runnable() {
            @Override
            public void run() {
                // For example, with updateTime 60 and 45,500 ms since the last update, 14,500 ms
                // remain.
                long remainingMillis = updateTime * 1000L - (SystemClock.uptimeMillis() - lastUpdateMillis);
                // The zero check forces a refresh even just after boot, when uptime is small
                // enough to leave a positive remainder.
                if (lastUpdateMillis == 0 || remainingMillis <= 0) {
                    loading();
                    update(response);
                }
                else {
                    counting();
                    // Adding 999 rounds up, so 14,500 ms shows 15 and the label never reads 0.
                    valueTextView.setText((remainingMillis + 999) / 1000 + " 秒後更新");
                    handler.postDelayed(this, 1000);
                }
            }
        }.run();
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        isOnResume = true;
    }

    public void resetLastUpdateTime() {
        lastUpdateMillis = 0;
    }

    protected void updateLastUpdateTime() {
        // Uptime stops during deep sleep, so time the device spends asleep does not count toward
        // the interval.
        lastUpdateMillis = SystemClock.uptimeMillis();
        lastUpdateTime = JieDateTools.getTodayString();
    }

    /**
     * 顯示失敗訊息，值文字變成重新連線的按鈕（不呼叫 response）。
     */
    protected void updateFail(String message, final JieResponse response) {
        descTextView.setText(message);
        valueTextView.setText("     按此重新連線     ");
        enableValueButton(new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                disableValueButton();
                loading();
                JieUIUpdateTimerStatusFooter.this.update(response);
            }
        });
    }

    public abstract void loading();

    public abstract void counting();

    public abstract void update(JieResponse response);
}
