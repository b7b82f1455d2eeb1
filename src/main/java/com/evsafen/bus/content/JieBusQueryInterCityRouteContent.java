/*
 * Form for choosing the start and end cities of an inter-city bus query, reusing the from/to query
 * layout with the date and time rows hidden. fromCity and toCity hold the choice, and update()
 * copies them into the two text views. Tapping either circle opens the city selector. The arrow
 * swaps the pair.
 */
package com.evsafen.bus.content;

import android.view.View;

import com.evsafen.bus.activity.JieBusQueryInterCitySelectorActivity;
import com.evsafen.ui.content.JieUIQueryFromToContent;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JieTips;

import java.util.ArrayList;

/** 搭乘資訊，跨縣市公車</br>
 *  Model : JieBusQueryInterCityRouteContent
 *
 */

public class JieBusQueryInterCityRouteContent extends JieUIQueryFromToContent {

    // Data
    public ArrayList<String> cityList = null; // Data
    /**
     * Other classes write these fields directly and then call update() to redraw the form.
     */
    public String fromCity = "";
    public String toCity = "";

    @Override
    protected void initView(View view) {
        super.initView(view);
        // UI
        fromCity = cityList.get(1);
        toCity = cityList.get(4);
        tipsTextView.setText("請選擇出發與到達縣市：");
        fromLabelTextView.setText("出發縣市");
        toLabelTextView.setText("到達縣市");
        dateLayout.setVisibility( View.GONE );
        timeLayout.setVisibility( View.GONE );
        descTextView.setVisibility( View.VISIBLE );
        descTextView.setText( "提醒您：網路或交通延遲等因素可能會有幾分鐘的誤差，請提早候車。" );
        // Pushes the default cities into the text views once the labels are set.
        update();
    }

    // Data
    public void update() {
        fromTextView.setText(fromCity);
        toTextView.setText(toCity);
    }

    @Override
    protected void clickFromCircle() {
        // The second argument tells the selector which end it is filling: 0 for the start city, 1
        // for the end city.
        openActivity( JieBusQueryInterCitySelectorActivity.class , 0 );
    }

    @Override
    protected void clickToCircle() {
        openActivity( JieBusQueryInterCitySelectorActivity.class , 1 );
    }

    @Override
    protected void clickDate() {

    }

    @Override
    protected void clickTime() {

    }

    @Override
    protected void clickArrow() {
        // Data
        String tempCity = fromCity;
        // Swapped through a temporary, so a pair A→B becomes B→A before the form is redrawn.
        fromCity = toCity;
        toCity = tempCity;
        update();
        // Tips
        String message = "起訖縣市已經互換";
        JieTips.show(message, JieColor.green);
    }
}
