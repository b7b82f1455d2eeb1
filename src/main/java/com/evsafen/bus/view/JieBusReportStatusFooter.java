/*
 * Notice footer: a darker bar warns that times may be off by a few minutes, and its button opens a
 * three-item report menu. The first two choices open fixed pages through EvsaFenTools.openURL, the
 * third opens EvsaFenTools.openReport, and any other index shows an interstitial ad.
 */
package com.evsafen.bus.view;

import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.util.JieAlert;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.view.JieUIStatusFooter;

public class JieBusReportStatusFooter extends JieUIStatusFooter {

    public JieBusReportStatusFooter(JieUIActivity activity) {
        super(activity);
        statusFooterLayout.setBackgroundColor(JieColor.primaryDark);
        descTextView.setText("提醒您：網路或交通延遲等因素，\n可能有幾分鐘誤差，請提早候車。");
        valueTextView.setText("     誤點/問題回報     ");

        enableValueButton(new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                JieAlert.showItems("誤點/問題回報", new String[]{"公車不準時/等不到公車", "司機過站不停/態度不佳", "App查詢功能故障回報"}, new JieCallback() {
                    @Override
                    public void onComplete(Object object, JiePassObject passObject) {
                        // getInt turns the chosen item into its position in the three-label array;
                        // any result outside 0 to 2 falls to the default branch.
                        int index = activity.getInt(object);

                        switch (index) {
                        case 0:
                            EvsaFenTools.openURL("https://busblog.example/2020/07/blog-post_18.html");
                            break;
                        case 1:
                            EvsaFenTools.openURL("https://busblog.example/2020/07/blog-post_46.html");
                            break;
                        case 2:
                            EvsaFenTools.openReport();
                            break;
                        default:
                            activity.showInterstitialAd();
                        }
                    }
                });
            }
        });
    }
    
}
