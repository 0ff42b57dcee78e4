package com.evlazo.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.evlazo.android.R;

/**
 * Asks for the service password of the debug settings and reports whether it was right. The
 * password is the string resource debug_service_password; an empty entry is always refused.
 */
public class DebugPasswordFragment extends BaseFragment {

    private EditText mPasswordEditText;

    /**
     * Stays null when the host activity does not implement OnDebugPasswordFragmentListener.
     */
    private OnDebugPasswordFragmentListener mListener;

    /**
     * Subscribe to password entries; picked up in onAttach() when the activity implements it
     */
    public interface OnDebugPasswordFragmentListener {
        void onDebugPasswordEntered(boolean correctPassword);
    }

    public static DebugPasswordFragment newInstance() {
        return new DebugPasswordFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnDebugPasswordFragmentListener) {
            mListener = (OnDebugPasswordFragmentListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_debug_password, container, false);

        mPasswordEditText = (EditText) view.findViewById(R.id.debugPasswordEditText);
        Button okButton = (Button) view.findViewById(R.id.debugPasswordButton);
        okButton.setOnClickListener(v -> {
            String entry = mPasswordEditText.getText().toString();
            boolean correctPassword = !entry.isEmpty() && entry.equals(getString(R.string.debug_service_password));
            if (!correctPassword) {
                // A wrong entry is cleared and the fragment stays
                mPasswordEditText.setText("");
                mPasswordEditText.setError(getString(R.string.debug_password_wrong));
            }
            if (mListener != null) {
                mListener.onDebugPasswordEntered(correctPassword);
            }
        });

        overrideFonts(getActivity(), view);

        return view;
    }
}
