package com.soldarel.pill.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.AutoCompleteTextView;

/**
 * The name field with suggestions. A text wider than the field is drawn smaller, down to two
 * thirds of the original size, so a long name stays readable in one line.
 */
public class ResizedEditText extends AutoCompleteTextView {
	private float originalSize;

	public ResizedEditText(Context context) {
		super(context);
		originalSize = getTextSize();
	}

	public ResizedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		originalSize = getTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fitText();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitText();
	}

	private void fitText() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// Before the first layout the width is zero; onSizeChanged fits again once it is known.
		if (originalSize == 0 || width <= 0)
			return;
		float size = originalSize;
		// Each fit starts again from the original size, so a shortened text grows back.
		getPaint().setTextSize(size);
		// Shrinks one pixel at a time, no lower than two thirds: 42 px stops at 28 px.
		while (size > originalSize * 2 / 3 && getPaint().measureText(getText().toString()) > width) {
			size--;
			getPaint().setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
