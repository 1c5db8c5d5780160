// A small working replacement of the kankan wheel widget's ArrayWheelAdapter: the items a
// WheelView offers, shown as their text, and the text size (sp) to show them in.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> {
	private final T[] mItems;
	private int mTextSize = 24;

	public ArrayWheelAdapter(Context context, T[] items) {
		mItems = items;
	}

	public void setTextSize(int textSize) {
		mTextSize = textSize;
	}

	public int getTextSize() {
		return mTextSize;
	}

	public int getItemsCount() {
		return mItems.length;
	}

	public CharSequence getItemText(int index) {
		T item = mItems[index];
		return item == null ? "" : item.toString();
	}
}
