/*
 * Two-button dialog for choosing a language. Tapping a button closes the dialog and then reports
 * the code "en" or "el" to the listener.
 */
package com.caldetra.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.caldetra.R;

public class LanguageSelectDialog extends DialogFragment {
    private Button btnGreek;
    private Button btnEnglish;
    /**
     * setListener must be called before any tap, because the click handlers call this without a
     * null check.
     */
    private LanguageSelectListener mListener;

    public void setListener(LanguageSelectListener listener) {
        mListener = listener;
    }

    public interface LanguageSelectListener{
        void onLanguageSelect(String code);
    }

    //empty default constructor
    public LanguageSelectDialog() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.language_select_dialog,container);
        btnGreek = view.findViewById(R.id.select_dialog_greek_btn);
        btnEnglish = view.findViewById(R.id.select_dialog_english_btn);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Handlers are attached here because the buttons are only found in onCreateView.
        btnEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the listener runs, so the listener's work happens
                // after closing has been requested.
                dismiss();
                mListener.onLanguageSelect("en");
            }
        });

        btnGreek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mListener.onLanguageSelect("el");
            }
        });
    }
}
