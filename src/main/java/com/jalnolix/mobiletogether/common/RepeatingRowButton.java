package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

/** A button which adds or deletes instances of
 * repeating tables and row groups. */
class RepeatingRowButton extends Button {
    private long groupId = 0;

    RepeatingRowButton(final Context context) {
        super(context);
        setMinHeight(0);
        setMinimumHeight(0);
        setMinWidth(0);
        setMinimumWidth(0);
    }

    /** Returns the button's owner activity. */
    MobileTogetherWorkingActivity getActivity() {
        return (MobileTogetherWorkingActivity)getContext();
    }

    /** The listener which adds a new instance of a fixed-height
     * repeating group. */
    void addRepeatingTable(final View buttonView) {
        final MobileTogetherWorkingActivity activity = getActivity();
        if (activity.isInteractionBlocked()
            && !MobileTogetherWorkingActivity.ignoreInteractionBlock) {
            return;
        }

        // viewHolders[0] carries the clicked view into canSubmit, which may replace it, so
        // submittedView is read back afterwards.
        activity.viewHolders[0].view = buttonView;
        if (!activity.canSubmit(activity.viewHolders)) {
            activity.LogW("IGNORE setOnClickListenerAddRepeatingTable");
            return;
        }

        activity.refreshCurrentFocus();
        final View submittedView = activity.viewHolders[0].view;
        final long buttonId = activity.viewIds.getId(submittedView);
        // Action code 10 adds a row; loadInstanceDataInfo(10L) below reports whether it took effect.
        activity.GetApi().saveInstanceDataInfo(buttonId, 10L);
        activity.releaseView(submittedView, buttonId);
        final long[] rowIds = activity.GetApi().appendRepeatingElement(buttonId, MobileTogetherWorkingActivity.newInstanceDataBuffer);
        if (activity.GetApi().loadInstanceDataInfo(10L) != 0) {
            // appendRepeatingElement writes the new owner id into newInstanceDataBuffer[0]; 0
            // means the button keeps its current registration.
            final long ownerId = MobileTogetherWorkingActivity.newInstanceDataBuffer[0];
            if (ownerId != 0) {
                activity.registerView(submittedView, ownerId);
                ((RepeatingRowButton)submittedView).bindAddTableListener();
            }

            final ViewGroup repeatingGroup = (ViewGroup)submittedView.getParent();
            // The new table is inserted in front of the button.
            final View cloneView = activity.createView(buttonId,
                MobileTogetherWorkingActivity.findInstanceRecord(submittedView));
            if (cloneView != null) {
                // Inserted at the button's index, so the new table appears in front of the button.
                repeatingGroup.addView(cloneView, repeatingGroup.indexOfChild(submittedView));
                // Make sure that the new table is registered.
                if (!(activity.viewsById.get(buttonId) instanceof AbstractTableLayout)) {
                    activity.LogE("Added repeating table has not been added to maps - how did you achieve this??");
                    activity.registerView(cloneView, buttonId);
                }
                cloneView.requestFocus();
            }
            activity.refreshCurrentFocus();
        }
        activity.applyApiResult(rowIds);
    }

    /** Adds a click listener which causes
     * the insertion of a new instance after the button. */
    void bindAddTableListener() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                addRepeatingTable(v);
            }
        });
    }

    /** Delete a variable height table.
     *
     * @param buttonView Indirectly or directly yields a row
     * from the variable height table.
     */
    void deleteRepeatingTable(final View buttonView) {
        final MobileTogetherWorkingActivity activity = getActivity();
        if (activity.isInteractionBlocked()
            && !MobileTogetherWorkingActivity.ignoreInteractionBlock) {
            return;
        }

        // Only the group id is kept (in slot 2) before canSubmit; the row is deleted after it, and
        // only while that slot still holds groupId.
        activity.GetApi().saveInstanceDataInfo(groupId, 2L);
        activity.viewHolders[0].view = buttonView;
        if (!activity.canSubmit(activity.viewHolders)) {
            activity.LogW("IGNORE setOnClickListenerDeleteRepeatingTable");
            return;
        }
        if (activity.GetApi().loadInstanceDataInfo(2L) != groupId) {
            activity.LogW("IGNORE setOnClickListenerDeleteRepeatingTable (2)");
            return;
        }
        activity.refreshCurrentFocus();

        // Remove the table which contains the button.
        final ViewParent repeatingTable
            = activity.viewHolders[0].view.getParent();
        if (repeatingTable instanceof View) {
            final ViewParent repeatingGroup = repeatingTable.getParent();
            if (repeatingGroup instanceof ViewGroup) {
                ((ViewGroup)repeatingGroup).removeView((View)repeatingTable);
                activity.refreshCurrentFocus();
                activity.applyApiResult(activity.GetApi().deleteRepeatingElement(groupId));
            }
        }
    }

    /** Adds a click listener which causes
     * the deletion of all table rows associated with the button. */
    void bindDeleteTableListener(final long groupId) {
        this.groupId = groupId;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                deleteRepeatingTable(v);
            }
        });
    }

    /** Delete a row group of a fixed-height repeating group.
         *
         * @param buttonView Indirectly or directly yields a row
         * group from the fixed-height group. */
    void deleteRepeatingRowGroup(final View buttonView) {
        final MobileTogetherWorkingActivity activity = getActivity();
        if (activity.isInteractionBlocked()
            && !MobileTogetherWorkingActivity.ignoreInteractionBlock) {
            return;
        }

        activity.viewHolders[0].view = buttonView;
        if (!activity.canSubmit(activity.viewHolders)) {
            activity.LogW("IGNORE setOnClickListenerDeleteRepeatingRowGroup");
            return;
        }

        final View submittedView = activity.viewHolders[0].view;
        final long buttonId = activity.viewIds.getId(submittedView);

        // The focused row is remembered by id because rebuilding the table replaces its views; 0
        // means no focused view was registered.
        long restoreFocusId = activity.viewIds.getId(activity.getCurrentFocus());

        if (restoreFocusId != 0) {
            restoreFocusId = activity.GetApi().getElementToFocusAfterDeleteRepeating(buttonId, restoreFocusId);
        }

        final View parentTable = (View)submittedView.getParent();
        final PlainView plainView = ((AbstractTableLayout)parentTable).getPlainView();

        activity.refreshCurrentFocus();
        // The row is deleted before the table is rebuilt, so createTable builds the layout from
        // the data without that row.
        final long[] requests = activity.GetApi().deleteRepeatingElement(buttonId);
        final long bindingNode = plainView.rowId;
        plainView.resetState();
        activity.detachPlainView(plainView);

        final TableLayoutBuilder tableBuilder = new TableLayoutBuilder(activity, plainView);
        tableBuilder.createTable(bindingNode);
        activity.applyApiResult(requests);

        final View restoreFocusView;
        if (restoreFocusId != 0)
            restoreFocusView = activity.viewsById.get(restoreFocusId);
        else
            restoreFocusView = null;
        if (restoreFocusView != null)
            restoreFocusView.requestFocus();
        // The listener is dropped because this button's row group no longer exists after the
        // rebuild.
        setOnClickListener(null);
    }

    /** Binds an on-click listener to the button which
     * causes the deletion of a repeating row group instance. */
    void bindDeleteRowGroupListener() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                deleteRepeatingRowGroup(v);
            }
        });
    }

    /** The listener which adds a new instance after
     * the current row group. */
    void addRepeatingRowGroup(final View buttonView) {
        final MobileTogetherWorkingActivity activity = getActivity();
        if (activity.isInteractionBlocked()
            && !MobileTogetherWorkingActivity.ignoreInteractionBlock) {
            return;
        }

        activity.viewHolders[0].view = buttonView;
        if (!activity.canSubmit(activity.viewHolders)) {
            activity.LogW("IGNORE setOnClickListenerAddRepeatingRowGroup");
            return;
        }

        final View submittedView = activity.viewHolders[0].view;
        final long buttonId = activity.viewIds.getId(submittedView);
        activity.refreshCurrentFocus();
        activity.GetApi().saveInstanceDataInfo(buttonId, 10L);
        activity.releaseView(submittedView, buttonId);
        final long[] requests = activity.GetApi().appendRepeatingElement(buttonId, MobileTogetherWorkingActivity.newInstanceDataBuffer);
        if (activity.GetApi().loadInstanceDataInfo(10L) != 0) {
            final View parentTable = (View)submittedView.getParent();
            final PlainView plainView = ((AbstractTableLayout)parentTable).getPlainView();
            final long bindingNode = plainView.rowId;
            plainView.resetState();
            activity.detachPlainView(plainView);
            final TableLayoutBuilder tableBuilder = new TableLayoutBuilder(activity, plainView);
            tableBuilder.createTable(bindingNode);

            // Focus the newly inserted row group, if possible.
            final long scrollIdHint = activity.GetApi().getFirstChildOfDesignDataKind(buttonId, 10);
            if (scrollIdHint != 0) {
                final View insertedView = activity.viewsById.get(scrollIdHint);
                if (insertedView != null)
                    insertedView.requestFocus();
            }
            activity.refreshCurrentFocus();
        }
        activity.applyApiResult(requests);
    }

    /** Binds an on-click listener which allows to
     * the insertion of a new instance after the button. */
    void bindAddRowGroupListener() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                addRepeatingRowGroup(v);
            }
        });
    }
}
