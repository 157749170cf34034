package br.com.jansenfelipe.androidmask;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Stand-in for the androidmask library, which no registry here serves: formats the digits typed
 * into the mask, where '#' stands for a digit and any other character is put in as it is.
 */
public class MaskEditTextChangedListener implements TextWatcher {

    private final String mMask;
    private final EditText mEditText;
    private boolean mUpdating;

    public MaskEditTextChangedListener(String mask, EditText editText) {
        mMask = mask;
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mUpdating) {
            return;
        }
        String digits = s.toString().replaceAll("[^0-9]", "");
        StringBuilder masked = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mMask.length() && next < digits.length(); i++) {
            char c = mMask.charAt(i);
            masked.append(c == '#' ? digits.charAt(next++) : c);
        }
        if (!masked.toString().equals(s.toString())) {
            mUpdating = true;
            s.replace(0, s.length(), masked);
            mUpdating = false;
            mEditText.setSelection(masked.length());
        }
    }
}
