/*
 * Synchronises one mail folder with the mail server in the background, over HTTP requests whose
 * replies are JSON. getInstance hands out one shared task, and callers set the account and both
 * DAO helpers before executing it. runSync takes the current folder from FolderManager; when the
 * folder already has a revision and the mode allows it, it applies server-side deletions, pushes
 * local messages in batches of 30, and stores the newer revision. It then fetches list pages,
 * parses and saves them, and reports each page to the list controller when MailManagerActivity is
 * the current activity. The folder, fetchedCount, folderRevision and initialSync fields carry
 * state from one step to the next.
 */
package com.zalvitec.android.service.impl.mail;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.mail.MailListController;
import com.zalvitec.android.activity.mail.MailManagerActivity;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.AttachmentInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.common.CompatAsyncTask;
import com.zalvitec.android.core.DateChecker;
import com.zalvitec.android.format.DateFormatter;
import com.zalvitec.android.core.ResultCode;
import com.zalvitec.android.config.ServerConfig;
import com.zalvitec.android.core.model.MessageChangeType;
import com.zalvitec.android.folder.FolderManager;
import com.zalvitec.android.mail.MailListPresenter;
import com.zalvitec.android.transport.MailTransport;
import com.zalvitec.android.utils.CommonUtils;
import com.zalvitec.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * doInBackground, onPostExecute and onCancelled hand off to runSync, onSyncFinished and
 * onCancelledResult, which keep the String result type.
 */
public class LoadMoreTask extends CompatAsyncTask {

    /**
     * Unlike getInstance, this constructor does not record the task in currentTask.
     */
    public LoadMoreTask(Context context, boolean syncDown) {
        this.context = context;
        this.folderStore = FolderManager.getInstance(this.context);
    }

    /**
     * Mail list intial controller, to update UI
     */
    private MailListController listener = null;

    /**
     * Presenter for the list; syncDeletedMessages creates it from the controller's adapter if it
     * is still null.
     */
    public MailListPresenter adapter;

    private Context context = null;

    /**
     * Count of list messages handled in this run, seeded from runSync's first argument;
     * fetchMailPage uses it for the next page offset and for its stop rule.
     */
    private int fetchedCount = 0;

    /**
     * Last task handed out by getInstance.
     */
    static LoadMoreTask currentTask = null;

    private MailListService messageDao;

    private FolderInfo folder = null;

    private AccountInfo accountInfo ;

    /**
     * Newest revision reported by the server in this run, set by syncDeletedMessages or
     * handleListResponse and stored by syncRevision.
     */
    private long folderRevision = 0;

    /**
     * True from startInitialSync until the first non-empty page is handled; while true, responses
     * refresh the folder counts.
     */
    private boolean initialSync = false;

    private FolderManager folderStore = null;

    private MailFolderHelper folderDao;

    private MailTransport httpClient = MailTransport.getInstance();

    /**
     * A running task is cancelled, its UI refreshed, and a new pending task put in its place,
     * which the next check returns. Repeated calls before execute share the pending task, while a
     * finished task is replaced. New tasks have no account or DAOs, so callers must set them.
     */
    public static LoadMoreTask getInstance(Context context) {

        if (currentTask != null &&
                (currentTask.getStatus() == AsyncTask.Status.RUNNING)) {
            currentTask.cancel(true);
            currentTask.refreshListUi();
            currentTask = new LoadMoreTask(context);
        }

        if (currentTask != null &&
                (currentTask.getStatus() == AsyncTask.Status.PENDING)) {
            return currentTask;
        }

        if (currentTask != null &&
                (currentTask.getStatus() == AsyncTask.Status.FINISHED)) {
            currentTask = new LoadMoreTask(context);
        }

        if (currentTask == null) {
            currentTask = new LoadMoreTask(context);
        }
        return currentTask;
    }

    /**
     * Used only by getInstance.
     */
    private LoadMoreTask(Context context) {
        this.context = context;
        this.folderStore = FolderManager.getInstance(this.context);
    }

    /**
     * Returns null when mailList is absent or an element is not an object, because the JSON
     * getters throw; entries that parseMessage rejects are dropped, so the list can be shorter
     * than the array.
     */
    private List<MessageInfo> parseMessages(JSONObject json) {

        List<MessageInfo> result = null;
        MessageInfo info = null;
        JSONArray mailList;
        try {
            mailList = json.getJSONArray("mailList");
            if (mailList == null || mailList == null)
                return result;

            result = new ArrayList<MessageInfo>();
            for (int i = 0; i < mailList.length(); i++) {

                JSONObject messageJson = mailList.getJSONObject(i);
                info = this.parseMessage(messageJson);
                if (info != null) {
                    result.add(info);
                }
            }

        } catch (JSONException e) {
            result = null;
            Log.e("", "", e);
        }

        return result;
    }

    /**
     * Requests one page of the folder's list and recurses for the next page. The itemFrom argument
     * is never sent as given: the first page sends no itemFrom, and later pages recompute it from
     * fetchedCount and the folder total.
     */
    private void fetchMailPage(Long itemFrom) {

        try {

            if (!isCancelled()) {
                String restUrl = ServerConfig.SERVER_URL + "mobileMailList.html" + "?";
                Map<String, Object> requestObjects = new HashMap<>();
                requestObjects.put("action", "getMailList");
                requestObjects.put("acctInfo", accountInfo);
                requestObjects.put("pagingOption", String.valueOf(1));
                requestObjects.put("folderName", folder.getPath());
                requestObjects.put("typeFolder", String.valueOf(folder.getType()));

                if (fetchedCount > 0) {

                    // Example: total 100 and fetchedCount 30 give remaining 70, so itemFrom is 41
                    // and the page covers 41 to 70.
                    Long remaining = (long) (folder.getTotal() - fetchedCount);
                    if (remaining <= 0) {
                        return;
                    }
                    // request the page of 30 messages that ends at the remaining count
                    itemFrom = remaining - 30 + 1;
                    // Example: remaining 10 gives itemFrom -19, which is raised to 1.
                    if (itemFrom <= 0) {
                        itemFrom = 1l;
                    }
                    requestObjects.put("itemFrom", String.valueOf(itemFrom));
                }

                if (!isCancelled() && NetworkUtils.isNetworkAvailable(context)) {
                    String rst = (String) httpClient.requestObject(restUrl, requestObjects, String.class);
                    // Records the count before the page so the check below can tell whether this
                    // page added messages.
                    int countBefore = fetchedCount;
                    this.markProgress();
                    if (!isCancelled()) {
                        if (this.handleListResponse(rst) == ResultCode.SUCCESS.getCode()) {
                            if (!isCancelled()) {
                                this.markProgress();
                                // Recursion goes on until fetchedCount reaches a multiple of 150,
                                // which is five pages of 30 from zero. It also stops when nothing
                                // remains, on an empty page, on cancellation, with no network, or
                                // on a non-success result.
                                if (fetchedCount % 150 != 0 && fetchedCount > countBefore) {
                                    this.fetchMailPage(itemFrom);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if at least one message was not stored yet. Messages already stored only
     * get their local id and are saved again with their new state. The list is walked from last
     * to first.
     */
    private boolean saveMessages(List<MessageInfo> messages) {

        boolean changed = false;
        // A null or empty list returns false without touching the store.
        if (messages != null && messages.size() != 0) {

            Long messageId;

            // for each message
            for (int i = messages.size() - 1; i >= 0; i--) {

                MessageInfo rc = messages.get(i);
                messageId = messageDao.getMessageId(rc);
                if (messageId != null) {
                    // for updating new states
                    rc.setId(messageId);
                    messageDao.saveMessage(rc);
                } else {
                    messageDao.saveMessage(rc);
                    changed = true;
                }
            }

        }

        return changed;
    }

    /**
     * Keys sender, attachedFile, date, rank, receiver, ccList and subject are required, and so is
     * an integer status. A missing one throws, the message becomes null, and parseMessages drops
     * it. The other keys are optional.
     */
    private MessageInfo parseMessage(JSONObject node) {

        MessageInfo info = null;

        if (node != null) {
            info = new MessageInfo();
            info.setFolderId(folder.getId());
            try {
                if (node.has("uid")) {
                    info.uid = node.getLong("uid");
                }
                if (node.has("messageId")) {
                    info.mesId = node.getString("messageId");
                }
                info.setSenderStr(StringEscapeUtils.unescapeHtml(node.getString("sender")));
                String attachedFile = node.getString("attachedFile");
                // Only the exact string "true" marks an attachment; any other value sets the flag
                // false and the count 0.
                if (attachedFile != null && "true".equals(attachedFile)) {
                    info.setAttachedFile(true);
                    info.setAttachment(1);
                } else {

                    info.setAttachedFile(false);
                    info.setAttachment(0);
                }

                info.setDate(node.getLong("date"));
                info.setStar(node.getInt("rank"));
                String dtStr = "";
                Date date = new Date(info.getDate());

                // Dates that DateChecker.isToday accepts get a time pattern, while other dates get
                // a day-month-year pattern.
                if (DateChecker.isToday(date)) {
                    dtStr = DateFormatter.format(date, "H:mm a");
                } else {
                    dtStr = DateFormatter.format(date, "dd-MM-yyyy");
                }
                info.setDtStr(dtStr);
                if (node.has("seen")) {
                    info.setSeen(node.getBoolean("seen"));
                }
                info.setToList(node.getString("receiver"));
                info.setCcList(node.getString("ccList"));
                if (node.has("bbcList")) {
                    info.setBccList(node.getString("bbcList"));
                }
                if (node.has("htmlContent")) {
                    info.htmlContent = node.getString("htmlContent");
                }
                if (node.has("textContent")) {
                    info.textContent = node.getString("textContent");
                }

                info.subject = node.getString("subject");
                info.status = node.getInt("status");

                if (node.has("fileNameList")) {
                    JSONArray fileNames = node.getJSONArray("fileNameList");
                    // Every entry needs fileName, fileType and size, and one bad entry rejects the
                    // whole message; an empty array leaves the attachment info unset.
                    if (fileNames != null && fileNames.length() > 0) {
                        List<AttachmentInfo> listFileName = new ArrayList<>();
                        for (int i = 0; i < fileNames.length(); i++) {

                            JSONObject messageJson = fileNames.getJSONObject(i);
                            AttachmentInfo rc = new AttachmentInfo();
                            rc.setFileName(messageJson.getString("fileName"));
                            rc.setFileType(messageJson.getString("fileType"));
                            rc.setSize(messageJson.getLong("size"));
                            listFileName.add(rc);
                        }
                        info.setAttachmentInfo(listFileName);
                    }
                }

            } catch (Exception e) {
                info = null;
                Log.e("", "", e);
            }
        }

        return info;
    }

    /**
     * Returns the server's result code, or FAIL for a null or empty body, a missing result key or
     * any exception.
     */
    private int handleListResponse(String result) {
        if (listener != null) {
            // Turned off before parsing, so it happens on every outcome.
            listener.setLoading(false);
        }
        int resultCode = ResultCode.FAIL.getCode();
        try {
            if (result != null && result != "") {
                JSONObject json = new JSONObject(result);

                if (json.has("result")) {
                    resultCode = json.getInt("result");
                }

                if (resultCode == ResultCode.SUCCESS.getCode()) {

                    if (json.has("numMessageInFolder")) {
                        // If numMessageInFolder is present but folderRevision is not, getInt
                        // throws and the whole response becomes FAIL.
                        this.folderRevision = json.getInt("folderRevision");

                        int unread = json.getInt("numMessageUnreadInFolder");
                        int total = json.getInt("numMessageInFolder");

                        // Folder counts are copied only from the first non-empty page of a run; a
                        // change marks the folder dirty and saves it.
                        if (initialSync) {

                            if (total != folder.getTotal()) {

                                folder.setTotal(total);
                                folder.setDirty(true);
                            }

                            if (unread != folder.getNumUnread()) {

                                folder.setNumUnread(unread);
                                folder.setDirty(true);
                            }

                            if (folder.isDirty()) {
                                this.saveFolderChanges();
                            }
                        }

                        // A revision of 0 means the folder has never been synced, so the server's
                        // revision is adopted.
                        if (folder.getRevision() == 0) {

                            this.syncRevision();
                        }
                    }

                    List<MessageInfo> messages = this.parseMessages(json);

                    if (messages != null && messages.size() != 0) {
                        boolean changed = this.saveMessages(messages);
                        if (initialSync && changed) {
                            // The syncing flag is set only when the first page held messages not
                            // stored before.
                            folderStore.syncing = changed;
                        }
                        // Adds the parsed size, including messages already stored; entries dropped
                        // by parseMessage are not counted, so the next offset follows the parsed
                        // size.
                        fetchedCount += messages.size();
                        if (listener != null) {
                            this.listener.onMessageUpdate(folder.getPath(), messages, fetchedCount);
                        }
                        if (initialSync) {
                            initialSync = false;
                        }
                    }
                } else if (resultCode == ResultCode.DELETE.getCode()) {

                    if (listener != null) {
                        listener.onResumeHook();
                    }
                }

            }
        } catch (JSONException ex) {
            resultCode = ResultCode.FAIL.getCode();
            Log.e("handleResponse", "handleResponse", ex);
        } catch (Exception ex) {
            resultCode = ResultCode.FAIL.getCode();
            Log.e("Dubu Mail List", ex.getMessage(), ex);
        }
        return resultCode;

    }

    private void saveFolder() {

        folderStore.setCurrentFolder(folder);
    }

    /**
     * The revision only moves forward and is persisted before the in-memory folder changes. For
     * example, a stored 5 and a server 7 store 7, while a server 4 changes nothing.
     */
    private void syncRevision() {

        if (folderRevision > folder.getRevision()) {
            this.folderDao.updateFolderTime(folder, folderRevision);
            folder.setRevision(folderRevision);
        }
    }

    /**
     * Passes the folder and account to folderDao.isFolderSubscribed, then sets the folder as the
     * folder manager's current folder.
     */
    private void saveFolderChanges() {

        this.folderDao.isFolderSubscribed(folder, this.accountInfo);
        this.saveFolder();
    }

    private void markProgress() {

    }

    /**
     * getInstance calls this on the task it cancels.
     */
    private void refreshListUi() {

        if (listener != null) {
            listener.postUpdate();
        }

    }

    public int getFetchedCount() {
        return fetchedCount;
    }

    public String runSync(String... args) {
        try {
            // The thread is renamed and lowered to background priority because the sync is long
            // and does network I/O.
            Thread.currentThread().setName("SYNCHRONIZE MESSAGES from remote task");
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            String itemFrom = null;
            String mode = null;
            // Reset first so each run starts at zero unless args[0] is given. Example: with args
            // "60", the first page asks for itemFrom = total - 60 - 29.
            fetchedCount = 0;
            if (args != null) {
                if (args.length > 0)
                    itemFrom = args[0];
                if (args.length > 1)
                    mode = args[1];
            }

            // Assumes the context is the DubuApplication; any other context throws
            // ClassCastException, which the catch below logs, and nothing syncs.
            DubuApplication appContext = (DubuApplication) this.context;

            Activity activity = appContext.getCurrentActivity();

            // Class names are compared, so only MailManagerActivity itself matches, not a
            // subclass; with any other activity the listener keeps its earlier value.
            if (activity != null && activity.getClass().getName().equalsIgnoreCase(MailManagerActivity.class.getName())) {
                listener = ((MailManagerActivity) activity).getListController();
                if (listener != null && !StringUtils.isEmpty(mode)) {
                    listener.setMode(Integer.valueOf(mode));
                }
            }

            folder = folderStore.getCurrentFolder();
            // With no current folder nothing is fetched and no UI update is posted.
            if (folder != null) {
                // args[0] must be a decimal integer; otherwise NumberFormatException ends the run
                // at the catch below.
                if (itemFrom != null)
                    fetchedCount = Long.valueOf(itemFrom).intValue();
                // only sync if folder status established before
                if (folder.getRevision() > 0 &&
                        (StringUtils.isEmpty(mode) || Integer.valueOf(mode).equals(MailListController.STATE_REFRESH)
                                || Integer.valueOf(mode).equals(MailListController.STATE_SEARCH))) {

                    // look for deleted messages
                    if (!isCancelled()) {
                        this.syncDeletedMessages();
                    }

                    if (!isCancelled()) {
                        // sync messages in batches
                        this.syncMessageBatches();
                    }

                    // Runs after the deletion sync because that call sets folderRevision; running
                    // it earlier would store an older value.
                    if (!isCancelled()) {
                        this.syncRevision();
                    }

                }

                // The list fetch runs for every mode, including when the delta sync was skipped.
                if (!isCancelled()) {
                    this.startInitialSync();
                }

                if (this.listener != null) {

                    this.listener.postUpdate();
                }

            }

        } catch (Exception e) {
            Log.e("Dubu Mail List", e.getMessage(), e);
        }

        // Always null, so onPostExecute receives null.
        return null;
    }

    /**
     * These three setters supply collaborators that the task uses without null checks, and
     * getInstance does not set them.
     */
    public void setAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    public void setFolderDao(MailFolderHelper folderDao) {
        this.folderDao = folderDao;
    }

    public void setMessageDao(MailListService messageDao) {
        this.messageDao = messageDao;
    }

    /**
     * Refreshes the title for the synced folder; failures are only logged.
     */
    protected void onSyncFinished(String result) {
        super.onPostExecute(result);

        try {

            if (listener != null && folder != null) {
                listener.refreshTitleUi(folder.getPath());
            }

        } catch (Exception e) {
            Log.e("Dubu Mail List", e.getMessage(), e);
        }
    }

    /**
     * Sends a synchronous request on the calling thread; an empty or null list still sends the
     * request, just without the mailList field. The reply is not read.
     */
    public void pushLocalMailList(List<MessageInfo> localMails, FolderInfo folderDest) {

        String restUrl = ServerConfig.SERVER_URL + "mobileMailList.html" + "?";
        Map<String, Object> requestObjects = new HashMap<>();
        requestObjects.put("action", "synMailList");
        requestObjects.put("acctInfo", accountInfo);
        requestObjects.put("folderName", folderDest.getPath());
        requestObjects.put("folderRevision", folderDest.getRevision());
        if (localMails != null && localMails.size() > 0) {
            requestObjects.put("mailList", CommonUtils.serialize(localMails));
        }

        String rst = (String) httpClient.requestObject(restUrl, requestObjects, String.class);
        if (!isCancelled()) {
            this.markProgress();
        }

    }

    /**
     * Look for messages that are deleted on the server side
     */
    public void syncDeletedMessages() {

        if (!isCancelled()) {

            String restUrl = ServerConfig.SERVER_URL + "mobileMailList.html" + "?";
            Map<String, Object> requestObjects = new HashMap<String, Object>();
            requestObjects.put("action", "getDeletedMailList");
            requestObjects.put("acctInfo", accountInfo);
            requestObjects.put("folderName", folder.getPath());
            requestObjects.put("folderRevision", folder.getRevision());
            String rst = (String) httpClient.requestObject(restUrl, requestObjects, String.class);

            if (!isCancelled() && rst != null) {
                try {
                    // An empty body is skipped without any change.
                    if (rst != "") {
                        JSONObject json = new JSONObject(rst);
                        // get the result code of the request
                        int resultCode = json.getInt("result");
                        if (resultCode == ResultCode.SUCCESS.getCode()) {
                            // the revision this list is complete to; runSync stores it after the
                            // delta sync
                            if (json.has("folderRevision")) {
                                folderRevision = json.getLong("folderRevision");
                            }
                            // messagesUid is required, and when it is absent a JSONException is
                            // logged below. An empty value returns early, with folderRevision
                            // already updated.
                            String messagesUid = json.getString("messagesUid");
                            if (StringUtils.isEmpty(messagesUid)) {
                                return;
                            }
                            // Example: "12,15" becomes the ids 12 and 15.
                            List<String> messageIds = Arrays.asList(messagesUid.split(","));

                            Long[] dMessageLongIds = new Long[messageIds.size()];
                            for (int i = 0; i < messageIds.size(); i++) {
                                // A non-numeric id throws NumberFormatException, which this method
                                // does not catch, so it reaches runSync's catch and ends the run.
                                dMessageLongIds[i] = Long.valueOf(messageIds.get(i));
                            }

                            // get all messages
                            MessageInfo[] dMessages = messageDao.loadMessagesByIds(dMessageLongIds, folder);
                            // Stops when none of the ids match stored messages in this folder.
                            if (dMessages == null || dMessages.length == 0) {
                                return;
                            }

                            List<MessageInfo> mDeleted = Arrays.asList(dMessages);

                            for (MessageInfo message : mDeleted) {
                                // Marks each loaded message as DELETED before it is shown and
                                // handed to copyMessages.
                                message.setChanges(new MessageChangeType[]{MessageChangeType.DELETED}, true);
                            }

                            // Created only if a controller is present, and reused on later calls.
                            if (adapter == null && this.listener != null) {
                                adapter = new MailListPresenter();
                                adapter.setAdapter(this.listener.getAdapter());
                            }

                            if (adapter != null) adapter.showList(folder.getPath(), mDeleted);
                            messageDao.copyMessages(mDeleted, folder, accountInfo);
                            // refresh local message cnt
                            FolderInfo tFolder = this.folderDao.getFolderById(folder.getId(), accountInfo);
                            // The folder is reloaded by id because copyMessages may change the
                            // stored local count.
                            folder.setTotalLocal(tFolder.getTotalLocal());
                            this.saveFolder();
                        } else if (resultCode == ResultCode.DELETE.getCode()) {

                            if (listener != null) {
                                listener.onResumeHook();
                            }
                        }

                        this.markProgress();
                    }
                } catch (JSONException ex) {
                    Log.e("", "", ex);
                }
            }
        }
    }

    /**
     * Passes the result on to the CompatAsyncTask cancel handler.
     */
    protected void onCancelledResult(String result) {

        super.onCancelled(result);
    }

    /**
     * Pushes the folder's stored messages in pages of 30, rounding the page count up. Example: 65
     * messages give 3 pages, 0 to 30, 30 to 60 and 60 to 65.
     */
    public void syncMessageBatches() {

        List<MessageInfo> messages = messageDao.getMessages(folder, this.accountInfo);
        if (messages != null && messages.size() > 0) {

            int totalSize = messages.size();
            int pageSize = 30;

            int totalPage = totalSize / pageSize;
            if (totalSize % pageSize != 0)
                totalPage++;

            // Cancellation is checked between batches, so a batch already sent is not stopped.
            for (int i = 0; i < totalPage && !isCancelled(); i++) {

                int to = (i + 1) * pageSize;
                int from = i * pageSize;

                if (to > totalSize) {
                    to = totalSize;
                }

                pushLocalMailList(messages.subList(from, to), folder);

            }
        }
    }

    /**
     * Setting initialSync first makes the first page refresh the folder's total and unread counts.
     */
    public void startInitialSync() {

        this.initialSync = true;
        this.fetchMailPage(null);
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Arrays.copyOf into String[] throws ArrayStoreException if any parameter is not a String.
        return this.runSync(Arrays.copyOf(params, params.length, String[].class));

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onCancelled(Object result) {
        // The cast cannot fail, because runSync always returns null.
        this.onCancelledResult((String) result);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Hands the run's result on to onSyncFinished.
        this.onSyncFinished((String) result);
    }
}
