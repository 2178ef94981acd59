/*
 * The scroll view that hosts a working page. After each draw, if the activity reports it is
 * continuing after an update, it processes a focus change and starts a workflow task that handles
 * actions. While the activity's static isTouchPending flag is set, it leaves down, move and up
 * events to its children. When sub-activity sizes are set, it caps its measured width and height
 * to them and flags a too-small width. Each size change is passed to the activity to schedule a
 * table height update.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

class WorkingScrollView extends ScrollView {
    WorkingScrollView(Context context) {
        super(context);
    }

    MobileTogetherWorkingActivity getActivity() {
        return (MobileTogetherWorkingActivity) getContext();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final MobileTogetherWorkingActivity activity = getActivity();
        // Checked on every draw, so the task starts on each draw for as long as the activity
        // reports this state.
        if (activity.isContinuingAfterUpdate()) {
            activity.processFocusChange(false);
            activity.onExecuteAsyncTask(new WorkflowAsyncTask(activity, WorkflowAsyncTask.RequestType.k_nHandleActions));
        }
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While a touch is pending, moves are not intercepted, so the child keeps the drag.
        if (MobileTogetherWorkingActivity.isTouchPending && event.getAction() == MotionEvent.ACTION_MOVE)
            return false;
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final MobileTogetherWorkingActivity activity = getActivity();
        // A subActivityWidth of -1 means no size limit, and the default measure is used.
        if (activity.subActivityWidth != -1) {
            final boolean portrait = activity.getDisplayMetrics().isPortrait;
            // The portrait sizes apply in portrait, or when no landscape width is set.
            final boolean keepAspect = portrait || activity.subActivityLandscapeWidth == -1;
            // A chosen height of -1 leaves the incoming height spec unchanged.
            final boolean heightMatchParent = keepAspect ? activity.subActivityHeight == -1 : activity.subActivityLandscapeHeight == -1;

            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int scaler = keepAspect ? activity.subActivityWidth : activity.subActivityLandscapeWidth;
            // Width is capped exactly; for example, a 1080 spec with a cap of 800 measures at 800.
            final int nWidth = Math.min(width, scaler);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(nWidth, MeasureSpec.EXACTLY);
            if (!heightMatchParent) {
                final int height = MeasureSpec.getSize(heightMeasureSpec);
                // In portrait, or with no landscape height, the height cap is the sub-activity
                // height.
                final int scalerH = activity.subActivityLandscapeHeight == -1 || portrait ? activity.subActivityHeight : activity.subActivityLandscapeHeight;
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(height, scalerH), MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // When the cap exceeds the space offered, for example a cap of 800 in a 600 spec, the
            // width is flagged MEASURED_STATE_TOO_SMALL.
            if (scaler > nWidth) {
                setMeasuredDimension(nWidth | MEASURED_STATE_TOO_SMALL, getMeasuredHeight());
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h != oldh || w != oldw) {
            // The new size goes to the activity so it can schedule a table height update.
            getActivity().scheduleTableHeightUpdate(w, h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a touch is pending, these events are refused, so the scroll view does not scroll
        // under the pending touch.
        if ((event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) &&
                MobileTogetherWorkingActivity.isTouchPending) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}
