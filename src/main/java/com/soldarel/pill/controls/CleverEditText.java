/*
 * Switches between a read-only label and an edit field that show the same text, with textBuffer
 * holding the committed value. Tapping the label calls turnOnEdit, which shows the editor and the
 * software keyboard. Pressing Enter calls turnOffEdit, which copies the edited text to the label
 * and hides the keyboard, and only then notifies the listener. turnOnEdit and turnOffEdit step the
 * inner switcher forward and back, so calls need to alternate.
 */
package com.soldarel.pill.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.log.Log;
import com.soldarel.pill.trial.R;

public class CleverEditText extends ViewSwitcher {
	CleverEditActionListener listener = null;
	private ViewSwitcher viewSwitcher;
	private TextView textView;
	private ResizedEditText editText;
	private String textBuffer;

	public CleverEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CleverEditText(Context context) {
		super(context);
		init(context);
	}

	public void setAdapter(ArrayAdapter<String> adapter) {
		editText.setAdapter(adapter);
	}

	/**
	 * Inflates the layout into this view, then finds the inner switcher, label and editor by id;
	 * switching acts on the inner switcher, not on this view.
	 */
	void init(Context context) {
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		vi.inflate(R.layout.control_clever_edit_text, this, true);

		viewSwitcher = (ViewSwitcher) findViewById(R.id.cleverEditView);
		textView = (TextView) findViewById(R.id.textView);
		editText = (ResizedEditText) findViewById(R.id.editText);

		editText.setOnFocusChangeListener(focusChangeListener);
		textView.setOnFocusChangeListener(focusChangeListener);
		viewSwitcher.setOnFocusChangeListener(focusChangeListener);

		editText.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down of Enter is handled; other keys and key-up go on to the field.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						turnOffEdit();
						if (listener != null) {
							listener.onCleverEditAction(CleverEditAction.EnterPressed);
						}
						// Consuming Enter keeps the field's own handling of the key from running.
						return true;
					}

				}
				return false;
			}
		});

		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				turnOnEdit();

			}
		});

	}

	public void setOnCleverEditActionListener(CleverEditActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Only logs the view class and focus state.
	 */
	OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			Log.d("focusChangeListener", v.getClass().toString() + "  "
					+ hasFocus);
			v.getId();
		}
	};

	public void turnOnEdit() {
		viewSwitcher.showNext();
		// Loads the committed text into the editor before it is shown.
		editText.setText(textBuffer);
		MainActivity.winManager.showSoftwareKeyboard(editText);
	}

	public void turnOffEdit() {

		textBuffer = editText.getText().toString();
		textView.setText(textBuffer);

		MainActivity.winManager.hideSoftwareKeyboard();
		viewSwitcher.showPrevious();
	}

	public void setHint(String string) {

	}

	public void setText(String string) {
		textBuffer = string;
		textView.setText(string);
		editText.setText(string);
	}

	/**
	 * Reading also commits: the editor's text becomes textBuffer and the label text, even while
	 * editing.
	 */
	public String getText() {
		textBuffer = editText.getText().toString();
		textView.setText(textBuffer);
		return textBuffer;
	}

}
