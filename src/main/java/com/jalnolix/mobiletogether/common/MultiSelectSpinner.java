/*
 * A spinner that runs in one of two modes. In single-select mode it shows the visible entry values
 * from the core API in a MultiSelectAdapter and reports choices through an item-selected listener
 * from the activity. In multi-select mode its adapter holds only a placeholder; a click opens a
 * dialog of checkboxes built from the API's current values, and OK reports the new selection to a
 * SelectionListener only when it differs from the stored one. setAdapter throws in multi-select
 * mode, so adapter swaps there go through super.setAdapter.
 */
package com.jalnolix.mobiletogether.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.jalnolix.mobiletogether.R;

import java.util.ArrayList;
import java.util.Arrays;

class MultiSelectSpinner extends Spinner
{
	private SelectionListener listener = null;
	private String placeholder = "";
	private MultiSelectAdapter selectAdapter = null;
	
	boolean suppressHighlight;
	boolean highlightEnabled;
	int highlightColor;
	Paint highlightPaint;
	boolean multiSelect;
	
	/**
	 * multiSelect must be set before any adapter is installed, because the setAdapter override
	 * checks it; the right padding is then cut to three quarters.
	 */
	@SuppressWarnings("unchecked")
	public MultiSelectSpinner(MobileTogetherWorkingActivity activity, boolean suppressHighlightColor, boolean highlight, int color, boolean multi, long ti) 
	{
		super(activity);
		this.suppressHighlight = suppressHighlightColor;
		this.highlightEnabled = highlight;		
		this.highlightColor = color;
		this.multiSelect = multi;
		highlightPaint = new Paint();
		highlightPaint.setStyle(Paint.Style.FILL);
		
		if (multiSelect)
			super.setAdapter(createEmptyAdapter(ti));
		else
			setAdapter(createAdapter(ti, new ArrayList<CharSequence>()));		
		
		setPadding(getPaddingLeft(), getPaddingTop(), (int)(0.75*getPaddingRight()), getPaddingBottom());
	}
	
	void setHighlightColor(int col)
	{
		highlightColor = col;
	}
	
	void setMultiSelect(boolean multi, long ti)
	{
		if (multi != multiSelect)
		{
			// The old adapter is kept so its style can be copied onto whichever adapter
			// refreshItems leaves installed.
			MultiSelectAdapter prevAdapter = (MultiSelectAdapter)getAdapter();
			// The flag is flipped before any adapter swap so the setAdapter override blocks or
			// allows those swaps correctly.
			multiSelect = multi;
			if (multi)
			{
				setOnItemSelectedListener(null);
				super.setAdapter(createEmptyAdapter(ti));
			}
			else
			{
				// Leaving multi-select drops the dialog listener and the selectAdapter reference;
				// refreshItems then refills the still-installed adapter with the entry values.
				selectAdapter = null;
				listener = null;
				setOnItemSelectedListener(getActivity().createDataSet());
			}
			refreshItems(ti);
			
			if (getAdapter()!=null)
				((MultiSelectAdapter)getAdapter()).copyStyleFrom(prevAdapter);
		}
	}
	
	void disableHighlight()
	{
		highlightEnabled = false;
	}
	
	/**
	 * Reinstalls the current adapter; in multi-select mode this has to bypass the throwing
	 * override.
	 */
	void resetAdapter()
	{
		if (multiSelect)
			super.setAdapter(selectAdapter);
		else
			setAdapter(getAdapter());
	}
	
	@Override
	public void draw(Canvas canvas) 
	{
		// The highlight fills the whole canvas before super.draw, so the spinner's own content is
		// painted over it.
		if (highlightEnabled && !suppressHighlight)
		{
			highlightPaint.setColor(highlightColor);
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), highlightPaint);
		}
		super.draw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		MultiSelectAdapter adapter = null;
		// Only a single-select spinner sized to its content uses the shortcut; the flag is cleared
		// right after super.onMeasure so later getView calls see real positions.
		if (!multiSelect && getLayoutParams() != null && getLayoutParams().width==ViewGroup.LayoutParams.WRAP_CONTENT && getAdapter() instanceof MultiSelectAdapter)
		{
			// Avoid measuring for each entry, use only selected
			adapter = (MultiSelectAdapter)getAdapter();
			adapter.measuring = true;
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (adapter != null)
			adapter.measuring = false;
	}

	@Override
	public boolean performClick() 
	{
		if (multiSelect)
		{
			// A zero id falls through to the default click behavior. Each click builds a fresh
			// dialog adapter from the current visible values and stored selection, styled like the
			// placeholder adapter.
			long ti = getActivity().viewIds.getId(this);
			if (ti != 0)
			{
				ArrayList<CharSequence> items = getApi().getVisibleComboBoxEntryValues(ti);			
				MultiSelectAdapter adapter = new MultiSelectAdapter(this.getContext(), items, selectAdapter.multiline, true);
				adapter.copyStyleFrom(selectAdapter);
				adapter.setCheckedItems(getApi().getValueMultiSelectCombo(ti));				
				new SelectionDialog(getContext(), adapter, ti).show();
				return true;
			}
		}
		return super.performClick();
	}

	void setSuppressHighlight(boolean suppress)
	{
		suppressHighlight = suppress;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) 
	{
		// In multi-select mode the placeholder adapter is installed only through super.setAdapter
		// inside this class, so outside installs are refused.
		if (multiSelect)
			throw new RuntimeException("setAdapter is not supported.");
		super.setAdapter(adapter);
	}
	
	interface SelectionListener
	{
		void onSelectionChanged(MultiSelectSpinner spinner, String[] selection);
		void onCancel();
	}
	
	/**
	 * Modal checkbox list; setCancelable(false) leaves only its OK and Cancel buttons to close it.
	 */
	private class SelectionDialog extends AlertDialog
	{
		final MultiSelectAdapter adapter;
		final long ti;
		
		public SelectionDialog(Context context, MultiSelectAdapter adapter, long ti) 
		{
			super(context);
			this.adapter = adapter;
			this.ti = ti;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) 
		{
			// List, view and buttons are all set before super.onCreate, which builds the
			// AlertDialog's content from them.
			getActivity().SetLastPreparedDialog(this);				
			ListView list = new ListView(getContext());
			list.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			list.setId(android.R.id.list);
		
			list.setAdapter(adapter);
			setView(list);
			setCancelable(false);
			setButton(BUTTON_POSITIVE, getResources().getString(R.string.mobcore_MessageBox_Ok), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					if (getOuterSpinner().listener != null)
					{
						String[] selection = adapter.getCheckedValues();
						
						// Test if selection is changed
						ArrayList<CharSequence> prevSelection = getApi().getValueMultiSelectCombo(ti);
						
						// Changed when exactly one side is null; when both exist they are compared
						// in order, so the same values reordered also count as a change. Stored
						// [A] with new null is a change; both null gives no call.
						boolean selectionChanged = (prevSelection != null) != (selection != null);
						if (!selectionChanged && prevSelection != null)
							selectionChanged = !Arrays.equals(selection, prevSelection.toArray(new CharSequence[0]));
						
						if (selectionChanged)
							getOuterSpinner().listener.onSelectionChanged(getOuterSpinner(), selection);
					}
				}
			});
			setButton(BUTTON_NEGATIVE, getResources().getString(R.string.mobcore_MessageBox_Cancel), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Cancel only notifies the listener; nothing here changes the stored
					// selection.
					if (getOuterSpinner().listener != null)
						getOuterSpinner().listener.onCancel();
				}
			});
			super.onCreate(savedInstanceState);
		}
		
		final MultiSelectSpinner getOuterSpinner()
		{
			return MultiSelectSpinner.this;
		}
	}
	
	MobileTogetherCoreAPI getApi()
	{
		return getActivity().GetApi();
	}
	
	MobileTogetherWorkingActivity getActivity()
	{
		return (MobileTogetherWorkingActivity)getContext();
	}
	
	/**
	 * Besides returning the placeholder adapter, this records it in selectAdapter and takes the
	 * activity's dialog click listener as the SelectionListener.
	 */
	MultiSelectAdapter createEmptyAdapter(long ti)
	{
		boolean multiline = getApi().getStyleValueBool(ti, 39);		
		selectAdapter = new MultiSelectAdapter(getActivity(), new ArrayList<CharSequence>(), multiline, false);
		listener = getActivity().getDialogClickListener();
		return selectAdapter;
	}
	
	MultiSelectAdapter createAdapter(long ti, ArrayList<CharSequence> items)
	{
		boolean multiline = getApi().getStyleValueBool(ti, 39);
		MultiSelectAdapter adapter = new MultiSelectAdapter(getActivity(), items, multiline, false);
		// Each call also installs a fresh item-selected listener from the activity.
		setOnItemSelectedListener(getActivity().createDataSet());
		return adapter;
	}	
	
	void setMultiline(boolean multiline, long ti) 
	{
		MultiSelectAdapter prevAdapter =  (MultiSelectAdapter)getAdapter();
		// Rebuilds only when the multiline setting changes. In multi-select mode a new placeholder
		// adapter replaces selectAdapter; in single-select mode the adapter is removed so
		// refreshItems creates one with the new layout.
		if (prevAdapter.multiline != multiline)	
		{
			if (multiSelect)
			{
				selectAdapter = new MultiSelectAdapter(getActivity(), new ArrayList<CharSequence>(), multiline, false);
				selectAdapter.add(placeholder);
				super.setAdapter(selectAdapter);
			}
			else
			{
				setAdapter(null);
			}

			refreshItems(ti);

			if (getAdapter()!=null)
				((MultiSelectAdapter)getAdapter()).copyStyleFrom(prevAdapter);
		}
	}

	void refreshItems(long ti)
	{
		if (!multiSelect)
		{
			ArrayList<CharSequence> items = getApi().getVisibleComboBoxEntryValues(ti);
			MultiSelectAdapter adapter;
			// An existing adapter is refilled and reinstalled rather than replaced, so it keeps
			// its style fields; without one, createAdapter builds it.
			if (getAdapter() != null && getAdapter() instanceof MultiSelectAdapter)
			{
				adapter = (MultiSelectAdapter)getAdapter();
				adapter.clear();				
				adapter.addAll(items);
			}
			else
			{
				adapter = createAdapter(ti, items);
			}

			setAdapter(adapter);
		}

		// Runs in both modes, after any adapter change.
		getActivity().focusCell (this, MobileTogetherWorkingActivity.findAncestorControl(getParent()), ti, 11);		
	}

	void setPlaceholder(String text)
	{
		// null becomes an empty string, and selectAdapter then holds exactly one item; this needs
		// multi-select mode, where selectAdapter exists.
		placeholder = text != null ? text : "";
		selectAdapter.clear();
		selectAdapter.add(placeholder);
	}
	
	/**
	 * Selects each item in turn and measures it, remembering the widest; widths 80, 120 and 100
	 * pick index 1. That item is then measured again with its width capped at the activity's
	 * canvas width, and the earlier selection is restored. With no items the last measured width
	 * is returned unchanged.
	 */
	int measureWidth(MobileTogetherCoreAPI api, long ti) 
	{
		int resultWidth = 0;
		ArrayList<CharSequence> items = api.getVisibleComboBoxEntryValues(ti);

		if (items != null && items.size()>0)
		{
			// Save curr selection idx
			int newSelIdx = 0;
			int curSelIdx = getSelectedItemPosition();
			
			for (int i = 0; i < items.size(); i++)
			{
				// lastSelectedItem is set before each setSelection so the listener's record
				// matches the item being selected.
				if (getOnItemSelectedListener() != null)
				{
					((MobileTogetherWorkingActivity.SpinnerItemSelectedListener)getOnItemSelectedListener()).lastSelectedItem = items.get(i).toString();
				}
				
				setSelection(i);				
				// forceLayout makes the following measure run again even though nothing else
				// requested a layout.
				forceLayout();
				measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				if (getMeasuredWidth() > resultWidth)
				{
					resultWidth = getMeasuredWidth();
					newSelIdx = i;
				}
			}				
			if (getOnItemSelectedListener() != null)
				((MobileTogetherWorkingActivity.SpinnerItemSelectedListener)getOnItemSelectedListener()).lastSelectedItem = items.get(newSelIdx).toString();

			// Measure again
			setSelection(newSelIdx);
			forceLayout();

			int maxWidth = getActivity().getDisplayMetrics().getCanvasXWidth(false, true);
			measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), ViewGroup.LayoutParams.WRAP_CONTENT);
			resultWidth = getMeasuredWidth();

			// Restore curSelIdx
			if (getOnItemSelectedListener() != null && curSelIdx != -1)
			{
				((MobileTogetherWorkingActivity.SpinnerItemSelectedListener)getOnItemSelectedListener()).lastSelectedItem = getItemAtPosition(curSelIdx).toString();
			}
			// The earlier selection is restored even when it was -1; the listener's record is only
			// updated for a real position.
			setSelection(curSelIdx);
		}
		else
		{
			resultWidth = getMeasuredWidth();
		}
		
		return resultWidth;
	}
}
