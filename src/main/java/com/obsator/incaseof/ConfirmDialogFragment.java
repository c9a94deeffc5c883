package com.obsator.incaseof;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * A Yes/No dialog. Title, message and listener are static, so every instance uses the values from
 * the latest newInstance call, including a fragment the system recreates. One recreated in a new
 * process, where they are gone, closes.
 */
public class ConfirmDialogFragment extends DialogFragment {

    public static String title = "Please Confirm";
    public static String message = "Confirm Something";

    /* The activity that creates an instance of this dialog fragment must
  * implement this interface in order to receive event callbacks.
  * Each method passes the DialogFragment in case the host needs to query it. */
    public interface ConfirmDialogListener {
        public void onConfirm(DialogFragment dialog);
        public void onCancel(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    public static ConfirmDialogListener listener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), 0);

        // Fill in the builder's dialog parameters
        builder.setMessage(message);
        builder.setTitle(title);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                // "Yes" reports to whatever listener was set most recently, not necessarily the
                // activity that opened this dialog.
                listener.onConfirm(ConfirmDialogFragment.this);
                    }
                });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onCancel(ConfirmDialogFragment.this);
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * The host activity must implement ConfirmDialogListener, or a ClassCastException naming it is
     * thrown. The static fields are set before the fragment is built.
     */
    public static ConfirmDialogFragment newInstance(Activity activity, String aTitle, String aMsg) {
        try {
            // Instantiate the DialogListener so we can send events to the host
            listener = (ConfirmDialogListener) activity;
            message = aMsg;
            title = aTitle;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ConfirmDialogListener");
        }
        return new ConfirmDialogFragment();
    }
}
