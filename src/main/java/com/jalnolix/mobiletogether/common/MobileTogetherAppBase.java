package com.jalnolix.mobiletogether.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.jalnolix.mobiletogether.MainActivity;
import com.jalnolix.mobiletogether.R;
import com.jalnolix.mobiletogether.ServerSettingsActivity;

/**
 * The application: holds the app's configuration and the hooks that a customized app overrides.
 * This is the generic client: not customized, not a cloud app, no trial run. Its configuration
 * values come from the resources.
 */
public class MobileTogetherAppBase extends Application {
	private static MobileTogetherAppBase s_instance;

	@Override
	public void onCreate() {
		super.onCreate();
		s_instance = this;
	}

	public static MobileTogetherAppBase GetInstance() {
		return s_instance;
	}

	public static boolean HasInstance() {
		return s_instance != null;
	}

	public boolean IsAppCustomized() { return false; }

	public boolean IsCloudApp() { return false; }

	public boolean IsTrialRunOnClient() { return false; }

	public boolean GetIsServerAccessAlwaysAnonymous() { return false; }

	public boolean GetIsReceivePushNotifications() { return getResources().getBoolean(R.bool.receive_push_notifications); }

	public boolean GetIsUsesGeolocationMapControl() { return getResources().getBoolean(R.bool.uses_geolocation_map_control); }

	/** The workflow deployed with a customized app; the generic app deploys none. */
	public String GetWorkflowDeploymentPath() { return ""; }

	public String GetWorkflowHashKey() { return ""; }

	public long GetWorkflowID() { return 0; }

	public int GetResourceID_DesignFileContent() { return 0; }

	public String GetName() { return getString(R.string.app_name); }

	public long GetVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public String GetApplicationClassName() { return getClass().getName(); }

	public String getAppIdentifier() { return getPackageName(); }

	public String GetServerAddress() { return getString(R.string.mobcore_DemoServer_Address); }

	public int GetServerPort() { return Integer.parseInt(getString(R.string.mobcore_DemoServer_Port)); }

	public boolean GetServerUsesSsl() { return false; }

	public int GetClientTimeout() { return getResources().getInteger(R.integer.client_timeout); }

	public int GetAppTheme() { return getResources().getInteger(R.integer.app_theme); }

	public String GetRunSolutionUrlScheme() { return getString(R.string.run_solution_url_scheme); }

	public String GetRunSolutionUrlHost() { return getString(R.string.run_solution_url_host); }

	public int GetResourceId_AppName() { return R.string.app_name; }

	public int GetResourceId_LauncherIcon() { return R.drawable.ic_launcher; }

	public int GetResourceId_AboutTitle() { return R.string.about_title; }

	public int GetResourceId_AboutVersionAndCopyright() { return R.string.about_version_and_copyright; }

	public int GetResourceId_AboutLegal() { return R.string.about_legal; }

	public int GetResourceId_SplashScreenPortrait() { return R.drawable.splash_portrait; }

	public int GetResourceId_SplashScreenLandscape() { return R.drawable.splash_landscape; }

	public int GetResourceId_PushNotificationIcon() { return R.drawable.ic_notification; }

	/** Customized apps validate their own credential controls; the generic app has none. */
	public AppSettings.ServerConfig CustomAppValidateAndGetServerDataFromControls(MobileTogetherActivityBase activity, boolean save) { return null; }

	public Intent GetIntentForMobileTogetherActivity(Context context) {
		return new Intent(context, MainActivity.class);
	}

	public Intent GetIntentForSplashscreenActivity(Context context) {
		return new Intent(context, MobileTogetherSplashScreenActivity.class);
	}

	public Intent GetIntentForServerSettingActivity(Context context) {
		return new Intent(context, ServerSettingsActivity.class);
	}

	/** Only a customized app has a credentials screen or a shutdown screen. */
	public Intent GetIntentForCustomAppCredentialsActivity(Context context) { return null; }

	public Intent GetIntentForShutdownActivity(Context context) { return null; }
}
