/*
 * Shows a modal alert with an optional status icon and a single OK button, which can also close
 * the calling activity.
 */
package systems.talmerio.itinventory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

class ItInventoryDialog {
    enum Icon {
        OK, ERROR, WARN
    }

    /**
     * Back presses and outside taps cannot dismiss the dialog, so the OK button is the only way
     * out; with finishIntent true, that button also finishes the activity.
     */
    static void show(final Activity activity, String title, String message, Icon icon, final boolean finishIntent) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setCancelable(false);

        if (title != null && !title.equals("")) alertDialog.setTitle(title);
        // When an icon is given, a null or empty message is left out, so only the title and icon
        // show; without an icon, the message is set exactly as passed.
        if (icon != null && icon == Icon.OK) {
            if (message != null && !message.equals("")) {
                alertDialog.setMessage(message);
            }
            alertDialog.setIcon(activity.getResources().getDrawable(R.drawable.ic_done_green_24dp));
        }
        else if (icon != null && icon == Icon.ERROR) {
            if (message != null && !message.equals("")) {
                alertDialog.setMessage(message);
            }
            alertDialog.setIcon(activity.getResources().getDrawable(R.drawable.ic_error_red_24dp));
        }
        else if (icon != null && icon == Icon.WARN) {
            if (message != null && !message.equals("")) {
                alertDialog.setMessage(message);
            }
            alertDialog.setIcon(activity.getResources().getDrawable(R.drawable.ic_warning_orange_24dp));
        } else {
            alertDialog.setMessage(message);
        }
        // The dialog is dismissed first and the activity finished after, so it does not outlive
        // its activity.
        alertDialog.setButton(activity.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finishIntent) {
                            activity.finish();
                        }
                    }
                });
        alertDialog.show();
    }
}
