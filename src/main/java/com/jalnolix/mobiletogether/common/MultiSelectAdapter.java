/*
 * Supplies the rows of a spinner and of its multi-select dialog, restyling each text row it hands
 * out from its own style fields. Rows from getView and getDropDownView both pass through
 * applyStyle, which first records the default color, gravity and background for each kind of row,
 * so unset styles can be put back. For the dialog, setCheckedItems builds a per-position checked
 * array that a shared click listener updates and getCheckedValues reads back. The measuring flag,
 * set by the owning spinner around its measure pass, makes getView render the selected item
 * whatever position is asked for.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalnolix.mobiletogether.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MultiSelectAdapter extends ArrayAdapter<CharSequence>
{
	/**
	 * Sentinel meaning no explicit color; textColor and backgroundColor fall back to the recorded
	 * defaults while they hold it.
	 */
	static final int UNSET_COLOR = 0x80000000;
	static final int NOT_SET = -1;
	
	int textColor = UNSET_COLOR;
	int backgroundColor = UNSET_COLOR;
	
	boolean italic = false;
	boolean bold = false;
	boolean underline = false;
	boolean ellipsize = false;
	float textSize = NOT_SET;
	int verticalGravity = 0;
	int horizontalGravity = 0;
	boolean multiline;	

	/**
	 * Indexed by item position; null means no checked state is tracked and getView leaves checkbox
	 * rows alone.
	 */
	boolean[] checkedItems = null;
	OnClickListener checkListener = null;
	boolean measuring = false;
	
	// 0 = Normal, 1 = Dropdown
	final boolean[] textColorsSaved = {false, false};
	final int[] defaultTextColors = {0,0};
	final int[] defaultGravities = {0,0};
	final Drawable[] defaultBackgrounds = {null, null};
	
	MultiSelectAdapter(Context context, List<CharSequence> objects, boolean multiline, boolean forDialog) 
	{
		// Dialog adapters use checkbox layouts, and spinner adapters use plain item layouts plus a
		// dropdown layout set below; in both cases multiline picks the multiline variant.
		super(context,
				forDialog ?
					(multiline ? R.layout.multiline_multiselect_spinner_item : R.layout.multiselect_spinner_item) : 
						(multiline ? R.layout.multiline_spinner_item : android.R.layout.simple_spinner_item), 
				objects);

		this.multiline = multiline;
		if (!forDialog)
		{
			if (multiline)
				setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
			else
				setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
	}
	
	MobileTogetherWorkingActivity getActivity()
	{
		return (MobileTogetherWorkingActivity)getContext();
	}

	String[] getCheckedValues()
	{
		// Counts first, then fills an exactly sized array: with checks [true, false, true] over
		// items A, B, C the result is {"A", "C"}. With nothing checked it returns null, not an
		// empty array.
		int nn = 0;
		for (int i=0; i<getCount(); i++)
			if (checkedItems[i])
				nn++;

		String[] selection = null;
		if (nn > 0)
		{
			selection = new String[nn];
			nn = 0;
			for (int i=0; i<getCount(); i++)
				if (checkedItems[i])
					selection[nn++] = getItem(i).toString();
		}
		return selection;
	}

	float getTextSize() 
	{
		return textSize != NOT_SET ? textSize : getActivity().calculateTextSizes();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) 
	{
		View view = super.getDropDownView(position, convertView, parent);
		
		if (multiline)
		{
			final TextView tv = (TextView)view;
			// Posted to the view's queue, so turning off single-line mode runs later on the UI
			// thread, after this method has returned the row.
			view.post(new Runnable() { @Override public void run() { tv.setSingleLine(false); } });
		}
		
		return applyStyle(view, true);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Avoid measuring for each entry, use only selected
		if (measuring)
			position = ((MultiSelectSpinner)parent).getSelectedItemPosition();
		
		View view = super.getView(position, convertView, parent);
		// Only checkbox rows get checked state; the tag holds the position that checkListener uses
		// to write the new value back.
		if (view instanceof CheckBox && checkedItems != null)
		{
			view.setTag(position);
			view.setOnClickListener(checkListener); 
			((CheckBox)view).setChecked(checkedItems[position]);
			
		}
		return applyStyle(view, false);
	}

	/**
	 * Copies only style fields; multiline, checked state and the recorded defaults stay this
	 * adapter's own. A null source is ignored.
	 */
	void copyStyleFrom(MultiSelectAdapter adapter)
	{
		if (adapter != null)
		{
			textColor = adapter.textColor;
			backgroundColor = adapter.backgroundColor;
			italic = adapter.italic;
			bold = adapter.bold;
			underline = adapter.underline;
			ellipsize = adapter.ellipsize;
			textSize = adapter.textSize;
			verticalGravity = adapter.verticalGravity;
			horizontalGravity = adapter.horizontalGravity;
		}
	}

	void setTextSize(float size) {
		textSize = size;
	}

	@SuppressWarnings("deprecation")
	private View applyStyle(View view, boolean isDropDown)
	{
		if (view instanceof TextView)
		{
			// Defaults are captured once per kind (index 0 normal rows, index 1 dropdown rows)
			// from the first view seen, before any style is applied, so restyled or recycled views
			// never overwrite them.
			if (!textColorsSaved[isDropDown ? 1 : 0])
			{
				textColorsSaved[isDropDown ? 1 : 0] = true;
				defaultTextColors[isDropDown ? 1 : 0] = ((TextView)view).getTextColors().getDefaultColor();
				defaultGravities[isDropDown ? 1 : 0] = ((TextView)view).getGravity() & 0x77;
				defaultBackgrounds[isDropDown ? 1 : 0] = view.getBackground();
			}
			
			if (!isDropDown)
				view.setPadding(0, 0, 0, 0);

			// Text size
			if (textSize != NOT_SET)
				((TextView)view).setTextSize(textSize);
			else
				((TextView)view).setTextSize(getActivity().calculateTextSizes());
			
			// Ellipsize
			if (ellipsize)
				((TextView)view).setEllipsize(TextUtils.TruncateAt.END);
			else
				((TextView)view).setEllipsize(null);
			
			// Colors
			if (textColor != UNSET_COLOR)
				((TextView)view).setTextColor(textColor);
			else
				((TextView)view).setTextColor(defaultTextColors[isDropDown ? 1 : 0]);
			
			// Setting the recorded background drawable undoes an earlier setBackgroundColor on a
			// recycled view.
			if (backgroundColor != UNSET_COLOR)
				view.setBackgroundColor(backgroundColor);
			else
				view.setBackground(defaultBackgrounds[isDropDown ? 1 : 0]);
			
			// Underline
			if (underline)
				((TextView)view).setPaintFlags(((TextView)view).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			else
				((TextView)view).setPaintFlags(((TextView)view).getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
			
			// Typeface
			if (bold)
			{
				if (italic)
					((TextView)view).setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
				else
					((TextView)view).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			}
			else
			{
				if (italic)
					((TextView)view).setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
				else
					((TextView)view).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			}
			
			// Gravity
			if (horizontalGravity == 0)
				((TextView)view).setGravity(((TextView)view).getGravity() & Gravity.VERTICAL_GRAVITY_MASK | defaultGravities[isDropDown ? 1 : 0] & Gravity.HORIZONTAL_GRAVITY_MASK);
			else
				((TextView)view).setGravity(((TextView)view).getGravity() & Gravity.VERTICAL_GRAVITY_MASK | horizontalGravity);
			
			// The vertical axis is set after the horizontal one and keeps the horizontal bits just
			// chosen; as there, a zero field takes that axis from the recorded default.
			if (verticalGravity == 0)
				((TextView)view).setGravity(((TextView)view).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK | defaultGravities[isDropDown ? 1 : 0] & Gravity.VERTICAL_GRAVITY_MASK);
			else
				((TextView)view).setGravity(((TextView)view).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK | verticalGravity);
		}
		
		return view;
	}

	void setCheckedItems(ArrayList<CharSequence> checkedValues) 
	{
		if (checkedValues != null)
		{
			// Sized to the current item count, so items must already be added; values not found
			// among the items are skipped, and duplicates just set the same slot again.
			checkedItems = new boolean[getCount()];
		
			Arrays.fill(checkedItems, false);
			for (CharSequence value : checkedValues)
			{
				int pos = getPosition(value);
				if (pos != -1)
					checkedItems[pos] = true;
			}		
	
			// Created once and kept; it reads the checkedItems field at click time, so it still
			// works after the array is rebuilt.
			if (checkListener == null)
				checkListener = new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						checkedItems[(int)v.getTag()] = ((CheckBox)v).isChecked();
					}
				};
		}
		else
		{
			// Passing null turns checkbox tracking off entirely.
			checkedItems = null;
			checkListener = null;
		}
	}	
}
