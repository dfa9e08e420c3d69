/*
 * Handles user actions on the mail list screen and forwards them to MailListController: toolbar
 * clicks, item taps that open MailViewDetailActivity, long presses that select a message, and
 * scrolling. canRefresh gates remote loading for both load-more and the refresh button. Scroll
 * handling combines the state reported by onScrollStateChanged with the item count, and switches
 * the controller to its first-load state whenever fewer than two items remain below the visible
 * window. reset clears the scroll bookkeeping for a new list.
 */
package com.zalvitec.android.common.task;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalvitec.android.activity.addressbook.AddressBookActivity;
import com.zalvitec.android.activity.mail.MailBoxMoveToActivity;
import com.zalvitec.android.activity.mail.MailListController;
import com.zalvitec.android.activity.mail.MailManagerActivity;
import com.zalvitec.android.activity.mail.MailSearchActivity;
import com.zalvitec.android.activity.mail.MailViewDetailActivity;
import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.view.ListLoadMoreListener;
import com.zalvitec.android.view.PullToRefreshListView;

/**
 * One instance serves as the click, scroll, item, long-click, check and load-more listener, so all
 * these callbacks share the scroll and end-of-list fields below.
 */
public class MailListListener implements View.OnClickListener, AbsListView.OnScrollListener, 
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, 
        CompoundButton.OnCheckedChangeListener, ListLoadMoreListener {

    /**
     * The total item count seen on the last auto load
     */
    private int scrollPosition = 0;

    /**
     * Indicate auto load
     */
    private boolean autoLoad = true;

    /**
     * Current scroll state
     */
    private int scrollState = 0;
    
    private MailListController list;

    /**
     * Indicate refreshing state
     */
    private boolean refreshing = false;
    
    /**
     * Indicate the mail list has come to the end or not
     */
    private boolean endReached = false;

    public MailListListener(MailListController list) {
        this.list = list;
    }

    /**
     * Refresh shows more of the folder: from the local cache, then from the server.
     */
    private void refresh() {
        list.loadRemote();
    }

    /**
     * True while the controller's load is incomplete or its footer is shown. For example, a
     * complete load with a hidden footer returns false and blocks both load-more and the refresh
     * button.
     */
    private boolean canRefresh() {
        return !list.isLoadComplete() || list.isFooterVisible();
    }

    @Override
    public void onLoadMore(AbsListView listView) {
        // The view mode is set to VIEW_SELECT around the load and to VIEW_NORMAL right after it,
        // so the list ends in normal mode whatever mode it had before.
        if (canRefresh()) {
            list.setViewMode(MailListController.VIEW_SELECT);
            refresh();
            list.setViewMode(MailListController.VIEW_NORMAL);
        }
    }

    public void setRefreshing(boolean isRefreshing) {
        refreshing = isRefreshing;
    }

    public boolean isEndReached() {
        return endReached;
    }

    /**
     * Clears the stored item count and the end flag. autoLoad and scrollState keep their current
     * values.
     */
    public void reset() {
        scrollPosition = 0;
        endReached = false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        switch (id) {
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.chat_edit_btn:
            list.switchAdapter("MailListEditAdapter");
            break;
        case R.id.mail_list_check_all_btn:
            // Status 7 when the check-all box ends unchecked and 6 when it ends checked. The
            // footer is updated with that value before the same value is applied as the selected
            // option.
            int currentStatus = 7;
            if (((CheckBox)v).isChecked()) {
                currentStatus = 6;
            }
            // Reget footer
            list.updateFooter(currentStatus);
            list.onOptionSelected(currentStatus);
            break;
        case R.id.mail_list_footer:
            // Tapping the footer only collapses the rate list; when the list is closed the tap
            // does nothing.
            if (MailListController.rateListExpanded) {
                list.toggleRateList();
            }
            break;
        case R.id.mail_list_move_to_btn:
            Intent moveToIntent = new Intent(list.getActivity(),
                    MailBoxMoveToActivity.class);
            // Request code 1, so the move-to result returns to the list's activity.
            list.getActivity().startActivityForResult(moveToIntent, 1);
            break;
        case R.id.mail_list_compose_btn:
            Intent intent = new Intent(list.getActivity(),
                    AddressBookActivity.class);
            list.getActivity().startActivity(intent);
            break;
        case R.id.mail_list_delete_btn:
            list.markSelectedRead();
            break;
        case R.id.mail_list_refresh_btn:
            if (canRefresh()) {
                refresh();
            }
            break;
        // Each star button applies its index, 0 to 2, to the selected messages and then toggles
        // the rate list.
        case R.id.rate_star0:
            list.applyActionToSelected(0);
            list.toggleRateList();
            break;
        case R.id.rate_star1:
            list.applyActionToSelected(1);
            list.toggleRateList();
            break;
        case R.id.rate_star2:
            list.applyActionToSelected(2);
            list.toggleRateList();
            break;
        case R.id.mail_list_search_btn:
            MailSearchActivity.start(list.getActivity(), list.getCurrentFolder());
            break;
        case R.id.mail_list_forward_btn:
        	list.forwardSelected();
            break;
        case R.id.mail_list_rate_btn:
            list.toggleRateList();
            break;
        case R.id.mail_list_mailbox_btn:
            ((MailManagerActivity)list.getActivity()).openCloseMenu(null);
            break;
        case R.id.mail_list_mark_read_unread_btn:
        	// The read or unread choice is the tag of the button's textViewTab child, parsed as an
        	// int. A missing view, a missing tag or a non-numeric tag throws.
        	View tab = v.findViewById(R.id.textViewTab);
        	int tag = Integer.parseInt(tab.getTag().toString());
            list.markSelected(tag);
            break;
        default:
            break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The item view must contain both the id and uid text views. The message itself comes from
        // the adapter by position, and a null message opens nothing.
        if (v.findViewById(R.id.mail_list_item_id) != null 
                && ((TextView) v.findViewById(R.id.mail_list_item_id))
                        .getText().toString() != null) {
            if (((TextView) v.findViewById(R.id.mail_list_item_uid))
                    .getText().toString() != null) {

            	MessageInfo tempMessageInfo = list
                        .getAdapter().getMessageAt(position);
                if (tempMessageInfo != null) {
                	// The mail opens in the detail screen with the extras it reads (ids as
                	// Strings, the 1-based position in the folder).
                	Intent intent = new Intent(list.getActivity(), MailViewDetailActivity.class);
                	intent.putExtra("message_id", String.valueOf(tempMessageInfo.getId()));
                	intent.putExtra("message_uid", String.valueOf(tempMessageInfo.getUid()));
                	intent.putExtra("folderName", list.getCurrentFolder().getPath());
                	intent.putExtra("folderInfo", list.getCurrentFolder());
                	intent.putExtra("position", position + 1);
                	list.getActivity().startActivity(intent);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        // A long press is ignored while a PullToRefreshListView is refreshing; other list types
        // always select. The method returns true in both cases, so the long press is consumed and
        // no item click follows.
        boolean ret = true;
        /*
         * Do nothing while refreshing.
         */
        if (parent instanceof PullToRefreshListView) {
            ret = !((PullToRefreshListView) parent).isRefreshing();
        }
        if (ret) {
            list.selectMessage(position);
        }

        return true;
    }

    @Override
    public void onScroll(AbsListView listview, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // The first scroll callback after arming records the current item count and disarms.
        if (autoLoad) {
            if (totalItemCount == scrollPosition) {
            }
            autoLoad = false;
            scrollPosition = totalItemCount;
        }
        
        // Fewer than two items below the visible window counts as the bottom. For example, total
        // 20, first 15 and visible 4 leave 1, so the controller is set to STATE_FIRST_LOAD on each
        // such callback.
        if ((totalItemCount - firstVisibleItem - visibleItemCount) < 2) {
        	list.setMode(MailListController.STATE_FIRST_LOAD);
        }
        
        // Re-arms only during an active scroll (state not idle), near the bottom, and before
        // the end has been reached.
        if (visibleItemCount > 0 && scrollState != SCROLL_STATE_IDLE
                && !autoLoad && (totalItemCount - firstVisibleItem - visibleItemCount) < 2
                && !isEndReached()) {
            autoLoad = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView listview, int scrollState) {
        // The state is kept for the re-arm test in onScroll, and the same value is also passed to
        // the controller as a tab index.
        this.scrollState = scrollState;
        list.setTabIndex(scrollState);
    }
}
