/*
 * Searches bus routes through a custom route-number keyboard, with an optional city selector when
 * the default city is "Taiwan". initView reads an optional initial query and scroll target, builds
 * the list content, and hides the search view and keyboard. After the body content completes,
 * getRouteList loads the full route list. When that load succeeds, the input is shown again, the
 * unfiltered list is displayed and any initial query is applied. After that, every query change,
 * from typing or from keyboard keys, calls queryRouteList and replaces the shown list. returnView
 * handles a city chosen elsewhere by saving it and reloading the route list.
 */
package com.evsafen.bus.activity;

import android.view.View;

import com.evsafen.bus.content.JieBusSearchRouteListContent;
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusKeyboardDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.view.JieBusCitySelectorStatusFooter;
import com.evsafen.bus.view.JieBusSearchRouteKeyboard;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.R;
import com.evsafen.ui.activity.JieUISearchActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieAlert;
import com.evsafen.ui.util.JieAnimation;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JieObjectTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JieTips;
import com.evsafen.ui.view.JieUINativeAdViewHolder;

import java.util.ArrayList;

public class JieBusSearchRouteActivity extends JieUISearchActivity {
    /**
     * Each load or query replaces this list rather than editing it, and the list content's
     * reference is reassigned to match.
     */
    private ArrayList<JieBusRoute> routeList = new ArrayList<JieBusRoute>();

    private JieBusSearchRouteListContent searchRouteListContent = null;
    private JieBusCitySelectorStatusFooter citySelectorStatusFooter = null;
    private JieBusSearchRouteKeyboard searchRouteKeyboard = null;

    /**
     * Slot 0 text, applied once after the first route list loads successfully.
     */
    private String initSearchText = null;

    @Override
    protected void initView(JiePassObject jiePassObject) {
        super.initView(jiePassObject);
        loadInterstitialAd();
        if(jiePassObject.contains(0)) {
            initSearchText = jiePassObject.getString(0);
        }

        setTitle("路線搜尋");

        // The city selector exists only when the default city is "Taiwan". In that case the
        // current city is restored from the last queried city.
        if(JieBusCityDAO.defaultCity.equals("Taiwan")) {
            JieBusCityDAO.currentCity = JieBusCityDAO.getLastQueryCity();
            setUpCitySelectorStatusFooter();
        }

        // 建立 Keyboard
        setUpSearchRouteKeyboard();
        // 設定 SearchView
        searchView.setQueryHint("請輸入搜尋路線編號");

        searchRouteListContent = new JieBusSearchRouteListContent();
        searchRouteListContent.routeList = routeList;
        // Slots 1 and 2 must both be present to set a scroll target. Slots 3 and 4 are read only
        // when the scroll direction is -1.
        if(jiePassObject.getObject(1) != null && jiePassObject.getObject(2) != null) {
            searchRouteListContent.scrollDirection = getInt(jiePassObject.getObject(1));
            searchRouteListContent.scrollStopIdOrName = jiePassObject.getObject(2).toString();
            if(searchRouteListContent.scrollDirection == -1 && (jiePassObject.getObject(3) != null && jiePassObject.getObject(4) != null)) {
                searchRouteListContent.targetStopName = jiePassObject.getString(3);
                searchRouteListContent.directionDesc = jiePassObject.getString(4);
            }
        }
        addBodyContent(searchRouteListContent);

        addBodyContentCompleteCallback(new JieCallback() {
            @Override
            public void onComplete(Object returnObject, JiePassObject jiePassObject) {
                getRouteList();
            }
        });
        // The search view and keyboard stay hidden until getRouteList succeeds.
        searchView.setVisibility(View.GONE);
        searchRouteKeyboard.searchKeyBoardLayout.setVisibility(View.GONE);
    }

    @Override
    protected void returnView(JiePassObject jiePassObject) {
        super.returnView(jiePassObject);
        // Slot 0 carries the newly chosen city. Without it nothing is changed.
        if(jiePassObject.getObject(0) != null) {
            // 設定換地區後的路線資料
            searchView.setQuery("", true);
            searchView.clearFocus();
            JieBusCityDAO.currentCity = jiePassObject.getString(0);
            JieBusCityDAO.updateLastQueryCity(JieBusCityDAO.currentCity);
            // citySelectorStatusFooter is created only in the "Taiwan" branch of initView, so a
            // city result is expected only in that setup.
            citySelectorStatusFooter.update();
            getRouteList();
        }
    }

    private void setUpCitySelectorStatusFooter() {
        // 顯示目前地區狀態
        citySelectorStatusFooter = new JieBusCitySelectorStatusFooter(this);
    }

    private void getRouteList() {
        // 呼叫Loading
        showLoading();
        // The footer, search view and keyboard stay hidden during the load. Success shows all
        // three again, while failure shows only the footer.
        footerLayout.setVisibility(View.GONE);
        searchView.setVisibility(View.GONE);
        searchRouteKeyboard.searchKeyBoardLayout.setVisibility(View.GONE);
        searchRouteListContent.updating();

        JieBusRouteDAO.getRouteList(new JieResponse() {
            @Override
            public void onSuccess(final Object returnObject, JiePassObject jiePassObject) {
                // Showing the input waits for the body content to complete. update is given slot 0
                // of this callback's pass object, and the callback was built with returnObject.
                addBodyContentCompleteCallback(new JieCallback(returnObject) {
                    @Override
                    public void onComplete(Object returnObject, JiePassObject jiePassObject) {
                        footerLayout.setVisibility(View.VISIBLE);
                        searchView.setVisibility(View.VISIBLE);
                        searchRouteKeyboard.searchKeyBoardLayout.setVisibility(View.VISIBLE);
                        JieAnimation.fadeIn(searchView);
                        JieAnimation.fadeIn(searchRouteKeyboard.searchKeyBoardLayout);

                        // 更新路線資料
                        update(jiePassObject.getObject(0));

                        searchRouteKeyboard.update();

                        // The initial query is applied only after the full list is displayed, and
                        // it then runs like any typed query.
                        if(initSearchText != null) {
                            searchView.setQuery(initSearchText, true);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final String returnMessage, JiePassObject jiePassObject) {
                // 顯示錯誤訊息
                closeLoading();
                footerLayout.setVisibility(View.VISIBLE);
                searchRouteListContent.updateDefaultLayout(R.drawable.ic_error, returnMessage, "按此重試");
                // The retry button disables itself and calls getRouteList again, which hides the
                // input and shows loading once more.
                searchRouteListContent.enableDefaultLayoutDescButton(new JieCallback() {
                    @Override
                    public void onComplete(Object returnObject, JiePassObject jiePassObject) {
                        searchRouteListContent.disableDefaultLayoutDescButton();
                        getRouteList();
                    }
                });
                JieTips.show(returnMessage, "按此回報錯誤", JieColor.red, new JieCallback() {
                    @Override
                    public void onComplete(Object returnObject, JiePassObject jiePassObject) {
                        EvsaFenTools.openReport();
                    }
                });
            }
        });
    }

    private void setUpSearchRouteKeyboard() {
        searchRouteKeyboard = new JieBusSearchRouteKeyboard(new JieCallback() {
            @Override
            public void onComplete(Object returnObject, JiePassObject jiePassObject) {
                String keyLabel = getString(returnObject);
                switch (keyLabel) {
                    case "重設":
                        searchView.setQuery("", true);
                        break;
                    case "刪除":
                        String query = searchView.getQuery().toString();
                        // Delete drops the last character, so "307" becomes "30". An empty query
                        // is left unchanged.
                        if (query.length() > 0) {
                            query = query.substring(0, query.length() - 1);
                            searchView.setQuery(query, true);
                        }
                        break;
                    case "更多":
                        final String[] moreKeyboardLabelArray = JieBusKeyboardDAO.getMoreKeyboardLabelArray();
                        // An empty label array shows no dialog.
                        if(moreKeyboardLabelArray.length > 0) {
                            JieAlert.showItems("請選擇", moreKeyboardLabelArray, new JieCallback(){
                                @Override
                                public void onComplete(Object returnObject, JiePassObject jiePassObject) {
                                    int i = getInt(returnObject);
                                    // A non-negative index replaces the query with that label. A
                                    // negative result shows an interstitial ad instead.
                                    if(i >= 0) {
                                        String moreLabel = moreKeyboardLabelArray[i];
                                        searchView.setQuery(moreLabel, true);
                                    } else {
                                        showInterstitialAd();
                                    }
                                }
                            });
                        }
                        break;
                    default:
                        // A label accepted by isNumeric is appended, so "30" plus "7" gives "307".
                        // Any other label replaces the whole query.
                        if (JieObjectTools.isNumeric(keyLabel)) {
                            // 繼續輸入數字
                            String oldQuery = searchView.getQuery().toString();
                            String newQuery = oldQuery + keyLabel;
                            searchView.setQuery(newQuery, true);
                        } else {
                            searchView.setQuery(keyLabel, true);
                        }
                        break;
                }
            }
        });
        // The keyboard lives in the footer layout, so hiding footerLayout elsewhere also hides the
        // keyboard.
        footerLayout.addView(searchRouteKeyboard.searchKeyBoardLayout);
        footerLayout.setVisibility(View.VISIBLE);
    }

    private void update(Object object) {
        closeLoading();
        // The result is cast to ArrayList<JieBusRoute>, and update("") shows it with an empty
        // query.
        routeList = (ArrayList<JieBusRoute>) object;
        searchRouteListContent.routeList = routeList;
        searchRouteListContent.update("");
    }

    /**
     * Nothing is needed here, because onQueryTextChange already searches on every change.
     */
    @Override
    protected void onQueryTextSubmit(String query) {
        // 輸入時即搜尋，不需送出
    }

    @Override
    protected void onQueryTextChange(final String query) {
        // 顯示Loading
        showLoading();
        // The footer holding the keyboard is hidden while the query runs, and both the success and
        // failure paths show it again.
        footerLayout.setVisibility(View.GONE);

        JieBusRouteDAO.queryRouteList(query, new JieResponse() {
            @Override
            public void onSuccess(Object returnObject, JiePassObject jiePassObject) {
                // 關閉Loading
                closeLoading();
                footerLayout.setVisibility(View.VISIBLE);
                // 更新路線資料
                routeList = (ArrayList<JieBusRoute>) returnObject;
                searchRouteListContent.routeList = routeList;
                // The content receives the query text together with the matching routes.
                searchRouteListContent.update(query);
            }

            @Override
            public void onFailure(final String returnMessage, JiePassObject jiePassObject) {
                // 顯示錯誤訊息
                closeLoading();
                footerLayout.setVisibility(View.VISIBLE);
                searchRouteListContent.updateDefaultLayout(R.drawable.ic_error, returnMessage, "按此重試");
                searchRouteListContent.enableDefaultLayoutDescButton(new JieCallback() {
                    @Override
                    public void onComplete(Object returnObject, JiePassObject jiePassObject) {
                        // Retry clears the query instead of repeating the failed text. Clearing
                        // through setQuery is handled as another query change.
                        searchRouteListContent.disableDefaultLayoutDescButton();
                        searchView.setQuery("", true);
                    }
                });
                JieTips.show(returnMessage, "按此回報錯誤", JieColor.red, new JieCallback() {
                    @Override
                    public void onComplete(Object returnObject, JiePassObject jiePassObject) {
                        EvsaFenTools.openReport();
                    }
                });
            }
        });
    }

    @Override
    protected void setBodyBannerAdViewHolder(JieUINativeAdViewHolder nativeAdViewHolder) {
        super.setBodyBannerAdViewHolder(nativeAdViewHolder);
        // Turns on top media for the body banner native ad.
        nativeAdViewHolder.enableTopMedia();
    }
}
