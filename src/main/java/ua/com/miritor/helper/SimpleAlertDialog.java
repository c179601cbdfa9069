/*
 * Builds an OK/Cancel AlertDialog that forwards the two buttons to a SimpleAlertListener. The
 * dialog is returned unshown, so the caller must call show().
 */
package ua.com.miritor.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import ua.com.miritor.R;

public class SimpleAlertDialog {

    public interface SimpleAlertListener {
        void onPositive();

        void onNegative();
    }

    /**
     * The listener must be non-null, since each click calls it. Either button closes the dialog
     * after its callback.
     */
    public static AlertDialog build(Context context, String title, String message, final SimpleAlertListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onPositive();
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onNegative();
                    }
                })
                .create();
    }
}
