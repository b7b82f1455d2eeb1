/*
 * Main-menu list whose items are JieMenu records built by addMenu. Each row shows the menu's icon
 * tinted with its colour, its title and its description, and hides the value text. A tap passes
 * the menu to openMenu, which acts only when the type is "activity" and then opens the Class held
 * in data.
 */
package com.evsafen.ui.content;

import com.evsafen.ui.view.JieUIListItemViewHolder;
import com.evsafen.ui.vo.JieMenu;

/**
 * 主畫面的功能選單：每個選單有圖示（以顏色標示）、標題與說明，點選後開啟其 Activity。
 */
public class JieUIMainListContent extends JieUIListContent {

    protected void addMenu(String type, String title, String desc, Object data, String extra, int iconResource, int color) {
        JieMenu menu = new JieMenu();
        menu.type = type;
        menu.title = title;
        menu.desc = desc;
        menu.data = data;
        menu.extra = extra;
        menu.iconResource = iconResource;
        menu.color = color;
        addItem(menu);
    }

    /**
     * 框架的其他選單：目前沒有。
     */
    protected void addMoreMenu() {
    }

    public void openMenu(JieMenu menu) {
        // Other types do nothing here, and a null type throws NullPointerException.
        if (menu.type.equals("activity")) {
            // For this type, data must be a Class or the cast throws; extra is not read here.
            openActivity((Class<?>) menu.data);
        }
    }

    @Override
    protected void setItemViewHolder(JieUIListItemViewHolder itemViewHolder, int position) {
        JieMenu menu = (JieMenu) getItem(position);
        itemViewHolder.iconImageView.setImageResource(menu.iconResource);
        itemViewHolder.iconImageView.setColorFilter(menu.color);
        itemViewHolder.titleTextView.setText(menu.title);
        itemViewHolder.descTextView.setText(menu.desc);
        itemViewHolder.valueTextView.setVisibility(android.view.View.GONE);
    }

    @Override
    protected void clickItemViewHolder(JieUIListItemViewHolder itemViewHolder, int position) {
        openMenu((JieMenu) getItem(position));
    }
}
