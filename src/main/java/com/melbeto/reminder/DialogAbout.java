/*
 * Untitled, cancelable dialog that shows the app version text from CommonUtils and closes when its
 * OK button is pressed.
 */
package com.melbeto.reminder;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melbeto.reminder.domain.CommonUtils;

public class DialogAbout extends Dialog {
    private View.OnClickListener buttonOkClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            dismiss();
        }
    };


    public DialogAbout(Context context) {
        super(context);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_about);
    }

    @Override
    protected void onStart() {
        this.setCancelable(true);

        // Wired in onStart, which runs each time the dialog is shown, after setContentView has
        // created the button.
        findViewById(R.id.buttonOk).setOnClickListener(buttonOkClick);

        TextView textViewVersion = findViewById(R.id.textViewVersion);
        textViewVersion.setText(getContext().getString(R.string.app_version) + " " + CommonUtils.getVersionString(getContext()));

    }

}
