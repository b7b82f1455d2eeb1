/*
 * List content backed by an in-memory item list and a BaseAdapter that reads it directly.
 * Subclasses fill the list with the add, update and remove methods, each of which notifies the
 * adapter. Each row is drawn in setItemViewHolder from a JieUIListItemViewHolder kept as the row
 * view's tag. A default layout with icon, title and description can replace the list for empty or
 * error states, and its description can become a button. Optional long-press dragging moves one
 * item a step at a time by swapping neighbours.
 */
package com.evsafen.ui.content;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evsafen.ui.R;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieAnimation;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JieResource;
import com.evsafen.ui.view.JieUIListItemViewHolder;
import com.evsafen.ui.view.JieUINativeAdViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 清單內容：每個項目以 getItemViewSource 的版面顯示；載入中、無資料或錯誤時以預設內容（圖示、標題、說明）取代清單。
 * 廣告項目不插入。
 */
public class JieUIListContent extends JieUIContent {

    /**
     * Protected, unlike the other default-layout views, so subclasses can change the description
     * text directly.
     */
    protected TextView defaultDescTextView = null;

    private ListView listView = null;
    private View defaultLayout = null;
    private ImageView defaultIconImageView = null;
    private TextView defaultTitleTextView = null;
    /**
     * Position of the item being dragged, or INVALID_POSITION (-1) when no drag is active;
     * dragItem ignores touches while it is negative.
     */
    private int dragPosition = AdapterView.INVALID_POSITION;
    /**
     * Single source of rows. Items are held as Object so any type can be listed, and subclasses
     * cast them back when drawing.
     */
    private final ArrayList<Object> itemList = new ArrayList<>();
    /**
     * Reads itemList live, so a change to the list shows only after notifyDataSetChanged, which
     * every mutator below calls.
     */
    private final BaseAdapter itemAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids do not follow items when they move.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled and a holder is created only for new views. setItemViewHolder must
            // therefore set every field it uses, or a reused row keeps the previous item's values.
            if (convertView == null) {
                // Passing the parent with attachToRoot false applies the row's layout params
                // without adding the row to the parent.
                convertView = activity.getLayoutInflater().inflate(getItemViewSource(), parent, false);
                convertView.setTag(new JieUIListItemViewHolder(convertView));
            }
            setItemViewHolder((JieUIListItemViewHolder) convertView.getTag(), position);
            return convertView;
        }
    };

    @Override
    protected int getContentViewSource() {
        return R.layout.jie_ui_layout_list_content;
    }

    @Override
    protected void initView(View view) {
        listView = view.findViewById(R.id.listView);
        defaultLayout = view.findViewById(R.id.defaultLayout);
        defaultIconImageView = view.findViewById(R.id.defaultIconImageView);
        defaultTitleTextView = view.findViewById(R.id.defaultTitleTextView);
        defaultDescTextView = view.findViewById(R.id.defaultDescTextView);
        listView.setAdapter(itemAdapter);
        // The clicked row's tag is the holder set in getView, so click handlers get the same
        // holder that drew the row.
        listView.setOnItemClickListener((parent, itemView, position, id) ->
                clickItemViewHolder((JieUIListItemViewHolder) itemView.getTag(), position));
        super.initView(view);
    }

    /**
     * 項目的版面。
     */
    protected int getItemViewSource() {
        return R.layout.jie_ui_layout_list_item;
    }

    protected void setItemViewHolder(JieUIListItemViewHolder itemViewHolder, int position) {
    }

    protected void clickItemViewHolder(JieUIListItemViewHolder itemViewHolder, int position) {
    }

    /**
     * 長按拖拉時相鄰兩個項目交換。
     */
    protected void swapItemViewHolder(JieUIListItemViewHolder oldItemViewHolder, JieUIListItemViewHolder newItemViewHolder, int oldIndex, int newIndex) {
        // Only the list data moves here. The holders are passed for overrides that restyle rows,
        // and either may be null when that row is off screen.
        Collections.swap(itemList, oldIndex, newIndex);
        itemAdapter.notifyDataSetChanged();
    }

    protected void setAdViewHolder(JieUIListItemViewHolder itemViewHolder, int position) {
    }

    protected void setNativeAdViewHolder(JieUINativeAdViewHolder nativeAdViewHolder, int position) {
    }

    protected void addItem(Object item) {
        itemList.add(item);
        refreshAllItems();
    }

    /**
     * Appends in order and refreshes once; the elements are copied into itemList, so later changes
     * to the passed list are not seen.
     */
    protected void addAllItems(List<?> items) {
        itemList.addAll(items);
        refreshAllItems();
    }

    /**
     * Replaces all contents; it does not switch between the list and the default layout.
     */
    protected void updateAllItems(List<?> items) {
        itemList.clear();
        addAllItems(items);
    }

    protected void removeAllItems() {
        itemList.clear();
        refreshAllItems();
    }

    protected void removeItem(int position) {
        // An index out of range throws IndexOutOfBoundsException.
        itemList.remove(position);
        refreshAllItems();
    }

    protected void refreshAllItems() {
        itemAdapter.notifyDataSetChanged();
    }

    protected Object getItem(int position) {
        return itemList.get(position);
    }

    protected int getItemListSize() {
        return itemList.size();
    }

    protected void addAdItem() {
    }

    protected void insertAdItem(int index) {
    }

    protected void insertRepeatAdItem() {
    }

    protected void enableLongPressDrag(boolean isEnabled) {
        // A long press only records the start position and returns true to consume it, so no item
        // click follows; the touch listener does the moving.
        listView.setOnItemLongClickListener(isEnabled ? (parent, itemView, position, id) -> {
            dragPosition = position;
            return true;
        } : null);
        // Passing null for both listeners removes the handlers when dragging is turned off.
        listView.setOnTouchListener(isEnabled ? (v, event) -> dragItem(event) : null);
    }

    /**
     * Returns false while no drag is active, so the ListView scrolls and clicks normally. During a
     * drag it consumes every event, which also stops scrolling.
     */
    private boolean dragItem(MotionEvent event) {
        if (dragPosition < 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Row under the finger in list coordinates, or INVALID_POSITION over empty space.
            int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
            if (position != AdapterView.INVALID_POSITION && position != dragPosition) {
                // Moves only one step toward the finger per move event. Example: dragging from 2
                // with the finger over 5 swaps 2 and 3 and sets dragPosition to 3; later moves
                // keep stepping until it reaches the finger's row.
                int newPosition = dragPosition + (position > dragPosition ? 1 : -1);
                swapItemViewHolder(getItemViewHolder(dragPosition), getItemViewHolder(newPosition), dragPosition, newPosition);
                dragPosition = newPosition;
            }
        }
        else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Lifting or cancelling ends the drag, so later touches go back to normal handling.
            dragPosition = AdapterView.INVALID_POSITION;
        }
        return true;
    }

    private JieUIListItemViewHolder getItemViewHolder(int position) {
        // getChildAt takes an index among visible children, so the adapter position is shifted by
        // the first visible one; e.g. position 7 with position 5 at the top is child 2.
        View itemView = listView.getChildAt(position - listView.getFirstVisiblePosition());
        return itemView == null ? null : (JieUIListItemViewHolder) itemView.getTag();
    }

    /**
     * 捲動使該項目位於清單中央；尚未初始化或位置不存在時不動作。
     */
    protected void scrollToCenter(int position, boolean isAnimated) {
        if (listView != null && position >= 0 && position < itemList.size()) {
            // Places the item's top half the list height down, less 32 dp, which centres a row
            // about 64 dp tall. Example: an 800 px list at density 2 gives 400 - 64 = 336 px.
            int offset = listView.getHeight() / 2 - EvsaFenTools.dpToPx(32);
            if (isAnimated) {
                listView.smoothScrollToPositionFromTop(position, offset);
            }
            else {
                listView.setSelectionFromTop(position, offset);
            }
        }
    }

    public void updateDefaultLayout(int iconResource, String title, String desc) {
        defaultIconImageView.setImageResource(iconResource);
        // The icon is always tinted gray, whatever the resource's own colours.
        defaultIconImageView.setColorFilter(JieColor.gray);
        defaultTitleTextView.setText(title);
        defaultDescTextView.setText(desc);
    }

    public void showDefaultLayout() {
        showDefaultLayout(true);
    }

    public void showDefaultLayout(boolean isAnimated) {
        // The list and the default layout are shown one at a time; hideDefaultLayout reverses
        // both.
        listView.setVisibility(View.GONE);
        defaultLayout.setVisibility(View.VISIBLE);
        if (isAnimated) {
            JieAnimation.fadeIn(defaultLayout);
        }
    }

    public void hideDefaultLayout() {
        defaultLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    public void showErrorDefaultLayout(String title, String desc) {
        // Uses the error icon and always fades in.
        updateDefaultLayout(R.drawable.ic_error, title, desc);
        showDefaultLayout();
    }

    /**
     * 預設內容的說明文字變成按鈕。
     */
    public void enableDefaultLayoutDescButton(JieCallback callback) {
        // Gives 12 dp padding at the sides and 6 dp at top and bottom, a rounded accent background
        // with a 21 dp radius, and white text.
        int padding = EvsaFenTools.dpToPx(12);
        defaultDescTextView.setPadding(padding, padding / 2, padding, padding / 2);
        defaultDescTextView.setBackground(JieResource.getRadiusDrawable(EvsaFenTools.dpToPx(21), JieColor.accent));
        defaultDescTextView.setTextColor(JieColor.white);
        addClickListener(defaultDescTextView, callback);
    }

    public void enableDefaultLayoutDescButton(int widthDp, int heightDp, JieCallback callback) {
        // Both dp values are converted to pixels before the button styling is applied.
        setDefaultDescTextViewSize(EvsaFenTools.dpToPx(widthDp), EvsaFenTools.dpToPx(heightDp));
        enableDefaultLayoutDescButton(callback);
    }

    public void disableDefaultLayoutDescButton() {
        // Restores wrap-content size, no background, gray text and no click handling, undoing
        // either enable variant.
        setDefaultDescTextViewSize(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        defaultDescTextView.setBackground(null);
        defaultDescTextView.setTextColor(JieColor.gray);
        defaultDescTextView.setOnClickListener(null);
        defaultDescTextView.setClickable(false);
    }

    private void setDefaultDescTextViewSize(int width, int height) {
        // The cast requires the description view to sit directly in a LinearLayout; any other
        // parent's params throw ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) defaultDescTextView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        defaultDescTextView.setLayoutParams(layoutParams);
    }
}
