/*
 * Dialog for entering a verification code. Send passes the trimmed, non-empty code to the
 * listener, and resend just notifies it. Neither button closes the dialog, so the caller decides
 * when to dismiss it, for example after checking the code.
 */
package com.caldetra.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.caldetra.R;

public class VerifyPhoneDialog extends DialogFragment {
    private Button btnSendCode;
    private Button btnResendCode;
    private EditText edtCode;
    /**
     * Without a listener, taps do nothing beyond the empty-field toast.
     */
    private VerifyPhoneListener mListener;

    public void setListener(VerifyPhoneListener listener) {
        mListener = listener;
    }

    public interface VerifyPhoneListener{
        void onCodeEntered(String code);
        void onResendClicked();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.verify_phone_dialog, container);
        edtCode = view.findViewById(R.id.verify_phone_frag_edt);
        btnSendCode = view.findViewById(R.id.verify_phone_frag_ok_btn);
        btnResendCode = view.findViewById(R.id.verify_phone_frag_resend_btn);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Handlers are attached here because the views are only found in onCreateView.
        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dataAreValid()){
                    if (mListener != null){
                        // The dialog stays open after this, so the user can retry if the listener
                        // rejects the code.
                        mListener.onCodeEntered(edtCode.getText().toString().trim());
                    }
                }
            }
        });

        btnResendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null){
                    // Resend runs no validation and ignores the field's contents.
                    mListener.onResendClicked();
                }
            }
        });
    }

    /**
     * Whitespace-only input counts as empty, because "   " trims to "".
     */
    private boolean dataAreValid() {
        if (edtCode.getText().toString().trim().isEmpty()){
            Toast.makeText(requireActivity(), R.string.empty_field, Toast.LENGTH_SHORT).show();
            return false;
        }else {
            return true;
        }
    }
}
