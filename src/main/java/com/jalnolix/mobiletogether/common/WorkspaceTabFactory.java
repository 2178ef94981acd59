/*
 * Builds a tab's content when the TabHost asks for it, first making that tab the focused page in
 * the core API and refreshing the options menu. A pending view passed in is filled with the root's
 * children and reused; otherwise a new row group is built. When a working view exists, the tab
 * also takes the focused row, boolean states and keyboard setting from the API.
 */
package com.jalnolix.mobiletogether.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

class WorkspaceTabFactory implements TabHost.TabContentFactory 
{
	final int tabIndex;
	final ViewGroup existingView;
	
	WorkspaceTabFactory(int index, ViewGroup existingView) 
	{
		this.tabIndex = index;
		this.existingView = existingView;
	}

	@Override
	public View createTabContent(String tag) 
	{				
		MobileTogetherWorkingActivity activity = MobileTogetherWorkingActivity.getInstance();
		activity.GetApi().setFocusedPage(tabIndex);
		activity.myInvalidateOptionsMenu();
		
		ViewGroup result = null;
		
		long rti = activity.GetApi().getActiveInstanceRoot();
		if (existingView != null)
		{
			// The pending view's first child must be a LinearLayout; once filled, both it and the
			// view are removed from pendingViews.
			LinearLayout currParent = (LinearLayout)existingView.getChildAt(0);
			activity.addChildViews(rti, currParent, null);
			activity.pendingViews.remove(currParent);
			activity.pendingViews.remove(existingView);
			result = existingView;
		}			
		else
		{
			result = activity.createRowGroup(rti);
		}
		
		// Init new tab
		if (activity.getWorkingView() != null)
		{
			long ti = activity.GetApi().loadFocusedInstanceDataInfo();
			if (ti != 0)
			{
				activity.focusedRowId = ti;
				activity.scrollToControlsAfterLayout();
			}
							
			// Update booleanStates
			long[] stateEntries = activity.GetApi().getStateEntries();
			if (stateEntries != null)
			{
				// State entries come in pairs of binding id and value, with 1 meaning true; pairs
				// with id 0 are skipped.
				for (int i=0; i<stateEntries.length;)
				{
					final long bindingId = stateEntries[i++];
					boolean value = stateEntries[i++]==1;									
					if (bindingId != 0)
						activity.booleanStates.append(bindingId, value);
				}
				
				// Scroll positions are restored only when booleanStates holds at least one entry.
				if (activity.booleanStates.size() > 0)
					activity.restoreScrollPositions();
			}

			if (activity.GetApi().getCurrentPageHideKeyboard())
				activity.hideSoftInputOnLayout();
		}
		
		return result;
	}
}
