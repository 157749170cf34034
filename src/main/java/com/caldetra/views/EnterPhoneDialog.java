/*
 * Dialog that shows a code beside a phone field. Its OK button checks the trimmed phone text,
 * passes it to the listener and closes. The code travels in the fragment arguments rather than a
 * field, so it is still there when the system recreates the dialog with the no-argument
 * constructor.
 */
package com.caldetra.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.caldetra.R;

public class EnterPhoneDialog extends DialogFragment {
    /**
     * Arguments key that the second constructor writes and onActivityCreated reads.
     */
    private static final String ARG_CODE = "ARG_CODE";
    private String code;
    private EditText edtPhone;
    private EnterPhoneListener mListener;
    private Button btnAction;
    private TextView tvCode;

    public void setListener(EnterPhoneListener listener) {
        mListener = listener;
    }

    public interface EnterPhoneListener{
        void onPhoneEntered(String phone);
    }

    /**
     * The form the system uses to restore the dialog; the code comes back from the arguments.
     */
    public EnterPhoneDialog() {
    }

    /**
     * Use this form when showing the dialog, so the code is in the arguments before the fragment
     * is attached.
     */
    public EnterPhoneDialog(String code) {
        Bundle args = new Bundle();
        args.putString(ARG_CODE, code);
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.enter_phone_dialog, container);
        edtPhone = view.findViewById(R.id.enter_phone_frag_phone_edt);
        btnAction = view.findViewById(R.id.enter_phone_frag_ok_btn);
        tvCode = view.findViewById(R.id.enter_phone_frag_code_tv);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // requireArguments throws if the dialog was built with the empty constructor and never
        // given arguments.
        code = requireArguments().getString(ARG_CODE);
        tvCode.setText(code);
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes only when input is valid and a listener is set. Otherwise it
                // stays open.
                if (dataAreValid()){
                    if (mListener != null){
                        // Trimmed, so " 6912 " is passed on as "6912".
                        mListener.onPhoneEntered(edtPhone.getText().toString().trim());
                        dismiss();
                    }
                }
            }
        });
    }

    /**
     * Shows a toast for the first failed check and stops there.
     */
    private boolean dataAreValid() {
        if (edtPhone.getText().toString().trim().isEmpty()){
            Toast.makeText(requireActivity(), R.string.empty_field, Toast.LENGTH_SHORT).show();
            return false;
        }

        // The limit counts every character left after trimming, inner spaces included. So 15
        // characters pass and 16 are rejected.
        if (edtPhone.getText().toString().trim().length() > 15){
            Toast.makeText(requireActivity(), R.string.invalid_phone, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}
