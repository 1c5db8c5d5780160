/*
 * Fits the text on one line by trying sizes on a copied paint, one pixel at a time, from the
 * starting size down to 10sp. onMeasure calls resizeText with the width the parent offers, and
 * onTextChanged calls it with the laid-out width. Each pass starts again from mMaxTextSize, so the
 * text can grow back when it gets shorter or the view gets wider.
 */
package cn.garbevan.common;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size, step by step down to a minimum, until the text fits on
 * one line within the width it is given. Each new text or width starts again from the size the
 * view was created with.
 */
public class AutoResizeTextView extends TextView {
	private static final float MIN_TEXT_SIZE_SP = 10;

	private float mMaxTextSize;
	private float mMinTextSize;

	public AutoResizeTextView(Context context) {
		super(context);
		init();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Pixels from the constructor's attributes; resizeText changes the view's size but never
		// this field.
		mMaxTextSize = getTextSize();
		mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
		// If the starting size is already under 10sp, min equals max and the text is never shrunk.
		if (mMinTextSize > mMaxTextSize) {
			mMinTextSize = mMaxTextSize;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is chosen before TextView measures, so it measures with the final size.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft()
					- getCompoundPaddingRight();
			resizeText(width);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// A view of fixed size may not be measured again for a new text, so fit it here too.
		if (getWidth() > 0) {
			resizeText(getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight());
		}
	}

	private void resizeText(int width) {
		CharSequence text = getText();
		if (width <= 0 || text == null) {
			return;
		}
		String s = text.toString();
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		paint.setTextSize(size);
		// Example: with max 40px, min 30px and a 38px width, the loop tries 39, 38, and so on, and
		// stops at the first size that fits. It stops at 30px even if the text is still too wide.
		while (size > mMinTextSize && paint.measureText(s) > width) {
			size = Math.max(mMinTextSize, size - 1);
			paint.setTextSize(size);
		}
		// setTextSize asks for a new layout, so it is called only on a real change; otherwise
		// onMeasure would set off layout after layout.
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
