package com.evsafen.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsafen.ui.R;
import com.evsafen.ui.content.JieUIContent;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JieResource;
import com.evsafen.ui.view.JieUINativeAdViewHolder;
import com.evsafen.ui.vo.JieLocation;
import com.evsafen.ui.vo.JieMenu;

import java.util.ArrayList;

/**
 * 框架的畫面範本：工具列選單、標頭、內容頁（可分頁）、狀態列、讀取中與浮動按鈕。廣告不顯示。
 */
public class JieUIActivity extends JieActivity {

    private static final String HOTEL_MENU_TITLE = "預訂飯店住宿";

    public LinearLayout headerLayout = null;
    public LinearLayout footerLayout = null;
    public View bodyBannerAdLayout = null;
    public final BodyContentViewPager bodyContentViewPager = new BodyContentViewPager();
    public final BodyContentAdapter bodyContentAdapter = new BodyContentAdapter();
    public final ArrayList<JieUIContent> bodyContentList = new ArrayList<>();

    private final ArrayList<JieMenu> toolbarMenuList = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout headerContentLayout = null;
    private FrameLayout bodyPagesLayout = null;
    private LinearLayout tabLayout = null;
    private int headerContentHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addToolbarMenu();
    }

    @Override
    protected void initView(JiePassObject passObject) {
        super.initView(passObject);
        setContentView(R.layout.jie_ui_layout_activity);
        headerLayout = findViewById(R.id.headerLayout);
        footerLayout = findViewById(R.id.footerLayout);
        bodyBannerAdLayout = findViewById(R.id.bodyBannerAdLayout);
        headerContentLayout = findViewById(R.id.headerContentLayout);
        bodyPagesLayout = findViewById(R.id.bodyPagesLayout);
        tabLayout = findViewById(R.id.tabLayout);
        headerContentHeight = getToolbarHeight();
    }

    public void addBodyContent(JieUIContent content) {
        bodyContentList.add(content);
        bodyPagesLayout.addView(content.createView(this));
        bodyContentAdapter.notifyDataSetChanged();
    }

    /**
     * 內容都初始化之後執行（不在 initView 之中執行）。
     */
    public void addBodyContentCompleteCallback(final JieCallback callback) {
        handler.post(() -> callback.onComplete(null));
    }

    public void addHeaderContent(JieUIContent content) {
        headerContentLayout.addView(content.createView(this));
        headerContentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 標頭高度（像素），含工具列的高度。
     */
    public int getHeaderContentHeight() {
        return headerContentHeight;
    }

    public void updateHeaderContentHeight(int height) {
        headerContentHeight = height;
        ViewGroup.LayoutParams layoutParams = headerContentLayout.getLayoutParams();
        layoutParams.height = Math.max(height - getToolbarHeight(), 0);
        headerContentLayout.setLayoutParams(layoutParams);
    }

    public void setHeaderContentHeight(int heightDp) {
        updateHeaderContentHeight(getToolbarHeight() + EvsaFenTools.dpToPx(heightDp));
    }

    public int getToolbarHeight() {
        return EvsaFenTools.dpToPx(56);
    }

    public void enableHeaderLayout(int heightDp) {
        ViewGroup.LayoutParams layoutParams = headerLayout.getLayoutParams();
        layoutParams.height = EvsaFenTools.dpToPx(heightDp);
        headerLayout.setLayoutParams(layoutParams);
        headerLayout.setVisibility(View.VISIBLE);
    }

    public void setSubtitle(String subtitle) {
        if (getActionBar() != null) {
            getActionBar().setSubtitle(subtitle);
        }
    }

    public void showLoading() {
        findViewById(R.id.loadingProgressBar).setVisibility(View.VISIBLE);
    }

    public void closeLoading() {
        findViewById(R.id.loadingProgressBar).setVisibility(View.GONE);
    }

    /**
     * 確認傳入的物件存在；不存在時關閉此畫面。
     */
    public boolean checkPassObjectNotNull(Object object) {
        if (object == null) {
            finish();
        }
        return object != null;
    }

    public void enableFloatingActionButton(boolean isAboveBannerAd, JieCallback callback) {
        View floatingActionButton = findViewById(R.id.floatingActionButton);
        floatingActionButton.setBackground(JieResource.getRadiusDrawable(EvsaFenTools.dpToPx(28), JieColor.accent));
        floatingActionButton.setVisibility(View.VISIBLE);
        addClickListener(floatingActionButton, callback);
    }

    public int getVisibleItemCount(int itemHeightDp) {
        return getResources().getDisplayMetrics().heightPixels / EvsaFenTools.dpToPx(itemHeightDp);
    }

    public void openActivityWithoutShowInterstitialAd(Class<?> activityClass, Object... objects) {
        openActivity(activityClass, objects);
    }

    public void openHotelSiteActivity(JieLocation location) {
        openActivity(JieUIHotelSiteActivity.class, location);
    }

    /**
     * 工具列選單：預設只有「預訂飯店住宿」，子類別在後面加入自己的項目。
     */
    protected void addToolbarMenu() {
        addToolbarMenu(HOTEL_MENU_TITLE, R.drawable.ic_hotel);
    }

    protected void addToolbarMenu(String title, int iconResource) {
        JieMenu menu = new JieMenu();
        menu.title = title;
        menu.iconResource = iconResource;
        toolbarMenuList.add(menu);
        invalidateOptionsMenu();
    }

    protected void addToolbarMenuComplete(final JieCallback callback) {
        handler.post(() -> callback.onComplete(null));
    }

    protected void removeToolbarMenu(int index) {
        if (index < toolbarMenuList.size()) {
            toolbarMenuList.remove(index);
            invalidateOptionsMenu();
        }
    }

    protected void updateToolbarMenu(int index, String title, int iconResource) {
        if (index < toolbarMenuList.size()) {
            toolbarMenuList.get(index).title = title;
            toolbarMenuList.get(index).iconResource = iconResource;
            invalidateOptionsMenu();
        }
    }

    protected void updateToolbarMenuColor(int index, int color) {
        if (index < toolbarMenuList.size()) {
            toolbarMenuList.get(index).color = color;
            invalidateOptionsMenu();
        }
    }

    protected void clickToolbarMenu(int index, String title) {
        if (title.equals(HOTEL_MENU_TITLE)) {
            openHotelSiteActivity(JieLocationTools.userLocation);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < toolbarMenuList.size(); i++) {
            JieMenu toolbarMenu = toolbarMenuList.get(i);
            SpannableString title = new SpannableString(toolbarMenu.title);
            if (toolbarMenu.color != 0) {
                title.setSpan(new ForegroundColorSpan(toolbarMenu.color), 0, title.length(), 0);
            }
            menu.add(Menu.NONE, i, i, title).setIcon(toolbarMenu.iconResource);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index >= 0 && index < toolbarMenuList.size()) {
            clickToolbarMenu(index, toolbarMenuList.get(index).title);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setBodyBannerAdViewHolder(JieUINativeAdViewHolder nativeAdViewHolder) {
    }

    //廣告不顯示：橫幅與插頁廣告皆為空的替身，showInterstitialAd(callback) 回傳 false（未顯示，不呼叫 callback）。

    public boolean enableHeaderOrBodyBannerAd() {
        return false;
    }

    public void enableBodyBannerAd() {
    }

    public void enableBodyBannerAd(int mode) {
    }

    public void disableBodyBannerAd() {
    }

    public void loadInterstitialAd() {
    }

    public void showInterstitialAd() {
    }

    public boolean showInterstitialAd(JieCallback callback) {
        return false;
    }

    /**
     * 內容頁的切換：頁序即 addBodyContent 的順序。
     */
    public class BodyContentViewPager {

        private int currentItem = 0;

        public int getCurrentItem() {
            return currentItem;
        }

        public void setCurrentItem(int item) {
            currentItem = item;
            bodyContentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 依內容頁重建分頁標籤（各內容的 label），並只顯示目前的頁。
     */
    public class BodyContentAdapter {

        public void notifyDataSetChanged() {
            tabLayout.removeAllViews();
            for (int i = 0; i < bodyContentList.size(); i++) {
                final int item = i;
                TextView tabTextView = new TextView(JieUIActivity.this);
                tabTextView.setText(bodyContentList.get(i).label);
                tabTextView.setGravity(Gravity.CENTER);
                tabTextView.setTextColor(i == bodyContentViewPager.currentItem ? JieColor.white : JieColor.grayLight);
                tabTextView.setOnClickListener(v -> bodyContentViewPager.setCurrentItem(item));
                tabLayout.addView(tabTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                bodyPagesLayout.getChildAt(i).setVisibility(i == bodyContentViewPager.currentItem ? View.VISIBLE : View.GONE);
            }
        }
    }
}
