package com.jalnolix.mobiletogether.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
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
		private final int scrollY;
		private final int activeTab;
		private final String selText;
		private final int selStart;
		private final int selEnd;

		PageState(int scrollY, int activeTab, String selText, int selStart, int selEnd) {
			this.scrollY = scrollY;
			this.activeTab = activeTab;
			this.selText = selText;
			this.selStart = selStart;
			this.selEnd = selEnd;
		}

		int getScrollY() { return scrollY; }
		int getActiveTab() { return activeTab; }
		String getSelText() { return selText; }
		int getSelStart() { return selStart; }
		int getSelEnd() { return selEnd; }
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
			String item = parent.getItemAtPosition(position).toString();
			long control = viewIds.getId(parent);
			// A selection the code made itself is already the engine's value.
			if (control != 0 && !item.equals(lastSelectedItem)) {
				lastSelectedItem = item;
				applyApiResult(GetApi().setValueText(control, item, false));
			}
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
	static long[] newInstanceDataBuffer = new long[1];
	static float loadingTextSize = 1.0f;
	static int[] bufferInts = new int[4];
	static int[] rgbBuffer = new int[3];
	static double[] boundsBuffer = new double[4];
	static boolean isInitialized;
	static float[] hsvBuffer = new float[3];

	long[] loadingIds;
	boolean continueActionHandling;
	/** Size of a sub-page dialog; -1 in a page of its own. */
	int subActivityWidth = -1;
	int subActivityHeight = -1;
	int subActivityLandscapeWidth = -1;
	int subActivityLandscapeHeight = -1;
	Dialog currentDialog;
	boolean awaitingSubPageResult;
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
	final ArrayList<View> pendingViews = new ArrayList<>();
	final HashMap<View, ScrollState> viewStates = new HashMap<>();
	View activeView;
	final ArrayList<PanelView> pendingPanels = new ArrayList<>();
	boolean suppressAddView;
	long focusedRowId;
	final LongSparseArray<Boolean> booleanStates = new LongSparseArray<>();
	Runnable actionRunner;
	Handler actionHandler;

	static MobileTogetherWorkingActivity getInstance() {
		return s_instance;
	}

	/** Codes of the (code, value) pairs of the engine's change and action lists (stubs/README.md). */
	static final long k_nChanged = 1, k_nShowPage = 2, k_nEnd = 3, k_nPageBack = 4, k_nMessage = 5, k_nMinimize = 6,
			k_nShowSubpage = 7, k_nCloseSubpage = 8, k_nQueryProducts = 9, k_nQueryPurchases = 10, k_nPurchase = 11,
			k_nFullScreenImage = 12, k_nSpeak = 13, k_nReadContacts = 14, k_nReadCalendar = 15, k_nOpenFile = 16, k_nSaveFile = 17,
			k_nDownloadFile = 18, k_nStartNfc = 19, k_nPlayAudio = 20, k_nWriteNfc = 21, k_nShowPageViaSubmit = 22, k_nSubmitAndExit = 23,
			k_nSaveAndExit = 24, k_nShowWaitCursor = 25, k_nPlayVideo = 26, k_nRecordAudio = 27;
	/** Request code of the permission to record. */
	static final int k_nRequestRecordAudio = 12;
	/** Where a download or a file to save goes. */
	String targetFilePath;
	/** Style kind of a control's caption: an edit field's hint, a check box's label. */
	static final int k_nStyleCaption = 150;
	/** Style kind of a drawn cell's tooltip. */
	static final int k_nStyleTooltip = 151;
	/** The table that draws each drawn cell of the page. */
	final LongSparseArray<AbstractTableLayout> cellTables = new LongSparseArray<>();

	/** The page's views go here. */
	LinearLayout pageView;
	/** True while the code, not the user, sets a field's text. */
	boolean binding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_nWorkflowKey = getIntent().getLongExtra("WorkflowKey", 0);
		s_instance = this;
		s_activities.add(this);
		super.onCreate(savedInstanceState);
		pageView = new LinearLayout(this);
		pageView.setOrientation(LinearLayout.VERTICAL);
		WorkingScrollView scrollView = new WorkingScrollView(this);
		scrollView.addView(pageView);
		setContentView(scrollView);
		titleView = new TextView(this);
		titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textToSpeech = new TextToSpeechHelper(this);
		// Recreated for a new configuration, the page is built from the engine as it is now.
		createdOrientation = getResources().getConfiguration().orientation;
		onNewPageLoaded(savedInstanceState == null ? getIntent().getLongArrayExtra("ActionsToHandle") : null, false);
		if (savedInstanceState != null)
			onConfigurationRecreated(savedInstanceState.getInt("Orientation"));
		// A solution started or resumed from a push message gets the message it was started with.
		@SuppressWarnings("unchecked")
		java.util.HashMap<String, String> payload = (java.util.HashMap<String, String>) getIntent().getSerializableExtra("PushPayload");
		if (payload != null || getIntent().getBooleanExtra("MustPushNotifications", false))
			submitParameters(payload);
	}

	/** A turned device gives the engine the orientation's changes and starts the orientation task of the page or sub-page;
	 * any other change of the device's settings is queued for the engine. */
	void onConfigurationRecreated(int orientationBefore) {
		if (orientationBefore != getResources().getConfiguration().orientation) {
			applyApiResult(GetApi().getInstanceDataChangesOnOrientationChange());
			onExecuteAsyncTask(new WorkflowAsyncTask(this, isSubActivity() ? WorkflowAsyncTask.RequestType.k_nSetOrientationChangeSubPage
					: WorkflowAsyncTask.RequestType.k_nSetOrientationChangeMainPage));
		} else {
			actionQueue.enqueuePhoneSettingsChanged();
			processActionEvents();
		}
	}

	/** The orientation the activity was created in. */
	int createdOrientation;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("Orientation", createdOrientation);
		super.onSaveInstanceState(outState);
	}

	@Override
	void OnAfterAsyncTaskUpdateChartsOrImages(long[] changes, long[] charts) {
		applyApiResult(changes);
	}

	/** Shown again after another screen covered it, the page is reloaded when the engine says so. */
	@Override
	protected void onResume() {
		super.onResume();
		s_instance = this;
		if (activityWasPaused && GetApi().isReloadPageOnReshow()) {
			actionQueue.enqueueReloadOnReshow();
			processActionEvents();
		}
		activityWasPaused = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityWasPaused = true;
	}

	@Override
	protected void onDestroy() {
		textToSpeech.shutdown();
		while (audioPlayers.size() > 0)
			releaseAudio(audioPlayers.keyAt(0));
		releaseVideo();
		s_activities.remove(this);
		if (s_instance == this)
			s_instance = s_activities.isEmpty() ? null : s_activities.get(s_activities.size() - 1);
		super.onDestroy();
	}

	/** A finger that goes down on a signature pad keeps its moves there: the scroll containers leave them to it. */
	@Override
	public boolean dispatchTouchEvent(android.view.MotionEvent event) {
		if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
			isTouchPending = false;
			Rect bounds = new Rect();
			for (int i = 0; i < viewsById.size(); i++)
				if (viewsById.valueAt(i) instanceof SignatureView && viewsById.valueAt(i).getGlobalVisibleRect(bounds)
						&& bounds.contains((int) event.getRawX(), (int) event.getRawY()))
					isTouchPending = true;
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		actionQueue.enqueueBackPressed(false);
		processActionEvents();
	}

	/** A closed sub-page ends its dialog; the page under it shows what the sub-page changed. */
	@Override
	void OnAfterCloseSubpage(long[] actions) {
		if (isSubActivity())
			finish();
		else
			applyApiResult(actions);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ACTIVITY_START_SUBPAGE) {
			awaitingSubPageResult = false;
			onNewPageLoaded(null, false);
		} else if (requestCode == ACTIVITY_FILE_UI && resultCode == RESULT_OK && data != null) {
			onFileChosen(data.getStringExtra(MobileTogetherOpenOrSaveFileActivity.RESULT_PATH));
		}
	}

	/** A chosen file is read for the engine; a file to save is written there first. */
	void onFileChosen(String path) {
		java.io.File file = new java.io.File(path);
		try {
			if (targetFilePath != null) {
				java.nio.file.Files.write(file.toPath(), GetApi().getLastContentToSave());
				GetApi().setChosenFilePath(path, true);
			} else {
				GetApi().setChosenFileContent(java.nio.file.Files.readAllBytes(file.toPath()), file.getName(), 0);
			}
		} catch (java.io.IOException e) {
			showMessageBox(e.getLocalizedMessage());
			return;
		}
		continueActions();
	}

	/** After a device action the engine goes on with the solution's actions. */
	void continueActions() {
		onExecuteAsyncTask(new WorkflowAsyncTask(this, WorkflowAsyncTask.RequestType.k_nHandleActions));
	}

	@Override
	void OnAfterReadContacts() {
		continueActions();
	}

	@Override
	void OnAfterReadCalendar() {
		continueActions();
	}

	/** The engine's actions are handled: a wait cursor that it asked for closes. */
	@Override
	void OnAfterHandleActions(long[] actions, int action, boolean success) {
		applyApiResult(actions);
		ensureWaitCursorClosedDelayed();
	}

	/** Submitted or saved: the message box, after which the solution ends and the overview shows. */
	@Override
	void OnAfterSubmitAndExitWorkflow(long result, long[] changes) {
		OnAfterSubmitAndExitWorkflow(false);
	}

	/** The page's Submit and Refresh buttons, when the engine gives the page them; Submit enabled as it says. */
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		boolean shown = super.onCreateOptionsMenu(menu);
		if (GetApi().isShowSubmitButton())
			menu.add(0, com.jalnolix.mobiletogether.R.string.menu_submit, 0, com.jalnolix.mobiletogether.R.string.menu_submit)
					.setEnabled(GetApi().isSubmitButtonEnabled()).setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
		if (GetApi().isShowPageRefreshButton())
			menu.add(0, com.jalnolix.mobiletogether.R.string.menu_refresh, 0, com.jalnolix.mobiletogether.R.string.menu_refresh)
					.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return shown || menu.size() > 0;
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		if (item.getItemId() == com.jalnolix.mobiletogether.R.string.menu_submit)
			actionQueue.enqueueSubmitPressed();
		else if (item.getItemId() == com.jalnolix.mobiletogether.R.string.menu_refresh)
			actionQueue.enqueueRefreshPressed();
		else
			return super.onOptionsItemSelected(item);
		processActionEvents();
		return true;
	}

	/** A download ends with no error message, or with the message shown. */
	@Override
	void OnAfterAsyncTaskFileDownloaded(String error, boolean additionalDesignFile, long workflowKey) {
		if (error != null) {
			showMessageBox(error);
			return;
		}
		GetApi().setChosenFilePath(targetFilePath, false);
		continueActions();
	}

	/** Ends the solution in the engine. */
	@Override
	void EndWorkflow() {
		WorkflowManager.getInstance().removeWorkflow(m_nWorkflowKey);
		GetApi().unInitialize();
	}

	/** Shows the value the engine holds for the control. */
	void bindValue(View view, long id) {
		MobileTogetherCoreAPI api = GetApi();
		binding = true;
		if (view instanceof android.widget.CompoundButton) {
			((android.widget.CompoundButton) view).setChecked(api.getValueBool(id));
		} else if (view instanceof OffsetSeekBar) {
			((OffsetSeekBar) view).setOffsetProgress(api.getValueLong(id));
		} else if (view instanceof EditText) {
			String value = api.getValueText(id);
			if (!value.contentEquals(((EditText) view).getText()))
				((EditText) view).setText(value);
		} else if (view instanceof MultiSelectSpinner && ((MultiSelectSpinner) view).multiSelect) {
			((MultiSelectSpinner) view).setPlaceholder(String.join(", ", api.getValueMultiSelectCombo(id)));
		} else if (view instanceof Spinner) {
			String value = api.getValueText(id);
			Spinner spinner = (Spinner) view;
			for (int i = 0; i < spinner.getCount(); i++)
				if (value.contentEquals(spinner.getItemAtPosition(i).toString())) {
					((SpinnerItemSelectedListener) spinner.getOnItemSelectedListener()).lastSelectedItem = value;
					spinner.setSelection(i);
				}
		} else if (view instanceof TextView) {
			// An empty date or time shows its caption.
			String text = api.getValueText(id);
			String caption = text.isEmpty() ? api.getHasStyleValueText(id, k_nStyleCaption) : null;
			((TextView) view).setText(caption != null ? caption : text);
		}
		binding = false;
	}

	/** Queues a control's click for AsyncActionQueue, which hands it back with the control's id. */
	void queueClick(long id, Runnable enqueue) {
		GetApi().saveInstanceDataInfo(id, 1);
		enqueue.run();
		processActionEvents();
	}

	/** Text sizes in sp; a drawn cell refers to its size by the slot index. */
	final ArrayList<Float> textSizeSlots = new ArrayList<>();
	final AsyncActionQueue actionQueue = new AsyncActionQueue();
	static final ArrayList<MobileTogetherWorkingActivity> s_activities = new ArrayList<>();
	static BillingHelper billingHelper;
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

	/** The widths in pixels of the texts, in the text size of the control's view (else the default one). */
	static void GetControlWidth(long key, String[] padding, int[] lengths) {
		View view = s_instance != null ? s_instance.viewsById.get(key) : null;
		android.graphics.Paint paint = view instanceof TextView ? ((TextView) view).getPaint()
				: s_instance != null ? new TextView(s_instance).getPaint() : new android.graphics.Paint();
		for (int i = 0; i < padding.length && i < lengths.length; i++)
			lengths[i] = (int) Math.ceil(paint.measureText(padding[i]));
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

	/** An image larger than the texture limit, as tiles of at most that size, each at its place. */
	static Drawable decodeTiledDrawable(Context context, byte[] data) {
		try {
			android.graphics.BitmapRegionDecoder decoder = android.graphics.BitmapRegionDecoder.newInstance(data, 0, data.length, false);
			int tile = (int) getMaxTextureSize(), width = decoder.getWidth(), height = decoder.getHeight();
			ArrayList<Drawable> tiles = new ArrayList<>();
			ArrayList<Rect> places = new ArrayList<>();
			for (int y = 0; y < height; y += tile)
				for (int x = 0; x < width; x += tile) {
					Rect place = new Rect(x, y, Math.min(x + tile, width), Math.min(y + tile, height));
					tiles.add(new android.graphics.drawable.BitmapDrawable(context.getResources(), decoder.decodeRegion(place, null)));
					places.add(place);
				}
			android.graphics.drawable.LayerDrawable layers = new android.graphics.drawable.LayerDrawable(tiles.toArray(new Drawable[0]));
			for (int i = 0; i < places.size(); i++)
				layers.setLayerInset(i, places.get(i).left, places.get(i).top, width - places.get(i).right, height - places.get(i).bottom);
			return layers;
		} catch (java.io.IOException e) {
			LogE("MobileTogetherWorkingActivity", "decodeTiledDrawable: " + e.getMessage());
			return null;
		}
	}

	static int getDarkGrayColor() {
		return 0xFF404040;
	}

	/** The store connection is made once, when the app starts. */
	static void initPurchases(Context context) {
		if (billingHelper == null)
			billingHelper = new BillingHelper(context);
	}

	boolean isSubActivity() {
		return false;
	}

	void closeWorkflow(boolean endWorkflow) {
		EndWorkflow();
		finish();
		if (endWorkflow)
			GoBackToSolutionsOverview();
	}

	void minimizeWorkflow(boolean goBack) {
		// The navigation state goes to the engine, where resuming the solution reads it back.
		WorkflowState state = WorkflowManager.getInstance().getWorkflow(m_nWorkflowKey);
		if (state != null)
			GetApi().setRunningSolutionStateInfo(state.toXml());
		finish();
		if (goBack)
			GoBackToSolutionsOverview();
	}

	void showErrorIfAny() {
		if (GetApi().hasLastError())
			showLastErrorMessageBox();
	}

	/** A control's attribute for a playback snapshot: its text, or whether it shows, is enabled or is checked; else "". */
	String GetAttributeForPlaybackSnapshot(long key, String attribute) {
		View view = viewsById.get(key);
		if (view == null)
			return "";
		switch (attribute) {
			case "text":
				return view instanceof TextView ? ((TextView) view).getText().toString() : "";
			case "visible":
				return String.valueOf(view.isShown());
			case "enabled":
				return String.valueOf(view.isEnabled());
			case "checked":
				return view instanceof android.widget.Checkable ? String.valueOf(((android.widget.Checkable) view).isChecked()) : "";
			default:
				return "";
		}
	}

	/** How far the scroll area around the control is scrolled, as "x,y" in pixels. */
	String GetContentOffset(long key) {
		View view = viewsById.get(key);
		for (ViewParent parent = view != null ? view.getParent() : null; parent instanceof View; parent = parent.getParent())
			if (parent instanceof android.widget.ScrollView || parent instanceof android.widget.HorizontalScrollView)
				return ((View) parent).getScrollX() + "," + ((View) parent).getScrollY();
		return "0,0";
	}

	/** The width each control or drawn cell of the table being laid out needs on one line (0 for an unknown one). */
	Object getRecalcMinSizes_WrapContentAutoSize(long[] keys, float totalGrids) {
		long[] widths = new long[keys.length];
		long[] size = new long[4];
		for (int i = 0; i < keys.length; i++) {
			View view = viewsById.get(keys[i]);
			if (view != null) {
				view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				widths[i] = view.getMeasuredWidth();
			} else {
				size[0] = keys[i];
				size[1] = 0;
				if (GetSizeForConstrainedWidth(size))
					widths[i] = size[2];
			}
		}
		return widths;
	}

	/** Size of a control or drawn cell {id, width} at that width, into [2] and [3]; false for an unknown one. */
	boolean GetSizeForConstrainedWidth(long[] fixedSize) {
		View view = viewsById.get(fixedSize[0]);
		AbstractTableLayout table = cellTables.get(fixedSize[0]);
		if (view != null) {
			view.measure(View.MeasureSpec.makeMeasureSpec((int) fixedSize[1], View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			fixedSize[2] = view.getMeasuredWidth();
			fixedSize[3] = view.getMeasuredHeight();
		} else if (table != null) {
			table.measureCellSize(fixedSize[0], fixedSize[1], fixedSize);
		}
		return view != null || table != null;
	}

	/** Whether the page shown was loaded as locked (a page of the engine's progress sub-page while an action runs). */
	boolean lockingPage;

	boolean isLockingPage() {
		return lockingPage;
	}

	void onNewPageLoaded(long[] actions, boolean locking) {
		lockingPage = locking;
		saveScrollPositions(pageView);
		// A page built anew ends any pending load of more rows (ScrollLoadingView).
		isLayoutDirty = false;
		viewsById.clear();
		viewIds.ids.clear();
		cellTables.clear();
		pendingViews.clear();
		long root = isSubActivity() ? getIntent().getLongExtra("StartSubnavigation", 0) : GetApi().getCurrentPageInstanceData();
		setTitle(GetApi().getName(root));
		int tabs = isSubActivity() ? 1 : GetApi().getCurrentPageCount();
		TableLayoutBuilder builder = new TableLayoutBuilder(this);
		if (tabs <= 1)
			builder.buildSimpleTable(root);
		pageView.removeAllViews();
		tabHost = tabs > 1 ? createTabs(tabs) : null;
		if (tabHost != null)
			pageView.addView(tabHost);
		else if (builder.rootView != null)
			pageView.addView(builder.rootView);
		if (videoView != null)
			pageView.addView(videoView);
		restoreCursorState();
		restoreScrollPositions();
		applyApiResult(actions);
	}

	/** A page of several pages shows them as tabs, each built when it is first shown (WorkspaceTabFactory). */
	TabHost createTabs(int count) {
		TabHost host = new TabHost(this, null);
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		android.widget.TabWidget widget = new android.widget.TabWidget(this);
		widget.setId(android.R.id.tabs);
		android.widget.FrameLayout content = new android.widget.FrameLayout(this);
		content.setId(android.R.id.tabcontent);
		box.addView(widget);
		box.addView(content);
		host.addView(box);
		host.setup();
		// The tab in focus stays so when the page is built again.
		long focused = GetApi().getActiveInstanceRoot();
		int shown = 0;
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			GetApi().setFocusedPage(i);
			long tab = GetApi().getActiveInstanceRoot();
			names[i] = GetApi().getName(tab);
			shown = tab == focused ? i : shown;
		}
		GetApi().setFocusedPage(shown);
		for (int i = 0; i < count; i++)
			host.addTab(host.newTabSpec(String.valueOf(i)).setIndicator(names[i]).setContent(new WorkspaceTabFactory(i, null)));
		host.setCurrentTab(shown);
		// A tab built before is shown again as it is; the engine follows the tab in focus.
		host.setOnTabChangedListener(tag -> GetApi().setFocusedPage(Integer.parseInt(tag)));
		return host;
	}

	/** The engine keeps the focused control; the page built after a sub-page focuses it again, with this cursor. */
	void saveCursorState() {
		View focus = getCurrentFocus();
		GetApi().saveFocusedInstanceDataInfo(focus != null ? viewIds.getId(focus) : 0);
		cursorStart = focus instanceof EditText ? ((EditText) focus).getSelectionStart() : -1;
		cursorEnd = focus instanceof EditText ? ((EditText) focus).getSelectionEnd() : -1;
	}

	int cursorStart = -1, cursorEnd = -1;

	void restoreCursorState() {
		View focus = viewsById.get(GetApi().loadFocusedInstanceDataInfo());
		if (focus == null)
			return;
		focus.requestFocus();
		if (focus instanceof EditText && cursorStart >= 0 && cursorEnd <= ((EditText) focus).length())
			((EditText) focus).setSelection(cursorStart, cursorEnd);
	}

	/** A sub-page that is not a dialog shows in place: the page is built again from the engine's tree. */
	void refreshItems(long[] actions) {
		onNewPageLoaded(actions, false);
	}

	void hideKeyboard(boolean clearFocus) {
		android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (imm != null && focus != null)
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		if (clearFocus && focus != null)
			focus.clearFocus();
	}

	/** Idle while the engine has no playback data to run. */
	boolean isPlaybackIdle() {
		return !GetApi().isPlaybackDataAvailable();
	}

	void refresh() {
		onNewPageLoaded(null, false);
	}

	/** A table keeps where it was touched, for the drawn cell that a click or long click then finds. */
	View.OnTouchListener getTouchHandler() {
		return (v, event) -> {
			((AbstractTableLayout) v).touchX = (int) event.getX();
			((AbstractTableLayout) v).touchY = (int) event.getY();
			return false;
		};
	}

	View.OnClickListener getInstantDragClickListener() {
		return v -> ((AbstractTableLayout) v).performSelectedCellClick(false);
	}

	View.OnLongClickListener getLongClickHandler() {
		return v -> ((AbstractTableLayout) v).performSelectedCellClick(true);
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
		// The theme's text size of a plain text view, in sp.
		return new TextView(this).getTextSize() / getResources().getDisplayMetrics().scaledDensity;
	}

	boolean isBlocked() {
		return m_Task != null;
	}

	boolean isInteractionBlocked() {
		return m_Task != null && !ignoreInteractionBlock;
	}

	void refreshCurrentFocus() {
		View focus = getCurrentFocus();
		long id = focus != null ? viewIds.getId(focus) : 0;
		if (id != 0 && focus instanceof EditText)
			applyApiResult(GetApi().setValueText(id, ((EditText) focus).getText().toString(), false));
	}

	void applyStyle(View view, AbstractTableLayout layout, long id, int kind) {
		// The control's text and background colours (style kinds 16 and 18), at the default text size.
		int[] rgb = colorBuffer;
		if (view instanceof TextView) {
			((TextView) view).setTextSize(calculateTextSizes());
			if (GetApi().getHasStyleValueColor(id, 16, rgb))
				((TextView) view).setTextColor(android.graphics.Color.rgb(rgb[0], rgb[1], rgb[2]));
		} else if (view == null && layout != null) {
			layout.setCellTextSizeIndex(id, getDefaultMode());
		}
		if (view != null && GetApi().getHasStyleValueColor(id, 18, rgb))
			view.setBackgroundColor(android.graphics.Color.rgb(rgb[0], rgb[1], rgb[2]));
	}

	View createView(long id, AbstractTableLayout parent) {
		MobileTogetherCoreAPI api = GetApi();
		View view;
		switch (api.getKind(id)) {
			case 1: // label
				view = new PlainTextView(this);
				break;
			case 2: { // edit field
				final EditText edit = new EditText(this);
				edit.setHint(api.getHasStyleValueText(id, k_nStyleCaption));
				edit.addTextChangedListener(new TextWatcher() {
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					public void afterTextChanged(Editable s) {
						if (!binding)
							applyApiResult(GetApi().setValueText(id, s.toString(), false));
					}
				});
				view = edit;
				break;
			}
			case 4: // button
				view = new Button(this);
				view.setOnClickListener(v -> queueClick(id, () -> actionQueue.enqueueControlClick(false)));
				break;
			case 5: // check box
				view = new CheckBox(this);
				((CheckBox) view).setText(api.getHasStyleValueText(id, k_nStyleCaption));
				view.setOnClickListener(v -> queueClick(id, actionQueue::enqueueCheckBoxClick));
				break;
			case 11: // date
			case 12: // time
				view = new Button(this);
				boolean date = api.getKind(id) == 11;
				view.setOnClickListener(v -> queueClick(id, date ? actionQueue::enqueueDateClick : actionQueue::enqueueTimeClick));
				break;
			case 13: { // slider
				ArrayList<CharSequence> range = api.getVisibleComboBoxEntryValues(id);
				final OffsetSeekBar bar = new OffsetSeekBar(this);
				bar.setRange(Long.parseLong(range.get(0).toString()), Long.parseLong(range.get(1).toString()));
				bar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser)
							queueClick(id, () -> actionQueue.enqueueSeekBarUpdate(progress));
					}
					public void onStartTrackingTouch(android.widget.SeekBar seekBar) {}
					public void onStopTrackingTouch(android.widget.SeekBar seekBar) {}
				});
				view = bar;
				break;
			}
			case 14: // radio button
				view = new android.widget.RadioButton(this);
				((TextView) view).setText(api.getHasStyleValueText(id, k_nStyleCaption));
				view.setOnClickListener(v -> queueClick(id, actionQueue::enqueueRadioButtonClick));
				break;
			case 15: // switch
				view = new android.widget.Switch(this);
				((TextView) view).setText(api.getHasStyleValueText(id, k_nStyleCaption));
				view.setOnClickListener(v -> queueClick(id, actionQueue::enqueueSwitchClick));
				break;
			case 6: // multi-select combo
			case 7: { // combo
				boolean multi = api.getKind(id) == 6;
				MultiSelectSpinner spinner = new MultiSelectSpinner(this, true, false, 0, multi, id);
				if (multi) {
					spinner.setMultiSelect(true, id);
				}
				registerView(spinner, id);
				spinner.refreshItems(id);
				view = spinner;
				break;
			}
			case 8: { // image
				FixedSizeImageView image = new FixedSizeImageView(this, id);
				Pair<?, ?> decoded = (Pair<?, ?>) decodeImage(image, parent, id, false, 0).second;
				setImageWithScale(image, (Bitmap) decoded.first, (Drawable) decoded.second, id);
				image.setOnClickListener(v -> queueClick(id, () -> actionQueue.enqueueControlClick(false)));
				view = image;
				break;
			}
			case 9: { // signature: an empty pad in its fill colour
				SignatureView signature = new SignatureView(false, this, id, (int) api.getControlWidthOrHeight(id, true), (int) api.getControlWidthOrHeight(id, false));
				signature.setImageBitmap(signature.getBitmap());
				signature.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
				view = signature;
				break;
			}
			case 10: // map
				view = new GeoMapView(this, id);
				view.setMinimumHeight((int) api.getControlWidthOrHeight(id, false));
				break;
			case 17: { // drawn cell: the table draws its text, in its colour, and shows its tooltip
				parent.setCellText(id, api.getValueText(id));
				parent.setCellMultiline(id, true);
				int[] rgb = colorBuffer;
				if (api.getHasStyleValueColor(id, 16, rgb))
					parent.setCellTextColor(id, android.graphics.Color.rgb(rgb[0], rgb[1], rgb[2]));
				parent.setCellTooltip(id, api.getHasStyleValueText(id, k_nStyleTooltip));
				cellTables.put(id, parent);
				return null;
			}
			default:
				return null;
		}
		registerView(view, id);
		bindValue(view, id);
		return view;
	}

	void computeMargins(View view, long id, int[] margins) {
		if (!GetApi().getTopLevelControlMargin(id, margins))
			java.util.Arrays.fill(margins, 0);
	}

	void applyLayoutStyle(View view, long id, AbstractTableLayout layout) {
		// A table's fill colour (style kind 18).
		int[] rgb = colorBuffer;
		if (GetApi().getHasStyleValueColor(id, 18, rgb))
			view.setBackgroundColor(android.graphics.Color.rgb(rgb[0], rgb[1], rgb[2]));
	}

	/** The row group that a + or - button is changing (instance information 2, set by RepeatingRowButton). */
	long getCurrentDesignId() {
		return GetApi().loadInstanceDataInfo(2L);
	}

	/** The engine's image of the control: its bytes, and the decoded bitmap, scaled down to the width when asked. */
	Pair<Object, Object> decodeImage(View view, AbstractTableLayout layout, long id, boolean scale, int width) {
		byte[] data = GetApi().hasChartOrImage(id) ? GetApi().getChartOrImage(id) : null;
		Bitmap bitmap = data != null ? android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length) : null;
		if (bitmap != null && scale && width > 0 && bitmap.getWidth() > width)
			bitmap = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
		return new Pair<>(data, new Pair<>(bitmap, null));
	}

	/** Shows the bitmap (else the drawable) at its own size. */
	void setImageWithScale(FixedSizeImageView view, Bitmap bitmap, Drawable drawable, long id) {
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			view.fixedWidth = bitmap.getWidth();
			view.fixedHeight = bitmap.getHeight();
		} else {
			view.setImageDrawable(drawable);
		}
	}

	/** The views of the table below originY move down by delta, below a sub-form that grew. */
	void shiftRowsBelow(AbstractTableLayout layout, int delta, float originY) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child.getLayoutParams() instanceof android.widget.AbsoluteLayout.LayoutParams && ((android.widget.AbsoluteLayout.LayoutParams) child.getLayoutParams()).y > originY) {
				((android.widget.AbsoluteLayout.LayoutParams) child.getLayoutParams()).y += delta;
				child.requestLayout();
			}
		}
	}

	boolean canSubmit(ViewHolder[] holders) {
		return !isInteractionBlocked();
	}

	/** Shows what the engine changed after an event: changed values, actions, messages. */
	void applyApiResult(long[] changes) {
		// The page's buttons may have changed with it (options menu).
		myInvalidateOptionsMenu();
		if (changes == null)
			return;
		for (int i = 0; i + 1 < changes.length; i += 2) {
			long value = changes[i + 1];
			if (changes[i] == k_nChanged) {
				View view = viewsById.get(value);
				AbstractTableLayout table = cellTables.get(value);
				if (view != null)
					bindValue(view, value);
				else if (table != null) {
					table.setCellText(value, GetApi().getValueText(value));
					table.relayout();
					table.invalidate();
				}
			} else if (changes[i] == k_nShowPage) {
				onExecuteAsyncTask(new WorkflowAsyncTask(this, WorkflowAsyncTask.RequestType.k_nGetNextPage, false,
						getString(com.jalnolix.mobiletogether.R.string.mobcore_ContinueWorkflow), value));
			} else if (changes[i] == k_nShowPageViaSubmit) {
				onExecuteAsyncTask(new WorkflowAsyncTask(this, WorkflowAsyncTask.RequestType.k_nGetNextPageViaSend, false,
						getString(com.jalnolix.mobiletogether.R.string.mobcore_ContinueWorkflow)));
			} else if (changes[i] == k_nSubmitAndExit || changes[i] == k_nSaveAndExit) {
				onExecuteAsyncTask(new WorkflowAsyncTask(this, changes[i] == k_nSubmitAndExit
						? WorkflowAsyncTask.RequestType.k_nSubmitAndExitWorkflow : WorkflowAsyncTask.RequestType.k_nSaveAndExitWorkflow));
			} else if (changes[i] == k_nShowWaitCursor) {
				Bundle args = new Bundle();
				args.putString("msgWait", GetApi().getWaitCursorMessage());
				showDialog(WAIT_CURSOR_DIALOG_ID, args);
				continueActions();
			} else if (changes[i] == k_nShowSubpage) {
				onExecuteAsyncTask(new WorkflowAsyncTask(this, WorkflowAsyncTask.RequestType.k_nGetNextSubnavigationPageInstanceData, false,
						getString(com.jalnolix.mobiletogether.R.string.mobcore_ContinueWorkflow)));
			} else if (changes[i] == k_nCloseSubpage) {
				onExecuteAsyncTask(new WorkflowAsyncTask(this, WorkflowAsyncTask.RequestType.k_nCloseSubpage, false,
						getString(com.jalnolix.mobiletogether.R.string.mobcore_ContinueWorkflow)));
			} else if (changes[i] == k_nMinimize) {
				minimizeWorkflow(true);
			} else if (changes[i] == k_nEnd) {
				closeWorkflow(true);
			} else if (changes[i] == k_nPageBack) {
				onNewPageLoaded(null, false);
			} else if (changes[i] == k_nFullScreenImage) {
				startActivity(new android.content.Intent(this, MobileTogetherFullScreenImageActivity.class)
						.putExtra("WorkflowKey", m_nWorkflowKey).putExtra("FitToScreenSize", true));
			} else if (changes[i] == k_nSpeak) {
				textToSpeech.speak();
			} else if (changes[i] == k_nReadContacts) {
				MobileTogetherContacts contacts = new MobileTogetherContacts();
				i = contacts.parseColumns(changes, i + 1) - 2;
				onExecuteAsyncTask(new WorkflowAsyncTask(this, contacts));
			} else if (changes[i] == k_nReadCalendar) {
				onExecuteAsyncTask(new WorkflowAsyncTask(this, new MobileTogetherCalendar()));
			} else if (changes[i] == k_nOpenFile || changes[i] == k_nSaveFile) {
				boolean open = changes[i] == k_nOpenFile;
				targetFilePath = open ? null : GetApi().getLastDefaultFileName();
				startActivityForResult(new android.content.Intent(this, MobileTogetherOpenOrSaveFileActivity.class).putExtra("OpenMode", open)
						.putExtra("CurrentDirectory", MobileTogetherActivity.getDeviceDirectory(3))
						.putExtra("FileExtensionsLowerCase", open ? String.join("|", GetApi().getLastFileFilter()).toLowerCase(java.util.Locale.ROOT) : "")
						.putExtra("SaveFileName", open ? "" : targetFilePath), ACTIVITY_FILE_UI);
			} else if (changes[i] == k_nDownloadFile) {
				targetFilePath = new java.io.File(MobileTogetherActivity.getDeviceDirectory(3), GetApi().getLastDefaultFileName()).getPath();
				new java.io.File(targetFilePath).getParentFile().mkdirs();
				onExecuteAsyncTask(new WorkflowAsyncTask(this, GetApi().getLastFileToOpen(), targetFilePath, false, m_nWorkflowKey));
			} else if (changes[i] == k_nPlayAudio) {
				playAudio((int) value);
			} else if (changes[i] == k_nPlayVideo) {
				playVideo(value);
			} else if (changes[i] == k_nRecordAudio) {
				recordAudio();
			} else if (changes[i] == k_nWriteNfc) {
				nfcWritePending = true;
			} else if (changes[i] == k_nStartNfc) {
				nfcStarted = true;
			} else if (changes[i] == k_nQueryProducts) {
				billingHelper.queryProducts(GetApi().getQueryAvailableProducts());
			} else if (changes[i] == k_nQueryPurchases) {
				billingHelper.queryPurchases();
			} else if (changes[i] == k_nPurchase) {
				billingHelper.launchPurchase(GetApi().getPurchase(), this);
			} else if (changes[i] == k_nMessage) {
				View view = viewsById.get(value);
				if (view != null)
					view.requestFocus();
				showMessageBox(GetApi().getLastMessageBoxMessage());
			}
		}
	}

	void detachPlainView(PlainView view) {
		if (view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
	}

	SpinnerItemSelectedListener createDataSet() {
		return new SpinnerItemSelectedListener();
	}

	MultiSelectSpinner.SelectionListener getDialogClickListener() {
		return new MultiSelectSpinner.SelectionListener() {
			@Override
			public void onSelectionChanged(MultiSelectSpinner spinner, String[] selection) {
				long id = viewIds.getId(spinner);
				applyApiResult(GetApi().setValueMultiSelectCombo(id, selection));
				bindValue(spinner, id);
			}

			@Override
			public void onCancel() {
			}
		};
	}

	String getCurrentServerName() {
		return getIntent().getStringExtra("ServerName");
	}

	String getCurrentWorkflowName() {
		return getIntent().getStringExtra("DesignPath");
	}

	void submitParameters(java.util.HashMap<String, String> parameters) {
		actionQueue.enqueuePushNotification(parameters);
		processActionEvents();
	}

	/** Sends the push token to the solution's server when it still waits for it. */
	void sendPushNotificationTokenIfNeeded() {
		AppSettings.ServerConfig server = getSettings().findServerByName(getCurrentServerName());
		if (server != null && server.pushTokenPending && GetApi().sendPushNotificationTokenToServer()) {
			server.setPushTokenPending(false);
			getSettings().save(true);
		}
	}

	boolean isBusy() {
		return m_Task != null;
	}

	/** The scroll area of a table: around its view, else the first one inside it. */
	ScrollHeightContainer findScrollableParent(long rowId) {
		View view = viewsById.get(rowId);
		for (ViewParent parent = view != null ? view.getParent() : null; parent != null; parent = parent.getParent())
			if (parent instanceof ScrollHeightContainer)
				return (ScrollHeightContainer) parent;
		return view != null ? findScrollArea(view) : null;
	}

	static ScrollHeightContainer findScrollArea(View view) {
		if (view instanceof ScrollHeightContainer)
			return (ScrollHeightContainer) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ScrollHeightContainer found = findScrollArea(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	View getWorkingView() {
		return findViewById(android.R.id.content);
	}

	void startActionSave() {
		actionQueue.enqueueTextToSpeechCompleted();
		processActionEvents();
	}

	void startActionByString(String message) {
		actionQueue.enqueueTextToSpeechError(message);
		processActionEvents();
	}

	void startActionUndo() {
		actionQueue.enqueueTextToSpeechStarted();
		processActionEvents();
	}

	boolean isContinuingAfterUpdate() {
		return continueActionHandling;
	}

	/** A field that loses the focus hands its text to the engine. */
	void processFocusChange(boolean hasFocus) {
		if (!hasFocus)
			refreshCurrentFocus();
	}

	/** The working area has a new size (the device turned, the keyboard opened): the page's tables are laid out again for it.
	 * Its first size, before the page was ever laid out, needs no second layout. */
	void scheduleTableHeightUpdate(int width, int height) {
		if (pageView.isLaidOut())
			pageView.post(() -> relayoutTables(pageView));
	}

	static void relayoutTables(View view) {
		if (view instanceof PlainView)
			((PlainView) view).relayout();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			relayoutTables(((ViewGroup) view).getChildAt(i));
	}

	void bindView(View view, long id) {
		registerView(view, id);
	}

	void applyLayout(PlainView view, long id, Object unused) {
		view.relayout();
	}

	/** The controls under rootId, laid out as a table, go into the parent. */
	void addChildViews(long rootId, LinearLayout parent, Object unused) {
		TableLayoutBuilder builder = new TableLayoutBuilder(this);
		builder.buildSimpleTable(rootId);
		if (builder.rootView != null)
			parent.addView(builder.rootView);
	}

	ViewGroup createRowGroup(long rootId) {
		LinearLayout group = new LinearLayout(this);
		group.setOrientation(LinearLayout.VERTICAL);
		addChildViews(rootId, group, null);
		return group;
	}

	/** Focusing the engine's focused control scrolls it into view. */
	void scrollToControlsAfterLayout() {
		View focus = viewsById.get(GetApi().loadFocusedInstanceDataInfo());
		if (focus != null)
			focus.requestFocus();
	}

	/** The scroll areas that the table builder gave a saved position scroll there once they are laid out. */
	void restoreScrollPositions() {
		for (java.util.Map.Entry<View, ScrollState> entry : viewStates.entrySet()) {
			final View view = entry.getKey();
			final ScrollState state = entry.getValue();
			if (view == null || state == null)
				continue;
			view.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					if (view instanceof android.widget.HorizontalScrollView)
						view.scrollTo(state.position, 0);
					else
						view.scrollTo(0, state.position);
				}
			});
		}
		viewStates.clear();
	}

	/** Each scroll area keeps its position in the engine (ScrollY of the table it is bound to) for the next build of the page. */
	void saveScrollPositions(View view) {
		if (view instanceof ScrollHeightContainer && viewIds.getId(view) != 0)
			GetApi().setExternalInfoToSerialize(viewIds.getId(view), "ScrollY", String.valueOf(view.getScrollY()));
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			saveScrollPositions(((ViewGroup) view).getChildAt(i));
	}

	void hideSoftInputOnLayout() {
		hideKeyboard(true);
	}

	void applyRowUpdate(long id, boolean value) {
		applyApiResult(GetApi().onDesignControlButtonPressed(id, value));
	}

	void refreshPage(boolean isSubmissionPart) {
		applyApiResult(GetApi().onBackButtonPressed(true));
	}

	void startActionOpen() {
		applyApiResult(GetApi().onSubmitButtonPressed());
	}

	void startActionLoad() {
		applyApiResult(GetApi().onPageRefreshButtonPressed());
	}

	void onToggleButtonClick(long id, View view) {
		applyApiResult(GetApi().setValueBool(id, ((android.widget.CompoundButton) view).isChecked()));
	}

	void onCheckBoxClick(long id, View view) {
		applyApiResult(GetApi().setValueBool(id, ((CheckBox) view).isChecked()));
	}

	void onRadioButtonClick(long id, View view) {
		applyApiResult(GetApi().setValueBool(id, true));
	}

	void showContextDialog(View view) {
		final long id = viewIds.getId(view);
		long[] ymd = new long[3];
		java.util.Calendar today = java.util.Calendar.getInstance();
		if (GetApi().getValueDate(id, ymd).isEmpty()) {
			ymd[0] = today.get(java.util.Calendar.YEAR);
			ymd[1] = today.get(java.util.Calendar.MONTH) + 1;
			ymd[2] = today.get(java.util.Calendar.DAY_OF_MONTH);
		}
		currentDialog = new android.app.DatePickerDialog(this, (picker, year, month, day) -> {
			applyApiResult(GetApi().setValueDate(id, year, month + 1, day));
			bindValue(view, id);
		}, (int) ymd[0], (int) ymd[1] - 1, (int) ymd[2]);
		currentDialog.show();
	}

	void showDialogForView(View view) {
		final long id = viewIds.getId(view);
		int[] hm = new int[3];
		GetApi().getValueTime(id, hm);
		currentDialog = new android.app.TimePickerDialog(this, (picker, hour, minute) -> {
			applyApiResult(GetApi().setValueTime(id, hour, minute));
			bindValue(view, id);
		}, hm[0], hm[1], true);
		currentDialog.show();
	}

	void handleRepeatingClick(long id, View view, int progress) {
		applyApiResult(GetApi().setValueLong(id, ((OffsetSeekBar) view).offset + progress));
	}

	/** A map marker was tapped. */
	void refreshWithValue(long id, int marker) {
		applyApiResult(GetApi().onGeoMapMarkerClicked(id, marker));
	}

	/** The view that started the action, while it is on the page, is scrolled into view. */
	void scrollToCurrentRow(ViewHolder[] holders) {
		View view = holders[0].view;
		if (view != null && view.isAttachedToWindow())
			view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()));
	}

	/** A combo whose items were refreshed keeps the focus when the engine has it as the focused control. */
	void focusCell(MultiSelectSpinner spinner, View control, long id, int index) {
		if (id != 0 && GetApi().loadFocusedInstanceDataInfo() == id)
			(control != null ? control : spinner).requestFocus();
	}

	boolean isLayoutingInProgress() {
		return AbstractTableLayout.class.isInstance(MobileTogetherActivityBase.m_CurrentCalculatingAbsoluteLayout);
	}

	/** While the engine lays a table out, the queue waits for the layout to end. */
	void processActionEvents() {
		if (isLayoutingInProgress()) {
			pageView.post(this::processActionEvents);
			return;
		}
		while (!actionQueue.isEmpty())
			actionQueue.processNext(this);
	}

	/** The page shows the action's progress, so the wait cursor no longer covers it. */
	void prepareProgressHandling() {
		ensureWaitCursorClosed();
	}

	boolean isInAppPurchaseServiceStarted() {
		return billingHelper != null && billingHelper.isConnected();
	}

	/** Set while the solution reads NFC tags, and while a message waits for a tag to be written to. */
	boolean nfcStarted, nfcWritePending;

	/** A tag given to the activity gets the waiting message, else while the solution reads NFC it goes to the engine. */
	@Override
	protected void onNewIntent(android.content.Intent intent) {
		super.onNewIntent(intent);
		android.nfc.Tag tag = intent.getParcelableExtra(android.nfc.NfcAdapter.EXTRA_TAG, android.nfc.Tag.class);
		MobileTogetherNfcMessage message = new MobileTogetherNfcMessage();
		if (nfcWritePending && tag != null) {
			writeNfcMessage(tag);
		} else if (nfcStarted && message.readTag(tag)) {
			actionQueue.enqueueNfcMessage(message);
			processActionEvents();
		}
	}

	/** Writes the message that the engine's fields describe to the tag, then reports completion. */
	void writeNfcMessage(android.nfc.Tag tag) {
		android.nfc.NdefRecord[] records = new android.nfc.NdefRecord[GetApi().getNFCMessageRecordCount()];
		for (int i = 0; i < records.length; i++)
			records[i] = MobileTogetherNfcMessage.buildRecord(GetApi(), i, -1);
		android.nfc.tech.Ndef ndef = android.nfc.tech.Ndef.get(tag);
		try {
			if (ndef == null)
				throw new java.io.IOException(getString(com.jalnolix.mobiletogether.R.string.mobcore_ErrorNfcNotNdef));
			ndef.connect();
			ndef.writeNdefMessage(new android.nfc.NdefMessage(records));
			ndef.close();
		} catch (java.io.IOException | android.nfc.FormatException | RuntimeException e) {
			showMessageBox(e.getLocalizedMessage());
			return;
		}
		nfcWritePending = false;
		actionQueue.enqueueNfcPushCompleted();
		processActionEvents();
	}

	boolean isNfcStarted() {
		return nfcStarted;
	}

	/** No action of this app's solutions starts location tracking. */
	boolean isGeolocationStarted() {
		return false;
	}

	boolean isLanguageSupported(String language) {
		return textToSpeech != null && textToSpeech.isLanguageSupported(language);
	}

	boolean isSpeechPlaying() {
		return textToSpeech != null && textToSpeech.isSpeaking();
	}

	/** Audio players by the engine's audio id. */
	final android.util.SparseArray<android.media.MediaPlayer> audioPlayers = new android.util.SparseArray<>();

	/** Plays the engine's last audio (GetLastAudioUrl) as that player; its start, end and errors go to the engine. */
	void playAudio(int id) {
		releaseAudio(id);
		android.media.MediaPlayer player = new android.media.MediaPlayer();
		audioPlayers.put(id, player);
		player.setOnPreparedListener(p -> {
			p.start();
			actionQueue.enqueueAudioStarted(id);
			processActionEvents();
		});
		player.setOnCompletionListener(p -> {
			actionQueue.enqueueAudioCompleted(id);
			processActionEvents();
		});
		player.setOnErrorListener((p, what, extra) -> {
			actionQueue.enqueueAudioError(id, getString(com.jalnolix.mobiletogether.R.string.mobcore_ErrorAudioPlayerNotStarted) + " (" + what + ")");
			processActionEvents();
			return true;
		});
		try {
			player.setDataSource(GetApi().getLastAudioUrl());
			player.prepareAsync();
		} catch (java.io.IOException | RuntimeException e) {
			releaseAudio(id);
			actionQueue.enqueueAudioError(id, getString(com.jalnolix.mobiletogether.R.string.mobcore_ErrorAudioPlayerNotStarted));
			processActionEvents();
		}
	}

	/** The video player, the engine's instance of the video it plays, and the view below the page that shows it. */
	android.media.MediaPlayer videoPlayer;
	long videoInstance;
	android.view.SurfaceView videoView;
	/** The video view's surface while it exists: the player shows on it, and again after the page is rebuilt. */
	android.view.SurfaceHolder videoSurface;

	/** Plays the engine's last video (GetLastVideoUrl) in the video view; its start, end and errors go to the engine. */
	void playVideo(long instance) {
		releaseVideo();
		videoInstance = instance;
		GetApi().saveInstanceDataInfo(instance, instance);
		videoPlayer = new android.media.MediaPlayer();
		if (videoView == null) {
			videoView = new android.view.SurfaceView(this);
			videoView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels / 4));
			videoView.getHolder().addCallback(new android.view.SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(android.view.SurfaceHolder holder) {
					videoSurface = holder;
					if (videoPlayer != null)
						videoPlayer.setDisplay(holder);
				}

				@Override
				public void surfaceChanged(android.view.SurfaceHolder holder, int format, int width, int height) {
				}

				@Override
				public void surfaceDestroyed(android.view.SurfaceHolder holder) {
					videoSurface = null;
					if (videoPlayer != null)
						videoPlayer.setDisplay(null);
				}
			});
			pageView.addView(videoView);
		}
		videoPlayer.setDisplay(videoSurface);
		videoPlayer.setOnPreparedListener(p -> {
			p.start();
			queueVideoEvent(() -> actionQueue.enqueueVideoStarted(instance));
		});
		videoPlayer.setOnCompletionListener(p -> queueVideoEvent(() -> actionQueue.enqueueVideoCompleted(instance)));
		videoPlayer.setOnErrorListener((p, what, extra) -> {
			queueVideoEvent(() -> actionQueue.enqueueVideoError(instance, getString(com.jalnolix.mobiletogether.R.string.mobcore_ErrorVideoPlayerNotStarted) + " (" + what + ")"));
			return true;
		});
		try {
			videoPlayer.setDataSource(GetApi().getLastVideoUrl());
			videoPlayer.prepareAsync();
		} catch (java.io.IOException | RuntimeException e) {
			releaseVideo();
			queueVideoEvent(() -> actionQueue.enqueueVideoError(instance, getString(com.jalnolix.mobiletogether.R.string.mobcore_ErrorVideoPlayerNotStarted)));
		}
	}

	/** A video event names the video by its instance, which the queue looks up in the engine's instance information (kept there while the video plays). */
	void queueVideoEvent(Runnable enqueue) {
		enqueue.run();
		processActionEvents();
	}

	void releaseVideo() {
		if (videoPlayer != null)
			videoPlayer.release();
		videoPlayer = null;
	}

	/** The recorder while it records. */
	android.media.MediaRecorder recorder;

	/** Records the engine's last recording (GetLastAudioRecordingUrl, a file of the app's files) from the microphone for its
	 * maximum duration, once the permission is given; completion and errors go to the engine. A recording asked for while
	 * one runs takes its place. */
	void recordAudio() {
		if (!hasMediaPermission(this)) {
			requestMediaPermissions(this, k_nRequestRecordAudio);
			return;
		}
		if (recorder != null)
			recorder.release();
		android.media.MediaRecorder started = recorder = new android.media.MediaRecorder();
		try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(new java.io.File(getFilesDir(), GetApi().getLastAudioRecordingUrl()), "rw")) {
			file.setLength(0);
			started.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
			started.setOutputFormat(android.media.MediaRecorder.OutputFormat.THREE_GPP);
			started.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AMR_NB);
			started.setOutputFile(file.getFD());
			started.prepare();
			started.start();
		} catch (java.io.IOException | RuntimeException e) {
			started.release();
			recorder = null;
			actionQueue.enqueueAudioRecordingError(e.getLocalizedMessage());
			processActionEvents();
			return;
		}
		pageView.postDelayed(() -> {
			if (recorder != started)
				return;
			recorder = null;
			started.stop();
			started.release();
			actionQueue.enqueueAudioRecordingCompleted();
			processActionEvents();
		}, GetApi().getLastAudioRecordingMaxDuration());
	}

	/** The permission to record given, the recording starts; refused, it is the recording's error. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != k_nRequestRecordAudio)
			return;
		if (hasMediaPermission(this)) {
			recordAudio();
		} else {
			actionQueue.enqueueAudioRecordingError(getString(com.jalnolix.mobiletogether.R.string.recording_permission_refused));
			processActionEvents();
		}
	}

	void releaseAudio(int id) {
		android.media.MediaPlayer player = audioPlayers.get(id);
		if (player != null)
			player.release();
		audioPlayers.remove(id);
	}

	/** The engine's audio calls, as [error, value]: 0 whether it plays (1 or 0), 1 pause, 2 resume, 3 the position in ms, 4 stop. */
	Object MakeAudioCallback(int id, int action) {
		return mediaCallback(audioPlayers.get(id), action, com.jalnolix.mobiletogether.R.string.mobcore_ErrorAudioPlayerNotStarted, () -> releaseAudio(id));
	}

	/** An audio or video call for that player; without one, action 0 and 3 answer 0 and any other the error. */
	Object mediaCallback(android.media.MediaPlayer player, int action, int notStarted, Runnable stop) {
		if (player == null)
			return action == 0 || action == 3 ? new Object[] { null, "0" } : new Object[] { getString(notStarted), null };
		switch (action) {
			case 0:
				return new Object[] { null, player.isPlaying() ? "1" : "0" };
			case 1:
				player.pause();
				break;
			case 2:
				player.start();
				break;
			case 3:
				return new Object[] { null, String.valueOf(player.getCurrentPosition()) };
			case 4:
				stop.run();
				break;
		}
		return new Object[] { null, "" };
	}

	/** The engine's video calls for the video it plays, as its audio calls are. */
	Object MakeVideoCallback(long id, int action) {
		return mediaCallback(id == videoInstance ? videoPlayer : null, action, com.jalnolix.mobiletogether.R.string.mobcore_ErrorVideoPlayerNotStarted, this::releaseVideo);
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
		processActionEvents();
	}
}
