/*
 * Button that paints one icon itself, on the left or the right of its text, instead of using
 * TextView compound drawables. An icon comes from a resource id or a bitmap and is kept unscaled
 * in currentDrawable. setSideDrawable puts it into leftDrawable or rightDrawable, or
 * scaleDrawables puts in a shrunk copy when the text size is below the first button's size.
 * onMeasure reserves the icon width plus a gap as compound padding, which
 * getCompoundPaddingLeft/Right return so the text avoids the icon. onDraw then places and paints
 * the icon by gravity, and bitmaps the button owns are recycled as drawables are replaced or
 * cleared.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.Gravity;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;

import com.jalnolix.mobiletogether.R;

class IconButton extends Button {

	/**
	 * Icon ids accepted by getIconResId; 3 and 4 have no drawable and map to 0, like any unknown
	 * id.
	 */
	final static int 
		ICON_PLUS				= 1,
		ICON_MINUS				= 2,
		
		ICON_RESERVED_3			= 3,
		ICON_RESERVED_4			= 4,
		
		ICON_SHARE				= 5,
		ICON_EMAIL				= 6,
		ICON_DELETE				= 7,
		ICON_EDIT				= 8,
		ICON_PLAY				= 9,
		ICON_STOP_PLAYING		= 10,
		ICON_PAUSE				= 11,
		ICON_RESUME				= 12,
		ICON_MICROPHONE			= 13,
		ICON_FAST_FORWARD		= 14,
		ICON_REWIND				= 15,
		ICON_SEARCH				= 16,
		ICON_PRINT				= 17,
		ICON_PLAY_REVERSE		= 18,
		
		ICON_ACTION_IMPORT		= 19,
		ICON_ACTION_EXPORT		= 20,
		
		ICON_CALENDAR			= 21,
		ICON_TIME				= 22,
		
		ICON_UNDO				= 23,
		ICON_REDO				= 24,
		ICON_COPY				= 25,
		ICON_CUT				= 26,
		ICON_PASTE				= 27,
		ICON_STOP				= 28,
		ICON_SNOOZE				= 29,
		ICON_REFRESH			= 30,
		ICON_SETTINGS			= 31,
		ICON_PRINT_PDF			= 32,
		ICON_PRINT_WORD			= 33,
		
		ICON_OPEN_TREE			= 34,
		ICON_CLOSE_TREE			= 35,
		
		ICON_OFFLINE			= 36,
		ICON_REPORT				= 37,
		ICON_VIEW				= 38,
		ICON_WEB				= 39,
		ICON_LINK				= 40,
		ICON_UNLINK				= 41,
		ICON_SELECT_SINGLE		= 42,
		ICON_SELECT_MULTIPLE	= 43,
		ICON_DRAG_DROP			= 44,
		ICON_DRAGGING_POPUP		= 45,
		
		ICON_CLOSE				= 46,
		ICON_SAVE				= 47,
		
		ICON_PHOTO				= 48,
		ICON_PHOTO_GALLERY		= 49,
		ICON_BARCODE			= 50,
		ICON_OK					= 51,
		
		ICON_CANCEL				= 52,
		
		ICON_THUMBS_UP			= 53,
		ICON_THUMBS_DOWN		= 54,
		ICON_HELP				= 55;

	/**
	 * Nonzero only while the icon came from setIconResource; 0 marks a bitmap icon (or none),
	 * whose bitmaps this button may recycle, and it gates the light-theme tint in scaleDrawables.
	 */
	private int iconResId = 0;
	
	/**
	 * Unscaled source icon; leftDrawable or rightDrawable holds either this same object or a
	 * scaled copy of it, and at most one of the two is non-null.
	 */
	private Drawable currentDrawable = null;
	private Drawable leftDrawable = null;
	private Drawable rightDrawable = null; 
	/**
	 * Left and right compound padding computed in onMeasure, returned by the getCompoundPadding
	 * overrides whenever an icon is set.
	 */
	private final int[] compoundPadding = {0, 0}; //0 = left, 1 = right
	/**
	 * These static defaults are captured from the first IconButton constructed and shared by every
	 * later one.
	 */
	private static int defaultPaddingLeft = -1;
	private static float defaultTextSize = -1f;
	private static Rect defaultPadding;
    
	/**
	 * Gap between icon and text, applied only when the text is non-empty.
	 */
	private int drawablePadding;
    /**
     * Reused by every onDraw call so drawing allocates no Rect.
     */
    private final Rect clipBounds = new Rect();
    /**
     * Mirrors the last setSingleLine call, because onDraw measures single-line and multi-line text
     * differently.
     */
    private boolean singleLine = false;
    
	boolean selectedFlag = false;
	ButtonListener listener = null;
    
	IconButton(MobileTogetherWorkingActivity context) {
		super(context);
		if(defaultPaddingLeft == -1) {
			defaultPaddingLeft = getPaddingLeft();
		}
		if(defaultPadding == null ) {
			defaultPadding = new Rect(getPaddingLeft(),getPaddingTop(),getPaddingRight(),getPaddingBottom());
		}
		drawablePadding = defaultPaddingLeft;
		setMinWidth(0);
    	setMinimumWidth(0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			setMinimumHeight(0);
        }	
		// setTextSize is overridden to call scaleDrawables; no icon is set yet, so that call
		// changes nothing.
		setTextSize(context.calculateTextSizes());
		setSingleLine(true);
		// The default is read after the first button's text size is applied, so icons are scaled
		// only on buttons whose text is smaller than that first one's.
		if(defaultTextSize == -1f) {
			defaultTextSize = getTextSize();
		}
	}

	/**
	 * Keeps the shown icon in proportion to the text: a text size below defaultTextSize shrinks
	 * the icon by the same ratio, otherwise the unscaled currentDrawable is restored. Example:
	 * defaultTextSize 40 and text size 20 give f = 2, so a 48x48 bitmap is shown as 24x24.
	 */
	private void scaleDrawables() {
		if(getTextSize() < defaultTextSize ) {
			final float f = defaultTextSize/getTextSize();
			// Each BitmapDrawable state is scaled into a new state list with the same state set;
			// states of any other type are dropped.
			if(currentDrawable instanceof StateListDrawable) {
				StateListDrawable stateListDrawableNew = new StateListDrawable();
				try {
					StateListDrawable stateListDrawableOld = (StateListDrawable) currentDrawable;
					Drawable dr;
					for (int i = 0; i < stateListDrawableOld.getStateCount(); i++) {
						dr = stateListDrawableOld.getStateDrawable(i);
						if(dr instanceof BitmapDrawable) {
							stateListDrawableNew.addState(stateListDrawableOld.getStateSet(i), scaleBitmapDrawable(f,(BitmapDrawable) dr));
						}
					}
				} catch (Exception e) {
					// A failure while copying states is only printed, and the partly filled list
					// is still installed.
					e.printStackTrace();
				}
				// setSideDrawable keeps the current side and recycles the previous scaled copy,
				// since only the unscaled currentDrawable is spared.
				setSideDrawable(stateListDrawableNew, rightDrawable != null);
				// The scaled copy is a new drawable without the earlier color filter, so resource
				// icons are tinted again on a light theme.
				if(getActivity().isLightTheme()) {
					if(iconResId!=0) {
						setIconTint(MobileTogetherActivityBase.s_m_nLightThemeColorFilter);
						
					}
				}
			} else if(currentDrawable instanceof BitmapDrawable) {
				setSideDrawable(scaleBitmapDrawable(f,(BitmapDrawable) currentDrawable), rightDrawable != null);
				if(getActivity().isLightTheme() && iconResId!=0)
					setIconTint(MobileTogetherActivityBase.s_m_nLightThemeColorFilter);
			} 
		} else if((leftDrawable != currentDrawable) && (rightDrawable != currentDrawable)){
			setSideDrawable(currentDrawable,rightDrawable != null);
		}
	}
	
	void setListener(ButtonListener listener) {
		this.listener = listener;
	}

	MobileTogetherWorkingActivity getActivity() {
		return ((MobileTogetherWorkingActivity)getContext());
	}

	void setSelectedFlag(boolean selectedFlag) {
		this.selectedFlag = selectedFlag;
	}

	/**
	 * Undoes setIconTint: a right ButtonArrowDrawable on a button without a resource icon gets its
	 * color reset, otherwise the icon's filter is cleared.
	 */
	void clearColorFilters() {
		if(iconResId == 0 && getCompoundDrawables().length >2 && getCompoundDrawables()[2] instanceof ButtonArrowDrawable) {
			((ButtonArrowDrawable)getCompoundDrawables()[2]).resetColor();
		} else {
			if(rightDrawable != null) rightDrawable.clearColorFilter();
			if(leftDrawable != null) leftDrawable.clearColorFilter();
		}
		invalidate();
	}
	
	Drawable getActiveDrawable() {
		return leftDrawable != null ? leftDrawable : rightDrawable;
	}

	ButtonListener getListener() {
		return listener;
	}
    
	/**
	 * The icon is painted in onDraw, not as a compound drawable, so while one is set the padding
	 * reserved by onMeasure stands in for the platform value.
	 */
	@Override
	public int getCompoundPaddingLeft() {
		if (leftDrawable == null && rightDrawable == null) {
			return super.getCompoundPaddingLeft();
		}
		return compoundPadding[0];
	}

	@Override
	public int getCompoundPaddingRight() {
		if (leftDrawable == null && rightDrawable == null) {
			return super.getCompoundPaddingRight();
		}
		return compoundPadding[1];
	}
	
	void resetPadding() {
		setDrawablePadding(defaultPaddingLeft);
	}
	
	/**
	 * Positions the icon horizontally from gravity and the widest text line, lets the platform
	 * draw the text, then paints the icon over it.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		float textWidth;
		// Without single-line mode the widest explicit line is measured, since the text may
		// contain newlines.
		if(!singleLine) {
			String[] text = getText().toString().split("\\n");
			textWidth = 0f;
			for (String line : text) {
				textWidth = Math.max(textWidth,getPaint().measureText(line));
			}
		} else {
			textWidth = getPaint().measureText(getText().toString());
		}
		float offsetLeft = 0;
		final Drawable icon = leftDrawable != null ? leftDrawable : rightDrawable;
		int iconWidth = (icon != null) ? icon.getIntrinsicWidth() : 0;
		final int gravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		if (icon != null) {
			final int offset = (textWidth > 0) ? drawablePadding : 0;
			// Single-line text never counts as too wide; for multi-line text this is the width
			// left beside the icon and the gap.
			final int availableWidth = (!singleLine?getWidth() - iconWidth - offset - paddingLeft - paddingRight:Integer.MAX_VALUE);
			// Text wider than that space wraps, so a StaticLayout over the full content width
			// gives the widest wrapped line.
			if(!singleLine && availableWidth < textWidth) {
				final StaticLayout layout;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					layout = StaticLayout.Builder.obtain(getText(), 0, getText().length(),getPaint(), getWidth()-getPaddingLeft()-getPaddingRight()).build();
				}
				else {
					layout = new StaticLayout(getText(),getPaint(), getWidth()-getPaddingLeft()-getPaddingRight(),Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
				}
				textWidth=0;
				for(int i = layout.getLineCount()-1; i>=0 ; i--) {
					textWidth = Math.max(textWidth, layout.getLineWidth(i));
				}
				textWidth = (int) Math.ceil(textWidth);
			}
			
			// Centered example: width 200, padding 10 on each side, icon 24, text 80, gap 8. A
			// left icon gets (200-80-8-24+10-10)/2 = 44, and a right icon gets
			// (200+80+8-24+10-10)/2 = 132.
			switch (gravity) {
			case Gravity.RIGHT:
				offsetLeft = getWidth() - iconWidth - paddingRight;
				if(leftDrawable != null) {
					offsetLeft -= offset + textWidth;
				}
				break;
			case Gravity.LEFT:
				offsetLeft = paddingLeft;
				if(rightDrawable != null) {
					offsetLeft += offset + textWidth;
				}
				break;
			default:
				final float centeredLeft = ((rightDrawable != null ? getWidth() + textWidth + offset : getWidth() - textWidth - offset) - iconWidth + paddingLeft - paddingRight)/2.0f;
				offsetLeft = centeredLeft;
				break;
			}
			// The icon is clamped inside the padding, and pinned to its side edge when the text
			// overflows or gravity already points that way.
			if(rightDrawable != null) {
				offsetLeft = (offsetLeft > getWidth() - iconWidth - paddingRight  || textWidth > availableWidth || gravity == Gravity.RIGHT)? getWidth() - iconWidth - paddingRight : offsetLeft;
			} else {
				offsetLeft = (offsetLeft < paddingLeft  || textWidth > availableWidth || gravity == Gravity.LEFT)? paddingLeft : offsetLeft;
			}
		}

		super.onDraw(canvas);

		if (icon != null) {
			// The clip origin is added to both coordinates, so the icon is placed relative to the
			// area being drawn rather than the view origin.
			canvas.getClipBounds(clipBounds);

			int verticalOffset = clipBounds.top;
			final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
			int top;
			switch (verticalGravity) {
			case Gravity.BOTTOM:
				top = getHeight() - icon.getIntrinsicHeight() - getPaddingBottom();
				break;
			case Gravity.TOP:
				top = getPaddingTop();
				break;
			default:
				top = (getHeight() - icon.getIntrinsicHeight() + getPaddingTop() - getPaddingBottom()) / 2;
				break;
			}

			top += verticalOffset;
			// A state list icon shows child 1 when enabled and child 0 when disabled.
			if(icon instanceof StateListDrawable) {
				((StateListDrawable)icon).selectDrawable(isEnabled()?1:0);
			}
			icon.setBounds((int) offsetLeft + clipBounds.left, top, (int) offsetLeft + clipBounds.left + iconWidth,
					top + icon.getIntrinsicHeight());
			icon.draw(canvas);
		}
	}
	
	/**
	 * Reserves the icon width plus the gap as compound padding on the icon's side before the
	 * platform measures text. Example: an icon 24 wide, gap 8 and left padding 10 give a left
	 * compound padding of 42.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {	
		int offset = (getText().length() > 0) ? drawablePadding : 0;
		if(rightDrawable != null) {
			setCompoundPadding(getPaddingLeft(), rightDrawable.getIntrinsicWidth() + offset + getPaddingRight());
		} else if(leftDrawable != null) {
			setCompoundPadding(leftDrawable.getIntrinsicWidth() + offset + getPaddingLeft(), getPaddingRight());
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}	
	
	@Override
	public void setSingleLine(boolean singleLine) {
		this.singleLine = singleLine;
 		super.setSingleLine(singleLine);
	}
	
	/**
	 * Every text size change rescales the icon against defaultTextSize.
	 */
	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		scaleDrawables();
	}
	
	/**
	 * Fits the minimum height to the icon on API 23 and later and sets the background. Padding
	 * comes from the API for controlID, falling back to zero for transparent buttons and to the
	 * shared default padding otherwise.
	 */
	void applyStyle(long controlID, boolean bTransparentButton) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final Drawable icon = leftDrawable != null ? leftDrawable : rightDrawable;
			if(icon!=null) {
				setMinimumHeight(icon.getIntrinsicHeight());
			} else {
				setMinimumHeight(0);
			}
		} 
		if(bTransparentButton) {
			final Rect padding = getActivity().GetApi().getPaddingRect(controlID, new Rect(0,0,0,0)); 
			setPadding(padding.left, padding.top, padding.right, padding.bottom); 
		} else {
			final Rect padding = getActivity().GetApi().getPaddingRect(controlID, new Rect( defaultPadding.left, defaultPadding.top,  defaultPadding.right, defaultPadding.bottom)); 
			setPadding(padding.left, padding.top, padding.right, padding.bottom); 
		}
		
		// A transparent button loses its background. An opaque one without a background gets the
		// color of style value 18 if the API has it, else the background of a fresh platform
		// Button.
		if(bTransparentButton) {
			if(getBackground() != null) {
				setBackground(null);
			}
		} else if(getBackground() == null) {
			int[] buff = MobileTogetherWorkingActivity.colorBuffer;
			if(getActivity().GetApi().getHasStyleValueColor(controlID, 18, buff)) {
				setBackgroundColor(MobileTogetherActivityBase.GetColorFromRGB(buff));
			} else {
				Button btn = new Button(getActivity());
				setBackground(btn.getBackground());
			}
		}
	}

	/**
	 * Moves the existing icon object to the requested side; nothing happens when it is already
	 * there, and the minimum height only grows.
	 */
	void setIconOnRight(boolean iconOnRight) {
		if((rightDrawable != null) == iconOnRight) {
			return;
		}
		final Drawable icon = (leftDrawable != null) ? leftDrawable : rightDrawable;
		
		leftDrawable = iconOnRight ? null : icon;
		rightDrawable = iconOnRight ?  icon: null;
		if(icon != null && getMinimumHeight() < icon.getIntrinsicHeight()) {
			setMinimumHeight(icon.getIntrinsicHeight());
		}
		requestLayout();
		invalidate();
		
	}
    
    boolean isSelectedFlag() {
		return selectedFlag;
	}
	
	/**
	 * On a button without a resource icon whose right compound drawable is a ButtonArrowDrawable,
	 * the arrow is recolored. Otherwise the icon is tinted with SRC_ATOP, which keeps its alpha
	 * shape.
	 */
	void setIconTint(int color) {
		if(iconResId == 0 && getCompoundDrawables().length >2 && getCompoundDrawables()[2] instanceof ButtonArrowDrawable) {
			((ButtonArrowDrawable)getCompoundDrawables()[2]).setColor(color);
		} else { 
			if(rightDrawable != null) rightDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			if(leftDrawable != null) leftDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
		invalidate();
	}
	
	/**
	 * The old source bitmap is recycled only after setSideDrawable has put the new drawable in
	 * place, and only when it was a bitmap icon: a resource icon's bitmap is shared.
	 */
	void setIconBitmap(Bitmap bitmap, boolean iconOnRight) {
		setSideDrawable(new BitmapDrawable(getResources(),bitmap), iconOnRight);
		if (iconResId == 0)
			recycleBitmaps(currentDrawable, null);
		iconResId = 0;
		// The new drawable becomes the unscaled source before scaleDrawables may swap in a shrunk
		// copy.
		currentDrawable = (leftDrawable != null ) ? leftDrawable : rightDrawable;
		scaleDrawables();
	}
  
	void setIconResource(int resID, boolean iconOnRight) {
		// iconResId is set first so the light-theme tint in scaleDrawables applies to this icon.
		iconResId = resID;
		setSideDrawable(ResourcesCompat.getDrawable(getResources(), resID, null), iconOnRight);
		currentDrawable = (leftDrawable != null ) ? leftDrawable : rightDrawable;		
		scaleDrawables();
		
	}
	
	/**
	 * Divides both bitmap sides by f, truncating but keeping at least 1 pixel, and scales without
	 * filtering; a 45x45 bitmap at f = 2 becomes 22x22.
	 */
	private BitmapDrawable scaleBitmapDrawable(final float f,BitmapDrawable input) {
		final Bitmap inputBitmap =input.getBitmap();
		final Bitmap bmp = Bitmap.createScaledBitmap(inputBitmap,Math.max((int) (inputBitmap.getWidth()/f),1) , Math.max((int) (inputBitmap.getHeight()/f),1), false);
		return new BitmapDrawable(getResources(), bmp);
	}

	/**
	 * The parameter shadows the field, so currentDrawable is not changed here and callers update
	 * it. The previous side drawables are recycled unless they are that current source.
	 */
	private void setSideDrawable(Drawable currentDrawable, boolean iconOnRight) {
		clearDrawables(false);
		leftDrawable = iconOnRight ? null : currentDrawable;
		rightDrawable = iconOnRight ? currentDrawable : null;
		
		if(currentDrawable != null && getMinimumHeight() < currentDrawable.getIntrinsicHeight()) {
			setMinimumHeight(currentDrawable.getIntrinsicHeight());
		}	
		requestLayout();
		invalidate();
	}

	/**
	 * Takes a long value and narrows it to int; layout and redraw are requested only on a change.
	 */
	void setDrawablePadding(long pad) {
		if (pad != drawablePadding) {
			this.drawablePadding = (int) pad;
			requestLayout();
			invalidate();
		}
	}
	
	/**
	 * Recycles the bitmaps inside d1, descending into state lists. It skips d1, and any state
	 * child, that is the same object as d2, which marks a drawable still in use.
	 */
	private static void recycleBitmaps(final Drawable d1, final Drawable d2) {
        if (d1 == d2) return;
        Bitmap bitmap;
        if (d1 instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) d1).getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        } else if(d1 instanceof StateListDrawable) {
            try {
            	StateListDrawable dr = ((StateListDrawable) d1);
				for (int i = 0; i < dr.getStateCount(); i++) {
					recycleBitmaps(dr.getStateDrawable(i), d2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
        }
    }
	
	void resetDrawables() {
		clearDrawables(true);
	}
	
	/**
	 * With resetCurrentIcon false the unscaled source is spared. With true and a bitmap icon, the
	 * source is recycled too and dropped, while a resource icon's source is kept.
	 */
	private void clearDrawables(boolean resetCurrentIcon) {
		recycleBitmaps(leftDrawable, resetCurrentIcon && iconResId == 0 ? null : currentDrawable);
		recycleBitmaps(rightDrawable, resetCurrentIcon && iconResId == 0 ? null : currentDrawable);
		leftDrawable = rightDrawable = null;
		if (resetCurrentIcon && currentDrawable != null && iconResId == 0) {
			recycleBitmaps(currentDrawable, null);
			currentDrawable = null;
		}
	}
	
	/**
	 * Only stores the values; onMeasure's following super call and the padding getters read them.
	 */
	private void setCompoundPadding(int left, int right) {
		if (compoundPadding[0] != left || compoundPadding[1] != right) {
			compoundPadding[0] = left;
			compoundPadding[1] = right;
		}
	}
	
	/**
	 * Maps an ICON_* id to its drawable resource, with 0 for no drawable.
	 */
	static int getIconResId(int iconID) {
		switch(iconID) {
			case ICON_PLUS:				return R.drawable.plus;
			case ICON_MINUS:			return R.drawable.minus;
			
			case ICON_SHARE:			return R.drawable.share;
			case ICON_EMAIL:			return R.drawable.email;
			case ICON_DELETE:			return R.drawable.delete;
			case ICON_EDIT:				return R.drawable.edit;
			case ICON_PLAY:				return R.drawable.play;
			case ICON_STOP_PLAYING:		return R.drawable.stop_playing;
			case ICON_PAUSE:			return R.drawable.pause;
			case ICON_RESUME:			return R.drawable.resume;
			case ICON_MICROPHONE:		return R.drawable.microphone;
			case ICON_FAST_FORWARD:		return R.drawable.fast_forward;
			case ICON_REWIND:			return R.drawable.rewind;
			case ICON_SEARCH:			return R.drawable.search;
			case ICON_PRINT:			return R.drawable.print;
			case ICON_PLAY_REVERSE:		return R.drawable.play_reverse;
		
			case ICON_ACTION_IMPORT:	return R.drawable.action_import;
			case ICON_ACTION_EXPORT:	return R.drawable.action_export;
		
			case ICON_CALENDAR:			return R.drawable.calendar;
			case ICON_TIME:				return R.drawable.time;
			
			case ICON_UNDO:				return R.drawable.undo;
			case ICON_REDO:				return R.drawable.redo;
			case ICON_COPY:				return R.drawable.copy;
			case ICON_CUT:				return R.drawable.cut;
			case ICON_PASTE:			return R.drawable.paste;
			case ICON_STOP:				return R.drawable.stop;
			case ICON_SNOOZE:			return R.drawable.snooze;
			case ICON_REFRESH:			return R.drawable.refresh;
			case ICON_SETTINGS:			return R.drawable.settings;
			case ICON_PRINT_PDF:		return R.drawable.print_pdf;
			case ICON_PRINT_WORD:		return R.drawable.print_word;
			
			case ICON_OPEN_TREE:		return R.drawable.open_tree;
			case ICON_CLOSE_TREE:		return R.drawable.close_tree;			
			case ICON_OFFLINE:			return R.drawable.offline;
			case ICON_REPORT:			return R.drawable.report;
			case ICON_VIEW:			return R.drawable.view;
			case ICON_WEB:			return R.drawable.web;
			case ICON_LINK:			return R.drawable.link;
			case ICON_UNLINK:			return R.drawable.unlink;
	
			case ICON_SELECT_SINGLE:return R.drawable.select_single;
			case ICON_SELECT_MULTIPLE:return R.drawable.select_multiple;
			case ICON_DRAG_DROP:return R.drawable.drag_drop;
			case ICON_DRAGGING_POPUP: return R.drawable.dragging_popup;
			
			case ICON_CLOSE: return R.drawable.close;
			case ICON_SAVE: return R.drawable.save;
			
			case ICON_PHOTO:			return R.drawable.photo;			
			case ICON_PHOTO_GALLERY:	return R.drawable.photo_gallery;
			case ICON_BARCODE:	return R.drawable.barcode;
			case ICON_OK:	return R.drawable.ok;
			
			case ICON_CANCEL:	return R.drawable.cancel;
			
			case ICON_THUMBS_UP:	return R.drawable.thumbs_up;
			case ICON_THUMBS_DOWN:	return R.drawable.thumbs_down;
			case ICON_HELP:	return R.drawable.help;
			
		}
		return 0;
	}
	
	/**
	 * Together with the zero minimum widths set in the constructor, lets the button shrink to its
	 * content.
	 */
	@Override
	protected int getSuggestedMinimumWidth() {
		return 0;
	}

	/** Receives the button's events; the row holder of a reorderable row group is one. */
	interface ButtonListener {
	}
}
