/*
 * Provides a base dialog fragment with a frame holding a title, OK and Cancel buttons and an
 * optional third button around content from subclasses. onCreateView inflates and sizes the frame,
 * routes the button clicks here, then calls onAfterDialogCreate and places the returned view in
 * the container. A click runs the matching onDialogResult hook and then dismisses the dialog. The
 * button-label setters reach into the inflated frame, so they work only from onAfterDialogCreate
 * on. setTitle also stores the title and can be called earlier.
 */
package com.soldarel.pill.dialogs;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soldarel.pill.trial.R;

public class DialogTemplate extends DialogFragment implements View.OnClickListener {

	private View dialogView;
	private FrameLayout dialogContainer;
    private String dialogTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removes the system title bar; the frame shows its own title instead.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_CustomDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog();
		dialogView = inflater.inflate(R.layout.dialog_template, null);
		Rect displayRectangle = new Rect();
		Window window = getActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		// The minimum width is 80% of the shorter visible side, so 1080 x 1920 and 1920 x 1080
		// both give 864 px.
		int minWidth = (int) (displayRectangle.width() * 0.8f);
		if(minWidth > (int) (displayRectangle.height() * 0.8f)) {
			minWidth =(int) (displayRectangle.height() * 0.8f);
		}
        dialogView.setMinimumWidth(minWidth);
        dialogView.findViewById(R.id.dialogBtnCancel).setOnClickListener(this);
        dialogView.findViewById(R.id.dialogBtnOk).setOnClickListener(this);
        dialogView.findViewById(R.id.dialogBtnAlter).setOnClickListener(this);
        dialogContainer = (FrameLayout)dialogView.findViewById(R.id.dialogContainer);
        ((TextView)dialogView.findViewById(R.id.dlgTitle)).setText(dialogTitle);
        // The hook runs after the frame is inflated and wired, so subclasses can set the title and
        // button labels from inside it.
        setContainerView(onAfterDialogCreate(inflater, container, savedInstanceState));
		return dialogView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialogBtnCancel:
				onDialogResultCancel();
				break;
			case R.id.dialogBtnOk:
				onDialogResultOk();
				break;
			case R.id.dialogBtnAlter:
				onDialogResultAlter();
				break;
			default:
				break;

		}
		// Dismisses after every click, including ids that match no button.
		dismiss();
	}

	/**
	 * The base returns null; each subclass overrides this to supply its content.
	 */
	View onAfterDialogCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	void setContainerView(View view) {
		// Clearing first keeps exactly one content view in the container.
		dialogContainer.removeAllViews();
		dialogContainer.addView(view);
	}
	/**
	 * Stores the title for onCreateView and also updates the live view if the frame is already
	 * inflated.
	 */
	public void setTitle(String title) {
        this.dialogTitle = title;
        if (dialogView!=null)
		    ((TextView)dialogView.findViewById(R.id.dlgTitle)).setText(title);
	}
	/**
	 * dialogView is assigned in onCreateView, so this and the other button setters must not run
	 * before then.
	 */
	void setBtnOkText(String title) {
		((TextView)dialogView.findViewById(R.id.dialogBtnOk)).setText(title);
	}
	void setBtnCancelText(String title) {
		((TextView)dialogView.findViewById(R.id.dialogBtnCancel)).setText(title);
	}

	/**
	 * Besides setting the label, this makes the third button and its delimiter visible.
	 */
	void setBtnAlterText(String title) {
		((TextView)dialogView.findViewById(R.id.dialogBtnAlter)).setText(title);
		dialogView.findViewById(R.id.dialogBtnAlter).setVisibility(View.VISIBLE);
		dialogView.findViewById(R.id.delimiterAlter).setVisibility(View.VISIBLE);
	}
    void hideBtnCancel() {
        dialogView.findViewById(R.id.dialogBtnCancel).setVisibility(View.GONE);
        dialogView.findViewById(R.id.delimiterCancel).setVisibility(View.GONE);
    }

	/**
	 * These are empty hooks that subclasses override to react to each button.
	 */
	void onDialogResultOk() {
	}

	void onDialogResultCancel() {
	}
	void onDialogResultAlter() {
	}
}
