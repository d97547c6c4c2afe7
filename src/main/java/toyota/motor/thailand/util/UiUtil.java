/*
 * Static helpers that show a spinner progress dialog, toasts, and one- or two-button alert
 * dialogs. Overloads that take string resource ids resolve them with context.getString and pass
 * the result down to the String overloads, which build and show the widget. The progress dialog
 * lives in one static field shared by every caller. dismissProgressDialog therefore acts only on
 * the dialog from the latest showProgressDialog call.
 */
package toyota.motor.thailand.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

public class UiUtil {
    private final static String TAG = UiUtil.class.getSimpleName();
    
    /**
     * Holds only the most recently shown progress dialog. It is reset to null after a dismissal,
     * so a second dismiss call lands in the warning branch.
     */
    private static ProgressDialog progressDialog;

    public static void showProgressDialog(Context context, int message) {
        showProgressDialog(context, context.getString(message));
    }
    
    public static void showProgressDialog(Context context, String message) {
        // Replaces any earlier reference, so only this dialog can later be closed through
        // dismissProgressDialog.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);

        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        // Dismisses only when a dialog exists and is still visible. Otherwise it logs a warning
        // and leaves the field untouched, so a dialog that is no longer showing stays referenced.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        } else {
            Log.w(TAG, "progressDialog is NULL or NoShowing");
        }
    }

    public static void showToast(Context context, int massageResId) {
        showToast(context, context.getString(massageResId));
    }
    
    public static void showToast(Context context, String massage) {
        // Defaults to a long toast at the system's default position.
        showToast(context, massage, true);
    }

    public static void showToast(Context context, String massage,
            boolean isLongtime) {
        // Keeps the default placement; only isCenter set to true moves the toast.
        showToast(context, massage, isLongtime, false);
    }

    public static void showToast(Context context, String massage,
            boolean isLongtime, boolean isCenter) {
        Toast toast;

        // True selects LENGTH_LONG and false selects LENGTH_SHORT.
        if (isLongtime) {
            toast = Toast.makeText(context, massage, Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(context, massage, Toast.LENGTH_SHORT);
        }

        if (isCenter) {
            // Centres the toast with zero x and y offsets.
            toast.setGravity(Gravity.CENTER, 0, 0);
        }

        toast.show();
    }

    /**
     * 2 Button Dialog
     */
    public static void showDialog(Context context, String title, int message,
            int positiveButtonStringId, int negativeButtonStringId,
            DialogInterface.OnClickListener positiveButtonOnClickListener,
            DialogInterface.OnClickListener negativeButtonOnClickListener) {
        // Resolves the message resource and makes the dialog cancelable by default. The button
        // labels stay resource ids for the builder to resolve.
        showDialog(context, title, context.getString(message),
                positiveButtonStringId, negativeButtonStringId,
                positiveButtonOnClickListener, negativeButtonOnClickListener,
                true);
    }

    public static void showDialog(Context context, String title,
            String message, int positiveButtonStringId,
            int negativeButtonStringId,
            DialogInterface.OnClickListener positiveButtonOnClickListener,
            DialogInterface.OnClickListener negativeButtonOnClickListener,
            boolean isCancelable) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context);

        // A null title skips setTitle, so the dialog shows the message without a title.
        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }

        alertDialogBuilder.setMessage(message);

        // With false, the back key and touches outside the dialog do not close it, so the user has
        // to press a button.
        alertDialogBuilder.setCancelable(isCancelable);

        // A button whose listener is null still closes the dialog when pressed, because alert
        // dialog buttons dismiss it after any click.
        alertDialogBuilder.setPositiveButton(positiveButtonStringId,
                positiveButtonOnClickListener);
        alertDialogBuilder.setNegativeButton(negativeButtonStringId,
                negativeButtonOnClickListener);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * 1 Button Dialog
     */
    public static void showDialog(Context context, String title, int message,
            int positiveButtonStringId,
            DialogInterface.OnClickListener positiveButtonOnClickListener) {
        // Defaults to cancelable and goes through the overload below, which resolves the message.
        showDialog(context, title, context.getString(message),
                positiveButtonStringId, positiveButtonOnClickListener, true);
    }

    public static void showDialog(Context context, String title, int message,
            int positiveButtonStringId,
            DialogInterface.OnClickListener positiveButtonOnClickListener,
            boolean isCancelable) {
        // Resolves the message resource, then hands the caller's cancel setting to the String
        // overload.
        showDialog(context, title, context.getString(message),
                positiveButtonStringId, positiveButtonOnClickListener,
                isCancelable);
    }

    public static void showDialog(Context context, String title,
            String message, int positiveButtonStringId,
            DialogInterface.OnClickListener positiveButtonOnClickListener) {
        // Defaults to cancelable.
        showDialog(context, title, message, positiveButtonStringId,
                positiveButtonOnClickListener, true);
    }

    public static void showDialog(Context context, String title,
            String message, int positiveButtonStringId,
            DialogInterface.OnClickListener positiveButtonOnClickListener,
            boolean isCancelable) {
        // Follows the same steps as the two-button builder but adds no negative button, so only
        // one button appears.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context);

        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }

        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setCancelable(isCancelable);

        alertDialogBuilder.setPositiveButton(positiveButtonStringId,
                positiveButtonOnClickListener);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
