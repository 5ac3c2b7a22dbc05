package com.wisesharksoftware.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.photoeditor.games.puzzle.animals.R;

public class Dialogs {
    /**
     * Asks whether to leave; runs onYes only when the user says yes.
     */
    public static void showExitDialog(Activity activity, Runnable onYes) {
        ask(activity, R.string.exit_question, onYes);
    }

    /**
     * Asks whether to mix the pieces and start again; runs onYes only when the user says yes.
     */
    public static void showRestartDialog(Activity activity, Runnable onYes) {
        ask(activity, R.string.restart_question, onYes);
    }

    /**
     * Says that the puzzle is solved and runs onClose when the dialog is closed, however.
     */
    public static void showCongratulationsDialog(Activity activity, final Runnable onClose) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.congratulations)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onClose.run();
                    }
                })
                .show();
    }

    private static void ask(Activity activity, int question, final Runnable onYes) {
        new AlertDialog.Builder(activity)
                .setMessage(question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onYes.run();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
