// Stand-in for the android-numberpicker library (net.simonvt.numberpicker.NumberPicker): the served
// package lacks setEditable, which the dialog calls. The framework's NumberPicker plus setEditable.
package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** false: the value can only be picked, not typed. */
	public void setEditable(boolean editable) {
		setDescendantFocusability(editable ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
	}
}
