package com.jalnolix.mobiletogether;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnolix.mobiletogether.common.MobileTogetherSplashScreenActivity;
import com.jalnolix.mobiletogether.stubs.server.SolutionServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of running the app in Robolectric: starts the activities the app starts, hands
 * results back, lets the looper and the app's background tasks run, and acts as a user on the
 * screen (tap a text, type into a field, back, a menu item). Used by the start command and tests.
 */
public class AppHost {
    /** A started activity, the one that started it and its request code. */
    static final class Running {
        final ActivityController<? extends Activity> controller;
        final Running parent;
        final int requestCode;
        /**
         * Handed back as the request intent when the result goes to the parent.
         */
        final Intent intent;
        /** Whether another activity covers it (paused). */
        boolean covered;

        Running(ActivityController<? extends Activity> controller, Running parent, int requestCode, Intent intent) {
            this.controller = controller;
            this.parent = parent;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    /**
     * Oldest first. settle removes an activity once it is destroyed.
     */
    final List<Running> stack = new ArrayList<>();
    /**
     * Remembered so onInit is sent only once to each new engine.
     */
    private android.speech.tts.TextToSpeech initializedTts;
    /**
     * getLastRequestedPermission keeps returning the same request, so it is remembered and
     * answered only once.
     */
    private ShadowActivity.PermissionsRequest answeredRequest;

    public AppHost() {
        // The app's AsyncTasks run in background threads, as on a device.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        newProcess();
        // The device's contacts and calendar (empty until a run or a test adds to them), and its
        // text-to-speech engine, which speaks US English.
        DeviceContent.clear();
        Robolectric.setupContentProvider(DeviceContent.class, android.provider.ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(DeviceContent.class, android.provider.CalendarContract.AUTHORITY);
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
    }

    /** Each host starts like a new process: the app's static state from an earlier run is dropped. */
    public static void newProcess() {
        try {
            // These fields are reached by name. Renaming one in the app makes every host
            // construction fail with IllegalStateException.
            setStatic("com.jalnolix.mobiletogether.common.MobileTogetherActivityBase", "s_m_oApplicationContext", null);
            setStatic("com.jalnolix.mobiletogether.common.MobileTogetherActivityBase", "m_Task", null);
            setStatic("com.jalnolix.mobiletogether.common.MobileTogetherActivity", "s_m_oCreatedActivity", null);
            setStatic("com.jalnolix.mobiletogether.common.MobileTogetherWorkingActivity", "s_instance", null);
            setStatic("com.jalnolix.mobiletogether.common.MobileTogetherWorkingActivity", "billingHelper", null);
            Class.forName("com.jalnolix.mobiletogether.common.AppSettings").getMethod("reinitializeApp").invoke(null);
            java.lang.reflect.Field activities = Class.forName("com.jalnolix.mobiletogether.common.MobileTogetherWorkingActivity").getDeclaredField("s_activities");
            activities.setAccessible(true);
            ((List<?>) activities.get(null)).clear();
            com.jalnolix.mobiletogether.stubs.core.Engine.UnInitializeAllSolutions();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(String cls, String field, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** For a test's @Rule: the solutions-server stand-in on that folder, started before each test and stopped after it. */
    public static org.junit.rules.ExternalResource server(File folder) {
        return new org.junit.rules.ExternalResource() {
            private SolutionServer server;

            @Override
            protected void before() throws IOException {
                server = startServer(folder);
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }

    /** Starts the solutions-server stand-in on a folder, at the port the demo server setting names. */
    public static SolutionServer startServer(File folder) throws IOException {
        SolutionServer server = SolutionServer.start(folder, Integer.parseInt(
                org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.mobcore_DemoServer_Port)), Boolean.getBoolean("app.tls"));
        // The device's media player plays the folder's sound and video files, a second each.
        File[] sounds = folder.listFiles((dir, name) -> name.endsWith(".wav") || name.endsWith(".mp4"));
        // listFiles returns null when the folder is not a readable directory; then no media is
        // registered.
        for (File sound : sounds != null ? sounds : new File[0])
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                    "http://localhost:" + server.getPort() + "/files/" + sound.getName()), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        return server;
    }

    /** Lets that much time pass on the device, then runs until the app is idle. */
    public void waitFor(long millis) {
        // Moves the paused main looper's clock forward, so delayed messages due within millis run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /** Launches the launcher activity and runs until the app is idle. */
    public Activity launch(Intent intent) {
        // A request code of -1 and no parent: the launcher returns no result to anyone.
        start(MobileTogetherSplashScreenActivity.class, intent, null, -1);
        settle();
        return top();
    }

    public Activity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    private void start(Class<? extends Activity> cls, Intent intent, Running parent, int requestCode) {
        // The activity that the new one covers is paused, as on a device.
        for (Running below : stack)
            if (!below.covered && !below.controller.get().isFinishing()) {
                below.covered = true;
                below.controller.pause();
            }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        Running running = new Running(controller, parent, requestCode, intent);
        stack.add(running);
        controller.setup();
    }

    /** The activity the user sees: the newest one that is not finishing. */
    public Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).controller.get();
            if (!activity.isFinishing() && !activity.isDestroyed())
                return activity;
        }
        return null;
    }

    /** Runs the looper, starts what the app starts and ends what it finishes, until nothing changes. */
    @SuppressWarnings("unchecked")
    public void settle() {
        // Ends after 10 quiet rounds in a row, at least 10 × 20 ms = 200 ms with no change and no
        // background task, or after 60 s of wall-clock time.
        long end = System.currentTimeMillis() + 60000;
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // The text-to-speech service binds: the newest engine is initialized.
            android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && tts != initializedTts) {
                initializedTts = tts;
                // Nothing binds a real service here, so the engine is told directly that it is
                // ready.
                shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
            }
            boolean changed = false;
            Running top = null;
            // The newest activity that is not finishing. It answers permissions and becomes the
            // parent of a started activity.
            for (int i = stack.size() - 1; i >= 0 && top == null; i--)
                if (!stack.get(i).controller.get().isFinishing())
                    top = stack.get(i);
            // The user allows what the app asks permission for.
            ShadowActivity.PermissionsRequest request = top != null ? shadowOf(top.controller.get()).getLastRequestedPermission() : null;
            if (request != null && request != answeredRequest) {
                answeredRequest = request;
                shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                // A zero-filled array means PERMISSION_GRANTED for each permission.
                top.controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
                changed = true;
            }
            // Only the newest activity is checked for a started intent, and one intent is taken
            // per round; the loop repeats until none is left.
            Activity any = stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
            ShadowActivity.IntentForResult next = any != null ? shadowOf(any).getNextStartedActivityForResult() : null;
            // Intents without a component, such as implicit ones, are not started.
            if (next != null && next.intent.getComponent() != null) {
                try {
                    start((Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName()), next.intent, top, next.requestCode);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                changed = true;
            }
            // Iterates over a copy because finished entries are removed inside the loop.
            for (Running running : new ArrayList<>(stack)) {
                Activity activity = running.controller.get();
                if (activity.isFinishing() && !activity.isDestroyed()) {
                    running.controller.pause().stop().destroy();
                    // A result goes back only for a start with a request code and a known parent.
                    if (running.requestCode >= 0 && running.parent != null) {
                        ShadowActivity child = shadowOf(activity);
                        shadowOf(running.parent.controller.get()).receiveResult(running.intent, child.getResultCode(), child.getResultIntent());
                    }
                    stack.remove(running);
                    changed = true;
                }
            }
            // The activity in front again resumes.
            Running front = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (front != null && front.covered && !front.controller.get().isFinishing()) {
                front.covered = false;
                front.controller.resume();
                changed = true;
            }
            if (changed) {
                quiet = 0;
                continue;
            }
            // A running background task counts as activity, so the quiet count starts over.
            quiet = taskRunning() ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Runs anything posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the app's one background task (MobileTogetherActivityBase.m_Task) is under way. */
    static boolean taskRunning() {
        try {
            // A non-null m_Task counts as running. If the app leaves it set, every settle waits
            // out the full 60 s.
            java.lang.reflect.Field task = com.jalnolix.mobiletogether.common.MobileTogetherActivityBase.class.getDeclaredField("m_Task");
            task.setAccessible(true);
            return task.get(null) != null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A push message with these data reaches the app's messaging service. */
    public void push(java.util.Map<String, String> data) {
        org.robolectric.Robolectric.setupService(com.jalnolix.mobiletogether.common.MobileTogetherFirebaseMessagingService.class)
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage("server", data));
        settle();
    }

    /** The posted notifications, newest last. */
    public List<android.app.Notification> notifications() {
        android.app.NotificationManager manager = (android.app.NotificationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Taps a notification (or one of its buttons), which starts what its intent names. */
    public void tapNotification(android.app.Notification notification, int button) {
        // A negative button means the notification body; otherwise it is an index into its action
        // buttons.
        android.app.PendingIntent pending = button < 0 ? notification.contentIntent : notification.actions[button].actionIntent;
        launch(shadowOf(pending).getSavedIntent());
    }

    /** The dialog in front, if one shows. */
    public Dialog dialog() {
        // Only the latest dialog is checked; an older one still showing under a dismissed newer
        // one is not returned.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The window in front: the newest shown dialog window, else the top activity's. */
    private View screenRoot() {
        // WindowManagerGlobal is reached by reflection, because its window list is not part of the
        // public API.
        View activityRoot = top().getWindow().getDecorView();
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            @SuppressWarnings("unchecked")
            List<View> windows = (List<View>) global.getClass().getMethod("getWindowViews").invoke(global);
            for (int i = windows.size() - 1; i >= 0; i--) {
                View window = windows.get(i);
                // A dialog's window has a context around the activity, a popup window's is the activity itself.
                if (window != activityRoot && window.isAttachedToWindow() && window.getVisibility() == View.VISIBLE && (window.getContext() == top()
                        || window.getContext() instanceof android.view.ContextThemeWrapper && ((android.view.ContextThemeWrapper) window.getContext()).getBaseContext() == top()))
                    return window;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return activityRoot;
    }

    /** The views of that type on the top activity's window, in view order. */
    public <T extends View> List<T> views(Class<T> type) {
        // Only the activity's window is searched, never a dialog's.
        return collectViews(top().getWindow().getDecorView(), type, false, new ArrayList<>());
    }

    /** The views of that type under view, in view order; with visibleOnly none under a view that is not visible. */
    private static <T extends View> List<T> collectViews(View view, Class<T> type, boolean visibleOnly, List<T> found) {
        // GONE and INVISIBLE both hide the whole subtree.
        if (visibleOnly && view.getVisibility() != View.VISIBLE)
            return found;
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectViews(((ViewGroup) view).getChildAt(i), type, visibleOnly, found);
        return found;
    }

    /** The texts on the screen (the dialog in front, else the top activity), in view order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        View front = screenRoot();
        // The activity's texts come first and the front window's last. This makes a contains check
        // see both.
        if (front != top().getWindow().getDecorView())
            collect(top().getWindow().getDecorView(), texts);
        collect(front, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        for (TextView textView : collectViews(view, TextView.class, true, new ArrayList<>())) {
            CharSequence text = textView.getText();
            if (text != null && text.length() > 0)
                texts.add(text.toString());
        }
    }

    /** The visible view that shows exactly this text, looked up in the dialog in front first. */
    public View find(String text) {
        View view = find(screenRoot(), text);
        // Falls back to the activity, so text behind a dialog can still be found and tapped.
        return view != null ? view : find(top().getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        for (TextView textView : collectViews(view, TextView.class, true, new ArrayList<>()))
            if (text.contentEquals(textView.getText()))
                return textView;
        return null;
    }

    /** Taps the view showing the text, as a finger does: a combo opens its list, a list row with no click
     * handler of its own is tapped as a list item. */
    public void tap(String text) {
        View view = find(text);
        if (view == null)
            throw new IllegalStateException("no view shows \"" + text + "\" on " + texts());
        // Walks up until a view has its own click listener. A Spinner parent stops the walk, so
        // the spinner itself is clicked and opens its list.
        for (View child = view; child.getParent() instanceof View && !child.hasOnClickListeners(); child = (View) child.getParent()) {
            if (child.getParent() instanceof android.widget.Spinner)
                break;
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        tap(view);
    }

    /** An NFC tag holding a text record is held to the device: the activity in front gets it. */
    public void nfcTag(String text) throws ReflectiveOperationException {
        android.os.Bundle ndef = new android.os.Bundle();
        ndef.putParcelable("ndefmsg", new android.nfc.NdefMessage(android.nfc.NdefRecord.createTextRecord("en", text)));
        ndef.putInt("ndefmaxlength", 512);
        ndef.putInt("ndefcardstate", 2);
        ndef.putInt("ndeftype", 1);
        Object tag = android.nfc.Tag.class.getMethod("createMockTag", byte[].class, int[].class, android.os.Bundle[].class, long.class)
                .invoke(null, new byte[] { 4, 3, 2, 1 }, new int[] { 6 }, new android.os.Bundle[] { ndef }, 0L);
        Intent intent = new Intent(android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(android.nfc.NfcAdapter.EXTRA_TAG, (android.os.Parcelable) tag);
        for (int i = stack.size() - 1; i >= 0; i--)
            if (!stack.get(i).controller.get().isFinishing()) {
                // Only the newest living activity gets the intent.
                stack.get(i).controller.newIntent(intent);
                break;
            }
        settle();
    }

    /** A finger on the view at these points in turn (view coordinates): down, moves, up. */
    public void touch(View view, float[][] points) {
        long now = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // The first point is down, the last is up, and the ones between are moves. A single
            // point gives only a down event.
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == points.length - 1 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            // Event times step by 10 ms: point i is at now + 10·i.
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + i * 10L, action, points[i][0], points[i][1], 0));
        }
        settle();
    }

    /** Clicks the view, or the nearest clickable view around it. */
    public void tap(View view) {
        View clickable = view;
        while (!clickable.isClickable() && clickable.getParent() instanceof View)
            clickable = (View) clickable.getParent();
        clickable.performClick();
        settle();
    }

    /** Types into the field with this hint ("#N": the N-th field), or into the focused field when hint is null. */
    public void type(String hint, String text) {
        EditText field = null;
        if (hint != null && hint.matches("#\\d+")) {
            // N counts from 1 among the visible fields of the front window. An N past the last
            // field throws IndexOutOfBoundsException.
            field = collectViews(screenRoot(), EditText.class, true, new ArrayList<>()).get(Integer.parseInt(hint.substring(1)) - 1);
        } else if (hint != null) {
            field = findEdit(screenRoot(), hint);
        }
        // A hint no field shows falls back silently to the focused field, else the first visible
        // field.
        if (field == null) {
            View focus = dialog() != null ? dialog().getCurrentFocus() : top().getCurrentFocus();
            field = focus instanceof EditText ? (EditText) focus : findEdit(screenRoot(), null);
        }
        if (field == null)
            throw new IllegalStateException("no field to type into on " + texts());
        field.requestFocus();
        field.setText(text);
        settle();
    }

    private static EditText findEdit(View view, String hint) {
        for (EditText edit : collectViews(view, EditText.class, true, new ArrayList<>()))
            if (hint == null || hint.contentEquals(edit.getHint() != null ? edit.getHint() : ""))
                return edit;
        return null;
    }

    /** Adds a server in the settings, as a user does: its name, this machine's address and the port. */
    public void addServer(String name, int port) {
        menu("Add server");
        type("Server name", name);
        type("Address", "localhost");
        type("Port", String.valueOf(port));
        tap("Save");
    }

    /** Turns the device, portrait to landscape or back. */
    public void rotate() {
        boolean landscape = org.robolectric.RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // Landscape turns to "+port" and anything else to "+land".
        configure(landscape ? "+port" : "+land");
    }

    /** The device's settings change to these qualifiers ("+fr", "+land"): each activity gets the new configuration (and is created anew). */
    public void configure(String qualifiers) {
        org.robolectric.RuntimeEnvironment.setQualifiers(qualifiers);
        for (Running running : new ArrayList<>(stack)) {
            // Each activity settles before the next one gets the change.
            running.controller.configurationChange(org.robolectric.RuntimeEnvironment.getApplication().getResources().getConfiguration()).visible();
            settle();
        }
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null)
            dialog.onBackPressed();
        else
            top().onBackPressed();
        settle();
    }

    /** Chooses the options menu item with this title, when it is enabled. */
    public void menu(String title) {
        Activity activity = top();
        // A fresh menu is made on every call and only onCreateOptionsMenu fills it. Changes made
        // in onPrepareOptionsMenu are not seen.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle()) && menu.getItem(i).isEnabled()) {
                activity.onOptionsItemSelected(menu.getItem(i));
                settle();
                return;
            }
        throw new IllegalStateException("no enabled menu item " + title);
    }

    /** Saves what the screen shows as a PNG: the top activity and the dialog (centred) or popup (at its place) in front. */
    public void screenshot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        // Bitmaps need a width and height of at least 1, and the view may not be laid out yet.
        int width = Math.max(1, root.getWidth()), height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        View decor = screenRoot();
        if (decor != root) {
            android.view.WindowManager.LayoutParams window = (android.view.WindowManager.LayoutParams) decor.getLayoutParams();
            // A top-gravity window, such as a popup, is drawn at its x and y. Anything else is
            // centred; for example an 800 px dialog on a 1080 px screen is drawn at x = 140.
            boolean placed = (window.gravity & android.view.Gravity.VERTICAL_GRAVITY_MASK) == android.view.Gravity.TOP;
            canvas.save();
            canvas.translate(placed ? window.x : (width - decor.getWidth()) / 2f, placed ? window.y : (height - decor.getHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        // The file must have a parent directory, or getParentFile returns null.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
