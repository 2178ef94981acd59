/*
 * Base activity for the app's screens. It builds and fills every app dialog by numeric id, shows
 * error message boxes, runs the authentication and server-removal flows that restart a pending
 * workflow task, and keeps one shared async task alive across configuration changes. It also sizes
 * the canvas from display metrics and captures theme colours from throwaway widgets. Callers set
 * the post-dialog fields before calling showDialog; onCreateDialog builds each dialog once with
 * placeholder text, and onPrepareDialog fills the title and message from the bundle before every
 * showing. Static fields hold the single running task, the wait-cursor dialog, the measured sizes
 * and the colour schemes, so all activities share them.
 */
package com.jalnolix.mobiletogether.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnolix.mobiletogether.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class MobileTogetherActivityBase extends BaseActivity {

   public static final boolean IS_DEBUG_CLOUD_APP = false;

   /**
    * Error ids as returned by getLastErrorId. Ids 0 and 1 are not errors;
    * showLastErrorMessageBoxInternal uses the test "id >= k_nFirstError" to decide whether the box
    * gets the Error title. k_nErrorMustAuthenticate equals k_nFirstError, so 2 is both the first
    * error and the must-authenticate error.
    */
   static final int k_nErrorNoneAndContinue= 0;
   static final int k_nWorkflowEndsHere = 1;
   static final int k_nFirstError       = 2;
   static final int k_nErrorMustAuthenticate = k_nFirstError;

   static final int k_nErrorUnauthorized = 3;
   static final int k_nErrorBadCertificate = 4;
   static final int k_nErrorMustChangePassword = 5;
   static final int k_nErrorClientExecutionNotPossible_ServerSessionExpired = 6;
   static final int k_nErrorLoadingDesignFile_DoesNotExist = 7;
   static final int k_nErrorInsufficientRights = 8;
   static final int k_nErrorCorruptPersistentData = 9;
   static final int k_nErrorConnectToMTServer = 12;
   static final int k_nErrorNetwork = 11;

   static final int k_nErrorClientExecutionNotPossible_SolutionRestart = 14;

   // Constants for preparing a new dialog
   static final int AUTHENTICATE_DIALOG_ID                        = 4;
   static final int REAUTHENTICATE_DIALOG_ID                      = 5;
   static final int AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID= 6;

   static final int BAD_CERTIFICATE_DIALOG_ID = 14;

   static final int MESSAGEBOX_DIALOG_ID = 12;

   static final int MESSAGEBOXACTION_DIALOG_ID = 20;
   static final int MUST_CHANGE_PASSWORD_DIALOG_ID = 21;

   static final int DATE_DIALOG_ID = 18;
   static final int TIME_DIALOG_ID = 19;

   static final int ASK_RESTART_SOLUTION_DIALOG_ID = 24;
   static final int LOCATION_SERVICE_DISABLED_DIALOG_ID = 25;
   static final int LOCATION_SERVICE_GPS_DISABLED_DIALOG_ID = 26;
   static final int LOCATION_SERVICE_NEEDED_GPS_DISABLED_DIALOG_ID = 27;
   static final int RESET_AND_FINISH_WORKFLOW_DIALOG_ID = 31;

   private static final int m_LeftRightMarginAndPadding_Measured = -1;

   protected static final boolean IS_LOGGING_ENABLED = false;
   protected static final boolean IS_DELETE_SOLUTIONS_ENABLED = false;
   protected static final boolean IS_HOME_DIRECTORY_VISIBLE = false;
   protected static final boolean IS_USE_LISTVIEWS = true;

   protected static final int REFRESH_DESIGNFILES_DIALOG_ID = 2;
   protected static final int REFRESH_DESIGNFILES_AFTER_UPGRADE_DIALOG_ID = 3;

   /**
    * id to show dialog the for adding MobileTogether Server
    */
   protected static final int ADD_SERVER_DIALOG_ID = 1;
   protected static final int DEL_SERVER_DIALOG_ID = 8;

   /**
    * id to show dialog to select MobileTogether Server to delete 
    */
   protected static final int SELECT_SERVER_TO_DEL_DIALOG_ID = 7;

   protected static final int ASK_REMOVE_DESIGNFILE_DIALOG_ID = 11;

   /**
    * id to show dialog ask if returning the license should be tried
    */
   protected static final int ASK_RETURN_LICENSE_DIALOG_ID = 9;

   /**
    * id to show dialog if removing server anyhow or returning the License failed
    */
   static final int RETURN_LICENSE_FAILED_ASK_DELETE_SERVER_DIALOG_ID = 10;

   /**
    * ABOUT_DIALOG_ID is built here in onCreateDialog, while several other protected ids in this
    * group are not handled in this class and fall through to super.onCreateDialog.
    */
   protected static final int ABOUT_DIALOG_ID = 13;

   public static final String SHORTCUT_PATH = "ShortcutPath";
   public static final String SHORTCUT_SERVER = "ShortcutServer";

   protected static final int ADD_USERNAME_PASSWORD_DIALOG_ID = 15;
   protected static final int CHANGE_USERNAME_PASSWORD_DIALOG_ID = 16;

   protected static final int ASK_RESET_SOLUTIONS_DIALOG_ID = 23;
   protected static final int WANT_CHANGE_PASSWORD_DIALOG_ID = 22;

   protected static final int MESSAGEBOX_WITH_FINISH_DIALOG_ID = 30; 

   protected static final int SHORTCUT_NAME_DIALOG_ID = 17;

   protected static final int ASK_CHANGE_SERVERNAME_DIALOG_ID = 28;
   protected static final int CONFIRM_CHANGE_SETTINGS_VIA_URL_DIALOG_ID = 29;
   protected static final int CHANGE_AUTHENTICATION_AND_RESTART_WORKFLOW_DIALOG_ID = 32;
   protected static final int MESSAGEBOX_WITH_INTENT_DIALOG_ID = 33;
   protected static final int MESSAGEBOX_TERMINATE_RUNNING_SOLUTIONS_DIALOG_ID = 34;
   protected static final int MESSAGEBOX_DELETE_SERVER_WITH_RUNNING_SOLUTIONS_DIALOG_ID = 35;
   protected static final int MESSAGEBOX_IS_TESTRUN_VALID = 36;
   protected static final int MESSAGEBOX_QUERY_ABORT_TESTRUN = 37;
   protected static final int KUBERNETES_VERIFY_OTP_DIALOG_ID = 39;
   protected static final int MESSAGEBOX_NEXT_TESTRUN_STEP = 40;
   protected static final int NFC_DISABLED_DIALOG_ID = 41;
   protected static final int NFC_DISABLED_PUSH_DIALOG_ID = 42;
   protected static final int WAIT_CURSOR_DIALOG_ID = 43;
   protected static final int CANNOT_SUSPEND_SOLUTION_IN_MODALDIALOG_DIALOG_ID = 44;
   protected static final int GEOMAP_LOCATION_SERVICE_DISABLED_DIALOG_ID = 46;
   protected static final int MESSAGEBOX_OVERWRITE_FILE = 47;
   protected static final int CHANGE_THEME_RESTART_APP_DIALOG_ID = 48;

   /**
    * Recipient used by both the uncaught-exception report intent and sendDebugEmail.
    */
   private static final String DEBUG_EMAIL_ADDRESS = "developer@mail.example";


   /**
    * Stores a dialog id that MessageBoxDismissListener opens after the user presses OK. The
    * listener reads and clears the id, so it is used at most once. If the user cancels with back
    * instead of OK, the dialog is not opened.
    */
   public void showMessageBox(String msg, int nAdditionalDialogToShow) {
      m_nAdditionalDialogToShow = nAdditionalDialogToShow;
      showMessageBox(msg);
   }

   protected void showMessageBox(String msg) {
      showMessageBox(msg, false);
   }

   protected void showMessageBox(String msg, boolean bFinishActivityAfterMessageBox) {
      showMessageBox(msg, bFinishActivityAfterMessageBox, false, false);
   }

   /**
    * Uses the app-name string resource as the title; every untitled overload ends up here or in
    * showMessageBox(int, String, ...).
    */
   protected void showMessageBox(String msg, boolean bFinishActivityAfterMessageBox, boolean bEndWorkflowAfterMessageBox, boolean bGoBackToSolutionsOverviewAfterMessageBox) {
      showMessageBox(MobileTogetherAppBase.GetInstance().GetResourceId_AppName(), msg, bFinishActivityAfterMessageBox, bEndWorkflowAfterMessageBox, bGoBackToSolutionsOverviewAfterMessageBox);
   }

   void showMessageBox(int nTitle, int nMsg) {
      showMessageBox(nTitle, getString(nMsg), false);
   }

   void showMessageBox(int nTitle, String msg) {
      showMessageBox(nTitle, msg, false);
   }

   void showMessageBox(int nTitle, String msg, boolean bFinishActivityAfterMessageBox) {
      showMessageBox(nTitle, msg, bFinishActivityAfterMessageBox, false, false);
   }

   /**
    * Resolves the title resource to text and hands over to the String-title variant, so all titled
    * paths meet in showMessageBox_Intern.
    */
   void showMessageBox(int nTitle, String msg, boolean bFinishActivityAfterMessageBox, boolean bEndWorkflowAfterMessageBox, boolean bGoBackToSolutionsOverviewAfterMessageBox) {
      showMessageBox(getString(nTitle), msg, bFinishActivityAfterMessageBox, bEndWorkflowAfterMessageBox, bGoBackToSolutionsOverviewAfterMessageBox);
   }

   void showMessageBox(String title, String msg) {
      showMessageBox(title, msg, false, false, false);
   }

   void showMessageBox(String title, String msg, boolean bFinishActivityAfterMessageBox, boolean bEndWorkflowAfterMessageBox, boolean bGoBackToSolutionsOverviewAfterMessageBox) {
      showMessageBox_Intern(title, msg, bFinishActivityAfterMessageBox, bEndWorkflowAfterMessageBox, bGoBackToSolutionsOverviewAfterMessageBox, /* bSuppressIfExists */ false);
   }

   /**
    * The three after-box flags live in activity fields, not in the dialog, so a second message box
    * replaces the flags of one that is still open. The flags are set even when the box is
    * suppressed. A box is suppressed when asked to or while the activity is finishing. Title and
    * message travel in a bundle because the MESSAGEBOX_DIALOG_ID dialog is created once and
    * refilled in onPrepareDialog on each show.
    */
   void showMessageBox_Intern(String title, String msg, boolean bFinishActivityAfterMessageBox, boolean bEndWorkflowAfterMessageBox, boolean bGoBackToSolutionsOverviewAfterMessageBox, boolean bSuppressIfExists) {
      m_bFinishActivityAfterMessageBox = bFinishActivityAfterMessageBox;
      m_bEndWorkflowAfterMessageBox = bEndWorkflowAfterMessageBox;
      m_bGoBackToSolutionsOverviewAfterMessageBox = bGoBackToSolutionsOverviewAfterMessageBox;
      boolean bSuppress = bSuppressIfExists || isFinishing();
      if (!bSuppress) {
         try {
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("msg", msg);
            showDialog(MESSAGEBOX_DIALOG_ID, bundle);
         }
         catch (Exception ex) {
            // A failing showDialog is only printed, so callers never see an exception from a
            // message box.
            ex.printStackTrace();
         }
      }
   }

   protected void showMessageBox(int nMsg) {
      showMessageBox(getString(nMsg), false);
   }

   protected void showMessageBox(int nMsg, boolean bFinishActivityAfterMessageBox) {
      showMessageBox(getString(nMsg), bFinishActivityAfterMessageBox);
   }

   /**
    * A request code of -1 makes StartIntentListener use startActivity instead of
    * startActivityForResult.
    */
   protected void showMessageBox(int nMsg, Intent intent) {
      showMessageBox(nMsg, intent, -1);
   }

   /**
    * onCreateDialog captures the intent and request code in the listener when the dialog is
    * created, and onPrepareDialog updates only the title and message. The dialog is therefore
    * removed first; otherwise a second call would show the new text but launch the previous
    * intent.
    */
   protected void showMessageBox(int nMsg, Intent intent, int nRequestCode) {
      Bundle bundle = new Bundle();
      String title = getString(MobileTogetherAppBase.GetInstance().GetResourceId_AppName());
      String msg = getString(nMsg);
      bundle.putString("title", title);
      bundle.putString("msg", msg);
      bundle.putParcelable("intent", intent);
      bundle.putInt("requestCode", nRequestCode);
      removeDialog(MESSAGEBOX_WITH_INTENT_DIALOG_ID);
      showDialog(MESSAGEBOX_WITH_INTENT_DIALOG_ID, bundle);
   }

   /**
    * The message is applied to the ASK_RESTART_SOLUTION dialog in onPrepareDialog; the buttons,
    * built once, let the user close the workflow or restart the solution.
    */
   void showMessageBoxCloseOrRestartSolution(String msg) {
      String title = getString(MobileTogetherAppBase.GetInstance().GetResourceId_AppName());
      Bundle bundle = new Bundle();
      bundle.putString("title", title);
      bundle.putString("msg", msg);
      showDialog(ASK_RESTART_SOLUTION_DIALOG_ID, bundle);
   }

   /**
    * Removed before showing for the same reason as the intent box: the server name is captured in
    * DeleteServerListener at creation, so a stale dialog would act on the previous server.
    */
   public void ShowMessageBox_DeleteServerWithRunningSolutions(String sServerName) {
      Bundle bundle = new Bundle();
      String title = getString(MobileTogetherAppBase.GetInstance().GetResourceId_AppName());
      String msg = getString(R.string.mobcore_ServerConnectionDetails_Message_DeleteServerAndTerminateRunningSolutions);
      bundle.putString("title", title);
      bundle.putString("msg", msg);
      bundle.putString("serverName", sServerName);
      removeDialog(MESSAGEBOX_DELETE_SERVER_WITH_RUNNING_SOLUTIONS_DIALOG_ID);
      showDialog(MESSAGEBOX_DELETE_SERVER_WITH_RUNNING_SOLUTIONS_DIALOG_ID, bundle);
   }

   /**
    * nMsg is a string resource; the server name is fixed into TerminateSolutionsListener when the
    * dialog is created, hence the removeDialog first.
    */
   public void ShowMessageBox_TerminateRunningSolutions(int nMsg, String sServerName) {
      Bundle bundle = new Bundle();
      String title = getString(MobileTogetherAppBase.GetInstance().GetResourceId_AppName());
      String msg = getString(nMsg);
      bundle.putString("title", title);
      bundle.putString("msg", msg);
      bundle.putString("serverName", sServerName);
      removeDialog(MESSAGEBOX_TERMINATE_RUNNING_SOLUTIONS_DIALOG_ID);
      showDialog(MESSAGEBOX_TERMINATE_RUNNING_SOLUTIONS_DIALOG_ID, bundle);
   }

   /**
    * Reads the error from the shared API object that is not bound to a workflow, for failures
    * outside a running solution such as license or password tasks.
    */
   protected void showLastErrorMessageBoxWithoutWorkflow() {
      showLastErrorMessageBoxWithoutWorkflow(0);
   }

   void showLastErrorMessageBoxWithoutWorkflow(int  nAdditionalDialogToShow) {
      showLastErrorMessageBoxInternal(nAdditionalDialogToShow, false, false);
   }

   void showLastErrorMessageBoxWithoutWorkflow(boolean bFinishActivityAfterMessageBox) {
      showLastErrorMessageBoxInternal(0, bFinishActivityAfterMessageBox, false);
   }

   /**
    * Reads the error from this activity's workflow-bound API object (GetApi) rather than the
    * shared one.
    */
   void showLastErrorMessageBox() {
      showLastErrorMessageBox(0);
   }

   void showLastErrorMessageBox(int nAdditionalDialogToShow) {
      showLastErrorMessageBoxInternal(nAdditionalDialogToShow, false, true);
   }

   void showLastErrorMessageBox(boolean bFinishActivityAfterMessageBox) {
      showLastErrorMessageBoxInternal(0, bFinishActivityAfterMessageBox, true);
   }

   /**
    * Shows the last error of either API object and returns without a dialog when there is none.
    * The solution-restart error opens the close-or-restart dialog and ignores the other arguments.
    * Worked cases: id 6 (session expired) finishes, ends the workflow and returns to the overview;
    * id 3 shows an Error-titled box with the caller's finish flag; id 1 shows an app-titled box
    * that always finishes the activity.
    */
   void showLastErrorMessageBoxInternal(int nAdditionalDialogToShow, boolean bFinishActivityAfterMessageBox, boolean bWithWorkflow) {
      MobileTogetherCoreAPI oAPI = null;
      if (bWithWorkflow) {
         oAPI = GetApi();   
      }
      else {
         oAPI = GetApiWithoutWorkflow();
      }

      if (!oAPI.hasLastError())
         return;

      if (oAPI.getLastErrorId() == MobileTogetherActivityBase.k_nErrorClientExecutionNotPossible_SolutionRestart) {
         showMessageBoxCloseOrRestartSolution(oAPI.getLastErrorString());
      }
      else {
         // These two assignments are overwritten by showMessageBox_Intern below with the final
         // values, but the additional dialog id is only set here.
         m_nAdditionalDialogToShow = nAdditionalDialogToShow;
         m_bFinishActivityAfterMessageBox = bFinishActivityAfterMessageBox;
         boolean bGoBackToSolutionsOverviewAfterMessageBox = false;
         if (oAPI.getLastErrorId() == MobileTogetherActivityBase.k_nErrorClientExecutionNotPossible_ServerSessionExpired) {
            bFinishActivityAfterMessageBox = true;
            bGoBackToSolutionsOverviewAfterMessageBox = true;
         }

         String msg = oAPI.getLastErrorString();
         if (oAPI.getLastErrorId() >= MobileTogetherActivityBase.k_nFirstError) {
            // bGoBackToSolutionsOverviewAfterMessageBox is passed twice on purpose of the call: it
            // drives both the end-workflow and go-back flags, so both are true only for the
            // session-expired case.
            showMessageBox(R.string.Error, msg, bFinishActivityAfterMessageBox, bGoBackToSolutionsOverviewAfterMessageBox, bGoBackToSolutionsOverviewAfterMessageBox);
         }
         else {
            // Ids below k_nFirstError carry an informational message, and the activity is finished
            // after the box closes.
            showMessageBox(msg, true);
         }
      }
   }

   /**
    * load dialogs properly gets dialog content if it is a dialog we created
    */
   @Override
      protected void onPrepareDialog(int id, Dialog dialog, final Bundle args) {
         // Records the dialog so IsShowingDialog can report whether the most recently prepared
         // dialog is on screen.
         super.onPrepareDialog(id, dialog, args);
         SetLastPreparedDialog(dialog);

         switch (id) {

            case AUTHENTICATE_DIALOG_ID:
            case REAUTHENTICATE_DIALOG_ID:
            case AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID:

               // The credential dialogs are filled only while a task is running or its state is
               // saved. The running task's state is copied to m_TaskSettingsSafe so the OK handler
               // can start a new task after m_Task has been cleared.
               if (m_Task != null || m_TaskSettingsSafe != null)
               {
                  if (m_Task != null)
                     m_TaskSettingsSafe = m_Task.state;

                  TextView tv = (TextView) dialog.findViewById(R.id.description);
                  EditText usernameEdit = (EditText) dialog.findViewById(R.id.username_edit);
                  final EditText passwordEdit =
                     (EditText) dialog.findViewById(R.id.password_edit);
                  final ImageButton resetPasswordButton = (ImageButton) dialog.findViewById(R.id.resetPassword);
                  // With a server name set by the server-management flow, that server is edited;
                  // otherwise the current server is.
                  AppSettings.ServerConfig selectedServer = (m_sServerNameToHandle != null ? getSettings().findServerByName(m_sServerNameToHandle) : getSettings().getCurrentServer());

                  usernameEdit.setText(selectedServer.username);
                  // The password field is cleared on every showing; only the username is prefilled
                  // from the stored configuration.
                  passwordEdit.setText("");
                  if (id == AUTHENTICATE_DIALOG_ID) {
                     tv.setText(R.string.mobcore_AuthMsgText); 
                     passwordEdit.setHint(null);
                     passwordEdit.requestFocus();
                  }
                  else if (id == REAUTHENTICATE_DIALOG_ID) {
                     tv.setText(R.string.mobcommon_ReAuthMsgText); 
                     passwordEdit.setHint(null);
                     passwordEdit.requestFocus();
                  }
                  else {
                     tv.setText(R.string.mobcommon_WrongUsernameOrPassword); 
                     // The hint marks that an empty field keeps the stored password. The reset
                     // button clears the hint, and the OK handler then accepts an empty field as a
                     // real empty password.
                     passwordEdit.setHint(R.string.unchanged);
                     resetPasswordButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                           public void onClick(View view) {
                              passwordEdit.setHint("");
                              passwordEdit.setText("");
                           }
                     });
                  }

                  // The edit text is found through the checkbox's parent, so both must stay under
                  // the same parent view in the layout. The selection is saved and restored around
                  // setTransformationMethod so that switching visibility keeps the cursor where it
                  // was.
                  CheckBox chkBox  = (CheckBox) dialog.findViewById(R.id.mobcore_ServerConnectionDetails_ShowPW_CheckBoxLeft);
                  chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                     @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                           EditText editText = (EditText)((View) buttonView.getParent()).findViewById(R.id.password_edit);
                           int sStart = editText.getSelectionStart();
                           int sEnd = editText.getSelectionEnd();
                           if (isChecked) {
                              editText.setTransformationMethod(null);
                           }
                           else {
                              editText.setTransformationMethod(new PasswordTransformationMethod());
                           }
                           editText.setSelection(sStart, sEnd);
                        }
                  });
               }
               break;

            case BAD_CERTIFICATE_DIALOG_ID:
            {
               // Without task context the dialog is left as created, since the Settings button
               // would have nothing to resume.
               if( m_Task == null && m_TaskSettingsSafe == null )
                  return;

               if( m_Task != null )
                  m_TaskSettingsSafe = m_Task.state;

               String msg = args != null ? args.getString("msg") : "";

               TextView description = (TextView) dialog.findViewById(R.id.description);

               // The string resource contains the placeholder %%s, which is replaced by the error
               // text passed under "msg" by IsShowUsernamePasswordDialogs.
               String description_Text =
                  getString(R.string.mobcommon_BadSSLCertificate_Description)
                  .replace("%%s", msg);

               description.setText(description_Text);
            }
            break;

            case ASK_RESTART_SOLUTION_DIALOG_ID:
            {
               String msg = args != null ? args.getString("msg") : "";
               ((AlertDialog) dialog).setMessage(msg);
            }
            break;

            case WAIT_CURSOR_DIALOG_ID:
            {
               String msgWait = args != null ? args.getString("msgWait") : "";
               ProgressDialog progress = (ProgressDialog) dialog;
               progress.setMessage(msgWait);
               // The static reference is refreshed so ensureWaitCursorClosed and
               // isShowingWaitCursor always see the dialog that is on screen.
               s_m_WaitCursorDialog = progress;
            }
            break;

            case MUST_CHANGE_PASSWORD_DIALOG_ID:
            case WANT_CHANGE_PASSWORD_DIALOG_ID:

               // WANT_CHANGE_PASSWORD is started by the user and needs no pending task, while
               // MUST_CHANGE_PASSWORD comes from a failed task and is filled only when task
               // context exists.
               if (m_Task != null || m_TaskSettingsSafe != null || id == WANT_CHANGE_PASSWORD_DIALOG_ID)
               {
                  if (m_Task != null)
                     m_TaskSettingsSafe = m_Task.state;

                  TextView tv = (TextView) dialog.findViewById(R.id.description);
                  EditText oldPasswordEdit = (EditText) dialog.findViewById(R.id.oldpassword_edit);
                  EditText passwordEdit = (EditText) dialog.findViewById(R.id.newpassword_edit);
                  EditText repeatPasswordEdit = (EditText) dialog.findViewById(R.id.retype_password_edit);

                  // The explanatory text appears only when the server forces the change.
                  if (id == WANT_CHANGE_PASSWORD_DIALOG_ID)
                     tv.setVisibility(View.GONE);
                  else
                  {
                     tv.setVisibility(View.VISIBLE);
                     tv.setText(R.string.mobcore_ChangePasswordText);
                  }

                  oldPasswordEdit.setText("");
                  passwordEdit.setText("");
                  repeatPasswordEdit.setText("");


                  CheckBox chkBox  = (CheckBox) dialog.findViewById(R.id.mobcore_ServerConnectionDetails_ShowPW_CheckBoxLeft);
                  chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                     @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                           // Index 0, 1 and 2 select the old, new and retyped password fields, so
                           // one checkbox switches the visibility of all three the same way.
                           for (int i = 0; i < 3; i++)
                           {
                              int id = R.id.oldpassword_edit;
                              if (i == 1)
                                 id = R.id.newpassword_edit;
                              else if (i == 2)
                                 id = R.id.retype_password_edit;


                              EditText editText = (EditText)((View) buttonView.getParent()).findViewById(id);
                              int sStart = editText.getSelectionStart();
                              int sEnd = editText.getSelectionEnd();
                              if (isChecked) {
                                 editText.setTransformationMethod(null);
                              }
                              else {
                                 editText.setTransformationMethod(new PasswordTransformationMethod());
                              }
                              editText.setSelection(sStart, sEnd);
                           }
                        }
                  });
               }
               break;

            case MESSAGEBOX_DIALOG_ID:
            case MESSAGEBOX_WITH_FINISH_DIALOG_ID:
            case MESSAGEBOX_WITH_INTENT_DIALOG_ID:
            case MESSAGEBOX_TERMINATE_RUNNING_SOLUTIONS_DIALOG_ID:
            case MESSAGEBOX_DELETE_SERVER_WITH_RUNNING_SOLUTIONS_DIALOG_ID:
            {
               // All five message-box variants were created with placeholder text and get their
               // real title and message here; a missing bundle gives empty strings.
               String title = args != null ? args.getString("title") : "";
               String msg = args != null ? args.getString("msg") : "";

               AlertDialog alert = (AlertDialog) dialog;
               alert.setTitle(title);
               alert.setMessage(msg);
            }
            break;
         }
      }


   // Prepares a dialog on creation and sets content if it is created from application code
   @Override
      protected Dialog onCreateDialog(int id, final Bundle bundle) {
         // Each case builds a dialog once per id; Android keeps it until removeDialog is called,
         // and onPrepareDialog refreshes it before each showing. Cases that break, and ids not
         // listed, go to super.onCreateDialog at the end.
         AlertDialog.Builder oDlgBuilder;

         switch (id) {

            case WAIT_CURSOR_DIALOG_ID:
               // Any wait dialog from an earlier activity is closed first because the reference is
               // static and a new one replaces it. The dialog cannot be cancelled by back or by
               // touching outside, so only code can close it. The "1" message is replaced in
               // onPrepareDialog.
               ensureWaitCursorClosed();
               s_m_WaitCursorDialog = new WaitCursorDialog(this);
               s_m_WaitCursorDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
               s_m_WaitCursorDialog.setMessage("1");
               s_m_WaitCursorDialog.setIndeterminate(true);
               s_m_WaitCursorDialog.setOnCancelListener(null);
               s_m_WaitCursorDialog.setCancelable(false);
               s_m_WaitCursorDialog.setCanceledOnTouchOutside(false);
               return s_m_WaitCursorDialog;


            case AUTHENTICATE_DIALOG_ID:
            case REAUTHENTICATE_DIALOG_ID:
            case AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID:
            {
               // Without task context the case breaks and the base class creates the dialog.
               if( m_Task == null && m_TaskSettingsSafe == null )
                  break;

               if( m_Task != null )
                  m_TaskSettingsSafe = m_Task.state;

               LayoutInflater liAuth = LayoutInflater.from(this);
               // Copied into a final local because the listener's own id parameter shadows the
               // outer id and the handler needs to know which variant was shown.
               final int nDialogID = id;
               final View promptsView;
               if (id == AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID)
                  promptsView = liAuth.inflate(R.layout.password_dialog_with_reset, null);
               else
                  promptsView = liAuth.inflate(R.layout.password_dialog, null);

               AlertDialog.Builder alertDialogAuthBuilder = new AlertDialog.Builder(this);

               alertDialogAuthBuilder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.mobcore_AuthMsgTitle)
                  .setView(promptsView)
                  .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id)
                           {
                              // Returns early if the saved task state was dropped, for example by
                              // a cancel handler. The state's activity is pointed at this activity
                              // so the new task reports here, and passwordNeedsRefresh is set on
                              // the edited server.
                              dialog.dismiss();
                              if (m_TaskSettingsSafe == null)
                                 return;

                              EditText usernameEdit = (EditText) promptsView.findViewById(R.id.username_edit);
                              EditText passwordEdit = (EditText) promptsView.findViewById(R.id.password_edit);

                              AppSettings.ServerConfig selectedServer = m_sServerNameToHandle != null ? getSettings().findServerByName(m_sServerNameToHandle) : getSettings().getCurrentServer();
                              m_TaskSettingsSafe.activity = MobileTogetherActivityBase.this;

                              selectedServer.passwordNeedsRefresh = true;

                              selectedServer.username = usernameEdit.getText().toString();
                              String sNewPassword = passwordEdit.getText().toString();

                              // Worked cases for the wrong-password variant: hint still
                              // "unchanged" with an empty field keeps the stored password; typing
                              // a password stores it; after pressing reset (empty hint) an empty
                              // field stores an empty password.
                              if ( nDialogID == AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID ) {
                                 String sHint = passwordEdit.getHint().toString();
                                 boolean bIsEmptyPassword = sHint == null || sHint.isEmpty();

                                 if (sNewPassword.length() > 0 || bIsEmptyPassword) {
                                    selectedServer.password = sNewPassword;
                                 }
                              }
                              else {
                                 selectedServer.password = sNewPassword;
                              }

                              // The API is marked authenticated and the saved task state is rerun
                              // as a new WorkflowAsyncTask. The state is cleared after it has been
                              // handed to the task, and onExecuteAsyncTask ignores the task if
                              // another one is still running.
                              GetApi().setAuthenticated(true);

                              onExecuteAsyncTask(new WorkflowAsyncTask(m_TaskSettingsSafe));
                              m_TaskSettingsSafe = null;
                           }
                        })
                  .setNegativeButton(android.R.string.cancel, new ClickDismissListener()).setOnCancelListener(new CancelDismissListener());

               Dialog alertDialogAuth = alertDialogAuthBuilder.create();
               alertDialogAuth.setCanceledOnTouchOutside(false);
               return alertDialogAuth;
            }


            case SELECT_SERVER_TO_DEL_DIALOG_ID:
            {
               // Names are read when the dialog is created; because every choice and cancel
               // removes the dialog, the list is rebuilt from the settings on the next showing.
               final String[] arrServerNames = getSettings().getServerNamesAppended(null);

               oDlgBuilder = new AlertDialog.Builder(this);
               oDlgBuilder.setTitle(R.string.select_server_to_delete)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                        public void onCancel(DialogInterface dialog) {
                           removeDialog(SELECT_SERVER_TO_DEL_DIALOG_ID);
                        }})
                  .setItems(arrServerNames, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                        // The chosen name is kept in m_sServerNameToHandle, which the follow-up
                        // dialogs and OnAfterAsyncTaskReturnedLicense read.
                        m_sServerNameToHandle = arrServerNames[which];
                        removeDialog(SELECT_SERVER_TO_DEL_DIALOG_ID);
                        // A server with running solutions first gets a confirmation that
                        // terminates them; otherwise the flow goes straight to the license
                        // question.
                        if (MobileTogetherCoreAPI.HasRunningSolution(m_sServerNameToHandle)) {
                           ShowMessageBox_DeleteServerWithRunningSolutions(m_sServerNameToHandle);
                        }
                        else {
                           showDialog(ASK_RETURN_LICENSE_DIALOG_ID);
                        }
                     }
                  });

               Dialog selectServerDialog = oDlgBuilder.create();
               selectServerDialog.setCanceledOnTouchOutside(false);
               return selectServerDialog;
            }


            case DEL_SERVER_DIALOG_ID:
               // Confirms deletion of the server already stored in m_sServerNameToHandle by the
               // caller and then moves on to the license question; No cancels.
               oDlgBuilder = new AlertDialog.Builder(this)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setTitle(R.string.delete_server)
                  .setPositiveButton(R.string.mobcore_MessageBox_Yes,
                        new DialogInterface.OnClickListener() {
                           public void onClick(final DialogInterface dialog, final int id) {
                              dialog.dismiss();
                              showDialog(ASK_RETURN_LICENSE_DIALOG_ID);
                           }
                        })
                  .setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener() {
                     public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                     }
                  });

               Dialog askRemoveServer = oDlgBuilder.create();
               askRemoveServer.setCanceledOnTouchOutside(false);
               return askRemoveServer;


            case ASK_RETURN_LICENSE_DIALOG_ID:
               // Returning null means no dialog is created, so the license question needs a server
               // chosen first.
               if( m_sServerNameToHandle == null )
                  return null;

               // The server name is baked in as the title at creation; every answer and cancel
               // removes the dialog so the next server gets a fresh one.
               oDlgBuilder = new AlertDialog.Builder(this)
                  .setTitle(m_sServerNameToHandle)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setMessage(R.string.mobcore_AskReturnLicense)
                  .setOnCancelListener( new DialogInterface.OnCancelListener() {
                     @Override
                        public void onCancel(DialogInterface dialog) {
                           removeDialog(ASK_RETURN_LICENSE_DIALOG_ID);
                        }})	
                  .setNegativeButton(R.string.mobcore_MessageBox_No,
                        new DialogInterface.OnClickListener() {
                           public void onClick(final DialogInterface dialog, final int id) {
                              // No removes the server from the settings without returning its
                              // license, clears the name and calls the OnDeletedServer hook.
                              if (m_sServerNameToHandle != null ) {
                                 getSettings().removeServerByName(m_sServerNameToHandle);
                                 m_sServerNameToHandle = null;
                                 OnDeletedServer();
                              }
                              removeDialog(ASK_RETURN_LICENSE_DIALOG_ID);
                           }
                        })
                        .setPositiveButton(R.string.mobcore_MessageBox_Yes, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id)
                           {
                              removeDialog(ASK_RETURN_LICENSE_DIALOG_ID);
                              // Yes starts an async task that returns the license.
                              // OnAfterAsyncTaskReturnedLicense then removes the server on success
                              // or offers RETURN_LICENSE_FAILED_ASK_DELETE_SERVER on failure.
                              onExecuteAsyncTask(new WorkflowAsyncTask(MobileTogetherActivityBase.this, m_sServerNameToHandle, getDisplayMetrics()));
                           }
                        });

               Dialog askReturnLicenseDialog = oDlgBuilder.create();
               askReturnLicenseDialog.setCanceledOnTouchOutside(false);
               return askReturnLicenseDialog;


            case RETURN_LICENSE_FAILED_ASK_DELETE_SERVER_DIALOG_ID:
               // Shown after a failed license return; Yes removes the server from the settings
               // anyway, No keeps it. Every path removes the dialog, so its title follows the
               // current server next time.
               oDlgBuilder = new AlertDialog.Builder(this)
                  .setTitle(m_sServerNameToHandle)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setMessage(R.string.mobcore_ReturnLicenseFailedAskDeleteServer)
                  .setPositiveButton(R.string.mobcore_MessageBox_Yes,
                        new DialogInterface.OnClickListener() {
                           public void onClick(final DialogInterface dialog, final int id) {
                              removeDialog(RETURN_LICENSE_FAILED_ASK_DELETE_SERVER_DIALOG_ID);
                              if (m_sServerNameToHandle != null ) {
                                 getSettings().removeServerByName(m_sServerNameToHandle);
                                 OnDeletedServer();
                              }
                           }
                        })
                  .setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener() {
                     public void onClick(final DialogInterface dialog, final int id) {
                        removeDialog(RETURN_LICENSE_FAILED_ASK_DELETE_SERVER_DIALOG_ID);
                     }
                  });

               oDlgBuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                  @Override
                     public void onCancel(DialogInterface dialog) {
                        removeDialog(RETURN_LICENSE_FAILED_ASK_DELETE_SERVER_DIALOG_ID);
                     }});

               Dialog askRemoveServerWithNoLicenseReturned = oDlgBuilder.create();
               askRemoveServerWithNoLicenseReturned.setCanceledOnTouchOutside(false);
               return askRemoveServerWithNoLicenseReturned;


            case MESSAGEBOX_DIALOG_ID:
            {
               // OK calls cancel, so OK and back both end in MessageBoxDismissListener.onCancel,
               // which tells them apart by whether onClick ran first. Title and message start as
               // non-empty placeholders and are replaced in onPrepareDialog.
               MessageBoxDismissListener oDismissListener = new MessageBoxDismissListener();

               oDlgBuilder = new AlertDialog.Builder(this);
               oDlgBuilder.setTitle("1").setMessage("1").setNeutralButton(android.R.string.ok, oDismissListener);
               oDlgBuilder.setOnCancelListener(oDismissListener);

               Dialog oMsgBoxAlert = oDlgBuilder.create();
               oMsgBoxAlert.setCanceledOnTouchOutside(false);					
               return oMsgBoxAlert;
            }


            case ABOUT_DIALOG_ID:
            {
               MobileTogetherAppBase oAppBase = MobileTogetherAppBase.GetInstance();
               View aboutView = LayoutInflater.from(this).inflate(R.layout.about, null);

               ImageView aboutIcon = (ImageView) aboutView.findViewById(R.id.about_icon);
               // The launcher icon is shown only for the standard app; customized apps hide it.
               if (!oAppBase.IsAppCustomized()) {
                  aboutIcon.setImageResource(oAppBase.GetResourceId_LauncherIcon());
               }
               else {
                  aboutIcon.setVisibility(View.GONE);
               }

               TextView infoText = (TextView) aboutView.findViewById(R.id.info_text);
               String sInfo = getString(oAppBase.GetResourceId_AboutVersionAndCopyright());
               String sBuildDate = "";
               // GetApiWithoutWorkflow is called first so the native library is loaded before
               // IsIntermediateBuild is queried. The %%s placeholder in the about text gets the
               // version name, and intermediate builds also get build information and the
               // package's last update time.
               if (!MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
                  GetApiWithoutWorkflow();
                  if (MobileTogetherCoreAPI.IsIntermediateBuild()) {
                     try {
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        if (packageInfo != null) {
                           sBuildDate = DateFormat.getInstance().format(new Date(packageInfo.lastUpdateTime));
                        }
                     }
                     catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                     }
                     sInfo = sInfo.replace("%%s", s_m_sClientVersion + " (" + MobileTogetherCoreAPI.GetBuildInformation() + " " + sBuildDate + ")");
                  }
                  else {
                     sInfo = sInfo.replace("%%s", s_m_sClientVersion);
                  }
               }

               // Link colour follows the theme: black on a light theme, white otherwise.
               int nLinkColor = Color.WHITE;
               if (isLightTheme()) {
                  nLinkColor = Color.BLACK;
               }

               infoText.setText(Html.fromHtml(sInfo));
               infoText.setLinkTextColor(nLinkColor);
               Linkify.addLinks(infoText, Linkify.WEB_URLS);

               TextView legalText = (TextView) aboutView.findViewById(R.id.legal_text);
               // The standard legal text is set as plain text; a customized app's legal text is
               // read as HTML and gets clickable web links.
               if (!MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
                  legalText.setText(getString(oAppBase.GetResourceId_AboutLegal()));
               }
               else {
                  legalText.setText(Html.fromHtml(getString(oAppBase.GetResourceId_AboutLegal())));
                  legalText.setLinkTextColor(nLinkColor);
                  Linkify.addLinks(legalText, Linkify.WEB_URLS);
               }

               oDlgBuilder = new AlertDialog.Builder(this);
               oDlgBuilder.setIcon(android.R.drawable.ic_dialog_info)
                  .setTitle(oAppBase.GetResourceId_AboutTitle())
                  .setView(aboutView)
                  .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                     }
                  });

               Dialog aboutDialog = oDlgBuilder.create();
               aboutDialog.setCanceledOnTouchOutside(false);
               return aboutDialog;
            }


            case BAD_CERTIFICATE_DIALOG_ID:
            {
               // Without task context the base class handles the id.
               if( m_Task == null && m_TaskSettingsSafe == null )
                  return super.onCreateDialog(id, bundle);

               if( m_Task != null )
                  m_TaskSettingsSafe = m_Task.state;

               LayoutInflater badCertLI = LayoutInflater.from(this);
               final View Dialog_badsslcertificate = badCertLI.inflate(R.layout.bad_certificate_dialog, null);

               AlertDialog.Builder alertDialogBadCertificateBuilder = new AlertDialog.Builder(this);
               alertDialogBadCertificateBuilder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.mobcommon_BadSSLCertificate_Title)
                  .setView(Dialog_badsslcertificate)
                  .setPositiveButton(R.string.menu_settings,
                        new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id)
                           {
                              dialog.cancel();

                              // Settings in a customized app opens the custom credentials activity
                              // and closes the splash screen; otherwise it opens the server
                              // settings for the current server index and waits for
                              // ACTIVITY_SERVERSETTING.
                              if( MobileTogetherAppBase.GetInstance().IsAppCustomized() )
                              {
                                 Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForCustomAppCredentialsActivity(MobileTogetherActivityBase.this);
                                 startActivity(intent);

                                 if (MobileTogetherActivityBase.this instanceof MobileTogetherSplashScreenActivity)
                                    finish();
                              }
                              else {
                                 Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForServerSettingActivity(MobileTogetherActivityBase.this);
                                 if( intent != null )
                                 {
                                    intent.putExtra("ServerNr", getSettings().getCurrentServerIndex() );
                                    startActivityForResult(intent, ACTIVITY_SERVERSETTING);
                                 }
                              }
                           }
                        })
                        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                              public void onClick(DialogInterface dialog, int id)
                              {
                                 dialog.cancel();

                                 // The negative OK button only closes the dialog, and additionally
                                 // the splash screen in customized apps, so the failed task is not
                                 // resumed.
                                 if(MobileTogetherAppBase.GetInstance().IsAppCustomized() )
                                 {
                                    if (MobileTogetherActivityBase.this instanceof MobileTogetherSplashScreenActivity)
                                       finish();
                                 }
                              }

                        });
               Dialog alertDialogBadCertificate = alertDialogBadCertificateBuilder.create();
               alertDialogBadCertificate.setCanceledOnTouchOutside(false);

               return alertDialogBadCertificate;
            }


            case ADD_USERNAME_PASSWORD_DIALOG_ID:
            case CHANGE_USERNAME_PASSWORD_DIALOG_ID:
            {
               // Both variants share one dialog and differ only in the question text, picked by
               // id.
               int nMsgText = 0;
               if (id == CHANGE_USERNAME_PASSWORD_DIALOG_ID) {
                  nMsgText = R.string.mobcore_ask_change_user_password;
               }
               else {
                  nMsgText = R.string.mobcore_ask_add_user_password;
               }

               oDlgBuilder = new AlertDialog.Builder(this)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setTitle(MobileTogetherAppBase.GetInstance().GetResourceId_AppName())
                  .setMessage(nMsgText)
                  .setPositiveButton(R.string.mobcore_MessageBox_Yes,
                        new DialogInterface.OnClickListener() {
                           public void onClick(final DialogInterface dialog, final int id) {
                              dialog.dismiss();

                              // Yes leads to the credential editor: the custom credentials
                              // activity for customized apps, otherwise the server settings of the
                              // current server. No closes the splash screen in customized apps.
                              if (MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
                                 Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForCustomAppCredentialsActivity(MobileTogetherActivityBase.this);
                                 if( intent != null )
                                    startActivityForResult(intent, ACTIVITY_CUSTOM_APP_CHANGE_AUTH);
                              }
                              else {
                                 Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForServerSettingActivity(MobileTogetherActivityBase.this);
                                 intent.putExtra("ServerNr", getSettings().getCurrentServerIndex() );
                                 startActivityForResult(intent, ACTIVITY_SERVERSETTING);
                              }
                           }
                        })

                        .setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener() {
                           @Override
                              public void onClick(DialogInterface dialog, int id)
                              {
                                 dialog.cancel();

                                 if (MobileTogetherAppBase.GetInstance().IsAppCustomized())
                                 {
                                    if (MobileTogetherActivityBase.this instanceof MobileTogetherSplashScreenActivity)
                                       finish();
                                 }
                              }
                        });

               Dialog changeUserPasswordDialog = oDlgBuilder.create();
               changeUserPasswordDialog.setCanceledOnTouchOutside(false);
               return changeUserPasswordDialog;
            }


            case MUST_CHANGE_PASSWORD_DIALOG_ID:
            case WANT_CHANGE_PASSWORD_DIALOG_ID:
            {
               // MUST_CHANGE_PASSWORD without task context goes to the base class;
               // WANT_CHANGE_PASSWORD is always built.
               if( m_Task == null && m_TaskSettingsSafe == null && id != WANT_CHANGE_PASSWORD_DIALOG_ID )
                  return super.onCreateDialog(id, bundle);

               if( m_Task != null )
                  m_TaskSettingsSafe = m_Task.state;

               View changePasswordView = LayoutInflater.from(this).inflate(R.layout.change_password_dialog, null);

               AlertDialog.Builder changePasswordBuilder = new AlertDialog.Builder(this);
               changePasswordBuilder.setIcon(android.R.drawable.ic_dialog_alert)
                  .setTitle(R.string.mobcore_ChangePasswordTitle)
                  .setView(changePasswordView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     // This handler only dismisses; the actual change is attached by the show
                     // listener below.
                     public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                     }
                  })
                  .setNegativeButton(android.R.string.cancel, new ClickDismissListener())
                  .setOnCancelListener(new CancelDismissListener());

               AlertDialog changePasswordDialog = changePasswordBuilder.create();
               changePasswordDialog.setCanceledOnTouchOutside(false);
               // the positive button is wired up when the dialog is shown
               changePasswordDialog.setOnShowListener(new ChangePasswordShowListener(this, changePasswordDialog, changePasswordView));
               return changePasswordDialog;
            }


            case ASK_RESET_SOLUTIONS_DIALOG_ID:
               // Requires the server chosen by the caller; without one no dialog is created.
               if (m_sServerNameToHandle == null)
                  return null;

               oDlgBuilder = new AlertDialog.Builder(this)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setTitle(R.string.mobcore_ServerConnectionDetails_Button_ResetAllSolutionsData)
                  .setMessage(R.string.mobcore_ReallyResetAllSolutionsDataOnServer)
                  .setPositiveButton(R.string.mobcore_MessageBox_Yes,
                        new DialogInterface.OnClickListener() {
                           public void onClick(final DialogInterface dialog, final int id) {
                              dialog.dismiss();
                              // Yes resets the stored data of every design on that server,
                              // confirms with a toast, calls the OnResettedAllSolutions hook and
                              // clears the chosen server; No only clears it.
                              AppSettings.getInstance().findServerByName(m_sServerNameToHandle).resetAllDesignFiles();
                              Toast.makeText(MobileTogetherActivityBase.this, R.string.mobcore_all_solutions_reset, Toast.LENGTH_SHORT).show();
                              OnResettedAllSolutions();
                              m_sServerNameToHandle = null;
                           }
                        })
                  .setNegativeButton(R.string.mobcore_MessageBox_No,
                        new DialogInterface.OnClickListener() {
                           public void onClick(final DialogInterface dialog, final int id) {
                              dialog.cancel();
                              m_sServerNameToHandle = null;
                           }
                        });

               final Dialog askResetSolutions = oDlgBuilder.create();
               askResetSolutions.setCanceledOnTouchOutside(false);
               return askResetSolutions;


            case ASK_RESTART_SOLUTION_DIALOG_ID:
            {
               AlertDialog.Builder askRestartSolutionBuilder = new AlertDialog.Builder(this);
               // Close ends the workflow through the EndWorkflow hook and finishes the activity
               // unless it is the solutions overview. The message is filled in onPrepareDialog
               // from the error string.
               askRestartSolutionBuilder.setTitle(MobileTogetherAppBase.GetInstance().GetResourceId_AppName()).setIcon(android.R.drawable.ic_dialog_alert).setMessage("").setPositiveButton(R.string.mobcore_Button_Close, new DialogInterface.OnClickListener() {
                  @Override
                     public void onClick(final DialogInterface dialog, final int id)
                     {
                        dialog.dismiss();
                        EndWorkflow();
                        if (!IsSolutionsOverview()) {
                           finish();
                        }
                     }
               }).setNegativeButton(R.string.mobcore_Button_Restart, new DialogInterface.OnClickListener() {
                  @Override
                     public void onClick(final DialogInterface dialog, final int id)
                     {
                        dialog.dismiss();

                        // A customized app restarts completely when it is not a cloud app, or when
                        // the last loaded design is its own deployment path.
                        if (MobileTogetherAppBase.GetInstance().IsAppCustomized() && (
                                 MobileTogetherAppBase.GetInstance().IsCloudApp() == false || 
                                 MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath().equals(MobileTogetherActivity.GetLastLoadedDesignFilePath()))
                           ) {

                           RestartCustomizedApp();
                           EndWorkflow();
                        }
                        else {
                           // Otherwise the last loaded design is started again from scratch on the
                           // current server. A cloud app first deletes the design's stored
                           // content. If the design is not found,
                           // startOrRestoreRunningSolutionState returns without starting anything.
                           AppSettings.ServerConfig currentServer = getSettings().getCurrentServer();
                           if( currentServer != null )
                           {
                              AppSettings.AvailableDesignInfo oSelectedDesign = currentServer.findFile(MobileTogetherActivity.GetLastLoadedDesignFilePath());
                              if (oSelectedDesign != null && MobileTogetherAppBase.GetInstance().IsCloudApp()) {
                                 currentServer.deleteFileContent(oSelectedDesign);
                              }

                              startOrRestoreRunningSolutionState(oSelectedDesign, null, MobileTogetherActivity.s_m_bOriginalSolutionStartedFromShortcut, /* bStartNotResume */ true, WorkflowEndAction.k_EndWorkflow);
                           }
                        }

                     }
                  });

               // Back behaves like Close, so leaving the dialog always ends the workflow.
               askRestartSolutionBuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                  @Override
                     public void onCancel(final DialogInterface dialog) {
                        dialog.dismiss();
                        EndWorkflow();
                        if (!IsSolutionsOverview()) {
                           finish();
                        }
                     }
               });

               Dialog askRestartSolution = askRestartSolutionBuilder.create();
               askRestartSolution.setCanceledOnTouchOutside(false);
               return askRestartSolution;
            }


            case MESSAGEBOX_WITH_FINISH_DIALOG_ID :
            {
               // OK calls cancel and back cancels directly, so either way FinishOnCancelListener
               // finishes the activity.
               FinishOnCancelListener oFinishListener = new FinishOnCancelListener();

               oDlgBuilder = new AlertDialog.Builder(this);
               oDlgBuilder.setTitle("1").setMessage("1").setNeutralButton(android.R.string.ok, oFinishListener);
               oDlgBuilder.setOnCancelListener(oFinishListener);

               Dialog oFinishAlert = oDlgBuilder.create();
               oFinishAlert.setCanceledOnTouchOutside(false);					
               return oFinishAlert;
            }


            case RESET_AND_FINISH_WORKFLOW_DIALOG_ID:
            {
               oDlgBuilder = new AlertDialog.Builder(this);
               oDlgBuilder.setTitle(MobileTogetherAppBase.GetInstance().GetResourceId_AppName());
               oDlgBuilder.setMessage(R.string.mobcore_CustomApp_ResetPersistentData);
               oDlgBuilder.setPositiveButton(R.string.mobcore_MessageBox_Yes,
                     new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                           dialog.dismiss();
                           // Yes resets the stored data of the design that the API last
                           // initialized, sets m_bCustomAppHasResetPersistentData, ends the
                           // workflow and finishes the activity.
                           AppSettings.AvailableDesignInfo oDesign = GetDesignData();
                           getSettings().getCurrentServer().resetDesignFile(oDesign);
                           m_bCustomAppHasResetPersistentData = true;
                           Toast.makeText(MobileTogetherActivityBase.this, R.string.mobcore_solution_reset, Toast.LENGTH_SHORT).show();
                           EndWorkflow();
                           finish();
                           // For a customized app the main activity is started again. Its class
                           // name is formed by replacing the last segment of the application class
                           // name, so a.b.MyApp becomes a.b.MainActivity. A failure here is only
                           // logged.
                           if (bundle.getBoolean("CustomApp")) {
                              String sAppClassName = MobileTogetherAppBase.GetInstance().getClass().getCanonicalName();
                              try {
                                 int nStart = sAppClassName.lastIndexOf(".") + 1;
                                 int nEnd = sAppClassName.length();
                                 StringBuilder sMainActivityClassName = new StringBuilder(sAppClassName);
                                 sMainActivityClassName.replace(nStart, nEnd, "MainActivity");
                                 Class<?> mainActivityClass = Class.forName(sMainActivityClassName.toString());
                                 Intent intent = new Intent(s_m_oApplicationContext, mainActivityClass);
                                 startActivity(intent);
                              }
                              catch (Exception ex) {
                                 LogE("MobileTogetherAppBase", "RestoreInstanceState failed");
                              }
                           }
                        }
                     });
               oDlgBuilder.setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener() {
                  public void onClick(final DialogInterface dialog, final int id)
                  {
                     dialog.dismiss();
                  }
               });
               oDlgBuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                  @Override
                     public void onCancel(final DialogInterface dialog) {
                        dialog.dismiss();
                     }
               });
               Dialog resetAndFinish = oDlgBuilder.create();
               resetAndFinish.setCanceledOnTouchOutside(false);
               return resetAndFinish;
            }


            case CHANGE_AUTHENTICATION_AND_RESTART_WORKFLOW_DIALOG_ID:

               oDlgBuilder = new AlertDialog.Builder(this);
               oDlgBuilder.setTitle(MobileTogetherAppBase.GetInstance().GetResourceId_AppName());
               oDlgBuilder.setMessage(R.string.mobcore_CustomApp_ChangeAuthorizationData_AndRestart);
               oDlgBuilder.setPositiveButton(R.string.mobcore_MessageBox_Yes,
                     new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                           dialog.dismiss();

                           // Yes validates the credential controls through the app object; only
                           // when that returns a server are the settings saved, RESULT_OK set, and
                           // the app restarted with the workflow ended. A failed validation leaves
                           // the dialog closed and nothing saved.
                           if (MobileTogetherAppBase.GetInstance().CustomAppValidateAndGetServerDataFromControls(MobileTogetherActivityBase.this, false) != null) {
                              getSettings().save(true);
                              Toast.makeText(MobileTogetherActivityBase.this,R.string.saved,Toast.LENGTH_SHORT).show();

                              setResult(RESULT_OK);

                              RestartCustomizedApp();
                              EndWorkflow();
                           }
                        }
                     });
               oDlgBuilder.setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener() {
                  public void onClick(final DialogInterface dialog, final int id)
                  {
                     dialog.dismiss();
                  }
               });
               oDlgBuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                  @Override
                     public void onCancel(final DialogInterface dialog) {
                        dialog.dismiss();
                     }
               });
               Dialog changeAuthentication = oDlgBuilder.create();
               changeAuthentication.setCanceledOnTouchOutside(false);
               return changeAuthentication;


            case MESSAGEBOX_WITH_INTENT_DIALOG_ID:
            {
               // The intent and request code are taken from the bundle only here, at creation; a
               // missing bundle gives a null intent and -1.
               final Intent myIntent = bundle != null ? (Intent) bundle.getParcelable("intent") : null;

               final int myRequestCode = bundle != null ? bundle.getInt("requestCode") : -1;

               StartIntentListener myStartIntentListener = new StartIntentListener(myIntent, myRequestCode);

               oDlgBuilder = new AlertDialog.Builder(this);
               oDlgBuilder.setTitle("1").setMessage("1").setNeutralButton(android.R.string.ok, myStartIntentListener);
               oDlgBuilder.setOnCancelListener(myStartIntentListener);

               Dialog oAlert = oDlgBuilder.create();
               oAlert.setCanceledOnTouchOutside(false);					
               return oAlert;
            }


            case MESSAGEBOX_TERMINATE_RUNNING_SOLUTIONS_DIALOG_ID:
            {
               // The server name is fixed when the dialog is created. onPrepareDialog updates only
               // title and message, so the dialog is removed before each showing.
               String sServerName_Terminate = bundle != null ?  bundle.getString("serverName") : "";

               // Yes terminates the server's running solutions and then calls
               // AfterTerminateRunningSolutionsMessageBox on this activity; No goes through
               // ClickDismissListener, which also drops any saved task state.
               TerminateSolutionsListener terminateListener = new TerminateSolutionsListener(this, sServerName_Terminate); 

               oDlgBuilder = new AlertDialog.Builder(this);
               oDlgBuilder
                  .setTitle("1")
                  .setMessage("1")
                  .setPositiveButton(R.string.mobcore_MessageBox_Yes, terminateListener)
                  .setNegativeButton(R.string.mobcore_MessageBox_No, new ClickDismissListener());
               Dialog terminateDialog = oDlgBuilder.create();
               terminateDialog.setCanceledOnTouchOutside(false);					
               return terminateDialog;
            }


            case MESSAGEBOX_DELETE_SERVER_WITH_RUNNING_SOLUTIONS_DIALOG_ID:
            {
               String sServerName_Delete = bundle != null ?  bundle.getString("serverName") : "";

               // Yes terminates the server's running solutions, then continues with the license
               // question for that server.
               DeleteServerListener deleteServerListener = new DeleteServerListener(sServerName_Delete); 

               oDlgBuilder = new AlertDialog.Builder(this);
               oDlgBuilder
                  .setTitle("1")
                  .setMessage("1")
                  .setPositiveButton(R.string.mobcore_MessageBox_Yes, deleteServerListener)
                  .setNegativeButton(R.string.mobcore_MessageBox_No, new ClickDismissListener());
               Dialog deleteServerDialog = oDlgBuilder.create();
               deleteServerDialog.setCanceledOnTouchOutside(false);					
               return deleteServerDialog;
            }
         }

         // Reached by ids not handled above and by cases that break without task context.
         return super.onCreateDialog(id, bundle);
      }


   /**
    * Created on first GetApi call and rebound to m_nWorkflowKey on every later call.
    */
   private MobileTogetherCoreAPI m_oApiWithWorkflow = null;

   /**
    * True while the options menu shows a progress spinner; set by the progress timer, cleared by
    * stopProgressBarTimer, and saved across recreation.
    */
   protected boolean m_bIsSupportProgressBarIndeterminateVisibility = false;


   /**
    * Key of the workflow this activity belongs to; 0 means none. It is saved in
    * onSaveInstanceState and read back in RestoreInstanceState.
    */
   long m_nWorkflowKey = s_m_k_nInvalidWorkflowKey;
   /**
    * Run context of a task that is waiting on a dialog, such as the authentication or certificate
    * dialogs. It outlives m_Task so that the dialog's OK handler can start a new WorkflowAsyncTask
    * with it.
    */
   WorkflowAsyncTask.TaskState m_TaskSettingsSafe = null;
   /**
    * Static, so at most one async task runs across all activities. While it is set,
    * dispatchTouchEvent drops touches and onExecuteAsyncTask ignores new tasks; ResetTask clears
    * it only for the task that set it.
    */
   protected static WorkflowAsyncTask m_Task;
   /**
    * The three after-box flags are consumed by MessageBoxDismissListener.onCancel and
    * VerifyEndWorkflowAfterPlayback and survive recreation through the saved bundle.
    */
   private boolean m_bFinishActivityAfterMessageBox = false;
   private boolean m_bEndWorkflowAfterMessageBox = false;
   private boolean m_bGoBackToSolutionsOverviewAfterMessageBox = false;

   private byte [] m_arrByteReadBuffer = null;

   static final int READ_BUFFER_SIZE = 8192;

   /**
    * Allocated once per activity and the same 8192-byte array is returned to every caller, so two
    * reads must not use it at the same time.
    */
   final byte[] getByteReadBuffer() {
      if (m_arrByteReadBuffer == null) {
         m_arrByteReadBuffer = new byte[READ_BUFFER_SIZE];
      }
      return m_arrByteReadBuffer;
   }

   /**
    * Dialog id opened after OK on the next message box; 0 means none.
    */
   private int m_nAdditionalDialogToShow = 0;

   /**
    * Directory paths computed on first use and cached for the process; the three temp paths are
    * reset by DeleteMobileTogetherTempDirectoryContent.
    */
   private static String s_m_sSaveRunningSolutionDirectory = null;
   private static String s_m_sSolutionFilesDirectory = null;
   private static String s_m_sTemporaryDirectory = null;
   private static String s_m_sTemporaryAttachmentDirectory = null;
   private static String s_m_sTemporaryDataToOpenDirectory = null;

   final static long s_m_k_nInvalidWorkflowKey = 0;

   /**
    * Set from the first onCreate and used by static helpers that have no activity; volatile so
    * threads other than the UI thread see the value.
    */
   protected static volatile Context s_m_oApplicationContext;

   protected static String s_m_sDesignFilePathToStart = null;
   protected static int s_m_nServerNameOfDesignFilePathToStart = -1;
   /**
    * Passed as input parameters to every WorkflowAsyncTask started from
    * startOrRestoreRunningSolutionState.
    */
   protected static String s_m_sInputParametersToStart[] = null;

   protected static boolean s_m_bIsAppiumEnabled = false;

   /**
    * API object with the invalid key 0, shared by all calls that do not belong to a workflow.
    */
   private static final MobileTogetherCoreAPI s_m_k_oApiWithoutWorkflow = new MobileTogetherCoreAPI(s_m_k_nInvalidWorkflowKey);
   private static boolean s_m_bNdkLibraryLoaded = false;

   /**
    * The first API object handed out triggers the native library load, once per process. A
    * returned error text is shown as a long toast when a context exists. The flag is set even
    * after a failure, so the load is not tried again.
    */
   private static void reportNdkLoadError(MobileTogetherCoreAPI oAPI) {
      if (s_m_bNdkLibraryLoaded == false) {
         String sError = oAPI.loadNativeLibrary();
         if (sError != null && s_m_oApplicationContext != null) {
            Toast.makeText(s_m_oApplicationContext, sError, Toast.LENGTH_LONG).show();
         }
         s_m_bNdkLibraryLoaded = true;
      }
   }


   protected static MobileTogetherCoreAPI GetApiWithoutWorkflow() 
   {
      reportNdkLoadError(s_m_k_oApiWithoutWorkflow);
      return s_m_k_oApiWithoutWorkflow;
   }


   protected static AppSettings getSettings() {
      return AppSettings.getInstance();
   }

   /**
    * Lazy creation loads the native library; on later calls the key is refreshed, so a key changed
    * after creation (for example restored from saved state) is used. Example: created with key 0,
    * key later set to 7, next call returns the same object bound to 7.
    */
   public MobileTogetherCoreAPI GetApi() {
      if (m_oApiWithWorkflow == null) {
         m_oApiWithWorkflow = new MobileTogetherCoreAPI(m_nWorkflowKey);
         reportNdkLoadError(m_oApiWithWorkflow);
      }
      else
         m_oApiWithWorkflow.workflowKey = m_nWorkflowKey;
      return m_oApiWithWorkflow;
   }

   /**
    * ProgressDialog type used for the wait cursor; its overrides only forward to the base class.
    */
   static class WaitCursorDialog extends ProgressDialog {
      public WaitCursorDialog(Context context) {
         super(context);
      }

      @Override
      public void dismiss() {
         super.dismiss();
      }

      @Override
      public void show() {
         super.show();
      }
   } 

   /**
    * Tells CheckRunninWorkflowHandling what to do with the workflow of the activity that starts
    * another solution.
    */
   public enum WorkflowEndAction {
      k_Undefined, k_MinimizeWorkflow, k_EndWorkflow 
   }

   /**
    * Shared by all activities, so any activity can close the wait cursor another one opened.
    */
   private static ProgressDialog s_m_WaitCursorDialog;
   private static Handler s_m_EndWaitCursorHandler;

   /**
    * Pending delayed closes are cancelled first so they cannot run after a later wait dialog is
    * shown.
    */
   protected static void ensureWaitCursorClosed() {
      if (s_m_EndWaitCursorHandler != null) {
         s_m_EndWaitCursorHandler.removeCallbacksAndMessages(null);
         s_m_EndWaitCursorHandler = null;
      }
      if (s_m_WaitCursorDialog != null && s_m_WaitCursorDialog.isShowing()) {
         s_m_WaitCursorDialog.dismiss();
      }
   }

   protected static boolean isShowingWaitCursor() {
      return s_m_WaitCursorDialog != null && s_m_WaitCursorDialog.isShowing();
   }

   /**
    * Posts one close to the current thread's looper; the non-null handler marks a pending close,
    * so repeated calls before it runs add nothing.
    */
   protected static void ensureWaitCursorClosedDelayed() {
      if (s_m_WaitCursorDialog != null && s_m_WaitCursorDialog.isShowing() &&
            s_m_EndWaitCursorHandler == null) {
         s_m_EndWaitCursorHandler = new Handler();
         s_m_EndWaitCursorHandler.post(() -> ensureWaitCursorClosed() );
      }
   }

   /**
    * Carries the settings instance, the running task and the saved task state from
    * onRetainNonConfigurationInstance to the next onCreate.
    */
   private static class RetainedState {
      private AppSettings settings = null;
      private WorkflowAsyncTask task = null;
      private WorkflowAsyncTask.TaskState taskSettings = null;
   }


   // 3 RGB components each for: control background, button text, button background, edit text, edit background, label text, label background
   static final int RGB_VALUES_OF_CONTROL_COUNT = 21;
   /**
    * Index 0 holds the scheme measured from the current theme, and indices 1 and 2 match
    * k_nTheme_Light and k_nTheme_Dark. Entries stay null until loaded or measured.
    */
   static final int[][] s_m_arrRGBValuesOfControls = new int[][] 
   {
      null,
      null,
      null
   };						// 0 = general, 1 = light theme, 2 = dark theme



   public static int s_m_nLightThemeColorFilter = Color.argb(220, 0, 0, 0); 

   /**
    * Derived from entries 15 to 17 of a loaded scheme, or measured directly in
    * getInitRGBValuesOfControls.
    */
   static int s_m_LabelTextColor = 0;
   static int s_m_ButtonTextColor = 0;

   /**
    * Theme object for which entry 0 was measured; a different activity theme invalidates entry 0
    * in initRGBValuesOfControls.
    */
   static Resources.Theme s_m_ThemeOfRGBValuesOfControls = null;

   static String s_m_sClientVersion = null;

   static MobileTogetherWorkingActivity m_CurrentCalculatingActivity = null;
   static AbstractTableLayout m_CurrentCalculatingAbsoluteLayout = null;

   /**
    * The measured-size arrays are indexed by orientation, 0 for portrait and 1 for landscape; -1
    * means not measured. They are static and shared by all activities. m_TabHeight_Saved mirrors
    * the shared preferences.
    */
   private final static int m_TabHeight_Saved[] =  {-1, -1};

   private final static int m_TabHeight_Measured[] =  {-1, -1};

   private final static int m_ActionBarHeight_Measured[] =  {-1, -1};


   /**
    * Set by setTopMarginAndPadding; until then the 25 dp default is used.
    */
   protected static int m_TopMarginAndPadding_Measured = -1;

   private final static int m_XCanvas_Measured[] =  {-1, -1};
   private final static int m_YCanvas_Measured[] =  {-1, -1};

   private final static int m_XCanvasWithTabs_Measured[] =  {-1, -1};
   private final static int m_YCanvasWithTabs_Measured[] =  {-1, -1};

   private final static int m_YCanvasNoTitleBar_Measured[] =  {-1, -1};
   private final static int m_YCanvasWithTabsNoTitleBar_Measured[] =  {-1, -1};

   /**
    * Built in initDeviceInfos; SMS has no separate check and copies the telephony flag.
    */
   static boolean[] s_m_arrDeviceCapabilities = null; 			// [0]: Telephony, [1]: SMS, [2]: Camera, [3]: Location, [4]: NFC 

   protected static final int k_nTheme_Default = 0;
   protected static final int k_nTheme_Light = 1;
   protected static final int k_nTheme_Dark = 2;

   /**
    * -1 until checkSystemDefaultTheme runs. The flag is set when the app changes night mode
    * itself, so the next check is skipped once.
    */
   static int s_nSystemDefaultTheme = -1;
   static boolean s_bIsChangingNightMode = false; 

   static Thread.UncaughtExceptionHandler s_m_DefaultUEH = null;
   static Thread.UncaughtExceptionHandler s_m_UEH = null;

   boolean m_bCustomAppHasResetPersistentData = false;

   /**
    * Set by setSpecificLightTheme; makes isLightTheme and isSystemLightTheme report light even
    * when the configuration says night.
    */
   boolean m_bHasSetSpecificLightTheme = false;

   /**
    * Acts only on working activities: ends or minimizes the current workflow as asked. An
    * undefined action with a bound workflow raises an assertion toast and closes the workflow.
    */
   static void CheckRunninWorkflowHandling(MobileTogetherActivityBase oActivityBase, WorkflowEndAction nWorkflowEndAction) {
      if (oActivityBase instanceof MobileTogetherWorkingActivity) {
         if (nWorkflowEndAction == WorkflowEndAction.k_EndWorkflow) {
            ((MobileTogetherWorkingActivity)oActivityBase).closeWorkflow(false);
         }
         else if (nWorkflowEndAction == WorkflowEndAction.k_MinimizeWorkflow) {
            ((MobileTogetherWorkingActivity)oActivityBase).minimizeWorkflow(true);
         }
         else {
            final MobileTogetherWorkingActivity workingActivityBase = ((MobileTogetherWorkingActivity)oActivityBase);
            if (workingActivityBase.m_nWorkflowKey != s_m_k_nInvalidWorkflowKey) {
               MobileTogetherAssertFailed("Undefined handling of running solution");
               workingActivityBase.closeWorkflow(false);
            }
         }
      }

   }

   /**
    * Deletes only the contents of the temp directory and forgets the cached subdirectory paths, so
    * the next access recreates Attachments and DataToOpen.
    */
   static void DeleteMobileTogetherTempDirectoryContent() {
      String sTemp = GetMobileTogetherTempFileDirectory();
      if (sTemp != null) {
         deleteRecursive(new File(sTemp), true);
      }
      s_m_sTemporaryDirectory = null;
      s_m_sTemporaryAttachmentDirectory = null;
      s_m_sTemporaryDataToOpenDirectory = null;
   }

   /**
    * The result of mkdirs is not checked; the input path is returned unchanged so callers can
    * cache it in one expression.
    */
   static String EnsureDirExists(String sDir) {
      File f = new File(sDir);
      if (f.exists() == false) {
         f.mkdirs();
      }
      return sDir;
   }

   /**
    * Synchronized so only one handler is installed. Outside intermediate builds it returns before
    * setting s_m_UEH, so the build check runs again on each call.
    */
   static synchronized void EnsureUncaughtExceptionHandler() {
      if (s_m_UEH == null) {
         GetApiWithoutWorkflow();
         if (MobileTogetherCoreAPI.IsIntermediateBuild() == false) {
            return;
         }

         s_m_UEH = new Thread.UncaughtExceptionHandler() {
            @Override
               public void uncaughtException(Thread t, Throwable e) {

                  // Builds a report with OS, device, build time, version, stack, cause and recent
                  // logcat, and offers it through ACTION_SEND. NEW_TASK is needed because the
                  // start uses the application context.
                  if (s_m_oApplicationContext != null) {
                     StringWriter sw = new StringWriter();
                     e.printStackTrace(new PrintWriter(sw));

                     String cause = "";
                     String causestack = "";
                     if (e.getCause() != null) {
                        StringWriter causessw = new StringWriter();
                        e.getCause().printStackTrace(new PrintWriter(causessw));
                        cause = e.getCause().toString();
                        causestack = causessw.toString();
                     }

                     String exceptionAsString = "OS version: " + AppSettings.getAndroidVersion() + 
                        "\nManufacturer: " + AppSettings.getDeviceModel() + 
                        "\nBuildDate: " + AppSettings.getBuildTimestamp() + 
                        "\nVersion: " + s_m_sClientVersion +
                        "\n\n\nStack:\n" + sw + 
                        "\n\n\nCause: " + cause + 
                        "\nCauseStack:\n" + causestack +
                        "\n\n\nLogcat:\n" + 
                        getLogCat();

                     String subject = "MobileTogether crash";
                     Intent sendIntent = new Intent(Intent.ACTION_SEND);
                     sendIntent.setType("message/rfc822");
                     sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     sendIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{DEBUG_EMAIL_ADDRESS});
                     sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                     sendIntent.putExtra(Intent.EXTRA_TEXT   , exceptionAsString);
                     try {
                        s_m_oApplicationContext.startActivity(sendIntent);
                     }
                     catch (Exception ex) {
                        ex.printStackTrace();
                     }
                  }
                  else {
                     Log.e("MTActivityBase", "No application context set");
                  }
                  // The previous default handler is called last, so the normal crash handling
                  // still runs after the report intent.
                  if (s_m_DefaultUEH != null) {
                     s_m_DefaultUEH.uncaughtException(t, e);
                  }
               }
         };
         s_m_DefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
         Thread.setDefaultUncaughtExceptionHandler(s_m_UEH);
      }
   }

   /**
    * A red value of 1000 marks a colour that was 0 when measured and yields fully transparent.
    * Example: {1000,1000,1000} gives argb(0,0,0,0), and {255,0,0} gives opaque red.
    */
   static int GetColorFromRGB(int[] rgbComponent) {
      int red = rgbComponent[0]; 
      if (red == 1000)
         return Color.argb(0, 0, 0, 0); // no Color
      else
         return Color.rgb(rgbComponent[0], rgbComponent[1], rgbComponent[2]);
   }


   /**
    * Returns the app's files directory with a trailing separator, or an empty string without
    * context, in which case derived paths such as "Temp/" become relative.
    */
   static String GetDeviceDirectoryBase() {

      if (s_m_oApplicationContext == null) {
         LogE("MobileTogetherActivityBase", "GetDeviceDirectoryDefault: Application context is null");
         return "";
      }

      return s_m_oApplicationContext.getFilesDir().getAbsolutePath() + File.separator;
   }

   /**
    * Cached after the first call; the directory is created when missing.
    */
   static String GetDeviceDirectorySolutionFiles() {
      if (s_m_sSolutionFilesDirectory == null) {
         s_m_sSolutionFilesDirectory = GetDeviceDirectoryBase() + "SolutionFiles";
         File f = new File(s_m_sSolutionFilesDirectory);
         if (f.exists() == false) {
            f.mkdirs();
         }
      }
      return s_m_sSolutionFilesDirectory;
   }


   public static int GetLabelTextColor() {
      return s_m_LabelTextColor;
   }

   static String GetMobileTogetherTempAttachmentDirectory() {
      if (s_m_sTemporaryAttachmentDirectory == null) {
         s_m_sTemporaryAttachmentDirectory = EnsureDirExists(GetMobileTogetherTempFileDirectory() + "Attachments" + File.separator);
      }
      return s_m_sTemporaryAttachmentDirectory;
   }


   static String GetMobileTogetherTempDataToOpenDirectory() {
      if (s_m_sTemporaryDataToOpenDirectory == null) {
         s_m_sTemporaryDataToOpenDirectory = EnsureDirExists(GetMobileTogetherTempFileDirectory() + "DataToOpen" + File.separator);
      }
      return s_m_sTemporaryDataToOpenDirectory;
   }

   /**
    * The Attachments and DataToOpen directories are created under this one, so it is resolved and
    * created first.
    */
   static String GetMobileTogetherTempFileDirectory() {
      if (s_m_sTemporaryDirectory == null) {
         s_m_sTemporaryDirectory = EnsureDirExists(GetDeviceDirectoryBase() + "Temp" + File.separator);
      }
      return s_m_sTemporaryDirectory;
   }

   /**
    * Timing sections are recorded only when statistics are enabled; the "Java " prefix separates
    * them from native sections.
    */
   protected static void MeasureExecutionTimeSectionBegin(String msg) {
      if (MobileTogetherCoreAPI.isDumpStatisticsEnabled())
         MobileTogetherCoreAPI.MeasureExecutionTimeSectionBegin("Java " + msg);
   }

   protected static void MeasureExecutionTimeSectionEnd() {
      if (MobileTogetherCoreAPI.isDumpStatisticsEnabled())
         MobileTogetherCoreAPI.MeasureExecutionTimeSectionEnd();
   }

   /**
    * Uses the application context, so it needs a prior onCreate to have set it.
    */
   public static void MobileTogetherAssertFailed(String s) {
      Toast.makeText(s_m_oApplicationContext, s, Toast.LENGTH_LONG).show();
      Log.e("MTAssertFailed", s);
   }

   public static void MobileTogetherShowLog(String s) {
      if( s != null )
         Log.i("Log", s );
   }

   /**
    * Clears the shared task only when the finishing task is the current one, so an older task
    * finishing late cannot clear a newer one.
    */
   static synchronized void ResetTask(WorkflowAsyncTask currentTask) {
      if( m_Task != null && currentTask == m_Task )
         m_Task = null;
   }

   /**
    * Returns the first free name without creating the file; sDirectory must end with a separator.
    * Example: prefix "img", extension ".jpg": tries img.jpg, then img1.jpg, img2.jpg and so on.
    */
   static File createShortTempFile(String sPrefix, String sExtension, String sDirectory) {
      int nCount = 0;
      while (true) {
         String sNumber = nCount == 0 ? "" : Integer.toString(nCount);
         String sFilePath = sDirectory + sPrefix + sNumber + sExtension;
         File oFile = new File(sFilePath);
         if (oFile.exists() == false) {
            return oFile;
         }
         nCount++;
      }
   }

   /**
    * deletes a file or folder recursively
    * 
    * @param fileOrDirectory
    */
   static void deleteRecursive(File fileOrDirectory) {
      deleteRecursive(fileOrDirectory, false /* bOnlyChildren */);
   }

   /**
    * Children are always deleted completely (the recursive call passes false); bOnlyChildren keeps
    * only the top directory. A null listing counts as no children, and failed deletes are ignored.
    */
   static void deleteRecursive(File fileOrDirectory, boolean bOnlyChildren) {
      if (fileOrDirectory.isDirectory()) {
         File[] oContents = fileOrDirectory.listFiles();
         if (oContents != null) {
            for (File child : oContents) {
               deleteRecursive(child);
            }
         }
      }

      if (bOnlyChildren == false) {
         fileOrDirectory.delete();
      }
   }

   protected static void LogD(final String sUniqueTAG, final String sMessage) {
   }

   public static void LogE(final String sUniqueTAG, final String sMessage) {
   }

   protected static void LogI(final String sUniqueTAG, final String sMessage) {
   }

   public static void LogW(final String sUniqueTAG, final String sMessage) {
   }

   /**
    * Builds language and country joined by a dash, for example "en-US"; an empty country gives
    * "en-".
    */
   static String getLanguage() {
      Locale current = Locale.getDefault();
      return current.getLanguage() + "-" + current.getCountry();
   }


   static String getLogCat() {
      try {
         // "-d" dumps and exits, "-t 300" keeps the last 300 lines; lines are joined with CRLF. An
         // IOException yields an empty string.
         Process process = Runtime.getRuntime().exec("logcat -d -t 300");
         BufferedReader bufferedReader = process != null ? new BufferedReader(new InputStreamReader(process.getInputStream())) : null;
         if (bufferedReader != null) {
            String line = "";

            final StringBuilder log = new StringBuilder();

            while ((line = bufferedReader.readLine()) != null) {
               log.append(line);
               log.append("\r\n");
            }

            bufferedReader.close();

            return log.toString();
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
      return "";
   }

   /**
    * reads an app resource string, also used from native code
    * 
    * @param resourceId
    * @return the string or an empty string if no application context or resources are available
    */
   public static String getResourceString(int resourceId) {
      if (s_m_oApplicationContext== null) {
         LogE("MobileTogetherActivityBase", "getResourceString: Application context is null");
         return "";
      }
      Resources resources = s_m_oApplicationContext.getResources();
      if (resources == null) {
         LogE("MobileTogetherActivityBase", "getResourceString: Resource is null");
         return "";
      }

      return resources.getString(resourceId);
   }

   /**
    * Empty hook that subclasses override to handle a downloaded file.
    */
   void OnAfterAsyncTaskFileDownloaded(final String sGlobalAppViewFileDownloadedPath, boolean bIsAdditionalDesignFile, long nWorkflowKey)
   {
   }

   protected void OnResettedAllSolutions()
   {
   }



   /**
    * Snapshot of the display taken at construction. canvasWidth and canvasHeight are stored for
    * rotation 0 and 180, and swapped back by getCanvasWidth and getCanvasHeight. Example: a
    * 1080x2340 phone rotated 90 degrees reports 2340x1080, stores canvasWidth 1080 and
    * canvasHeight 2340, and getCanvasWidth returns 2340.
    */
   public class DisplayMetricsHelper {
      boolean isPortrait = true;
      final Context context;

      final float density;
      final float scaledDensity;

      final int canvasWidth;
      final int canvasHeight;

      final float xDpi;
      final float yDpi;

      /** The device's dpi, and the dpi in which solution files are designed. */
      final float canvasDpi;
      final float filesDpi = AppSettings.DEFAULT_DPI;

      DisplayMetricsHelper(Context context) {
         this.context = context;

         int rotation = getWindow().getWindowManager().getDefaultDisplay().getRotation();
         DisplayMetrics metrics = getResources().getDisplayMetrics();
         Configuration oConfiguration = getResources().getConfiguration();

         float dpi = oConfiguration.densityDpi;
         this.canvasDpi = dpi;
         float fFontScale = oConfiguration.fontScale;

         // density is dpi over the 160 dpi baseline; scaledDensity also applies the font scale.
         // Example: 420 dpi gives 2.625, and a font scale of 1.15 gives about 3.019.
         this.density = dpi / DisplayMetrics.DENSITY_DEFAULT;
         this.scaledDensity = density * fFontScale; 

         if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
            canvasWidth = metrics.heightPixels;
            canvasHeight = metrics.widthPixels;
            xDpi = metrics.ydpi;
            yDpi = metrics.xdpi;
            isPortrait = false;
         }
         else {
            canvasWidth = metrics.widthPixels;
            canvasHeight = metrics.heightPixels;
            xDpi = metrics.xdpi;
            yDpi = metrics.ydpi;
         }

         // The static saved heights are read from preferences only while still -1, so once per
         // process.
         if (m_TabHeight_Saved[0] == -1) {
            loadSavedTabHeights();
         }
      }

      /**
       * Uses the measured top margin, else 25 dp; at density 2.625 that is 66 px.
       */
      private int getTopMarginOrDefault() {
         if (m_TopMarginAndPadding_Measured != -1) 
         {
            return m_TopMarginAndPadding_Measured;
         }
         else {
            return getDpToPx(25);
         }
      }

      private void loadSavedTabHeights() {
         SharedPreferences sharedPreferences = context.getSharedPreferences("MobileTogetherSettingsTabHeight", MODE_PRIVATE);

         m_TabHeight_Saved[0] = sharedPreferences.getInt("TabHeight_Portrait", -1); 
         m_TabHeight_Saved[1] = sharedPreferences.getInt("TabHeight_Landscape", -1);
      }

      /**
       * Writes both orientations with commit, which stores synchronously before returning.
       */
      private void saveTabHeights() {
         SharedPreferences.Editor editorSharedPreferences = context.getSharedPreferences("MobileTogetherSettingsTabHeight", MODE_PRIVATE).edit();
         editorSharedPreferences.putInt("TabHeight_Portrait", m_TabHeight_Saved[0]);
         editorSharedPreferences.putInt("TabHeight_Landscape", m_TabHeight_Saved[1]);
         editorSharedPreferences.commit();
      }

      private int getNoTitleBarOffset() {
         return 0;
      }

      /**
       * A measured width for the with-tabs or without-tabs case wins; otherwise the width for the
       * current orientation is used.
       */
      int getCanvasXWidth(boolean hasTabs, boolean hasTitleBar) {
         int nOrientation = getOrientationIndex();

         int xCanvas = -1;
         if (hasTabs) {
            xCanvas = m_XCanvasWithTabs_Measured[nOrientation];
            if( xCanvas == -1) {
               xCanvas = isPortrait ? canvasWidth : canvasHeight;
               xCanvas -= getNoTitleBarOffset();
            }
         }
         else {
            xCanvas = m_XCanvas_Measured[nOrientation];
            if( xCanvas == -1) {
               xCanvas = isPortrait ? canvasWidth : canvasHeight;
               xCanvas -= getNoTitleBarOffset();
            }
         }
         return xCanvas;
      }

      int getTabHeight() {
         return getTabHeightForOrientation(getOrientationIndex());
      }

      /**
       * From API 30 the window bounds minus the system-bar insets are used, counting bars even
       * when hidden. Example: width 1080 with no side insets gives 1080. Older versions read the
       * default display's metrics.
       */
      int getScreenWidth() {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
         {
            WindowMetrics oWindowMetrics = getWindowManager().getCurrentWindowMetrics();

            Insets oInsets = oWindowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

            int nXWidth = oWindowMetrics.getBounds().width() - oInsets.left - oInsets.right;

            return nXWidth;
         }
         else
         {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            return metrics.widthPixels;
         }
      }

      /**
       * Example for API 30 and later: bounds height 2400 with insets top 80 and bottom 48 give
       * 2272.
       */
      int getScreenHeight() {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
         {
            WindowMetrics oWindowMetrics = getWindowManager().getCurrentWindowMetrics();

            Insets oInsets = oWindowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

            int nYHeight = oWindowMetrics.getBounds().height() - oInsets.top - oInsets.bottom;

            return nYHeight;
         }
         else
         {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            return metrics.heightPixels;
         }
      }

      /**
       * 0 for portrait (rotation 0 or 180), 1 for landscape.
       */
      int getOrientationIndex() {
         return (isPortrait == false) ? 1 : 0;
      }

      int getCanvasHeight() {
         return isPortrait ? canvasHeight : canvasWidth;
      }

      int getCanvasWidth() {
         return isPortrait ? canvasWidth : canvasHeight;
      }

      boolean hasMeasuredTabHeight() {
         return m_TabHeight_Measured[getOrientationIndex()] != -1;
      }

      /**
       * A measured height for the tabs and title-bar combination wins. Otherwise the window height
       * is reduced by the action bar (with a title bar), by the top margin (below API 30 only,
       * where bars are not already excluded) and by the tab height (with tabs). Example, API 29
       * portrait: 2340 - 147 - 66 - 96 = 2031.
       */
      int getCanvasYHeight(boolean hasTabs, boolean hasTitleBar) {
         int nOrientation = getOrientationIndex();
         int yCanvas = -1;
         if (hasTabs)
         {
            if (hasTitleBar) {
               yCanvas = m_YCanvasWithTabs_Measured[nOrientation];
               if( yCanvas == -1) {

                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) // take the system UI size into account
                     yCanvas = getCurrentHeightForCanvasYOnAndroid11();
                  else
                     yCanvas = isPortrait ? canvasHeight : canvasWidth;

                  yCanvas = yCanvas - getActionBarHeightForOrientation(nOrientation);

                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                     yCanvas -= getTopMarginOrDefault();


                  yCanvas -= getTabHeightForOrientation(nOrientation);
               }
            }
            else {
               yCanvas = m_YCanvasWithTabsNoTitleBar_Measured[nOrientation];
               if( yCanvas == -1) {
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                     yCanvas = getCurrentHeightForCanvasYOnAndroid11();
                  else
                     yCanvas = isPortrait ? canvasHeight : canvasWidth;

                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                     yCanvas -= getTopMarginOrDefault();

                  yCanvas -= getTabHeightForOrientation(nOrientation);
               }
            }
         }
         else {
            if (hasTitleBar) {
               yCanvas = m_YCanvas_Measured[nOrientation];
               if( yCanvas == -1) {
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                     yCanvas = getCurrentHeightForCanvasYOnAndroid11();
                  else
                     yCanvas = isPortrait ? canvasHeight : canvasWidth;
                  yCanvas = yCanvas - getActionBarHeightForOrientation(nOrientation);

                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                     yCanvas = yCanvas - getTopMarginOrDefault();
               }
            }
            else {
               yCanvas = m_YCanvasNoTitleBar_Measured[nOrientation];
               if (yCanvas == -1) {
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                     yCanvas = getCurrentHeightForCanvasYOnAndroid11();
                  else
                     yCanvas = isPortrait ? canvasHeight : canvasWidth;

                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                     yCanvas = yCanvas - getTopMarginOrDefault();
               }
            }
         }

         return yCanvas;
      }

      /**
       * Lookup order is: measured for this orientation, saved for this orientation, measured for
       * the other orientation, then 96. Example: landscape never measured or saved while portrait
       * measured 120, so landscape gets 120.
       */
      int getTabHeightForOrientation(int nOrientation) {
         int tabHeight =  m_TabHeight_Measured[nOrientation];

         if (tabHeight != -1) {
            return tabHeight;
         }
         else {
            tabHeight =  m_TabHeight_Saved[nOrientation];
            if (tabHeight != -1) {
               return tabHeight;
            }
            else {
               int modeIndex = nOrientation == 0 ? 1 : 0;

               tabHeight =  m_TabHeight_Measured[modeIndex];
               if(tabHeight != -1) 
               {
                  return tabHeight;
               }
               else
               {
                  return 96;
               }
            }
         }
      }

      /**
       * Records the measured height for the current orientation and writes preferences only when
       * the value differs from the saved one.
       */
      public void setTabHeight(int newTabHeight) {
         int orientationIndex = getOrientationIndex();

         m_TabHeight_Measured[orientationIndex] = newTabHeight;
         readActionBarHeight(orientationIndex);

         if (m_TabHeight_Saved[orientationIndex] != newTabHeight) {
            m_TabHeight_Saved[orientationIndex] = newTabHeight;
            saveTabHeights();
         }
      }

      /**
       * Static, so one measured top margin is used by every helper and activity.
       */
      public void setTopMarginAndPadding(int newTopMarginAndPadding) {
         m_TopMarginAndPadding_Measured = newTopMarginAndPadding;
         readActionBarHeight(getOrientationIndex());
      }

      int getActionBarHeight() {
         return getActionBarHeightForOrientation(getOrientationIndex());
      }

      private void readActionBarHeight(int nOrientation) {
         int nActionBarHeight = m_ActionBarHeight_Measured[nOrientation];
      }

      /**
       * The actionBarSize theme attribute is converted to pixels and cached per orientation.
       */
      private int getActionBarHeightForOrientation(int nOrientation) {
         if (m_ActionBarHeight_Measured[nOrientation] == -1) {
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
               m_ActionBarHeight_Measured[nOrientation] = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
         }
         return m_ActionBarHeight_Measured[nOrientation];
      }
   }


   private DisplayMetricsHelper m_DisplayMetrics = null;

   /**
    * Built once and kept until resetDisplayMetrics, so after a rotation or configuration change
    * the caller must reset it to get new sizes.
    */
   protected DisplayMetricsHelper getDisplayMetrics() {
      if (m_DisplayMetrics == null) {
         m_DisplayMetrics = new DisplayMetricsHelper(this);
      }
      return m_DisplayMetrics;
   }


   protected void resetDisplayMetrics() {
      m_DisplayMetrics = null;
   }

   /**
    * Adds 0.5 before truncating to round to the nearest pixel. Example: 14 sp at scaledDensity
    * 2.625 gives 36.75, rounded to 37.
    */
   public int getSpToPxInt(float sp) {
      return (int) (getSpToPx(sp) + 0.5);
   }

   /**
    * From API 34 the platform conversion is used, which takes the system font-scaling curve into
    * account; older versions multiply linearly by scaledDensity.
    */
   float getSpToPx(float sp) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && (getResources() != null ? getResources().getDisplayMetrics() : null) != null) {
         return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
      }
      return sp * getDisplayMetrics().scaledDensity;
   }

   /**
    * Example: 25 dp at density 2.625 gives 65.625, plus 0.5 truncated to 66.
    */
   public int getDpToPx(float dp) {
      return (int) (dp * getDisplayMetrics().density + 0.5f);
   }

   int getPxToDp(float px) {
      return (int) (px / getDisplayMetrics().density + 0.5f);
   }

   /**
    * From API 34 the inverse conversion of getSpToPx is called so both directions agree; any
    * failure or a non-Float result falls back to the linear division.
    */
   float getPxToSp(float px) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
         DisplayMetrics oDisplayMetrics = getResources() != null ? getResources().getDisplayMetrics() : null;
         if (oDisplayMetrics != null) {
            try {
               // TypedValue.deriveDimension is called via reflection
               Method methodDeriveDimension = TypedValue.class.getDeclaredMethod("deriveDimension", int.class, float.class, DisplayMetrics.class);
               if (methodDeriveDimension != null)
               {
                  Object oResult = methodDeriveDimension.invoke(null, TypedValue.COMPLEX_UNIT_SP, px, oDisplayMetrics);
                  if (oResult instanceof Float)
                  {
                     return ((Float) oResult).floatValue();
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
      return px / getDisplayMetrics().scaledDensity;
   }

   private Dialog m_LastPreparedDialog = null;

   void SetLastPreparedDialog( Dialog dlg )
   {
      m_LastPreparedDialog = dlg;
   }

   /**
    * Reflects only the most recently prepared dialog, not every open dialog.
    */
   boolean IsShowingDialog() {
      return m_LastPreparedDialog != null && m_LastPreparedDialog.isShowing();
   }

   /**
    * Request codes for startActivityForResult, distinct from 1 to 11 so results can be told apart.
    */
   static final int ACTIVITY_SERVERSETTING_LIST = 1;
   protected static final int ACTIVITY_SERVERSETTING = 2;
   protected static final int ACTIVITY_COLOR_THEME = 3;
   static final int ACTIVITY_CHOOSE_IMAGE_CAMERA = 4;
   static final int ACTIVITY_CHOOSE_IMAGE_GALLERY = 5;
   protected static final int ACTIVITY_CUSTOM_APP_CHANGE_AUTH = 6;
   protected static final int ACTIVITY_FILE_UI = 7;

   protected static final int ACTIVITY_SCAN_BARCODE = 8;

   protected static final int ACTIVITY_GOOGLE_PLAY_SERVICES = 9;

   static final int ACTIVITY_RECORD_VIDEO = 11;

   protected static final int ACTIVITY_START_SUBPAGE = 10;



   /**
    * Server that the server-management dialogs act on. In the credential dialogs null means the
    * current server; the license and reset dialogs need it set. It is saved across recreation.
    */
   String m_sServerNameToHandle = null;

   /**
    * Server with a pending password change; cleared in OnAfterAsyncTaskChangedPassword.
    */
   AppSettings.ServerConfig m_ServerToChangePassword = null;

   protected AppSettings.ServerConfig GetServerToChangePassword() {
      return m_ServerToChangePassword;
   }
   protected void SetServerToChangePassword(AppSettings.ServerConfig oServerToChangePassword) {
      m_ServerToChangePassword = oServerToChangePassword;
   }


   protected void SetServerNameToHandle(String sServerNameToHandle) {
      m_sServerNameToHandle = sServerNameToHandle;
   }

   class DismissHelper {

      /**
       * Dismisses the dialog and drops the saved task state, so the waiting workflow request is
       * abandoned; the splash screen is finished as well.
       */
      void dismissAndReset( DialogInterface dialog ) {
         if( dialog != null )
            dialog.dismiss();

         m_TaskSettingsSafe = null;
         if (MobileTogetherActivityBase.this instanceof MobileTogetherSplashScreenActivity)
            finish();
      }

   }

   class ClickDismissListener extends DismissHelper implements DialogInterface.OnClickListener {
      @Override
         public void onClick(DialogInterface dialog, int which) {
            dismissAndReset(dialog);
         }
   }
   class CancelDismissListener extends DismissHelper implements DialogInterface.OnCancelListener {
      @Override
         public void onCancel(DialogInterface dialog) {
            dismissAndReset(dialog);
         }
   }


   /**
    * OK turns into cancel, and cancel dismisses and finishes the activity.
    */
   class FinishOnCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
      @Override
      public void onClick(DialogInterface dialog, int nWhich) {
         dialog.cancel();
      }
      @Override
      public void onCancel(DialogInterface dialog) {
         if (dialog != null) {
            dialog.dismiss();
         }
         finish();
      }
   }


   /**
    * OK sets isCancelOnly to false and then cancels, so both OK and back are handled in onCancel.
    */
   class MessageBoxDismissListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
      private boolean isCancelOnly = true;

      @Override
         public void onClick(DialogInterface di, int arg1) {
            isCancelOnly = false;
            di.cancel();
         }

      @Override
         public void onCancel(DialogInterface dialog) {
            if (dialog != null) {
               dialog.dismiss();
            }

            // The pending id is read and cleared first, so it is shown at most once even if the
            // dialog is cancelled again.
            int nAdditionalToShow = m_nAdditionalDialogToShow;
            m_nAdditionalDialogToShow = 0;

            // With the finish flag: optionally end the workflow, finish all working activities and
            // this one, then optionally return to the overview. Otherwise the extra dialog opens
            // only after OK, and the workflow's timers and actions get a chance to continue.
            if (m_bFinishActivityAfterMessageBox) {
               if (m_bEndWorkflowAfterMessageBox) {
                  EndWorkflow();
               }
               MobileTogetherWorkingActivity.finishAllActivities();

               finish();
               if (m_bGoBackToSolutionsOverviewAfterMessageBox) {
                  GoBackToSolutionsOverview();
               }
            }
            else {

               if (isCancelOnly == false && nAdditionalToShow != 0) {
                  showDialog(nAdditionalToShow);
               }

               checkTimersAndActionsToContinue();
            }
         }
   }

   class DeleteServerListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
      final String serverName;
      DeleteServerListener(String serverName) {
         this.serverName = serverName;
      }
      @Override
      public void onClick(DialogInterface dialog, int nWhich) {
         dialog.dismiss();
         // Running solutions are terminated before the license question so the server can be
         // removed afterwards.
         TerminateRunningSolutionsForServer(serverName);
         MobileTogetherActivityBase.this.SetServerNameToHandle(serverName);
         showDialog(MobileTogetherActivityBase.ASK_RETURN_LICENSE_DIALOG_ID);
      }
      @Override
      public void onCancel(DialogInterface dialog) {
         if (dialog != null) {
            dialog.dismiss();
         }
      }
   }

   /**
    * The running-solution array is flat pairs of server name and design path, so its length halves
    * into the count. Example: ["S","d1","T","d2"] with server "S" uninitializes only S/d1. Stale
    * workflows are then removed from the manager.
    */
   protected void TerminateRunningSolutionsForServer(String sServerName) {
      MobileTogetherCoreAPI oAPI = GetApi();
      String[] arrRunningSolutionData = MobileTogetherCoreAPI.GetRunningSolutionFilePaths();
      if (arrRunningSolutionData != null) {
         int nSolutions = arrRunningSolutionData.length / 2;
         for (int i = 0; i < nSolutions; i++) {
            String sServerName_Running = arrRunningSolutionData[2 * i];
            String sDesignFileName = arrRunningSolutionData[2 * i + 1];
            if (sServerName_Running.equals(sServerName) && MobileTogetherCoreAPI.IsRunningSolution(sServerName, sDesignFileName)) {
               oAPI.UnInitializeSolution(sServerName, sDesignFileName);
            }
         }
         WorkflowManager.getInstance().removeStaleWorkflows();
      }    
   }

   /**
    * The activity passed in is the one that created the dialog; its hook runs after the solutions
    * are terminated.
    */
   class TerminateSolutionsListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
      final MobileTogetherActivityBase activity;
      final String serverName;

      TerminateSolutionsListener(MobileTogetherActivityBase activity, String serverName) {
         this.activity = activity;
         this.serverName = serverName;
      }
      @Override
      public void onClick(DialogInterface dialog, int nWhich) {
         dialog.dismiss();
         MobileTogetherActivityBase.this.TerminateRunningSolutionsForServer(serverName);
         activity.AfterTerminateRunningSolutionsMessageBox();
      }
      @Override
      public void onCancel(DialogInterface dialog) {
         if (dialog != null) {
            dialog.dismiss();
         }
      }
   }

   /**
    * Empty hook called after running solutions were terminated from the confirmation dialog.
    */
   protected void AfterTerminateRunningSolutionsMessageBox()
   {

   }


   class StartIntentListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
      final Intent intent;
      final int myRequestCode;
      StartIntentListener(Intent intent, int myRequestCode) {
         this.intent = intent;
         this.myRequestCode = myRequestCode;
      }
      @Override
      public void onClick(DialogInterface dialog, int which) {
         dialog.dismiss();
         // Without a request code the plain start is used; otherwise the overridden
         // startActivityForResult checks that some activity can handle the intent.
         if (myRequestCode == -1) {
            MobileTogetherActivityBase.this.startActivity(intent);
         }
         else {
            MobileTogetherActivityBase.this.startActivityForResult(intent, myRequestCode);
         }
      }
      @Override
      public void onCancel(DialogInterface dialog) {
         if (dialog != null) {
            dialog.dismiss();
         }
      }
   }		


   void StoreRecreationBundle() {
   }

   /**
    * Called by subclasses with a non-null saved bundle, using the same keys that
    * onSaveInstanceState writes. Running solution state is restored by the shared API from the
    * RunningSolutions directory.
    */
   protected void RestoreInstanceState(Bundle savedState) {
      EnsureUncaughtExceptionHandler();

      m_bIsSupportProgressBarIndeterminateVisibility = savedState.getBoolean("IsSupportProgressBarIndeterminateVisibility");

      m_bFinishActivityAfterMessageBox = savedState.getBoolean("bFinishActivityAfterMessageBox");
      m_bEndWorkflowAfterMessageBox = savedState.getBoolean("bEndWorkflowAfterMessageBox");
      m_bGoBackToSolutionsOverviewAfterMessageBox = savedState.getBoolean("bGoBackToSolutionsOverviewAfterMessageBox");

      m_nAdditionalDialogToShow = savedState.getInt("nAdditionalDialogToShow");


      m_nWorkflowKey = savedState.getLong("WorkflowKey");

      m_sServerNameToHandle = savedState.getString("ServerNameToHandle");
      s_m_bIsAppiumEnabled = savedState.getBoolean("IsAppiumEnabled");

      String sIntermediateFolder = getSaveRunningSolutionDirectory();
      GetApiWithoutWorkflow().restoreInstanceState(sIntermediateFolder, false);
   }

   @Override
      protected void onSaveInstanceState(Bundle outState) {
         // Uses the instance LogD, which prefixes the class name and workflow key.
         LogD("onSaveInstanceState");

         outState.putBoolean("IsSupportProgressBarIndeterminateVisibility", m_bIsSupportProgressBarIndeterminateVisibility);


         outState.putBoolean("bFinishActivityAfterMessageBox", m_bFinishActivityAfterMessageBox);
         outState.putBoolean("bEndWorkflowAfterMessageBox", m_bEndWorkflowAfterMessageBox);
         outState.putBoolean("bGoBackToSolutionsOverviewAfterMessageBox", m_bGoBackToSolutionsOverviewAfterMessageBox);

         outState.putInt("nAdditionalDialogToShow", m_nAdditionalDialogToShow);

         outState.putLong("WorkflowKey", m_nWorkflowKey);

         outState.putString("ServerNameToHandle", m_sServerNameToHandle);
         outState.putBoolean("IsAppiumEnabled", s_m_bIsAppiumEnabled);


         try
         {
            // If the subclass already saved the running solutions during onPause, saving is
            // skipped. A failed save shows the last error only when its text is non-empty.
            if (!OnPauseSavedRunningSolutionState())
            {
               if (!GetApi().saveRunningSolutionState(getSaveRunningSolutionDirectory(), false))
               {
                  String sError = GetApi().getLastErrorString();
                  if (!sError.isEmpty()) {
                     showLastErrorMessageBox();
                  }
               }
            }
         }
         catch(Exception ex)
         {
            ex.printStackTrace();
            LogE("Exception in GetApi().SaveInstanceState");
         }
         catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            LogE("OOM Error in GetApi().SaveInstanceState");
         }

         super.onSaveInstanceState(outState);
      }


   /**
    * Hook returning false, so onSaveInstanceState saves the running solution state itself.
    */
   boolean OnPauseSavedRunningSolutionState()
   {
      return false;
   }

   final static boolean IS_METHOD_TRACING_ENABLED = false;

   @Override
      protected void onCreate(Bundle savedInstanceState) { 
         LogD("onCreate");

         // The first activity to be created sets the application context for the static helpers.
         if (s_m_oApplicationContext == null) {
            s_m_oApplicationContext = getApplicationContext();
         }

         // The theme is chosen before super.onCreate. A non-working activity bound to a workflow
         // uses the workflow's theme. A working activity uses the app setting only when the
         // workflow has no theme of its own. Every other activity uses the app setting.
         if( isNeedsDelegate() && isMobileTogetherWorkingThemeColorActivity() == false ) 	   {
            if (m_nWorkflowKey != s_m_k_nInvalidWorkflowKey && (this instanceof MobileTogetherWorkingActivity) == false && GetApi().getTheme() != 0) {
               setWorkingTheme(GetApi().getTheme(), false);
            }
            else if (this instanceof MobileTogetherWorkingActivity) {
               if (GetApi().getTheme() == 0) {
                  setWorkingTheme(getSettings().getTheme(), this instanceof MobileTogetherWorkingSubActivity);
               }
            }
            else {
               setWorkingTheme(getSettings().getTheme(), false);
            }
         }

         super.onCreate(savedInstanceState);


         EnsureUncaughtExceptionHandler();

         // After a configuration change the retained settings instance, saved task state and
         // running task are taken over, and the task is attached to this new activity.
         if (getLastNonConfigurationInstance() instanceof RetainedState) {

            final RetainedState retainedState = (RetainedState) getLastNonConfigurationInstance();

            if( retainedState.settings != null )
               AppSettings.setInstance(retainedState.settings);

            if( retainedState.taskSettings != null )
               m_TaskSettingsSafe = retainedState.taskSettings;

            if( retainedState.task != null )
               m_Task = retainedState.task;

            if( m_Task != null )
               m_Task.attachActivity(this);

         }
      }

   @Override
   public Object getLastNonConfigurationInstance() {
      LogD("getLastNonConfigurationInstance");
      return super.getLastNonConfigurationInstance();
   }

   @Override
   public Object onRetainNonConfigurationInstance() {
      LogD("onRetainNonConfigurationInstance");
      // Nothing is retained when there is no task, no saved state and no settings instance.
      if (m_Task == null && m_TaskSettingsSafe == null && !AppSettings.isInstanceCreated()) {
         return super.onRetainNonConfigurationInstance();
      }

      if (m_Task != null) {
         // The task's progress UI belongs to the old activity and is dismissed; onCreate of the
         // new activity re-attaches the task.
         m_Task.dismissProgress();
      }

      RetainedState retainedState = new RetainedState();
      retainedState.settings = AppSettings.isInstanceCreated() ? AppSettings.getInstance() : null;
      retainedState.task = m_Task;
      retainedState.taskSettings = m_TaskSettingsSafe;
      return retainedState;
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      LogD("onRestoreInstanceState");
      // Reloads version, capabilities and control colours; the saved fields themselves are read in
      // RestoreInstanceState.
      initDeviceInfos();
   }

   @Override
   protected void onStart() {
      LogD("onStart");
      super.onStart();
   }

   @Override
   protected void onResume() {
      LogD("onResume");
      if (isNeedsDelegate()) {
         int nSdk = Build.VERSION.SDK_INT;
         // On API 24 and 25, setWorkingTheme does not switch to dark, so it is done here: when the
         // workflow theme, or the app setting under a default workflow theme, is dark and night
         // mode is not yet on.
         if ((nSdk == Build.VERSION_CODES.N || nSdk == Build.VERSION_CODES.N_MR1)
               && (GetApi().getTheme() == k_nTheme_Dark || GetApi().getTheme() == k_nTheme_Default && getSettings().getTheme() == k_nTheme_Dark)
               && getDelegate().getLocalNightMode() != 2 /* MODE_NIGHT_YES */) {
            setTheme(R.style.AppTheme);
            m_bHasSetSpecificLightTheme = false;
            getDelegate().setLocalNightMode(2 /* MODE_NIGHT_YES */);
         }
      }
      super.onResume();
      // Transitions are disabled for resume, pause, finish and started activities alike.
      overridePendingTransition(0, 0);
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      LogD("onPostCreate");
   }

   @Override
   protected void onPostResume() {
      super.onPostResume();
      LogD("onPostResume");
   }

   @Override
   protected void onPause() {
      LogD("onPause");
      super.onPause();
      overridePendingTransition(0, 0);
   }

   @Override
   protected void onStop() {
      LogD("onStop");
      super.onStop();
   }

   @Override
   protected void onDestroy() {
      LogD("onDestroy");
      super.onDestroy();
      // Progress is dismissed only when the running task reports to this activity, so destroying
      // another activity does not hide it.
      stopProgressBarTimer();
      if (m_Task != null) {
         WorkflowAsyncTask.TaskState taskState = m_Task.state;
         if (taskState != null) {
            MobileTogetherActivityBase taskActivity = taskState.activity;
            if (taskActivity != null && taskActivity.equals(this)) {
               m_Task.dismissProgress();
            }
         }
      }
   }

   @Override
   public void finish() {
      super.finish();
      overridePendingTransition(0, 0);
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent event) {
      // touch events are ignored while an asynchronous task is running
      if (m_Task != null) {
         // Returning true marks the event as handled, so nothing below receives it.
         LogI("MobileTogether", "MobileTogetherActivityBase-dispatchTouchEvent CANCELED");
         return true;
      }
      return super.dispatchTouchEvent(event);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      boolean bResult = true;
      boolean bHasProgressItem;
      if (m_bIsSupportProgressBarIndeterminateVisibility) {
         // The spinner is a menu item with a ProgressBar action view, added only while the
         // progress timer has fired.
         menu.add("").setActionView(new ProgressBar(this)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         bHasProgressItem = true;
      }
      else {
         bHasProgressItem = false;
      }

      // String resource ids double as menu item ids, so onOptionsItemSelected compares item ids
      // with the same resources. The method returns true when statistics items or the spinner were
      // added.
      if (MobileTogetherCoreAPI.isDumpStatisticsEnabled() && !(this instanceof MobileTogetherActivity)) {
         int nDumpStatistics = R.string.dump_statistics;
         menu.add(0, nDumpStatistics, 0, getString(nDumpStatistics));
         int nClearStatistics = R.string.clear_statistics;
         menu.add(0, nClearStatistics, 0, getString(nClearStatistics));
      }
      else {
         bResult = bHasProgressItem;
      }
      return bResult;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int nItemId = item.getItemId();
      String sDump = "";
      if (nItemId == R.string.dump_statistics) {
         String sExecutionTimes = MobileTogetherCoreAPI.DumpExecutionTimes();
         if (sExecutionTimes != null) {
            sDump = sExecutionTimes;
         }
         try {
            // The dump is written to a file in the public Downloads directory; a write failure is
            // only printed, and the box is still shown.
            String sFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "JalnolixMTMeasurements.txt";
            FileOutputStream stream = new FileOutputStream(sFilePath);
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            writer.write(sDump);
            writer.close();
            stream.close();
         }
         catch (IOException e) {
            e.printStackTrace();
         }
         showMessageBox("ExecutionDump", sDump);
         return true;
      }
      if (nItemId == R.string.clear_statistics) {
         MobileTogetherCoreAPI.ClearExecutionTimes();
         Toast.makeText(this, "Cleared statistics", Toast.LENGTH_SHORT).show();
         return true;
      }
      // Opens the file browser at the app's files directory; the method still returns false
      // afterwards.
      if (nItemId == R.string.show_home_directory) {
         Intent intent = new Intent(this, MobileTogetherOpenOrSaveFileActivity.class);
         intent.putExtra("OpenMode", true);
         intent.putExtra("CurrentDirectory", getFilesDir().getAbsolutePath());
         intent.putExtra("FileExtensionsLowerCase", "");
         intent.putExtra("SaveFileName", "");
         startActivity(intent);
      }
      return false;
   }

   void LogD(String sMessage) {
      // Tags instance log calls with the class name and workflow key.
      LogD(getClass().getSimpleName() + " WorkflowKey:" + m_nWorkflowKey, sMessage);
   }

   protected void LogE(String sMessage) {
      LogE(getClass().getSimpleName() + " WorkflowKey:" + m_nWorkflowKey, sMessage);
   }

   protected void LogI(String sMessage) {
      LogI(getClass().getSimpleName() + " WorkflowKey:" + m_nWorkflowKey, sMessage);
   }

   void LogW(String sMessage) {
      LogW(getClass().getSimpleName() + " WorkflowKey:" + m_nWorkflowKey, sMessage);
   }

   /**
    * Empty hook overridden by activities that own a workflow.
    */
   void EndWorkflow()
   {
   }

   boolean IsSolutionsOverview() {
      return (this instanceof MobileTogetherActivity);
   }

   /**
    * Starts the overview with its recreation bundle only if it does not exist yet, then closes all
    * working activities and this one unless this is the overview.
    */
   void GoBackToSolutionsOverview() {
      if (!MobileTogetherActivity.IsCreated()) {
         Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForMobileTogetherActivity(s_m_oApplicationContext);
         if (intent != null) {
            intent.putExtra("ViewState", MobileTogetherActivity.s_m_oRecreationBundle);
            startActivity(intent);
         }
      }
      if (!IsSolutionsOverview()) {
         MobileTogetherWorkingActivity.finishAllActivities();
         finish();
      }
   }

   /**
    * Applies the same end-of-box actions as MessageBoxDismissListener, for cases where no message
    * box is shown.
    */
   void VerifyEndWorkflowAfterPlayback() {
      if (m_bFinishActivityAfterMessageBox) {
         if (m_bEndWorkflowAfterMessageBox) {
            EndWorkflow();
         }
         MobileTogetherWorkingActivity.finishAllActivities();
         finish();
         if (m_bGoBackToSolutionsOverviewAfterMessageBox) {
            GoBackToSolutionsOverview();
         }
      }
   }

   void RestartCustomizedApp() {
      String sAppClassName = MobileTogetherAppBase.GetInstance().GetApplicationClassName();
      // Example: application class com.x.App gives com.x.MainActivity. A missing class clears the
      // recorded playback test runs; the current activity is not finished here.
      String sMainActivityClassName = sAppClassName.substring(0, sAppClassName.lastIndexOf(".") + 1) + "MainActivity";
      try {
         Class<?> mainActivityClass = Class.forName(sMainActivityClassName);
         startActivity(new Intent(s_m_oApplicationContext, mainActivityClass));
      }
      catch (ClassNotFoundException e) {
         e.printStackTrace();
         GetApi().ClearPlaybackTestRuns();
      }
   }

   void SetCustomizedDesignFileContent(boolean bForce, String sOptions) {
      try {
         InputStream stream = getResources().openRawResource(MobileTogetherAppBase.GetInstance().GetResourceID_DesignFileContent());
         if (stream != null) {
            // The buffer is sized by available(), and the content is used only when a single read
            // fills it. The native call stores it and returns the content path, which is recorded
            // for the deployment path of the current server.
            int nAvailable = stream.available();
            byte[] arrContent = new byte[nAvailable];
            if (stream.read(arrContent) == nAvailable) {
               AppSettings.ServerConfig currentServer = getSettings().getCurrentServer();
               if (currentServer != null) {
                  AppSettings.AvailableDesignInfo oDesign = currentServer.findFile(MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath());
                  if (oDesign != null) {
                     String sContentPath = currentServer.getFileContentPath(oDesign);
                     String sNewContentPath = GetApiWithoutWorkflow().SetCustomizedAppDesignFileContent(sContentPath, arrContent, MobileTogetherAppBase.GetInstance().GetWorkflowID(), sOptions, bForce);
                     currentServer.setFileContentPath(MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath(), sNewContentPath);
                  }
               }
            }
            stream.close();
         }
      }
      catch (Resources.NotFoundException | IOException e) {
         e.printStackTrace();
      }
   }

   protected void UpdateDesignFiles(long nDesignFileCount, boolean bReplaceAll) {
      // A negative count marks a failed request and leaves the settings untouched.
      if (nDesignFileCount < 0) {
         return;
      }
      AppSettings oSettings = getSettings();
      AppSettings.ServerConfig oServerSettings = oSettings.getCurrentServer();
      ArrayList<AppSettings.AvailableDesignInfo> arrFilesToRemove;
      // With bReplaceAll, a copy of the stored list serves as a removal list. Each design reported
      // by the API is taken off it or created, and whatever remains is removed afterwards.
      // Example: stored {A,B,C}, server reports {B,D}: B is updated, D created, A and C removed.
      if (bReplaceAll) {
         arrFilesToRemove = new ArrayList<>(oServerSettings.getFavoriteFiles(false));
      }
      else {
         arrFilesToRemove = null;
      }
      for (int i = 0; i < nDesignFileCount; i++) {
         String sPath = GetApi().GetAvailableDesignFilePath(i);
         AppSettings.AvailableDesignInfo oDesign = oServerSettings.findFileByPath(sPath);
         if (oDesign == null) {
            oDesign = oServerSettings.createFile(sPath);
         }
         else if (arrFilesToRemove != null) {
            arrFilesToRemove.remove(oDesign);
         }
         GetApi().fillAvailableDesignInfo(i, oServerSettings, oDesign);
      }
      // The archive version, newer-design count and embedded flag are updated only on a full
      // refresh; sorting and saving happen in both cases.
      if (bReplaceAll) {
         for (AppSettings.AvailableDesignInfo oDesign : arrFilesToRemove) {
            oServerSettings.removeFile(oDesign, false);
         }
         oServerSettings.setLastArchiveVersion(MobileTogetherCoreAPI.GetCurrentArchiveVersion());
         oServerSettings.setNewerWorkflowCount(GetApi().GetAvailableNewerDesignFileCount());
         oServerSettings.setEmbedded(GetApi().GetAvailableDesignsAreFromEmbeddedServer());
      }
      oServerSettings.sortFilesByName();
      oSettings.save(true);
   }

   int GetAppDefaultTheme() {
      int nTheme;
      if (getSettings() != null) {
         nTheme = getSettings().getTheme();
      }
      else {
         nTheme = k_nTheme_Default;
      }
      // A default setting is resolved to the system's light or dark theme, which is computed on
      // first use.
      if (nTheme == k_nTheme_Default) {
         if (s_nSystemDefaultTheme < 0) {
            checkSystemDefaultTheme(false);
         }
         nTheme = s_nSystemDefaultTheme;
      }
      return nTheme;
   }

   AppSettings.AvailableDesignInfo GetDesignData() {
      // Finds the design that the workflow API last initialized on the current server; null when
      // there is none.
      String sDesignFilePath = GetApi().getLastInitializedFilePath();
      if (sDesignFilePath != null) {
         AppSettings.ServerConfig currentServer = getSettings().getCurrentServer();
         if (currentServer != null) {
            return currentServer.findFile(sDesignFilePath);
         }
      }
      return null;
   }

   boolean[] GetDeviceCapabilities() {
      // The capability array is filled once per process, and the flag getters index it: 0
      // telephony, 1 SMS, 2 camera, 3 location, 4 NFC.
      initDeviceInfos();
      return s_m_arrDeviceCapabilities;
   }

   boolean IsTelephonyAvailable() {
      return GetDeviceCapabilities()[0];
   }

   boolean IsSMSAvailable() {
      return GetDeviceCapabilities()[1];
   }

   boolean IsCameraAvailable() {
      return GetDeviceCapabilities()[2];
   }

   boolean IsGeolocationAvailable() {
      return GetDeviceCapabilities()[3];
   }

   boolean IsNFCAvailable() {
      return GetDeviceCapabilities()[4];
   }

   int GetRGBValuesTheme(AppSettings.AvailableDesignInfo oDesign) {
      // A design's own theme takes precedence over the app default unless the design leaves it at
      // default.
      if (oDesign != null && oDesign.getTheme() != k_nTheme_Default) {
         return oDesign.getTheme();
      }
      return GetAppDefaultTheme();
   }

   boolean IsLastErrorToShowPasswordDialog() {
      int nError = GetApi().getLastErrorId();
      // && binds tighter than ||, so insufficient rights counts only in customized apps, while the
      // other listed ids always count.
      return nError == k_nErrorMustAuthenticate
         || nError == k_nErrorInsufficientRights && MobileTogetherAppBase.GetInstance().IsAppCustomized()
         || nError == k_nErrorUnauthorized
         || nError == k_nErrorBadCertificate
         || nError == k_nErrorMustChangePassword
         || nError == k_nErrorLoadingDesignFile_DoesNotExist;
   }

   /**
    * Maps the last error to its dialog and returns true when one was shown. Example: id 3 opens
    * the wrong-password dialog; id 8 in a customized non-anonymous app shows the error, then after
    * OK the change-credentials dialog; ids 7 and 14 open close-or-restart; any other id returns
    * false.
    */
   protected boolean IsShowUsernamePasswordDialogs() {
      int nError = GetApi().getLastErrorId();
      if (nError == k_nErrorMustAuthenticate) {
         showDialog(REAUTHENTICATE_DIALOG_ID);
         return true;
      }
      if (nError == k_nErrorInsufficientRights && MobileTogetherAppBase.GetInstance().IsAppCustomized()
            && !MobileTogetherAppBase.GetInstance().GetIsServerAccessAlwaysAnonymous()) {
         showMessageBox(GetApi().getLastErrorString(), CHANGE_USERNAME_PASSWORD_DIALOG_ID);
         return true;
      }
      if (nError == k_nErrorUnauthorized) {
         showDialog(AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID);
         return true;
      }
      if (nError == k_nErrorBadCertificate) {
         Bundle bundle = new Bundle();
         bundle.putString("msg", GetApi().getLastErrorString());
         showDialog(BAD_CERTIFICATE_DIALOG_ID, bundle);
         return true;
      }
      if (nError == k_nErrorMustChangePassword) {
         showDialog(MUST_CHANGE_PASSWORD_DIALOG_ID);
         return true;
      }
      if (nError != k_nErrorLoadingDesignFile_DoesNotExist && nError != k_nErrorClientExecutionNotPossible_SolutionRestart) {
         return false;
      }
      showMessageBoxCloseOrRestartSolution(GetApi().getLastErrorString());
      return true;
   }

   /**
    * The pending server handles are cleared first. On success the new password is stored and
    * marked for refresh.
    */
   protected void OnAfterAsyncTaskChangedPassword(boolean bSuccess, AppSettings.ServerConfig oServer, String sNewPassword) {
      m_sServerNameToHandle = null;
      m_ServerToChangePassword = null;
      if (bSuccess) {
         oServer.passwordNeedsRefresh = true;
         oServer.password = sNewPassword;
         showMessageBox(R.string.mobcore_password_changed);
      }
      else {
         showLastErrorMessageBoxWithoutWorkflow();
      }
   }

   void OnAfterAsyncTaskCheckLicense(boolean bSuccess) {
      if (!bSuccess) {
         showLastErrorMessageBoxWithoutWorkflow(true);
      }
   }

   void OnAfterAsyncTaskFailed(long[] arrWorkflowKeys, WorkflowAsyncTask.RequestType nTaskType) {
      if (!IsShowUsernamePasswordDialogs()) {
         // Credential dialogs take priority. Next, if the API asks for it, the error box is
         // followed by ASK_REMOVE_DESIGNFILE. Otherwise page requests keep the activity open,
         // except a first-page failure in a cloud app; all other task types, and every failure on
         // the splash screen, finish it.
         if (GetApi().isAskRemoveDesignFile() && !(this instanceof MobileTogetherSplashScreenActivity)) {
            showLastErrorMessageBox(ASK_REMOVE_DESIGNFILE_DIALOG_ID);
         }
         else {
            boolean bFinishActivity;
            if (!(this instanceof MobileTogetherSplashScreenActivity)) {
               if ((nTaskType == WorkflowAsyncTask.RequestType.k_nGetFirstPage || nTaskType == WorkflowAsyncTask.RequestType.k_nGetNextPage
                     || nTaskType == WorkflowAsyncTask.RequestType.k_nGetNextPageViaSend
                     || nTaskType == WorkflowAsyncTask.RequestType.k_nGetNextSubnavigationPageInstanceData)
                     && (nTaskType != WorkflowAsyncTask.RequestType.k_nGetFirstPage || !MobileTogetherAppBase.GetInstance().IsCloudApp())) {
                  bFinishActivity = false;
               }
               else {
                  bFinishActivity = true;
               }
            }
            else {
               bFinishActivity = true;
            }
            showLastErrorMessageBox(bFinishActivity);
         }
      }
   }

   protected void OnAfterAsyncTaskFinished(WorkflowAsyncTask task, boolean bSuccess) {
      // Releases the shared task slot so touches and new tasks are accepted again.
      ResetTask(task);
   }

   void OnAfterAsyncTaskGetDesignFileUpdate(long nDesignFileCount) {
      UpdateDesignFiles(nDesignFileCount, false);
   }

   void OnAfterAsyncTaskReturnedLicense(boolean bSuccess) {
      if (bSuccess) {
         // On success the chosen server is removed; on failure credential dialogs come first, then
         // the error box followed by the delete-anyway question.
         if (m_sServerNameToHandle != null) {
            getSettings().removeServerByName(m_sServerNameToHandle);
            m_sServerNameToHandle = null;
            OnDeletedServer();
         }
      }
      else if (!IsShowUsernamePasswordDialogs()) {
         showLastErrorMessageBoxWithoutWorkflow(RETURN_LICENSE_FAILED_ASK_DELETE_SERVER_DIALOG_ID);
      }
   }

   void OnAfterAsyncTaskSendInfosetToEmbeddedServer(boolean bSuccess) {
      if (!bSuccess) {
         showLastErrorMessageBox();
      }
      else {
         checkTimersAndActionsToContinue();
      }
   }

   void OnAfterSubmitAndExitWorkflow(boolean bStayInSolution) {
      // The error box is shown first, and the flags set afterwards still apply because they are
      // read when the box closes. For a non-error id the box already finishes the activity, and
      // the workflow is then ended and the overview shown unless bStayInSolution.
      showLastErrorMessageBox();
      if (GetApi().getLastErrorId() < k_nFirstError) {
         m_bEndWorkflowAfterMessageBox = true;
         m_bGoBackToSolutionsOverviewAfterMessageBox = !bStayInSolution;
      }
   }

   protected void OnDeletedServer() {
      Toast.makeText(this, R.string.deleted, Toast.LENGTH_SHORT).show();
   }

   void handleAssertion(String sMessage) {
      // Appends the current thread's stack trace, one frame per line, to the message.
      StackTraceElement[] arrStackTrace = Thread.currentThread().getStackTrace();
      StringBuilder builder = new StringBuilder(sMessage + "\n");
      for (StackTraceElement element : arrStackTrace) {
         builder.append(element.toString());
         builder.append("\n");
      }
      showMessageBox("Assertion", builder.toString());
   }

   void handleException(Exception ex) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      ex.printStackTrace(pw);
      String sStackTrace = sw.toString();
      pw.close();
      showMessageBox("Exception", sStackTrace);
   }

   void sendDebugEmail(String sMessage) {
      // Sent through ACTION_SEND with NEW_TASK because the application context starts it; failures
      // are only printed.
      if (s_m_oApplicationContext != null) {
         String sText = "Debug:\n" + sMessage + "\n\n\n";
         Intent sendIntent = new Intent(Intent.ACTION_SEND);
         sendIntent.setType("message/rfc822");
         sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{DEBUG_EMAIL_ADDRESS});
         sendIntent.putExtra(Intent.EXTRA_SUBJECT, "MobileTogether debug message");
         sendIntent.putExtra(Intent.EXTRA_TEXT, sText);
         try {
            s_m_oApplicationContext.startActivity(sendIntent);
         }
         catch (Exception ex) {
            ex.printStackTrace();
         }
      }
   }

   /**
    * Synchronized so the static caches are filled once; always ends by refreshing the control
    * colours.
    */
   protected synchronized void initDeviceInfos() {
      if (s_m_sClientVersion == null) {
         try {
            s_m_sClientVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
         }
         catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
         }
      }
      if (s_m_arrDeviceCapabilities == null) {
         s_m_arrDeviceCapabilities = new boolean[5];
         boolean bHasTelephony = getPackageManager().hasSystemFeature("android.hardware.telephony");
         boolean bHasCamera = getPackageManager().hasSystemFeature("android.hardware.camera.any");
         boolean bHasLocation = getPackageManager().hasSystemFeature("android.hardware.location");
         boolean bHasNfc = getPackageManager().hasSystemFeature("android.hardware.nfc");
         s_m_arrDeviceCapabilities[0] = bHasTelephony;
         s_m_arrDeviceCapabilities[1] = bHasTelephony;
         s_m_arrDeviceCapabilities[2] = bHasCamera;
         s_m_arrDeviceCapabilities[3] = bHasLocation;
         s_m_arrDeviceCapabilities[4] = bHasNfc;
      }
      initRGBValuesOfControls();
   }

   /**
    * Directory passed to the API for saving and restoring running solutions; cached and created on
    * first use.
    */
   protected String getSaveRunningSolutionDirectory() {
      if (s_m_sSaveRunningSolutionDirectory == null) {
         s_m_sSaveRunningSolutionDirectory = getFilesDir().getAbsolutePath() + File.separator + "RunningSolutions";
         File f = new File(s_m_sSaveRunningSolutionDirectory);
         if (f.exists() == false) {
            f.mkdirs();
         }
      }
      return s_m_sSaveRunningSolutionDirectory;
   }


   /**
    * Entries are pairs of path and design name; the inner increment advances to the second element
    * of a pair. Example: length 4 reads pairs (0,1) and (2,3). Solutions whose design is no longer
    * in the settings are uninitialized.
    */
   protected void verifyRunningSolutions() {
      String[] arrRunningSolutionData = MobileTogetherCoreAPI.GetRunningSolutionFilePaths();

      if (arrRunningSolutionData != null && arrRunningSolutionData.length > 1) {
         AppSettings settings = AppSettings.getInstance();
         int nCountRunningSolutions = arrRunningSolutionData.length - 1;
         for (int nRunningSolution = 0; nRunningSolution < nCountRunningSolutions; nRunningSolution++) {
            String sServerNeutralRunningSolutionPath = arrRunningSolutionData[nRunningSolution++];
            String sDesignFileName = arrRunningSolutionData[nRunningSolution];
            if( !settings.hasDesignFile(sServerNeutralRunningSolutionPath, sDesignFileName) )
               GetApi().UnInitializeSolution(sServerNeutralRunningSolutionPath, sDesignFileName);
         }
      }
   }




   protected int[] GetRGBValuesOfControls(final int nAppTheme) {

      int theme = nAppTheme;

      // A default theme resolves to light or dark from the current configuration, so the index is
      // always 1 or 2 below.
      if(theme == k_nTheme_Default)
         if(isSystemLightTheme() == true)
            theme = k_nTheme_Light;
         else
            theme = k_nTheme_Dark;

      int [] arrRGBValuesOfControls = s_m_arrRGBValuesOfControls[theme]; 

      if(arrRGBValuesOfControls != null )
         return arrRGBValuesOfControls;


      if (arrRGBValuesOfControls == null) 			
      {
         // A scheme saved for that theme is loaded, cached and used to set the label colour. If
         // none was saved, the general scheme at index 0 is returned instead without being cached
         // under the theme.
         arrRGBValuesOfControls = AppSettings.loadColorScheme(this, theme);
         s_m_arrRGBValuesOfControls[theme] = arrRGBValuesOfControls;

         if (arrRGBValuesOfControls != null && arrRGBValuesOfControls.length >= RGB_VALUES_OF_CONTROL_COUNT) {
            s_m_LabelTextColor = Color.rgb(arrRGBValuesOfControls[15], arrRGBValuesOfControls[16], arrRGBValuesOfControls[17]);
         }

      }

      arrRGBValuesOfControls = s_m_arrRGBValuesOfControls[theme]; 

      if (arrRGBValuesOfControls != null) 
         return arrRGBValuesOfControls;

      // else use default, system theme
      return GetRGBValuesOfControls();
   }



   /**
    * Returns the scheme measured from the current activity theme, measuring it when needed.
    */
   protected int[] GetRGBValuesOfControls() {
      initRGBValuesOfControls();
      return s_m_arrRGBValuesOfControls[0];
   }


   /**
    * Measures the current activity's widget colours and stores them under the dark index, so it
    * must run while the dark theme is active; the light variant below does the same for light.
    */
   protected void initRGBValuesOfControls_Dark() {
      AppSettings.saveColorScheme(this, s_m_arrRGBValuesOfControls[k_nTheme_Dark] = getInitRGBValuesOfControls(), k_nTheme_Dark);
   }

   protected void initRGBValuesOfControls_Light() {
      AppSettings.saveColorScheme(this, s_m_arrRGBValuesOfControls[k_nTheme_Light] = getInitRGBValuesOfControls(), k_nTheme_Light);
   }
	


   synchronized void initRGBValuesOfControls() {

      // Entry 0 is invalidated only on the UI thread when the activity theme object changed, so a
      // call from another thread keeps the old scheme.
      if (s_m_ThemeOfRGBValuesOfControls != getTheme()) { 
         boolean bIsOnUI = Looper.getMainLooper().getThread() == Thread.currentThread();
         if( bIsOnUI )
         {
            s_m_arrRGBValuesOfControls[0] = null;
         }
      }

      if (s_m_arrRGBValuesOfControls[0] != null) 			// already has initialized 
         return;

      s_m_ThemeOfRGBValuesOfControls = getTheme();

      // load color scheme
      boolean isSplashScreen = this instanceof MobileTogetherSplashScreenActivity;

      // The splash screen loads the saved general scheme instead of measuring its own widgets.
      if(isSplashScreen) 
      {
         int nTheme = 0;
         int [] arrRGBValuesOfControls =  AppSettings.loadColorScheme(this, nTheme);

         s_m_arrRGBValuesOfControls[0] = arrRGBValuesOfControls;

         if( arrRGBValuesOfControls != null &&
               arrRGBValuesOfControls.length >= RGB_VALUES_OF_CONTROL_COUNT ) 
            s_m_LabelTextColor = Color.rgb(arrRGBValuesOfControls[15], arrRGBValuesOfControls[16], arrRGBValuesOfControls[17]);

      }

      // Otherwise the scheme is measured and saved for later splash screens, except below API 24
      // with a light theme.
      if(s_m_arrRGBValuesOfControls[0] == null)
      {
         s_m_arrRGBValuesOfControls[0] = getInitRGBValuesOfControls();

         if( !isSplashScreen ) {
            boolean bSkipSave = Build.VERSION.SDK_INT < Build.VERSION_CODES.N && isLightTheme();

            if( !bSkipSave )
               AppSettings.saveColorScheme(this, s_m_arrRGBValuesOfControls[0], 0);
         }
      }
   }

   /**
    * Fills 21 values, one RGB triple each for: window background, button text, button background,
    * edit text, edit background, label text and label background. A colour that reads as 0 is
    * stored as the triple 1000, which GetColorFromRGB turns into transparent.
    */
   synchronized int[] getInitRGBValuesOfControls() {

      int[] arrRGBValuesOfControls = new int[RGB_VALUES_OF_CONTROL_COUNT];

      int nControlBackgroundColor = 0; 		

      boolean isCustomSplash = this instanceof MobileTogetherSplashScreenActivity;
      // A customized light splash screen uses a fixed near-white; otherwise the decor view's
      // background, or the theme's colorBackground when there is no window.
      if(isCustomSplash == true && MobileTogetherAppBase.GetInstance() != null && MobileTogetherAppBase.GetInstance().IsAppCustomized() == true && isLightTheme()) 
         nControlBackgroundColor = Color.rgb(250, 250, 250);
      else
         if(getWindow() != null && getWindow().getDecorView() != null)
            nControlBackgroundColor = getBackgroundColor(getWindow().getDecorView());
         else
         {
            TypedArray a = getTheme().obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
            nControlBackgroundColor = a.getColor(0, 0xFF00FF);
            a.recycle();
         }

      arrRGBValuesOfControls[0] = nControlBackgroundColor == 0 ? 1000 : Color .red  (nControlBackgroundColor);
      arrRGBValuesOfControls[1] = nControlBackgroundColor == 0 ? 1000 : Color.green(nControlBackgroundColor);
      arrRGBValuesOfControls[2] = nControlBackgroundColor == 0 ? 1000 : Color.blue (nControlBackgroundColor);

      Button buttonForColor = new Button(this);

      int nButtonTextColor = buttonForColor.getTextColors().getDefaultColor();
      // The button text colour is also kept in a static field for other users.
      s_m_ButtonTextColor = nButtonTextColor;
      arrRGBValuesOfControls[3] = nButtonTextColor == 0 ? 1000 : Color .red  (nButtonTextColor);
      arrRGBValuesOfControls[4] = nButtonTextColor == 0 ? 1000 : Color.green(nButtonTextColor);
      arrRGBValuesOfControls[5] = nButtonTextColor == 0 ? 1000 : Color.blue (nButtonTextColor);

      int nButtonBackgroundColor = getBackgroundColor(buttonForColor);
      arrRGBValuesOfControls[6] = nButtonBackgroundColor == 0 ? 1000 : Color .red  (nButtonBackgroundColor);
      arrRGBValuesOfControls[7] = nButtonBackgroundColor == 0 ? 1000 : Color.green(nButtonBackgroundColor);
      arrRGBValuesOfControls[8] = nButtonBackgroundColor == 0 ? 1000 : Color.blue (nButtonBackgroundColor);


      EditText editTextForColor = new EditText(this);
      int nEditTextTextColor = editTextForColor.getTextColors().getDefaultColor();
      arrRGBValuesOfControls[9] = nEditTextTextColor == 0 ? 1000 : Color .red  (nEditTextTextColor);
      arrRGBValuesOfControls[10] = nEditTextTextColor == 0 ? 1000 : Color.green(nEditTextTextColor);
      arrRGBValuesOfControls[11] = nEditTextTextColor == 0 ? 1000 : Color.blue (nEditTextTextColor);


      int nEditTextBackgroundColor = getBackgroundColor(editTextForColor);
      arrRGBValuesOfControls[12] = nEditTextBackgroundColor == 0 ? 1000 : Color .red  (nEditTextBackgroundColor);
      arrRGBValuesOfControls[13] = nEditTextBackgroundColor == 0 ? 1000 : Color.green(nEditTextBackgroundColor);
      arrRGBValuesOfControls[14] = nEditTextBackgroundColor == 0 ? 1000 : Color.blue (nEditTextBackgroundColor);


      // Light themes take a plain TextView's default colour, dark themes the platform's secondary
      // dark text colour.
      if( isLightTheme() )
         s_m_LabelTextColor = (new TextView(this)).getTextColors().getDefaultColor();
      else
         s_m_LabelTextColor = getResources().getColor(android.R.color.secondary_text_dark);


      arrRGBValuesOfControls[15] = s_m_LabelTextColor == 0 ? 1000 : Color .red  (s_m_LabelTextColor);
      arrRGBValuesOfControls[16] = s_m_LabelTextColor == 0 ? 1000 : Color.green(s_m_LabelTextColor);
      arrRGBValuesOfControls[17] = s_m_LabelTextColor == 0 ? 1000 : Color.blue (s_m_LabelTextColor);


      TextView textViewForColor = new TextView(this);

      int nLabelBackgroundColor = getBackgroundColor(textViewForColor);
      arrRGBValuesOfControls[18] = nLabelBackgroundColor == 0 ? 1000 : Color .red  (nLabelBackgroundColor);
      arrRGBValuesOfControls[19] = nLabelBackgroundColor == 0 ? 1000 : Color.green(nLabelBackgroundColor);
      arrRGBValuesOfControls[20] = nLabelBackgroundColor == 0 ? 1000 : Color.blue (nLabelBackgroundColor);

      return arrRGBValuesOfControls;

   }


   /**
    * Unwraps inset, state-list and ripple backgrounds down to a drawable that has a colour.
    * Gradients and nine-patches are drawn into a bitmap and the centre pixel is read. Other
    * drawables give black, except a ColorDrawable, which gives its own colour. No background gives
    * 0.
    */
   private int getBackgroundColor(View v) {
      Drawable bgColor = v.getBackground();
      int color = 0;

      if (bgColor != null) {
         if (bgColor instanceof InsetDrawable) {
            InsetDrawable d = (InsetDrawable) bgColor;
            bgColor = d.getDrawable();
         }
         if (bgColor instanceof StateListDrawable) {
            StateListDrawable d = (StateListDrawable) bgColor;
            if (d.getCurrent() != null) {
               bgColor = d.getCurrent();
            }
         }
         if( bgColor instanceof RippleDrawable)
         {
            // use the content layer of the ripple
            RippleDrawable oRippleDrawable = (RippleDrawable) bgColor;
            int nLayers = oRippleDrawable.getNumberOfLayers();

            if( nLayers > 0 )
            {
               Drawable oFirstLayer = oRippleDrawable.getDrawable(0);

               if (oFirstLayer instanceof InsetDrawable && ((InsetDrawable) oFirstLayer).getDrawable() != null)
               {
                  bgColor = ((InsetDrawable) oFirstLayer).getDrawable();
               }
               else if( oFirstLayer instanceof StateListDrawable || oFirstLayer instanceof NinePatchDrawable)
               {
                  bgColor = oFirstLayer;
               }
            }
         }


         if (bgColor instanceof StateListDrawable) {
            StateListDrawable oStateList = (StateListDrawable) bgColor;
            if (oStateList.getCurrent() != null) {
               bgColor = oStateList.getCurrent();
            }
         }


         if (bgColor instanceof GradientDrawable) {
            GradientDrawable gradient = (GradientDrawable)bgColor;
            Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            gradient.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            gradient.draw(canvas);
            color = bitmap.getPixel(canvas.getWidth() / 2, canvas.getHeight() / 2);
            bitmap.recycle();
         }
         else {
            color = Color.BLACK;
         }


         if(bgColor instanceof NinePatchDrawable ) 
         {
            NinePatchDrawable oNinePatchDrawable = ((NinePatchDrawable) bgColor);
            Bitmap bitmap = Bitmap.createBitmap(oNinePatchDrawable.getIntrinsicHeight(), oNinePatchDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            oNinePatchDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            oNinePatchDrawable.draw(canvas);
            color = bitmap.getPixel(canvas.getWidth() / 2, canvas.getHeight() / 2);
            bitmap.recycle();
         }

         if(bgColor instanceof ColorDrawable )
         {
            color = ((ColorDrawable) bgColor).getColor();
         }
      }

      return color;
   }


   /**
    * Hook returning false; a subclass returning true skips the theme choice in onCreate and is
    * switched to dark in setWorkingTheme even on API 24 and 25.
    */
   protected boolean isMobileTogetherWorkingThemeColorActivity() {
      return false;
   }

   /**
    * Returns true when it changed the theme or night mode. Default clears the local night mode;
    * Light applies a light theme only when the system is dark; Dark sets night mode unless already
    * on. Working activities set s_bIsChangingNightMode so the resulting configuration change is
    * not taken as the system default.
    */
   protected boolean setWorkingTheme(int nAppTheme, boolean bIsWorkingSubActivity) {

      if (nAppTheme == MobileTogetherActivityBase.k_nTheme_Default) {
         if (getDelegate().getLocalNightMode() != -100 /* MODE_NIGHT_UNSPECIFIED */) {
            getDelegate().setLocalNightMode(-100 /* MODE_NIGHT_UNSPECIFIED */);
            if(this instanceof MobileTogetherWorkingActivity)
               s_bIsChangingNightMode = true;
            return true;
         }
      }
      else if (nAppTheme == MobileTogetherActivityBase.k_nTheme_Light) {
         if( isSystemLightTheme() == false ) {
            if(bIsWorkingSubActivity) {
               setSpecificLightTheme(R.style.Theme_AppCompat_Light_Dialog);
            } else {
               setSpecificLightTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            }
            return true;
         }
      }
      else if (nAppTheme == MobileTogetherActivityBase.k_nTheme_Dark) {
         int nSdk = Build.VERSION.SDK_INT;
         if ((nSdk != Build.VERSION_CODES.N && nSdk != Build.VERSION_CODES.N_MR1 || isMobileTogetherWorkingThemeColorActivity())
               && getDelegate().getLocalNightMode() != 2 /* MODE_NIGHT_YES */) {
            if (bIsWorkingSubActivity) {
               setTheme(R.style.SubActivityTheme);
            }
            else {
               setTheme(R.style.AppTheme);
            }

            m_bHasSetSpecificLightTheme = false;

            getDelegate().setLocalNightMode(2 /* MODE_NIGHT_YES */);
            if(this instanceof MobileTogetherWorkingActivity)
               s_bIsChangingNightMode = true;
            return true;
         }
      }

      return false;
   }

   void resetSystemDefaultTheme() {
      s_nSystemDefaultTheme = -1;
   }

   /**
    * Cached unless forced, and skipped once after an app-made night-mode change. From API 28 it
    * reads the night bits, and an undefined value leaves it unchanged; API 24 to 27 assume light,
    * older versions dark.
    */
   void checkSystemDefaultTheme(boolean bForceCheck) {
      if( s_nSystemDefaultTheme != -1 && bForceCheck == false ) {
         s_bIsChangingNightMode = false;
         return;
      }
      if(s_bIsChangingNightMode) {
         s_bIsChangingNightMode = false;
         return;
      }
      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
         switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
               s_nSystemDefaultTheme = k_nTheme_Dark;
               break;
            case Configuration.UI_MODE_NIGHT_NO:
               s_nSystemDefaultTheme = k_nTheme_Light;
               break;
         }
      }
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
         s_nSystemDefaultTheme = k_nTheme_Light;
      else
         s_nSystemDefaultTheme = k_nTheme_Dark;
   }


   /**
    * Night off means light; night on means dark unless a specific light theme was applied; an
    * undefined mode counts as light from API 24.
    */
   boolean isSystemLightTheme() {
      int nNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
      if (nNightMode == Configuration.UI_MODE_NIGHT_NO) {
         return true;
      }
      if (nNightMode == Configuration.UI_MODE_NIGHT_YES && !m_bHasSetSpecificLightTheme) {
         return false;
      }
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
   }

   void setSpecificLightTheme(int nResID) {
      m_bHasSetSpecificLightTheme = true;
      setTheme(nResID);
   }

   /**
    * Like isSystemLightTheme, but below API 24 an undefined mode is light only when the bound
    * workflow's theme is light.
    */
   public boolean isLightTheme() {
      int nNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
      if (nNightMode == Configuration.UI_MODE_NIGHT_NO) {
         return true;
      }
      if (nNightMode == Configuration.UI_MODE_NIGHT_YES) {
         return m_bHasSetSpecificLightTheme;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         return true;
      }
      return m_nWorkflowKey != s_m_k_nInvalidWorkflowKey && GetApi() != null && GetApi().getTheme() == k_nTheme_Light;
   }


   protected void  my_setProgressBarIndeterminateVisibility(final boolean visible) {

      // Nothing is shown while the wait cursor is on screen; showing starts a 200 ms timer, so a
      // spinner appears only if hiding is not requested within that time.
      if (visible && isShowingWaitCursor())
         return;

      if (visible)
         startProgressBarTimer();
      else
         stopProgressBarTimer();

   }

   private Handler m_ProgressBarTimerHandler = null;
   private Runnable m_ProgressBarTimerRunnable = null;

   /**
    * Only one timer is pending at a time. When it fires it shows the spinner and rebuilds the
    * options menu so onCreateOptionsMenu adds the spinner item.
    */
   void startProgressBarTimer() {
      if (m_ProgressBarTimerHandler != null && m_ProgressBarTimerRunnable != null)
         return;
      m_ProgressBarTimerHandler = new Handler();

      m_ProgressBarTimerRunnable = () -> {
         m_bIsSupportProgressBarIndeterminateVisibility = true;
         setProgressBarIndeterminateVisibility(true);

         myInvalidateOptionsMenu();
      };

      m_ProgressBarTimerHandler.postDelayed(m_ProgressBarTimerRunnable, PROGRESSBAR_TIMER_MS);
   }

   void myInvalidateOptionsMenu() {
      super.invalidateOptionsMenu();
   }

   void stopProgressBarTimer() {

      // The menu is rebuilt only if a spinner was shown, and UI calls are skipped while finishing;
      // the pending timer is removed in every case.
      if (m_bIsSupportProgressBarIndeterminateVisibility && isFinishing() == false) {
         myInvalidateOptionsMenu();
      }

      m_bIsSupportProgressBarIndeterminateVisibility = false;

      if(isFinishing() == false)
         setProgressBarIndeterminateVisibility(false);


      if (m_ProgressBarTimerHandler != null) {
         m_ProgressBarTimerHandler.removeCallbacks(m_ProgressBarTimerRunnable);
      }
      m_ProgressBarTimerHandler = null;
      m_ProgressBarTimerRunnable = null;
   }

   private static final int PROGRESSBAR_TIMER_MS = 200;

   /**
    * Window height minus the system bars from API 30; 0 on older versions, where the callers do
    * not use it.
    */
   int getCurrentHeightForCanvasYOnAndroid11()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         WindowMetrics oWindowMetrics = getWindowManager().getCurrentWindowMetrics();

         Insets oInsets = oWindowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

         int nYHeight = oWindowMetrics.getBounds().height() - (oInsets.top + oInsets.bottom);

         return nYHeight;
      }
      return 0;
   }


   @Override
   public void startActivityForResult(Intent intent, int requestCode) {
      try
      {
         // A null intent, or one that no installed activity can handle, shows an error box instead
         // of throwing; any other failure shows its message.
         if( intent != null && intent.resolveActivity(getPackageManager()) != null )
         {
            super.startActivityForResult(intent,requestCode);
         } 
         else 
         {
            showMessageBox(R.string.Error, R.string.no_app_found_to_start_activity);
         }
      }
      catch (Exception ex)
      {
         String msg = ex.getLocalizedMessage();
         showMessageBox(R.string.Error, msg);
      }
      overridePendingTransition(0, 0);
   }

   void onExecuteAsyncTask(WorkflowAsyncTask task) {
      // Only one task runs at a time. The slot is taken immediately so touches and new tasks are
      // blocked, but execution is posted to run after the current UI work; if the slot was cleared
      // before then, the task never runs.
      if (m_Task == null) {
         m_Task = task;
         new Handler().post(new Runnable() {
            @Override
            public void run() {
               if (m_Task != null) {
                  m_Task.execute();
               }
            }
         });
      }
      else {
         LogI("MobileTogether", "MobileTogetherActivityBase-onExecuteAsyncTask IGNORED");
      }
   }

   protected void onExecuteAsyncTask(AppSettings.ServerConfig oServerSettings, WorkflowAsyncTask task) {
      // ask for the password first if it is neither saved nor entered yet
      if (oServerSettings != null && !oServerSettings.savePassword && oServerSettings.password == null) {
         // A first-page request is reset before asking for the password. The task state is kept so
         // the authenticate dialog's OK handler can restart it.
         if (task != null) {
            WorkflowAsyncTask.TaskState taskState = task.state;
            if (taskState != null && taskState.requestType == WorkflowAsyncTask.RequestType.k_nGetFirstPage) {
               GetApi().resetFirstPageRequest();
            }
         }
         if (task != null) {
            m_TaskSettingsSafe = task.state;
         }
         showDialog(AUTHENTICATE_DIALOG_ID);
      }
      else {
         onExecuteAsyncTask(task);
      }
   }


   protected void startPlaybackOfSolution(AppSettings.AvailableDesignInfo oSelectedSolution)
   {
      // Playback always starts the solution from scratch as a forced test run and ends the current
      // workflow.
      startOrRestoreRunningSolutionState(oSelectedSolution, null, /* bIsShortcutStart */ false, /* bForceTestRun */ true, /* bStartNotResume */ true, WorkflowEndAction.k_EndWorkflow );
   }

   protected void startOrRestoreRunningSolutionState(
         AppSettings.AvailableDesignInfo oSelectedWorkflowToStart, 
         HashMap<String,String> hashMapPushArguments, 
         final boolean bIsShortcutStart, 
         final boolean bStartNotResume,
         WorkflowEndAction nWorkflowEndAction ) {

      startOrRestoreRunningSolutionState(oSelectedWorkflowToStart, hashMapPushArguments, bIsShortcutStart, /* bForceTestRun */ false, bStartNotResume, nWorkflowEndAction);
   }

   /**
    * A null design is ignored. The design's path is recorded as the last loaded one, and errors
    * already pending in a working activity are shown first.
    */
   protected void startOrRestoreRunningSolutionState(AppSettings.AvailableDesignInfo oSelectedWorkflowToStart, HashMap<String,String> hashMapPushArguments, final boolean bIsShortcutStart, final boolean bForceTestRun, final boolean bStartNotResume, WorkflowEndAction nWorkflowEndAction) {

      if (oSelectedWorkflowToStart == null)
         return;

      AppSettings oSettings = getSettings();
      AppSettings.ServerConfig oServerSettings = oSettings.getCurrentServer();


      MobileTogetherActivity.SetLastLoadedDesignFilePath(oSelectedWorkflowToStart.getPath());

      AppSettings.ServerConfig oFoundServerSettings = oSettings.findServerByFile(oSelectedWorkflowToStart);

      MobileTogetherCoreAPI oAPI = GetApi();

      if( this  instanceof MobileTogetherWorkingActivity ) {
         ((MobileTogetherWorkingActivity)this).showErrorIfAny();
      }


      // Resuming needs a request to resume, a server that owns the design, and the solution still
      // running there. The API then restores the workflow and returns its key, registers it with
      // the workflow manager, closes other working activities and opens a working activity with
      // the key and flags.
      if( bStartNotResume == false && oFoundServerSettings != null && oAPI != null && 
            MobileTogetherCoreAPI.IsRunningSolution(oFoundServerSettings.getName(), oSelectedWorkflowToStart.getPath()) )
      {
         long nWorkflowKeyToRestore[] = new long[1];

         if (oAPI.initialize(this, oFoundServerSettings, oSelectedWorkflowToStart.getPath(), getDisplayMetrics(), nWorkflowKeyToRestore) == false) {
            LogE("Error calling RestoreRunningSolutionState");
         }
         else {

            CheckRunninWorkflowHandling(this, nWorkflowEndAction);

            StoreRecreationBundle();

            long nSelectedWorkflowKey = nWorkflowKeyToRestore[0];	  

            String sLastNavigationData = new MobileTogetherCoreAPI(nSelectedWorkflowKey).getRunningSolutionStateInfo();

            WorkflowState oRunningSolutionInfo = new WorkflowState(oFoundServerSettings.getName(), sLastNavigationData);

            WorkflowManager.getInstance().addWorkflow(nSelectedWorkflowKey, oRunningSolutionInfo);

            boolean bIsRunning = MobileTogetherCoreAPI.IsRunningSolution(oFoundServerSettings.getName(), oSelectedWorkflowToStart.getPath());

            MobileTogetherWorkingActivity.finishAllActivities();

            Intent intent = new Intent(this, MobileTogetherWorkingActivity.class);
            intent.putExtra("WorkflowKey", nSelectedWorkflowKey);
            intent.putExtra("ServerName", oFoundServerSettings.getName());
            intent.putExtra("DesignPath", oSelectedWorkflowToStart.getPath());
            intent.putExtra("StartNotResume", !bIsRunning);
            intent.putExtra("IsShortcutStart", bIsShortcutStart);
            intent.putExtra("PushPayload", hashMapPushArguments);
            intent.putExtra("IsResumeSuspended", true);
            startActivity(intent);

            if( IsSolutionsOverview() == false )
               finish();
         }
      }
      else 
      {
         // Otherwise a new async task starts on the current server, possibly after the password
         // prompt. It is a test run when forced, or when the server is embedded and the design has
         // test runs.
         boolean bTestRun = bForceTestRun || (oServerSettings.isEmbedded() && oSelectedWorkflowToStart.getTestRuns() > 0);

         onExecuteAsyncTask(oServerSettings,
               new WorkflowAsyncTask(this, oServerSettings.getName(), oSelectedWorkflowToStart.getPath(), hashMapPushArguments, 
                  s_m_sInputParametersToStart,  getDisplayMetrics(), bIsShortcutStart, bTestRun, nWorkflowEndAction ));
      }
   }

   /**
    * The remaining methods are empty hooks that subclasses override to react to completed async
    * tasks, closed subpages, actions and calendar or contact reads.
    */
   protected void FetchDesignInfo(long nWorkflowKey) {
   }

   protected void OnAfterAsyncTaskGetAvailableDesignFilePathAndDescription(long nCount, boolean bSuccess) {
   }

   void OnAfterAsyncTaskGetLoginProviders(long nCount) {
   }

   void OnAfterAsyncTaskKubernetesGetOTP(String sFirst, String sSecond) {
   }

   void OnAfterAsyncTaskKubernetesGetOpaqueToken(String sFirst, String sSecond) {
   }

   void OnAfterAsyncTaskSendPlaybackResultToServer(boolean bSuccess) {
   }

   void OnAfterAsyncTaskSendPushNotificationToken(boolean bSuccess) {
   }

   void OnAfterAsyncTaskUpdateChartsOrImages(long[] arrFirst, long[] arrSecond) {
   }

   void OnAfterCloseSubpage(long[] arrWorkflowKeys) {
   }

   void OnAfterHandleActions(long[] arrWorkflowKeys, int nAction, boolean bSuccess) {
   }

   void OnAfterReadCalendar() {
   }

   void OnAfterReadContacts() {
   }

   void OnAfterSubmitAndExitWorkflow(long nWorkflowKey, long[] arrWorkflowKeys) {
   }

   /**
    * Hook called after message boxes and successful embedded-server sends so a paused workflow can
    * continue its timers and actions.
    */
   void checkTimersAndActionsToContinue() {
   }
}
