/*
 * Reloads the search adapter's backing list and reveals the list view in a single run. It changes
 * views and the adapter, so it belongs on the UI thread.
 */
package com.zalvitec.android.activity.addressbook;

import android.view.View;

import java.util.List;

/**
 * Replaces the adapter's items with the search result for keyword and type, then shows the list.
 */
class ListRefreshTask implements Runnable {
    final ABTabView tabView;
    private final String keyword;
    private final int contactType;

    ListRefreshTask(ABTabView tabView, String keyword, int contactType) {
        this.tabView = tabView;
        this.keyword = keyword;
        this.contactType = contactType;
    }

    @Override
    public void run() {
        List result = tabView.contactService.loadContactsByType(keyword, contactType);
        // A null result keeps the previous items, yet the list is still shown and the loading
        // indicator hidden.
        if (result != null) {
            // Clearing before addAll replaces the items instead of appending them.
            tabView.searchAdapter.items.clear();
            tabView.searchAdapter.items.addAll(result);
            tabView.searchAdapter.notifyDataSetChanged();
        }
        tabView.searchListView.setVisibility(View.VISIBLE);
        tabView.showHideLoading(false);
    }
}
