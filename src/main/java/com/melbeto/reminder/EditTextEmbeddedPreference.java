package com.melbeto.reminder;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * An EditTextPreference whose text is edited inside its own row instead of a popup. Every change
 * typed there is stored at once.
 */
public class EditTextEmbeddedPreference extends EditTextPreference {
    public EditTextEmbeddedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        EditText editText = new EditText(getContext());
        editText.setHint(getTitle());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stored without notifyChanged, so the row is not rebuilt while the user types.
                persistString(s.toString());
            }
        });
        return editText;
    }

    @Override
    protected void onBindView(View view) {
        EditText editText = (EditText) view;
        String text = getPersistedString("");
        if (editText.getText().toString().compareTo(text) != 0)
            editText.setText(text);
    }

    @Override
    protected void onClick() {
        // No popup: the row itself is the editor.
    }
}
