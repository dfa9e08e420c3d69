/*
 * Drives a conversation list screen and the mail actions on its messages. The constructor builds
 * the sort comparators, creates the adapter, registers one ContentObserver on the chat and roster
 * providers and starts a ConversationUpdater task. bindViews then finds the views, rebuilds the
 * footer and attaches one MailListListener to every control. reloadConversation fills the adapter
 * from the host activity's conversations and updates the unread label and app badge. Delete, move,
 * mark and star actions go through mailOperations, usually as a local call followed by a server
 * call when the network is up, and then update the adapter. setFolderService and setMailOperations
 * must be called before any folder or mail action, and cleanup stops the task and unregisters the
 * observer.
 */
package com.zalvitec.android.activity.mail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.bizbean.mail.MessageDetailInfo;
import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.bizbean.messenger.ConversationInfo;
import com.zalvitec.android.control.ActionPopup;
import com.zalvitec.android.control.ConfirmDialog;
import com.zalvitec.android.control.FooterBar;
import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.common.task.MailListListener;
import com.zalvitec.android.mail.adapter.MailListAdapter;
import com.zalvitec.android.mail.adapter.MailListEditAdapter;
import com.zalvitec.android.messenger.MessengerState;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.data.ChatProvider;
import com.zalvitec.android.messenger.data.ChatNameStore;
import com.zalvitec.android.messenger.data.RosterProvider;
import com.zalvitec.android.messenger.chat.ChatSession;
import com.zalvitec.android.service.impl.mail.LoadMoreTask;
import com.zalvitec.android.service.impl.mail.MailFolderHelper;
import com.zalvitec.android.service.impl.mail.MailListService;
import com.zalvitec.android.service.impl.mail.MessageDetailServiceImpl;
import com.zalvitec.android.folder.FolderManager;
import com.zalvitec.android.utils.DialogUtils;
import com.zalvitec.android.utils.BadgeUtils;
import com.zalvitec.android.utils.NetworkUtils;
import com.zalvitec.android.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;

public class MailListController {

	
    Handler handler = new Handler();
    /**
     * Static, so one expanded or collapsed state is shared by every controller; only
     * toggleRateList writes it.
     */
    public static boolean rateListExpanded = false;
    
    
    protected BaseActivity activity;
    protected Context context;
    protected AccountInfo account;
    
    /**
     * Started in the constructor and stopped and cancelled in cleanup.
     */
    private ConversationUpdater loadTask;
    protected MailListListener clickListener;

    /** The main screen's chat session, set by its ChatServiceConnection once the service is bound. */
    ChatSession mailSender;
    /**
     * Looked up in selectMessage to title the popup for group chats by their chat key.
     */
    private ChatNameStore contactCache;
    /**
     * Set by confirmDelete and read by deleteConversation, so the dialog callback must not delete
     * before confirmDelete has run.
     */
    private MessageInfo pendingMessage;
    /**
     * Process-wide instance; updateFolderHeader and onMessageUpdate read the current folder from
     * it rather than from currentFolder.
     */
    public FolderManager folderManager;
    /**
     * Wired to ConversationDeleteCallback, which acts on pendingMessage once the user confirms.
     */
    private ConfirmDialog deleteDialog;

    /**
     * Static and replaced by every createPopup call, which runs on each bindViews, so the last
     * bound controller owns it.
     */
    public static ActionPopup actionPopup;
    
    ListView listView;

    protected MailListAdapter messageAdapter;
        
   
    /**
     * One observer object serves both provider URIs, so a single unregister call removes both
     * registrations.
     */
    private ContentObserver contentObserver = new MailListObserver(this);
  
    private static final String[] statusKeys = new String[] {
            "status_mode", "status_message" };

    private int tabIndex = 0;

    /**
     * The message the "current" actions work on; selectMessage sets it from a list position.
     */
    protected MessageInfo selectedMessage;

    /**
     * Snapshot written by reloadConversation and put back by restoreConversation, together with
     * savedUnreadCount; both are static and shared across instances.
     */
    public static List allMessages;
    public static int savedUnreadCount = 0;
    
    int unreadCount;

    /**
     * Replaced by startSyncTask; its fetched count drives the paging decisions in checkLoadMore.
     */
    private LoadMoreTask loadMoreTask;
    
    /**
     * Null until setMailOperations is called; every mail action dereferences it.
     */
    protected MailListService mailOperations;
    /**
     * Null until setFolderService is called; used by loadFolder, moveCurrent and updateAppBadge.
     */
    protected MailFolderHelper folderService;
    /**
     * Holds only tokens added by enqueueRefresh; cleanup clears it and sets it to null, after
     * which enqueueRefresh adds nothing.
     */
    BlockingQueue refreshQueue = new LinkedBlockingQueue();

    /**
     * Loading modes held in mode; onMessageUpdate picks its reaction from them.
     */
    public static int STATE_DONE = 0;
    public static int STATE_FIRST_LOAD = 1;
    public static int STATE_REFRESH = 2;
    public static int STATE_SEARCH = 3;
    public static int STATE_PAGING = 4;
    
    public static int VIEW_NORMAL = 0;
    public static int VIEW_SELECT = 1;
    
    /**
     * A counter kept apart from selectedMessages: updateFooter actions 4 to 7 change it, so it and
     * the map can differ if one is updated without the other.
     */
    protected int selectedCount = 0;
    /**
     * Keyed by message id, so selecting the same message twice keeps one entry; iteration order
     * follows the HashMap, not the list.
     */
    protected Map selectedMessages = new HashMap();
    protected View separatorFooter;
    
    /**
     * onCreateView switches this to STATE_REFRESH on its first call.
     */
    int mode = STATE_FIRST_LOAD;

    private boolean loadComplete = false;
    /**
     * Lets setLoadingVisible post a change only when the requested state differs from the last
     * one.
     */
    private boolean loadingShown = false;

    // Footer states
    private int footerState = 9;

    private TextView folderNameView;
	private TextView folderTotalView;
    private TextView titleView; 
    
    private CheckBox checkAllBox;

    /**
     * Found lazily in the footer on the first setMarkReadLabel call and kept afterwards.
     */
    private TextView markReadLabelView;
    /**
     * Starts at 1, for which createComparator returns null, so only the two base comparators
     * apply.
     */
    private int sortType = 1;

    /**
     * Set by setSortType; loadPage and loadMore clear it once loading has completed.
     */
    private boolean sortChanged = false;

    /**
     * Comparator chain in priority order; setSortType adds or replaces a key at index 0 in front
     * of the two base entries.
     */
    List comparators = new ArrayList(2);
    private boolean initialized = false;

    /**
     * Replaced by showFooter with the FooterBar it builds, so footer lookups after bindViews
     * search that bar.
     */
    protected LinearLayout footerLayout;


    /**
     * Starts true and hideLoading sets it false on its first call; nothing here sets it back.
     */
    private boolean footerVisible = true;

    protected FolderInfo currentFolder;
    protected LinearLayout loadingLayout;

    protected boolean fullyLoaded = false;
    protected int viewMode = VIEW_NORMAL;

	/**
	 * Default recipient for sendMessage until setRecipient replaces it.
	 */
	private String recipientEmail = "contact@mail.example";

    public MailListController(final BaseActivity activity, Context context) {
        // Two base keys are added in order, date then uid, each wrapped in ReverseComparator;
        // getComparator chains this list, and setSortType puts any extra key in front of them.
        DateComparator primaryComparator = new DateComparator();
        comparators.add(new ReverseComparator(primaryComparator));
        UidComparator secondaryComparator = new UidComparator();
        comparators.add(new ReverseComparator(secondaryComparator));
        this.activity = activity;
        this.context = context;
        contactCache = new ChatNameStore(this.context);
        account = ((DubuApplication) activity.getApplication()).getAccount();
        this.clickListener = new MailListListener(this);
        this.folderManager = FolderManager.getInstance(activity.getApplication());
        messageAdapter = new MailListAdapter(this, context ,activity);

        // Registered with notifyForDescendants true, so changes under either URI reach the
        // observer; registerObservers drops this registration before registering again.
        this.activity.getContentResolver().registerContentObserver(
					ChatProvider.chatUri, true, contentObserver);
        this.activity.getContentResolver().registerContentObserver(
					RosterProvider.rosterUri, true, contentObserver);

        ConversationDeleteCallback callback = new ConversationDeleteCallback(this);
        deleteDialog = new ConfirmDialog(activity, callback);
        if (loadTask != null) {
			loadTask.stopUpdates();
			loadTask.cancel(true);
			loadTask = null;
		}
		// A fresh updater runs with no arguments for the life of the controller.
		loadTask = new ConversationUpdater(this);
		loadTask.executeCompat((Object[]) new Void[0]);
    }

    /**
     * One MailListListener handles clicks, scrolling, pull-to-refresh and item clicks; if a view
     * is missing the exception is logged, and every binding after the failing one is skipped.
     */
    private void bindListeners() {
    	try{
    		final Button editButton = (Button)activity.findViewById(R.id.chat_edit_btn);
    		editButton.setOnClickListener(this.clickListener);
    		final ImageButton btnMailbox = (ImageButton) activity
					.findViewById(R.id.mail_list_mailbox_btn);
			btnMailbox.setOnClickListener(clickListener);

			final ImageButton btnCompose = (ImageButton) activity
					.findViewById(R.id.mail_list_compose_btn);
			btnCompose.setOnClickListener(clickListener);
			
			listView.setOnScrollListener(clickListener);
			// Pull-to-refresh is bound only when the layout's list is that subclass.
			if (listView instanceof PullToRefreshListView) {
				((PullToRefreshListView) listView).setOnRefreshListener(clickListener);
			}
            listView.setOnItemClickListener(clickListener);
            listView.setOnItemLongClickListener(clickListener);
			bindFooterButtons();
			footerLayout.setOnClickListener(clickListener);
			checkAllBox.setOnClickListener(clickListener);
			activity.findViewById(R.id.rate_star0).setOnClickListener(clickListener);
			activity.findViewById(R.id.rate_star1).setOnClickListener(clickListener);
			activity.findViewById(R.id.rate_star2).setOnClickListener(clickListener);
    	}catch(Exception e){
    		Log.e("Example Mail List", "", e);
    	}
		

	}

    private void refreshList() {
    	
		// Resets only the listener's state; refreshAndReset follows it with a load from index 0.
		clickListener.reset();
	    
	}
    
    

	/**
	 * Reads the default folder id from the mail settings, looks it up through folderService and
	 * caps its unread count at 99, so 250 unread shows a badge of 99; when the folder is not found
	 * the badge stays unchanged.
	 */
	private void updateAppBadge(){
    	try{
    		FolderInfo inbox = null;
    		long defaultFolderId = DubuApplication.getInstance().getMailSettings().getDefaultFolder();
    		inbox = folderService.getFolderById(Long.valueOf(defaultFolderId), account);
    		int numUnread = 0;
        	final int MAX_BADGE = 99;    		
    		if(inbox != null){
    			numUnread = inbox.getNumUnread();
    			numUnread = (numUnread <= MAX_BADGE ? numUnread : MAX_BADGE);
        		BadgeUtils.setBadgeCount(DubuApplication.getInstance(), numUnread);
    		}
    	}catch(Exception ex){
    		// the badge is only a hint, failures are ignored
    	}
    }

	/**
	 * A new chain is built on every call over the live comparators list, so a change made by
	 * setSortType applies to the next sort.
	 */
	protected Comparator getComparator() {
	    	return new ChainedComparator(comparators);
	    }

			
	

	public void clearSearchFlag() {
		
		// Static flag shared with MailSearchActivity.
		MailSearchActivity.active = false;
	}

	/**
	 * The first archive call receives the network state; only when it returns true is the message
	 * removed from the adapter, archived again on the server if connected, and dropped from the
	 * selection.
	 */
	private void deleteCurrentMessage() {
		List l = new ArrayList();
		l.add(selectedMessage);
		boolean success = this.mailOperations.archiveMessages(l,account,isNetworkConnected());
		if(success){
			messageAdapter.removeFromList(l);
	    	if(isNetworkConnected()){
	    		this.mailOperations.archiveMessages(l,account);
	    	}
	    	refreshCurrent();
		}
	}

	/**
	 * A group chat removes its room row and every chat row for its chat key; a one-to-one chat
	 * removes the chat rows whose jid equals the message id. reloadConversation then refills the
	 * list from the providers.
	 */
	public void deleteConversation() {
		if(pendingMessage.isGroupChat()){
			activity.getContentResolver().delete(RosterProvider.groupsChatUri, "room_id=?",
					new String [] {pendingMessage.getChatKey()}
			);
			activity.getContentResolver().delete(ChatProvider.chatUri, "group_chat=?",
					new String[] {pendingMessage.getChatKey()});
		}
		else{
			activity.getContentResolver().delete(ChatProvider.chatUri, "jid=?", 
					new String[] {pendingMessage.getMesId()});
		}
		reloadConversation();
	}		
	
	public void loadRemote() {
		// Each call starts a new task instance.
		new BackgroundLoadTask(this).executeCompat((Object[]) new String[0]);
	}
	
	
	/**
	 * Replaces the map instead of clearing it, then posts footer status 0; with selectedCount at
	 * 0, updateFooter takes its default branch, shows the user name and hides the footer.
	 */
	private void resetSelection() {
		selectedCount = 0;
		this.selectedMessages = new HashMap();
		postStatusUpdate(0);
		onDataChanged();
	}
	
	private void refreshCurrent() {
		// Only drops the current message from the selection map; selectedMessage itself stays set.
		this.setMessageSelected(selectedMessage,false);
		onDataChanged();
	}

	private void onDataChanged() {
		
		
	}

	/**
	 * The footer parent depends on the activity type; for any other activity nothing is built. An
	 * existing footer_container is removed first so only one footer exists, and the new bar
	 * inherits the old footerLayout's visibility before replacing it.
	 */
	private void showFooter(int[] buttons, String [] texts, String mode) {
		try{
			LinearLayout footerParent = null;
			if(activity instanceof MailManagerActivity){
				footerParent = (LinearLayout) activity.findViewById(R.id.mail_list_main);
			} 
			else if(activity instanceof MailSearchActivity){
				footerParent = (LinearLayout) activity.findViewById(R.id.activity_mail_search);
			}
			if(footerParent != null){
				if(activity.findViewById(R.id.footer_container) != null){
					footerParent.removeView(activity.findViewById(R.id.footer_container));
				}
				FooterBar footer = new FooterBar(activity,texts,buttons,mode,
						R.id.footer_container,R.dimen.detail_large_size,0,R.drawable.mail_footer_bg_selector,R.color.mail_view_detail_attachment,"-1");
				footer.buildButtons();
				if(footerLayout != null 
						&& footerLayout.getVisibility() == View.VISIBLE){
					footer.setVisibility(View.VISIBLE);
				}else{
					footer.setVisibility(View.GONE);
				}
				footerParent.addView(footer);
				footerLayout = footer;
			}
		}catch(Exception ex){
			Log.e("Example Mail Detail", "", ex);
		}
		
		
	}

	/**
	 * Builds a sorted copy by binary insertion: a missing key returns -(insertionPoint)-1, so -3
	 * becomes index 2; an equal key is inserted at the index found. The adapter's list is then
	 * refilled under its own lock.
	 */
	public void sortMessages() {
    	try{
    		List newList = new ArrayList();
    		for (Iterator iterator = messageAdapter.messages.iterator(); iterator
					.hasNext();) {
				MessageInfo message = (MessageInfo) iterator.next();
				int index = Collections.binarySearch(newList, message,getComparator());
				if (index < 0) {
					index = -index - 1;
				}
			    newList.add(index, message);
			}
    		synchronized (messageAdapter.messages) {
				
    			messageAdapter.messages.clear();
    			messageAdapter.messages.addAll(newList);
    		}
        	
    	}catch(Exception ex){
    		Log.e("Example Mail List", "", ex);
    	}
    	
	}

	public void setupFooterButtons() {
		// The ids and the texts are matched by position, so both arrays must keep the same order;
		// the read/unread button starts labelled mark unread.
		int[] buttons = {R.id.mail_list_rate_btn,R.id.mail_list_delete_btn,
				R.id.mail_list_move_to_btn,R.id.mail_list_mark_read_unread_btn,R.id.mail_list_forward_btn};
		String[] buttonTexts = {activity.getString(R.string.common_button_rate),
				activity.getString(R.string.common_button_delete),
				activity.getString(R.string.common_button_moveto),
				activity.getString(R.string.common_button_mark_unread),
				activity.getString(R.string.mail_detail_footer_button_forward)};
		String mode = "0";
		showFooter(buttons,buttonTexts,mode);
		
	}

	/**
	 * A null or empty name returns null without a lookup. While currentFolder is null, a found
	 * folder becomes currentFolder itself. Otherwise a found folder is copied into the existing
	 * currentFolder object, so holders of that object see the change. A folder that is not found
	 * leaves currentFolder null.
	 */
	public FolderInfo loadFolder(String folderName) {
		FolderInfo f = null;
		try{
			if(StringUtils.isEmpty(folderName)){
				return f;
			}
	    	f = folderService.getFolderByName(folderName,account);
	    	if(f != null && currentFolder == null){
	    		// the first folder shown becomes the current one
	    		currentFolder = f;
	    		refreshUi();
	    	}
	    	else if(f != null){
	    		currentFolder.copyAllValue(f);
	    		refreshUi();	    	}
	    	else{
	    		currentFolder = f;
	    	}
	    	// The caller receives currentFolder, the object the controller keeps, rather than the
	    	// looked-up copy.
	    	f = currentFolder;
		}catch(Exception ex){
			Log.e("Example Mail List", "", ex);
		}
		return f;
    }

    public void setSortType(int newSortType) {
    	// Setting the same type again does nothing, so no reload starts.
    	if(sortType != newSortType){
        	sortChanged = true;
    		sortType = newSortType;
    		// More than two entries means an earlier sort key sits at index 0 and is dropped.
    		// Example: from 1 to 2 the list has two entries, nothing is removed and the sender key
    		// is prepended (3 entries); from 2 to 4 the sender key is replaced by the unread key;
    		// from 4 to 1 the head is removed and nothing is added, back to 2.
    		if(comparators.size() > 2){
    			comparators.remove(0);
    		}
    		Comparator comp = createComparator(newSortType);
    		if(comp != null){
    			comparators.add(0,comp);
    		}
    		this.setMode(STATE_REFRESH);
    		refreshAndReset();
    		
    	} 	
    }
    /**
     * Only types 2, 3, 4, 5 and 7 have a key. Any other value returns null, and the list falls
     * back to the base comparators. Type 7 is the oldest first.
     */
    private Comparator createComparator(int sortType) {
    	Comparator c = null;
    	if(sortType == 2){
    		c = new SenderComparator();
    	} 
    	else if(sortType == 4){
    		c = new UnreadComparator();
    	}
    	else if(sortType == 3){
    		c = new SubjectComparator();
    	}
    	else if(sortType == 7){
    		c = new DateComparator();
    	}
    	else if(sortType == 5){
    		c = new StarComparator();
    	}
    	return c;
	}

	private void onCheckAllToggled(boolean toggle) {
		
	}

	private void onSelectAllToggled(boolean toggle) {
	}

	private void setCheckAll(boolean value) {
		// Writes the box only when its state would change.
		if(value != checkAllBox.isChecked()){
			checkAllBox.setChecked(value);
		}
	}

	/**
	 * The tag holds the status the button stands for, matching markMessages's newStatus: 1 when
	 * the label offers mark read, 0 when it offers mark unread.
	 */
	private void setMarkReadLabel(boolean read){
    	if(markReadLabelView == null){
    		markReadLabelView = (TextView) footerLayout.findViewById(R.id.mail_list_mark_read_unread_btn).findViewById(R.id.textViewTab);
    	}
		if(read){
			markReadLabelView.setText(R.string.common_button_mark_unread);
			markReadLabelView.setTag(0);
		}else{
			markReadLabelView.setText(R.string.common_button_mark_read);
			markReadLabelView.setTag(1);
		}
	}
	
	
	   /**
	    * A seen message gets status 0 (unread) and an unseen one status 1 (read), so each call
	    * flips the current message.
	    */
	   public void toggleReadCurrent() {
			try{
				List l = new ArrayList();
		    	int markNewStatus = 0;
		    	if(selectedMessage.isSeen()){
		    		markNewStatus = 0;
		    	}else{
		    		markNewStatus = 1;
		    	}
	   			l.add(selectedMessage);
	   			markMessages(l,markNewStatus);
			}catch(Exception ex){
				Log.e("Example Mail List", "", ex);
			}
		}
	   
	   public void openMoveTo() {
		    Intent i = new Intent(activity,MailBoxMoveToActivity.class);
		    // Request code 2; the activity receives the chosen folder in its result.
		    activity.startActivityForResult(i, 2);
	   }

		

		public void moveCurrent() {
			try{
				// In a folder of type 5 the current message is moved to the folder of type 1
				// through moveMessages with source 2; in every other folder it is archived.
				if (currentFolder.getType() == 5) {
					FolderInfo folder = folderService.getFolderByType(Integer.valueOf(1), account);
					moveMessages(folder, 2);
				} else {
					deleteCurrentMessage();
				}
		    	
			}catch(Exception ex){
				Log.e("Example Mail List",ex.getMessage(),ex);
			}
		}

		/**
		 * Passes the whole selection to updateMessages with selection true, which purges or
		 * deletes the messages and then resets the selection.
		 */
		public void markSelectedRead() {
			List l = new ArrayList();
			l.addAll(selectedMessages.values());
			updateMessages(l,true);
		}

		
		/**
		 * Passes the current message to updateMessages with selection false, which purges or
		 * deletes it and then drops it from the selection.
		 */
		public void markCurrentUnread() {
	    	List l = new ArrayList();
	    	l.add(selectedMessage);
	    	updateMessages(l,false);
		}
		
		
		/**
		 * Each selected message's detail is loaded by id and tagged with the current folder's
		 * path; the forward order follows the selection map's iteration, not the list.
		 */
		public void forwardSelected(){
			ArrayList lst = new ArrayList();
			MessageDetailServiceImpl msgDetailService = new MessageDetailServiceImpl(activity, null, "zalvitec.db");
			

			for (Iterator iterator = selectedMessages.values().iterator(); iterator
					.hasNext();) {
				MessageInfo msg = (MessageInfo) iterator.next();
				MessageDetailInfo m = new MessageDetailInfo();
				m.setId(msg.getId());
				MessageDetailInfo msgDetail = msgDetailService.getMessageDetail(m );
				msgDetail.setFolderName(currentFolder.getPath());
				lst.add(msgDetail);
				
			}
			composeTo(lst);
		}
		
	/**
	 * Same as forwardSelected for the single current message, so composeTo treats it as a
	 * one-message action.
	 */
	public void forwardCurrent() {
		MessageDetailInfo msgDetail = null;
		MessageDetailServiceImpl msgDetailService = new MessageDetailServiceImpl(
				activity, null, "zalvitec.db");

			MessageDetailInfo m = new MessageDetailInfo();
			m.setId(selectedMessage.getId());
			msgDetail = msgDetailService.getMessageDetail(m);
			
			msgDetail.setFolderName(currentFolder.getPath());
		ArrayList lst = new ArrayList();			
		lst.add(msgDetail);
		composeTo(lst);
	}

		public void onResumeHook(){
	    }
        

		/**
		 * The rate list is sized to the rate button's width plus 3 and aligned to its left edge,
		 * but only once the button has a width, that is after layout. The button's tag, set to 0
		 * by bindFooterButtons, alternates through (tag+1)%2: 0 expands the list, 1 collapses it.
		 */
		public void toggleRateList() {
			ViewGroup layout = null;
			RelativeLayout rateBtn = null;
			LinearLayout expandedList = null;
			try{
				if(activity instanceof MailManagerActivity){
					layout = (ViewGroup) activity.findViewById(R.id.activity_mail_manager);
				}else{
					layout = (ViewGroup) activity.findViewById(R.id.activity_mail_search);
				}
				rateBtn = (RelativeLayout) activity.findViewById(R.id.mail_list_rate_btn);
				expandedList = (LinearLayout) activity.findViewById(R.id.mail_list_rate_list);
				int expandedWidth = rateBtn.getWidth();
				int expandedLeftMargin = rateBtn.getLeft();
				if(expandedWidth != 0 && expandedWidth != expandedList.getLayoutParams().width){
		            expandedList.getLayoutParams().width = expandedWidth + 3;
					((RelativeLayout.LayoutParams)expandedList.getLayoutParams()).leftMargin = expandedLeftMargin;
				}
				ImageView arrow = (ImageView) footerLayout.findViewById(R.id.rate_arrow);
				int tag = (Integer) rateBtn.getTag();
				if(tag == 0){
					rateListExpanded = true;
					expandedList.setVisibility(View.VISIBLE);				
					arrow.setImageResource(R.drawable.rate_arrow_up);
					rateBtn.setTag((tag + 1) % 2);
				}else{
					rateListExpanded = false;
					expandedList.setVisibility(View.GONE);
					arrow.setImageResource(R.drawable.rate_arrow_down);
					rateBtn.setTag((tag+1) % 2);
				}
			}catch(Exception ex){
				Log.e("Example Mail List", "", ex);
			}
		}

		/**
		 * Option 1 writes action as the star value for every selected message, then the adapter
		 * shows the same star state.
		 */
		public void applyActionToSelected(int action) {
			try{
				List l = new ArrayList();
			l.addAll(selectedMessages.values());
	    	updateMessageAttributes(l,1,action,0,false);
	    	messageAdapter.setStarStatus(l,action);
			}catch(Exception ex){
				Log.e("Example Mail List", "", ex);
			}
		}
		

		/**
		 * Same star update as applyActionToSelected, for the current message only.
		 */
		public void applyActionToCurrent(int action) {
	    	try{    		
	    		List l = new ArrayList();
	    		l.add(selectedMessage);
	    		updateMessageAttributes(l,1,action,0,false);
	    		messageAdapter.setStarStatus(l,action);
	    	}catch(Exception ex){
	    		Log.e("Example Mail List", "", ex);
	    	}
			
		}
		
	    public boolean isLoadComplete(){
	    	return loadComplete;
	    }
	    
	    public void setLoadComplete(boolean value){
	    	loadComplete = value;
	    }

	    
	    public boolean isFooterVisible() {
	    	return footerVisible;
	    }
	    
	   
	    public FolderInfo getCurrentFolder() {
	        return currentFolder;
	    }

	    /**
	     * A group chat is titled with its stored name from ChatNameStore, falling back to the
	     * subject when that name is null or empty; other chats use the subject. A position with no
	     * message shows no popup.
	     */
	    public void selectMessage(int index) {
	    	selectedMessage = messageAdapter.getMessageAt(index);
	    	if(selectedMessage != null){
	    		String popupTitle = null;
	    		if (selectedMessage.isGroupChat()){
	    			popupTitle = contactCache.getName(selectedMessage.getChatKey());
	    			if(popupTitle == null || popupTitle.length() <= 0){
	    				popupTitle = selectedMessage.getSubject();
	    			}
	    		} else {
	    			popupTitle = selectedMessage.getSubject();
	    		}
		           actionPopup.setTitle(popupTitle);
		           actionPopup.show();
	    	}
	    	
		}
		
	
		/**
		 * Tab 0 sets the shared messenger mode to 1; every other tab sets it to 2.
		 */
		public void setTabIndex(int tabIndex) {
			this.tabIndex  = tabIndex;
	        if (this.tabIndex  == 0)
	            MessengerState.mode = 1;
	        else
	            MessengerState.mode = 2;
			
		}

		public void setMode(int mode) {
			this.mode = mode;
			
		}

		public void setViewMode(int viewMode) {
			this.viewMode = viewMode;
		}

		 /**
		  * Always uses currentFolder and the live network state, so a call while currentFolder is
		  * null passes null through.
		  */
		 public boolean updateMessageAttributes(List messages, int option, int star, int seen, boolean writeDetail){
		    	return mailOperations.updateMessageAttributes(messages,currentFolder,option, star, seen, writeDetail,account,isNetworkConnected());
		    }

		/**
		 * The title argument is not passed on; the runnable works from the controller's own state.
		 */
		public void refreshTitleUi(String title) {
			activity.runOnUiThread(new TitleRefreshRunnable(this));
			
		}

		/**
		 * Switches to the edit adapter only when that is the target and the button still reads
		 * edit; any other call returns to the normal adapter. The message list reference moves to
		 * the new adapter, so both adapters work on the same list object.
		 */
		public void switchAdapter(String targetState) {
			// Get Views
	        Button editButton = (Button)activity.findViewById(R.id.chat_edit_btn);
	        String editButtonText = (String)editButton.getText();
	        List entries = messageAdapter.messages; //Backup the existing messages
			if (targetState.equals("MailListEditAdapter") &&
			(editButtonText.equals(activity.getString(R.string.common_button_edit)))){
			 this.folderNameView.setText(activity.getString(R.string.chatting_edit_title)); 
			 messageAdapter = new MailListEditAdapter(this);
			 editButton.setText(activity.getString(R.string.common_button_cancel));
			}
			else{
				this.folderNameView.setText(activity.getString(R.string.chatting_title)); 
				messageAdapter = new MailListAdapter(this, context ,activity);
				editButton.setText(activity.getString(R.string.common_button_edit));
			}
			messageAdapter.messages = entries; //Then restore the messages on the new adapter.
			listView.setAdapter(messageAdapter);
			messageAdapter.notifyDataSetChanged();
			
		}

		/**
		 * loadingShown is updated before the post, so repeated calls with the same value post
		 * nothing; posting to the icon runs the change on the UI thread.
		 */
		public void setLoadingVisible(final boolean show) {
			if(loadingShown != show){
	            loadingShown = show;
	            try{
	               	ImageView loadingIcon = (ImageView) this.loadingLayout.findViewById(R.id.mail_list_loading_img);
	            	loadingIcon.post(new LoadingIconRunnable(this, loadingIcon, show));
	            	
	            }catch(Exception ex){
	            	Log.e("Example Mail List", "", ex);
	            }
			}
		}

		/**
		 * Counts only messages whose state changes: with 10 unread, marking three as read of which
		 * two are unseen gives 8. The new count is stored before the MailManagerActivity cast, so
		 * from another activity the count changes but the cast fails and the refresh is only
		 * logged.
		 */
		private void updateUnreadCount(List messageList, boolean markAsRead){
			try{
				int numUnread = currentFolder.getNumUnread();
				for (Iterator iter = messageList.iterator(); iter.hasNext();) {
					MessageInfo element = (MessageInfo) iter.next();
					if(!markAsRead && element.isSeen() || (markAsRead && !element.isSeen())){
						numUnread = markAsRead ? numUnread - 1 : numUnread + 1;
					}
				}
				currentFolder.setNumUnread(numUnread);
				((MailManagerActivity) activity).refreshFolder(currentFolder);
			}catch(Exception ex){
				Log.e("Example Mail List", "", ex);
			}
		}
	    
		public void loadPage(FolderInfo folder, int startIndex){
			try{
				clickListener.setRefreshing(false);
				// Loads pages of 20 from currentFolder; the folder argument is not used.
				MessageInfo[] messages = this.mailOperations.loadMessages(currentFolder.getId(),startIndex,Integer.valueOf(20),sortType);
				// add to listview
				messageAdapter.postListUpdate(Arrays.asList(messages),false,false);
				// The folder is fully loaded once the adapter holds at least its local total: with
				// 45 local messages the pages of 20 and 40 leave it open and 45 closes it, and the
				// listener's refreshing flag is then set back to true.
				int size = currentFolder.getTotalLocal();
	            if (size <= messageAdapter.messages.size()) {
	            	fullyLoaded = true;
	            	clickListener.setRefreshing(true);            	
	            } else {
	            	fullyLoaded = false;
	            }			
	            if(!loadComplete){
	            	setLoadingVisible(false);
	            }
	            if(sortChanged && isLoadComplete()){
	            	sortChanged = false;
	            	footerState = 2;
	            }
			}catch(Exception ex){
				Log.e("Example Mail List", "", ex);
			}
		}

		/**
		 * The message is kept even when no dialog exists; the dialog callback acts on it later.
		 */
		public void confirmDelete(MessageInfo msg) {
			pendingMessage  = msg;
			//Display confirmation dialog
			if(deleteDialog != null){
				deleteDialog.setMessage(activity.getString(R.string.dialog_delete_content));
				deleteDialog.setButtonText(activity.getString(R.string.common_button_delete));
				deleteDialog.show();
			}
		}
		public void setMessageSelected(MessageInfo m, boolean selected) {
			// A null message is ignored; failures are swallowed silently.
			if(m != null){
				try{
					if(selected){
						selectedMessages.put(m.getId(),m);
					}else{
						selectedMessages.remove(m.getId());
					}
				}catch(Exception ex){
					
				}
			}
			
		}
		
		public void onConversationLoaded(ConversationInfo conversation) {
			// Callers may be on a worker thread, so the update is handed to the UI thread.
			activity.runOnUiThread(new ConversationUpdateRunnable(this,
					conversation));
		}
		
		public void setFolderService(MailFolderHelper folderService) {
			
			this.folderService = folderService;
		}
		

		public void setMailOperations(MailListService mailOperations) {
			this.mailOperations = mailOperations;
		}
		
		public void processMessages(List messages){
			if(currentFolder != null){
				// Folders of type 4 purge the messages, all others delete them; when the list then
				// holds fewer than 20 messages, the next page is loaded from its current size.
				if (currentFolder.getType() == 4) {
			    	mailOperations.purgeMessages(messages, currentFolder, account, isNetworkConnected());
			    } else {
			    	deleteMessages(messages);
			    }
			}
			if(messageAdapter.messages.size() < 20){
				loadMore(messageAdapter.messages.size());
			}
			
		}
		
		public void markMessages(List messages, int newStatus){
	    	// Any status other than 0 counts as marking read.
	    	boolean markAsRead = (newStatus == 0 ? false : true);
			try{
				// Option 3 writes the seen value. updateUnreadCount compares each message's seen
				// flag, so it must run before setSeenStatus changes those flags.
				updateMessageAttributes(messages,3,0,newStatus,false);
				updateUnreadCount(messages,markAsRead);
				messageAdapter.setSeenStatus(messages,newStatus);
			}catch(Exception ex){
				Log.e("Example Mail List", "", ex);
			}
		}
		
		/**
		 * After marking, the objects in the selection map are also given the new seen state so the
		 * label, which setMarkReadLabel sets from the new status, matches them.
		 */
		public void markSelected(int newStatus) {
			try{
				List l = new ArrayList();
				l.addAll(selectedMessages.values());
				markMessages(l,newStatus);
				for (Iterator iterator = l.iterator(); iterator.hasNext();) {
					MessageInfo m = (MessageInfo) iterator.next();
					((MessageInfo) selectedMessages.get(m.getId())).setSeen(newStatus == 1);
				}
				setMarkReadLabel(newStatus == 1);
			}catch(Exception ex){
				Log.e("Example Mail List", "", ex);
			}
		}
		
		/**
		 * Source 1 moves the selection and source 2 the current message; any other source moves an
		 * empty list. The local move runs first, and the server move runs only when it succeeds
		 * and the network is up; the messages are removed from the adapter either way.
		 */
		public void moveMessages(FolderInfo folder, int source) {
			try{
				List l = new ArrayList();
				// 1 moves the selection, 2 moves the current message
				if(source == 1){
					l.addAll(selectedMessages.values());
				} else if(source == 2){
					l.add(selectedMessage);
				}
				if(mailOperations.moveMessages(l, folder, account, isNetworkConnected()) && isNetworkConnected()){
					mailOperations.moveMessages(l, folder, account);
				}
				if(source == 1){
					resetSelection();
				} else if(source == 2){
					refreshCurrent();
				}
				messageAdapter.removeFromList(l);
			}catch(Exception ex){
				Log.e("Example Mail List", "", ex);
			}
		}
		
		/**
		 * Nothing happens while currentFolder is null. Type 4 purges locally and then deletes on
		 * the server when connected; other folders go through deleteMessages. The list is topped
		 * up when fewer than 20 messages remain.
		 */
		public void updateMessages(List messages, boolean selection) {
			try{
				if(currentFolder != null){
					if(currentFolder.getType() == 4){
						if(mailOperations.purgeMessages(messages, currentFolder, account, isNetworkConnected()) && isNetworkConnected()){
							mailOperations.deleteMessagesOnServer(messages, currentFolder, account);
						}
					} else {
						deleteMessages(messages);
					}
					if(selection){
						resetSelection();
					} else {
						refreshCurrent();
					}
					messageAdapter.removeFromList(messages);
					if(messageAdapter.messages.size() < 20){
						loadMore(messageAdapter.messages.size());
					}
				}
			}catch(Exception ex){
				Log.e("Example Mail List", "", ex);
			}
		}
		
		/**
		 * isLoadMore is not used; the runnable adds the messages on the UI thread.
		 */
		public void onMessagesAdded(List newMessages, boolean isLoadMore) {
			Log.i("Example Mail List", "add messages 1");
			activity.runOnUiThread(new AddMessagesRunnable(this,newMessages));
		}
		/**
		 * Only updates for the folder the adapter shows are handled: refresh and search show an
		 * error, first load falls back to loadRemote, paging shows an error and stops paging when
		 * reason is 150 or more.
		 */
		public void onMessageUpdate(String folderName,List uids,
				int reason) {
			if(messageAdapter.isCurrentFolder(folderName)){
	            if (mode == MailListController.STATE_REFRESH || mode == MailListController.STATE_SEARCH) {
	            	messageAdapter.showError(folderName);
	            } 
	            else if (mode == MailListController.STATE_FIRST_LOAD) {
	            	loadRemote();
	            } 
	            else if (mode == MailListController.STATE_PAGING) {
	            	messageAdapter.showError(folderName);
	                if (reason >= 150) {
	                    setMode(MailListController.STATE_DONE);
	                }
	            }
	            if (isFooterVisible()) {
					postStatusUpdate(8);
					}
	            // A dirty folder in the folder manager triggers a full UI refresh.
	            if (folderManager.getCurrentFolder().isDirty()){
	            	// Folder changed, reload list
	            	refreshUi();
	            }
			}
		}
		
		public void composeTo(ArrayList msgs){
		    // Without a network an alert is shown and nothing is composed.
		    if(!NetworkUtils.isNetworkAvailable(activity)){
		    	DialogUtils.showAlert(activity,activity.getString(R.string.msg_alert_no_connection));
		    	return;
		    }
			int actionType = -1;
			// More than one message uses action 8; one message, or an empty list, uses action 3.
			if(msgs.size() > 1){
				actionType = 8;
			} else {
				actionType = 3;
			}
			MailComposeActivity.launch(activity,currentFolder.getPath(),msgs,actionType);
		}

		/**
		 * Without a current folder nothing is loaded; the loading icon is hidden and a pending
		 * sort change is settled the same way loadPage does.
		 */
		public void loadMore(int startIndex) {
			try{
				if(currentFolder != null){
		    		loadPage(currentFolder,startIndex);
		    	}else{
		    		setLoadingVisible(false);
		            if (sortChanged && isLoadComplete()) {
		            	sortChanged = false;
		            	footerState = 2;
		            }
		    	}
			}catch(Exception ex){
				Log.e("Example Mail List", "", ex);
			}
		 
		}

		protected void onCreateView(){
			try{
				// Only the first call switches to refresh mode; failures are logged and rethrown
				// as AppException.
				if (!initialized) {
					setMode(STATE_REFRESH);
					initialized = true;
				}
				bindViews();
				reload();
			}catch(Exception e){
				Log.e("Example Mail List", "", e);
				throw new AppException("onCreate", e);
			}
		}
		/**
		 * Option 6 marks every adapter row and fills the selection map; option 7 clears both.
		 * selectedCount is not changed here; updateFooter actions 6 and 7 do that.
		 */
		public void onOptionSelected(int menuId){
		    switch (menuId)
		    {
		    case 6:		    	
		    	messageAdapter.selectAll(true);
		    	// the footer actions work on selectedMessages
		    	for (int i = 0; i < messageAdapter.getCount(); i++) {
		    		setMessageSelected(messageAdapter.getMessageAt(i), true);
		    	}
		        break;
		    case 7:
		    	messageAdapter.selectAll(false);
		    	selectedMessages.clear();
		        break;
		    }
		}
		
	    /**
	     * The title loading animation is stopped first. Actions 4 and 5 add or remove one from
	     * selectedCount, 6 sets it to the list size and 7 to 0. Actions 1 and 9 hide the footer
	     * and show the animated icon. Otherwise the footer shows when at least one message is
	     * selected: going from 0 to 1 with action 4 shows the singular text, and the read/unread
	     * label follows whether any selected message is seen.
	     */
	    public void updateFooter(int action) {
			try{
				ImageView loadingImage = (ImageView) activity.findViewById(R.id.mail_list_loading_img_title);
			     loadingImage.setVisibility(View.GONE);
		    	AnimationDrawable animation = (AnimationDrawable) loadingImage.getBackground();
		        animation.stop();
				String footerLabel = "";
		    	switch (action) {
				case 4:
			    	selectedCount ++;
			    	onSelectAllToggled(allSelected());
			    	break;
				case 5:
			    	selectedCount --;
			    	if(!allSelected())
			    		{
			    		onSelectAllToggled(false);
			    		}
			    	break;
				case 6:
			    	selectedCount  = messageAdapter.messages.size();
			    	onCheckAllToggled(true);
			    	break;
				case 7:
			    	selectedCount = 0;
			    	onCheckAllToggled(false);
			    	break;
				default :
			    	if(!allSelected())
			    		{
			    		onSelectAllToggled(false);
			    		}
			    	break;
		    	}
				// Remember the last loading state
				if((action == 8 
						|| action == 2
						|| action == 1))
					{
				 	footerState = action;
					}
				
				 if(action == 1 
						 || action == 9){
					footerLabel = (action == 9 ? activity.getResources().getString(R.string.common_text_loading)+"." : 
						activity.getResources().getString(R.string.mailbox_process_checking_for_newmail));
					footerLayout.setVisibility(View.GONE);
					separatorFooter.setVisibility(View.GONE);
					loadingImage.setVisibility(View.VISIBLE);
					loadingImage.post(new MailListLoadingAnimRunnable(this, animation)); 
				 }
				 else{
				// With nothing selected the title falls back to the account's user name and the
				// footer is hidden.
				if (selectedCount < 1) {
					footerLabel += account.getUserName();
					footerLayout.setVisibility(View.GONE);
					separatorFooter .setVisibility(View.GONE);
				} else {
                 if (selectedCount == 1)
                     footerLabel +=  activity.getResources().getString(R.string.mailbox_status_selected, selectedCount);
                 else
                     footerLabel += activity.getResources().getString(R.string.mailbox_status_multiple_selected, selectedCount);
                 
             	List l = new ArrayList();
             	l.addAll(selectedMessages.values());
                boolean foundRead = false;
                for (Iterator iterator = l.iterator(); iterator
						.hasNext();) {
					MessageInfo m = (MessageInfo) iterator.next();
					if(m.isSeen()){
						foundRead = true;
						break;
					}
						
				}
             setMarkReadLabel(foundRead);
			footerLayout.setVisibility(View.VISIBLE);
			separatorFooter.setVisibility(View.VISIBLE);
				}
				 }
				titleView.setText(footerLabel);
			}catch(Exception ex){
				Log.e("Example Mail List","",ex);
			}
		}


	    /**
	     * Views are found first because later steps use them; setupFooterButtons replaces
	     * footerLayout with a new FooterBar before bindListeners attaches the listener to it.
	     */
	    public void bindViews() {
	    	this.listView = (ListView) activity.findViewById(R.id.mail_list);
	    	this.loadingLayout = (LinearLayout) activity.findViewById(R.id.loading_layout);
	    	this.folderNameView = (TextView) activity.findViewById(R.id.mail_list_folder);
			this.folderTotalView = (TextView) activity.findViewById(R.id.mail_list_folder_total);
	        this.titleView = (TextView) activity.findViewById(R.id.mail_list_title);
	        this.separatorFooter = activity.findViewById(R.id.mail_list_separator_footer);
	        this.footerLayout = (LinearLayout) activity.findViewById(R.id.mail_list_footer);
	        this.checkAllBox =  (CheckBox) activity.findViewById(R.id.mail_list_check_all_btn);
	    	this.titleView.setText(account.getUserName());
	    	createPopup();
	    	if(messageAdapter!=null){
	    		listView.setAdapter(messageAdapter);
	    	}
	        setupFooterButtons();
	        bindListeners();
	        refreshUnreadLabel();
		}
	    
	    /**
	     * Hands the footer update to the UI thread, so callers on worker threads can use it.
	     */
	    public void postStatusUpdate(final int status) {
			try{
	        	activity.runOnUiThread(new FooterUpdateRunnable(this,status));
	      	      
			}catch(Exception ex){
				Log.e("Example Mail List", "", ex);
			}
	    }

	    /**
	     * Layouts without the unread label are skipped; the text is set on the UI thread.
	     */
	    public void refreshUnreadLabel() {
	    	TextView unreadLabel = (TextView) activity.findViewById(R.id.chat_msg_unread);

	    	if(unreadLabel != null){
	    		activity.runOnUiThread(new CounterTextRunnable(this,unreadLabel));
	        
	    	}
			
			
		}

		
		/**
		 * Four popup items, in the display order option 1, 2, 4, 3.
		 */
		protected void createPopup() {
			  actionPopup = new ActionPopup(activity, 
						-1, "Name", null);
		        actionPopup.addItem(activity.getString(R.string.acc_option_enter_chatting), R.id.option_1, R.layout.mail_custom_popup_row,null,true);
		        actionPopup.addItem(activity.getString(R.string.acc_option_rename_chatting), R.id.option_2, R.layout.mail_custom_popup_row,null,true);
		        actionPopup.addItem(activity.getString(R.string.acc_option_turnon_sound), R.id.option_4, R.layout.mail_custom_popup_row,null,true);
		        actionPopup.addItem(activity.getString(R.string.acc_option_exit), R.id.option_3, R.layout.mail_custom_popup_row,null,true);
		    }
		
	    
	    public void bindFooterButtons() {
	        RelativeLayout cmdDelete = (RelativeLayout) activity.findViewById(R.id.mail_list_delete_btn);
	        cmdDelete.setOnClickListener(this.clickListener);
	        
	        RelativeLayout cmdMoveTo = (RelativeLayout) activity.findViewById(R.id.mail_list_move_to_btn);
	        cmdMoveTo.setOnClickListener(this.clickListener);
	        
	        RelativeLayout cmdMarkAs = (RelativeLayout) activity.findViewById(R.id.mail_list_mark_read_unread_btn);
	        cmdMarkAs.setOnClickListener(this.clickListener);
	        
	        RelativeLayout cmdRate = (RelativeLayout) activity.findViewById(R.id.mail_list_rate_btn);
	        cmdRate.setTag(0);
	        cmdRate.setOnClickListener(this.clickListener);
	        
	        RelativeLayout cmdForward = (RelativeLayout) activity.findViewById(R.id.mail_list_forward_btn);
	        cmdForward.setOnClickListener(this.clickListener);
	        
	    }

	    /**
	     * Nothing happens while a task is running. An AsyncTask runs only once, so a finished task
	     * is replaced by a new one, seeded with the old task's local size (0 for the first) and the
	     * first-load state.
	     */
	    public void startSyncTask() {
	    	try{
		    	// The new task starts from the old task's fetched count, so a restarted sync
		    	// continues where the last one stopped.
		    	int localSize = loadMoreTask != null ? loadMoreTask.getFetchedCount() : 0;
		    		
		    	if (loadMoreTask != null && loadMoreTask.getStatus() == AsyncTask.Status.RUNNING) {
		    		// already running
		            return;
		        }else{
		            // start a loadmore task
		            loadMoreTask = LoadMoreTask.getInstance(getActivity().getApplication());
		    		loadMoreTask.setAccountInfo(account);
		    		loadMoreTask.setMessageDao(mailOperations);
		    		loadMoreTask.setFolderDao(folderService);
		    		loadMoreTask.executeCompat((Object[]) new String[]{String.valueOf(localSize),String.valueOf(MailListController.STATE_FIRST_LOAD)});
		        }
	    	}catch(Exception e){
	    		Log.e("Example Mail List", "", e);
	    	}
		}
		
	    public void sendTestEmail(){
	    	sendMessage("test test");
	    }

	    /**
	     * Sends to recipientEmail through mailSender; before the chat service is bound, mailSender
	     * is null and the call throws.
	     */
	    private void sendMessage(String message)
	    {
	    	mailSender.sendMessage(recipientEmail,message);
	    }

		
		/**
		 * Delegates to the host activity, which builds the ConversationInfo for the account.
		 */
		ConversationInfo loadConversation() {
	        return activity.loadConversations(account);
	    }

		

		
		/**
		 * The old list is cleared before the adapter takes the new list, which is also stored as
		 * the static snapshot; the unread total then feeds the label and the app badge.
		 */
		public void reloadConversation() {
			DubuApplication app = (DubuApplication) getActivity().getApplication();
			ConversationInfo cInfo = loadConversation();
			unreadCount = cInfo.totalUnread;
			messageAdapter.messages.clear();
			messageAdapter.messages = cInfo.messages;
			allMessages = cInfo.messages;
			savedUnreadCount = unreadCount;
			refreshUnreadLabel();
			if(app != null){
				BadgeUtils.setBadgeCount(app, unreadCount);
			}
		}

		/**
		 * Puts back the snapshot from the last reloadConversation; the adapter and allMessages
		 * then hold the same list object.
		 */
		public void restoreConversation() {
			DubuApplication app = (DubuApplication) getActivity().getApplication();
			messageAdapter.messages = allMessages;
			unreadCount = savedUnreadCount;
			refreshUnreadLabel();
			if(app != null){
				BadgeUtils.setBadgeCount(app, unreadCount);
			}
		}

		/**
		 * After this, enqueueRefresh does nothing and the observer no longer receives provider
		 * changes.
		 */
		public void cleanup() {
			if (loadTask != null) {
				loadTask.stopUpdates();
				loadTask.cancel(true);
				loadTask = null;
			}
			if (refreshQueue != null) {
				refreshQueue.clear();
				refreshQueue = null;
			}
			activity.getContentResolver().unregisterContentObserver(contentObserver);
			
		}

		public void registerObservers() {
			try{
				// Registered once: a registration from the constructor or an earlier resume is
				// dropped first.
				activity.getContentResolver().unregisterContentObserver(contentObserver);
				activity.getContentResolver().registerContentObserver(
						ChatProvider.chatUri, true, contentObserver);
				activity.getContentResolver().registerContentObserver(
						RosterProvider.rosterUri, true, contentObserver);
			}catch(Exception e){
				Log.e("MailListActivity", "registerContentObserver", e);
			}
		}

		public void enqueueRefresh() {
			try{
				if (refreshQueue != null) {
					// Each call adds one token; the value itself carries no meaning here.
					refreshQueue.add(1);
				}	
			}catch(Exception e){
				Log.e("MailListActivity", "", e);
			}
			
		}

		public Activity getActivity() {
	        return activity;
	    }

		public void refreshUi() {
			// Safe to call from any thread; the runnable runs on the UI thread.
			activity.runOnUiThread(new RefreshUiRunnable(this));
		}
	    
		public void updateFolderHeader(){
			try{
				// The header always shows the folder manager's current folder and overwrites
				// currentFolder with it.
				currentFolder = folderManager.getCurrentFolder();
				((MailManagerActivity) activity)
						.localizeFolderName(currentFolder);
				int folderTotal = 0;
				// Types 2, 3 and 4 show their total count, every other type its unread count.
				switch (currentFolder.getType()) {
				case 2:
				case 3:
				case 4:
					folderTotal = currentFolder.getTotal();
					break;
				default:
					folderTotal = currentFolder.getNumUnread();
					break;
				}
				// Counts of 100 or more read "99+": 120 shows "99+", 99 shows "99".
				String folderTotalStr = folderTotal >= 100 ? "99+" : String.valueOf(folderTotal);
				String folderName = currentFolder.getName();
				folderName = activity.getString(R.string.mail_list_folder, folderName);
				String folderTotalTitle = activity.getString(R.string.mail_list_number_unread, folderTotalStr);
				folderNameView.setText(folderName);
				folderTotalView.setText(folderTotalTitle);

				updateAppBadge();
			}catch(Exception ex){
				Log.e("Example Mail List", "", ex);
			}
		}
		

		public void reload()
	    {
	    	  this.reloadConversation();	 
	    }
		
		/**
		 * Resets the listener, then loads the first page from index 0.
		 */
		public void refreshAndReset(){
			refreshList();
			loadMore(0);
			
		}
		private boolean isNetworkConnected()
		{
			return NetworkUtils.isNetworkAvailable(getActivity());
		}
		
		private void deleteMessages(List messages) {
			// The server delete runs only when the local delete returns true and the network is
			// up.
			if(mailOperations.deleteMessages(messages, account, isNetworkConnected()) && isNetworkConnected()){
				mailOperations.deleteMessages(messages, account);
			}
		}

		/**
		 * The footer update runs only on the first call while the footer counts as visible, and
		 * not while footerState is 1. Then the loading state is cleared and a pull-to-refresh list
		 * is told the refresh is over.
		 */
		public void hideLoading() {
			if (isFooterVisible()) {
	            footerVisible = false;
	            if(footerState != 1){
	            	updateFooter(8);
	            }
	           }
					setLoadComplete(false);
					setLoadingVisible(false);
					if (listView instanceof PullToRefreshListView) {
						((PullToRefreshListView) listView).onRefreshComplete();
					}
					if(listView.getFooterViewsCount() > 0){
						}
	        }

		
		public void checkLoadMore() {
		// Example: with 40 loaded, 60 fetched and a total of 500, page 40 is loaded, and since 60
		// - 40 = 20 is at most 120 a sync starts; with 200 fetched the gap of 160 counts as enough
		// and CheckMoreRunnable runs instead. A total no larger than the list also counts as
		// enough.
		int listSize = messageAdapter.messages.size();
		if(currentFolder != null){

  	  		if(loadMoreTask != null && loadMoreTask.getFetchedCount() > listSize){
  	  			loadPage(currentFolder, listSize);
  	  		}
  	  		// sync more from the server only while the local cache is close to exhausted
  	  		boolean foundEnough = true;
  	  		if(currentFolder.getTotal() > listSize
  	  				&& (loadMoreTask == null || this.loadMoreTask.getFetchedCount() - listSize <= 120)){
  	  			foundEnough = false;
  	  		}
  	        
  	        if (!foundEnough){
  	        	startSyncTask();
  	        }
  	        else {
  	        	activity.runOnUiThread(new CheckMoreRunnable(this)); 
  	        }
    	}
	}	

		public void postUpdate() {
			// Hides the loading state on the UI thread.
			getActivity().runOnUiThread(new HideLoadingRunnable(this));
		}

		public boolean allSelected() {
			
			// An empty selection never counts as all selected; the counter is compared with the
			// adapter's row count.
			return selectedCount > 0 && selectedCount == messageAdapter.getCount();
		}

		public void setRecipient(ContactInfo selectedAddress) {
			// Updates both the default recipient and the chat session's recipient, so mailSender
			// must already be set.
			recipientEmail = selectedAddress.getEmail();
			mailSender.recipient = selectedAddress.getEmail();
			
		}
		public void setCurrentFolder(FolderInfo folderInfo){
			this.currentFolder = folderInfo;
		}

		public void setLoading(boolean show) {
			// Posts only when the requested state differs from the last one shown.
			if(loadingShown != show){
				activity.runOnUiThread(new ShowStatusRunnable(this,show));
			}
	    }

		    public MailListAdapter getAdapter(){
		    	return messageAdapter;
		    }

}
