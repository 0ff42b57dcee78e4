package com.evlazo.android.service;

import com.evlazo.android.dialogfragment.AlertDialogFragment;

/**
 * Creates the alert dialogs. Their close comes back to the host activity through
 * AlertDialogFragment.OnAlertDialogListener with the given dialog id.
 */
public class DialogService {

    /**
     * Dialog with a single OK button.
     */
    public static AlertDialogFragment getAlertDialog(String title, String message, int dialogId) {
        return AlertDialogFragment.newInstance(title, message, null, null, dialogId);
    }

    /**
     * Dialog with two buttons. Pressing the first one reports positiveBtn, the second one
     * negativeBtn.
     */
    public static AlertDialogFragment getAlertDialogWithCancelBtn(String title, String message, String firstButtonText,
                                                                  String secondButtonText, int dialogId) {
        return AlertDialogFragment.newInstance(title, message, firstButtonText, secondButtonText, dialogId);
    }
}
