/*
 * Builds and shows one AlertDialog from the account_dialog layout for both account forms. The
 * e-mail field is hidden for logging in. The positive button, labelled like the title, hands the
 * fields to the listener.
 */
package com.quanetia.trainchinese.library.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.platform.TCPlatformContext;

/**
 * The dialogs that ask for an account's details: a new account's name, e-mail and password, or a
 * login's name and password.
 */
public class TCAccountDialog {

    public interface Listener {
        public void onAccountDetails(String name, String email, String password);
    }

    public static AlertDialog createAccount(Activity activity, Listener listener) {
        return show(activity, R.string.account_create, true, listener);
    }

    public static AlertDialog logIn(Activity activity, Listener listener) {
        return show(activity, R.string.account_log_in, false, listener);
    }

    /**
     * The title resource also serves as the positive button's label.
     */
    private static AlertDialog show(Activity activity, int title, boolean withEmail, final Listener listener) {
        final View view = activity.getLayoutInflater().inflate(R.layout.account_dialog, null);
        // GONE makes the field take no space. The hidden field is still read and passed, so a
        // login's e-mail is whatever the field holds.
        view.findViewById(R.id.accountDialogEmail).setVisibility(withEmail ? View.VISIBLE : View.GONE);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(view)
                .setPositiveButton(title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The name and e-mail are trimmed; the password is passed as typed, spaces
                        // included.
                        listener.onAccountDetails(text(view, R.id.accountDialogName), text(view, R.id.accountDialogEmail),
                                ((EditText) view.findViewById(R.id.accountDialogPassword)).getText().toString());
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .create();
        // The dialog is already showing when returned; the null negative listener just closes it.
        dialog.show();
        return dialog;
    }

    private static String text(View view, int id) {
        return ((EditText) view.findViewById(id)).getText().toString().trim();
    }

    /**
     * Push messages would come through Firebase Cloud Messaging, which this build does not have: no
     * token is ever stored (TCUser's fcm-token), so there is no token to register for the user.
     */
    public static void verifyUserWithFirebaseCloudMessagingToken(TCPlatformContext context) {
    }
}
