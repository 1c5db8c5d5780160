// A small working replacement of the kankan wheel widget's WheelView: an android NumberPicker
// showing the adapter's items; the current item is the picker's value (an index into the items).
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.NumberPicker;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends NumberPicker {

	public WheelView(Context context) {
		super(context);
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		int n = adapter.getItemsCount();
		String[] texts = new String[n];
		for (int i = 0; i < n; i++)
			texts[i] = adapter.getItemText(i).toString();
		// the shown values must be replaced before the range grows past their count
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(Math.max(0, n - 1));
		setDisplayedValues(n > 0 ? texts : null);
		setWrapSelectorWheel(false);
		setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				adapter.getTextSize(), getResources().getDisplayMetrics()));
	}

	public void setCurrentItem(int index) {
		setValue(index);
	}

	public int getCurrentItem() {
		return getValue();
	}
}
