/*
 * Connects Android code to a native workflow engine. Each instance carries a workflow key, and
 * nearly every package method passes that key as the first argument to a native function of the
 * same name and returns the result unchanged. The key starts as the constructor argument. The
 * first initialize overload replaces it with the key the native Initialize reports, so
 * per-workflow calls made before that use the constructor's key. loadNativeLibrary must succeed
 * before any native is used. A few helpers add Java logic: merging input parameters, padding
 * rectangles, saved-state files and push token fetching.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.Rect;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Instances hold only the workflow key and a layout counter. That makes them cheap, which is why
 * restoreInstanceState builds a short-lived instance for each running key just to reach that
 * workflow's natives.
 */
public class MobileTogetherCoreAPI
{
    /**
     * Tri-state cache for IsIntermediateBuild: -1 means not asked yet, 1 means true and 0 means
     * false. Because the field is static, one native query serves every instance in the process.
     */
    static int intermediateBuildCache = -1;
    /**
     * Same tri-state scheme as intermediateBuildCache, for IsDumpStatisticsEnabled. beginLayout
     * checks it on every layout pass, so caching saves a native call per pass.
     */
    static int dumpStatisticsCache = -1;
    // shared buffer for padding rect queries
    static final int[] rectScratch = new int[4];
    /**
     * Passed as the first argument to every per-workflow native. It is the constructor argument
     * until the first initialize overload succeeds and stores the key reported by Initialize.
     */
    long workflowKey = 0L;

    /**
     * Stores the key without checking it and without loading the library or initializing a
     * workflow. The log call runs before the field is assigned, but it logs the parameter, so the
     * message shows the new key.
     */
    public MobileTogetherCoreAPI(long workflowKey) {
        // String.valueOf turns the long into decimal text for the log line.
        MobileTogetherActivityBase.LogI("MobileTogetherCoreAPI", "created with WorkflowKey=" + String.valueOf(workflowKey));
        this.workflowKey = workflowKey;
    }

    /**
     * Asks the native side only while the cache holds -1, then answers from the cache. Nothing in
     * this class resets the cache, so a later change on the native side is not seen after the
     * first call.
     */
    public static boolean isDumpStatisticsEnabled()
    {
        // The native call happens here at most once per process, unless other code writes the
        // field back to -1.
        if (dumpStatisticsCache == -1)
            dumpStatisticsCache = IsDumpStatisticsEnabled() ? 1 : 0;
        return dumpStatisticsCache == 1;
    }

    /**
     * Same once-per-process caching as isDumpStatisticsEnabled, backed by intermediateBuildCache.
     */
    public static boolean isIntermediateBuildCached()
    {
        if (intermediateBuildCache == -1)
            intermediateBuildCache = IsIntermediateBuild() ? 1 : 0;
        return intermediateBuildCache == 1;
    }

    /**
     * Like most members below, a one-line bridge. It reads the key through getWorkflowKey(),
     * appends its own arguments in order, and returns the native result without null checks,
     * copying or conversion.
     */
    int getSliderTriggerAction(long instanceData) {
        return GetSliderTriggerAction(getWorkflowKey(), instanceData);
    }

    /**
     * Primary and secondary pairs, like this one with getLongitudeSecondary, share one native
     * function. The boolean picks the variant: true for primary, false for secondary.
     */
    double getLongitudePrimary() {
        return GetLongitude(getWorkflowKey(), true);
    }

    boolean isShowPageRefreshButton() {
        return IsShowPageRefreshButton(getWorkflowKey());
    }

    /**
     * Returns the native long array directly. Nothing is copied or validated here, so callers see
     * exactly what the native side produced.
     */
    long[] getInstanceDataChanges() {
        return GetInstanceDataChanges(getWorkflowKey());
    }

    /**
     * Same native function as getLongitudePrimary, called with false.
     */
    double getLongitudeSecondary() {
        return GetLongitude(getWorkflowKey(), false);
    }

    boolean isShowSubmitButton() {
        return IsShowSubmitButton(getWorkflowKey());
    }

    /**
     * Same return pattern as getInstanceDataChanges, but the native side is asked for the changes
     * tied to an orientation switch.
     */
    long[] getInstanceDataChangesOnOrientationChange() {
        return GetInstanceDataChangesOnOrientationChange(getWorkflowKey());
    }

    int getNFCMessageRecordCount() {
        return GetNFCMessageRecordCount(getWorkflowKey());
    }

    boolean isSubmitButtonEnabled() {
        return IsSubmitButtonEnabled(getWorkflowKey());
    }

    /**
     * Audio accessors such as this one take only the key and report the last audio request held
     * for the workflow. They rely on that native state, not on any Java field.
     */
    String getLastAudioCacheUrl() {
        return GetLastAudioCacheUrl(getWorkflowKey());
    }

    int getNextPageCountViaSubmit() {
        return GetNextPageCountViaSubmit(getWorkflowKey());
    }

    boolean isSubpageAsModalDialog() {
        return IsSubpageAsModalDialog(getWorkflowKey());
    }

    int getLastAudioPlayFrom() {
        return GetLastAudioPlayFrom(getWorkflowKey());
    }

    long getNextSubpageInstanceData() {
        return GetNextSubpageInstanceData(getWorkflowKey());
    }

    boolean isUserCancelAllowed() {
        return IsUserCancelAllowed(getWorkflowKey());
    }

    int getLastAudioPlayTo() {
        return GetLastAudioPlayTo(getWorkflowKey());
    }

    String getPersistentLanguage() {
        return GetPersistentLanguage(getWorkflowKey());
    }

    /**
     * Returns a long handle chosen by the native side. Java code treats these handles as opaque
     * numbers, as shown by canLayout and getItemCount treating 0 as none.
     */
    long loadFocusedInstanceDataInfo() {
        return LoadFocusedInstanceDataInfo(getWorkflowKey());
    }

    int getLastAudioRecordingCodecAndroid() {
        return GetLastAudioRecordingCodecAndroid(getWorkflowKey());
    }

    String getPersistentTheme() {
        return GetPersistentTheme(getWorkflowKey());
    }

    // returns null on success, otherwise the error message
    public String loadNativeLibrary() {
        String error;
        try {
            // Loads the shared library by name from the app's native library path. Until this
            // succeeds, every native method in the class fails with UnsatisfiedLinkError.
            System.loadLibrary("JalnolixMobileTogetherClientAndroid");
            // Runs only after the load succeeds, because it is a native call itself. Its boolean
            // result is ignored, and an error it throws still reaches the catch clauses below.
            SetCustomDebugFlag("IS_USE_LISTVIEWS", "1");
            error = null;
        } catch (UnsatisfiedLinkError e) {
            error = e.getLocalizedMessage();
        } catch (SecurityException e) {
            error = e.getLocalizedMessage();
        } catch (Exception e) {
            error = e.getLocalizedMessage();
        }
        return error;
    }

    int getLastAudioRecordingEncodingBitRate() {
        return GetLastAudioRecordingEncodingBitRate(getWorkflowKey());
    }

    public int getPlaybackStepCount() {
        return GetPlaybackStepCount(getWorkflowKey());
    }

    /**
     * Void bridge: whatever the native side does when action handling ends is not reported back to
     * Java.
     */
    void onActionHandlingFinished() {
        OnActionHandlingFinished(getWorkflowKey());
    }

    int getLastAudioRecordingFormatAndroid() {
        return GetLastAudioRecordingFormatAndroid(getWorkflowKey());
    }

    public String[] getPurchase() {
        return GetPurchase(getWorkflowKey());
    }

    /**
     * Event hooks named onSomething return the native long array unchanged. Callers receive
     * exactly the handles the native side lists for that event.
     */
    long[] onAudioRecordingFinished() {
        return OnAudioRecordingFinished(getWorkflowKey());
    }

    long getLastAudioRecordingMaxDuration() {
        return GetLastAudioRecordingMaxDuration(getWorkflowKey());
    }

    String[] getPushNotificationTopics() {
        return GetPushNotificationTopics(getWorkflowKey());
    }

    boolean onCancelButtonPressed() {
        return OnCancelButtonPressed(getWorkflowKey());
    }

    long getLastAudioRecordingMaxFileSize() {
        return GetLastAudioRecordingMaxFileSize(getWorkflowKey());
    }

    public String[] getQueryAvailableProducts() {
        return GetQueryAvailableProducts(getWorkflowKey());
    }

    long[] onNfcPushMessageCompleted() {
        return OnNfcPushMessageCompleted(getWorkflowKey());
    }

    long getLastAudioRecordingSamplingRate() {
        return GetLastAudioRecordingSamplingRate(getWorkflowKey());
    }

    String getReadContactID() {
        return GetReadContactID(getWorkflowKey());
    }

    long[] onPageRefreshButtonPressed() {
        return OnPageRefreshButtonPressed(getWorkflowKey());
    }

    String getLastAudioRecordingUrl() {
        return GetLastAudioRecordingUrl(getWorkflowKey());
    }

    /**
     * Returns the native int as-is. What each value means is decided by the native side, not by
     * this class.
     */
    int getRouteMode() {
        return GetRouteMode(getWorkflowKey());
    }

    long[] onPhoneSettingsChanged() {
        return OnPhoneSettingsChanged(getWorkflowKey());
    }

    int getLastAudioSeekTo() {
        return GetLastAudioSeekTo(getWorkflowKey());
    }

    public String getRunningSolutionStateInfo() {
        return GetRunningSolutionStateInfo(getWorkflowKey());
    }

    long[] onPushNotification() {
        return OnPushNotification(getWorkflowKey());
    }

    String getLastAudioUrl() {
        return GetLastAudioUrl(getWorkflowKey());
    }

    int getSaveAndExitWorkflow() {
        return GetSaveAndExitWorkflow(getWorkflowKey());
    }

    long[] onSubmitButtonPressed() {
        return OnSubmitButtonPressed(getWorkflowKey());
    }

    long[] getLastBarcodeToScanFilter() {
        return GetLastBarcodeToScanFilter(getWorkflowKey());
    }

    boolean getShowClosingSubpageMessage() {
        return GetShowClosingSubpageMessage(getWorkflowKey());
    }

    long[] onTextToSpeechCompleted() {
        return OnTextToSpeechCompleted(getWorkflowKey());
    }

    String getLastClipboardText() {
        return GetLastClipboardText(getWorkflowKey());
    }

    boolean getShowLoadingSubpageMessage() {
        return GetShowLoadingSubpageMessage(getWorkflowKey());
    }

    long[] onTextToSpeechStarted() {
        return OnTextToSpeechStarted(getWorkflowKey());
    }

    byte[] getLastContentToSave() {
        return GetLastContentToSave(getWorkflowKey());
    }

    boolean getShowLoadingToppageMessage() {
        return GetShowLoadingToppageMessage(getWorkflowKey());
    }

    public void recordPlaybackSnapshot() {
        RecordPlaybackSnapshot(getWorkflowKey());
    }

    String getLastDataToOpenFileExt() {
        return GetLastDataToOpenFileExt(getWorkflowKey());
    }

    int getShowLocationType() {
        return GetShowLocationType(getWorkflowKey());
    }

    long[] reloadPageOnReshow() {
        return ReloadPageOnReshow(getWorkflowKey());
    }

    /**
     * Per-node queries like this pass a second handle after the key. Such handles come from other
     * natives such as getChildren or getCurrentPageInstanceData.
     */
    boolean hasDiscardedEntries(long diffgInstanceData) {
        return HasDiscardedEntries(getWorkflowKey(), diffgInstanceData);
    }

    int getSubmitAndExitWorkflow() {
        return GetSubmitAndExitWorkflow(getWorkflowKey());
    }

    long[] reloadPageOnTimer() {
        return ReloadPageOnTimer(getWorkflowKey());
    }

    String getLastEmailBody() {
        return GetLastEmailBody(getWorkflowKey());
    }

    String getTextToSpeechLanguage() {
        return GetTextToSpeechLanguage(getWorkflowKey());
    }

    boolean sendInfosetsToEmbeddedServer() {
        return SendInfosetsToEmbeddedServer(getWorkflowKey());
    }

    String getLastEmailSubject() {
        return GetLastEmailSubject(getWorkflowKey());
    }

    String getTextToSpeechText() {
        return GetTextToSpeechText(getWorkflowKey());
    }

    public boolean sendPlaybackResultsToServer() {
        return SendPlaybackResultsToServer(getWorkflowKey());
    }

    boolean isDiscarded(long instanceData) {
        return IsDiscarded(getWorkflowKey(), instanceData);
    }

    int getTheme() {
        return GetTheme(getWorkflowKey());
    }

    boolean sendPushNotificationTokenToServer() {
        return SendPushNotificationTokenToServer(getWorkflowKey());
    }

    String getLastErrorString() {
        return GetLastErrorString(getWorkflowKey());
    }

    String getWaitCursorMessage() {
        return GetWaitCursorMessage(getWorkflowKey());
    }

    boolean setAudioVideoCached() {
        return SetAudioVideoCached(getWorkflowKey());
    }

    String[] getLastFileFilter() {
        return GetLastFileFilter(getWorkflowKey());
    }

    /**
     * Every wrapper reads the key through this getter, never the field directly. The method is
     * package-private and not final, so a subclass in this package that overrides it would
     * redirect all of them.
     */
    long getWorkflowKey() {
        return workflowKey;
    }

    boolean setContactsComplete() {
        return SetContactsComplete(getWorkflowKey());
    }

    String getLastFileToOpen() {
        return GetLastFileToOpen(getWorkflowKey());
    }

    String getWorkflowOpaqueToken() {
        return GetWorkflowOpaqueToken(getWorkflowKey());
    }

    boolean setDataManagerBuffer() {
        return SetDataManagerBuffer(getWorkflowKey());
    }

    /**
     * Argument order differs from traceInstanceDataStr: the node handle comes second and the two
     * flags follow it.
     */
    String traceInstanceDataStr2(long instanceData, boolean tableOrTopLevelControlDataOnly, boolean addEmptyLines) {
        return TraceInstanceDataStr2(getWorkflowKey(), instanceData, tableOrTopLevelControlDataOnly, addEmptyLines);
    }

    String getLastInitializedFilePath() {
        return GetLastInitializedFilePath(getWorkflowKey());
    }

    String[] getWorkflowRemoteExecutionInfo() {
        return GetWorkflowRemoteExecutionInfo(getWorkflowKey());
    }

    long[] setNFCMessageComplete() {
        return SetNFCMessageComplete(getWorkflowKey());
    }

    boolean deleteFinallyRoot(long instanceData) {
        return DeleteFinallyRoot(getWorkflowKey(), instanceData);
    }

    String getLastInitializedServerName() {
        return GetLastInitializedServerName(getWorkflowKey());
    }

    String getWorkflowToStart() {
        return GetWorkflowToStart(getWorkflowKey());
    }

    /**
     * Trace and debug helpers return the native int or string without interpreting it.
     */
    int traceInfosetApi() {
        return TraceInfosetApi(getWorkflowKey());
    }

    String traceInstanceDataStr(boolean onlyRunningSolution, boolean addEmptyLines) {
        return TraceInstanceDataStr(getWorkflowKey(), onlyRunningSolution, addEmptyLines);
    }

    long[] onVideoStarted(long instanceData) {
        return OnVideoStarted(getWorkflowKey(), instanceData);
    }

    long[] handleActions() {
        return HandleActions(getWorkflowKey());
    }

    int traceInstanceData() {
        return TraceInstanceData(getWorkflowKey());
    }

    int getLastMessageBoxButtonCount() {
        return GetLastMessageBoxButtonCount(getWorkflowKey());
    }

    public boolean hasWorkflowManagement() {
        return HasWorkflowManagement(getWorkflowKey());
    }

    boolean tryToFreeMemory() {
        return TryToFreeMemory(getWorkflowKey());
    }

    String getLastMessageBoxMessage() {
        return GetLastMessageBoxMessage(getWorkflowKey());
    }

    /**
     * Calls GetInstance() up to three times. A null instance short-circuits to false before the
     * customization and cloud checks run, so the result is true only for a customized app that is
     * not a cloud app.
     */
    boolean isAppCustomizedNotCloud()
    {
        return MobileTogetherAppBase.GetInstance() != null &&
                MobileTogetherAppBase.GetInstance().IsAppCustomized() &&
                !MobileTogetherAppBase.GetInstance().IsCloudApp();
    }

    /**
     * Returns the native result; the workflowKey field is not changed here, so the instance keeps
     * the old key afterwards.
     */
    boolean unInitialize() {
        return UnInitialize(getWorkflowKey());
    }

    long[] onTextToSpeechError(String error) {
        return OnTextToSpeechError(getWorkflowKey(), error);
    }

    int getLastMessageBoxMessageKind() {
        return GetLastMessageBoxMessageKind(getWorkflowKey());
    }

    boolean isAskRemoveDesignFile() {
        return IsAskRemoveDesignFile(getWorkflowKey());
    }

    /**
     * Builds a fresh LoginProviderInfo from three index-based natives that take no workflow key.
     * The result depends only on the index and whatever list the native side currently holds.
     */
    public MobileTogetherServerSettingsActivityBase.LoginProviderInfo getLoginProviderInfo(int index)
    {
        // A new object per call, so callers may keep or change it without affecting other lookups.
        MobileTogetherServerSettingsActivityBase.LoginProviderInfo result = new MobileTogetherServerSettingsActivityBase.LoginProviderInfo();
        result.displayName = GetLoginProviderDisplayName(index);
        result.namePrefix = GetLoginProviderNamePrefix(index);
        result.nameSuffix = GetLoginProviderNameSuffix(index);
        return result;
    }

    String getLastMessageBoxMessageTitle() {
        return GetLastMessageBoxMessageTitle(getWorkflowKey());
    }

    boolean isCancelOnSwitchToOtherSolution() {
        return IsCancelOnSwitchToOtherSolution(getWorkflowKey());
    }

    boolean setPasteFromClipboardText(String text) {
        return SetPasteFromClipboardText(getWorkflowKey(), text);
    }

    String getLastOpenInBrowserURL() {
        return GetLastOpenInBrowserURL(getWorkflowKey());
    }

    boolean isClientLocationAddressToShowOnMap() {
        return IsClientLocationAddressToShowOnMap(getWorkflowKey());
    }

    boolean setRunningSolutionStateInfo(String info) {
        return SetRunningSolutionStateInfo(getWorkflowKey(), info);
    }

    String getLastSMSNumbers() {
        return GetLastSMSNumbers(getWorkflowKey());
    }

    boolean isCloseSubpageNeedsServerCommunication() {
        return IsCloseSubpageNeedsServerCommunication(getWorkflowKey());
    }

    int getGeoMapMarkerCount(long instanceData) {
        return GetGeoMapMarkerCount(getWorkflowKey(), instanceData);
    }

    String getLastSMSText() {
        return GetLastSMSText(getWorkflowKey());
    }

    boolean isCurrentPageMainPage() {
        return IsCurrentPageMainPage(getWorkflowKey());
    }

    int getGeoMapType(long instanceData) {
        return GetGeoMapType(getWorkflowKey(), instanceData);
    }

    String[] getLastSendEmailBcc() {
        return GetLastSendEmailBcc(getWorkflowKey());
    }

    boolean isLastEmailAsHtml() {
        return IsLastEmailAsHtml(getWorkflowKey());
    }

    int getAvailableDesignFileUpdateCount() {
        return GetAvailableDesignFileUpdateCount(getWorkflowKey());
    }

    String[] getLastSendEmailCc() {
        return GetLastSendEmailCc(getWorkflowKey());
    }

    boolean isLastShareAsHtml() {
        return IsLastShareAsHtml(getWorkflowKey());
    }

    String getClientLocationAddress() {
        return GetClientLocationAddress(getWorkflowKey());
    }

    String[] getLastSendEmailTo() {
        return GetLastSendEmailTo(getWorkflowKey());
    }

    boolean isNeedsReadWriteExternalStorage() {
        return IsNeedsReadWriteExternalStorage(getWorkflowKey());
    }

    int getInstanceDataLocationDebugID(long instanceData) {
        return GetInstanceDataLocationDebugID(getWorkflowKey(), instanceData);
    }

    String getLastSetValueErrorString() {
        return GetLastSetValueErrorString(getWorkflowKey());
    }

    boolean isNeedsTextToSpeech() {
        return IsNeedsTextToSpeech(getWorkflowKey());
    }

    String getInstanceDataLocationDebugStr(long instanceData) {
        return GetInstanceDataLocationDebugStr(getWorkflowKey(), instanceData);
    }

    String getLastShareText() {
        return GetLastShareText(getWorkflowKey());
    }

    boolean isNewPageCreated() {
        return IsNewPageCreated(getWorkflowKey());
    }

    /**
     * Same native function as getClientLocationLabelToShowOnMapSecondary, called with true.
     */
    String getClientLocationLabelToShowOnMapPrimary() {
        return GetClientLocationLabelToShowOnMap(getWorkflowKey(), true);
    }

    String getLastShareTitle() {
        return GetLastShareTitle(getWorkflowKey());
    }

    boolean isOnAsyncProgressSubPage() {
        return IsOnAsyncProgressSubPage(getWorkflowKey());
    }

    String getClientLocationLabelToShowOnMapSecondary() {
        return GetClientLocationLabelToShowOnMap(getWorkflowKey(), false);
    }

    String getLastTelephoneNumber() {
        return GetLastTelephoneNumber(getWorkflowKey());
    }

    boolean isOrientationPortrait() {
        return IsOrientationPortrait(getWorkflowKey());
    }

    int getClientLocationZoomToShowOnMap() {
        return GetClientLocationZoomToShowOnMap(getWorkflowKey());
    }

    String getLastVideoCacheUrl() {
        return GetLastVideoCacheUrl(getWorkflowKey());
    }

    public boolean isPlaybackDataAvailable() {
        return IsPlaybackDataAvailable(getWorkflowKey());
    }

    /**
     * Audio event hooks take an int page argument, while the video hooks further down take a node
     * handle instead.
     */
    long[] onAudioCompleted(int page) {
        return OnAudioCompleted(getWorkflowKey(), page);
    }

    int getLastVideoPlayFrom() {
        return GetLastVideoPlayFrom(getWorkflowKey());
    }

    public boolean isPlaybackFinalVerificationRequired() {
        return IsPlaybackFinalVerificationRequired(getWorkflowKey());
    }

    long[] onAudioStarted(int page) {
        return OnAudioStarted(getWorkflowKey(), page);
    }

    int getLastVideoPlayTo() {
        return GetLastVideoPlayTo(getWorkflowKey());
    }

    public boolean isPlaybackModeScrollToControls() {
        return IsPlaybackModeScrollToControls(getWorkflowKey());
    }

    /**
     * Takes a table handle, unlike getNextPageCountViaSubmit, which asks with the key only.
     */
    int getNextPageCount(long tableInstanceData) {
        return GetNextPageCount(getWorkflowKey(), tableInstanceData);
    }

    int getLastVideoSeekTo() {
        return GetLastVideoSeekTo(getWorkflowKey());
    }

    public boolean isPlaybackModeStepping() {
        return IsPlaybackModeStepping(getWorkflowKey());
    }

    /**
     * Setters named setX mostly return the native boolean unchanged; none of the Java wrappers
     * react to a false result themselves.
     */
    boolean setFocusedPage(int pageCount) {
        return SetFocusedPage(getWorkflowKey(), pageCount);
    }

    String getLastVideoUrl() {
        return GetLastVideoUrl(getWorkflowKey());
    }

    boolean isReloadPageOnReshow() {
        return IsReloadPageOnReshow(getWorkflowKey());
    }

    boolean setMessageBoxResult(int pushedButton) {
        return SetMessageBoxResult(getWorkflowKey(), pushedButton);
    }

    double getLatitudePrimary() {
        return GetLatitude(getWorkflowKey(), true);
    }

    /**
     * Despite the is prefix, this returns an int, and the wrapper passes it on unconverted.
     */
    int isReloadPageOnTimer() {
        return IsReloadPageOnTimer(getWorkflowKey());
    }

    long getCurrentPageScrollTo() {
        return GetCurrentPageScrollTo(getWorkflowKey());
    }

    double getLatitudeSecondary() {
        return GetLatitude(getWorkflowKey(), false);
    }

    boolean isRunningSolutionWorkflowKey() {
        return IsRunningSolutionWorkflowKey(getWorkflowKey());
    }

    long[] getCurrentPageTablesToScroll() {
        return GetCurrentPageTablesToScroll(getWorkflowKey());
    }

    String getLoadingSubpageMessage() {
        return GetLoadingSubpageMessage(getWorkflowKey());
    }

    boolean isServerAccessModeNever() {
        return IsServerAccessModeNever(getWorkflowKey());
    }

    byte[] getImageToViewFullScreen() {
        return GetImageToViewFullScreen(getWorkflowKey());
    }

    String getLoadingToppageMessage() {
        return GetLoadingToppageMessage(getWorkflowKey());
    }

    boolean isShowErrorToEndUser() {
        return IsShowErrorToEndUser(getWorkflowKey());
    }

    /**
     * Returns the native string array; initialize instead merges parameters from AppSettings and
     * the caller, so this array plays no part there.
     */
    String[] getInputParametersFromDataManager() {
        return GetInputParametersFromDataManager(getWorkflowKey());
    }

    /**
     * Returns the native int array of style kinds without copying.
     */
    int[] getStyleKindsToSet(long controlInstanceData) {
        return GetStyleKindsToSet(getWorkflowKey(), controlInstanceData);
    }

    public void setPlaybackVideoRecordingResult(int result) {
        SetPlaybackVideoRecordingResult(getWorkflowKey(), result);
    }

    /**
     * The relativeTo handle is passed straight through; getDataTree calls this and hands the
     * result to TableInfo.parse.
     */
    long[] getTableInfosAbsoluteLayout(long relativeTo) {
        return GetTableInfosAbsoluteLayout(getWorkflowKey(), relativeTo);
    }

    long[] getTableInfosInvisibleAbsoluteLayout(long relativeTo) {
        return GetTableInfosInvisibleAbsoluteLayout(getWorkflowKey(), relativeTo);
    }

    long getTableToFillRestOfScreenAlways(long instanceData) {
        return GetTableToFillRestOfScreenAlways(getWorkflowKey(), instanceData);
    }

    long getTableToFillRestOfScreenMax(long instanceData) {
        return GetTableToFillRestOfScreenMax(getWorkflowKey(), instanceData);
    }

    int getTextSize(long instanceData) {
        return GetTextSize(getWorkflowKey(), instanceData);
    }

    long[] getTextSizeAutoFitControlsForTable(long tableInstanceData) {
        return GetTextSizeAutoFitControlsForTable(getWorkflowKey(), tableInstanceData);
    }

    long[] getTextSizeAutoFitGroups(long instanceData) {
        return GetTextSizeAutoFitGroups(getWorkflowKey(), instanceData);
    }

    int getTriggerAction(long controlInstanceData) {
        return GetTriggerAction(getWorkflowKey(), controlInstanceData);
    }

    boolean getValueBool(long controlInstanceData) {
        return GetValueBool(getWorkflowKey(), controlInstanceData);
    }

    long getValueLong(long controlInstanceData) {
        return GetValueLong(getWorkflowKey(), controlInstanceData);
    }

    /**
     * Wraps the native string array into a fresh list. A null array yields an empty list, so
     * callers get a list even when nothing is selected, and entries keep the native order.
     */
    ArrayList<CharSequence> getValueMultiSelectCombo(long controlInstanceData) {
        ArrayList<CharSequence> values = new ArrayList<>();
        String[] selected = GetValueMultiSelectCombo(getWorkflowKey(), controlInstanceData);
        if (selected != null) {
            // Collections.addAll appends each element in array order, including any null elements.
            Collections.addAll(values, selected);
        }
        return values;
    }

    String getValueRichTextHtml(long instanceData) {
        return GetValueRichTextHtml(getWorkflowKey(), instanceData);
    }

    /**
     * Shorter form of getValueText that passes false for getWithinXmlBase64.
     */
    String getValueText(long instanceData) {
        return GetValueText(getWorkflowKey(), instanceData, false);
    }

    /**
     * Same null-to-empty-list conversion as getValueMultiSelectCombo, applied to the visible combo
     * box entries.
     */
    ArrayList<CharSequence> getVisibleComboBoxEntryValues(long controlInstanceData) {
        ArrayList<CharSequence> values = new ArrayList<>();
        String[] entries = GetVisibleComboBoxEntryValues(getWorkflowKey(), controlInstanceData);
        if (entries != null) {
            Collections.addAll(values, entries);
        }
        return values;
    }

    String getVisibleKindName(long instanceData) {
        return GetVisibleKindName(getWorkflowKey(), instanceData);
    }

    boolean hasChartOrImage(long controlInstanceData) {
        return HasChartOrImage(getWorkflowKey(), controlInstanceData);
    }

    String getLastDefaultFileName() {
        return GetLastDefaultFileName(getWorkflowKey());
    }

    boolean isAppendRepeatingElementPlaceholder(long instanceData) {
        return IsAppendRepeatingElementPlaceholder(getWorkflowKey(), instanceData);
    }

    boolean isButtonImageTransparent(long instanceDataToCheck) {
        return IsButtonImageTransparent(getWorkflowKey(), instanceDataToCheck);
    }

    int getLastErrorId() {
        return GetLastErrorId(getWorkflowKey());
    }

    boolean isMustAskSetValueText(long instanceData) {
        return IsMustAskSetValueText(getWorkflowKey(), instanceData);
    }

    boolean isOnActiveInstanceRoot(long instanceData) {
        return IsOnActiveInstanceRoot(getWorkflowKey(), instanceData);
    }

    boolean isTextSizeAutoFitEllipsis(long instanceData) {
        return IsTextSizeAutoFitEllipsis(getWorkflowKey(), instanceData);
    }

    /**
     * Copies one design's metadata from index-based natives into the given design object, then
     * lets callingServer store its icon and directory-bound data. The index form takes no workflow
     * key, so the instance's key plays no part.
     */
    public void fillAvailableDesignInfo(int index, AppSettings.ServerConfig callingServer, AppSettings.AvailableDesignInfo design)
    {
        // The six fields are filled before saveFileImage and getFileDirectory run, so both see the
        // complete design object.
        design.description = GetAvailableDesignDescription(index);
        design.timeout = GetAvailableDesignClientTimeout(index);
        design.theme = GetAvailableDesignTheme(index);
        design.standVersion = GetAvailableStandaloneDesignFileVersion(index);
        design.testRuns = GetAvailableAutomatedTestCount(index);
        design.inputParameters = GetAvailableDesignInputParameters(index);
        // setImage receives the raw icon bytes from the native side; saveFileImage is called right
        // after it.
        design.setImage(GetAvailableDesignIcon(index));
        callingServer.saveFileImage(design);
        // Both natives receive the directory of the same design, computed twice by identical
        // calls; the reset check runs before the content is saved.
        CheckResetAvailableStandaloneDesignFilePersistentData(index, callingServer.getFileDirectory(design));
        SaveAvailableStandaloneDesignFileContent(index, callingServer.getFileDirectory(design));
    }

    long loadInstanceDataInfo(long instanceData) {
        return LoadInstanceDataInfo(getWorkflowKey(), instanceData);
    }

    public boolean saveRunningSolutionState(String xmlMessage, boolean discardAllInfo) {
        return SaveRunningSolutionState(getWorkflowKey(), xmlMessage, discardAllInfo);
    }

    long[] onVideoCompleted(long instanceData) {
        return OnVideoCompleted(getWorkflowKey(), instanceData);
    }

    long[] onVideoError(long instanceData, String error) {
        return OnVideoError(getWorkflowKey(), instanceData, error);
    }

    int getLastMessageBoxBackButton() {
        return GetLastMessageBoxBackButton(getWorkflowKey());
    }

    boolean saveFocusedInstanceDataInfo(long instanceData) {
        return SaveFocusedInstanceDataInfo(getWorkflowKey(), instanceData);
    }

    long saveInstanceDataInfoGetID(long controlInstanceData) {
        return SaveInstanceDataInfoGetID(getWorkflowKey(), controlInstanceData);
    }

    String getLastMessageBoxButtonText(int button) {
        return GetLastMessageBoxButtonText(getWorkflowKey(), button);
    }

    long[] updateTableWithNextRowGroupChunk(long tableInstanceData) {
        return UpdateTableWithNextRowGroupChunk(getWorkflowKey(), tableInstanceData);
    }

    int getNFCMessageSmartPosterRecordCount(int record) {
        return GetNFCMessageSmartPosterRecordCount(getWorkflowKey(), record);
    }

    long[] onDesignTableRowGroupSwipe(long rowGroupInstanceData, boolean isRightNotLeft) {
        return OnDesignTableRowGroupSwipe(getWorkflowKey(), rowGroupInstanceData, isRightNotLeft);
    }

    long getActiveInstanceRoot() {
        return GetActiveInstanceRoot(getWorkflowKey());
    }

    String getAndroidBeamFile() {
        return GetAndroidBeamFile(getWorkflowKey());
    }

    boolean getHasStyleVideoDetails(long controlInstanceData) {
        return GetHasStyleVideoDetails(getWorkflowKey(), controlInstanceData);
    }

    /**
     * Returns the native id of a control handle; saveInstanceDataInfoGetID returns a long from a
     * different native.
     */
    long getID(long controlInstanceData) {
        return GetID(getWorkflowKey(), controlInstanceData);
    }

    String getClientLocationAddressToShowOnMapPrimary() {
        return GetClientLocationAddressToShowOnMap(getWorkflowKey(), true);
    }

    String getClientLocationAddressToShowOnMapSecondary() {
        return GetClientLocationAddressToShowOnMap(getWorkflowKey(), false);
    }

    int getKind(long controlInstanceData) {
        return GetKind(getWorkflowKey(), controlInstanceData);
    }

    String getKindName(long instanceData) {
        return GetKindName(getWorkflowKey(), instanceData);
    }

    int getLabelLinkDetection(long instanceData) {
        return GetLabelLinkDetection(getWorkflowKey(), instanceData);
    }

    String getClosingSubpageMessage() {
        return GetClosingSubpageMessage(getWorkflowKey());
    }

    int getCurrentMainPageCount() {
        return GetCurrentMainPageCount(getWorkflowKey());
    }

    int getCurrentPageCount() {
        return GetCurrentPageCount(getWorkflowKey());
    }

    boolean getCurrentPageHideKeyboard() {
        return GetCurrentPageHideKeyboard(getWorkflowKey());
    }

    long getCurrentPageInstanceData() {
        return GetCurrentPageInstanceData(getWorkflowKey());
    }

    long getParentTableCreatedRowGroupFrom(long controlInstanceData) {
        return GetParentTableCreatedRowGroupFrom(getWorkflowKey(), controlInstanceData);
    }

    long getParentTopLevelTableInstanceData(long instanceData) {
        return GetParentTopLevelTableInstanceData(getWorkflowKey(), instanceData);
    }

    long[] getScrollToControls(long instanceData) {
        return GetScrollToControls(getWorkflowKey(), instanceData);
    }

    public void setPlaybackUserChosenFileResult(int result) {
        SetPlaybackUserChosenFileResult(getWorkflowKey(), result);
    }

    public void setPlaybackUserChosenTimeResult(int result) {
        SetPlaybackUserChosenTimeResult(getWorkflowKey(), result);
    }

    /**
     * Hands this API and the flat long array from getTableInfosAbsoluteLayout to TableInfo.parse.
     * instanceData becomes the relativeTo argument.
     */
    TableInfo getDataTree(long instanceData) {
        return TableInfo.parse(this, getTableInfosAbsoluteLayout(instanceData));
    }

    long[] onAudioError(int page, String error) {
        return OnAudioError(getWorkflowKey(), page, error);
    }

    boolean setChosenFilePath(String localFilePath, boolean givenByOtherActivity) {
        return SetChosenFilePath(getWorkflowKey(), localFilePath, givenByOtherActivity);
    }

    boolean setContactChapterLabelField(int field, int label) {
        return SetContactChapterLabelField(getWorkflowKey(), field, label);
    }

    long getDesignData(long instanceData) {
        return GetDesignData(getWorkflowKey(), instanceData);
    }

    int getDesignDataKind(long instanceData) {
        return GetDesignDataKind(getWorkflowKey(), instanceData);
    }

    long[] setValueBool(long instanceData, boolean switchedOn) {
        return SetValueBool(getWorkflowKey(), instanceData, switchedOn);
    }

    public int getPlaybackStepGeoMapMarkerClicked(int step) {
        return GetPlaybackStepGeoMapMarkerClicked(getWorkflowKey(), step);
    }

    public byte[] getPlaybackStepImage(int step) {
        return GetPlaybackStepImage(getWorkflowKey(), step);
    }

    public long getPlaybackStepInstanceData(int step) {
        return GetPlaybackStepInstanceData(getWorkflowKey(), step);
    }

    public long getPlaybackStepLong(int step) {
        return GetPlaybackStepLong(getWorkflowKey(), step);
    }

    public String getPlaybackStepText(int step) {
        return GetPlaybackStepText(getWorkflowKey(), step);
    }

    public String[] getPlaybackStepTextArray(int step) {
        return GetPlaybackStepTextArray(getWorkflowKey(), step);
    }

    public int getPlaybackStepType(int step) {
        return GetPlaybackStepType(getWorkflowKey(), step);
    }

    public boolean isPlaybackStepAvailable(int step) {
        return IsPlaybackStepAvailable(getWorkflowKey(), step);
    }

    int getLineStyle(long controlInstanceData) {
        return GetLineStyle(getWorkflowKey(), controlInstanceData);
    }

    /**
     * getLabel and getItemLabel further down both resolve through this method.
     */
    String getName(long controlInstanceData)
    {
        return GetName(getWorkflowKey(), controlInstanceData);
    }

    public void reportPlaybackExecuting(int stepIndex) {
        ReportPlaybackExecuting(getWorkflowKey(), stepIndex);
    }

    long getParent(long controlInstanceData) {
        return GetParent(getWorkflowKey(), controlInstanceData);
    }

    long getParentRowGroupNumber(long controlInstanceData) {
        return GetParentRowGroupNumber(getWorkflowKey(), controlInstanceData);
    }

    public void setPlaybackChooseImageResult(int result) {
        SetPlaybackChooseImageResult(getWorkflowKey(), result);
    }

    public void setPlaybackScannedBarcode(int result) {
        SetPlaybackScannedBarcode(getWorkflowKey(), result);
    }

    public void setPlaybackUserChosenDateResult(int result) {
        SetPlaybackUserChosenDateResult(getWorkflowKey(), result);
    }

    int getNFCMessageTypeNameFormat(int message, int record) {
        return GetNFCMessageTypeNameFormat(getWorkflowKey(), message, record);
    }

    boolean setContactChapterStringField(int field, String str) {
        return SetContactChapterStringField(getWorkflowKey(), field, str);
    }

    boolean setCalendarReadWriteComplete(boolean write) {
        return SetCalendarReadWriteComplete(getWorkflowKey(), write);
    }

    long[] onDesignControlButtonPressed(long instanceData, boolean isLongClick) {
        return OnDesignControlButtonPressed(getWorkflowKey(), instanceData, isLongClick);
    }

    public long getPlaybackDelayBeforeStep(int step) {
        return GetPlaybackDelayBeforeStep(getWorkflowKey(), step);
    }

    public boolean getPlaybackStepButtonClickIsLong(int step) {
        return GetPlaybackStepButtonClickIsLong(getWorkflowKey(), step);
    }

    String getNFCMessageRecordStringField(int message, int record, int field) {
        return GetNFCMessageRecordStringField(getWorkflowKey(), message, record, field);
    }

    String[] getCalendarStringArrayField(int field) {
        return GetCalendarStringArrayField(getWorkflowKey(), field);
    }

    boolean savePersistentSettings(boolean keepInstanceData) {
        return SavePersistentSettings(getWorkflowKey(), keepInstanceData);
    }

    long[] onAudioRecordingError(String error) {
        return OnAudioRecordingError(getWorkflowKey(), error);
    }

    boolean isKindOf(long instanceData, int kind) {
        return IsKindOf(getWorkflowKey(), instanceData, kind);
    }

    String[] saveLastAttachmentsGetUris(String target) {
        return SaveLastAttachmentsGetUris(getWorkflowKey(), target);
    }

    /**
     * Asks the messaging library for a push token and passes it to the native side. The early
     * return applies only when the app instance exists and push notifications are off.
     */
    void ensureFirebaseToken() {
        // Short-circuit keeps isReceivePushNotifications from being read on a null instance in
        // this condition.
        if (MobileTogetherAppBase.GetInstance() != null
                && !MobileTogetherAppBase.GetInstance().GetIsReceivePushNotifications()) {
            return;
        }
        // Any exception thrown while requesting the token is printed and swallowed, so callers
        // such as initialize continue either way.
        try {
            // Checked a second time here, so the request is made only when the app reports push
            // notifications on.
            if (MobileTogetherAppBase.GetInstance().GetIsReceivePushNotifications()) {
                // getToken() is asynchronous. The listener runs later, so the token may not have
                // reached the native side when this method or the initialize that called it
                // returns.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure, only a log line is written and SetPushNotificationToken is
                        // not called, so any token set earlier stays in place.
                        if (!task.isSuccessful()) {
                            Log.e("EnsureFirebaseToken", "Fetching FCM registration token failed");
                            return;
                        }
                        String token = task.getResult();
                        // This native takes no workflow key, so one token is set for the whole
                        // native library rather than for this workflow.
                        SetPushNotificationToken(token);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getAcknowledgePurchaseToken() {
        return GetAcknowledgePurchaseToken(getWorkflowKey());
    }

    boolean setNFCMessageByteArrayField(int field, byte[] content) {
        return SetNFCMessageByteArrayField(getWorkflowKey(), field, content);
    }

    boolean addEvent(String id) {
        return AddEvent(getWorkflowKey(), id);
    }

    String getLastDataToOpen(String mimeType) {
        return GetLastDataToOpen(getWorkflowKey(), mimeType);
    }

    boolean setChosenTime(int hour, int minute) {
        return SetChosenTime(getWorkflowKey(), hour, minute);
    }

    boolean isDesignRowGroupSwipeableOrDraggable(long tableInstanceData, boolean draggable) {
        return IsDesignRowGroupSwipeableOrDraggable(getWorkflowKey(), tableInstanceData, draggable);
    }

    long[] onGeoMapMarkerClicked(long instanceData, int marker) {
        return OnGeoMapMarkerClicked(getWorkflowKey(), instanceData, marker);
    }

    boolean addContact(String id) {
        return AddContact(getWorkflowKey(), id);
    }

    boolean addEventReminder() {
        return AddEventReminder(getWorkflowKey());
    }

    boolean setRecordedVideo(String path, boolean onlyOnSave) {
        return SetRecordedVideo(getWorkflowKey(), path, onlyOnSave);
    }

    byte[] getChartOrImage(long instanceData) {
        return GetChartOrImage(getWorkflowKey(), instanceData);
    }

    String getChartOrImageHash(long instanceData) {
        return GetChartOrImageHash(getWorkflowKey(), instanceData);
    }

    long[] closeSubpage() {
        return CloseSubpage(getWorkflowKey());
    }

    int getCalendarIntField(int field) {
        return GetCalendarIntField(getWorkflowKey(), field);
    }

    /**
     * Passes portrait and the ten dimension values in the given order; the wrapper neither checks
     * nor reorders them.
     */
    int setOrientationRemotePageCount(boolean portrait, int dimension1, int dimension2, int dimension3, int dimension4,
            int dimension5, int dimension6, int dimension7, int dimension8, int dimension9, int dimension10) {
        return SetOrientationRemotePageCount(getWorkflowKey(), portrait, dimension1, dimension2, dimension3, dimension4,
                dimension5, dimension6, dimension7, dimension8, dimension9, dimension10);
    }

    boolean setNFCMessageStringField(int field, String str) {
        return SetNFCMessageStringField(getWorkflowKey(), field, str);
    }

    boolean getStyleValueBool(long controlInstanceData, int kind) {
        return GetStyleValueBool(getWorkflowKey(), controlInstanceData, kind);
    }

    boolean clearPushNotifications() {
        return ClearPushNotifications(getWorkflowKey());
    }

    long[] getChildren(long controlInstanceData) {
        return GetChildren(getWorkflowKey(), controlInstanceData);
    }

    boolean addEventAttendee() {
        return AddEventAttendee(getWorkflowKey());
    }

    long[] onBackButtonPressed(boolean offerMessageBoxAlso) {
        return OnBackButtonPressed(getWorkflowKey(), offerMessageBoxAlso);
    }

    String getCalendarStringField(int field) {
        return GetCalendarStringField(getWorkflowKey(), field);
    }

    String getValueText(long instanceData, boolean getWithinXmlBase64) {
        return GetValueText(getWorkflowKey(), instanceData, getWithinXmlBase64);
    }

    boolean isRowGroupSwipeable(long instanceData, boolean swipeRightNotLeft) {
        return IsRowGroupSwipeable(getWorkflowKey(), instanceData, swipeRightNotLeft);
    }

    /**
     * Same eleven-argument pattern as setOrientationRemotePageCount, but the native returns a long
     * handle instead of an int.
     */
    long setIsSubPageOrientationPortraitInstanceData(boolean portrait, int dimension1, int dimension2, int dimension3,
            int dimension4, int dimension5, int dimension6, int dimension7, int dimension8, int dimension9, int dimension10) {
        return SetIsSubPageOrientationPortraitInstanceData(getWorkflowKey(), portrait, dimension1, dimension2, dimension3,
                dimension4, dimension5, dimension6, dimension7, dimension8, dimension9, dimension10);
    }

    long[] onDesignTableRowGroupDragAndDrop(long rowGroupInstanceData, long targetRowGroupInstanceData) {
        return OnDesignTableRowGroupDragAndDrop(getWorkflowKey(), rowGroupInstanceData, targetRowGroupInstanceData);
    }

    boolean saveInstanceDataInfo(long diffgInstanceData, long controlInstanceData) {
        return SaveInstanceDataInfo(getWorkflowKey(), diffgInstanceData, controlInstanceData);
    }

    long[] setValueLong(long instanceData, long value) {
        return SetValueLong(getWorkflowKey(), instanceData, value);
    }

    boolean setRecordFocusedTabSwitch(boolean on) {
        return SetRecordFocusedTabSwitch(getWorkflowKey(), on);
    }

    boolean isRowGroupDraggable(long tableInstanceData, long relativeRowGroup) {
        return IsRowGroupDraggable(getWorkflowKey(), tableInstanceData, relativeRowGroup);
    }

    long getFirstChildOfDesignDataKind(long instanceData, int kind) {
        return GetFirstChildOfDesignDataKind(getWorkflowKey(), instanceData, kind);
    }

    /**
     * Same argument list as setOrientationRemotePageCount; here the native returns a boolean.
     */
    boolean trySetOrientationLocally(boolean portrait, int dimension1, int dimension2, int dimension3, int dimension4,
            int dimension5, int dimension6, int dimension7, int dimension8, int dimension9, int dimension10) {
        return TrySetOrientationLocally(getWorkflowKey(), portrait, dimension1, dimension2, dimension3, dimension4,
                dimension5, dimension6, dimension7, dimension8, dimension9, dimension10);
    }

    boolean setAuthenticated(boolean authenticated) {
        return SetAuthenticated(getWorkflowKey(), authenticated);
    }

    boolean deleteFinally(long instanceData) {
        return DeleteFinally(getWorkflowKey(), instanceData);
    }

    /**
     * In/out array form. The Rect overload further down fills it with left, top, right and bottom
     * at indexes 0 to 3 and reads the same indexes back after a true return.
     */
    boolean getPaddingRect(long controlInstanceData, int[] paddingRect) {
        return GetPaddingRect(getWorkflowKey(), controlInstanceData, paddingRect);
    }

    boolean getTopLevelControlMargin(long controlInstanceData, int[] margin) {
        return GetTopLevelControlMargin(getWorkflowKey(), controlInstanceData, margin);
    }

    boolean setActiveInstanceRoot(int index, int pageCount) {
        return SetActiveInstanceRoot(getWorkflowKey(), index, pageCount);
    }

    String getLabelLinkUrl(int link) {
        return GetLabelLinkUrl(getWorkflowKey(), link);
    }

    /**
     * Unlike the per-workflow wrappers, this passes no key. The third argument comes from
     * isAppCustomizedNotCloud, which is false whenever the app instance is missing.
     */
    boolean ensureApiInitialized(String specialParameters, boolean useInMemoryBuffers) {
        return EnsureApiInitialized(specialParameters, useInMemoryBuffers, isAppCustomizedNotCloud());
    }

    long findTopmostParentOfDesignDataKind(long instanceData, int kind) {
        return FindTopmostParentOfDesignDataKind(getWorkflowKey(), instanceData, kind);
    }

    long getInitialControlWidthOrHeight(long controlInstanceData, boolean isWidth) {
        return GetInitialControlWidthOrHeight(getWorkflowKey(), controlInstanceData, isWidth);
    }

    int getSwipeIcon(long instanceData, boolean swipeRightNotLeft) {
        return GetSwipeIcon(getWorkflowKey(), instanceData, swipeRightNotLeft);
    }

    void webSocketReceivedMessage(int callID, String message)
    {
        WebSocketReceivedMessage(getWorkflowKey(), callID, message);
    }

    boolean setControlColors(int[] controlColors, int theme, int defaultTheme, float xDpi, float yDpi) {
        return SetControlColors(getWorkflowKey(), controlColors, theme, defaultTheme, xDpi, yDpi);
    }

    /**
     * The heights array is an out-parameter that the caller allocates; the wrapper passes it on
     * untouched.
     */
    long getControlHeight(long controlInstanceData, long[] heights) {
        return GetControlHeight(getWorkflowKey(), controlInstanceData, heights);
    }

    /**
     * ymd is an output array the caller provides; the wrapper neither allocates nor checks it.
     */
    String getValueDate(long instanceData, long[] ymd) {
        return GetValueDate(getWorkflowKey(), instanceData, ymd);
    }

    String getHasStyleValueText(long controlInstanceData, int kind) {
        return GetHasStyleValueText(getWorkflowKey(), controlInstanceData, kind);
    }

    public boolean setExternalInfoToSerialize(long instanceData, String key, String str) {
        return SetExternalInfoToSerialize(getWorkflowKey(), instanceData, key, str);
    }

    boolean maySetValueText(long controlInstanceData, String str)
    {
        return MaySetValueText(getWorkflowKey(), controlInstanceData, str);
    }

    long[] deleteRepeatingElement(long instanceData) {
        return DeleteRepeatingElement(getWorkflowKey(), instanceData);
    }

    /**
     * hms is an int array here, while getValueDate uses a long array.
     */
    String getValueTime(long instanceData, int[] hms) {
        return GetValueTime(getWorkflowKey(), instanceData, hms);
    }

    public String getExternalInfoToSerialize(long instanceData, String key) {
        return GetExternalInfoToSerialize(getWorkflowKey(), instanceData, key);
    }

    long[] setValueText(long instanceData, String value, boolean useNumeric) {
        return SetValueText(getWorkflowKey(), instanceData, value, useNumeric);
    }

    public boolean recordPlaybackError(int step, int error) {
        return RecordPlaybackError(getWorkflowKey(), step, error);
    }

    int getButtonImage(long controlInstanceData) {
        return GetButtonImage(getWorkflowKey(), controlInstanceData);
    }

    boolean setChosenFileContent(byte[] content, String fileName, int status) {
        return SetChosenFileContent(getWorkflowKey(), content, fileName, status);
    }

    boolean getHasAnyControlAction(long controlInstanceData, boolean isFocusAction) {
        return GetHasAnyControlAction(getWorkflowKey(), controlInstanceData, isFocusAction);
    }

    void setQueryPurchasesResponse(int responseCode, String errorMessage, String[] purchases) {
        SetQueryPurchasesResponse(getWorkflowKey(), responseCode, errorMessage, purchases);
    }

    boolean setChosenImage(byte[] image, boolean onlyOnSave) {
        return SetChosenImage(getWorkflowKey(), image, onlyOnSave);
    }

    int getLabelLinkBeginOrEnd(int link, boolean begin) {
        return GetLabelLinkBeginOrEnd(getWorkflowKey(), link, begin);
    }

    long[] setImageValue(byte[] content, long instanceData) {
        return SetImageValue(getWorkflowKey(), content, instanceData);
    }

    public void setWorkflowCredentials(String userName, String password) {
        SetWorkflowCredentials(getWorkflowKey(), userName, password);
    }

    boolean setScannedBarcode(String barcode, int format, String formatName, boolean cancelled) {
        return SetScannedBarcode(getWorkflowKey(), barcode, format, formatName, cancelled);
    }

    long[] getAsyncInstanceDataChanges(boolean detailedDiscardResult) {
        return GetAsyncInstanceDataChanges(getWorkflowKey(), detailedDiscardResult);
    }

    boolean setChosenDate(long year, long month, long day) {
        return SetChosenDate(getWorkflowKey(), year, month, day);
    }

    /**
     * The time array is filled by the native call; this public wrapper has no return value.
     */
    public void getPlaybackStepTime(int step, int[] time) {
        GetPlaybackStepTime(getWorkflowKey(), step, time);
    }

    /**
     * Four parallel arrays: the int field ids line up with the Object values, and the marker
     * arrays work the same way. The wrapper passes them through without checking their lengths.
     */
    boolean setClientLocation(int[] intFields, Object[] values, int[] markerIntFields, Object[] markerValues) {
        return SetClientLocation(getWorkflowKey(), intFields, values, markerIntFields, markerValues);
    }

    public void stopPlayback(boolean back, boolean minimized) {
        StopPlayback(getWorkflowKey(), back, minimized);
    }

    boolean getHasGeoMapViewport(long controlInstanceData, double[] viewport) {
        return GetHasGeoMapViewport(getWorkflowKey(), controlInstanceData, viewport);
    }

    public void setQueryAvailableProductsResponse(int responseCode, String errorMessage, String[] details) {
        SetQueryAvailableProductsResponse(getWorkflowKey(), responseCode, errorMessage, details);
    }

    int getNFCMessageRecordTypeDefinition(int message, int record) {
        return GetNFCMessageRecordTypeDefinition(getWorkflowKey(), message, record);
    }

    /**
     * Same pattern as getDataTree, with TableSizeInfos.parse and the four-argument cell layout
     * query.
     */
    TableSizeInfos getInstanceDataTree(long instanceData, long fromTableTemplate, long outermostToCount, long[] instanceDataChanges) {
        return TableSizeInfos.parse(this, getTableCellContentsAbsoluteLayout(instanceData, fromTableTemplate, outermostToCount, instanceDataChanges));
    }

    byte[] getNFCMessageRecordByteArrayField(int message, int record, int field) {
        return GetNFCMessageRecordByteArrayField(getWorkflowKey(), message, record, field);
    }

    boolean setNFCRecordStringField(int spRecord, int record, int field, String str) {
        return SetNFCRecordStringField(getWorkflowKey(), spRecord, record, field, str);
    }

    boolean setNFCRecordByteArrayField(int spRecord, int record, int field, byte[] content) {
        return SetNFCRecordByteArrayField(getWorkflowKey(), spRecord, record, field, content);
    }

    boolean addContactChapter(int chapter) {
        return AddContactChapter(getWorkflowKey(), chapter);
    }

    boolean setContactChapterByteArrayField(int field, byte[] content) {
        return SetContactChapterByteArrayField(getWorkflowKey(), field, content);
    }

    boolean addCalendar(String id) {
        return AddCalendar(getWorkflowKey(), id);
    }

    boolean addCalendarStringField(int field, String str) {
        return AddCalendarStringField(getWorkflowKey(), field, str);
    }

    /**
     * Same eleven-argument pattern as trySetOrientationLocally, sent to SetChangedCanvas.
     */
    boolean setChangedCanvas(boolean portrait, int dimension1, int dimension2, int dimension3, int dimension4,
            int dimension5, int dimension6, int dimension7, int dimension8, int dimension9, int dimension10) {
        return SetChangedCanvas(getWorkflowKey(), portrait, dimension1, dimension2, dimension3, dimension4, dimension5,
                dimension6, dimension7, dimension8, dimension9, dimension10);
    }

    int getFirstPageCount(int newPageCount, boolean asInitial) {
        return GetFirstPageCount(getWorkflowKey(), newPageCount, asInitial);
    }

    int getSubpageAsModalDialogWidthOrHeight(boolean isWidth, boolean inchesNotPixels) {
        return GetSubpageAsModalDialogWidthOrHeight(getWorkflowKey(), isWidth, inchesNotPixels);
    }

    int clearInstanceDataChanges(boolean clearCaches) {
        return ClearInstanceDataChanges(getWorkflowKey(), clearCaches);
    }

    long findAncestorOrSelfOfDesignDataKind(long instanceData, int kind) {
        return FindAncestorOrSelfOfDesignDataKind(getWorkflowKey(), instanceData, kind);
    }

    /**
     * rect is filled in place by the native; the boolean tells whether it was filled.
     */
    boolean calcCellContentRect(long outermostCellInstanceData, int[] rect) {
        return CalcCellContentRect(getWorkflowKey(), outermostCellInstanceData, rect);
    }

    long[] getTableCellContentsAbsoluteLayout(long instanceData, long fromTableTemplate, long outermostToCount, long[] instanceDataChanges) {
        return GetTableCellContentsAbsoluteLayout(getWorkflowKey(), instanceData, fromTableTemplate, outermostToCount, instanceDataChanges);
    }

    /**
     * The one-element arrays in these getHasStyle methods carry the value out, and the boolean
     * says whether the style is set. getColumnSpan shows the pattern with a long[1].
     */
    boolean getHasStyleValueBool(long controlInstanceData, int kind, boolean[] value) {
        return GetHasStyleValueBool(getWorkflowKey(), controlInstanceData, kind, value);
    }

    boolean getHasStyleValueLong(long controlInstanceData, int kind, long[] value) {
        return GetHasStyleValueLong(getWorkflowKey(), controlInstanceData, kind, value);
    }

    boolean getHasStyleValueColor(long controlInstanceData, int kind, int[] color) {
        return GetHasStyleValueColor(getWorkflowKey(), controlInstanceData, kind, color);
    }

    long getControlWidthOrHeight(long controlInstanceData, boolean isWidth) {
        return GetControlWidthOrHeight(getWorkflowKey(), controlInstanceData, isWidth);
    }

    long[] setValueDate(long instanceData, long year, long month, long day) {
        return SetValueDate(getWorkflowKey(), instanceData, year, month, day);
    }

    long[] setValueTime(long instanceData, int hour, int minute) {
        return SetValueTime(getWorkflowKey(), instanceData, hour, minute);
    }

    long[] setValueMultiSelectCombo(long instanceData, String[] values) {
        return SetValueMultiSelectCombo(getWorkflowKey(), instanceData, values);
    }

    /**
     * newInstanceData is passed as given; any filling of it happens on the native side.
     */
    long[] appendRepeatingElement(long instanceData, long[] newInstanceData) {
        return AppendRepeatingElement(getWorkflowKey(), instanceData, newInstanceData);
    }

    long getElementToFocusAfterDeleteRepeating(long instanceData, long deletedInstanceData) {
        return GetElementToFocusAfterDeleteRepeating(getWorkflowKey(), instanceData, deletedInstanceData);
    }

    /**
     * The chart control handles are forwarded as one array and the native long array comes back
     * unchanged.
     */
    long[] updateChartsOrImages(long[] chartControls) {
        return UpdateChartsOrImages(getWorkflowKey(), chartControls);
    }

    boolean addPushNotification(String key, String str) {
        return AddPushNotification(getWorkflowKey(), key, str);
    }

    int getLabelLinkCount(long instanceData, String text, boolean parseText) {
        return GetLabelLinkCount(getWorkflowKey(), instanceData, text, parseText);
    }

    public void getPlaybackStepDate(int step, int[] date) {
        GetPlaybackStepDate(getWorkflowKey(), step, date);
    }

    public void abortPlayback() {
        AbortPlayback(getWorkflowKey());
    }

    public long[] onPurchaseUpdated(int responseCode, String errorMessage, String[] purchases) {
        return OnPurchaseUpdated(getWorkflowKey(), responseCode, errorMessage, purchases);
    }

    public void setAcknowledgePurchaseResponse(int responseCode, String errorMessage, String purchaseToken) {
        SetAcknowledgePurchaseResponse(getWorkflowKey(), responseCode, errorMessage, purchaseToken);
    }

    /**
     * Replaces the workflow's push notification entries with the given map. Clearing first ensures
     * entries from an earlier call do not survive, and a null map simply leaves the list empty.
     */
    void applyExternalInfo(HashMap<String, String> pushNotificationInfoSet)
    {
        // Runs even for a null map, so a null argument means clear all, not keep existing.
        clearPushNotifications();
        if (pushNotificationInfoSet != null)
        {
            for (String key : pushNotificationInfoSet.keySet())
            {
                // Each key and value pair is added separately, in HashMap iteration order, which
                // is unspecified. Return values of both natives are ignored.
                addPushNotification(key, pushNotificationInfoSet.get(key));
            }
        }
    }

    /**
     * Converts through the shared static rectScratch array: copies the Rect in, lets the native
     * adjust it, and returns a new Rect. The input Rect is never modified, and the scratch
     * contents stay valid only until the next call.
     */
    Rect getPaddingRect(long controlInstanceData, Rect rect) {
        // Every call from any instance writes into this same four-element array.
        int[] paddingRect = MobileTogetherCoreAPI.rectScratch;
        paddingRect[0] = rect.left;
        paddingRect[1] = rect.top;
        paddingRect[2] = rect.right;
        paddingRect[3] = rect.bottom;
        // Resolves to the int[] overload, which forwards to GetPaddingRect with this workflow's
        // key.
        if (getPaddingRect(controlInstanceData, paddingRect)) {
            // A new Rect is built from the adjusted values, for example left 4, top 8, right 4,
            // bottom 8 if the native wrote those.
            return new Rect(paddingRect[0], paddingRect[1], paddingRect[2], paddingRect[3]);
        }
        // On a false result the caller gets new Rect(), whose sides are all 0, not its input
        // rectangle.
        return new Rect();
    }

    // Both arrays hold name/value pairs; names of the first array that are missing
    // in the second one are appended to it together with their values.
    String[] mergeInputParameters(String[] defaults, String[] given) {
        // The merge runs only when both arrays are non-null and non-empty. Names sit at even
        // indexes and values at the following odd index; only names are compared, ignoring case.
        if (defaults != null && defaults.length > 0 && given != null && given.length > 0) {
            ArrayList<String> missing = new ArrayList<>();
            // k is the write position into the tail of merged and starts at 0.
            int k = 0;
            for (int i = 0; i < defaults.length; i += 2) {
                boolean found = false;
                int j = 0;
                // Scans given's names at indexes 0, 2, 4 and so on, stopping at the first
                // case-insensitive match. For example, defaults {a,1,b,2} and given {A,9} finds a
                // but not b.
                for (; !found && j < given.length; found = defaults[i].equalsIgnoreCase(given[j]), j += 2) {}
                if (!found) {
                    // Name and value are copied together, so missing grows by two per absent name.
                    missing.add(defaults[i]);
                    missing.add(defaults[i + 1]);
                }
            }
            if (!missing.isEmpty()) {
                // Continuing the example, merged has 2 + 2 = 4 slots: {A,9,b,2}. given's entries
                // keep their values and come first, and absent defaults follow in their original
                // order.
                String[] merged = new String[given.length + missing.size()];
                for (int i = 0; i < given.length; i++) {
                    merged[i] = given[i];
                }
                for (; k < missing.size(); k++) {
                    merged[given.length + k] = missing.get(k);
                }
                return merged;
            }
            // Every default name was already present, so given is returned itself, not a copy.
            return given;
        }
        // Fallback when either side is null or empty. A non-null given wins even if it is empty,
        // so defaults {a,1} with given {} returns the empty array, and only a null given yields
        // defaults.
        return given != null ? given : defaults;
    }

    /**
     * Starts a workflow for filePath on the current server and adopts the resulting key. On
     * success it also installs the push notification entries; on failure it returns false and
     * leaves workflowKey as it was.
     */
    boolean initialize(MobileTogetherActivityBase activity, String filePath, HashMap<String, String> pushNotificationInfoSet,
            boolean ignoreDesignIndex, String[] inputParameters, MobileTogetherActivityBase.DisplayMetricsHelper displayInfo) {
        // Starts the asynchronous token fetch before Initialize; see ensureFirebaseToken for why
        // the token may arrive later.
        ensureFirebaseToken();
        // Decimal and grouping separators come from the default-locale number format and are
        // passed to Initialize as chars.
        DecimalFormatSymbols decimalFormatSymbols = ((DecimalFormat) NumberFormat.getInstance())
                .getDecimalFormatSymbols();
        // One-element out array preset to -1; it is read only after Initialize returns true.
        long[] newWorkflowKey = {-1L};
        AppSettings settings = MobileTogetherActivityBase.getSettings();
        AppSettings.ServerConfig server = settings.getCurrentServer();
        MobileTogetherAppBase app = MobileTogetherAppBase.GetInstance();
        String workflowHashKey = app.GetWorkflowHashKey();
        String appName = app.GetName();
        long appVersion = app.GetVersion();
        AppSettings.AvailableDesignInfo design = server.findFile(filePath);
        // -1 is sent as the design index when ignoreDesignIndex is set; otherwise the server looks
        // the index up by path.
        int designIndex = !ignoreDesignIndex ? server.getDesignIndex(filePath) : -1;
        int theme = activity.GetRGBValuesTheme(design);
        // design can be null when the server has no entry for filePath; then the design's input
        // parameters are null too.
        String[] designInputParameters = design != null ? design.inputParameters : null;
        // Leading false is separateInstance. The caller's inputParameters act as defaults merged
        // into the design's list. The cloud key is sent only for cloud apps, with an empty string
        // otherwise. The four layout width and height pairs map to getCanvasXWidth and
        // getCanvasYHeight called with (false,true), (true,true), (false,false) and (true,false).
        if (Initialize(false, server.getFileDirectory(design), mergeInputParameters(inputParameters, designInputParameters),
                MobileTogetherAppBase.GetInstance().IsCloudApp(),
                MobileTogetherAppBase.GetInstance().IsCloudApp() ? server.cloudKey : "", server.name, server.address,
                server.getOpaqueToken(), server.embedded, server.port, server.useSsl, designIndex,
                server.getMaxStandVersion(), filePath, server.getFullLoginName(), server.password, server.savePassword,
                workflowHashKey, appName, appVersion, settings.getMobileId(), AppSettings.getAndroidVersion(),
                AppSettings.getDeviceModel(), MobileTogetherActivityBase.s_m_sClientVersion,
                decimalFormatSymbols.getDecimalSeparator(), decimalFormatSymbols.getGroupingSeparator(),
                MobileTogetherActivityBase.getLanguage(), displayInfo.getScreenWidth(), displayInfo.getScreenHeight(),
                displayInfo.getCanvasWidth(), displayInfo.getCanvasHeight(), displayInfo.getCanvasXWidth(false, true),
                displayInfo.getCanvasYHeight(false, true), displayInfo.getCanvasXWidth(true, true), displayInfo.getCanvasYHeight(true, true),
                displayInfo.getCanvasXWidth(false, false), displayInfo.getCanvasYHeight(false, false), displayInfo.getCanvasXWidth(true, false),
                displayInfo.getCanvasYHeight(true, false), displayInfo.xDpi, displayInfo.yDpi, displayInfo.isPortrait,
                activity.GetDeviceCapabilities(), activity.GetRGBValuesOfControls(theme), theme,
                activity.GetAppDefaultTheme(), displayInfo.canvasDpi, displayInfo.filesDpi, newWorkflowKey)) {
            // The field changes only here, so later wrapper calls on this instance address the new
            // workflow.
            workflowKey = newWorkflowKey[0];
            MobileTogetherActivityBase.LogI("MobileTogetherCoreAPI",
                    "Initialized with WorkflowKey=" + String.valueOf(workflowKey));
            // Runs after the key is stored, so the push entries go to the newly created workflow
            // rather than the constructor's key.
            applyExternalInfo(pushNotificationInfoSet);
            return true;
        }
        return false;
    }

    /**
     * Variant for a separate instance. It passes true for separateInstance and null input
     * parameters, and writes the new key to workflowKeyOut[0] instead of this instance's field. It
     * does not install push notification entries.
     */
    public boolean initialize(MobileTogetherActivityBase activity, AppSettings.ServerConfig server, String filePath,
            MobileTogetherActivityBase.DisplayMetricsHelper displayInfo, long[] workflowKeyOut) {
        ensureFirebaseToken();
        DecimalFormatSymbols decimalFormatSymbols = ((DecimalFormat) NumberFormat.getInstance())
                .getDecimalFormatSymbols();
        long[] newWorkflowKey = {-1L};
        AppSettings settings = MobileTogetherActivityBase.getSettings();
        MobileTogetherAppBase app = MobileTogetherAppBase.GetInstance();
        String workflowHashKey = app.GetWorkflowHashKey();
        String appName = app.GetName();
        long appVersion = app.GetVersion();
        AppSettings.AvailableDesignInfo design = server.findFile(filePath);
        int theme = activity.GetRGBValuesTheme(design);
        // Same argument layout as the first overload, except the design index is always looked up
        // here, with no ignore option.
        if (Initialize(true, server.getFileDirectory(design), null, MobileTogetherAppBase.GetInstance().IsCloudApp(),
                MobileTogetherAppBase.GetInstance().IsCloudApp() ? server.cloudKey : "", server.name, server.address,
                server.getOpaqueToken(), server.embedded, server.port, server.useSsl, server.getDesignIndex(filePath),
                server.getMaxStandVersion(), filePath, server.getFullLoginName(), server.password, server.savePassword,
                workflowHashKey, appName, appVersion, settings.getMobileId(), AppSettings.getAndroidVersion(),
                AppSettings.getDeviceModel(), MobileTogetherActivityBase.s_m_sClientVersion,
                decimalFormatSymbols.getDecimalSeparator(), decimalFormatSymbols.getGroupingSeparator(),
                MobileTogetherActivityBase.getLanguage(), displayInfo.getScreenWidth(), displayInfo.getScreenHeight(),
                displayInfo.getCanvasWidth(), displayInfo.getCanvasHeight(), displayInfo.getCanvasXWidth(false, true),
                displayInfo.getCanvasYHeight(false, true), displayInfo.getCanvasXWidth(true, true), displayInfo.getCanvasYHeight(true, true),
                displayInfo.getCanvasXWidth(false, false), displayInfo.getCanvasYHeight(false, false), displayInfo.getCanvasXWidth(true, false),
                displayInfo.getCanvasYHeight(true, false), displayInfo.xDpi, displayInfo.yDpi, displayInfo.isPortrait,
                activity.GetDeviceCapabilities(), activity.GetRGBValuesOfControls(theme), theme,
                activity.GetAppDefaultTheme(), displayInfo.canvasDpi, displayInfo.filesDpi, newWorkflowKey)) {
            // Only the caller's array receives the key; this object's workflowKey stays unchanged,
            // and workflowKeyOut must have at least one element.
            workflowKeyOut[0] = newWorkflowKey[0];
            MobileTogetherActivityBase.LogI("MobileTogetherCoreAPI",
                    "Initialized with WorkflowKey=" + String.valueOf(workflowKey));
            return true;
        }
        return false;
    }

    /**
     * Asks the server for its design list and returns the count the native side reports, syncing
     * the stored server id when designs were found.
     */
    int getAvailableDesignFilePathAndDescriptionCount(MobileTogetherActivityBase activity, AppSettings.ServerConfig server,
            MobileTogetherActivityBase.DisplayMetricsHelper displayInfo, boolean skipStandaloneFiles) {
        AppSettings settings = MobileTogetherActivityBase.getSettings();
        ensureFirebaseToken();
        // With skipStandaloneFiles set, standalone names and versions go as null and the maximum
        // version as -1. Because of short-circuiting, GetServerID is called only for a count of at
        // least 1.
        int count = GetAvailableDesignFilePathAndDescriptionCount(server.address, server.port, server.useSsl,
                server.getFullLoginName(), server.password, server.savePassword,
                skipStandaloneFiles ? null : server.getStandaloneFileNames(),
                !skipStandaloneFiles ? server.getStandaloneFileStandVersions() : null,
                skipStandaloneFiles ? -1 : server.getMaxStandVersion(), settings.getMobileId(),
                AppSettings.getAndroidVersion(), AppSettings.getDeviceModel(), MobileTogetherActivityBase.s_m_sClientVersion,
                MobileTogetherActivityBase.getLanguage(), displayInfo.getScreenWidth(), displayInfo.getScreenHeight(),
                displayInfo.getCanvasWidth(), displayInfo.getCanvasHeight(), displayInfo.getCanvasXWidth(false, true),
                displayInfo.getCanvasYHeight(false, true), displayInfo.getCanvasXWidth(true, true), displayInfo.getCanvasYHeight(true, true),
                displayInfo.getCanvasXWidth(false, false), displayInfo.getCanvasYHeight(false, false), displayInfo.getCanvasXWidth(true, false),
                displayInfo.getCanvasYHeight(true, false), displayInfo.xDpi, displayInfo.yDpi, displayInfo.isPortrait,
                activity.GetDeviceCapabilities(), activity.GetRGBValuesOfControls(), displayInfo.canvasDpi,
                displayInfo.filesDpi);
        // The settings are marked modified, and so saved, only when at least one design was found
        // and setServerIdIfChanged reports a change. A zero or negative count leaves the settings
        // untouched.
        if (count >= 1 && server.setServerIdIfChanged(GetServerID())) {
            settings.setModified(true);
        }
        return count;
    }

    /**
     * No workflow key is involved. A null server sends an empty address, an empty port and false
     * for SSL.
     */
    public int getLoginProviderCount(boolean referByServerIndex, AppSettings.ServerConfig server) {
        ensureFirebaseToken();
        return GetLoginProviderCount(referByServerIndex, server != null ? server.address : "",
                server != null ? server.port : "", server != null ? server.useSsl : false);
    }

    /**
     * Sends the same device and display description as the design count query. It does not start a
     * push token fetch, unlike the neighboring server calls.
     */
    boolean returnLicense(MobileTogetherActivityBase activity, AppSettings.ServerConfig server,
            MobileTogetherActivityBase.DisplayMetricsHelper displayInfo) {
        AppSettings settings = MobileTogetherActivityBase.getSettings();
        return ReturnLicense(server.address, server.port, server.useSsl, server.getFullLoginName(), server.password,
                server.savePassword, settings.getMobileId(), AppSettings.getAndroidVersion(), AppSettings.getDeviceModel(),
                MobileTogetherActivityBase.s_m_sClientVersion, MobileTogetherActivityBase.getLanguage(),
                displayInfo.getScreenWidth(), displayInfo.getScreenHeight(), displayInfo.getCanvasWidth(),
                displayInfo.getCanvasHeight(), displayInfo.getCanvasXWidth(false, true), displayInfo.getCanvasYHeight(false, true),
                displayInfo.getCanvasXWidth(true, true), displayInfo.getCanvasYHeight(true, true), displayInfo.getCanvasXWidth(false, false),
                displayInfo.getCanvasYHeight(false, false), displayInfo.getCanvasXWidth(true, false), displayInfo.getCanvasYHeight(true, false),
                displayInfo.xDpi, displayInfo.yDpi, displayInfo.isPortrait, activity.GetDeviceCapabilities(),
                activity.GetRGBValuesOfControls(), displayInfo.canvasDpi, displayInfo.filesDpi);
    }

    /**
     * The caller supplies the old password; server.password is not read here.
     */
    boolean changePassword(AppSettings.ServerConfig server, String oldPassword, String newPassword) {
        ensureFirebaseToken();
        return ChangePassword(server.address, server.port, server.useSsl, server.getFullLoginName(), oldPassword, newPassword);
    }

    /**
     * True for any nonzero error id, negative ids included.
     */
    boolean hasLastError() {
        return getLastErrorId() != 0;
    }

    /** Size of a sub-page dialog; in landscape its portrait width and height swap. */
    int getSubpageSize(boolean portrait, boolean isWidth) {
        // Passes portrait == isWidth as the width flag. In portrait, a width request asks for
        // width; in landscape, a width request becomes a height request, and the reverse. Pixels
        // are always requested, never inches.
        return getSubpageAsModalDialogWidthOrHeight(portrait == isWidth, false);
    }

    /** Deletes the solution states saved in the directory (and its sub-folders when recursive). */
    void DeleteSavedSolutionInstances(String directory, boolean recursive) {
        // listFiles returns null when the path is not a readable directory; the method then does
        // nothing.
        java.io.File[] files = new java.io.File(directory).listFiles();
        if (files == null)
            return;
        for (java.io.File file : files) {
            // Subdirectories are removed only when recursive is set, through deleteRecursive.
            // Otherwise they stay untouched and only plain files at the top level are deleted,
            // with the delete results ignored.
            if (file.isDirectory() && recursive)
                MobileTogetherActivityBase.deleteRecursive(file);
            else if (file.isFile())
                file.delete();
        }
    }

    /** Gives each running solution the state info saved for it in the directory. */
    void restoreInstanceState(String directory, boolean discardAllInfo) {
        // Static native, so the list covers all running solutions, not only this instance's
        // workflow.
        long[] keys = GetRunningSolutionWorkflowKeys();
        if (keys == null)
            return;
        for (long key : keys) {
            // Expects one file per key named after the key, such as 42.xml; keys without such a
            // file are skipped.
            java.io.File file = new java.io.File(directory, key + ".xml");
            if (!file.isFile())
                continue;
            try {
                // Reads the whole file as UTF-8 text; Files and Path need a platform level that
                // provides java.nio.file.
                String info = new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
                // A temporary instance bound to that key delivers the text, so this object's own
                // key is not used.
                new MobileTogetherCoreAPI(key).setRunningSolutionStateInfo(info);
            } catch (java.io.IOException e) {
                // A read failure only logs and moves on to the next key.
                Log.e("MobileTogetherCoreAPI", "restoreInstanceState: " + e.getMessage());
            }
            // Deletion comes after the try block, so with discardAllInfo the file is removed even
            // when reading it failed.
            if (discardAllInfo)
                file.delete();
        }
    }

    /** Drops the half-started workflow, so the first-page request initializes it again. */
    void resetFirstPageRequest() {
        // Releases this workflow's native state; the key field keeps its value.
        unInitialize();
    }

    /** Pairs of (table, 1) for the tables of the current page whose scroll positions are restored. */
    long[] getStateEntries() {
        // Returns null when the native side reports no table array.
        long[] tables = getCurrentPageTablesToScroll();
        if (tables == null)
            return null;
        // Two slots per table. For tables {7, 9} the result is {7, 1, 9, 1}.
        long[] entries = new long[tables.length * 2];
        for (int i = 0; i < tables.length; i++) {
            entries[2 * i] = tables[i];
            entries[2 * i + 1] = 1;
        }
        return entries;
    }

    /** Style kinds of a table's scroll containers (stubs/README.md lists the engine's kinds). */
    static final int k_nStyleTableIgnoreMargins = 140;
    /**
     * These kinds are passed to getStyleValueBool and getHasStyleValueLong as the kind argument.
     */
    static final int k_nStyleTableScrollHorizontally = 141;
    static final int k_nStyleTableScrollVertically = 142;
    static final int k_nStyleColumnSpan = 143;

    /** {ignoreMargins, measuringCells (horizontal scroller), needsRelayout (vertical scroll container)}, 1 = true. */
    long[] getTableFlags(long table) {
        // Three 0 or 1 flags in fixed order, one native query each. A table with only horizontal
        // scrolling set gives {0, 1, 0}.
        return new long[] { getStyleValueBool(table, k_nStyleTableIgnoreMargins) ? 1 : 0,
                getStyleValueBool(table, k_nStyleTableScrollHorizontally) ? 1 : 0,
                getStyleValueBool(table, k_nStyleTableScrollVertically) ? 1 : 0 };
    }

    /** A table is laid out only while its workflow runs. */
    boolean canLayout(long table) {
        // A zero handle is refused before any native call; otherwise the answer depends on whether
        // this instance's key belongs to a running solution.
        return table != 0 && isRunningSolutionWorkflowKey();
    }

    /** Layout passes of this workflow's tables, counted in the execution-time statistics when they are on. */
    int layoutCount;

    void beginLayout() {
        // The counter rises on every pass, even when statistics are off, so enabling them later
        // reports the full count.
        layoutCount++;
        // Reads the cached flag, so the native check runs once per process at most.
        if (isDumpStatisticsEnabled())
            MeasureExecutionTimeSetCount("Java layout", layoutCount);
    }

    long getColumnSpan(long designData) {
        long[] span = new long[1];
        // Uses a one-element out array. With no column span style the result is 1; a style value
        // of 3 gives 3.
        return getHasStyleValueLong(designData, k_nStyleColumnSpan, span) ? span[0] : 1;
    }

    String getLabel(long designData) {
        // Same native lookup as getName; no separate label source exists in this class.
        return getName(designData);
    }

    long getItemCount(long item) {
        // A zero handle or a null child array both count as 0; otherwise the count is the array
        // length.
        long[] children = item != 0 ? getChildren(item) : null;
        return children != null ? children.length : 0;
    }

    String getItemLabel(long item) {
        // Returns null for a zero handle without a native call.
        return item != 0 ? getName(item) : null;
    }

    /** The control's kind; 6 is the multi-select combo. */
    int getControlType(long control, boolean designLevel) {
        // Chooses between the design data kind and the instance kind of the same handle.
        return designLevel ? getDesignDataKind(control) : getKind(control);
    }

    /**
     * The static natives below carry no instance and no workflow key, so they can be called before
     * any instance exists, once the library is loaded.
     */
    static native void ClearExecutionTimes();

    static native String ConvertFromDouble(double value);

    static native String DumpExecutionTimes();

    static native int EnableTracing(boolean enable);

    static native String EncryptDecrypt(String source, boolean decrypt);

    static native String GetBuildInformation();

    public static native int GetCurrentArchiveVersion();

    public static native String[] GetRunningSolutionFilePaths();

    /**
     * Looks up a running workflow by server address and file path; restoreInstanceState instead
     * walks all keys through GetRunningSolutionWorkflowKeys.
     */
    public static native long GetRunningSolutionWorkflowKey(String address, String filePath);

    static native long[] GetRunningSolutionWorkflowKeys();

    static native boolean HasDesignStyleValue(long designData, int kind);

    public static native boolean HasRunningSolution(String address);

    /**
     * Backs isDumpStatisticsEnabled, which caches its answer.
     */
    static native boolean IsDumpStatisticsEnabled();

    /**
     * Backs isIntermediateBuildCached, which caches its answer.
     */
    static native boolean IsIntermediateBuild();

    public static native boolean IsRunningSolution(String address, String filePath);

    static native String[] KubernetesMakeHttpRequest(String httpVerb, String kubernetesUrl, String url, int authTokenId, String[] headerFields);

    static native boolean MeasureExecutionTimeSectionBegin(String sectionName);

    static native boolean MeasureExecutionTimeSectionEnd();

    /**
     * Called by beginLayout with the section name and the running layoutCount.
     */
    static native boolean MeasureExecutionTimeSetCount(String sectionName, int count);

    public static native boolean ReserveUtf8Response(long reserveSize);

    /**
     * loadNativeLibrary calls this right after the library loads.
     */
    static native boolean SetCustomDebugFlag(String key, String value);

    static native String TraceCurrentHttpBodyToPost();

    public static native boolean TransferUtf8ResponseChunk(byte[] chunk, int offset);

    static native String XMLEncode(String str);

    /**
     * Instance natives start here. Most take the workflow key as their first argument, which the
     * Java wrappers above always supply through getWorkflowKey().
     */
    public native void AbortPlayback(long workflowKey);

    native boolean AddCalendar(long workflowKey, String id);

    native boolean AddCalendarStringField(long workflowKey, int field, String str);

    native boolean AddContact(long workflowKey, String id);

    native boolean AddContactChapter(long workflowKey, int chapter);

    native boolean AddEvent(long workflowKey, String id);

    native boolean AddEventAttendee(long workflowKey);

    native boolean AddEventReminder(long workflowKey);

    native boolean AddPushNotification(long workflowKey, String key, String str);

    native long[] AppendRepeatingElement(long workflowKey, long instanceData, long[] newInstanceData);

    native boolean CalcCellContentRect(long workflowKey, long outermostCellInstanceData, int[] rect);

    /**
     * One of the natives addressed by server connection fields rather than by workflow key.
     */
    native boolean ChangePassword(String address, String port, boolean useSsl, String userName, String oldPassword, String newPassword);

    native boolean CheckResetAvailableStandaloneDesignFilePersistentData(int index, String fileDirectory);

    native int ClearInstanceDataChanges(long workflowKey, boolean clearCaches);

    public native void ClearPlaybackTestRuns();

    native boolean ClearPushNotifications(long workflowKey);

    native long[] CloseSubpage(long workflowKey);

    native boolean DeleteFinally(long workflowKey, long instanceData);

    native boolean DeleteFinallyRoot(long workflowKey, long instanceData);

    native long[] DeleteRepeatingElement(long workflowKey, long instanceData);

    /**
     * No workflow key parameter; ensureApiInitialized supplies the customization flag.
     */
    native boolean EnsureApiInitialized(String specialParameters, boolean useInMemoryBuffers, boolean isAppCustomizedNotCloud);

    native long FindAncestorOrSelfOfDesignDataKind(long workflowKey, long instanceData, int kind);

    native long FindTopmostParentOfDesignDataKind(long workflowKey, long instanceData, int kind);

    public native String GetAcknowledgePurchaseToken(long workflowKey);

    native long GetActiveInstanceRoot(long workflowKey);

    native String GetAndroidBeamFile(long workflowKey);

    native long[] GetAsyncInstanceDataChanges(long workflowKey, boolean detailedDiscardResult);

    /**
     * Index-based natives such as this one, and the others in fillAvailableDesignInfo, take no
     * workflow key.
     */
    native int GetAvailableAutomatedTestCount(int index);

    native int GetAvailableDesignClientTimeout(int index);

    native String GetAvailableDesignDescription(int index);

    public native String GetAvailableDesignFilePath(int index);

    /**
     * Parameter order matches the call in getAvailableDesignFilePathAndDescriptionCount;
     * layoutWidth1 through layoutHeight4 receive the four canvas width and height pairs.
     */
    native int GetAvailableDesignFilePathAndDescriptionCount(String address, String port, boolean useSsl, String userName,
            String password, boolean savePassword, String[] standaloneFileHashes, int[] standaloneFileVersions,
            int maxStandaloneVersion, String deviceId, String osVersion, String deviceModel, String clientVersion,
            String language, int screenWidth, int screenHeight, int canvasWidth, int canvasHeight, int layoutWidth1,
            int layoutHeight1, int layoutWidth2, int layoutHeight2, int layoutWidth3, int layoutHeight3, int layoutWidth4,
            int layoutHeight4, float xDpi, float yDpi, boolean usesPortrait, boolean[] deviceCapabilities,
            int[] controlColors, float canvasDpi, float filesDpi);

    native int GetAvailableDesignFileUpdateCount(long workflowKey);

    native byte[] GetAvailableDesignIcon(int index);

    native String[] GetAvailableDesignInputParameters(int index);

    native int GetAvailableDesignTheme(int index);

    public native boolean GetAvailableDesignsAreFromEmbeddedServer();

    public native int GetAvailableNewerDesignFileCount();

    native int GetAvailableStandaloneDesignFileVersion(int index);

    native int GetButtonImage(long workflowKey, long controlInstanceData);

    native int GetCalendarIntField(long workflowKey, int field);

    native String[] GetCalendarStringArrayField(long workflowKey, int field);

    native String GetCalendarStringField(long workflowKey, int field);

    native byte[] GetChartOrImage(long workflowKey, long instanceData);

    native String GetChartOrImageHash(long workflowKey, long instanceData);

    native long[] GetChildren(long workflowKey, long controlInstanceData);

    native String GetClientLocationAddress(long workflowKey);

    native String GetClientLocationAddressToShowOnMap(long workflowKey, boolean primary);

    native String GetClientLocationLabelToShowOnMap(long workflowKey, boolean primary);

    native int GetClientLocationZoomToShowOnMap(long workflowKey);

    native String GetClosingSubpageMessage(long workflowKey);

    native long GetControlHeight(long workflowKey, long controlInstanceData, long[] heights);

    native long GetControlWidthOrHeight(long workflowKey, long controlInstanceData, boolean isWidth);

    native int GetCurrentMainPageCount(long workflowKey);

    native int GetCurrentPageCount(long workflowKey);

    native boolean GetCurrentPageHideKeyboard(long workflowKey);

    native long GetCurrentPageInstanceData(long workflowKey);

    native long GetCurrentPageScrollTo(long workflowKey);

    native long[] GetCurrentPageTablesToScroll(long workflowKey);

    public native String GetCurrentPlaybackSolutionFilePath();

    public native int GetCurrentPlaybackTestRunCount();

    native long GetDesignData(long workflowKey, long instanceData);

    native int GetDesignDataKind(long workflowKey, long instanceData);

    native long GetElementToFocusAfterDeleteRepeating(long workflowKey, long instanceData, long deletedInstanceData);

    native String GetExternalInfoToSerialize(long workflowKey, long instanceData, String key);

    native long GetFirstChildOfDesignDataKind(long workflowKey, long instanceData, int kind);

    native int GetFirstPageCount(long workflowKey, int newPageCount, boolean asInitial);

    native int GetGeoMapMarkerCount(long workflowKey, long instanceData);

    /**
     * The geo map marker natives take only an index, no key or control handle.
     */
    native String GetGeoMapMarkerID(int index);

    native double GetGeoMapMarkerLatitudeLongitude(int index, boolean latitude);

    native String GetGeoMapMarkerText(int index);

    native String GetGeoMapMarkerTitle(int index);

    native int GetGeoMapType(long workflowKey, long instanceData);

    native boolean GetHasAnyControlAction(long workflowKey, long controlInstanceData, boolean isFocusAction);

    native boolean GetHasGeoMapViewport(long workflowKey, long controlInstanceData, double[] viewport);

    native boolean GetHasMapMarkerColor(int index, int[] color);

    native boolean GetHasStyleValueBool(long workflowKey, long controlInstanceData, int kind, boolean[] value);

    native boolean GetHasStyleValueColor(long workflowKey, long controlInstanceData, int kind, int[] color);

    native boolean GetHasStyleValueLong(long workflowKey, long controlInstanceData, int kind, long[] value);

    native String GetHasStyleValueText(long workflowKey, long controlInstanceData, int kind);

    native boolean GetHasStyleVideoDetails(long workflowKey, long controlInstanceData);

    native long GetID(long workflowKey, long controlInstanceData);

    native byte[] GetImageToViewFullScreen(long workflowKey);

    native long GetInitialControlWidthOrHeight(long workflowKey, long controlInstanceData, boolean isWidth);

    native String[] GetInputParametersFromDataManager(long workflowKey);

    native long[] GetInstanceDataChanges(long workflowKey);

    native long[] GetInstanceDataChangesOnOrientationChange(long workflowKey);

    native int GetInstanceDataLocationDebugID(long workflowKey, long instanceData);

    native String GetInstanceDataLocationDebugStr(long workflowKey, long instanceData);

    native int GetKind(long workflowKey, long controlInstanceData);

    native String GetKindName(long workflowKey, long instanceData);

    native int GetLabelLinkBeginOrEnd(long workflowKey, int link, boolean begin);

    native int GetLabelLinkCount(long workflowKey, long instanceData, String text, boolean parseText);

    native int GetLabelLinkDetection(long workflowKey, long instanceData);

    native String GetLabelLinkUrl(long workflowKey, int link);

    native String GetLastAudioCacheUrl(long workflowKey);

    native int GetLastAudioPlayFrom(long workflowKey);

    native int GetLastAudioPlayTo(long workflowKey);

    native int GetLastAudioRecordingCodecAndroid(long workflowKey);

    native int GetLastAudioRecordingEncodingBitRate(long workflowKey);

    native int GetLastAudioRecordingFormatAndroid(long workflowKey);

    native long GetLastAudioRecordingMaxDuration(long workflowKey);

    native long GetLastAudioRecordingMaxFileSize(long workflowKey);

    native long GetLastAudioRecordingSamplingRate(long workflowKey);

    native String GetLastAudioRecordingUrl(long workflowKey);

    native int GetLastAudioSeekTo(long workflowKey);

    native String GetLastAudioUrl(long workflowKey);

    native long[] GetLastBarcodeToScanFilter(long workflowKey);

    native String GetLastClipboardText(long workflowKey);

    native byte[] GetLastContentToSave(long workflowKey);

    native String GetLastDataToOpen(long workflowKey, String mimeType);

    native String GetLastDataToOpenFileExt(long workflowKey);

    native String GetLastDefaultFileName(long workflowKey);

    native String GetLastEmailBody(long workflowKey);

    native String GetLastEmailSubject(long workflowKey);

    native int GetLastErrorId(long workflowKey);

    native String GetLastErrorString(long workflowKey);

    native String[] GetLastFileFilter(long workflowKey);

    native String GetLastFileToOpen(long workflowKey);

    native String GetLastInitializedFilePath(long workflowKey);

    native String GetLastInitializedServerName(long workflowKey);

    native int GetLastMessageBoxBackButton(long workflowKey);

    native int GetLastMessageBoxButtonCount(long workflowKey);

    native String GetLastMessageBoxButtonText(long workflowKey, int button);

    native String GetLastMessageBoxMessage(long workflowKey);

    native int GetLastMessageBoxMessageKind(long workflowKey);

    native String GetLastMessageBoxMessageTitle(long workflowKey);

    native String GetLastOpenInBrowserURL(long workflowKey);

    native String GetLastSMSNumbers(long workflowKey);

    native String GetLastSMSText(long workflowKey);

    native String[] GetLastSendEmailBcc(long workflowKey);

    native String[] GetLastSendEmailCc(long workflowKey);

    native String[] GetLastSendEmailTo(long workflowKey);

    native String GetLastSetValueErrorString(long workflowKey);

    native String GetLastShareText(long workflowKey);

    native String GetLastShareTitle(long workflowKey);

    native String GetLastTelephoneNumber(long workflowKey);

    native String GetLastVideoCacheUrl(long workflowKey);

    native int GetLastVideoPlayFrom(long workflowKey);

    native int GetLastVideoPlayTo(long workflowKey);

    native int GetLastVideoSeekTo(long workflowKey);

    native String GetLastVideoUrl(long workflowKey);

    /**
     * Backs getLatitudePrimary and getLatitudeSecondary, which differ only in the boolean.
     */
    native double GetLatitude(long workflowKey, boolean primary);

    native int GetLineStyle(long workflowKey, long controlInstanceData);

    native String GetLoadingSubpageMessage(long workflowKey);

    native String GetLoadingToppageMessage(long workflowKey);

    /**
     * No workflow key; getLoginProviderCount fills address, port and SSL, using empty values for a
     * null server.
     */
    native int GetLoginProviderCount(boolean referByServerIndex, String address, String port, boolean useSsl);

    native String GetLoginProviderDisplayName(int index);

    native String GetLoginProviderNamePrefix(int index);

    native String GetLoginProviderNameSuffix(int index);

    native double GetLongitude(long workflowKey, boolean primary);

    native byte[] GetNFCMessageRecordByteArrayField(long workflowKey, int message, int record, int field);

    native int GetNFCMessageRecordCount(long workflowKey);

    native String GetNFCMessageRecordStringField(long workflowKey, int message, int record, int field);

    native int GetNFCMessageRecordTypeDefinition(long workflowKey, int message, int record);

    native int GetNFCMessageSmartPosterRecordCount(long workflowKey, int record);

    native int GetNFCMessageTypeNameFormat(long workflowKey, int message, int record);

    native String GetName(long workflowKey, long controlInstanceData);

    native int GetNextPageCount(long workflowKey, long tableInstanceData);

    native int GetNextPageCountViaSubmit(long workflowKey);

    native long GetNextSubpageInstanceData(long workflowKey);

    /**
     * The int array is both input and output; the Rect overload of getPaddingRect reads indexes 0
     * to 3 back after a true return.
     */
    native boolean GetPaddingRect(long workflowKey, long controlInstanceData, int[] paddingRect);

    native long GetParent(long workflowKey, long controlInstanceData);

    native long GetParentRowGroupNumber(long workflowKey, long controlInstanceData);

    native long GetParentTableCreatedRowGroupFrom(long workflowKey, long controlInstanceData);

    native long GetParentTopLevelTableInstanceData(long workflowKey, long instanceData);

    native String GetPersistentLanguage(long workflowKey);

    native String GetPersistentTheme(long workflowKey);

    native long GetPlaybackDelayBeforeStep(long workflowKey, int step);

    public native int GetPlaybackSolutionCount();

    native boolean GetPlaybackStepButtonClickIsLong(long workflowKey, int step);

    native int GetPlaybackStepCount(long workflowKey);

    native void GetPlaybackStepDate(long workflowKey, int step, int[] date);

    native int GetPlaybackStepGeoMapMarkerClicked(long workflowKey, int step);

    native byte[] GetPlaybackStepImage(long workflowKey, int step);

    native long GetPlaybackStepInstanceData(long workflowKey, int step);

    native long GetPlaybackStepLong(long workflowKey, int step);

    native String GetPlaybackStepText(long workflowKey, int step);

    native String[] GetPlaybackStepTextArray(long workflowKey, int step);

    native void GetPlaybackStepTime(long workflowKey, int step, int[] time);

    native int GetPlaybackStepType(long workflowKey, int step);

    public native int GetPlaybackTestRunCount();

    public native String[] GetPurchase(long workflowKey);

    public native String GetPushNotificationToken();

    native String[] GetPushNotificationTopics(long workflowKey);

    public native String[] GetQueryAvailableProducts(long workflowKey);

    native String GetReadContactID(long workflowKey);

    native int GetRouteMode(long workflowKey);

    native String GetRunningSolutionStateInfo(long workflowKey);

    native int GetSaveAndExitWorkflow(long workflowKey);

    native long[] GetScrollToControls(long workflowKey, long instanceData);

    public native int GetServerConfigActiveServerIndex();

    native boolean GetServerConfigDeleteOtherServers();

    public native boolean GetServerConfigDetailsView();

    public native boolean GetServerConfigRefreshSolutionsOnStart();

    public native int GetServerConfigServerCount();

    public native String GetServerConfigServerDataAddress(int index);

    native String GetServerConfigServerDataLoginProviderDisplayName(int index);

    native String GetServerConfigServerDataLoginProviderPrefix(int index);

    native String GetServerConfigServerDataLoginProviderSuffix(int index);

    native String GetServerConfigServerDataName(int index);

    native String GetServerConfigServerDataPassword(int index);

    native String GetServerConfigServerDataPort(int index);

    native boolean GetServerConfigServerDataSavePassword(int index);

    native boolean GetServerConfigServerDataUseSsl(int index);

    native String GetServerConfigServerDataUserName(int index);

    public native String GetServerID();

    native boolean GetShowClosingSubpageMessage(long workflowKey);

    native boolean GetShowLoadingSubpageMessage(long workflowKey);

    native boolean GetShowLoadingToppageMessage(long workflowKey);

    native int GetShowLocationType(long workflowKey);

    native int GetSliderTriggerAction(long workflowKey, long instanceData);

    native int[] GetStyleKindsToSet(long workflowKey, long controlInstanceData);

    native boolean GetStyleValueBool(long workflowKey, long controlInstanceData, int kind);

    native int GetSubmitAndExitWorkflow(long workflowKey);

    native int GetSubpageAsModalDialogWidthOrHeight(long workflowKey, boolean isWidth, boolean inchesNotPixels);

    native int GetSwipeIcon(long workflowKey, long instanceData, boolean swipeRightNotLeft);

    native long[] GetTableCellContentsAbsoluteLayout(long workflowKey, long instanceData, long fromTableTemplate, long outermostToCount, long[] instanceDataChanges);

    native long[] GetTableInfosAbsoluteLayout(long workflowKey, long relativeTo);

    native long[] GetTableInfosInvisibleAbsoluteLayout(long workflowKey, long relativeTo);

    native long GetTableToFillRestOfScreenAlways(long workflowKey, long instanceData);

    native long GetTableToFillRestOfScreenMax(long workflowKey, long instanceData);

    native int GetTextSize(long workflowKey, long instanceData);

    native long[] GetTextSizeAutoFitControlsForTable(long workflowKey, long tableInstanceData);

    native long[] GetTextSizeAutoFitGroups(long workflowKey, long instanceData);

    native String GetTextToSpeechLanguage(long workflowKey);

    native String GetTextToSpeechText(long workflowKey);

    native int GetTheme(long workflowKey);

    native boolean GetTopLevelControlMargin(long workflowKey, long controlInstanceData, int[] margin);

    native int GetTriggerAction(long workflowKey, long controlInstanceData);

    native boolean GetValueBool(long workflowKey, long controlInstanceData);

    native String GetValueDate(long workflowKey, long instanceData, long[] ymd);

    native long GetValueLong(long workflowKey, long controlInstanceData);

    native String[] GetValueMultiSelectCombo(long workflowKey, long controlInstanceData);

    native String GetValueRichTextHtml(long workflowKey, long instanceData);

    native String GetValueText(long workflowKey, long instanceData, boolean getWithinXmlBase64);

    native String GetValueTime(long workflowKey, long instanceData, int[] hms);

    native String[] GetVisibleComboBoxEntryValues(long workflowKey, long controlInstanceData);

    native String GetVisibleKindName(long workflowKey, long instanceData);

    native String GetWaitCursorMessage(long workflowKey);

    native String GetWorkflowOpaqueToken(long workflowKey);

    native String[] GetWorkflowRemoteExecutionInfo(long workflowKey);

    native String GetWorkflowToStart(long workflowKey);

    native long[] HandleActions(long workflowKey);

    native boolean HasChartOrImage(long workflowKey, long controlInstanceData);

    native boolean HasCustomizedAppDesignFileContent(String key);

    native boolean HasDiscardedEntries(long workflowKey, long diffgInstanceData);

    native boolean HasWorkflowManagement(long workflowKey);

    /**
     * Receives separateInstance first and workflowKeyOut last. Both initialize overloads read
     * workflowKeyOut[0] only after a true return.
     */
    native boolean Initialize(boolean separateInstance, String fileDirectory, String[] inputParameters, boolean isCloudApp,
            String cloudKey, String serverName, String address, String opaqueToken, boolean embedded, String port,
            boolean useSsl, int designIndex, int maxStandaloneVersion, String filePath, String userName, String password,
            boolean savePassword, String workflowHashKey, String appName, long appVersion, String deviceId,
            String osVersion, String deviceModel, String clientVersion, char decimalSeparator, char groupingSeparator,
            String language, int screenWidth, int screenHeight, int canvasWidth, int canvasHeight, int layoutWidth1,
            int layoutHeight1, int layoutWidth2, int layoutHeight2, int layoutWidth3, int layoutHeight3, int layoutWidth4,
            int layoutHeight4, float xDpi, float yDpi, boolean usesPortrait, boolean[] deviceCapabilities,
            int[] controlColors, int theme, int appDefaultTheme, float canvasDpi, float filesDpi, long[] workflowKeyOut);

    native boolean IsApiInitialized();

    native boolean IsAppendRepeatingElementPlaceholder(long workflowKey, long instanceData);

    native boolean IsAskRemoveDesignFile(long workflowKey);

    native boolean IsButtonImageTransparent(long workflowKey, long instanceDataToCheck);

    native boolean IsCancelOnSwitchToOtherSolution(long workflowKey);

    native boolean IsClientLocationAddressToShowOnMap(long workflowKey);

    native boolean IsCloseSubpageNeedsServerCommunication(long workflowKey);

    native boolean IsCurrentPageMainPage(long workflowKey);

    native boolean IsDesignRowGroupSwipeableOrDraggable(long workflowKey, long tableInstanceData, boolean draggable);

    native boolean IsDiscarded(long workflowKey, long instanceData);

    native boolean IsKindOf(long workflowKey, long instanceData, int kind);

    native boolean IsLastEmailAsHtml(long workflowKey);

    native boolean IsLastShareAsHtml(long workflowKey);

    native boolean IsMustAskSetValueText(long workflowKey, long instanceData);

    native boolean IsNeedsReadWriteExternalStorage(long workflowKey);

    native boolean IsNeedsTextToSpeech(long workflowKey);

    native boolean IsNewPageCreated(long workflowKey);

    native boolean IsOnActiveInstanceRoot(long workflowKey, long instanceData);

    native boolean IsOnAsyncProgressSubPage(long workflowKey);

    native boolean IsOrientationPortrait(long workflowKey);

    public native boolean IsPlaybackBatchMode();

    public native boolean IsPlaybackDataAvailable(long workflowKey);

    public native boolean IsPlaybackFinalVerificationRequired(long workflowKey);

    public native boolean IsPlaybackModeScrollToControls(long workflowKey);

    public native boolean IsPlaybackModeStepping(long workflowKey);

    public native boolean IsPlaybackSingleFileMode();

    public native boolean IsPlaybackStepAvailable(long workflowKey, int step);

    native boolean IsReloadPageOnReshow(long workflowKey);

    native int IsReloadPageOnTimer(long workflowKey);

    native boolean IsRowGroupDraggable(long workflowKey, long tableInstanceData, long relativeRowGroup);

    native boolean IsRowGroupSwipeable(long workflowKey, long instanceData, boolean swipeRightNotLeft);

    native boolean IsRunningSolutionWorkflowKey(long workflowKey);

    native boolean IsServerAccessModeNever(long workflowKey);

    native boolean IsShowErrorToEndUser(long workflowKey);

    native boolean IsShowPageRefreshButton(long workflowKey);

    native boolean IsShowSubmitButton(long workflowKey);

    native boolean IsSubmitButtonEnabled(long workflowKey);

    native boolean IsSubpageAsModalDialog(long workflowKey);

    native boolean IsTextSizeAutoFitEllipsis(long workflowKey, long instanceData);

    native boolean IsUserCancelAllowed(long workflowKey);

    native long LoadFocusedInstanceDataInfo(long workflowKey);

    native long LoadInstanceDataInfo(long workflowKey, long instanceData);

    native boolean MaySetValueText(long workflowKey, long controlInstanceData, String str);

    public native void MergeServerConfig();

    native void OnActionHandlingFinished(long workflowKey);

    native long[] OnAudioCompleted(long workflowKey, int page);

    native long[] OnAudioError(long workflowKey, int page, String error);

    native long[] OnAudioRecordingError(long workflowKey, String error);

    native long[] OnAudioRecordingFinished(long workflowKey);

    native long[] OnAudioStarted(long workflowKey, int page);

    native long[] OnBackButtonPressed(long workflowKey, boolean offerMessageBoxAlso);

    native void OnBeforeProgressHandlingCloseSubPage();

    native void OnBeforeProgressHandlingStarts();

    native boolean OnCancelButtonPressed(long workflowKey);

    native long[] OnDesignControlButtonPressed(long workflowKey, long instanceData, boolean isLongClick);

    native long[] OnDesignTableRowGroupDragAndDrop(long workflowKey, long rowGroupInstanceData, long targetRowGroupInstanceData);

    native long[] OnDesignTableRowGroupSwipe(long workflowKey, long rowGroupInstanceData, boolean isRightNotLeft);

    native long[] OnGeoMapMarkerClicked(long workflowKey, long instanceData, int marker);

    native long[] OnNfcPushMessageCompleted(long workflowKey);

    native long[] OnPageRefreshButtonPressed(long workflowKey);

    native long[] OnPhoneSettingsChanged(long workflowKey);

    public native long[] OnPurchaseUpdated(long workflowKey, int responseCode, String errorMessage, String[] purchases);

    native long[] OnPushNotification(long workflowKey);

    native long[] OnSubmitButtonPressed(long workflowKey);

    native long[] OnTextToSpeechCompleted(long workflowKey);

    native long[] OnTextToSpeechError(long workflowKey, String error);

    native long[] OnTextToSpeechStarted(long workflowKey);

    native long[] OnVideoCompleted(long workflowKey, long instanceData);

    native long[] OnVideoError(long workflowKey, long instanceData, String error);

    native long[] OnVideoStarted(long workflowKey, long instanceData);

    public native String[] ParseMobileTogetherUrl(String encodedUrl, String kind, String port);

    public native String QueryMergeServerConfig(boolean[] isChangeRequired);

    public native boolean RecordPlaybackError(long workflowKey, int step, int error);

    native void RecordPlaybackSnapshot(long workflowKey);

    native long[] ReloadPageOnReshow(long workflowKey);

    native long[] ReloadPageOnTimer(long workflowKey);

    public native void RemoveCurrentPlaybackTestRun();

    native void ReportPlaybackExecuting(long workflowKey, int stepIndex);

    native boolean ResetPersistentXMLAlsoResetsStandaloneDesignFileContent(String key);

    /**
     * Same device and display parameters as GetAvailableDesignFilePathAndDescriptionCount, without
     * the standalone file arguments.
     */
    native boolean ReturnLicense(String address, String port, boolean useSsl, String userName, String password,
            boolean savePassword, String deviceId, String osVersion, String deviceModel, String clientVersion,
            String language, int screenWidth, int screenHeight, int canvasWidth, int canvasHeight, int layoutWidth1,
            int layoutHeight1, int layoutWidth2, int layoutHeight2, int layoutWidth3, int layoutHeight3, int layoutWidth4,
            int layoutHeight4, float xDpi, float yDpi, boolean usesPortrait, boolean[] deviceCapabilities,
            int[] controlColors, float canvasDpi, float filesDpi);

    public native boolean SaveAvailableStandaloneDesignFileContent(int index, String fileDirectory);

    native boolean SaveFocusedInstanceDataInfo(long workflowKey, long instanceData);

    native boolean SaveInstanceDataInfo(long workflowKey, long diffgInstanceData, long controlInstanceData);

    native long SaveInstanceDataInfoGetID(long workflowKey, long controlInstanceData);

    native String[] SaveLastAttachmentsGetUris(long workflowKey, String target);

    native boolean SavePersistentSettings(long workflowKey, boolean keepInstanceData);

    native boolean SaveRunningSolutionState(long workflowKey, String xmlMessage, boolean discardAllInfo);

    native boolean SendInfosetsToEmbeddedServer(long workflowKey);

    public native boolean SendPlaybackResultsToServer(long workflowKey);

    native boolean SendPushNotificationTokenToServer(long workflowKey);

    public native void SetAcknowledgePurchaseResponse(long workflowKey, int responseCode, String errorMessage, String purchaseToken);

    native boolean SetActiveInstanceRoot(long workflowKey, int index, int pageCount);

    native boolean SetJalnolixInternalInfoSentToServer(String key);

    native boolean SetAudioVideoCached(long workflowKey);

    native boolean SetAuthenticated(long workflowKey, boolean authenticated);

    native boolean SetCalendarReadWriteComplete(long workflowKey, boolean write);

    native boolean SetChangedCanvas(long workflowKey, boolean portrait, int dimension1, int dimension2, int dimension3,
            int dimension4, int dimension5, int dimension6, int dimension7, int dimension8, int dimension9, int dimension10);

    native boolean SetChosenDate(long workflowKey, long year, long month, long day);

    native boolean SetChosenFileContent(long workflowKey, byte[] content, String fileName, int status);

    native boolean SetChosenFilePath(long workflowKey, String localFilePath, boolean givenByOtherActivity);

    native boolean SetChosenImage(long workflowKey, byte[] image, boolean onlyOnSave);

    native boolean SetChosenTime(long workflowKey, int hour, int minute);

    native boolean SetClientLocation(long workflowKey, int[] intFields, Object[] values, int[] markerIntFields, Object[] markerValues);

    native boolean SetContactChapterByteArrayField(long workflowKey, int field, byte[] content);

    native boolean SetContactChapterLabelField(long workflowKey, int field, int label);

    native boolean SetContactChapterStringField(long workflowKey, int field, String str);

    native boolean SetContactsComplete(long workflowKey);

    native boolean SetControlColors(long workflowKey, int[] controlColors, int theme, int defaultTheme, float xDpi, float yDpi);

    /**
     * Static-free but keyless: it is addressed by file path and key string rather than by
     * workflow.
     */
    native String SetCustomizedAppDesignFileContent(String filePath, byte[] fileContent, long fileSize, String key, boolean contentNeedsBase64Encoding);

    native boolean SetDataManagerBuffer(long workflowKey);

    native boolean SetExternalInfoToSerialize(long workflowKey, long instanceData, String key, String str);

    native boolean SetFocusedPage(long workflowKey, int pageCount);

    native long[] SetImageValue(long workflowKey, byte[] content, long instanceData);

    native long SetIsSubPageOrientationPortraitInstanceData(long workflowKey, boolean portrait, int dimension1, int dimension2,
            int dimension3, int dimension4, int dimension5, int dimension6, int dimension7, int dimension8, int dimension9,
            int dimension10);

    native boolean SetMessageBoxResult(long workflowKey, int pushedButton);

    native boolean SetNFCMessageByteArrayField(long workflowKey, int field, byte[] content);

    native long[] SetNFCMessageComplete(long workflowKey);

    native boolean SetNFCMessageStringField(long workflowKey, int field, String str);

    native boolean SetNFCRecordByteArrayField(long workflowKey, int spRecord, int record, int field, byte[] content);

    native boolean SetNFCRecordStringField(long workflowKey, int spRecord, int record, int field, String str);

    native int SetOrientationRemotePageCount(long workflowKey, boolean portrait, int dimension1, int dimension2, int dimension3,
            int dimension4, int dimension5, int dimension6, int dimension7, int dimension8, int dimension9, int dimension10);

    native boolean SetPasteFromClipboardText(long workflowKey, String text);

    public native void SetPlaybackChooseImageResult(long workflowKey, int result);

    public native void SetPlaybackScannedBarcode(long workflowKey, int result);

    public native void SetPlaybackUserChosenDateResult(long workflowKey, int result);

    public native void SetPlaybackUserChosenFileResult(long workflowKey, int result);

    public native void SetPlaybackUserChosenTimeResult(long workflowKey, int result);

    public native void SetPlaybackVideoRecordingResult(long workflowKey, int result);

    /**
     * Keyless, so the token applies library-wide; ensureFirebaseToken calls it from the
     * asynchronous completion listener.
     */
    native boolean SetPushNotificationToken(String token);

    public native void SetQueryAvailableProductsResponse(long workflowKey, int responseCode, String errorMessage, String[] details);

    native void SetQueryPurchasesResponse(long workflowKey, int responseCode, String errorMessage, String[] purchases);

    native boolean SetRecordFocusedTabSwitch(long workflowKey, boolean on);

    native boolean SetRecordedVideo(long workflowKey, String path, boolean onlyOnSave);

    /**
     * restoreInstanceState calls this through a temporary instance for each saved key.
     */
    native boolean SetRunningSolutionStateInfo(long workflowKey, String info);

    native boolean SetScannedBarcode(long workflowKey, String barcode, int format, String formatName, boolean cancelled);

    public native void SetServerConfigActiveServerIndex(int index);

    native void SetServerConfigAppendServer(String name, String address, String port, boolean useSsl, String userName,
            String password, String loginProviderDisplayName, String loginProviderPrefix, String loginProviderSuffix,
            boolean savePassword);

    public native void SetServerConfigDeleteAllServers();

    public native void SetServerConfigDetailsView(boolean value);

    public native void SetServerConfigRefreshSolutionsOnStart(boolean value);

    native long[] SetValueBool(long workflowKey, long instanceData, boolean switchedOn);

    native long[] SetValueDate(long workflowKey, long instanceData, long year, long month, long day);

    native long[] SetValueLong(long workflowKey, long instanceData, long value);

    native long[] SetValueMultiSelectCombo(long workflowKey, long instanceData, String[] values);

    native long[] SetValueText(long workflowKey, long instanceData, String value, boolean useNumeric);

    native long[] SetValueTime(long workflowKey, long instanceData, int hour, int minute);

    native void SetWorkflowCredentials(long workflowKey, String userName, String password);

    public native void StopPlayback(long workflowKey, boolean back, boolean minimized);

    public native void TerminateSolutionsForServerMerge();

    native int TraceInfosetApi(long workflowKey);

    native int TraceInstanceData(long workflowKey);

    native String TraceInstanceDataStr(long workflowKey, boolean onlyRunningSolution, boolean addEmptyLines);

    native String TraceInstanceDataStr2(long workflowKey, long instanceData, boolean tableOrTopLevelControlDataOnly, boolean addEmptyLines);

    native boolean TrySetOrientationLocally(long workflowKey, boolean portrait, int dimension1, int dimension2, int dimension3,
            int dimension4, int dimension5, int dimension6, int dimension7, int dimension8, int dimension9, int dimension10);

    native boolean TryToFreeMemory(long workflowKey);

    /**
     * Backs unInitialize and resetFirstPageRequest; neither changes the Java workflowKey field.
     */
    native boolean UnInitialize(long workflowKey);

    /**
     * Keyless counterpart of UnInitialize that addresses all solutions at once.
     */
    public native boolean UnInitializeAllSolutions();

    /**
     * Addresses a solution by server address and file path instead of by workflow key.
     */
    public native boolean UnInitializeSolution(String address, String filePath);

    native long[] UpdateChartsOrImages(long workflowKey, long[] chartControls);

    native long[] UpdateTableWithNextRowGroupChunk(long workflowKey, long tableInstanceData);

    /**
     * Receives the call id and message text unchanged from webSocketReceivedMessage.
     */
    native void WebSocketReceivedMessage(long workflowKey, int callID, String message);
}
