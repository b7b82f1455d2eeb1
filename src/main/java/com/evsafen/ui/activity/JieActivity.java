/*
 * Base activity that tracks the foreground instance and passes arbitrary objects between
 * activities in memory, not as Intent extras. openActivity and returnActivity store the objects in
 * a static map under a fresh integer id and put only that id in the Intent. The receiving side
 * removes the entry by id: in onCreate for objects from the opener, and in onActivityResult for
 * objects coming back. Returned objects are held until onResume and then handed to returnView, so
 * subclasses get them only once the activity is visible again.
 */
package com.evsafen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JieResource;

import java.util.HashMap;

/**
 * 框架的基本 Activity：記住目前的 Activity，開啟或返回 Activity 時在記憶體中傳遞物件。
 */
public class JieActivity extends Activity {

    /**
     * Set in both onCreate and onResume, so it names the activity most recently created or
     * resumed; EvsaFenTools uses it to start activities and read focus.
     */
    public static JieActivity currentActivity = null;

    private static final String PASS_KEY = "jiePassObjectId";
    /**
     * Entries live only in process memory and each is removed when taken, so an id can be read
     * once. Ids start at 1 because the counter is pre-incremented, which keeps 0 free as the "no
     * id" default read by takePassObject.
     */
    private static final HashMap<Integer, JiePassObject> passObjectMap = new HashMap<>();
    private static int passObjectCount = 0;

    private JiePassObject returnPassObject = null;//子 Activity 關閉後帶回的物件，等 onResume 交給 returnView。

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initView so subclass setup can already use helpers that read the application
        // context, such as dpToPx.
        JieResource.context = getApplicationContext();
        currentActivity = this;
        initView(takePassObject(getIntent()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        // Cleared before returnView runs so a later resume does not deliver the same objects
        // again.
        if (returnPassObject != null) {
            JiePassObject passObject = returnPassObject;
            returnPassObject = null;
            returnView(passObject);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs before onResume when a child closes. A missing Intent, as on a plain back press,
        // yields an empty JiePassObject, so returnView is still called with a non-null argument.
        returnPassObject = takePassObject(data);
    }

    /**
     * 初始化介面 View，passObject 為開啟時傳入的物件。
     */
    protected void initView(JiePassObject passObject) {
    }

    /**
     * 子 Activity 關閉後回到此 Activity，passObject 為子 Activity returnActivity 的物件（一般返回時為空）。
     */
    protected void returnView(JiePassObject passObject) {
    }

    public void openActivity(Class<?> activityClass, Object... objects) {
        // Request code 1 is fixed; results are not told apart by code.
        startActivityForResult(putPassObject(new Intent(this, activityClass), objects), 1);
    }

    public void returnActivity(Object... objects) {
        setResult(RESULT_OK, putPassObject(new Intent(), objects));
        finish();
    }

    /**
     * Inflates with no parent, so the layout_ params of the resource's root are not applied until
     * the view is added to a container.
     */
    public View getLayoutInflater(int layoutResource) {
        return getLayoutInflater().inflate(layoutResource, null);
    }

    public void addClickListener(View view, final JieCallback callback) {
        view.setOnClickListener(v -> callback.onComplete(v));
    }

    public int getInt(Object object) {
        // Numbers are truncated through intValue; anything else is parsed from its string form, so
        // a non-numeric string throws NumberFormatException and null throws NullPointerException.
        return object instanceof Number ? ((Number) object).intValue() : Integer.parseInt(object.toString());
    }

    public String getString(Object object) {
        return object == null ? null : object.toString();
    }

    private static Intent putPassObject(Intent intent, Object[] objects) {
        // Example: the first call stores under id 1 and puts extra 1, the next call uses 2. An
        // entry stays in the map until the receiver takes it.
        passObjectMap.put(++passObjectCount, new JiePassObject(objects));
        return intent.putExtra(PASS_KEY, passObjectCount);
    }

    private static JiePassObject takePassObject(Intent intent) {
        // getIntExtra falls back to 0, which no entry uses, so an Intent without the key finds
        // nothing and an empty object is returned.
        JiePassObject passObject = intent == null ? null : passObjectMap.remove(intent.getIntExtra(PASS_KEY, 0));
        return passObject != null ? passObject : new JiePassObject();
    }
}
