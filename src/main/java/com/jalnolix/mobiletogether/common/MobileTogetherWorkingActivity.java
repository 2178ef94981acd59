package com.jalnolix.mobiletogether.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.HashMap;

/** Renders and drives a running solution, one page of the engine after the other. */
public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase {

	/** State of one page on the workflow's page stack. */
	static class PageState {
		private final int identifier;
		private final int tabIndex;
		private final String label;
		private final int width;
		private final int height2;

		PageState(int identifier, int tabIndex, String label, int width, int height2) {
			this.identifier = identifier;
			this.tabIndex = tabIndex;
			this.label = label;
			this.width = width;
			this.height2 = height2;
		}

		int getIdentifier() { return identifier; }
		int getTabIndex() { return tabIndex; }
		String getLabel() { return label; }
		int getWidth() { return width; }
		int getHeight2() { return height2; }
	}

	/** A scroll position to restore; onDemand marks the offset of a table that loads rows on demand. */
	static class ScrollState {
		final int position;
		final boolean onDemand;
		final long rowId;

		ScrollState(int position, boolean onDemand, long rowId) {
			this.position = position;
			this.onDemand = onDemand;
			this.rowId = rowId;
		}
	}

	/** Carries the view that started an action into canSubmit. */
	static class ViewHolder {
		View view;
	}

	/** Engine handles of the views on the page. */
	static class ViewIdMap {
		final HashMap<View, Long> ids = new HashMap<>();

		long getId(View view) {
			Long id = ids.get(view);
			return id != null ? id : 0;
		}
	}

	class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
		String lastSelectedItem;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// issue 6: the chosen entry goes to the engine
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	static MobileTogetherWorkingActivity s_instance;

	static boolean ignoreBlocking;
	static int[] tmpMargins = new int[4];
	static int[] tmpInts = new int[4];
	static int[] colorBuffer = new int[3];
	static boolean[] boolScratch = new boolean[1];
	static boolean isTouchPending;
	static boolean ignoreInteractionBlock;
	static long[] longBuffer1 = new long[1];
	static float defaultWeight2 = 1.0f;
	static int[] bufferInts = new int[4];
	static int[] rgbBuffer = new int[3];
	static double[] boundsBuffer = new double[4];
	static boolean isInitialized;
	static float[] hsvBuffer = new float[3];

	long[] loadingIds;
	boolean continueActionHandling;
	int subActivityWidth;
	int subActivityHeight;
	int subActivityLandscapeWidth;
	int subActivityLandscapeHeight;
	Dialog currentDialog;
	boolean awaitingResult2;
	Paint paint = new Paint();
	final ViewIdMap viewIds = new ViewIdMap();
	final LongSparseArray<View> viewsById = new LongSparseArray<>();
	final ViewHolder[] viewHolders = { new ViewHolder() };
	boolean hideViews;
	TextView titleView;
	Rect clipRect = new Rect();
	View currentDelegate;
	View retainedView;
	boolean activityWasPaused;
	boolean isLayoutDirty;
	TabHost tabHost;
	boolean alignRight;
	int selectedIndex;
	final ArrayList<View> pendingViews = new ArrayList<>();
	final HashMap<View, ScrollState> viewStates = new HashMap<>();
	View activeView;
	final ArrayList<PanelView> pendingPanels = new ArrayList<>();
	boolean suppressAddView;
	long focusedRowId;
	final LongSparseArray<Boolean> booleanStates = new LongSparseArray<>();
	Runnable actionRunner;
	Handler handler2;

	static MobileTogetherWorkingActivity getInstance() {
		return s_instance;
	}

	/** Text sizes in sp; a drawn cell refers to its size by the slot index. */
	final ArrayList<Float> textSizeSlots = new ArrayList<>();
	final AsyncActionQueue actionQueue = new AsyncActionQueue();
	static final ArrayList<MobileTogetherWorkingActivity> s_activities = new ArrayList<>();
	BillingHelper billingHelper;
	TextToSpeechHelper textToSpeech;

	static void finishAllActivities() {
		for (MobileTogetherWorkingActivity activity : new ArrayList<>(s_activities))
			activity.finish();
	}

	/** Closes the running solution's pages before a new one is opened. */
	static void closeExisting() {
		finishAllActivities();
	}

	static boolean hasMediaPermission(Activity activity) {
		return activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED
				&& activity.checkSelfPermission(android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED;
	}

	static void requestMediaPermissions(Activity activity, int requestCode) {
		activity.requestPermissions(new String[] { android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA }, requestCode);
	}

	static int GetPixelsForTextSize(int textSize) {
		return s_instance != null ? s_instance.getSpToPxInt(textSize) : textSize;
	}

	static void GetControlWidth(long key, String[] padding, int[] lengths) {
		// issue 6: measure the texts of a control for the engine's layout
	}

	static AbstractTableLayout findInstanceRecord(View view) {
		for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent())
			if (parent instanceof AbstractTableLayout)
				return (AbstractTableLayout) parent;
		return null;
	}

	/** The nearest ancestor that is registered as a control of the page. */
	static View findAncestorControl(ViewParent parent) {
		for (; parent instanceof View; parent = parent.getParent())
			if (s_instance != null && s_instance.viewIds.getId((View) parent) != 0)
				return (View) parent;
		return null;
	}

	/** The largest bitmap side that can be drawn in one piece. */
	static float getMaxTextureSize() {
		return 4096;
	}

	static Drawable decodeTiledDrawable(Context context, byte[] data) {
		// issue 8: split an image larger than the texture limit into tiles
		return null;
	}

	static int getDarkGrayColor() {
		return 0xFF404040;
	}

	static void initPurchases(Context context) {
		// issue 10: connect the billing client for the solution's purchases
	}

	boolean isSubActivity() {
		return false;
	}

	void closeWorkflow(boolean endWorkflow) {
		// issue 6: end or keep the solution, then go back to the overview
	}

	void minimizeWorkflow(boolean goBack) {
		// issue 6: keep the solution running and show the overview
	}

	void showErrorIfAny() {
		// issue 6: show the engine's last error
	}

	String GetAttributeForPlaybackSnapshot(long key, String attribute) {
		// issue 12: playback snapshots
		return "";
	}

	String GetContentOffset(long key) {
		// issue 12: playback snapshots
		return "";
	}

	Object getRecalcMinSizes_WrapContentAutoSize(long[] keys, float totalGrids) {
		// issue 7: minimum sizes of wrap-content controls
		return null;
	}

	boolean GetSizeForConstrainedWidth(long[] fixedSize) {
		// issue 7: size of a control at a constrained width
		return false;
	}

	boolean isLockingPage() {
		return false;
	}

	void onNewPageLoaded(long[] actions, boolean locking) {
		// issue 6: build the new page from the engine's tree
	}

	void saveCursorState() {
		// issue 6: keep the focused field and its cursor
	}

	void refreshItems(long[] actions) {
		// issue 6: show the sub-page in place
	}

	void hideKeyboard(boolean clearFocus) {
		// issue 6: hide the soft keyboard
	}

	boolean isPlaybackIdle() {
		return true;
	}

	void refresh() {
		// issue 6: refresh the page
	}

	View.OnTouchListener getTouchHandler() {
		return null;
	}

	View.OnClickListener getInstantDragClickListener() {
		return null;
	}

	View.OnLongClickListener getLongClickHandler() {
		return null;
	}

	void releaseView(View view, long id) {
		viewIds.ids.remove(view);
		if (viewsById.get(id) == view)
			viewsById.remove(id);
	}

	void registerView(View view, long id) {
		viewIds.ids.put(view, id);
		viewsById.put(id, view);
	}

	int getDefaultMode() {
		return findScaleSlot(calculateTextSizes());
	}

	/** The slot of a text size, added when the size is new. */
	int findScaleSlot(float textSize) {
		int slot = textSizeSlots.indexOf(textSize);
		if (slot < 0) {
			textSizeSlots.add(textSize);
			slot = textSizeSlots.size() - 1;
		}
		return slot;
	}

	/** The default text size in sp. */
	float calculateTextSizes() {
		return 16;
	}

	boolean isBlocked() {
		return m_Task != null;
	}

	boolean isInteractionBlocked() {
		return m_Task != null && !ignoreInteractionBlock;
	}

	void refreshCurrentFocus() {
		// issue 6: hand the focused field's value to the engine
	}

	void applyStyle(View view, AbstractTableLayout layout, long id, int kind) {
		// issue 6: the engine's style for the control
	}

	View createView(long id, AbstractTableLayout parent) {
		// issue 6: the view of each control kind
		return null;
	}

	void computeMargins(View view, long id, int[] margins) {
		// issue 6: margins of a control
	}

	void applyLayoutStyle(View view, long id, AbstractTableLayout layout) {
		// issue 6: layout style of a table
	}

	long getCurrentDesignId() {
		return 0;
	}

	Pair<Object, Object> decodeImage(View view, AbstractTableLayout layout, long id, boolean scale, int width) {
		// issue 8: decode the engine's image of the control
		return new Pair<>(null, new Pair<>(null, null));
	}

	void setImageWithScale(FixedSizeImageView view, Bitmap bitmap, Drawable drawable, long id) {
		// issue 8: show the image scaled as the control says
	}

	void shiftRowsBelow(AbstractTableLayout layout, int row, float delta) {
		// issue 7: move the rows below a grown row
	}

	boolean canSubmit(ViewHolder[] holders) {
		return !isInteractionBlocked();
	}

	/** Shows what the engine changed after an event: changed values, actions, messages. */
	void applyApiResult(long[] changes) {
		// issue 6: refresh the changed nodes and handle the actions
	}

	void detachPlainView(PlainView view) {
		if (view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
	}

	SpinnerItemSelectedListener createDataSet() {
		return new SpinnerItemSelectedListener();
	}

	MultiSelectSpinner.SelectionListener getDialogClickListener() {
		// issue 6: the multi-select combo's choices go to the engine
		return null;
	}

	String getCurrentServerName() {
		return getIntent().getStringExtra("ServerName");
	}

	String getCurrentWorkflowName() {
		return getIntent().getStringExtra("DesignPath");
	}

	void submitParameters(java.util.HashMap<String, String> parameters) {
		actionQueue.enqueuePushNotification(parameters);
	}

	void sendPushNotificationTokenIfNeeded() {
		// issue 10: hand the push token to the solution's server
	}

	boolean isBusy() {
		return m_Task != null;
	}

	ScrollHeightContainer findScrollableParent(long rowId) {
		View view = viewsById.get(rowId);
		for (ViewParent parent = view != null ? view.getParent() : null; parent != null; parent = parent.getParent())
			if (parent instanceof ScrollHeightContainer)
				return (ScrollHeightContainer) parent;
		return null;
	}

	View getWorkingView() {
		return findViewById(android.R.id.content);
	}

	void startActionSave() {
		actionQueue.enqueueTextToSpeechCompleted();
	}

	void startActionByString(String message) {
		actionQueue.enqueueTextToSpeechError(message);
	}

	void startActionUndo() {
		actionQueue.enqueueTextToSpeechStarted();
	}

	boolean isContinuingAfterUpdate() {
		return continueActionHandling;
	}

	void processFocusChange(boolean hasFocus) {
		// issue 6: focus moves between fields
	}

	void scheduleTableHeightUpdate(int width, int height) {
		// issue 7: fit the tables to the new height
	}

	void bindView(View view, long id) {
		registerView(view, id);
	}

	void applyLayout(PlainView view, long id, Object unused) {
		view.relayout();
	}

	void addChildViews(long rootId, LinearLayout parent, Object unused) {
		// issue 6: the page's controls
	}

	ViewGroup createRowGroup(long rootId) {
		LinearLayout group = new LinearLayout(this);
		group.setOrientation(LinearLayout.VERTICAL);
		addChildViews(rootId, group, null);
		return group;
	}

	void scrollToControlsAfterLayout() {
		// issue 6: scroll to the focused control
	}

	void restoreScrollPositions() {
		// issue 7: restore the tables' scroll positions
	}

	void hideSoftInputOnLayout() {
		hideKeyboard(true);
	}

	void applyRowUpdate(long id, boolean value) {
		// issue 6: a switch was toggled
	}

	void refreshPage(boolean isSubmissionPart) {
		// issue 6: the back button
	}

	void startActionOpen() {
		// issue 6: the submit button
	}

	void startActionLoad() {
		// issue 6: the refresh button
	}

	void onToggleButtonClick(long id, View view) {
		// issue 6: a button was tapped
	}

	void onCheckBoxClick(long id, View view) {
		// issue 6: a check box was tapped
	}

	void onRadioButtonClick(long id, View view) {
		// issue 6: a radio button was tapped
	}

	void showContextDialog(View view) {
		// issue 6: the date dialog
	}

	void showDialogForView(View view) {
		// issue 6: the time dialog
	}

	void handleRepeatingClick(long id, View view, int progress) {
		// issue 6: the slider moved
	}

	void refreshWithValue(long id, int marker) {
		// issue 8: a map marker was tapped
	}

	void scrollToCurrentRow(ViewHolder[] holders) {
		// issue 7: scroll to the row of the tapped cell
	}

	void focusCell(MultiSelectSpinner spinner, View control, long id, int index) {
		// issue 6: focus a combo's cell
	}

	boolean isLayoutingInProgress() {
		return AbstractTableLayout.class.isInstance(MobileTogetherActivityBase.m_CurrentCalculatingAbsoluteLayout);
	}

	void processActionEvents() {
		while (!actionQueue.isEmpty())
			actionQueue.processNext(this);
	}

	void prepareProgressHandling() {
		// issue 6: the page is updated while an action runs
	}

	boolean isInAppPurchaseServiceStarted() {
		return billingHelper != null && billingHelper.isConnected();
	}

	boolean isNfcStarted() {
		return false;
	}

	boolean isGeolocationStarted() {
		return false;
	}

	boolean isLanguageSupported(String language) {
		// issue 9: text-to-speech languages
		return false;
	}

	boolean isSpeechPlaying() {
		return textToSpeech != null && textToSpeech.isSpeaking();
	}

	Object MakeAudioCallback(int id, int action) {
		// issue 9: audio players
		return new Object[] { s_m_oApplicationContext.getString(com.jalnolix.mobiletogether.R.string.mobcore_ErrorAudioPlayerNotStarted), "" };
	}

	Object MakeVideoCallback(long id, int action) {
		// issue 9: video players
		return new Object[] { s_m_oApplicationContext.getString(com.jalnolix.mobiletogether.R.string.mobcore_ErrorVideoPlayerNotStarted), "" };
	}

	void applyOption(int responseCode, String message, String[] products) {
		GetApi().setQueryAvailableProductsResponse(responseCode, message, products);
	}

	void setControlList(int responseCode, String message, String[] purchases) {
		GetApi().setQueryPurchasesResponse(responseCode, message, purchases);
	}

	void setControlValue(int responseCode, String message, String purchaseToken) {
		GetApi().setAcknowledgePurchaseResponse(responseCode, message, purchaseToken);
	}

	void handleControlEvent(int responseCode, String message, String[] purchases) {
		actionQueue.enqueuePurchaseUpdated(responseCode, message, purchases);
	}
}
