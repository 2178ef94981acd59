package com.jalnolix.mobiletogether;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Host fix: Robolectric's showDialog(id, args) creates a dialog through onCreateDialog(id), without
 * the arguments, and prepares it only once. As on the platform, the dialog is created through
 * onCreateDialog(id, args), its views are made, and it is prepared through
 * onPrepareDialog(id, dialog, args) each time it shows. getCurrentFocus is, as on the platform, the
 * focused view of the window (Robolectric answers only what setCurrentFocus was given).
 */
@Implements(Activity.class)
public class ShadowDialogArgsActivity extends ShadowActivity {
    @RealObject
    private Activity realActivity;

    @Implementation
    @Override
    public android.view.View getCurrentFocus() {
        // With no window there is no focused view: null rather than an exception.
        return realActivity.getWindow() != null ? realActivity.getWindow().getCurrentFocus() : null;
    }

    @Implementation
    @Override
    @SuppressWarnings("unchecked")
    protected boolean showDialog(int id, Bundle args) {
        try {
            // Dialogs are cached per id in ShadowActivity's private map. A later showDialog with
            // the same id reuses the dialog and only prepares it again.
            Field field = ShadowActivity.class.getDeclaredField("dialogForId");
            field.setAccessible(true);
            Map<Integer, Dialog> dialogs = (Map<Integer, Dialog>) field.get(this);
            Dialog dialog = dialogs.get(id);
            if (dialog == null) {
                Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
                create.setAccessible(true);
                dialog = (Dialog) create.invoke(realActivity, id, args);
                // No dialog for this id: nothing is cached, so the next call asks onCreateDialog
                // again.
                if (dialog == null)
                    return false;
                Method dispatchOnCreate = Dialog.class.getDeclaredMethod("dispatchOnCreate", Bundle.class);
                dispatchOnCreate.setAccessible(true);
                // The dialog's views are built before onPrepareDialog, which may look them up.
                dispatchOnCreate.invoke(dialog, (Bundle) null);
                dialogs.put(id, dialog);
            }
            Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
            prepare.setAccessible(true);
            // Prepared on every show, with the args of this call rather than of the first one.
            prepare.invoke(realActivity, id, dialog, args);
            dialog.show();
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
