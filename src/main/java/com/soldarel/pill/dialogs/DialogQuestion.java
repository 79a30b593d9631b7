/*
 * Asks a question inside the DialogTemplate frame, with an optional checkbox. The setters store
 * the question, checkbox label and visibility, title and button labels, and onAfterDialogCreate
 * inflates the layout and applies them. The template's click handler then calls onDialogResultOk
 * or onDialogResultCancel, which pass the matching Results value to the listener. isChecked reads
 * the checkbox state.
 */
package com.soldarel.pill.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.SizeUtils;

@SuppressWarnings("unused")
public class DialogQuestion extends DialogTemplate {
	public enum Results {Ok, Cancel}

	private View view;
	private TextView textView;
	private CheckBox checkBox;
	/**
	 * The checkbox is hidden by default. onAfterDialogCreate reads this flag, so a visibility set
	 * before display is kept.
	 */
	boolean showCheck = false;
	private OnEditDialogListener listener;
	private String questionText;
	private String checkBoxText;
	private String dialogTitle;
	private String okText;
	private String cancelText;
	/**
	 * Placeholder views let the setters and isChecked work before inflation. The real views
	 * replace them later.
	 */
	public DialogQuestion(Context context) {
		super();
		view = new View(context);
		textView = new TextView(context);
		checkBox = new CheckBox(context);
	}
	@Override
	public View onAfterDialogCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.dialog_question, null);
		float width = SizeUtils.getDisplayWidth() * 0.8f;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int)width,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		view.setLayoutParams(params);
		textView = (TextView)view.findViewById(R.id.textView);
		// From here on, the setters act on the live views instead of the placeholders.
		checkBox = (CheckBox)view.findViewById(R.id.checkBox);
		textView.setText(questionText);
		checkBox.setText(checkBoxText);
		// Applies the stored visibility again, because the inflated checkbox does not know about
		// earlier setCheckBoxVisible calls.
		if (showCheck) {
			checkBox.setVisibility(View.VISIBLE);
		} else {
			checkBox.setVisibility(View.GONE);
		}
		// The overrides in this class only store the labels, so the super calls are what write
		// them into the frame's buttons.
		super.setBtnCancelText(cancelText);
		super.setBtnOkText(okText);
		super.setTitle(dialogTitle);
		return view;
	}
	public void setQuestionText(String questionText) {
		this.questionText = questionText;
		textView.setText(questionText);
	}
	public void setCheckBoxText(String checkBoxText) {
		this.checkBoxText = checkBoxText;
		checkBox.setText(checkBoxText);
	}
	/**
	 * Stores the flag and also toggles the current checkbox, so this works both before and after
	 * the dialog is shown.
	 */
	public void setCheckBoxVisible(boolean showCheckBox) {
		showCheck = showCheckBox;
		if (showCheck) {
			checkBox.setVisibility(View.VISIBLE);
		} else {
			checkBox.setVisibility(View.GONE);
		}
	}
	/**
	 * Before onAfterDialogCreate this returns the placeholder's state, not the shown checkbox's.
	 */
	public boolean isChecked() {
		return checkBox.isChecked();
	}
	public void onDialogResultOk() {
		if (listener != null) {
			listener.updateResult("DialogQuestion", Results.Ok);
		}
	}

	/**
	 * The template calls this for the Cancel button and dismisses the dialog afterwards.
	 */
	public void onDialogResultCancel() {
		if (listener != null) {
			listener.updateResult("DialogQuestion", Results.Cancel);
		}
	}

	public void setOnEditDialogListener(OnEditDialogListener l) {
		this.listener = l;
	}
	public void setTitle(String title) {
		dialogTitle = title;
	}
	public void setBtnOkText(String title) {
		okText = title;
	}
	public void setBtnCancelText(String title) {
		cancelText = title;
	}

}
