/*
 * Lists the cities from JieBusCityDAO.cityLabelArray, each with a place icon and a search badge. A
 * tap returns the JieBusCityDAO.cityArray entry at the same position to the calling activity, so
 * the two arrays must share order and length.
 */
package com.evsafen.bus.content;

import android.view.View;

import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.ui.R;
import com.evsafen.ui.content.JieUIListContent;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.view.JieUIListItemViewHolder;

public class JieBusCityListContent extends JieUIListContent {

    @Override
    protected void initView(View containerView) {
        super.initView(containerView);

        this.addAllItems(JieArrayListTools.arrayToList(JieBusCityDAO.cityLabelArray));
    }

    @Override
    protected void setItemViewHolder(JieUIListItemViewHolder itemViewHolder, int position) {
        itemViewHolder.iconImageView.setImageResource(R.drawable.ic_place);

        itemViewHolder.titleTextView.setText(getItem(position).toString());

        itemViewHolder.descTextView.setVisibility(View.GONE);

        itemViewHolder.iconImageView.setColorFilter(JieColor.green);

        itemViewHolder.valueTextView.setText("路線搜尋");
        itemViewHolder.setValueTextViewBackgroundColor(JieColor.cyan);
    }

    @Override
    protected void clickItemViewHolder(JieUIListItemViewHolder itemViewHolder, int position) {
        // The tapped position indexes cityArray directly; a label array longer than cityArray
        // would throw here.
        activity.returnActivity(JieBusCityDAO.cityArray[position]);
    }

}
