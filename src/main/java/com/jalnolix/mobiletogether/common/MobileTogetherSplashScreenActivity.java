/*
 * Runs the launch sequence: it prepares settings, the native library and themes, then decides from
 * the launching intent (notification extras, shortcut extras, a run-solution URL or the
 * customized-app configuration) which solution to start, and hands it to a WorkflowAsyncTask.
 * Three gates hold both starting and finishing: pendingThemeResults, customizing and
 * pendingServerIdScan. While any gate is set, canStartOrDefer and deferFinish park the request,
 * and resumeIfIdle replays it once the theme results and design customization have come back.
 * Cloud apps without a stored token first go through an OTP request, a verify dialog and an
 * opaque-token request, which records the server before the solution starts. SplashImageView shows
 * the splash bitmap and can draw a one-time "starting" caption.
 */
package com.jalnolix.mobiletogether.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;

import com.jalnolix.mobiletogether.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileTogetherSplashScreenActivity extends MobileTogetherActivityBase 
{	
	/**
	 * Delay before finishSplash runs on platforms below API 31; from API 31 on, the splash
	 * finishes at once.
	 */
	private static final int SPLASH_DELAY_MS = 1000;

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
	 * newer splash is never unset by an older one.
	 */
	static MobileTogetherSplashScreenActivity instance;
	static MobileTogetherSplashScreenActivity getInstance() { return instance; }
	
	/**
	 * Holds the task waiting for the credentials activity; onActivityResult resumes it, and
	 * onCreate clears it on every start.
	 */
	public static WorkflowAsyncTask.TaskState pendingTaskState;

	/**
	 * Makes finishSplash run at most once per activity, even when a tap, a delayed runnable and a
	 * dialog button all call it.
	 */
	private boolean finishing = false;
	/**
	 * Set when back closes the splash without a running task, so finishSplash then skips launching
	 * the main activity.
	 */
	private boolean backPressed = false;
	/**
	 * Counts theme activities still owing a result; startThemeActivities sets it to 2 and each
	 * ACTIVITY_COLOR_THEME result decrements it.
	 */
	int pendingThemeResults = 0;
	boolean customizing = false;
	/**
	 * True from the OTP request until the opaque token arrives; it survives recreation through
	 * onSaveInstanceState and RestoreInstanceState.
	 */
	boolean pendingServerIdScan = false;
	/**
	 * A finish request parked by deferFinish, together with its launch flag, replayed by
	 * resumeIfIdle.
	 */
	boolean finishPending = false;
	boolean launchOnFinish = false;
	/**
	 * The start request parked while a gate is set; resumeIfIdle passes it back to
	 * handleStartState.
	 */
	StartState pendingStartState = null;

	/**
	 * Bundles everything handleStartState needs, so a deferred start can be replayed later with
	 * the same inputs.
	 */
	static class StartState {
		Intent intent;
		/**
		 * One-element array through which handleStartState hands the chosen solution's file name
		 * back to onCreate.
		 */
		String[] solutionName;
		SplashImageView splashView;
		boolean hasSavedServers;
		/**
		 * True when onCreate received saved state; it stops handleStartState from resuming or
		 * uninitializing an already running solution.
		 */
		boolean restoring;
		/**
		 * Only computed for cloud apps; it sends handleStartState into the OTP flow instead of
		 * starting directly.
		 */
		boolean needsToken;
	}

	/**
	 * First step of the cloud OTP flow: an error is shown in a message box; otherwise the OTP
	 * number is passed in a bundle to the verify dialog, whose button requests the opaque token.
	 */
	@Override
	void OnAfterAsyncTaskKubernetesGetOTP(String error, String otpNumber)
	{
		if(!error.isEmpty()) {
			showMessageBox(error, true);
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("otp", otpNumber);

			showDialog(KUBERNETES_VERIFY_OTP_DIALOG_ID, bundle);
		}
	}

	@Override
	void OnAfterAsyncTaskKubernetesGetOpaqueToken(String error, String jsonString)
	{
		// The one-time-password flow ends here, so starts and finishes are no longer held for it.
		pendingServerIdScan = false;
		// An empty reply body goes down the same path as an error.
		if(!error.isEmpty() || jsonString.isEmpty()) {
			showMessageBox(error, true);
		} else {
			try {
				// The reply must carry serverUrl and token; if either is missing or empty, nothing
				// is stored and no solution starts.
				JSONObject json = new JSONObject(jsonString);
				String serverUrl = json.optString("serverUrl");
				String opaqueToken = json.optString("token");
				// Port, SSL flag and workflow path come from the app configuration, not from the
				// reply.
				String workflowName = MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath();
				String portString = String.valueOf(MobileTogetherAppBase.GetInstance().GetServerPort());
				boolean useSsl = MobileTogetherAppBase.GetInstance().GetServerUsesSsl();
				
				if(!serverUrl.isEmpty() && !opaqueToken.isEmpty()) {
				
					AppSettings settings = AppSettings.getInstance();
					AppSettings.ServerConfig entity;
					boolean modified = false;

					// Servers are matched by address; an unknown address gets a new entry with an
					// empty name.
					entity = settings.findServerByAddress(serverUrl);
					if (entity == null) {
						entity = settings.createServer();
						entity.name = "";
						modified = true;
					}

					// The entry is overwritten only when one of the four values differs, so an
					// unchanged reply causes no save.
					if(!serverUrl.equals(entity.address) ||
					   !portString.equals(entity.port) ||
					    useSsl != entity.useSsl ||
					   !opaqueToken.equals(entity.opaqueToken)) {
						modified = true;
						entity.address = serverUrl;
						entity.port = portString;
						entity.useSsl = useSsl;
						entity.opaqueToken = opaqueToken;
					}

					// The deployment workflow is added to the server and marked as the docker
					// solution, which is how findDockerSolution finds it on later starts.
					AppSettings.AvailableDesignInfo design = entity.findFile(workflowName);
					if (design == null) {
						design = entity.createFile(workflowName);
						design.dockerSolution = true;
						modified = true;
					}

					if (modified)
						settings.save(false);

					settings.setCurrentServer(entity);

					// The solution is started here directly and not through the parked
					// pendingStartState.
					startOrRestoreRunningSolutionState(design, null, true, false, WorkflowEndAction.k_Undefined);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void RestoreInstanceState(Bundle savedInstanceState) {
		super.RestoreInstanceState(savedInstanceState);
		pendingServerIdScan = savedInstanceState.getBoolean("PendingServerIdScan");
	}

	/**
	 * Closes the splash and, when launchApp is set and back was not pressed, opens the activity
	 * returned by GetIntentForMobileTogetherActivity. Calls made while a gate is set are parked by
	 * deferFinish and run later from resumeIfIdle.
	 */
	protected void finishSplash(boolean launchApp) {
		if (finishing) return;
		if (!deferFinish(launchApp)) return;

		finishing = true;
		finish();

		if (launchApp && !backPressed) {
			Intent oNewActivityIntent = MobileTogetherAppBase.GetInstance().GetIntentForMobileTogetherActivity(this);
			if (oNewActivityIntent != null)
				startActivity(oNewActivityIntent);
		}

		return;
	}

	/**
	 * Returns true if a start may run now; otherwise it stores the state for resumeIfIdle, and a
	 * later call overwrites an earlier parked state.
	 */
	boolean canStartOrDefer(StartState state) {
		if (pendingThemeResults != 0 || customizing || pendingServerIdScan) {
			pendingStartState = state;
			return false;
		}
		return true;
	}

	/**
	 * Same gate check as canStartOrDefer, but for finishing; only the most recent launchApp value
	 * is kept.
	 */
	boolean deferFinish(boolean launchApp) {
		if (pendingThemeResults != 0 || customizing || pendingServerIdScan) {
			finishPending = true;
			launchOnFinish = launchApp;
			return false;
		}
		return true;
	}
	/**
	 * Only the channel with the configured id and name is registered; importance is default. Below
	 * API 26 nothing happens.
	 */
	void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.push_notification_channel_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(getString(R.string.push_notification_channel_id), name, importance);
			// Register the channel with the system
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Builds a request for the server's createOtpNumber endpoint, with the device model as query
	 * parameter and a timeout of 15; the result arrives in OnAfterAsyncTaskKubernetesGetOTP.
	 */
	void requestOtp() {
		WorkflowAsyncTask.KubernetesRequest request = new WorkflowAsyncTask.KubernetesRequest();
		request.host = "GET";
		request.user = MobileTogetherAppBase.GetInstance().GetServerAddress() + "/createOtpNumber" +
				"?mobileDeviceType=" + AppSettings.getDeviceModel();
		request.secret = null;
		request.timeout = 15;
		request.headers = null;
		WorkflowAsyncTask task = new WorkflowAsyncTask(this, request,
				WorkflowAsyncTask.RequestType.Kubernetes_MakeHttpRequest_GetOTP);
		onExecuteAsyncTask(task);
	}

	/**
	 * The count is set before the launches are posted, so the gates are already closed while the
	 * 10 ms delay runs. Both theme activities report back under ACTIVITY_COLOR_THEME, one result
	 * each.
	 */
	void startThemeActivities() {
		pendingThemeResults = 2;
		resetSystemDefaultTheme();
		final Intent themeIntent1 = new Intent(this, MobileTogetherWorkingThemeColorActivity.class);
		themeIntent1.putExtra("Theme", 1);
		final Intent themeIntent2 = new Intent(this, MobileTogetherWorkingThemeColorActivity.class);
		themeIntent2.putExtra("Theme", 2);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivityForResult(themeIntent1, ACTIVITY_COLOR_THEME);
				startActivityForResult(themeIntent2, ACTIVITY_COLOR_THEME);
			}
		}, 10);
	}

	/**
	 * Handles three results: credentials for a parked task, a return from the Play Services error
	 * dialog, and theme activities finishing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ACTIVITY_CUSTOM_APP_CHANGE_AUTH) {
			// The credentials activity has returned. If the user confirms, the stored task
			// resumes with the current server's credentials. If the user cancels, or no task is
			// pending, the splash closes.
			if (resultCode == RESULT_OK && pendingTaskState != null) {
				AppSettings.ServerConfig server = getSettings().getCurrentServer();
				
				// The stored task's own API object is used when it has one; otherwise the
				// activity's.
				MobileTogetherCoreAPI api = pendingTaskState.api != null ? pendingTaskState.api : GetApi();
				api.setWorkflowCredentials(server.username, server.password);
				// The task state still points at the activity that created it, so it is re-bound
				// to this one before the task is rebuilt.
				pendingTaskState.activity = this;

				onExecuteAsyncTask(
					getSettings().getCurrentServer(),
					new WorkflowAsyncTask(pendingTaskState));
			} else {
				finish();
			}
		}
		else if (requestCode == ACTIVITY_GOOGLE_PLAY_SERVICES) {
			// After the Play Services error dialog returns, the whole splash restarts so the
			// availability check runs again.
			finish();
			Intent restartIntent = MobileTogetherAppBase.GetInstance().GetIntentForSplashscreenActivity(this);
			if (restartIntent != null)
				startActivity(restartIntent);
		}
		else if (requestCode == ACTIVITY_COLOR_THEME) {
			// The count is floored at zero, so an extra theme result cannot make it
			// negative and block resumeIfIdle for good.
			if (pendingThemeResults > 0) --pendingThemeResults;
			// Each theme result can release the gates and replay a parked finish or start.
			resumeIfIdle();
		}
	}

	@Override
	public void onBackPressed() {
		if(null != m_Task) {
			m_Task.onCancel(null);
		} else {
			backPressed = true;
			super.onBackPressed();
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
	
		// Settings are reinitialized before anything reads them, including hasSavedServers a few
		// lines below.
		AppSettings.reinitializeApp();
		
		if(null == s_m_oApplicationContext)
			s_m_oApplicationContext = getApplicationContext();

		instance = this;

		MobileTogetherWorkingActivity.initPurchases(s_m_oApplicationContext);

		final boolean hasSavedServers = AppSettings.hasSavedServers();

		// Theme activities are started first so their results can hold back any start or finish
		// triggered later in this method.
		startThemeActivities();

		// Night mode is set before super.onCreate: forced dark below API 24, forced light through
		// API 28, and following the system above that.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
		} else if(Build.VERSION.SDK_INT <= 28) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		} else {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		}

		super.onCreate(savedInstanceState);

		if(savedInstanceState != null) {
			RestoreInstanceState(savedInstanceState);
		}
			
		// Any task left waiting for credentials from an earlier splash is dropped.
		pendingTaskState = null;
		
		// Create the image view variable
		SplashImageView splash = new SplashImageView(this);

		// Returns an error text or null; on error nothing else in the start sequence runs.
		String error = GetApi().loadNativeLibrary();

		if (null != error)
			showMessageBox(error, true);
		else {
			MobileTogetherCoreAPI.EnableTracing(false); // No tracing by default
			
			AppSettings settings = AppSettings.getInstance();

			{
				// Stores the current application class name whenever it is empty or differs from
				// the saved one, saving settings only then.
				final String lastAppClass = settings.getAppClassName();
				final String currentAppClass = MobileTogetherAppBase.GetInstance().GetApplicationClassName();

				if (lastAppClass.equals("") || (!lastAppClass.equals(currentAppClass))) {
					settings.setAppClassName(currentAppClass);

					settings.save(false);
				}
			}

			// Only on a fresh start (no saved state): saved solution instances and temp files are
			// deleted and working activities are closed. A recreated splash keeps them.
			if (null == savedInstanceState) {
				GetApiWithoutWorkflow().DeleteSavedSolutionInstances(getSaveRunningSolutionDirectory(), true);

				verifyRunningSolutions();
				MobileTogetherWorkingActivity.finishAllActivities();

				DeleteMobileTogetherTempDirectoryContent();
			}

			boolean versionChanged = false;

			// Read application version and compare it to the last saved version (if any)
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				if (null != pInfo) {
					// A version code different from the saved one marks an update: customized apps
					// resync their first server, all solutions are uninitialized, and the new code
					// is saved.
					if (settings.getLastStartedAppVersion() != pInfo.versionCode) {
						versionChanged = true;

						MobileTogetherAppBase app = MobileTogetherAppBase.GetInstance();

						if (app != null && app.IsAppCustomized())
							settings.syncFirstServerWithAppConfig();

						// Delete old instances if version changes
						GetApiWithoutWorkflow().UnInitializeAllSolutions();

						settings.setLastStartedAppVersion(pInfo.versionCode);
						settings.save(false);
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// Check if language changed and customized design file content needs to be updated
			if (MobileTogetherAppBase.GetInstance().IsAppCustomized() &&
			    !MobileTogetherAppBase.GetInstance().IsTrialRunOnClient() &&
			    !MobileTogetherAppBase.GetInstance().IsCloudApp()) {

				// Language customization applies only to customized apps that are neither trial
				// runs nor cloud apps, and it is always needed after a version change.
				String currentClientLanguage = getLanguage();

				Pair<AppSettings.ServerConfig, AppSettings.AvailableDesignInfo> server = settings.findServerFile(
						MobileTogetherAppBase.GetInstance().GetServerAddress(),
						MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath());

				boolean needsLanguageCustomization = versionChanged;

				if(server != null) {
					String json = server.first.getPersistentXml(server.second.getPath());

					try {
						JSONObject out = new JSONObject(json);
						String persistentLanguage = out.optString("PersistentLanguage");
						String clientLanguage = out.optString("ClientLanguage");

						// PersistentLanguage wins over the device language. With device "de",
						// ClientLanguage "en" and no PersistentLanguage, customization is needed;
						// with PersistentLanguage "fr", "fr" is used and the mismatch is ignored.
						// A parse error leaves the flag unchanged.
						if (!persistentLanguage.isEmpty()) {
							currentClientLanguage = persistentLanguage;
						} else if (!currentClientLanguage.equals(clientLanguage)) {
							needsLanguageCustomization = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Even with matching languages, customization runs when the design file
					// directory has no customized content.
					if (!needsLanguageCustomization) {
						if (!GetApiWithoutWorkflow().HasCustomizedAppDesignFileContent(
								server.first.getFileDirectory(server.second)))
							needsLanguageCustomization = true;
					}
				}

				if (needsLanguageCustomization) {
					// The customizing gate is set before the thread starts, and it is cleared on
					// the UI thread afterwards, so resumeIfIdle runs on the UI thread.
					setCustomizing(true);

					final boolean versionChangedCopy = versionChanged;
					final String clientLanguageCopy = currentClientLanguage;

					// Run this on a separate thread
					new Thread(new Runnable() {
						public void run() {
							SetCustomizedDesignFileContent(versionChangedCopy, clientLanguageCopy);
							runOnUiThread(new Runnable() {
								public void run() {
									setCustomizing(false);
								}
							});
						}
					}).start();
				}
			}	

			Intent intent = getIntent();

			// A task surviving in m_Task is cancelled only on a fresh start; a recreated splash
			// keeps it.
			initDeviceInfos();

			// Cancel a task left over from a previous instance
			if(null != m_Task && savedInstanceState == null) {
				m_Task.cancelTask(true);
				
				if(null != m_Task)
					m_Task.cancel(false);

				m_Task = null;
			}

			createNotificationChannel();

			// Returns false when Play Services are missing; the start is then skipped and the
			// dialog or finish path takes over.
			if (checkPlayServicesAndPush()) {
				String[] solutionName = new String[1];
				solutionName[0] = "";

				StartState startState = new StartState();
				startState.intent = intent;
				startState.solutionName = solutionName;
				startState.splashView = splash;
				startState.hasSavedServers = hasSavedServers;
				startState.restoring = savedInstanceState != null;
				// A cloud app needs a token when no docker solution is stored, its server is
				// missing, its token is empty, or the app was opened with the
				// ChangeServerViaShortcut action.
				if (MobileTogetherAppBase.GetInstance().IsCloudApp()) {
					Pair<AppSettings.ServerConfig, AppSettings.AvailableDesignInfo> solution = settings.findDockerSolution();
					startState.needsToken = solution == null || solution.first == null || solution.first.getOpaqueToken().isEmpty() ||
							(intent != null && intent.getAction() != null && intent.getAction().equals("ChangeServerViaShortcut"));
				}
				// handleStartState returns {success, shouldFinishAtEnd}.
				boolean[] results = handleStartState(startState);
				boolean success = results[0];
				boolean shouldFinishAtEnd = results[1];
				
				// When handleStartState wants the splash to finish, it does so at once from API 31
				// and otherwise after SPLASH_DELAY_MS. Else a successful start in a non-customized
				// app shows the solution name on the splash.
				if (shouldFinishAtEnd) {
					if (Build.VERSION.SDK_INT >= 31) {
						finishSplash(shouldFinishAtEnd);
					} else {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								finishSplash(shouldFinishAtEnd);
							}
						}, SPLASH_DELAY_MS);
					}
				} else if (success && !MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
					splash.setStartingText(solutionName[0]);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog;
		switch (id) {
			case CONFIRM_CHANGE_SETTINGS_VIA_URL_DIALOG_ID:
				// The current settings are pushed into the core first, so the merge query compares
				// the incoming configuration against them.
				pushServerConfiguration(getSettings());

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				boolean mergeWithExistingConfig[] = new boolean[1];
				// Fills mergeWithExistingConfig[0]: false gives a single OK button, true gives a
				// Yes/No choice.
				String mergeQueryMsg = GetApi().QueryMergeServerConfig(mergeWithExistingConfig);

				builder.setMessage(mergeQueryMsg);
				builder.setTitle(R.string.configure_servers_via_url_title);

				builder.setCancelable(false);
				
				if (!mergeWithExistingConfig[0]) {
					builder.setPositiveButton(R.string.mobcore_MessageBox_Ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							finishSplash(true);
						}
					});
				} else {
					// Yes replaces the local server list with the merged configuration, removes
					// workflows that no longer match and launches the app.
					builder.setPositiveButton(R.string.mobcore_MessageBox_Yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
													
							GetApi().TerminateSolutionsForServerMerge();
							pullServerConfiguration(getSettings());

							WorkflowManager.getInstance().removeStaleWorkflows();

							Toast.makeText(MobileTogetherSplashScreenActivity.this, R.string.configure_servers_via_url_done, Toast.LENGTH_LONG).show();

							finishSplash(true);
						}
					});
					
					// No keeps the local configuration but still launches the app.
					builder.setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							
							finishSplash(true);
						}
					});
				}

				dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				return dialog;

			case KUBERNETES_VERIFY_OTP_DIALOG_ID:
				LayoutInflater inflater = getLayoutInflater();

				final String otp;
				// Without a bundle the dialog shows an empty OTP.
				if (bundle != null)
					otp = bundle.getString("otp");
				else
					otp = "";

				final String appName = getString(MobileTogetherAppBase.GetInstance().GetResourceId_AppName());

				View view = inflater.inflate(R.layout.kubernetes_verify_otp, null);
				TextView infoText = view.findViewById(R.id.info_text);
				TextView otpText = view.findViewById(R.id.otp);

				infoText.setText(R.string.mobcore_JalnolixRecordsManagerVerifyOTPInfoText);
				otpText.setText(otp);

				AlertDialog.Builder verifyOTPDialogBuilder = new AlertDialog.Builder(this);

				verifyOTPDialogBuilder
					.setTitle(appName)
					.setView(view)
					.setNeutralButton(R.string.mobcore_JalnolixRecordsManagerVerifyOTPButtonText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// The button sends the displayed OTP on to the token request; the
								// gate stays set until OnAfterAsyncTaskKubernetesGetOpaqueToken
								// clears it.
								requestOpaqueToken(otp);
							}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						// Cancelling the dialog (outside taps are disabled below) closes the
						// splash without launching anything.
						public void onCancel(DialogInterface dialog) {
							if (dialog != null) {
								dialog.dismiss();
							}
							finish();
					}
				});

				dialog = verifyOTPDialogBuilder.create();
				dialog.setCanceledOnTouchOutside(false);
				break;
			default:
				dialog = super.onCreateDialog(id, bundle);
				break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		if(instance == this) instance = null;
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Written under the same key that RestoreInstanceState reads.
		savedInstanceState.putBoolean("PendingServerIdScan", pendingServerIdScan);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch closes the splash early; only non-customized apps then launch the main activity.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
			finishSplash(!MobileTogetherAppBase.GetInstance().IsAppCustomized());
		return true;
	}
	
	/**
	 * Replays parked work once all three gates are clear: the finish first, then the start.
	 */
	void resumeIfIdle() {
		if (pendingThemeResults != 0 || customizing || pendingServerIdScan) return;
		if (finishPending) {
			finishSplash(launchOnFinish);
			finishPending = false;
			launchOnFinish = false;
		}
		// The parked state is cleared only after handleStartState returns, so a start that parks
		// itself again is then discarded.
		if (pendingStartState != null) {
			handleStartState(pendingStartState);
			pendingStartState = null;
		}
	}
	
	/**
	 * Returns false only when Play Services are unavailable while push or the geolocation map
	 * control is in use. Apps using neither skip every check.
	 */
	boolean checkPlayServicesAndPush() {
		if (MobileTogetherAppBase.GetInstance() != null &&
			!MobileTogetherAppBase.GetInstance().GetIsReceivePushNotifications() &&
			!MobileTogetherAppBase.GetInstance().GetIsUsesGeolocationMapControl())
		{
			// packages not used
			return true;
		}

		boolean result = true;

		GoogleApiAvailability gAPI = GoogleApiAvailability.getInstance();

		// check play service compatibility
		int statusCode = gAPI.isGooglePlayServicesAvailable(this);
		if(statusCode != ConnectionResult.SUCCESS) {
			Dialog dialog = null;
			// possibly resolvable errors
			if(gAPI.isUserResolvableError(statusCode)) {
				dialog = gAPI.getErrorDialog(
					this,
					statusCode,
					ACTIVITY_GOOGLE_PLAY_SERVICES,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog)
						{
							finish();
						}
					}
				);
			}
			result = false;

			// Without a dialog the error is treated as unresolvable: a toast is shown and the
			// splash closes.
			if(null != dialog) {
				dialog.show();
			} else {

				// unresolvable error, show error
				Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
				finish();
			}
		}

		// The token is fetched whenever push is enabled, even after a failed availability check; a
		// failed fetch is only logged.
		if(MobileTogetherAppBase.GetInstance().GetIsReceivePushNotifications()) {
			// fetch fcm token and pass it on
			FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(@NonNull Task<String> task) {
						if (!task.isSuccessful()) {
							LogE("Fetching FCM registration token failed");
							return;
						}

						// Get new FCM registration token
						String token = task.getResult();

						MobileTogetherActivityBase.GetApiWithoutWorkflow().SetPushNotificationToken(token);
					}
				});
		}

		return result;
	}

	private void setCustomizing(boolean value) {
		// Every gate change goes through resumeIfIdle so parked work runs as soon as customization
		// ends.
		customizing = value;
		resumeIfIdle();
	}
	
	/**
	 * Copies the merged core configuration into the settings, matching servers by address.
	 * Example: local A, B, C and merged A, D give A updated, D created, and B and C removed.
	 */
	private void pullServerConfiguration(AppSettings settings) {
		MobileTogetherCoreAPI api = GetApi();

		api.MergeServerConfig();

		settings.setShowWorkflowsInListView(api.GetServerConfigDetailsView());
		settings.setReloadWorkflowsOnStartup(api.GetServerConfigRefreshSolutionsOnStart());

		int n = api.GetServerConfigServerCount();

		// Starts with every local server; each one matched by address is taken off, and whatever
		// remains is deleted.
		ArrayList<AppSettings.ServerConfig> toRemove = new ArrayList<>(settings.getServerList());

		for(int i = 0; i < n; ++i) {
			String address = api.GetServerConfigServerDataAddress(i);
			AppSettings.ServerConfig server = settings.findServerByAddress(address);
			if (server == null)
				server = settings.createServer();
			else
				toRemove.remove(server);

			server.name = api.GetServerConfigServerDataName(i);
			server.address = address;
			server.port = api.GetServerConfigServerDataPort(i);
			server.useSsl = api.GetServerConfigServerDataUseSsl(i);
			server.username = api.GetServerConfigServerDataUserName(i);
			server.password = api.GetServerConfigServerDataPassword(i);
			server.savePassword = api.GetServerConfigServerDataSavePassword(i);
			server.loginDisplayName = api.GetServerConfigServerDataLoginProviderDisplayName(i);
			server.loginPrefix = api.GetServerConfigServerDataLoginProviderPrefix(i);
			server.loginSuffix = api.GetServerConfigServerDataLoginProviderSuffix(i);
		}

		// Delete servers not in the new config
		for (AppSettings.ServerConfig server : toRemove) {
			settings.removeServer(server, false);
		}

		// An out-of-range index falls back to the first server; with no servers left the current
		// index is not changed.
		int activeIndex = api.GetServerConfigActiveServerIndex();
		if (activeIndex >= 0 && activeIndex < settings.getServerCount()) {
			settings.setCurrentServerIndex(activeIndex);
		} else {
			LogI("UpdateServerConfiguration - Invalid active server number");
			if (settings.getServerCount() > 0) {
				LogI("UpdateServerConfiguration - Setting the first available server");
				settings.setCurrentServerIndex(0);
			}
		}
		settings.saveCurrentServerIndex();

		// The active index is saved first, then the whole configuration.
		settings.save(true);
	}

	boolean[] handleStartState(StartState state) {
		// Decides what to start from the intent and returns {success, shouldFinishAtEnd}. Success
		// means a target was chosen; shouldFinishAtEnd stays true only when nothing took over the
		// splash, so onCreate then finishes it and launches the app normally.
		AppSettings settings = getSettings();

		boolean success = false;
		boolean shouldFinishAtEnd = true;
		if (state != null && state.intent != null) {
			HashMap<String, String> oNotificationExtras = null;
			String server = null;
			String workflow = null;
			String serverId = null;

			// Only String and Integer extras are copied, with integers turned into strings; the
			// mt_ keys also set the notification routing values.
			Bundle bundle = state.intent.getExtras();
			if (null != bundle) {
				oNotificationExtras = new HashMap<>();
				String tag = null;
				Integer notificationID = null;
				for (String key : bundle.keySet()) {
					Object value = bundle.get(key);
					if (value instanceof String) {
						if (key.equals("mt_server"))
							server = (String) value;
						if (key.equals("mt_server_id"))
							serverId = (String) value;
						if (key.equals("mt_workflow"))
							workflow = (String) value;
						if (key.equals("mt_tag"))
							tag = (String) value;

						oNotificationExtras.put(key, (String) value);
					} else if (value instanceof Integer) {
						if (key.equals("mt_remove_id"))
							notificationID = (Integer) value;

						oNotificationExtras.put(key, String.valueOf((Integer) value));
					}
				}
				// A tag or mt_remove_id cancels that notification; a missing id defaults to 0.
				if(null != tag || null != notificationID) {
					NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					nManager.cancel(tag, null != notificationID ? notificationID : 0);
				}
				// The extras are only passed on to the solution when both the server and the
				// workflow are present.
				if(server == null || workflow == null)
					oNotificationExtras = null;
			}

			// when coming from a shortcut
			String targetServer = server != null ? server : state.intent.getStringExtra("ShortcutServer");
			String targetWorkflow = workflow != null ? workflow : state.intent.getStringExtra("ShortcutPath");

			Pair<AppSettings.ServerConfig, AppSettings.AvailableDesignInfo> pair = null;
			AppSettings.ServerConfig localServer = null;
			String[] inputParameters = null;
			// an already running solution is only resumed when started from a shortcut or as cloud solution
			boolean fromShortcut = false;
			boolean fromCloudSolution = false;

			// when coming from a shortcut or notification
			if( (null != targetServer || null != serverId) && null != targetWorkflow) {
				// A server id is looked up first; without a match, a notification server is
				// matched by address and workflow, and a shortcut server by name.
				MobileTogetherActivity.SetIsOriginalSolutionStartedFromShortcut(true);

				if(null != serverId)
					localServer = settings.findServerById(serverId);
				if (localServer == null) {
					if(null != server) {
						pair = settings.findServerFile(server, workflow);
						if (pair != null) localServer = pair.first;
					} else
						localServer = settings.findServerByName(targetServer);
				}
				fromShortcut = true;
				success = true;
				shouldFinishAtEnd = false;
			} else {
				targetServer = "";
				targetWorkflow = "";
				// Without a shortcut target, a run-solution URL is checked next, and after that
				// the customized-app configuration.
				Uri data = state.intent.getData();
				if (data != null) {
					String scheme = MobileTogetherAppBase.GetInstance().GetRunSolutionUrlScheme();
					String host = MobileTogetherAppBase.GetInstance().GetRunSolutionUrlHost();

					String urlString = data.toString();
					String[] parts = GetApi().ParseMobileTogetherUrl(urlString, scheme, host);

					// A single part is an error message; it is shown in a dialog that closes the
					// splash.
					if (parts.length == 1) {
						Bundle msgBundle = new Bundle();
						msgBundle.putString("title", getString(MobileTogetherAppBase.GetInstance().GetResourceId_AppName()));
						msgBundle.putString("msg", parts[0]);
						showDialog(MESSAGEBOX_WITH_FINISH_DIALOG_ID, msgBundle);
						shouldFinishAtEnd = false;

					} else {
						// Parts are scheme, host, command, server and workflow, followed by input
						// parameters. A wrong scheme or host is only logged, and the splash then
						// finishes normally.
						String parsedScheme = parts[0];
						if (!parsedScheme.equalsIgnoreCase(scheme)) {
							LogW("HandleUrl", "Ignoring unknown URL scheme " + parsedScheme);
						} else {
							String parsedHost = parts[1];
							if (!parsedHost.equals(host)) {
								LogE("HandleUrl", "Host should be '" + host +
									"', not " + parsedHost);
							} else {
								shouldFinishAtEnd = false;
								String command = parts[2];
								if (command.equals("/run-solution")) {
									targetServer = parts[3];
									targetWorkflow = parts[4];

									// Everything after the fifth part is an input parameter; seven
									// parts give two parameters, copied from parts 5 and 6.
									final int inputParametersCount = parts.length - 5;
									// Override parameters - app is customized
									if (MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
										// Customized apps keep the URL's parameters but always
										// target their configured server and workflow.
										targetServer = MobileTogetherAppBase.GetInstance().GetServerAddress();
										targetWorkflow = MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath();
									}

									inputParameters = new String[inputParametersCount];
									System.arraycopy(parts, 5, inputParameters, 0, inputParametersCount);

									pair = settings.findServerFile(targetServer, targetWorkflow);
									localServer = pair != null ? pair.first : null;
									success = true;
								} else if (!MobileTogetherAppBase.GetInstance().IsAppCustomized() &&
										   command.equals("/change-settings")) {
									// The settings-change command is honoured only in
									// non-customized apps; anywhere else it is reported as an
									// unknown command.
									showDialog(CONFIRM_CHANGE_SETTINGS_VIA_URL_DIALOG_ID);
								} else {
									String sMessage = getString(R.string.unknown_command_in_url);
									sMessage = sMessage.replace("%s", command);
									showMessageBox(sMessage, true);
								}
							}
						}
					}
				}
				else if (MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
					// Customized apps without a URL start their configured solution; cloud apps
					// first need a token.
					shouldFinishAtEnd = false;
					String address = "";

					if(MobileTogetherAppBase.GetInstance().IsCloudApp()) {
						// The state is parked and the OTP request is sent only once, even if this
						// runs again while the flow is pending.
						if(state.needsToken) {
							pendingStartState = state;
							if (!pendingServerIdScan) {
								pendingServerIdScan = true;
								// start otp request
								requestOtp();
							}
						} else
							success = true;

						Pair<AppSettings.ServerConfig, AppSettings.AvailableDesignInfo> solution = settings.findDockerSolution();
						if (solution != null) {
							localServer = solution.first;
							address = localServer.getAddress();
							targetWorkflow = solution.second.getPath();
							fromCloudSolution = true;
						}
					} else
						success = true;

					// Non-cloud apps, and cloud apps without a stored docker solution, use the
					// configured address and workflow together with any input parameters queued
					// for this start.
					if (!fromCloudSolution) {
						address = MobileTogetherAppBase.GetInstance().GetServerAddress();
						localServer = settings.findServerByAddress(address);
						targetWorkflow = MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath();
						inputParameters = MobileTogetherActivityBase.s_m_sInputParametersToStart;
					}
					// The queued parameters are consumed on every customized start, whether or not
					// they were used.
					MobileTogetherActivityBase.s_m_sInputParametersToStart = null;
					targetServer = address;
				}
			}

			if (success) {
				// The name shown on the splash and in error messages is the file name of the
				// workflow path.
				state.solutionName[0] = AppSettings.AvailableDesignInfo.fileNameFromPath(targetWorkflow);
				AppSettings.AvailableDesignInfo localDesign = null;
				if (localServer != null)
					localDesign = pair != null ? pair.second : localServer.findFile(targetWorkflow);
				if (localDesign != null) {
					settings.setCurrentServer(localServer);
					if (canStartOrDefer(state)) {
						boolean restored = false;
						// A solution that is already running is resumed only for shortcut or cloud
						// starts; any other start uninitializes it so it starts fresh.
						if (!state.restoring && MobileTogetherCoreAPI.IsRunningSolution(localServer.name, targetWorkflow) && m_Task == null) {
							if (fromShortcut || fromCloudSolution) {
								MobileTogetherWorkingActivity.finishAllActivities();
								if (state.splashView != null) {
									setContentView(state.splashView);
								}
								startOrRestoreRunningSolutionState(localDesign, oNotificationExtras, true, false, WorkflowEndAction.k_Undefined);
								restored = true;
							} else {
								GetApi().UnInitializeSolution(localServer.name, targetWorkflow);
								WorkflowManager.getInstance().removeStaleWorkflows();
							}
						}

						// setContentView runs before the task so the splash stays visible while
						// the solution loads.
						if (!restored) {
							if (state.splashView != null) {
								setContentView(state.splashView);
							}

							if (null == m_Task) {

								final WorkflowAsyncTask task = new WorkflowAsyncTask(this, localServer.getName(), targetWorkflow, oNotificationExtras, inputParameters, getDisplayMetrics(), false, WorkflowEndAction.k_Undefined);

								// A task that never needs the server runs synchronously on this
								// thread by calling its steps in order.
								if (task.isServerAccessModeNever()) {
									task.onPreExecute();
									task.onPostExecute(task.doInBackground(new ProgressDialog[]{null}));
								} else if (!state.hasSavedServers && MobileTogetherAppBase.GetInstance().IsAppCustomized() && !MobileTogetherAppBase.GetInstance().GetIsServerAccessAlwaysAnonymous() && !MobileTogetherAppBase.GetInstance().IsTrialRunOnClient()) {
									// A customized app with no saved servers, no anonymous access
									// and no trial run asks for credentials first;
									// onActivityResult then resumes the stored task state.
									pendingTaskState = task.state;

									Intent credentials = MobileTogetherAppBase.GetInstance().GetIntentForCustomAppCredentialsActivity(s_m_oApplicationContext);
									if (credentials != null) {
										credentials.putExtra("OpenedAutomatically", true);
										startActivityForResult(credentials, ACTIVITY_CUSTOM_APP_CHANGE_AUTH);
									}
								} else
									onExecuteAsyncTask(
										settings.getCurrentServer(),
										task);
							}
						}
					} else {
						// When the start is parked, the splash is shown now and removed from the
						// state, so the replay does not set the content view again.
						if (state.splashView != null) {
							setContentView(state.splashView);
							state.splashView = null;
						}
					}
				} else {
					if (state.splashView != null) {
						setContentView(state.splashView);
					}
					// The message distinguishes an unknown server, a missing solution with newer
					// versions available, and a missing solution; %%1 becomes the solution name
					// and %%2 the server.
					showMessageBox(
						(localServer == null ?
							getString(R.string.mobcore_solution_server_not_found)
							:
							((localServer.newerWorkflowCount > 0) ?
								getString(R.string.mobcore_solution_not_found_new_versions_available)
								:
								getString(R.string.mobcore_solution_not_found)
							)
						).replace("%%1", state.solutionName[0]).replace("%%2", targetServer),
						true);
					MobileTogetherWorkingActivity.finishAllActivities();
				}
			} else {
				if (state.splashView != null) {
					setContentView(state.splashView);
				}
				MobileTogetherWorkingActivity.finishAllActivities();
			}
		}
		
		return new boolean[]{ success, shouldFinishAtEnd };
	}
	
	/**
	 * Mirrors the settings into the core's server configuration; the core list is cleared before
	 * appending, so servers are never duplicated.
	 */
	private void pushServerConfiguration(AppSettings settings) {
		MobileTogetherCoreAPI api = GetApi();

		api.SetServerConfigActiveServerIndex(settings.getCurrentServerIndex());

		api.SetServerConfigDetailsView(settings.isShowWorkflowsInListView());
		api.SetServerConfigRefreshSolutionsOnStart(settings.isReloadWorkflowsOnStartup());

		api.SetServerConfigDeleteAllServers();
		int n = settings.getServerCount();
		for(int i = 0; i < n; ++i) {
			AppSettings.ServerConfig server = settings.getServerAt(i);
			api.SetServerConfigAppendServer(server.name, server.address, server.port, server.useSsl, server.loginDisplayName, server.loginPrefix, server.loginSuffix, server.username, server.password, server.savePassword);
		}
	}

	/**
	 * Exchanges the OTP for an opaque token through the server's token endpoint; the reply is
	 * handled by OnAfterAsyncTaskKubernetesGetOpaqueToken.
	 */
	void requestOpaqueToken(String otpNumber) {
		WorkflowAsyncTask.KubernetesRequest request = new WorkflowAsyncTask.KubernetesRequest();
		request.host = "GET";
		request.user = MobileTogetherAppBase.GetInstance().GetServerAddress() + "/token?otpNumber=" + otpNumber;
		request.secret = null;
		request.timeout = 15;
		request.headers = null;
		WorkflowAsyncTask task = new WorkflowAsyncTask(this, request,
				WorkflowAsyncTask.RequestType.Kubernetes_MakeHttpRequest_GetOpaqueToken);
		onExecuteAsyncTask(task);
	}

	/**
	 * Image view showing the splash bitmap; its TextView is used only to size and measure the
	 * caption that textPaint draws.
	 */
	private static class SplashImageView extends ImageView {
		final TextView textView;
		final Paint textPaint = new Paint();
		String pendingText = null;
		/**
		 * Set only in the portrait branch; in landscape it stays 0, so the caption baseline sits
		 * one text height below the top.
		 */
		int heightPx;

		private SplashImageView(@NonNull MobileTogetherSplashScreenActivity context) {
			super(context);
			textView = new TextView(context);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			textView.setTextColor(Color.rgb(0, 71, 120));
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			textPaint.setColor(Color.rgb(0, 71, 120));
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			textPaint.setTextAlign(Paint.Align.CENTER);
			// The landscape image is used when the display is rotated by 90 or 270 degrees and the
			// app provides one.
			int rotation = context.getWindow().getWindowManager().getDefaultDisplay().getRotation();
			MobileTogetherActivityBase.DisplayMetricsHelper metrics = context.getDisplayMetrics();

			if(!(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
				&& MobileTogetherAppBase.GetInstance().GetResourceId_SplashScreenLandscape() != 0) {

				setImageResource(MobileTogetherAppBase.GetInstance().GetResourceId_SplashScreenLandscape());
				// Text size is 4.5% of a screen dimension, in millimetres: pixels divided by yDpi
				// gives inches, times 25.4 gives millimetres. A height of 2000 px at 400 dpi gives
				// 5 in, 127 mm, so the text is about 5.7 mm.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_MM, metrics.canvasWidth / metrics.yDpi * 25.4f * 0.045f);
				textPaint.setTextSize(textView.getTextSize());
			} else {
				setImageResource(MobileTogetherAppBase.GetInstance().GetResourceId_SplashScreenPortrait());
				heightPx = metrics.canvasHeight;
				textView.setTextSize(TypedValue.COMPLEX_UNIT_MM, heightPx  / metrics.yDpi * 25.4f * 0.045f);
				textPaint.setTextSize(textView.getTextSize());
			}

			// In multi-window mode the image keeps its aspect ratio; otherwise it is stretched to
			// fill the view.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context.isInMultiWindowMode()) {
				setScaleType(ScaleType.CENTER_INSIDE);
			} else {
				setScaleType(ScaleType.FIT_XY);
			}

		}

		private void setStartingText(String solutionName) {
			// Only stores the formatted caption; it is drawn on the next onDraw.
			pendingText = String.format(getContext().getString(R.string.shortcut_starting), solutionName);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			setMeasuredDimension(canvas.getWidth(), canvas.getHeight());
			if(pendingText != null && pendingText.length() > 0) {
				textView.setText(pendingText);
				textView.measure(
					MeasureSpec.makeMeasureSpec(canvas.getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(canvas.getHeight(), MeasureSpec.EXACTLY)
				);

				// The caption is centred on half the measured width, which equals the canvas
				// width, and its baseline sits at 35% of heightPx plus one text height.
				canvas.drawText(pendingText, textView.getMeasuredWidth() / 2.0f, heightPx * 0.35f + textPaint.getTextSize(), textPaint);
				// The caption is cleared after drawing, so it appears on a single draw pass only.
				pendingText = null;
			}
		}
	}
}
