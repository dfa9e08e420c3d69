/*
 * Routes search-screen events to MailSearchActivity. Typing updates the search text and shows the
 * delete button only for non-blank text. Button clicks cancel the search, clear the text or pick a
 * search tab. Touches set the shared MailSearchActivity.active flag before the event is passed on
 * to the activity.
 */
package com.zalvitec.android.common.task;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;

import com.zalvitec.android.activity.mail.MailListController;
import com.zalvitec.android.activity.mail.MailSearchActivity;
import com.zalvitec.android.messenger.R;

import org.apache.commons.lang.StringUtils;

public class MailSearchWatcher implements TextWatcher, View.OnClickListener,
        View.OnTouchListener {

    private final MailSearchActivity searchActivity;

    public MailSearchWatcher(MailSearchActivity searchActivity) {
        this.searchActivity = searchActivity;
    }

    /**
     * The work happens in onTextChanged; this callback and beforeTextChanged are empty.
     */
    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

    }

    @Override
    public void onClick(View clickedView) {
        int clickedViewId = clickedView.getId();
        switch (clickedViewId) {
        case R.id.mail_search_cancel_btn:
            searchActivity.onBackPressed();
            break;
        case R.id.mail_search_delete_btn:
            searchActivity.clearSearchText();
            break;
        // Tab indexes do not follow the order of the cases: all uses 5 and attachment 4, while
        // from, to and subject use 1 to 3.
        case R.id.search_tab_all:
            searchActivity.selectTab(5);
            break;
        case R.id.search_tab_attachment:
            searchActivity.selectTab(4);
            break;
        case R.id.search_tab_from:
            searchActivity.selectTab(1);
            break;
        case R.id.search_tab_to:
            searchActivity.selectTab(2);
            break;
        case R.id.search_tab_subject:
            searchActivity.selectTab(3);
            break;
        default:
            break;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Whitespace-only text counts as blank, so it hides the delete button, but it is still
        // passed to setSearchText unchanged.
        if (!StringUtils.isBlank(s.toString())) {
            searchActivity.setDeleteButtonVisible(true);
        } else {
            searchActivity.setDeleteButtonVisible(false);
        }
        
        //Update search name
        searchActivity.setSearchText(s.toString());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touching the mail list sets active only while the rate list is expanded and otherwise
        // leaves it as it is. Touching any other view clears it. The event then goes to the
        // activity's onTouchEvent, whose result is returned.
        if (v.getId() == R.id.mail_list) {
            if (MailListController.rateListExpanded) {
                MailSearchActivity.active = true;
            }
        } else {
            MailSearchActivity.active = false;
        }
        return searchActivity.onTouchEvent(event);
    }

}
