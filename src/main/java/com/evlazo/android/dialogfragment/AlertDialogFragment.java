package com.evlazo.android.dialogfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Dialog with a title, a message and one or two buttons. Every close is reported to the host
 * activity through OnAlertDialogListener, together with the dialog id: the first flag is set when
 * the first (positive) button closed it, the second when the second (cancel) button did, and both
 * are false when it was cancelled with back or a touch outside.
 */
public class AlertDialogFragment extends DialogFragment {

    private static final String TAG_TITLE = "TAG_TITLE";
    private static final String TAG_MESSAGE = "TAG_MESSAGE";
    private static final String TAG_FIRST_BUTTON_TEXT = "TAG_FIRST_BUTTON_TEXT";
    private static final String TAG_SECOND_BUTTON_TEXT = "TAG_SECOND_BUTTON_TEXT";
    private static final String TAG_ID = "TAG_DIALOG_ID";

    /**
     * Stays null when the host activity does not implement OnAlertDialogListener.
     */
    private OnAlertDialogListener mListener;

    /**
     * Subscribe to the close of the dialog; picked up in onAttach() when the activity implements it
     */
    public interface OnAlertDialogListener {
        void onAlertDialogClosed(boolean positiveBtn, boolean negativeBtn, int dialogId);
    }

    /**
     * A null first button text shows the system "OK", a null second button text shows no second
     * button.
     */
    public static AlertDialogFragment newInstance(final String title, final String message, final String firstButtonText,
                                                  final String secondButtonText, final int dialogId) {
        final AlertDialogFragment fragment = new AlertDialogFragment();

        final Bundle args = new Bundle();
        args.putString(TAG_TITLE, title);
        args.putString(TAG_MESSAGE, message);
        args.putString(TAG_FIRST_BUTTON_TEXT, firstButtonText);
        args.putString(TAG_SECOND_BUTTON_TEXT, secondButtonText);
        args.putInt(TAG_ID, dialogId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnAlertDialogListener) {
            mListener = (OnAlertDialogListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String firstButtonText = args.getString(TAG_FIRST_BUTTON_TEXT);
        final String secondButtonText = args.getString(TAG_SECOND_BUTTON_TEXT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(TAG_TITLE))
                .setMessage(args.getString(TAG_MESSAGE))
                .setPositiveButton(firstButtonText != null ? firstButtonText : getString(android.R.string.ok),
                        (dialog, which) -> onClosed(true, false));

        if (secondButtonText != null) {
            builder.setNegativeButton(secondButtonText, (dialog, which) -> onClosed(false, true));
        }

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onClosed(false, false);
    }

    private void onClosed(boolean positiveBtn, boolean negativeBtn) {
        if (mListener != null) {
            mListener.onAlertDialogClosed(positiveBtn, negativeBtn, getArguments().getInt(TAG_ID));
        }
    }
}
