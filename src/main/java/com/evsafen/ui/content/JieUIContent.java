/*
 * Base for pieces of screen content hosted by a JieUIActivity. createView stores the host
 * activity, inflates the subclass's layout and then calls initView. Every helper here forwards to
 * that activity, so they work only after createView. Subclasses override initView and call super,
 * which marks the content as initialized.
 */
package com.evsafen.ui.content;

import android.view.View;

import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieCallback;

/**
 * 畫面內容（內容頁或標頭）的共同基礎：由 JieUIActivity 建立其 View 並呼叫 initView。
 */
public abstract class JieUIContent {

    public String label = "";//分頁標籤文字。

    protected JieUIActivity activity = null;
    /**
     * Set only in this class's initView; an override that skips super leaves it false.
     */
    protected boolean isInitView = false;

    /**
     * 由 JieUIActivity 呼叫：建立內容的 View 並初始化。
     */
    public View createView(JieUIActivity activity) {
        this.activity = activity;
        View view = activity.getLayoutInflater(getContentViewSource());
        initView(view);
        return view;
    }

    /**
     * Layout resource id inflated by createView.
     */
    protected abstract int getContentViewSource();

    protected void initView(View view) {
        isInitView = true;
    }

    protected void openActivity(Class<?> activityClass, Object... objects) {
        activity.openActivity(activityClass, objects);
    }

    protected void returnActivity(Object... objects) {
        activity.returnActivity(objects);
    }

    protected void addClickListener(View view, JieCallback callback) {
        activity.addClickListener(view, callback);
    }
}
