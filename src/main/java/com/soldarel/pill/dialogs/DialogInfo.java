/*
 * Shows a one-button information dialog inside the DialogTemplate frame. The setters store the
 * text, title and button label, and onAfterDialogCreate inflates the question layout, applies them
 * and hides Cancel. Pressing OK reaches onDialogResultOk through the template's click handler, and
 * that method passes Results.Ok to the registered listener.
 */
package com.soldarel.pill.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.SizeUtils;

@SuppressWarnings("unused")
public class DialogInfo extends DialogTemplate {

	public enum Results {Ok, Cancel}

	private View view;
	private TextView textView;
	private OnEditDialogListener listener;
	private String questionText;
	private String dialogTitle;
	private String okText;
	private String cancelText;
	/**
	 * The placeholder views let setQuestionText run before the layout exists; onAfterDialogCreate
	 * replaces them with the inflated ones.
	 */
	public DialogInfo(Context context) {
		super();
		view = new View(context);
		textView = new TextView(context);
	}
	@Override
	public View onAfterDialogCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.dialog_question, null);
		// The content is 80% of the display width, so a 1080 px display gives 864 px.
		float width = SizeUtils.getDisplayWidth() * 0.8f;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int)width,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		view.setLayoutParams(params);
		textView = (TextView)view.findViewById(R.id.textView);
		textView.setText(questionText);
		// This class's own setTitle and setBtnOkText only store values, so the super versions are
		// needed to write to the frame views that exist while onCreateView runs.
		super.setBtnOkText(okText);
		super.setTitle(dialogTitle);
		super.hideBtnCancel();
		return view;
	}
	/**
	 * Before the dialog is created this writes to the detached placeholder, and the stored value
	 * is applied when the layout is inflated.
	 */
	public void setQuestionText(String questionText) {
		this.questionText = questionText;
		textView.setText(questionText);
	}
	public void onDialogResultOk() {
		if (listener != null) {
			listener.updateResult("DialogQuestion", Results.Ok);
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

}
