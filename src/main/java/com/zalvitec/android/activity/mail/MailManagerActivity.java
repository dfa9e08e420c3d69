/*
 * Hosts the main mail screen: a sliding side menu, the mail list run by MailListController, the
 * folder tree run by MailBoxFolderController, and two bindings to DubuMessengerService for roster
 * and chat. onCreate builds the mail helpers and controllers, prepares and binds both service
 * connections, then shows either a splash layout or the main layout and starts a MailLoadTask.
 * setupLayout builds the sliding menu, sort popup and account header. onResume and onPause keep
 * the static active flag and the application's current activity up to date. Results under request
 * codes 1 and 2 are passed to listController.moveMessages. Back presses close the menu, leave edit
 * mode, or need a second press before exiting and possibly logging out.
 */
package com.zalvitec.android.activity.mail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.activity.LoginActivity;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.common.task.LogoutTask;
import com.zalvitec.android.common.task.MailManagerHandler;
import com.zalvitec.android.control.ActionPopup;
import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.mail.adapter.MailListEditAdapter;
import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.MessengerState;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.XmppRosterCallbackStub;
import com.zalvitec.android.messenger.XmppRosterServiceAdapter;
import com.zalvitec.android.messenger.chat.ChatSession;
import com.zalvitec.android.messenger.data.DataManager;
import com.zalvitec.android.messenger.data.RosterProvider;
import com.zalvitec.android.messenger.model.PresenceMode;
import com.zalvitec.android.messenger.service.BitmapCache;
import com.zalvitec.android.messenger.service.DubuMessengerService;
import com.zalvitec.android.service.impl.mail.MailFolderHelper;
import com.zalvitec.android.service.impl.mail.MailListService;
import com.zalvitec.android.service.impl.mail.MailStore;
import com.zalvitec.android.utils.AccountUtils;
import com.zalvitec.android.utils.DialogUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.HashMap;

public class MailManagerActivity extends BaseActivity {

	/**
	 * These are static, so they describe whichever instance last set them.
	 */
	public static boolean mailListVisible = false;
	public static boolean active = false;
	/**
	 * SQL condition matching roster rows whose status_mode is not the offline ordinal.
	 */
	static final String statusFilter = "status_mode != "
			+ PresenceMode.offline.ordinal();

	/**
	 * Correlated subquery that counts the online members of the same roster_group as the outer
	 * row, which must be aliased main_result.
	 */
	private static final String onlineCountSubquery = "SELECT COUNT()"
			+ " FROM roster inner_query WHERE "
			+ "inner_query.roster_group = main_result.roster_group AND "
			+ "inner_query." + statusFilter;

	private static final String[] GROUP_PROJECTION = new String[] { "_id",
			"roster_group" };
	/**
	 * The members column is built as "online/total" for each group; a group with 3 of 10 contacts
	 * online shows "3/10".
	 */
	private static final String[] GROUP_COUNT_PROJECTION = new String[] {
			"_id",
			"roster_group",
			"(" + onlineCountSubquery + ") || '/' || " +
			"(SELECT COUNT() FROM roster inner_query WHERE "
			+ "inner_query.roster_group = main_result.roster_group)"
			+ " AS members"};
	/**
	 * Pairs by index with GROUP_TO: roster_group fills R.id.groupname and members fills
	 * R.id.members.
	 */
	static final String[] GROUP_FROM = new String[] {
			"roster_group", "members" };
	static final int[] GROUP_TO = new int[] { R.id.groupname, R.id.members };

	static final String[] CONTACT_PROJECTION = new String[] {
			"_id",
			"jid",
			"user_comp_name",
			"user_personal_name",
			"status_mode",
			"status_message"};

    private final Context context = this;
    /**
     * Set by the first back press at the top level; a second press while it is true exits.
     */
    public boolean backPressedOnce = false;
    /**
     * Replaced by a fresh MailManagerHandler in setupLayout.
     */
    Handler handler = new MailManagerHandler(this);
    private MailLoadTask loadTask;
    
    private SlidingMenu slidingMenu;
    private Display display;
    private RelativeLayout moveLayout, actionBarLayout;
    /**
     * Starts at 1, the value given to the date entry in initSortPopup; setSortType keeps it in
     * step with the list controller.
     */
    private int sortType = 1;

    private TextView nameView, mailView;
	private AccountInfo account = null;

    private Intent chatIntent,xmppIntent;
    private ServiceConnection chatConnection, xmppConnection;

    private DubuApplication application;

	public MailBoxFolderController folderController;
	public MailListController listController;
	private MailListService mailListService;
	private MailStore mailStore;
	private MailFolderHelper folderHelper;
	private ActionPopup sortPopup;

	Handler uiHandler = new Handler();
    private ContentObserver rosterObserver = new RosterObserver(this);
	private HashMap extras = new HashMap();

	private DataManager dataManager;

    XmppRosterServiceAdapter xmppRosterAdapter;
    XmppRosterCallbackStub rosterCallback;
    private MailRosterAdapter mailRosterAdapter;
    boolean bound;
    ChatSession chatSession;
    boolean initialized = false;
    /** True while the roster lists offline contacts too. */
    boolean filterActive = false;

    /**
     * The handler is created before the sliding menu. Account info is filled only after nameView
     * and mailView are looked up. The folder tabs' visibility is updated last, after the menu
     * layout is set.
     */
    final void setupLayout() {
        initLayout();
        initSortPopup();
        // A new handler here means delayed messages posted to the previous handler go to an object
        // the activity no longer holds.
        handler = new MailManagerHandler(this);

        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // 0.35 sets how strongly the content behind the menu fades while it slides.
        slidingMenu.setFadeDegree(0.35f);
        // SLIDING_CONTENT attaches the menu to the content view rather than the whole window.
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout.mail_manager_menu_slide);

        slidingMenu
				.setOnCloseListener(new SlidingMenuCloseListener(this));
        slidingMenu.setOnOpenListener(new SlidingMenuOpenListener(this));

        // The default display is kept for later layout work.
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        moveLayout = (RelativeLayout) findViewById(R.id.layoutToMove);
        actionBarLayout = (RelativeLayout) findViewById(R.id.actionBar);
        // The app-switcher popup of the action bar (MenuClickListener).
        setupPopupMenu();

        nameView = (TextView) findViewById(R.id.mail_box_menu_info_name);
        mailView = (TextView) findViewById(R.id.mail_box_menu_info_mail);
        // Must run after nameView and mailView are looked up, since it skips any view that is
        // still null.
        updateAccountInfo();

        // Runs last, after the menu layout is set, because the folder tabs are part of that menu.
        folderController.updateTabVisibility();
    }

    /**
     * The sliding menu starts closed: the action bar shows the messages button, not the mailbox
     * button and the menu controls.
     */
    private void initLayout() {
        findViewById(R.id.top_menu_ctn).setVisibility(View.GONE);
        showMessageButton();
    }

    /**
     * Reads the account again from the application on each call, so the header follows the current
     * login.
     */
    private void updateAccountInfo() {

        if (application != null) {
            account = application.getAccount();
            if (nameView != null) {
                nameView.setText(account.getFullName());
            }
            if (mailView != null) {
                mailView.setText(account.getUserName());
            }
        }
    }

    /**
     * Only prepares the intent and connection; bindServices does the binding, so both init methods
     * must run first.
     */
    private void initXmppService()
    {
        Log.i("DubuMessenger.ManagerActivity", "called startXMPPService()");
        chatIntent = new Intent(this, DubuMessengerService.class);
        chatIntent.setAction("com.zalvitec.android.messenger.XMPPSERVICE");
        chatConnection = new ChatServiceConnection(this);
    }

    /**
     * Both unbinds share one try, so an IllegalArgumentException from the first means the second
     * is not attempted. Unbinding a connection that is no longer bound raises that exception on
     * Android, and it is only logged.
     */
    private void unbindServices() {
        try {
            unbindService(xmppConnection);
            unbindService(chatConnection);
        } catch (IllegalArgumentException e) {
            Log.e("DubuMessenger.ManagerActivity", "Service wasn't bound!");
        } catch (Exception e) {
            Log.e("DubuMessenger.ManagerActivity", "unbindXMPPService", e);
        }
    }

    private void bindServices() {
        bindService(xmppIntent, xmppConnection, BIND_AUTO_CREATE);
        bindService(chatIntent, chatConnection, BIND_AUTO_CREATE);
    }
    
    private void initRosterAdapter()
    {
        mailRosterAdapter = new MailRosterAdapter(this, this);
    }
    
    private void initRosterCallback(){

        rosterCallback = new ConnectionStatusListener(this);
    }

    /**
     * Entries get values 1 to 5 and then 7, in that order; 1 is the date entry, matching the
     * default sortType.
     */
    private void initSortPopup() {
    	sortPopup = new ActionPopup(this,
                R.drawable.search_sort_btn, 
                getResources().getString(R.string.search_context_menu_title_change_align),
                1);
    	sortPopup.addItem(getResources().getString(R.string.search_context_menu_item_date), R.id.popup_align_date, 
                R.layout.mail_custom_popup_row_check, 1, true);
    	sortPopup.addItem(getResources().getString(R.string.search_context_menu_item_from), R.id.popup_align_from, 
                R.layout.mail_custom_popup_row_check, 2, true);
    	sortPopup.addItem(getResources().getString(R.string.search_context_menu_item_subject), R.id.popup_align_subject, 
                R.layout.mail_custom_popup_row_check, 3, true);
    	sortPopup.addItem(getResources().getString(R.string.search_context_menu_item_unread_mail), R.id.popup_align_unread, 
                R.layout.mail_custom_popup_row_check, 4, true);
    	sortPopup.addItem(getResources().getString(R.string.search_context_menu_item_star), R.id.popup_align_star, 
                R.layout.mail_custom_popup_row_check, 5, true);
    	sortPopup.addItem(getResources().getString(R.string.search_context_menu_item_attached_mail), R.id.popup_align_attached, 
                R.layout.mail_custom_popup_row_check, 7, true);
    }

    /**
     * Clears the application's current activity only if it is still this one, so an activity that
     * has since taken over is not erased.
     */
    private void clearCurrentActivity() {
        Activity current = application.getCurrentActivity();
        if (current != null && current.equals(this)) {
            application.setCurrentActivity(null);
        }
    }

    private void doLogout() {
        try {
            // Clears every key in "myPref", including the autoLogin flag that onBackPressed reads.
            // commit writes it synchronously before the logout continues.
            SharedPreferences settings = getApplicationContext()
                    .getSharedPreferences("myPref",
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            editor.commit();

            if (application != null) {

                // clear account.
                AccountUtils.setStatus(application,0);
                // The status set to 0 is stored through mailStore before LogoutTask runs for the
                // same account.
                mailStore.updateAccount(application.getAccount());

                LogoutTask logout = new LogoutTask(this,application.getAccount());
                logout.executeCompat((Object[]) new String[0]);
            }

            // stopServices runs outside the null check and so relies on application being set, as
            // onCreate does.
            application.stopServices();
        } catch (Exception ex) {
            Log.e("Dubu Mail List", "", ex);
            throw new AppException("doLogout", ex);
        }
    }

    private void initXmppConnection()
    {
        Log.i("DubuMessenger.ManagerActivity", "called startXMPPService()");

        xmppIntent = new Intent(this, DubuMessengerService.class);
        Uri data = Uri.parse("url");
        // Intents that differ only in extras count as equal when binding, but differing data does
        // not. This data makes xmppIntent distinct from chatIntent, so the two bindings to the
        // same service stay separate.
        xmppIntent.setData(data);
        xmppIntent.setAction("com.zalvitec.android.messenger.XMPPSERVICE");
        xmppConnection = new MailManagerServiceConnection(this);
    }

    /**
     * Unbinds both connections, then clears cached bitmaps.
     */
    private void releaseServices() {
        unbindServices();
        BitmapCache.clearBitmaps(3);
    }

    private void startLoadTask() {
        // A new task is made only when none exists or the last one finished. Execution happens
        // only while it is PENDING, so calling this during a run does nothing.
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new MailLoadTask(this);
        }

        if (loadTask.getStatus() == AsyncTask.Status.PENDING) {
            loadTask.executeCompat((Object[]) new String[0]);
        }
    }

    void checkRosterConnection(boolean warn) {
        if ((xmppRosterAdapter == null || xmppRosterAdapter.isConnected() || xmppRosterAdapter.getAccount() == null)
                && xmppRosterAdapter != null) {
            xmppRosterAdapter.isConnected();
        }
    }

    public void refreshFolder(FolderInfo folder) {
		runOnUiThread(new EmptyRunnable(this));
    }

    public void handleFolderSelected(FolderInfo folder) {

		// The folder controller handles the selection before the list header is updated from it.
		folderController.onFolderSelected(folder);
		listController.updateFolderHeader();
    }

    public void setSortType(int type){
		listController.setSortType(type);
        sortType = type;
    }

    public void selectFolder(FolderInfo folder) {
		folderController.onFolderUpdated(folder);
    	refreshFolder(folder);
    }

    /**
     * Changes fld in place: types 1 to 5 and 9 get a localized name, for example type 4 gets the
     * trash string; any other type keeps its own name.
     */
    public void localizeFolderName(FolderInfo fld){

        String name = null;
        Resources resources = getResources();
        switch(fld.getType()){

            case 1:
                name = resources.getString(R.string.maibox_navigator_inbox);
                break;

            case 2:
                name = resources.getString(R.string.maibox_navigator_drafts);
                break;

            case 3:
                name = resources.getString(R.string.maibox_navigator_sent);
                break;

            case 4:
                name = resources.getString(R.string.maibox_navigator_trash);
                break;

            case 5:
                name = resources.getString(R.string.maibox_navigator_spam);
                break;

            case 9:
                name = resources.getString(R.string.maibox_navigator_mymailbox);
                break;

            default:
                name = fld.getName();
                break;
        }

        fld.setName(name);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Records the touch phase in MessengerState.mode: 4 on down, 2 on move, 1 on up or cancel.
        // Other actions leave it unchanged, and the event is always dispatched.
        switch(ev.getAction()){

            case MotionEvent.ACTION_DOWN:
                MessengerState.mode = 4;
                break;

            case MotionEvent.ACTION_MOVE:
                MessengerState.mode = 2;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                MessengerState.mode = 1;
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        // onDestroy calls unbindServices again; that second attempt ends in unbindServices'
        // IllegalArgumentException catch.
        releaseServices();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result){
		// Only OK results for request codes 1 and 2 are handled. The code is passed on so
		// moveMessages can tell the two apart, and a missing "folderCheck" extra is ignored.
		if ((requestCode == 1
				|| requestCode == 2)
				&& resultCode == RESULT_OK) {
            FolderInfo folderCheck = (FolderInfo) result.getSerializableExtra("folderCheck");
            if(folderCheck != null){
				listController.moveMessages(folderCheck, requestCode);
            }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Back is handled only while the main layout is shown; on the splash layout the press
            // does nothing.
            View view = findViewById(R.id.activity_mail_manager);

            if (view != null) {

                if (slidingMenu != null && slidingMenu.isMenuShowing()) {
                    slidingMenu.toggle();
                } else if (listController != null
						&& listController.getAdapter() instanceof MailListEditAdapter) {
					listController.switchAdapter("MailListAdapter");
                } else if (backPressedOnce == false) {
                    //In order to notify the viewer to press back button again in order to exit the program
                    backPressedOnce = true;
                    DialogUtils.showAlert(this, getString(R.string.msg_alert_back_to_exit));
                    // Message 2 is posted to MailManagerHandler 2000 ms later.
                    handler.sendEmptyMessageDelayed(2, 2000L);
                } else {
                    // The stored autoLogin defaults to false, so the user is logged out unless it
                    // was saved as true.
                    SharedPreferences settings = getSharedPreferences("myPref", Context.MODE_PRIVATE);
                    boolean autoLogin = settings.getBoolean("autoLogin", false);

                    if(!autoLogin){
                        doLogout();
                    }

                    // CLEAR_TOP with the "exit" extra sends the user back to LoginActivity and
                    // removes the activities above it.
                    Intent i = new Intent(MailManagerActivity.this,LoginActivity.class);
                    i.putExtra("exit", true);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    releaseServices();
                }
            }

        } catch (Exception ex) {
            // On any failure the app still goes to LoginActivity with "exit" set, so back never
            // leaves the user stuck.
            Log.e("DubuMessenger.ManagerActivity", "",ex);
            Intent i = new Intent(MailManagerActivity.this,LoginActivity.class);
            i.putExtra("exit", true);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        application = (DubuApplication) getApplication();
        application.setCurrentActivity(this);
        
        dataManager = DubuMessengerApplication.getDataManager(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The default shared preferences back this DataManager, which replaces the one fetched
        // just above.
        this.dataManager = new DataManager(prefs);
        // All three mail helpers are built from the same fallbackName and dbName.
        folderHelper = new MailFolderHelper(this, fallbackName, dbName);
        mailListService = new MailListService(this, fallbackName, dbName);
        mailStore = new MailStore(this, fallbackName, dbName);
		listController = new MailListController(this, getApplicationContext());
		listController.setMailOperations(mailListService);
		listController.setFolderService(folderHelper);
		folderController = new MailBoxFolderController(this);
		folderController.setMailBoxService(folderHelper);

        // Both connections and the roster callback and adapter are created before bindServices
        // uses them.
        initXmppService();
        initXmppConnection();
        initRosterCallback();
        initRosterAdapter();
        bindServices();

        onInit();

        // A failed push registration is only logged and does not stop start-up.
        try {
            registerForPush();
        } catch (Exception e) {
            Log.e("DubuMessenger.ManagerActivity", "", e);
        }

		// Any action other than "noHistory", including none, shows the splash layout first;
		// "noHistory" goes straight to the main layout. Both paths start the load task.
		String action = getIntent().getAction();
		if (!"noHistory".equals(action)) {//should set the splash-screen...
			setContentView(R.layout.dubu_mail_splash);
			startLoadTask();
		}else{
		    setContentView(R.layout.activity_mail_manager);
		    try {
		        startLoadTask();

		    } catch (Exception ex) {
		        Log.e("Dubu Mail List", "", ex);
				throw new AppException("onCreate", ex);
			}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mail_list, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        clearCurrentActivity();
		// The roster observer is also unregistered in onStop.
		getContentResolver().unregisterContentObserver(rosterObserver);
		if (listController != null) {
			listController.cleanup();
		}
        super.onDestroy();
        unbindServices();

        if (loadTask != null) {
            // cancel(true) may interrupt the task's thread, and the field is cleared so no later
            // code reuses it.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The menu is closed before acting on the item. The method returns true for every item,
        // including ones it does not handle.
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
        }

        switch (item.getItemId()) {
        case R.id.action_align:
            sortPopup.show();
            break;
        case R.id.mail_list_menu_settings:
            SettingsActivity.launch(this);
            overridePendingTransition(R.anim.slide_in_up,
					R.anim.splash_fade_hold);
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public void onPause() {
        clearCurrentActivity();
        // Cleared here and set in onResume, so it is true only while the screen is in the
        // foreground.
        active = false;
        super.onPause();
    }

    @Override
    protected void onRestart() {

        super.onRestart();
    }

    @Override
    public void onResume() {

        super.onResume();
        active = true;

        application.setCurrentActivity(this);
        // Registered on every resume and unregistered in onStop and onDestroy, so roster changes
        // are observed only while visible.
        getContentResolver().registerContentObserver(RosterProvider.rosterUri, true, rosterObserver);
        
        try {
            // If sessionState bit 2 is set, the screen reloads on the splash layout only when bit
            // 1 is clear, then the state resets to 0. So state 2 reloads and state 3 does not. The
            // reload uses a local task, which startLoadTask's check does not see.
            if ((DubuApplication.sessionState
					& 2) == 2) {

                if ((DubuApplication.sessionState
						& 1) != 1) {
                    setContentView(R.layout.dubu_mail_splash);
                    MailLoadTask loadTask = new MailLoadTask(this);
                    loadTask.executeCompat((Object[]) new String[0]);
                }
                DubuApplication.sessionState = 0;
            } else {

				// Without bit 2, a load starts only while the main layout is not yet shown, for
				// example when still on the splash.
				if (findViewById(R.id.activity_mail_manager) == null) {
					startLoadTask();
				}
            }
            
            if(listController != null) listController.registerObservers();
            
        } catch (Exception ex) {
            Log.e("Dubu Mail List", ex.getMessage(), ex);
        }
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	getContentResolver().unregisterContentObserver(rosterObserver);    	
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // While the static rate list is expanded, a touch that reaches the activity collapses it
        // and is consumed.
        if(MailListController.rateListExpanded){
        	listController.toggleRateList();
            return true;
        } else {
            return super.onTouchEvent(event);

        }
    }

    @Override
    public void onTrimMemory(int level) {

        super.onTrimMemory(level);

    }

	@Override
    public void openCloseMenu() {

        // Shows the app list and points the arrow up before toggling; the one-argument version
        // only toggles.
        slidingMenu.findViewById(R.id.actionBarListApps).setVisibility(View.VISIBLE);
        ((ImageView) slidingMenu.findViewById(R.id.menubar_arrow_img))
                .setImageResource(R.drawable.top_arrowup);
        slidingMenu.toggle();
    }

    /**
     * Click handler for the menu button.
     *
     * @param view the clicked view
     */
    public void openCloseMenu(View view) {

        slidingMenu.toggle();
    }

    /**
     * The slide out menu
     *
     * @return the slidingMenu.
     */
    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    /**
     * Opens the settings activity.
     */
    public void openSettings() {

		// The menu is toggled before launching settings, and the slide-up animation replaces the
		// default transition.
		slidingMenu.toggle();
		SettingsActivity.launch(this);
		overridePendingTransition(R.anim.slide_in_up,
				R.anim.splash_fade_hold);
    }

	public MailListController getListController() {
		return listController;
	}

	public MailBoxFolderController getFolderController() {
		return folderController;
	}

    public void refreshChat()
    {
        if(chatSession != null) {
            // Requires listController.selectedMessage to be set whenever a chat session exists.
            chatSession.setCurrentChat(listController.selectedMessage.getChatKey(), listController.selectedMessage.getMesId());
        }
    }

	/**
	 * Chooses the action bar button from the menu's current state: open shows the mailbox button,
	 * closed shows the messages button.
	 */
	public void toggleMenu() {
		if (isMenuOpen()) {
            showMailboxButton();
        } else {
            showMessageButton();
		}
	}

	public boolean isMenuOpen() {
		return slidingMenu.isMenuShowing();
    }
    
    public void showMessageButton() {
    	((ImageButton) findViewById(R.id.mail_listmsg_btn)).setVisibility(View.VISIBLE);
    	((ImageButton) findViewById(R.id.mail_list_mailbox_btn)).setVisibility(View.GONE);
    }

    public void showMailboxButton() {
    	((ImageButton) findViewById(R.id.mail_listmsg_btn)).setVisibility(View.GONE);
    	((ImageButton) findViewById(R.id.mail_list_mailbox_btn)).setVisibility(View.VISIBLE);
    }

}
