/*
 * Shows a question dialog with cancel, continue and renew buttons and reports the pressed button
 * to an OnEditDialogListener, tagged "DialogChanges" with an Ok, Alter or Cancel value. The
 * setters only store the title and question. onAfterDialogCreate applies them when the template
 * builds the view, so both can be set before the dialog is shown.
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

public class DialogChanges extends DialogTemplate {

    public static enum DialogResults {
        Ok, Alter, Cancel
    }

    private String dialogTitle;
    private OnEditDialogListener listener;

    private View view;
    private TextView textView;

    private String questionText;

    /**
     * Placeholder views let setQuestionText run before the dialog is created; onAfterDialogCreate
     * replaces them with the inflated text view.
     */
    public DialogChanges(Context context) {
        view = new View(context);
        textView = new TextView(context);
    }

    @Override
    public View onAfterDialogCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_question, null);
        // The dialog is 80% of the display width, e.g. a display width of 1080 gives 864.
        float width = SizeUtils.getDisplayWidth() * 0.8f;
        view.setLayoutParams(new LinearLayout.LayoutParams((int) width, LinearLayout.LayoutParams.WRAP_CONTENT));

        textView = (TextView) view.findViewById(R.id.textView);
        textView.setText(questionText);

        // Labels go through super because this class overrides the text setters below.
        super.setBtnCancelText(getString(R.string.ui_dialog_button_cancel));
        super.setBtnOkText(getString(R.string.ui_dialog_button_continue));
        super.setBtnAlterText(getString(R.string.ui_dialog_button_renew));

        super.setTitle(dialogTitle);

        return view;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
        textView.setText(questionText);
    }

    @Override
    public void onDialogResultOk() {
        // setOnEditDialogListener must have been called before any result is reported.
        listener.updateResult("DialogChanges", DialogResults.Ok);
    }

    @Override
    public void onDialogResultAlter() {
        listener.updateResult("DialogChanges", DialogResults.Alter);
    }

    @Override
    public void onDialogResultCancel() {
        listener.updateResult("DialogChanges", DialogResults.Cancel);
    }

    public void setOnEditDialogListener(OnEditDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void setTitle(String title) {
        this.dialogTitle = title;
    }

    /**
     * Calls from outside to set button labels leave them unchanged; the labels are fixed in
     * onAfterDialogCreate.
     */
    @Override
    public void setBtnOkText(String title) {

    }

    @Override
    public void setBtnCancelText(String title) {

    }
}
