/*
 * Runs one client request off the UI thread and hands its result back to the activity that started
 * it. Each constructor fills a TaskState with a RequestType and that request's inputs. executeTask
 * then picks a progress message, may build a blocking spinner dialog, and starts the task.
 * doInBackground dispatches on the request type to the core API, to a local file copy or HTTP
 * download, or to the contacts, calendar or Kubernetes helpers, and returns a boxed Long[].
 * onPostExecute, or onCancelled after a cancel, routes that result to the matching activity
 * callback. Cancel requests from the dialog button, the back key and the cancel listener all pass
 * the same permission check before cancelTask runs.
 */
package com.jalnolix.mobiletogether.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.jalnolix.mobiletogether.R;
import com.jalnolix.mobiletogether.common.AppSettings.AvailableDesignInfo;
import com.jalnolix.mobiletogether.common.AppSettings.ServerConfig;
import com.jalnolix.mobiletogether.common.MobileTogetherActivityBase.DisplayMetricsHelper;
import com.jalnolix.mobiletogether.common.MobileTogetherActivityBase.WorkflowEndAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The dialog built by executeTask is passed as the only execute parameter. Results always travel
 * as Long[], so the helpers below box single values, booleans and arrays into that one shape.
 */
public class WorkflowAsyncTask extends AsyncTask<ProgressDialog, Integer, Long[]> implements DialogInterface.OnCancelListener {
    protected static final boolean debugEnabled = false;
    //buffer for file downloads
    static final byte[] copyBuffer = new byte[8192];
    //async task state
    TaskState state = null;
    private ProgressDialog progressDialog = null;
    private String message = null;
    /**
     * Set through setCancelCallback. cancelTask calls cancelPending on it so a pending network
     * request stops along with the task.
     */
    private OkHttpManager cancelCallback = null;
    /**
     * Becomes true the first time a non-null callback is set and is never reset in this class.
     * cancelTask uses it to spot a callback that was set and later cleared to null.
     */
    private boolean cancelCallbackSet = false;
    /**
     * Set when a user cancel is refused. The activity's indeterminate indicator is then shown, and
     * onPostExecute hides it again.
     */
    private boolean cancelIgnored = false;
    //can be dismissed or not? by default yes
    private boolean cancellable = true;
    final int initialProgress = 0;
    /**
     * Handler and Runnable for a delayed dialog show. They are kept so releaseDialog can remove
     * the show before it fires.
     */
    private Handler delayHandler = null;
    private Runnable showDialogTask = null;

    /**
     * Reuses an existing TaskState as is. Unlike the constructors below, it creates no API and
     * registers no workflow.
     */
    WorkflowAsyncTask(TaskState state) {
        this.state = state;
    }

    /**
     * Which fields matter depends on requestType; for example the download fields are read only
     * for k_nDownloadFile. onPostExecute can store the whole object on the activity as
     * m_TaskSettingsSafe.
     */
    static class TaskState {
        RequestType requestType;
        String designPath;
        MobileTogetherActivityBase activity = null;
        /**
         * For k_nGetNextPage this is passed to getNextPageCount. For downloads it holds the
         * playback input workflow id that is passed back to OnAfterAsyncTaskFileDownloaded.
         */
        long workflowId = 0;
        long[] chartIds = null;
        String serverName = null;
        HashMap<String, String> parameters = null;
        /**
         * When false, shouldShowBlockingDialog returns false, so no blocking dialog is built.
         */
        boolean autoRun = true;
        /**
         * Passed unchanged to OnAfterHandleActions.
         */
        boolean handleFlag = true;
        /**
         * Used as the dialog message for page and exit requests. When null, the dialog gets no
         * message.
         */
        String continueLabel = null;
        String oldPassword = null, newPassword = null;

        /**
         * For downloads this carries the playbackFlag constructor argument and is passed back with
         * the result.
         */
        boolean downloadFlag = true;
        String downloadUrl = null;
        String localPath = null;
        /**
         * Stays null when a download succeeds. A failed download fills it, and onPostExecute
         * passes it to OnAfterAsyncTaskFileDownloaded either way.
         */
        String errorMessage = null;

        DisplayMetricsHelper inputParams = null;
        private boolean shortcutStart = false;
        private boolean playbackRun = false;
        private WorkflowEndAction sourceType = WorkflowEndAction.k_Undefined;
        private String[] extraArgs = null;

        /**
         * Only the first-page constructor creates one. When it is null, getApi falls back to the
         * activity's API.
         */
        MobileTogetherCoreAPI api = null;
        MobileTogetherContacts contacts = null;
        MobileTogetherCalendar calendar = null;
        /**
         * Passed to OnAfterHandleActions after a normal finish. The cancelled path passes 0
         * instead.
         */
        int returnCode = 0;

        KubernetesRequest kubernetesRequest = null;

        /**
         * Looks up serverName in the AppSettings singleton. Returns null when the settings are not
         * available or no server has that name.
         */
        AppSettings.ServerConfig findServerProfile() {
            AppSettings settings = AppSettings.getInstance();
            return (settings == null) ? null :
                settings.findServerByName(this.serverName);
        }

        /**
         * Returns the timeout of the design entry for designPath, or 20 when the server or the
         * entry is missing. doInBackground passes it to getFirstPageCount for first-page requests.
         */
        int getEntryPriority() {
            AppSettings.ServerConfig ss = findServerProfile();
            AppSettings.AvailableDesignInfo file = (ss == null) ? null :
                ss.findFileByPath(designPath);

            int timeout = (file == null) ? 20 :
                file.timeout;

            return timeout;
        }

        /**
         * True only when the server exists and reports a stand version above 0 for designPath. It
         * decides the blocking dialog in never-access mode and is sent as the IsStandalone extra.
         */
        boolean hasDesignEntries() {
            AppSettings.ServerConfig ss = findServerProfile();
            return ss != null && ss.getStandVersionByPath(designPath) > 0;
        }

    }

    /**
     * A spinner dialog whose back key follows the same permission check as the cancel button and
     * onCancel.
     */
    class CancellableProgressDialog extends ProgressDialog {
        public CancellableProgressDialog(Context context) {
            super(context);
        }

        @Override
		public void onBackPressed() {
            // Since && binds tighter than ||, back is refused when the API exists and forbids user
            // cancel, or when the task is marked not cancellable. With a null API, only the
            // cancellable flag decides.
            MobileTogetherCoreAPI oApi = getApi();
            if (oApi != null && !oApi.isUserCancelAllowed() ||
                 !isCancellable()) {
                MobileTogetherActivityBase.LogW("MobileTogether", "IGNORE onBackPressed (not allowed)");
            }
            else {
                // The default back handling cancels the dialog. That fires the cancel listener set
                // in createProgressDialog, which is this task's onCancel.
                super.onBackPressed();
            }
        }
    }

    /**
     * Tries the workflow registered under the activity's m_nWorkflowKey first, then the current
     * server in the settings. A null activity, or neither source, logs an error and returns an
     * empty string.
     */
    String resolveServerName(MobileTogetherActivityBase act) {
        if (act != null) {
            //first check if it is in the workflow state
            WorkflowState workflow = WorkflowManager.getInstance().getWorkflow(act.m_nWorkflowKey);
            if (workflow != null) {
                return workflow.getServer();
            }

            AppSettings oSettings = MobileTogetherActivityBase.getSettings();

            ServerConfig config = (oSettings != null) ? oSettings.getCurrentServer() : null;
            if (config != null) {
                return config.getName();
            }
        }

        Log.e("MobileTogetherAsyncTask", "GetServerName: no server name found!");
        return "";
    }

    /**
     * The state's own API wins over the activity's API. Returns null when state is null or neither
     * API exists, so callers check for null.
     */
    MobileTogetherCoreAPI getApi() {
        TaskState current = state;
        if (current != null) {
            MobileTogetherCoreAPI api = current.api;
            if (api != null) {
                return api;
            }
        }
        if (current != null) {
            MobileTogetherActivityBase activity = current.activity;
            if (activity != null) {
                return activity.GetApi();
            }
        }
        return null;
    }


    /**
     * The types for the different requests
     *
     */
    static enum RequestType {
        /**
         * The _OnStartup and _OnAutomatedTestBatchMode variants do the same background work as
         * k_nGetAvailableDesignFilePathAndDesc. They differ only in dialog handling and in the
         * flag passed to the result callback.
         */
        k_nGetFirstPage, k_nGetNextPage, k_nGetNextPageViaSend, k_nGetNextSubnavigationPageInstanceData, k_nCloseSubpage,
        k_nSubmitAndExitWorkflow, k_nSaveAndExitWorkflow,
        k_nHandleActions,
        k_nGetAvailableDesignFilePathAndDesc, k_nGetAvailableDesignFilePathAndDesc_OnStartup, k_nGetAvailableDesignFilePathAndDesc_OnAutomatedTestBatchMode,
        k_nReturnLicense, k_nChangePassword, k_nGetLoginProviders, k_nSendInfosetToEmbeddedServer,
        k_nSetOrientationChangeMainPage,
        k_nSetOrientationChangeSubPage,
        k_nUpdateChartsOrImages,
        k_nDownloadFile,
        k_nSendPlaybackResultsToServer,
        k_nReadContacts,
        k_nReadWriteCalendar,
        k_nSendPushNotificationToken,
        Kubernetes_MakeHttpRequest_GetOTP,
        Kubernetes_MakeHttpRequest_GetOpaqueToken,
    }

    /**
     * Inputs for KubernetesMakeHttpRequest. doInBackground fills otpResult and opaqueResult from
     * the returned array, and onPostExecute reads them.
     */
    static class KubernetesRequest {
        String host = null;
        String user = null;
        String secret = null;
        int timeout = 0;
        String[] headers = null;
        String otpResult = null;
        String opaqueResult = null;
    }

    /**
     * Returns false and logs an error when no API is available.
     */
    public boolean isServerAccessModeNever() {
        boolean ret = false;
        if(getApi() != null) {
            ret = getApi().isServerAccessModeNever();
        }
        else {
            Log.e("MobileTogetherAsyncTask", "IsServerAccessModeNever cannot be accessed");
        }
        return ret;
    }

    /**
     * Always false in the cloud app. Otherwise true when the task's activity is the splash screen
     * activity, and the instanceof test already yields false for a null activity.
     */
    boolean isSplashScreenLaunch() {
        return MobileTogetherAppBase.GetInstance().IsCloudApp() ? false :
            state.activity != null && state.activity instanceof MobileTogetherSplashScreenActivity;
    }

    /**
     * Checks run in order and the first match decides. Example: k_nGetNextPage with autoRun true
     * and no wait cursor, playback or splash launch returns true, but in never-access mode it
     * returns false through the default branch.
     */
    public boolean shouldShowBlockingDialog() {

        RequestType requestType = state.requestType;
        if(isServerAccessModeNever()) {
            // In never-access mode only these request types can still get a dialog, and only when
            // no design entries are stored for the path. Every other type returns false right
            // away.
            switch(requestType) {
                case k_nGetFirstPage:
                case k_nGetAvailableDesignFilePathAndDesc:
                case k_nGetAvailableDesignFilePathAndDesc_OnStartup:
                case k_nGetAvailableDesignFilePathAndDesc_OnAutomatedTestBatchMode:
                case k_nReturnLicense:
                case k_nChangePassword:
                case k_nGetLoginProviders:
                case k_nSendInfosetToEmbeddedServer:
                    if(state.hasDesignEntries()) {
                        return false;
                    }
                    break;
                default:
                    return false;

            }
        }

        if (MobileTogetherActivityBase.isShowingWaitCursor()) {
            return false;
        }
        if (getApi() != null &&
                (getApi().IsPlaybackBatchMode() || getApi().IsPlaybackSingleFileMode())) {
            return false;
        }

        if (isSplashScreenLaunch()) {
            return false;
        }

        if (!state.autoRun) {
            return false;
        }

        // These types never block. onPreExecute shows the activity's indeterminate indicator for
        // them instead, unless in never-access mode.
        switch (requestType) {
            case k_nUpdateChartsOrImages:
            case k_nHandleActions:
            case k_nSetOrientationChangeMainPage:
            case k_nSetOrientationChangeSubPage:
            case k_nGetAvailableDesignFilePathAndDesc_OnStartup:
            case k_nGetAvailableDesignFilePathAndDesc_OnAutomatedTestBatchMode:
            case k_nDownloadFile:
            case k_nSendPlaybackResultsToServer:
            case k_nReadContacts:
            case k_nReadWriteCalendar:
            case k_nSendPushNotificationToken:
            case Kubernetes_MakeHttpRequest_GetOTP:
            case Kubernetes_MakeHttpRequest_GetOpaqueToken:
                return false;

        }

        return true;
    }

    synchronized public boolean isCancellable() {
        return cancellable;
    }

    synchronized void setCancellable(boolean val) {
        this.cancellable = val;
    }


    /**
     * Also clears state.activity, so later callbacks that check the activity do nothing.
     */
    void dismissProgress() {
        releaseDialog(false);
    }

    /**
     * Page requests delay the dialog by 200 ms, so a quick answer can finish before it appears;
     * releaseDialog then removes the pending show. Every other type shows the dialog at once. The
     * message is chosen only while an activity is attached.
     */
    void executeTask() {
        RequestType requestType = state.requestType;
        //page requests show their dialog only after a short delay
        int delayMillis;
        if (requestType != RequestType.k_nGetNextSubnavigationPageInstanceData && requestType != RequestType.k_nGetNextPage
                && requestType != RequestType.k_nGetNextPageViaSend) {
            delayMillis = 0;
        } else {
            delayMillis = 200;
        }
        if (state.activity != null) {
            switch (requestType) {
                case k_nGetFirstPage:
                    // The first-page message depends on the current server's waitForUserInput
                    // setting.
                    if (AppSettings.getInstance().getCurrentServer().waitForUserInput) {
                        message = state.activity.getString(R.string.mobcore_WaitingForUserInput);
                        break;
                    }
                    message = state.activity.getString(R.string.mobcore_StartingWorkflow);
                    break;
                case k_nSendInfosetToEmbeddedServer:
                    message = state.activity.getString(R.string.mobcore_SendInfosetToEmbeddedServerDlgMsg);
                    break;
                case k_nSubmitAndExitWorkflow:
                case k_nSaveAndExitWorkflow:
                case k_nCloseSubpage:
                case k_nGetNextPage:
                case k_nGetNextPageViaSend:
                case k_nGetNextSubnavigationPageInstanceData:
                    // These types show the caller-supplied label, which may be null.
                    message = state.continueLabel;
                    break;
                case k_nGetAvailableDesignFilePathAndDesc:
                    message = state.activity.getString(R.string.load_available_workflows);
                    break;
                case k_nGetLoginProviders:
                    message = state.activity.getString(R.string.load_login_providers);
                    break;
                case k_nChangePassword:
                    message = state.activity.getString(R.string.mobcore_changing_password);
                    break;
                case k_nReturnLicense:
                    // The returning_license text is formatted with the server name.
                    message = String.format(state.activity.getString(R.string.returning_license), state.serverName);
                    break;
                default:
                    break;
            }
        }
        // Shows the dialog immediately only when there is no delay. createProgressDialog may leave
        // progressDialog null, so the delayed branch checks it.
        createProgressDialog(delayMillis == 0);
        if (delayMillis != 0 && progressDialog != null) {
            // A Handler built with no arguments posts to the looper of the calling thread. The
            // Runnable shows the dialog after the delay unless releaseDialog removed it first.
            delayHandler = new Handler();
            showDialogTask = new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                }
            };
            delayHandler.postDelayed(showDialogTask, delayMillis);
        }
        // onPreExecute runs on this thread first, then doInBackground runs on a worker thread.
        super.execute(new ProgressDialog[]{progressDialog});
    }

    /**
     * Turns a result array back into primitives. A null array gives null, and AsyncTask passes
     * null to the callbacks when a cancelled download returns it.
     */
    long[] unboxLongs(Long[] arr) {
        if (arr == null)
            return null;

        long[] out = new long[arr.length];
        for (int i = 0; i < arr.length; i++)
            out[i] = arr[i];

        return out;
    }

    /**
     * Boxes the arrays returned by the API. A null array gives null.
     */
    Long[] boxLongs(long[] arr) {
        if (arr == null)
            return null;

        Long[] out = new Long[arr.length];
        for (int i = 0; i < arr.length; i++)
            out[i] = arr[i];

        return out;
    }

    /**
     * true gives {1} and false gives {0}. isSuccessResult reverses this by testing the first
     * element for 1.
     */
    Long[] boxBoolean(boolean ret) {
        return new Long[]{ret ? 1L : 0L};
    }

    Long[] boxInt(int ret) {
        return new Long[]{(long) ret};
    }

    Long[] boxLong(long ret) {
        return new Long[]{ret};
    }

    /**
     * Example: {5} gives 5, and an empty array gives 0. Values outside the int range are truncated
     * by the cast.
     */
    int getFirstInt(Long[] params) {
        return (int) (params.length > 0 ? params[0] : 0);
    }

    /**
     * Example: {1} is true, while {2} and {} are false.
     */
    boolean isSuccessResult(Long[] params){
        return  (params.length > 0 && params[0] == 1);
    }

    /**
     * Used for workflow ids and subpage numbers. 0 is returned for an empty array and is read as
     * failure by the subnavigation branch.
     */
    long getFirstLong(Long[] params) {
        return params.length > 0 ? params[0] : 0;
    }

    /**
     * The pending show is removed before progressDialog is set to null, because the Runnable reads
     * that field when it runs. With keepActivity false, the task also drops its activity.
     */
    void releaseDialog(boolean keepActivity) {
        if (delayHandler != null)
            delayHandler.removeCallbacks(showDialogTask);
        if (progressDialog != null)
            progressDialog.dismiss();
        delayHandler = null;
        showDialogTask = null;
        progressDialog = null;
        if (!keepActivity)
            state.activity = null;
    }

    /**
     * Binds the task to an activity, logging when one was already set but still replacing it. It
     * then builds a new dialog and shows it at once.
     */
    void attachActivity(MobileTogetherActivityBase act) {
        if (state.activity != null) {
            MobileTogetherActivityBase.LogE("MobileTogetherAsyncTask", "m_Activity already set!");
        }

        state.activity = act;

        this.createProgressDialog(true);
    }

    //This determines if a progress dialog should be shown (default: no progress dialog)
    void createProgressDialog(boolean show) {
        // Leaves progressDialog null when no blocking dialog is wanted.
        if (!shouldShowBlockingDialog() || state == null) {
            progressDialog = null;
            return;
        }

        progressDialog = new CancellableProgressDialog(state.activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        MobileTogetherCoreAPI api = getApi();
        // The button is added only when the API is missing or allows user cancel when the dialog
        // is built. The click handler checks again, because setCancellable(false) can be called
        // while the task runs.
        if (api == null || api.isUserCancelAllowed()) {
            Context ctx = state.activity;
            progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, ctx != null ? ctx.getText(android.R.string.cancel) : "Cancel",
                    new Dialog.OnClickListener(){
                        @Override
						public void onClick(DialogInterface dialog, int which) {
                            // With no activity left, the click cancels at once without checking
                            // permission.
                            if (state == null || state.activity == null) {
                                dialog.cancel();
                                cancelTask(false);
                                return;
                            }
                            MobileTogetherCoreAPI oApi = getApi();
                            if (oApi != null && !oApi.isUserCancelAllowed() ||
                                    !isCancellable()) {
                                // A refused cancel keeps the task running and shows the activity's
                                // indicator, which onPostExecute hides later through
                                // cancelIgnored.
                                MobileTogetherActivityBase.LogW("MobileTogether", "ignore onCancel (not allowed)");
                                cancelIgnored = true;
                                if (state.activity != null) {
                                    state.activity.my_setProgressBarIndeterminateVisibility(true);
                                }
                            }
                            else {
                                dialog.cancel();
                                cancelTask(false);
                            }
                        }
                    });
        }

        if (message != null) {
            progressDialog.setMessage(message);
        }
        progressDialog.setIndeterminate(true);
        // Cancelling the dialog, whether by button or back key, invokes onCancel on this task.
        progressDialog.setOnCancelListener(this);
        // Touches outside the dialog do not cancel it; only the button or the back key can.
        progressDialog.setCanceledOnTouchOutside(false);
        if (show)
            progressDialog.show();
    }

    /**
     * A null callback clears cancelCallback but leaves cancelCallbackSet as it was.
     */
    void setCancelCallback(OkHttpManager callback) {
        cancelCallback = callback;
        if (cancelCallback != null)
            cancelCallbackSet = true;
    }

    /**
     * Runs on the UI thread. force skips the refusal check and the splash shutdown, and it always
     * clears the activity at the end.
     */
    void cancelTask(boolean force) {
        // The last loaded design path, recorded by the first-page constructor, is cleared for
        // splash launches.
        if (state != null && isSplashScreenLaunch()) {
            MobileTogetherActivity.SetLastLoadedDesignFilePath("");
        }

        //confirm cancel when we are not using a dialog
        if (cancelCallback == null && this.cancelCallbackSet && !force &&
                (state == null || state.requestType != RequestType.k_nGetFirstPage)) {
            if (state.activity != null && !isSplashScreenLaunch()) {
                MobileTogetherActivityBase.LogW("MobileTogether", "ignore onCancel in AsyncTask");
                return;
            }
        }

        // With false, a running doInBackground is not interrupted. The download loop polls
        // isCancelled, and AsyncTask then calls onCancelled(Long[]) instead of onPostExecute.
        cancel(false);

        // Stops a pending request held by the callback so the background call can return.
        if (cancelCallback != null) {
            cancelCallback.cancelPending();
        }

        // The do/while(false) runs its body exactly once and acts as a plain block.
        if (state != null && state.activity != null)
            do {
                //reset workflow on cancel of first page
                if (state.requestType == RequestType.k_nGetFirstPage) {
                    MobileTogetherCoreAPI oApi = this.getApi();

                    WorkflowManager.getInstance().removeWorkflow(oApi.getWorkflowKey());
                    oApi.unInitialize();
                    oApi.workflowKey = 0L;
                }
                if (state.requestType == RequestType.k_nDownloadFile) {
                    // The cancel notice for a download names the URL, with any user info removed
                    // by stripUserInfo.
                    String msg = state.activity.getString(R.string.mobcore_DownloadingFileCancelled).replace("{url}", state.downloadUrl);
                    msg = stripUserInfo(msg, null);
                    state.activity.OnAfterAsyncTaskFileDownloaded(msg, state.downloadFlag, state.workflowId);
                }
                Toast.makeText(state.activity, R.string.cancelled, Toast.LENGTH_SHORT).show();
                // The true argument tells the activity the task ended by cancel.
                state.activity.OnAfterAsyncTaskFinished(this, true);
                if (!shouldShowBlockingDialog())
                    state.activity.my_setProgressBarIndeterminateVisibility(false);

                if (MobileTogetherAppBase.GetInstance().IsCloudApp() && state.activity instanceof MobileTogetherSplashScreenActivity) {
                    state.activity.finish();
                }

                // A non-forced cancel during a splash launch starts the shutdown activity in a
                // new, cleared task, using the application context.
                if (isSplashScreenLaunch() && !force) {
                    Context ctx = state.activity.getApplication();
                    Intent shutdownIntent = MobileTogetherAppBase.GetInstance().GetIntentForShutdownActivity(ctx);
                    if (shutdownIntent != null) {
                        shutdownIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        shutdownIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(shutdownIntent);
                    }
                }
            }
            while (false);

        // For action and page requests, a non-forced cancel keeps the activity, so
        // onCancelled(Long[]) can still deliver results. For all other types, or with force, the
        // activity is cleared and onCancelled returns early.
        boolean mustClose = state != null && (
                state.requestType == RequestType.k_nHandleActions
                        || state.requestType == RequestType.k_nGetNextSubnavigationPageInstanceData
                        || state.requestType == RequestType.k_nGetNextPage
                        || state.requestType == RequestType.k_nGetNextPageViaSend
        );

        releaseDialog(mustClose && !force);
    }

    /**
     * Called when the dialog is cancelled. It applies the same permission check as the back key
     * and the button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        MobileTogetherCoreAPI oApi = this.getApi();

        if (oApi != null && !oApi.isUserCancelAllowed() ||
                !isCancellable()) {
            MobileTogetherActivityBase.LogW("MobileTogether", "ignore onCancel (not allowed)");
            // The dialog has already closed by the time this listener runs, so on refusal the
            // activity's indicator stands in for it.
            cancelIgnored = true;
            if (state.activity != null) {
                state.activity.my_setProgressBarIndeterminateVisibility(true);
            }
            return;
        }
        cancelTask(false);
    }

    /**
     * Only contacts and calendar requests return false.
     */
    boolean supportsProgress() {

        switch (this.state.requestType) {
            case k_nReadContacts:
            case k_nReadWriteCalendar:
                return false;
        }

        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        values[0].intValue();
        values[1].intValue();
        values[2].intValue();
    }

    public WorkflowAsyncTask(MobileTogetherActivityBase act, String serverName, String designPath, HashMap<String, String> stopAt, String[] extraArgs, DisplayMetricsHelper paramInput, boolean shortcutStart, WorkflowEndAction sourceType) {
        this(act, serverName, designPath, stopAt, extraArgs, paramInput, shortcutStart, false, sourceType);
    }

    //first page request (of workflow)
    public WorkflowAsyncTask(MobileTogetherActivityBase act, String serverName, String designPath, HashMap<String, String> stopAt, String[] extraArgs, DisplayMetricsHelper paramInput, boolean shortcutStart, boolean playbackRun, WorkflowEndAction sourceType) {
        state = new TaskState();
        state.requestType = RequestType.k_nGetFirstPage;
        state.designPath = designPath;
        state.parameters = stopAt;
        state.serverName = serverName;
        state.activity = act;
        state.inputParams = paramInput;
        state.shortcutStart = shortcutStart;
        state.playbackRun = playbackRun;
        state.sourceType = sourceType;
        state.extraArgs = extraArgs;

        MobileTogetherActivity.SetLastLoadedDesignFilePath(designPath);

        state.api = new MobileTogetherCoreAPI(0L);
        state.api.initialize(
                state.activity,
                state.designPath,
                state.parameters,
                state.playbackRun,
                state.extraArgs, state.inputParams);

        WorkflowState workflow = new WorkflowState(state.serverName, "");
        WorkflowManager.getInstance().addWorkflow(state.api.getWorkflowKey(), workflow);
    }

    //read contacts
    WorkflowAsyncTask(MobileTogetherActivityBase act, MobileTogetherContacts requestContacts) {
        state = new TaskState();
        state.requestType = RequestType.k_nReadContacts;
        state.activity = act;
        state.contacts = requestContacts;
    }

    WorkflowAsyncTask(MobileTogetherActivityBase act, MobileTogetherCalendar requestCalendar) {
        state = new TaskState();
        state.requestType = RequestType.k_nReadWriteCalendar;
        state.activity = act;
        state.calendar = requestCalendar;
    }

    //new page request (of workflow)
    WorkflowAsyncTask(MobileTogetherActivityBase act, RequestType requestType) {
        // Defaults to returnCode 0 and handleFlag true.
        this(act, requestType, 0, true);
    }

    WorkflowAsyncTask(MobileTogetherActivityBase act, RequestType requestType, int returnCode, boolean handleFlag) {
        state = new TaskState();
        state.requestType = requestType;
        state.returnCode = returnCode;
        state.handleFlag = handleFlag;
        state.activity = act;
        // requestType and activity must be set before these calls, because resolveServerName and
        // shouldShowBlockingDialog read them.
        state.serverName = resolveServerName(act);
        // The label is loaded only when a dialog would show, since the dialog is its only user.
        if (shouldShowBlockingDialog())
            state.continueLabel = act.getString(R.string.mobcore_ContinueWorkflow);
    }

    WorkflowAsyncTask(MobileTogetherActivityBase act, RequestType requestType, boolean autoRun, String continueLabel) {
        state = new TaskState();

        this.state.requestType = requestType;
        state.autoRun = autoRun;
        state.continueLabel = continueLabel;
        state.activity = act;
        state.serverName = resolveServerName(act);
        // state.api is still null here, so getApi returns the activity's API. That API must exist
        // for this line to succeed.
        state.designPath = this.getApi().getLastInitializedFilePath();
    }

    //page request for a given workflow id
    WorkflowAsyncTask(MobileTogetherActivityBase act, RequestType requestType, boolean autoRun, String continueLabel, long workFlowId) {
        state = new TaskState();
        state.requestType = requestType;
        // This id is passed to getNextPageCount when the request type is k_nGetNextPage.
        state.workflowId = workFlowId;

        state.autoRun = autoRun;
        state.continueLabel = continueLabel;
        state.activity = act;
        state.serverName = resolveServerName(act);
    }

    //request of the available design files
    public WorkflowAsyncTask(MobileTogetherActivityBase act, String serverName, DisplayMetricsHelper paramInput, boolean onStartup, boolean automatedTestBatchMode) {
        state = new TaskState();
        // Batch mode wins over startup. Example: onStartup true and automatedTestBatchMode true
        // give k_nGetAvailableDesignFilePathAndDesc_OnAutomatedTestBatchMode.
        this.state.requestType = automatedTestBatchMode ? RequestType.k_nGetAvailableDesignFilePathAndDesc_OnAutomatedTestBatchMode
                : onStartup ? RequestType.k_nGetAvailableDesignFilePathAndDesc_OnStartup
                : RequestType.k_nGetAvailableDesignFilePathAndDesc;

        state.serverName = serverName;
        state.activity = act;
        state.inputParams = paramInput;

        AppSettings oSettings = AppSettings.getInstance();
        ServerConfig server = (oSettings == null) ? null : oSettings.findServerByName(state.serverName);
        if (server != null) {
            // The matching server is marked as needing login info before the listing runs.
            server.setNeedsLoginInfo(true);
        }
        // This constructor and the login, password and license constructors register a
        // WorkflowState for the server under key 0.
        WorkflowManager.getInstance().addWorkflow(0L, new WorkflowState(serverName, ""));
    }

    WorkflowAsyncTask(MobileTogetherActivityBase act, KubernetesRequest kubReq, RequestType requestType) {
        state = new TaskState();
        // The type passed in chooses which Kubernetes callback onPostExecute calls; the background
        // work is the same.
        state.requestType = requestType;
        state.activity = act;
        state.kubernetesRequest = kubReq;
    }

    WorkflowAsyncTask(MobileTogetherActivityBase activity, String serverName) {
        state = new TaskState();
        state.requestType = RequestType.k_nGetLoginProviders;
        state.activity = activity;
        state.serverName = serverName;
        WorkflowManager.getInstance().addWorkflow(0L, new WorkflowState(serverName, ""));
    }

    WorkflowAsyncTask(MobileTogetherActivityBase activity, String serverName, String oldPassword, String newPassword) {
        state = new TaskState();
        state.requestType = RequestType.k_nChangePassword;
        state.serverName = serverName;
        state.activity = activity;
        state.oldPassword = oldPassword;
        state.newPassword = newPassword;
        WorkflowManager.getInstance().addWorkflow(0L, new WorkflowState(serverName, ""));
    }

    WorkflowAsyncTask(MobileTogetherActivityBase activity, String serverName, DisplayMetricsHelper paramInput) {
        state = new TaskState();
        state.requestType = RequestType.k_nReturnLicense;
        state.serverName = serverName;
        state.activity = activity;
        state.inputParams = paramInput;
        WorkflowManager.getInstance().addWorkflow(0L, new WorkflowState(serverName, ""));
    }

    //update charts or images
    WorkflowAsyncTask(MobileTogetherActivityBase act, long[] chartIds) {
        state = new TaskState();
        state.requestType = RequestType.k_nUpdateChartsOrImages;
        state.activity = act;
        state.serverName = resolveServerName(act);
        // doInBackground passes these ids to updateChartsOrImages. onPostExecute compares them
        // with the working activity's loadingIds.
        state.chartIds = chartIds;
    }

    /**
     * True only for a first-page task whose design path and server name equal the given entry's
     * path and server name, and all four values must be non-null.
     */
    public boolean isSameDesignFile(ServerConfig server, AvailableDesignInfo df) {
        return df != null && server != null &&
                state != null && state.requestType == RequestType.k_nGetFirstPage &&
                state.designPath != null && state.serverName != null &&
                state.designPath.equals(df.path) &&
                state.serverName.equals(server.name);
    }

    //download file
    WorkflowAsyncTask(MobileTogetherActivityBase act, String fileUrl, String targetFile, boolean playbackFlag, long playbackInputWorkflowId) {
        // The playbackFlag argument is stored as downloadFlag, and the playback input workflow id
        // as workflowId.
        state = new TaskState();
        state.requestType = RequestType.k_nDownloadFile;
        state.activity = act;
        state.workflowId = playbackInputWorkflowId;
        state.downloadFlag = playbackFlag;
        state.downloadUrl = fileUrl;
        state.localPath = targetFile;
    }

    @Override
    public Long[] doInBackground(ProgressDialog... params) {

        if (state.activity == null) {
            Log.e("MobileTogetherAsyncTask", "doInBackground: activity is null");
            return boxBoolean(false);
        }

        //return object
        Long[] ret = boxBoolean(false);

        MobileTogetherCoreAPI oApi = this.getApi();

        if (oApi == null) {
            Log.e("MobileTogetherAsyncTask", "doInBackground: API is null");
            return boxBoolean(false);
        }

        switch (state.requestType) {
            case k_nUpdateChartsOrImages:
            case k_nSetOrientationChangeMainPage:
            case k_nSetOrientationChangeSubPage:
                ret = boxLongs(oApi.updateChartsOrImages(state.chartIds));
                break;
            case k_nHandleActions:
                ret = boxLongs(oApi.handleActions());
                break;
            case k_nGetAvailableDesignFilePathAndDesc_OnStartup:
            case k_nGetAvailableDesignFilePathAndDesc_OnAutomatedTestBatchMode:
            case k_nGetAvailableDesignFilePathAndDesc:
                // At most two listing calls run. bFirst is false on the first call and true on the
                // second, then turns false and ends the loop. Example: the old max version is 3
                // and drops to 2 after the first call, so a second call runs with bFirst true,
                // unless that call failed with a password-dialog error.
                ServerConfig sc = AppSettings.getInstance().findServerByName(state.serverName);
                final int oldMaxVersion = sc.getMaxStandVersion();
                final String oldServer = sc.getServerId();
                boolean bFirst = false;

                long nRet = 0;
                //a second request is made when the server's design versions or id changed
                do{
                    nRet = oApi.getAvailableDesignFilePathAndDescriptionCount(state.activity, sc, state.inputParams, bFirst);

                    if (nRet >= 0) {
                        // Once the server has answered with a count, later cancel attempts are
                        // refused.
                        setCancellable(false);
                        if (state.activity != null)
                            state.activity.FetchDesignInfo(nRet);
                    }

                    bFirst = !bFirst;
                }
                while (bFirst
                        && (nRet >= 0 || state.activity == null || !state.activity.IsLastErrorToShowPasswordDialog())
                        && (sc.getMaxStandVersion() < oldMaxVersion
                        || (oldServer != null && !oldServer.equals(oApi.GetServerID()))));

                // Returns the count from the last call. onPostExecute passes it on as an int, and
                // a negative value marks failure.
                ret = boxLong(nRet);

                break;
            case k_nDownloadFile:
                ret = boxBoolean(false);
                String remoteUrl = state.downloadUrl, localPath = state.localPath;

                FileOutputStream fos = null; // Stream to write to
                InputStream is = null; // Stream to read from
                HttpURLConnection ucon = null;
                URL url = null;
                try {
                    //a missing or file scheme is copied as a local file
                    String proto = Uri.parse(remoteUrl).getScheme();

                    // A URL with no scheme, or a "file" scheme, is copied with channels from its
                    // path. A failed copy lands in the generic catch, which builds the error
                    // message, and the finally block closes the streams.
                    if (proto == null || proto.startsWith("file")) {
                        FileInputStream fromChannel = new FileInputStream(proto == null ? remoteUrl : Uri.parse(remoteUrl).getPath());
                        is = fromChannel;
                        FileOutputStream toChannel = fos = new FileOutputStream(localPath);
                        FileChannel fc = fromChannel.getChannel();
                        FileChannel delc = toChannel.getChannel();
                        // transferTo is called once and asked for the whole source size.
                        fc.transferTo(0, fc.size(), delc);
                        fromChannel.close();
                        toChannel.close();

                        ret = boxBoolean(true);
                        // This break leaves the switch from inside try, so the finally block still
                        // runs.
                        break;
                    }

                    url = new URL(remoteUrl);
                    ucon = (HttpURLConnection) url.openConnection();
                    // User info in the URL is sent as a Basic Authorization header. NO_WRAP keeps
                    // the Base64 text on one line, as a header value must be.
                    if (url.getUserInfo() != null) {
                        ucon.setRequestProperty("Authorization", "Basic " +
                                Base64.encodeToString(url.getUserInfo().getBytes(), Base64.NO_WRAP));
                    }
                    ucon.connect();
                    int nResponseCode = ucon.getResponseCode();
                    // One 301, 302 or 303 redirect with a Location header is followed by hand, and
                    // Basic auth is applied again from the new URL. Any other code after that goes
                    // to the error branch.
                    if (nResponseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                            nResponseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                            nResponseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                        String sRedirectUrl = ucon.getHeaderField("Location");
                        if (sRedirectUrl != null) {
                            ucon.disconnect();
                            url = new URL(sRedirectUrl);
                            ucon = (HttpURLConnection) url.openConnection();
                            if (url.getUserInfo() != null) {
                                ucon.setRequestProperty("Authorization", "Basic " +
                                        Base64.encodeToString(url.getUserInfo().getBytes(), Base64.NO_WRAP));
                            }
                            ucon.connect();
                            nResponseCode = ucon.getResponseCode();
                        }
                    }

                    // Only a 200 answer is saved. The body is copied in chunks of up to 8192 bytes
                    // until read returns -1.
                    if (nResponseCode == HttpURLConnection.HTTP_OK) {
                        is = ucon.getInputStream();
                        fos = new FileOutputStream(localPath);
                        int readcount;
                        do {
                            readcount = is.read(copyBuffer);
                            if (readcount == -1)
                                break;
                            //stop and remove the partial file when the task was cancelled
                            if (isCancelled()) {
                                is.close();
                                fos.close();
                                File localFile = new File(localPath);
                                localFile.delete();
                                // The cancel is seen between chunks. The partial file is deleted,
                                // and null becomes the result handed to onCancelled.
                                return null;
                            }
                            fos.write(copyBuffer, 0, readcount);
                        }
                        while (true);
                    } else {
                        Context ctx = state.activity;
                        String tillText = ctx != null ? ctx.getString(R.string.mobcore_ErrorDownloadingFile)
                                : "Error downloading file '{url}'.\nHTTP error: {reason}\nHTTP error code: {error}.";
                        state.errorMessage = tillText.replace("{url}", remoteUrl);
                        state.errorMessage = stripUserInfo(state.errorMessage, url);
                        state.errorMessage = state.errorMessage.replace("{error}", String.valueOf(nResponseCode));
                        if (ucon.getResponseMessage() != null)
                            state.errorMessage = state.errorMessage.replace("{reason}", ucon.getResponseMessage());
                        else
                            state.errorMessage = state.errorMessage.replace("{reason}", "Unknown connection error");
                        // The break runs inside try, so the finally block closes the streams and
                        // the connection.
                        break;
                    }

                    // Reached only after the whole body has been copied.
                    ret = boxBoolean(true);
                } catch (Exception e) {
                    Context ctx = state.activity;
                    String tillText = ctx != null ? ctx.getString(R.string.error_downloading_file)
                            : "Error downloading file \\'{url}\\'";
                    state.errorMessage = tillText.replace("{url}", remoteUrl);
                    state.errorMessage = stripUserInfo(state.errorMessage, url);
                    if (e.getLocalizedMessage() != null)
                        state.errorMessage += "\n" + e.getLocalizedMessage();
                    else
                        state.errorMessage += "\nUnknown connection error";
                } finally {
                    // Errors while closing are swallowed so disconnect still runs.
                    try {
                        if (fos != null)
                            fos.close();
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    if (ucon != null)
                        ucon.disconnect();
                }

                break;
            case k_nSendPlaybackResultsToServer:
                ret = boxBoolean(oApi.sendPlaybackResultsToServer());
                break;
            // For contacts and calendar the ret value stays {0}, and onPostExecute does not read
            // it.
            case k_nReadContacts:
                state.contacts.loadContacts(state.activity);
                break;
            case k_nReadWriteCalendar:
                state.calendar.processCalendar(state.activity);
                break;
            case k_nSendPushNotificationToken:
                ret = boxBoolean(oApi.sendPushNotificationTokenToServer());
                break;
            case k_nGetLoginProviders:
                AppSettings.ServerConfig serverConfig = AppSettings.getInstance().findServerByName(state.serverName);
                ret = boxLong(oApi.getLoginProviderCount(true, serverConfig));
                break;
            case k_nChangePassword:
                boolean bSuccess = false;

                AppSettings.ServerConfig server = AppSettings.getInstance().findServerByName(state.serverName);

                bSuccess = oApi.changePassword(server, state.oldPassword, state.newPassword);
                ret = boxBoolean(bSuccess);
                break;
            case k_nReturnLicense:
                {
                    ServerConfig oServer = AppSettings.getInstance().findServerByName(state.serverName);
                    ret = boxBoolean(oApi.returnLicense(state.activity, oServer, state.inputParams));
                }
                break;

            case Kubernetes_MakeHttpRequest_GetOTP: // fall through
            case Kubernetes_MakeHttpRequest_GetOpaqueToken:
                KubernetesRequest request = state.kubernetesRequest;
                // The first element is the OTP. A second element, when present, is the opaque
                // token.
                String[] otpAndOpaque = MobileTogetherCoreAPI.KubernetesMakeHttpRequest(request.host,request.user,request.secret,request.timeout,request.headers);
                request.otpResult = otpAndOpaque[0];
                if(otpAndOpaque.length == 2) {
                    request.opaqueResult = otpAndOpaque[1];
                }
                break;

            case k_nGetFirstPage:
                //the solution is normally initialized in the constructor
                if (!oApi.isRunningSolutionWorkflowKey()) {
                    oApi.initialize(
                            state.activity,
                            state.designPath,
                            state.parameters,
                            state.playbackRun,
                            state.extraArgs, state.inputParams);

                    WorkflowManager wm = WorkflowManager.getInstance();
                    wm.addWorkflow(oApi.workflowKey, new WorkflowState(state.serverName, ""));
                }

                // With no running solution key the ret value stays {0}, which onPostExecute
                // handles as a failed first page.
                if (oApi.isRunningSolutionWorkflowKey()) {
                    long nPages = oApi.getFirstPageCount(state.getEntryPriority(), state.playbackRun);
                    ret = boxLong(nPages);
                }
                break;
            case k_nSendInfosetToEmbeddedServer:
                boolean succ = oApi.sendInfosetsToEmbeddedServer();
                ret = boxBoolean(succ);
                break;

            case k_nSubmitAndExitWorkflow:
                ret = boxLong(oApi.getSubmitAndExitWorkflow());
                break;
            case k_nSaveAndExitWorkflow:
                ret = boxLong(oApi.getSaveAndExitWorkflow());
                break;

            case k_nCloseSubpage:
                ret = boxLongs(oApi.closeSubpage());
                break;
            case k_nGetNextPage:
                ret = boxLong(oApi.getNextPageCount(state.workflowId));
                break;
            case k_nGetNextPageViaSend:
                ret = boxLong(oApi.getNextPageCountViaSubmit());
                break;
            case k_nGetNextSubnavigationPageInstanceData:
                ret = boxLong(oApi.getNextSubpageInstanceData());
                break;
        }

        return ret;
    }

    String stripUserInfo(String url, URL urlObj) {
        // The do/while(false) lets the catch leave the block with break.
        if (urlObj == null && state.downloadUrl != null)
            do {
                try {
                    urlObj = new URL(state.downloadUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    break;
                }
            }
            while (false);

        if (urlObj != null && urlObj.getUserInfo() != null) {
            String s = "://" + urlObj.getUserInfo() + "@";
            url = url.replace(s, "://");
        }

        return url;
    }

    /**
     * AsyncTask's default onCancelled(Object) calls this no-argument form, so the super call below
     * does nothing more.
     */
    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onCancelled(Long[] nRet){
        super.onCancelled(nRet);

        if (state == null || state.activity == null)
            return;

        switch (state.requestType) {
            case k_nHandleActions:
                long[] arr = unboxLongs(nRet);
                if (arr!=null) {
                    // Example: for a result of length 12 with arr[10] equal to 1, arr[10] is set
                    // to 0 before the actions are handed on. Arrays of length 10 or less are
                    // passed unchanged.
                    if (arr.length>10 && arr[arr.length-2] ==1) {
                        arr[arr.length-2] = 0;
                    }
                    state.activity.OnAfterAsyncTaskFinished(this, false);
                    state.activity.OnAfterHandleActions(arr, 0, state.handleFlag);
                }
                break;
            case k_nGetNextPage:
            case k_nGetNextPageViaSend:
            case k_nGetNextSubnavigationPageInstanceData:
                //a pending error is still processed through the normal route
                if (getApi().hasLastError()) {
                    onPostExecute(nRet);
                }
                break;
        }
    }

    @Override
    public void onPostExecute(Long[] nRet) {
        if (state.activity == null) {
            Log.e("MobileTogetherAsyncTask", "onPostExecute: activity is null");
            MobileTogetherActivityBase.ResetTask(this);
            return;
        }

        MobileTogetherCoreAPI oApi = getApi();
        if (oApi == null) {
            Log.e("MobileTogetherAsyncTask", "onPostExecute: oApi is null");
            MobileTogetherActivityBase.ResetTask(this);
            return;
        }

        int nUpdateDesignFile = oApi.getAvailableDesignFileUpdateCount();
        if (nUpdateDesignFile > 0)
            state.activity.OnAfterAsyncTaskGetDesignFileUpdate(nUpdateDesignFile);

        // The indicator is hidden when a cancel was refused, or when the request ran without a
        // blocking dialog; in both cases it was shown earlier.
        if (cancelIgnored || !shouldShowBlockingDialog())
            state.activity.my_setProgressBarIndeterminateVisibility(false);

        long[] selectedValue = null;
        //whether a running playback may refresh the working activity afterwards
        boolean refreshWorkingActivity = false;
        //whether the result carried any actions (no refresh then)
        boolean hasActions = false;
        //passed on to OnAfterAsyncTaskFinished()
        boolean finishAtEnd = true;

        switch (state.requestType) {
            case k_nUpdateChartsOrImages:
            case k_nSetOrientationChangeMainPage:
            case k_nSetOrientationChangeSubPage: {
                long[] arr = unboxLongs(nRet);
                hasActions = arr != null && arr.length > 0;
                boolean selfRefresh = state.activity instanceof MobileTogetherWorkingActivity &&
                        Arrays.equals(state.chartIds, ((MobileTogetherWorkingActivity) state.activity).loadingIds);
                state.activity.OnAfterAsyncTaskFinished(this, false);
                state.activity.OnAfterAsyncTaskUpdateChartsOrImages(arr, selfRefresh ? null : state.chartIds);
                refreshWorkingActivity = true;
                break;
            }
            case k_nHandleActions: {
                long[] arr = unboxLongs(nRet);
                hasActions = arr != null && arr.length > 0;
                // When the first action value is nonzero and the last error calls for the password
                // dialog, the state is kept on the activity as m_TaskSettingsSafe.
                if (hasActions && arr[0] != 0 && state.activity.IsLastErrorToShowPasswordDialog()) {
                    state.activity.m_TaskSettingsSafe = state;
                }
                finishAtEnd = arr == null;
                state.activity.OnAfterAsyncTaskFinished(this, false);
                state.activity.OnAfterHandleActions(arr, state.returnCode, state.handleFlag);
                refreshWorkingActivity = true;
                break;
            }
            case k_nGetAvailableDesignFilePathAndDesc_OnStartup:
            case k_nGetAvailableDesignFilePathAndDesc_OnAutomatedTestBatchMode:
            case k_nGetAvailableDesignFilePathAndDesc: {
                // A listing that ended in a password-dialog error keeps its state on the activity
                // the same way.
                if (state.activity != null && state.activity.IsLastErrorToShowPasswordDialog()) {
                    state.activity.m_TaskSettingsSafe = state;
                }
                MobileTogetherActivityBase.ResetTask(this);
                // A negative count from doInBackground reaches the callback as a negative int.
                int nItemDesigns = getFirstInt(nRet);
                state.activity.OnAfterAsyncTaskGetAvailableDesignFilePathAndDescription(nItemDesigns,
                        state.requestType == RequestType.k_nGetAvailableDesignFilePathAndDesc_OnAutomatedTestBatchMode);
                break;
            }
            case k_nDownloadFile:
                MobileTogetherActivityBase.ResetTask(this);
                state.activity.OnAfterAsyncTaskFileDownloaded(state.errorMessage, state.downloadFlag, state.workflowId);
                break;

            case k_nSendPlaybackResultsToServer:
                boolean bSucces = isSuccessResult(nRet);
                state.activity.OnAfterAsyncTaskSendPlaybackResultToServer(bSucces);
                finishAtEnd = false;
                break;

            case k_nReadContacts:
                state.activity.OnAfterAsyncTaskFinished(this, false);
                state.activity.OnAfterReadContacts();
                break;

            case k_nReadWriteCalendar:
                state.activity.OnAfterAsyncTaskFinished(this, false);
                state.activity.OnAfterReadCalendar();
                break;

            case k_nSendPushNotificationToken:
                bSucces = isSuccessResult(nRet);
                state.activity.OnAfterAsyncTaskSendPushNotificationToken(bSucces);
                break;

            case Kubernetes_MakeHttpRequest_GetOTP:
                state.activity.OnAfterAsyncTaskFinished(this, false);
                state.activity.OnAfterAsyncTaskKubernetesGetOTP(state.kubernetesRequest.otpResult, state.kubernetesRequest.opaqueResult);
                break;
            case Kubernetes_MakeHttpRequest_GetOpaqueToken:
                state.activity.OnAfterAsyncTaskFinished(this, false);
                state.activity.OnAfterAsyncTaskKubernetesGetOpaqueToken(state.kubernetesRequest.otpResult, state.kubernetesRequest.opaqueResult);
                break;

            case k_nGetFirstPage: {
                int nGetNextPageCount = getFirstInt(nRet);
                // A positive page count starts the working activity. Any other count takes the
                // failure branch, the only one that uninitializes the API.
                if (nGetNextPageCount > 0) {
                    TaskState ts=state;
                    // Running-workflow handling and closing any open working activity happen
                    // before the new one starts.
                    MobileTogetherActivityBase.CheckRunninWorkflowHandling(ts.activity, ts.sourceType);
                    MobileTogetherWorkingActivity.closeExisting();

                    if(!state.playbackRun) {
                        oApi.ClearPlaybackTestRuns();
                        oApi.abortPlayback();
                    }

                    Intent intent = new Intent(state.activity, MobileTogetherWorkingActivity.class);
                    intent.putExtra("GetNextPageCount", nGetNextPageCount).putExtra("ActionsToHandle", oApi.getInstanceDataChanges());
                    intent.putExtra("IsStandalone", state.hasDesignEntries());
                    intent.putExtra("IsShortcutStart", isSplashScreenLaunch() || state.shortcutStart);
                    intent.putExtra("WorkflowKey", getApi().getWorkflowKey());
                    intent.putExtra("ServerName", state.serverName);
                    intent.putExtra("DesignPath", state.designPath);
                    intent.putExtra("MustPushNotifications", state.parameters !=null);
                    intent.putExtra("StartNotResume", true);
                    // The error is shown now. The ShowLastError extra is added only when the main
                    // activity exists.
                    boolean hasError = showLastErrorIfAny();
                    MobileTogetherActivity oMainAct = MobileTogetherActivity.GetCreatedActivity();
                    if (oMainAct!=null) {
                        oMainAct.StoreRecreationBundle();
                        if (hasError)
                            intent.putExtra("ShowLastError", true);
                    }

                    // A normal launch stacks the working activity on the current one. A splash
                    // launch or the cloud app starts it in a new, cleared task and finishes the
                    // current activity.
                    if(!isSplashScreenLaunch() && !MobileTogetherAppBase.GetInstance().IsCloudApp())
                        state.activity.startActivity(intent);
                    else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        state.activity.startActivity(intent);
                        state.activity.finish();
                    }

                    if (oMainAct!=null && isSplashScreenLaunch())
                        oMainAct.finish();

                    // k_nGetFirstPage is not one of the six excluded types, so
                    // OnAfterAsyncTaskFinished still runs below, with false.
                    finishAtEnd = false;
                    break;
                }
                else {
                    // For error id 9, the server's stored data for this design path is set to
                    // null.
                    if (oApi.getLastErrorId() == 9) {
                        ServerConfig server = state.findServerProfile();
                        if(server!=null)
                            server.setPersistentXml(state.designPath, null);
                    }
                    selectedValue = oApi.getInstanceDataChanges();
                    // The activity's workflow key is switched to the API's key only while the
                    // failure callback runs, then restored.
                    long oldWId = state.activity.m_nWorkflowKey;
                    state.activity.m_nWorkflowKey = oApi.workflowKey;
                    state.activity.OnAfterAsyncTaskFailed(selectedValue, state.requestType);
                    state.activity.m_nWorkflowKey = oldWId;

                    if(state.activity instanceof MobileTogetherSplashScreenActivity)
                        MobileTogetherWorkingActivity.closeExisting();
                }
                oApi.unInitialize();
                break;
            }
            case k_nSendInfosetToEmbeddedServer:
                bSucces = isSuccessResult(nRet);
                state.activity.OnAfterAsyncTaskSendInfosetToEmbeddedServer(bSucces);
                break;
            case k_nSubmitAndExitWorkflow:
            case k_nSaveAndExitWorkflow: {
                // The workflow id is 0 when the result is empty.
                long wId = getFirstLong(nRet);
                selectedValue = oApi.getInstanceDataChanges();
                state.activity.OnAfterSubmitAndExitWorkflow(wId, selectedValue);
                break;
            }
            case k_nCloseSubpage:
                // ResetTask runs before the callback. Since this type is among the six and
                // finishAtEnd is false, no finish callback follows.
                selectedValue = unboxLongs(nRet);
                hasActions = selectedValue != null && selectedValue.length > 0;
                MobileTogetherActivityBase.ResetTask(this);
                state.activity.OnAfterCloseSubpage(selectedValue);
                refreshWorkingActivity = true;
                finishAtEnd = false;
                break;
            case k_nGetNextPage:
            case k_nGetNextPageViaSend:
                // The cast assumes the task's activity is a working activity.
                if (getFirstInt(nRet)>0) {
                    // handle UI
                    final MobileTogetherWorkingActivity workingActivity = (MobileTogetherWorkingActivity) state.activity;
                    final long[] finalSelectedValue = selectedValue = getApi().getInstanceDataChanges();
                    // Computed now rather than inside the Runnable, so it reflects the state when
                    // the page arrived.
                    final boolean rerunIsLocking =
                            getApi().isOnAsyncProgressSubPage() && ((MobileTogetherWorkingActivity)state.activity).isLockingPage();

                    hasActions = finalSelectedValue != null && finalSelectedValue.length > 0;
                    // The page update is posted to the root view, so it runs after the current UI
                    // work rather than inside onPostExecute.
                    workingActivity.getWindow().getDecorView().getRootView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (finalSelectedValue == null && workingActivity.continueActionHandling )
                                workingActivity.continueActionHandling = false;
                            workingActivity.onNewPageLoaded(finalSelectedValue, rerunIsLocking);
                        }
                    });
                    showLastErrorIfAny();
                    refreshWorkingActivity = true;
                    finishAtEnd = false;
                }
                else { // something went wrong
                    selectedValue = oApi.getInstanceDataChanges();
                    state.activity.OnAfterAsyncTaskFailed(selectedValue, state.requestType);
                }
                break;
            case k_nGetNextSubnavigationPageInstanceData: {
                long sn = getFirstLong(nRet);
                // A subpage number of 0, including an empty result, is handled as a failure.
                if (sn == 0) {
                    selectedValue = oApi.getInstanceDataChanges();
                    state.activity.OnAfterAsyncTaskFailed(selectedValue, state.requestType);
                    break;
                }

                MobileTogetherWorkingActivity workingActivity = (MobileTogetherWorkingActivity) state.activity;
                workingActivity.saveCursorState();

                long[] actions = oApi.getInstanceDataChanges();
                hasActions = actions!=null && actions.length>0;

                MobileTogetherActivityBase.ResetTask(this);
                //the measured size of the current activity can be reused for the sub activity
                boolean useMeasuredSize = !oApi.isSubpageAsModalDialog() && workingActivity.isSubActivity();
                finishAtEnd = false;
                // A page that is neither a modal dialog nor already on a sub activity refreshes
                // the current activity in place.
                if (!oApi.isSubpageAsModalDialog() && !useMeasuredSize) {
                    workingActivity.refreshItems(actions);
                    showLastErrorIfAny();
                    refreshWorkingActivity = true;
                    break;
                }

                //start a new working sub activity
                int subWidth = useMeasuredSize ? workingActivity.subActivityWidth : oApi.getSubpageSize(true, true);
                int subHeight = useMeasuredSize ? workingActivity.subActivityHeight : oApi.getSubpageSize(true, false);
                int subLandWidth = useMeasuredSize ? workingActivity.subActivityLandscapeWidth : oApi.getSubpageSize(false, true);
                int subLandHeight = useMeasuredSize ? workingActivity.subActivityLandscapeHeight : oApi.getSubpageSize(false, false);

                MobileTogetherActivityBase activity = state.activity;
                if (activity instanceof MobileTogetherWorkingActivity) {
                    MobileTogetherWorkingActivity oActivity = (MobileTogetherWorkingActivity) activity;
                    oActivity.hideKeyboard(true);
                }
                Intent intent = new Intent(state.activity, MobileTogetherWorkingSubActivity.class);
                intent.putExtra("StartSubnavigation", sn).putExtra("ActionsToHandle", actions).putExtra("WorkflowKey", state.activity.m_nWorkflowKey);
                intent.putExtra("ServerName", state.serverName);
                intent.putExtra("DesignPath", state.designPath);
                intent.putExtra("Width", subWidth);
                intent.putExtra("Height", subHeight);
                intent.putExtra("LandscapeWidth", subLandWidth);
                intent.putExtra("LandscapeHeight", subLandHeight);
                // The sub activity shows the error through this extra instead of it being shown
                // here.
                if (hasShowableError()) {
                    intent.putExtra("ShowLastError", true);
                }

                // Any open dialog on the working activity is closed before the sub activity
                // starts.
                if (workingActivity.currentDialog != null)
                {
                    workingActivity.currentDialog.dismiss();
                    workingActivity.currentDialog = null;
                }
                workingActivity.awaitingSubPageResult = true;
                // The awaitingSubPageResult flag is set before starting, so the sub-page's result is
                // expected.
                workingActivity.startActivityForResult(intent, MobileTogetherActivityBase.ACTIVITY_START_SUBPAGE);

                break;
            }
            case k_nGetLoginProviders:
            {
                int providers = getFirstInt(nRet);
                state.activity.OnAfterAsyncTaskGetLoginProviders(providers);
                break;
            }
            case k_nChangePassword: {
                bSucces = isSuccessResult(nRet);
                AppSettings.ServerConfig server = AppSettings.getInstance().findServerByName(state.serverName);
                state.activity.OnAfterAsyncTaskChangedPassword(bSucces, server, state.newPassword);
                break;
            }
            case k_nReturnLicense:
                bSucces = isSuccessResult(nRet);
                state.activity.OnAfterAsyncTaskReturnedLicense(bSucces);
                break;
        }

        // The dialog is closed here. dismissProgress at the end also removes a delayed show that
        // has not fired yet.
        Dialog dialog = progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        // Because && binds tighter than ||, the finish callback fires for every request type
        // outside these six, and for these six only when finishAtEnd is still true.
        // k_nHandleActions with a null result is one such case, and those branches that call
        // OnAfterAsyncTaskFinished themselves rely on this to avoid a second call.
        if (state.requestType != RequestType.k_nHandleActions &&
                state.requestType != RequestType.k_nGetNextSubnavigationPageInstanceData &&
                state.requestType != RequestType.k_nCloseSubpage &&
                state.requestType != RequestType.k_nSetOrientationChangeMainPage &&
                state.requestType != RequestType.k_nSetOrientationChangeSubPage &&
                state.requestType != RequestType.k_nUpdateChartsOrImages || finishAtEnd)
            state.activity.OnAfterAsyncTaskFinished(this, finishAtEnd);

        // The options menu is refreshed after every request type except action handling.
        if (state.requestType != RequestType.k_nHandleActions) {
            state.activity.myInvalidateOptionsMenu();
        }
        // When the server reports a non-empty id that differs from the stored one, the settings
        // are saved.
        final String serverId = oApi.GetServerID();
        if(serverId!=null && !serverId.isEmpty()) {
            AppSettings ss = AppSettings.getInstance();
            AppSettings.ServerConfig server = ss.findServerByName(state.serverName);
            if (server != null && server.setServerIdIfChanged(serverId)) {
                ss.save(false);
            }
        }

        // Playback may refresh the working activity only after page or chart work that brought no
        // actions.
        if (refreshWorkingActivity && !hasActions) {
            MobileTogetherWorkingActivity oAct = MobileTogetherWorkingActivity.getInstance();
            if (oAct != null && !oAct.isPlaybackIdle() &&
                    oAct.GetApi().isPlaybackDataAvailable()) {
                oAct.refresh();
            }
        }

        // Also drops the task's activity, so nothing later can call back into it.
        this.dismissProgress();
    }

    /**
     * True only when the API has an error with id 2 or higher and the task was not cancelled.
     */
    boolean hasShowableError() {
        MobileTogetherCoreAPI api = getApi();
        return api != null && api.hasLastError() &&
                api.getLastErrorId() >= 2 //only shows any message if there is an error
                && !isCancelled(); //don't show message if cancelled
    }

    /**
     * Returns true whenever an error is showable, even when no activity is attached to show it.
     */
    boolean showLastErrorIfAny() {
        if (hasShowableError())
        {
            if (state.activity != null) {
                state.activity.showLastErrorMessageBox();
            }
            return true;
        }

        return false;
    }

    @Override
    public void onPreExecute() {
        if (!shouldShowBlockingDialog() && !isServerAccessModeNever()) {
            if (state.activity != null) {
                state.activity.my_setProgressBarIndeterminateVisibility(true);
            }
        }
    }

}
