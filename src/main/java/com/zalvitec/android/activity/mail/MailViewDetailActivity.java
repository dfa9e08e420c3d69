/*
 * Shows one mail message in full within a folder and lets the user step to neighbouring messages,
 * reply, forward, move, delete, star it and save its attachments. onCreate resolves the account
 * and folder from the application and the launching intent. It builds a footer whose buttons
 * depend on the folder type and wires every button to one shared click listener before calling
 * loadMessage. loadMessage reads the stored detail through the detail service, starts a background
 * task when no HTML body is stored, and posts binding to the UI thread. Move, delete and purge all
 * end in moveAfterRemoval, and each change to a message is mirrored into the folder manager's
 * in-memory message list.
 */
package com.zalvitec.android.activity.mail;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.AttachmentInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.bizbean.mail.MailDetailParamInfo;
import com.zalvitec.android.bizbean.mail.MessageDetailInfo;
import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.bizbean.mail.SearchInfo;
import com.zalvitec.android.common.ShiftUtils;
import com.zalvitec.android.common.task.MailDetailTask;
import com.zalvitec.android.common.task.MailViewDetailListener;
import com.zalvitec.android.control.AttachmentView;
import com.zalvitec.android.control.DubuWebView;
import com.zalvitec.android.control.FooterBar;
import com.zalvitec.android.control.RecipientLayout;
import com.zalvitec.android.folder.FolderManager;
import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.service.mailapi.MessageDetailService;
import com.zalvitec.android.service.impl.mail.MailFolderHelper;
import com.zalvitec.android.service.impl.mail.MailListService;
import com.zalvitec.android.service.impl.mail.MessageDetailServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * State shared across methods: position is the 1-based index of the shown message among
 * folder.getTotalLocal() local messages and decides which nav buttons are enabled. messageId
 * selects the stored detail, while messageUid goes into the request parameters. The reply popup's
 * open state is held twice, in the reply button's tag and in popupVisible, and the two must change
 * together.
 */
public class MailViewDetailActivity extends BaseActivity {
    
	/**
	 * The clickListener.
	 */
	private MailViewDetailListener clickListener;

	/**
	 * The messageService.
	 */
	private MessageDetailService messageService;

	/**
	 * The folderService.
	 */
	private MailFolderHelper folderService;

	/**
	 * The mailActionService.
	 */
	private MailListService mailActionService;

	/**
	 * The messageId.
	 */
	private String messageId;

	/**
	 * The messageUid.
	 */
	public String messageUid;

	/**
	 * The foldername.
	 */
	String folderName;

	/**
	 * The mailDetailParam.
	 */
	private MailDetailParamInfo mailDetailParam;

	/**
	 * The messageDetail.
	 */
	private MessageDetailInfo messageDetail;
	
	/**
	 * The folder.
	 */
	FolderInfo folder;
	
	/**
	 * The account.
	 */
	private AccountInfo account;

	/**
	 * The mailCache.
	 */
	private FolderManager mailCache;

	/**
	 * The position.
	 */
	int position;

	/**
	 * The previousButton.
	 */
	private RelativeLayout previousButton;

	/**
	 * The nextButton.
	 */
	private RelativeLayout nextButton;

	/**
	 * The searchInfo.
	 */
	private SearchInfo searchInfo = null;
	
	/**
     * The gestureDetector.
     */
    private GestureDetector gestureDetector = null;
    
    /**
     * The popupVisible.
     */
    public boolean popupVisible = false;
    
    /**
	 * The progressDialog.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * The htmlTask.
	 */
	private MailDetailTask htmlTask = null;
	
	/**
	 * The loadingCount.
	 */
	private int loadingCount = 0;
	
	/**
	 * The loadingViews.
	 */
	List loadingViews;
	
	/**
	 * The contentView.
	 */
	public DubuWebView contentView = null;

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override 
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features such as a missing title bar must be requested before setContentView, so
        // these calls cannot move below it.
        requestNoTitleBar();
        onInit();
        setContentView(R.layout.mail_view_detail_message);
        try {
            DubuApplication app = (DubuApplication) getApplication();
            if (app == null) {
                finish();
            } else {
                this.account = app.getAccount();
                // Without an account nothing can be loaded, so the screen closes.
                if (this.account == null) {
                    finish();
                    return;
                }
                String userName = this.account.getUserName();
            	String sessionId = this.account.getSessionId();
            	int domainId = this.account.getDomainId();
            	int accountId = this.account.getAccountId();
                this.clickListener = new MailViewDetailListener(this);
                
                // Both helpers get the base class's fallbackName and dbName, the same pair the
                // detail service is built with later.
                folderService = new MailFolderHelper(this, fallbackName, dbName);
                mailActionService = new MailListService(this, fallbackName, dbName);
                
                Intent i = getIntent();
                this.messageId = i.getStringExtra("message_id");
                this.messageUid = i.getStringExtra("message_uid");
                this.folderName = i.getStringExtra("folderName");
                // searchInfo may be null; it is passed unchanged to the folder count update and to
                // the previous/next lookups, so search results and plain folders share one
                // navigation path.
                this.searchInfo = (SearchInfo) i.getSerializableExtra("searchInfo");
                
                FolderInfo folderInfo = (FolderInfo) i.getSerializableExtra("folderInfo");
                if (folderInfo != null) {
                	// The folder from the intent only supplies an id; the stored copy for this
                	// account is reloaded so its counts and path are current. A folder that is not
                	// found leaves this.folder null.
                	folderInfo = folderService.getFolderById(folderInfo.getId(), this.account);
                	if (folderInfo != null) {
                		this.folder = folderInfo;
                		folderService.updateFolderCounts(this.folder, this.searchInfo);
                	}
                }
                
                // Without a folder there is no footer, position or path, so the screen closes.
                if (this.folder == null) {
                    finish();
                    return;
                }
                
                // setupFooter must run before setupButtons: bindNavButtons looks up the prev and
                // next views that the footer creates.
                setupFooter();
                
                setupButtons();
                
                // A missing extra counts as the first message.
                this.position = i.getIntExtra("position", 1);

                // Example: position 1 of 5 disables only previous, 5 of 5 disables only next, and
                // 1 of 1 disables both.
                if (this.position == 1) {
                    this.previousButton.setEnabled(false);
                }
                
                // folderInfo is the same object as this.folder here, since the folder is only ever
                // set from it.
                if (this.position == folderInfo.getTotalLocal()) {
                    this.nextButton.setEnabled(false);
                }
                
                this.mailCache = FolderManager.getInstance(getApplication());
                
                // The request parameters carry the account's session data plus the folder path and
                // message uid; the background task and attachment downloads read them through
                // getParamInfo.
                this.mailDetailParam = new MailDetailParamInfo();
                
                this.mailDetailParam.setAccountId(accountId);
                this.mailDetailParam.setDomainId(domainId);
                this.mailDetailParam.setSessionId(sessionId);
                this.mailDetailParam.setUserName(userName);
                this.mailDetailParam.setFolderName(folderInfo.getPath());
                // Long.valueOf throws when the uid extra is missing or not numeric; the catch
                // below wraps that in AppException, so onCreate fails rather than showing an empty
                // screen.
                this.mailDetailParam.setIdMail(Long.valueOf(this.messageUid));
                
                // The detector is fed every event from dispatchTouchEvent while the reply popup is
                // closed.
                this.gestureDetector = new GestureDetector(new MailDetailScrollListener(this));
                
                loadMessage();
            }

        } catch (final Exception e) {
            Log.e("Zentro Mail Detail", "", e);
            // The exception is logged and then rethrown wrapped, so a failed setup ends the
            // activity instead of leaving it half built.
            throw new AppException("onCreate", e);
        }
    }
  
    /**
	 * Bind Nav Buttons
	 */
	public void bindNavButtons() {
		// Previous and next are used without a null check because every footer variant built in
		// setupFooter contains them; the other buttons exist only for some folder types and are
		// therefore checked.
		this.previousButton = (RelativeLayout)findViewById(R.id.mail_view_detail_previous_btn);
		this.previousButton.setOnClickListener(this.clickListener);
		
		this.nextButton = (RelativeLayout)findViewById(R.id.mail_view_detail_next_btn);
        this.nextButton.setOnClickListener(this.clickListener);
        
        RelativeLayout replyButton = (RelativeLayout)findViewById(R.id.mail_view_detail_reply_btn);
        if (replyButton != null) {
        	replyButton.setOnClickListener(this.clickListener);
        	// Tag 0 means the popup is hidden. A rebind resets it to 0, which is why callers close
        	// an open popup before rebuilding the footer, keeping popupVisible in step.
        	replyButton.setTag(0);
        }
        
        RelativeLayout forwardButton = (RelativeLayout)findViewById(R.id.mail_view_detail_forward_btn);
        if (forwardButton != null) forwardButton.setOnClickListener(this.clickListener);
        
        RelativeLayout moveButton = (RelativeLayout)findViewById(R.id.mail_view_detail_move_to_btn);
        if (moveButton != null) moveButton.setOnClickListener(this.clickListener);
        
        RelativeLayout deleteButton = (RelativeLayout)findViewById(R.id.mail_view_detail_delete_btn);
        if (deleteButton != null) deleteButton.setOnClickListener(this.clickListener);
        
        RelativeLayout editButton = (RelativeLayout)findViewById(R.id.mail_view_detail_compose_draft_btn);
        if (editButton != null) editButton.setOnClickListener(this.clickListener);
        
        RelativeLayout sendAgainButton = (RelativeLayout)findViewById(R.id.mail_view_detail_send_again_btn);
        if (sendAgainButton != null) sendAgainButton.setOnClickListener(this.clickListener);
	}
	
	/**
     * Set up footer buttons
     */
    private void setupFooter() {
        // Reset on every footer rebuild; positionReplyPopup adds one each time it moves the popup.
        this.loadingCount = 0;
        if (this.folder != null) {
        	String[] footerStrings;
        	int[] footerButtonsIds;
        	String extra_info = "2"; // extra info
        	switch (this.folder.getType()) {
        	case 2: // drafts
        		// Only the type-2 footer passes a null extra value to FooterBar; every other type
        		// passes the default.
        		extra_info = null;
        		// The id and label arrays are parallel: label i belongs to button i, so both must
        		// change together and keep the same length.
        		footerButtonsIds = new int[]{
        				R.id.mail_view_detail_previous_btn, 
        				R.id.mail_view_detail_next_btn, 
        				R.id.mail_view_detail_compose_draft_btn};
        		footerStrings = new String[]{
        				getString(R.string.mail_detail_footer_button_prev), 
        				getString(R.string.mail_detail_footer_button_next), 
        				getString(R.string.mail_detail_footer_button_compose)};
        		break;
        	case 3: // sent
        		// Type 3 gets the default six buttons plus send-again.
        		footerButtonsIds = new int[]{
        				R.id.mail_view_detail_previous_btn, 
        				R.id.mail_view_detail_next_btn,
        				R.id.mail_view_detail_reply_btn, 
        				R.id.mail_view_detail_forward_btn, 
        				R.id.mail_view_detail_move_to_btn, 
        				R.id.mail_view_detail_delete_btn,
        				R.id.mail_view_detail_send_again_btn};
        		footerStrings = new String[]{
        				getString(R.string.mail_detail_footer_button_prev), 
        				getString(R.string.mail_detail_footer_button_next), 
        				getString(R.string.mail_detail_footer_button_reply), 
        				getString(R.string.mail_detail_footer_button_forward), 
        				getString(R.string.mail_detail_footer_button_moveto), 
        				getString(R.string.mail_detail_footer_button_detele),
        				getString(R.string.mail_detail_footer_button_send_again)};
        		break;
        	default:
        		// Any other type, including the type 4 that deleteCurrentMessage purges from, gets
        		// the six-button footer.
        		footerButtonsIds = new int[]{
        				R.id.mail_view_detail_previous_btn, 
        				R.id.mail_view_detail_next_btn,
        				R.id.mail_view_detail_reply_btn, 
        				R.id.mail_view_detail_forward_btn, 
        				R.id.mail_view_detail_move_to_btn, 
        				R.id.mail_view_detail_delete_btn};
        		footerStrings = new String[]{
        				getString(R.string.mail_detail_footer_button_prev), 
        				getString(R.string.mail_detail_footer_button_next), 
        				getString(R.string.mail_detail_footer_button_reply), 
        				getString(R.string.mail_detail_footer_button_forward), 
        				getString(R.string.mail_detail_footer_button_moveto), 
        				getString(R.string.mail_detail_footer_button_detele)};
        		break;
        	}
        	showFooter(footerButtonsIds, footerStrings, extra_info);
        	// Runs after showFooter because it looks up the reply button the footer just created.
        	// The type-2 footer has no reply button, so its popup stays unwired.
        	setupReplyPopup();
        }
    }
    
    /**
     * Position reply popup under reply button (resize by string length and position)
     */
	public void positionReplyPopup() {
    	try {
			// Aligns the popup's left edge with the reply button and makes it as wide as the
			// button or as the reply-all label, whichever is larger. Any exception, such as a
			// missing view, is only logged and leaves the popup where it was.
			RelativeLayout replyButton = (RelativeLayout) findViewById(R.id.mail_view_detail_reply_btn);
			LinearLayout replyPopup    = (LinearLayout) findViewById(R.id.ReplyPopup);
			int buttonWidth    = replyButton.getWidth();
			int innerPadding   = 0;
    		// The left offset of the button's inner view is reused as the popup labels' side
    		// margin, so the labels line up with the button text.
    		innerPadding = replyButton.findViewById(R.id.tabMain).getLeft();
    		int buttonX = replyButton.getLeft();
			// The measuring is skipped when the popup already starts at the button's left edge.
			if (buttonX != replyPopup.getLeft()) {
				TextView replyAllView = (TextView) replyPopup.findViewById(R.id.textViewAll);
				TextView replyOneView = (TextView) replyPopup.findViewById(R.id.textViewOne);
				
				Paint textPaint = new Paint();
				textPaint.setTextSize(getResources().getDimension(R.dimen.detail_large_size));
	    		LinearLayout.LayoutParams allParams = (LinearLayout.LayoutParams) replyAllView.getLayoutParams();
	    		LinearLayout.LayoutParams oneParams = (LinearLayout.LayoutParams) replyOneView.getLayoutParams();
	    		allParams.leftMargin = innerPadding;
	    		oneParams.leftMargin = innerPadding;
				// measure the reply-all label with the view's own paint
				float replyAll = replyAllView.getPaint().measureText(getString(R.string.mail_detail_footer_button_reply_all));
	    		// Example: a label 90.4 px wide with 8 px padding gives round(106.4) = 106. A 120
	    		// px button keeps the popup at 120 with no right margins, while a 100 px button
	    		// makes it 106 and adds 8 px right margins.
	    		int wrap = Math.round(replyAll + innerPadding * 2);
	    		if (wrap > buttonWidth) {
	    			allParams.rightMargin = innerPadding;
		    		oneParams.rightMargin = innerPadding;
	    		} else {
	    			wrap = buttonWidth;
	    		}
	    		// set popup
	    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) replyPopup.getLayoutParams();
		    	// The popup's RelativeLayout margin, not its current left, is what moves it, so
		    	// the change shows after the next layout pass.
		    	params.leftMargin = buttonX;
		    	replyPopup.getLayoutParams().width = wrap;
		    	this.loadingCount++;
			}
    	} catch (final Exception e) {
            Log.e("Zentro Mail Detail", "", e);
        }
    }
    
    /**
     * Setup popup clickers
     */
    private void setupReplyPopup() {
    	// setup reply popup clickers
    	RelativeLayout replyButton = (RelativeLayout) findViewById(R.id.mail_view_detail_reply_btn);
		if (replyButton != null) {
			LinearLayout replyPopup = (LinearLayout) findViewById(R.id.ReplyPopup);
	    	replyPopup.findViewById(R.id.reply_all_popup).setOnClickListener(this.clickListener);
	    	replyPopup.findViewById(R.id.reply_one_popup).setOnClickListener(this.clickListener);
			// Posting defers positioning until the button has been laid out; before that its width
			// and left are still zero.
			replyButton.post(new ReplyPopupPositionRunnable(this));
		}
    }
    
    /**
     * Show/Hide reply popup.
     */
    public void toggleReplyPopup() {
    	// Nothing happens to the popup when the current footer has no reply button.
    	RelativeLayout replyButton = (RelativeLayout) findViewById(R.id.mail_view_detail_reply_btn);
		if (replyButton != null) {
			LinearLayout replyPopup = (LinearLayout) findViewById(R.id.ReplyPopup);
			// The tag is parsed from its string form, so it must hold a number; bindNavButtons
			// sets it to 0.
			int tag = Integer.parseInt(replyButton.getTag().toString());
			if (tag == 0) {
				// turn on
				ImageView imageView = (ImageView) replyButton.findViewById(R.id.rate_arrow);
				imageView.setImageResource(R.drawable.rate_arrow_up);
				replyPopup.setVisibility(View.VISIBLE);
    		} else {
    			//turn off
				ImageView imageView = (ImageView) replyButton.findViewById(R.id.rate_arrow);
				imageView.setImageResource(R.drawable.rate_arrow_down);
				replyPopup.setVisibility(View.GONE);
    		}
			// Flips 0 to 1 and 1 to 0.
			tag = (tag + 1) % 2;
			replyButton.setTag(tag);
			// popupVisible must flip together with the tag or the two fall out of step.
			popupVisible = !popupVisible;
		}
		// The popup is positioned right after it becomes visible, which also catches a button that
		// moved since the posted first positioning.
		if (popupVisible) {
			positionReplyPopup();
		}
    }
    
    /**
     * Set up buttons - add button listners.
     */
    private void setupButtons() {
    	try {
	    	// All lookups share one try, so a missing view stops the wiring of the views after it
	    	// and is only logged.
	    	LinearLayout backToListButton = (LinearLayout) findViewById(R.id.mail_view_detail_back_list_btn);
	    	backToListButton.setOnClickListener(this.clickListener);
	    	
	        ImageButton composeButton = (ImageButton) findViewById(R.id.mail_view_detail_compose_btn);
	        composeButton.setOnClickListener(this.clickListener);
	        
	        ImageButton attachmentButton = (ImageButton) findViewById(R.id.mail_compose_show_hide_att);
	    	attachmentButton.setOnClickListener(this.clickListener);
	    	
	    	LinearLayout attachmentHeader = (LinearLayout) findViewById(R.id.mail_view_detail_attachments_header);
	    	attachmentHeader.setOnClickListener(this.clickListener);
	    	
	    	ImageButton addrExpBtn = (ImageButton) findViewById(R.id.mail_view_detail_addr_exp_btn);
	        addrExpBtn.setOnClickListener(this.clickListener);
	        
	        LinearLayout detailFromCtn = (LinearLayout) findViewById(R.id.detail_from_ctn);
 	        detailFromCtn.setOnClickListener(this.clickListener);
	        findViewById(R.id.mail_view_detail_addr_from).setOnClickListener(this.clickListener);
 	        
	        // Bind Nav Buttons
	    	bindNavButtons();
	    	
	    	final float scale = getScreenDensity();
	    	ImageView star = (ImageView) findViewById(R.id.mail_view_detail_star_icon);
	        // The star's click listener and enlarged touch area are attached in
	        // onWindowFocusChanged, once its size is known.
	        star.setClickable(true);
	        
	        contentView = (DubuWebView) findViewById(R.id.mail_view_detail_content_txt);
	        contentView.initSettings();

	        // The mail settings' font size drives the recipient rows' text size through
	        // ShiftUtils.
	        int font_size = DubuApplication.getInstance().getMailSettings().getFontSize();

	        // derive the recipient text size from the configured font size
	        int size = ShiftUtils.shiftBackward(15, font_size);
	        // recipient type 1 = to, 2 = cc
	    	RecipientLayout toLayout = (RecipientLayout) findViewById(R.id.mail_view_detail_to_ctn_1);
	        // The To and CC rows are set up identically apart from the recipient type argument.
	        toLayout.setup(60, scale, false, R.layout.recipient_header_1, 1, this.clickListener, size);
	        
	        RecipientLayout ccLayout = (RecipientLayout) findViewById(R.id.mail_view_detail_cc_ctn_1);
	        ccLayout.setup(60, scale, false, R.layout.recipient_header_1, 2, this.clickListener, size);
	        
	        ImageButton saveAllAtt = (ImageButton) findViewById(R.id.mail_view_save_all_att_btn);
	        saveAllAtt.setOnClickListener(this.clickListener);
            
    	} catch (Exception e) {
    		Log.e("Zentro Mail Detail", "", e);
        }
    }
    
    /**
	 * Move after removal.
	 */
    private void moveAfterRemoval() {
    	// Example: with 5 local messages, deleting at position 5 leaves 4, and 5 == 4 + 1, so the
    	// previous message loads at position 4. Deleting at position 3 sets position to 2, then
    	// loadNextMessage moves to 3, looking up the neighbour of the removed message. Deleting
    	// the only message leaves 0 and closes the screen.
    	this.folder.setTotalLocal(this.folder.getTotalLocal() - 1);
		if (this.folder.getTotalLocal() == 0) {
			this.onBackPressed();	
			return;
		}
		if (this.position == this.folder.getTotalLocal() + 1) {
			// the last message was removed, move backwards
			loadPreviousMessage();
		} else {
			// else, show the message that took the removed one's place
			this.position--;
			this.loadNextMessage();
		}
    }
    
    /**
     * Show progress dialog for loading attachments
     */
    private void showProgressDialog() {
    	// One dialog is created and reused; later calls only show it again. It is indeterminate
    	// and ignores touches outside it.
    	if (this.progressDialog == null) {
    		this.progressDialog = new ProgressDialog(this);
    		this.progressDialog.setTitle(getResources().getString(R.string.compose_dialog_attachment_title));
    		this.progressDialog.setMessage(getResources().getString(R.string.compose_dialog_attachment_loading));
    		this.progressDialog.setIndeterminate(true);
    		this.progressDialog.setCanceledOnTouchOutside(false);
    	}
    	this.progressDialog.show();
    }
    
	/**
	 * On load attachment task completion
	 * 
	 * @param view - the attachment view that finished
	 */
    public void onLoadingViewDone(AttachmentView view) {
    	// Example: with three views and one still downloading, the dialog stays open until that
    	// view reports done. An empty list counts as all downloaded and dismisses it.
    	if (loadingViews != null) {
			boolean allDownloaded = true;
			Iterator<AttachmentView> itr = loadingViews.iterator();
			while (itr.hasNext()) {
				if (!itr.next().isDownloaded()) allDownloaded = false;
			}
			if (allDownloaded) dismissProgressDialog();
		}
    }

    /**
     * Dismiss popup dialog
     */
    private void dismissProgressDialog() {
    	if (this.progressDialog != null) {
    		this.progressDialog.dismiss();
    	}
    }
    
    /**
     * Show message detail.
     */
    private void showMessageDetail(MessageDetailInfo messageDetail) {
    	
    	// runOnUiThread runs the binder at once when already on the UI thread and queues it
    	// otherwise, so callers need not be on the UI thread.
    	this.runOnUiThread(new MailDetailBinder(this, messageDetail, this));
    }
    
    /**
     * Delete a list of messages.
     */
    private void deleteMessages(List<MessageDetailInfo> lstMessageInfo){
    	try {
    		// The first call removes the message locally, with the network state passed in. Only
    		// when it succeeds does the cache change, the screen move to a neighbour and, when
    		// online, the server-side call run.
    		if (mailActionService.deleteMessages(
        			lstMessageInfo, 
        			this.account,
        			isNetworkAvailable())) {
        		// remove from cache
        		List<MessageInfo> lstMails = mailCache.getFolders();
        		for (MessageInfo message : lstMails) {
	                if (message.equals(this.messageDetail)) {
	                	// Breaking right after remove is required: continuing a for-each over a
	                	// list just changed structurally would throw
	                	// ConcurrentModificationException.
	                	lstMails.remove(message);
	                	break;
	                }
	            }
        		// move to next/prev message detail
        		moveAfterRemoval();
        		// moveAfterRemoval runs before this call, so the neighbouring message is already
        		// loaded when the server delete starts.
        		if (isNetworkAvailable()) mailActionService.deleteMessages(lstMessageInfo, this.account);
        	}
    	} catch (final Exception e) {
            Log.e("Zentro Mail Detail", "", e);
        }
    }
    
    /**
    * Show footer.
    * 
    * @param buttonsId - resource IDs for each button
    * @param buttonsString - strings for each button
    * @param extraData - extra information
    */
   private void showFooter(
    		int[] buttonsId, 
    		String[] buttonsString,
    		String extraData) {
    	
    	try {
        	RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.mail_view_detail_message);
        	if (mainLayout != null) {
	    		// An existing footer is removed first, so the repeated calls from
	    		// onConfigurationChanged and onNewIntent never stack two footers.
	    		if (findViewById(R.id.footer_container) != null) {
	    			mainLayout.removeView(findViewById(R.id.footer_container));
	    		}
	    		FooterBar footer = new FooterBar(
	    				this, 
	    				buttonsString, 
	    				buttonsId,
	    				extraData,
	    				R.id.footer_container,
	    				R.dimen.detail_large_size,
	    				0,
	    				R.drawable.mail_footer_bg_selector,
	    				R.color.mail_view_detail_attachment,
	    				"-1");
	
	    		// Buttons are built before the footer is added to the layout.
	    		footer.buildButtons();
	    		
	    		// add the layout
	    		mainLayout.addView(footer);
	    		// The params are read after addView and cast to RelativeLayout's type before the
	    		// footer is pinned to the bottom.
	    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) footer.getLayoutParams();
	    		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    		footer.setLayoutParams(params);
        	}
    	} catch (final Exception ex) {
    		Log.e("Zentro Mail Detail", "", ex);
    	}
    }

 	/**
 	 * @return the paramInfo
 	 */
 	public MailDetailParamInfo getParamInfo() {
 		return this.mailDetailParam;
 	}

 	/**
 	 * @return the messageId
 	 */
 	public String getMessageId() {
 		return this.messageId;
 	}

 	/**
 	 * @return the messageUid
 	 */
 	public String getMessageUid() {
 		return this.messageUid;
 	}

 	/**
     * Show/Hide Recipient to and cc containers
     */
    public void updateRecipientVisibility() {
    	try {
			View toSeparator = findViewById(R.id.mail_view_detail_to_separator);
			LinearLayout toCtn = (LinearLayout) findViewById(R.id.mail_view_detail_to_ctn);
			LinearLayout ccCtn = (LinearLayout) findViewById(R.id.mail_view_detail_cc_ctn);
			View ccSeparator = findViewById(R.id.mail_view_detail_cc_separator);
			int visibility;
			// The To container's current state decides the toggle: visible becomes gone and
			// anything else becomes visible, and the To separator follows it.
			if (toCtn.getVisibility() == View.VISIBLE ) {
				visibility = View.GONE;
			} else {
				visibility = View.VISIBLE;
			}
			toSeparator.setVisibility(visibility);
			toCtn.setVisibility(visibility);
			// A blank CC keeps the CC row and its separator hidden whatever the toggle, so
			// expanding never shows an empty CC row.
			if (StringUtils.isBlank(this.messageDetail.getCc())) {
				ccCtn.setVisibility(View.GONE);
				ccSeparator.setVisibility(View.GONE);
			} else {
				ccCtn.setVisibility(visibility);
				ccSeparator.setVisibility(visibility);
			}
			ImageButton addrExpBtn = (ImageButton) findViewById(R.id.mail_view_detail_addr_exp_btn);
			// The button shows the collapse icon while the rows are open and the expand icon while
			// they are closed.
			if (visibility == View.VISIBLE) {
				addrExpBtn.setBackgroundResource(R.drawable.icon_collapse_normal);
			} else {
				addrExpBtn.setBackgroundResource(R.drawable.icon_expanse_normal);
			}
    	} catch (final Exception ex) {
    		Log.e("Zentro Mail Detail", "", ex);
    	}
    }
    
    /**
     * Toggle star of current message.
     */
    public void toggleStar() {
    	// Only acts when a message is loaded. Exceptions are swallowed without logging, leaving
    	// the star as it was.
    	if (this.messageDetail != null) {
    		try {
    			int currentStar = messageDetail.getStar();
        		// The star cycles 0 to 1, 1 to 2 and 2 back to 0.
        		int star = (currentStar + 1) % 3;
        		List<MessageInfo> messageInfo = new ArrayList<MessageInfo>();
        		messageInfo.add(messageDetail);
        		if (mailActionService.updateMessageAttributes(
            			messageInfo, 
            			this.folder, 
            			1, 
            			star, 
            			1, 
            			true,
            			this.account,
            			isNetworkAvailable())) {
        			// The detail, the icon and the cached copy change only after the service
        			// reports success.
        			this.messageDetail.setStar(star);
        			
        			ImageView star_image = (ImageView) findViewById(R.id.mail_view_detail_star_icon);
        			if (star == 0) {
        				star_image.setImageResource(R.drawable.star0);
        			} else if (star == 1) {
        				star_image.setImageResource(R.drawable.star1);
        			} else if (star == 2) {
        				star_image.setImageResource(R.drawable.star2);
        			}
        			
        			// change star on cached message
        			List<MessageInfo> lstCacheMessage = mailCache.getFolders();
                    // Only the first cached message equal to the shown one is updated.
                    Iterator<MessageInfo> itr = lstCacheMessage.iterator();
                    while (itr.hasNext()) {
                    	MessageInfo message = itr.next();
                        if (message.equals(this.messageDetail)) {
                        	message.setStar(star);
                        	break;
                        }
                    }
        		}
    		} catch (final Exception e) {
                
            }
    	}
    }
    
    /**
     * Mark current message as seen.
     */
    public void markAsSeen() {
    	try {
    		List<MessageInfo> messageInfo = new ArrayList<MessageInfo>();
    		messageInfo.add(messageDetail);
        	// The detail is marked seen only when this update succeeds; the cache and unread-count
        	// steps below run either way.
        	if (mailActionService.updateMessageAttributes(
        			messageInfo, 
        			this.folder, 
        			3, 
        			messageDetail.getStar(), 
        			1, 
        			false,
        			this.account,
        			false)) {
        		this.messageDetail.setSeen(true);
        	}
        	// mark seen on cached message
        	List<MessageInfo> lstCacheMessage = mailCache.getFolders();
            Iterator<MessageInfo> itr = lstCacheMessage.iterator();
            while (itr.hasNext()) {
            	MessageInfo message = itr.next();
                if (message.equals(this.messageDetail)) {
                	message.setSeen(true);
                	break;
                }
            }
            FolderInfo current = mailCache.getCurrentFolder();
            // The greater-than-zero check keeps the current folder's unread count from going
            // negative.
            if (current != null && current.getNumUnread() > 0) {
            	current.setNumUnread(current.getNumUnread() - 1);
            }
    	} catch (final Exception e) {
            
        }
    }
    
    /**
     * Handle onActivityResult
     * Allows results to be returned to this activity from others
     * 
     * Moves current message to selected folder
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code is accepted: a successful result carrying a folder under "folderCheck"
        // moves the shown message there.
        if (resultCode == RESULT_OK) {
            FolderInfo folder = (FolderInfo) data.getSerializableExtra("folderCheck");
            if (folder != null) {
            	moveToFolder(folder);
            }
        }
    }
    
    /**
     * Move current message to a folder.
     */
    public void moveToFolder(FolderInfo folder) {
    	try {
    		List<MessageDetailInfo> lstMessageInfo = new ArrayList<MessageDetailInfo>();
    		lstMessageInfo.add(this.messageDetail);
    		// Same order as deleteMessages: local move first, and only on success the cache
    		// removal, the move to a neighbour and, when online, the server move.
    		if (mailActionService.moveMessages(
        			lstMessageInfo, 
        			folder, 
        			this.account,
        			isNetworkAvailable())) {
    			// remove from cache
    			List<MessageInfo> lstMails = mailCache.getFolders();
                Iterator<MessageInfo> itr = lstMails.iterator();
                while (itr.hasNext()) {
                	MessageInfo m = itr.next();
	                if (m.equals(this.messageDetail)) {
	                	// The loop breaks right after removing through the list, so the iterator
	                	// is never advanced after the structural change.
	                	lstMails.remove(m);
	                	break;
                	}
                }
    			// move to next/prev message detail
        		moveAfterRemoval();
        		if (isNetworkAvailable()) mailActionService.moveMessages(lstMessageInfo, folder, this.account);
        	}
    	} catch (final Exception e) {
            Log.e("Zentro Mail Detail", "", e);
        }
    }

    /**
     * Delete current message.
     */
    public void deleteCurrentMessage() {
    	try {
    		List<MessageDetailInfo> lstMessageInfo = new ArrayList<MessageDetailInfo>();
    		lstMessageInfo.add(this.messageDetail);
    		// With no folder nothing is deleted. Type 4 purges the message and, when online,
    		// deletes it on the server; every other type goes through deleteMessages.
    		if (this.folder != null) {
    			// trash folder
    			if (this.folder.getType() == 4) {
    				if (mailActionService.purgeMessages(
                			lstMessageInfo, 
                			this.folder, 
                			this.account,
                			isNetworkAvailable())) {
            			// remove from cache
    					List<MessageInfo> lstMails = mailCache.getFolders();
    	                Iterator<MessageInfo> itr = lstMails.iterator();
    	                while (itr.hasNext()) {
    	                	MessageInfo m = itr.next();
    		                if (m.equals(this.messageDetail)) {
    		                	lstMails.remove(m);
    		                	break;
    	                	}
    	                }
            			// move to next/prev message detail
                		moveAfterRemoval();
                		if (isNetworkAvailable()) mailActionService.deleteMessagesOnServer(lstMessageInfo, this.folder, this.account);
                	}
    			} else {
    				deleteMessages(lstMessageInfo);
    			}
        	}
    	} catch (final Exception e) {
            Log.e("Zentro Mail Detail", "", e);
        }
    }
    
    /**
     * Download attachment.
     */
    public void downloadAttachment(AttachmentInfo attachmentInfo) {
    	try {
    		// The service is created lazily, the same way loadMessage creates it, so whichever
    		// runs first builds it.
    		if (messageService == null) {
    			messageService = new MessageDetailServiceImpl(this, fallbackName, dbName);
    		}
    		
    		messageService.downloadAttachment(this, attachmentInfo, this.mailDetailParam);
    	} catch (final Exception e) {
            Log.e("Zentro Mail Detail", "", e);
        }
    }
    
    /**
     * Compose or edit message.
     *
     * @param type compose mode
     */
    public void composeMessage(int type) {
    	ArrayList<MessageInfo> lstMessageInfo = new ArrayList<MessageInfo>();
    	lstMessageInfo.add(messageDetail);
    	// The shown message and its folder path go to the compose screen together with the mode.
    	MailComposeActivity.launch(this, folder.getPath(), lstMessageInfo, type);
    }
    
    /**
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
    	// At the root of its task the activity closes directly; otherwise the default back
    	// handling runs.
    	if (isTaskRoot()) {
    		finish();
    	} else {
    		super.onBackPressed();
    	}
    }
    
    /**
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.mail_view_detail, menu);
        return true;
    }
    
    /**
     * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
     */
    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
    	// Unknown ids fall through, and true is returned in every case, so base menu handling
    	// never runs.
    	switch (item.getItemId()) {
    		case R.id.mail_view_detail_menu_settings :
        		startActivity(new Intent(MailViewDetailActivity.this, SettingsActivity.class));
        		// The settings screen slides up while this one holds under the fade animation.
        		overridePendingTransition(R.anim.slide_in_up, R.anim.splash_fade_hold);
        		break;
    		case R.id.mail_view_detail_menu_mailbox : 
                this.onBackPressed();
    			break;
    		case R.id.mail_view_detail_menu_compose : 
    			composeMessage(1);
    			break;
    	}
        return true;
    }
    
    /**
     * Compose to sender
     * @param from - sender as the from line shows it: its name alone, which the shown mail's
     * sender string carries with the address
     */
    public void composeToSender(String from) {
    	// The new detail carries only the shown message's sender string, and it is opened with an
    	// empty folder path in compose mode 4.
    	MessageDetailInfo fromMessage = new MessageDetailInfo();
    	fromMessage.setSenderStr(messageDetail.getSenderStr());
    	ArrayList<MessageInfo> lstMessageInfo = new ArrayList<MessageInfo>();
    	lstMessageInfo.add(fromMessage);
    	MailComposeActivity.launch(this, "", lstMessageInfo, 4);
    }

	/**
     * Update the current content view to reflect that given in
     * messageDetail.
     */
    public void loadMessage() {
    	try {
    		// The service may not exist yet when onResume or navigation reaches here first.
    		if (messageService == null) messageService = new MessageDetailServiceImpl(this, fallbackName, dbName);
    		// An existing detail object is reused: only its id is set before the lookup, and the
    		// object the service returns replaces it.
    		if (messageDetail == null) messageDetail = new MessageDetailInfo();
    		this.messageDetail.setId(Long.valueOf(this.messageId));
    		this.messageDetail = this.messageService.getMessageDetail(this.messageDetail);
    		// idMail is refreshed from messageUid so the body task and downloads target the
    		// message now shown after previous/next navigation.
    		this.mailDetailParam.setIdMail(Long.valueOf(this.messageUid));
    		DubuApplication app = (DubuApplication) getApplication();
        	if (app == null) {
        		finish();
        	} else {
        		if (!this.messageDetail.isSeen()) {
        			markAsSeen();
        		}
        		if (StringUtils.isBlank(this.messageDetail.getHtmlContent())) {
        			// Any earlier body task is cancelled first, so only one runs and a stale body
        			// cannot be written into contentView.
        			if (htmlTask != null) {
        				htmlTask.cancel(true);
        				htmlTask = null;
        			}
        			htmlTask = new MailDetailTask(
        					this, 
        					this.mailDetailParam, 
        					contentView, 
        					null,
        					1);
        			// The task takes no real arguments; an empty array is passed through the
        			// compat executor.
        			htmlTask.executeCompat((Object[]) new String[0]);
        		}
				// bind to UI
             	showMessageDetail(this.messageDetail);
				
        	}
    	} catch (final Exception e) {
    		Log.e("Zentro Mail Detail", "", e);
        }
    }

    /**
	 * Load previous message detail.
	 */
    public void loadPreviousMessage() {
    	try {
	    	// The neighbour is looked up from the current detail within the folder and search. A
	    	// null result fails on getId before position changes, and the failure is only logged.
	    	this.messageDetail = 
	    			this.messageService.getPreviousMessageDetail(this.messageDetail, this.folder.getId(), this.searchInfo);
	
			this.messageId = this.messageDetail.getId().toString();
			this.messageUid = this.messageDetail.getUid().toString();
			
	    	this.position = this.position - 1;
	    	
    		loadMessage();
	
	    	// Example: total 10 at position 10 has next disabled; stepping back to 9 re-enables
	    	// it.
	    	if (!this.nextButton.isEnabled() && this.position < this.folder.getTotalLocal()) {
	    		this.nextButton.setEnabled(true);
			}
	    	
			if (this.position == 1) {
				this.previousButton.setEnabled(false);
			}
			
			cleanup();
    	} catch (final Exception e) {
    		Log.e("Zentro Mail Detail", "", e);
    	}
    }

	/**
	 * Load next message detail.
	 */
    public void loadNextMessage() {
    	try {
    		// As in loadPreviousMessage, a failed lookup leaves position unchanged, because the
    		// increment comes after the id reads.
    		this.messageDetail = 
        			this.messageService.getNextMessageDetail(this.messageDetail, this.folder.getId(), this.searchInfo);
    	
			this.messageId = this.messageDetail.getId().toString();
			this.messageUid = this.messageDetail.getUid().toString();
			
		    this.position = this.position + 1;
		    
			loadMessage();
			
			// re-enable the previous button once we are past the first message
			if (!this.previousButton.isEnabled() && this.position > 1) {
				this.previousButton.setEnabled(true);
			}
			
			// Example: total 10, stepping from 9 to 10 disables next.
			if (this.position == this.folder.getTotalLocal()) {
				this.nextButton.setEnabled(false);
			}
			
			cleanup();
    	} catch (final Exception e) {
    		Log.e("Zentro Mail Detail", "", e);
    	}
    }

	/**
	 * @see android.app.Activity#onResume()
	 */
    @Override
    protected void onResume() {
    	super.onResume();
		// Reloads every time the screen returns to the foreground, including right after
		// onCreate's own load.
		loadMessage();
    }
    
    /**
     * Delegate a new intent to this activity.
     * 
     * @param intent - The new intent to be delegated
     */
    @Override
    protected void onNewIntent(final Intent intent) {
    	try {
    		// The running activity is reused for a new message: ids and folder come from the new
    		// intent, while searchInfo stays the one from onCreate.
    		this.messageId = intent.getStringExtra("message_id");
    		this.messageUid = intent.getStringExtra("message_uid");
    		this.folderName = intent.getStringExtra("folderName");
    		FolderInfo folderInfo = (FolderInfo) intent.getSerializableExtra("folderInfo");
    		if (folderInfo != null) {
    			folderInfo = this.folderService.getFolderById(folderInfo.getId(), this.account);
    			if (folderInfo != null) {
	    			this.folder = folderInfo;
	    			folderService.updateFolderCounts(this.folder, this.searchInfo);
    			}
    		}
    		// As in onCreate, the screen closes when no folder is resolved.
    		if (folderInfo == null) {
    			finish();
    			return;
    		}
    		
    		// The footer is rebuilt before the nav buttons are rebound, since bindNavButtons looks
    		// up the buttons the footer creates.
    		this.position = intent.getIntExtra("position", 1);
    		// The footer follows the folder's type and the nav buttons the new position, as after
    		// a configuration change.
    		if (popupVisible) {
    			toggleReplyPopup();
    		}
    		setupFooter();
    		bindNavButtons();
    		// Example: position 1 of 1 disables both buttons, position 3 of 7 enables both.
    		this.previousButton.setEnabled(this.position != 1);
    		this.nextButton.setEnabled(this.position != this.folder.getTotalLocal());
    		
    		this.mailDetailParam.setFolderName(folderInfo.getPath());
        	this.mailDetailParam.setIdMail(Long.valueOf(this.messageUid));
        	// Cleared so loadMessage starts from a new object rather than changing the id of the
        	// one just shown.
        	this.messageDetail = null;
    		loadMessage();
    		
    		// The base call comes last, after the new message is loaded.
    		super.onNewIntent(intent);
    	} catch (final Exception e) {
    		Log.e("Zentro Mail Detail", "", e);
    	}
    }

	/**
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
    @Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// The popup is closed first because rebinding resets the reply tag to hidden and the popup
		// must be positioned again against the rebuilt button.
		super.onConfigurationChanged(newConfig);
		if (popupVisible) {
			toggleReplyPopup();
		}
		setupFooter();
		// since buttons are reset, re-bind them, disabled again at the first and last message
		bindNavButtons();
		// Enabled state is recomputed from position rather than kept, since the rebuilt buttons
		// start fresh.
		this.previousButton.setEnabled(this.position != 1);
		this.nextButton.setEnabled(this.position != this.folder.getTotalLocal());
	}
	
    /**
     * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	boolean consumed = false;
    	// With the popup open, a touch outside it closes the popup and is not passed on to any
    	// view. Otherwise the gesture detector sees the event before normal dispatch.
    	if (popupVisible && !isPointInView(findViewById(R.id.ReplyPopup), (int)event.getX(), (int)event.getY())) {
    		toggleReplyPopup();
    		consumed = true;
        } else {
        	this.gestureDetector.onTouchEvent(event);
        	consumed = super.dispatchTouchEvent(event);
        }
        return consumed;
    }
    
    /**
     * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Reached only for touches that no view consumed; with the popup open such a touch closes
    	// it.
    	boolean consumed = false;
    	if (popupVisible) {
    		toggleReplyPopup();
    		consumed = true;
    	} else {
    		consumed = super.onTouchEvent(event);
    	}
    	return consumed;
    }
    
    /**
     * Runs on each focus change, after layout, when view sizes are known. It widens the star's
     * touch area: the star's hit rect is stretched to the third row's right edge, to the row's
     * full height from the top, and 30 px further left. Example: a hit rect with left 200 becomes
     * left 170. Setting the delegate on the star's parent replaces any earlier one, so repeated
     * focus changes do not stack delegates.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	try {
    		super.onWindowFocusChanged(hasFocus);
    		
    		// Increase the hitbox for star icon
    		ImageView star = (ImageView) findViewById(R.id.mail_view_detail_star_icon);
    		star.setClickable(true);
    		star.setOnClickListener(this.clickListener);
    		Rect mailViewStarRect = new Rect();
    		star.getHitRect(mailViewStarRect);
    		LinearLayout thirdRow = (LinearLayout) findViewById(R.id.mail_view_detail_third_row);
    		mailViewStarRect.right  = thirdRow.getRight();
    		mailViewStarRect.top    = 0;
    		mailViewStarRect.bottom = thirdRow.getHeight(); 
    		mailViewStarRect.left  -= 30;
    		TouchDelegate touchDelegate = new TouchDelegate(mailViewStarRect, star);
    		if (View.class.isInstance(star.getParent())) ((View) star.getParent()).setTouchDelegate(touchDelegate);
    		
    	} catch (final Exception e) {
    		Log.e("Zentro Mail Detail", "", e);
    	}
    }
    
    /**
     * Save all attachments.
     */
    public void saveAttachments(AttachmentInfo[] info) {
    	try {
    		// messageService must already exist, which loadMessage ensures. The stored attachments
    		// are replaced by a fixed-size list backed by the given array, and the screen is bound
    		// again.
    		messageService.saveAttachments(info, messageDetail);
    		messageDetail.setAttachments(Arrays.asList(info));
    		
    		// bind to UI
    		showMessageDetail(messageDetail);
    	} catch (final Exception e) {
            Log.e("Zentro Mail Detail", "", e);
        }
    }
    
	/**
	 * Show progress and start loading all attachment views.
	 */
    public void startLoading() {
    	// The dialog opens before the downloads start; onLoadingViewDone closes it once every view
    	// reports downloaded.
    	if (loadingViews != null) {
			// show popup
    		showProgressDialog();
			Iterator<AttachmentView> itr = loadingViews.iterator();
			while (itr.hasNext()) itr.next().downloadAttachment(true);
		}
    }

	/**
	 * @return - the view count
	 */
    public int getViewCount() {
		// Zero when no loading views were set.
		if (loadingViews != null) {
			return loadingViews.size();
		}
		return 0;
	}
    
    /** 
     * Save full body.
     */
    public void saveHtmlContent(String txt) {
    	// save
    	messageDetail.setHtmlContent(txt);
		// The body is kept on the shown detail and stored under messageId parsed as a long, so
		// messageId must be numeric here.
		messageService.saveHtmlContent(Long.valueOf(messageId), txt);
    }

}
