/*
 * Screen template that adds a search box above the content. initView creates a SearchView, routes
 * both of its listener callbacks to the two overridable hooks, and makes the searchLayout
 * container visible.
 */
package com.evsafen.ui.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.evsafen.ui.R;
import com.evsafen.ui.util.JiePassObject;

/**
 * 上方有搜尋框的畫面範本：文字每次改變呼叫 onQueryTextChange，送出呼叫 onQueryTextSubmit。
 */
public class JieUISearchActivity extends JieUIActivity {

    protected SearchView searchView = null;

    @Override
    protected void initView(JiePassObject passObject) {
        super.initView(passObject);
        searchView = new SearchView(this);
        // Views keep their saved state only when they have an id, so this fixed id lets the typed
        // query survive recreation.
        searchView.setId(R.id.searchView);
        // Keeps the text field expanded instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                JieUISearchActivity.this.onQueryTextSubmit(query);
                // Returning true marks the event handled, so SearchView skips its default submit
                // action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                JieUISearchActivity.this.onQueryTextChange(text);
                return true;
            }
        });
        ViewGroup searchLayout = findViewById(R.id.searchLayout);
        searchLayout.addView(searchView);
        searchLayout.setVisibility(View.VISIBLE);
    }

    protected void onQueryTextSubmit(String query) {
    }

    protected void onQueryTextChange(String text) {
    }
}
