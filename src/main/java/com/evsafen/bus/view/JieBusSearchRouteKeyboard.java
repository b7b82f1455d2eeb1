/*
 * Builds the 20-key route search keypad from an inflated layout. Each key is labelled from
 * JieBusKeyboardDAO, six keys get coloured backgrounds, and a tap reports the key's label through
 * the single callback. update() relabels the same TextViews in place when the DAO's labels change.
 */
package com.evsafen.bus.view;

import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsafen.bus.R;
import com.evsafen.bus.data.JieBusKeyboardDAO;
import com.evsafen.ui.activity.JieActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JieResource;

import java.util.ArrayList;

public class JieBusSearchRouteKeyboard {

    public RelativeLayout searchKeyBoardLayout = null;
    
    /**
     * Replaced in the constructor by the DAO's array, which must hold at least 20 labels, one per
     * key.
     */
    private String[] keyboardLabelArray = new String[] {"紅", "藍", "1", "2", "3", "綠", "棕", "4", "5", "6", "橘", "黃", "7", "8", "9", "更多", "F", "0", "重設", "刪除"};

    /**
     * Keys in layout order, with keyTextView i at index i-1, so update() can relabel them without
     * looking the views up again.
     */
    private final ArrayList<TextView> keyTextViewList = new ArrayList<TextView>();
    
    public JieBusSearchRouteKeyboard(final JieCallback callback) {
        keyboardLabelArray = JieBusKeyboardDAO.getKeyboardLabelArray();
        searchKeyBoardLayout = (RelativeLayout) JieActivity.currentActivity.getLayoutInflater(R.layout.jie_bus_layout_search_route_keyboard);
        
        // Views are found by the names keyTextView1 to keyTextView20, so the layout must define
        // all twenty ids.
        for (int i = 1 ; i <= 20 ; i++) {
            TextView keyTextView = searchKeyBoardLayout.findViewById(JieResource.getIdByName("keyTextView" + i));
            keyTextView.setText(keyboardLabelArray[i - 1]);
            keyTextViewList.add(keyTextView);
            
            int textColor = JieColor.white;
            int backgroundColor = JieColor.white;
            
            // Keys 1, 2, 6, 7, 11 and 12 get coloured backgrounds with white text; all other keys
            // keep a white background and use primary-coloured text so they stay readable.
            if (i == 1) {
                backgroundColor = JieColor.red;
            }
            else if (i == 2) {
                backgroundColor = JieColor.blueDark;
            }
            else if (i == 6) {
                backgroundColor = JieColor.greenDark;
            }
            else if (i == 7) {
                backgroundColor = JieColor.brown;
            }
            else if (i == 11) {
                backgroundColor = JieColor.orange;
            }
            else if (i == 12) {
                backgroundColor = JieColor.yellowDark;
            }
            else {
                textColor = JieColor.primary;
            }
            
            keyTextView.setTextColor(textColor);
            
            Drawable keyBackgroundDrawable = JieResource.getRadiusDrawable(10, backgroundColor);
            keyTextView.setBackground(keyBackgroundDrawable);
            
            JieActivity.currentActivity.addClickListener(keyTextView, new JieCallback() {
                @Override
                public void onComplete(Object object, JiePassObject passObject) {
                    // The label is read at click time, so after update() a key reports its new
                    // text without its listener being registered again.
                    CharSequence keyLabel = keyTextView.getText();
                    callback.onComplete(keyLabel);
                }
            });
        }
    }

    public void update() {
        // Colours are not reapplied, so the six coloured keys keep their colours whatever text the
        // new labels give them.
        keyboardLabelArray = JieBusKeyboardDAO.getKeyboardLabelArray();

        for (int i = 1 ; i <= 20 ; i++) {
            String label = keyboardLabelArray[i - 1];
            TextView keyTextView = keyTextViewList.get(i - 1);
            keyTextView.setText(label);
        }
    }
    
}
