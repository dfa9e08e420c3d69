/*
 * Single-method callback; PullToRefreshListView passes itself, also when setRefreshing starts a
 * refresh.
 */
package com.zalvitec.android.view;

import android.widget.AbsListView;

/**
 * Told when the user pulls a PullToRefreshListView down past its header: the list asks for more
 * (older) rows or a refresh.
 */
public interface ListLoadMoreListener {
	void onLoadMore(AbsListView listView);
}
