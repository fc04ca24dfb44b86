/*
 * Each script line's effects are isolated so that only what that line caused is printed. Started
 * intents are drained, the toast count is compared with the last count, and the latest dialog is
 * compared by identity.
 */
package com.valtavik.card;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part, starts CardActivity as Android does, then hands each line of the
 * file named by -Dinput to callOut as the native game would, and prints what a user would see.
 * Run: mvn -q test -Dtest=CardLaunch -Dinput=example.txt
 */
@RunWith(RobolectricTestRunner.class)
public class CardLaunch {

    @Test
    public void run() throws Exception {
        // Routes android.util.Log output to the console alongside the printed lines.
        ShadowLog.stream = System.out;
        Host.plantDevice();
        Host.registerStore();
        CardActivity activity = Host.launch().get();
        System.out.println("shown: " + activity.findViewById(android.R.id.content).getClass().getSimpleName()
                + " holding " + ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        int toasts = 0;
        AlertDialog dialog = null;
        // Falls back to example.txt in the working directory when -Dinput is absent, and skips
        // blank lines.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input", "example.txt")))) {
            if (line.isBlank()) continue;
            System.out.println("> callOut " + line);
            Host.callOut(activity, line);
            // The loop drains the queue, since getNextStartedActivity removes each intent as it
            // returns it.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("  started: " + i.getAction() + " " + (i.getData() == null ? "" : i.getData())
                        + extras(i.getExtras()));
            }
            // Answering here lets a payment line finish before the next line runs.
            if (Host.answerPurchase(activity) != null) System.out.println("  purchase screen answered");
            int shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
            // Toasts are counted rather than compared, so only the latest is printed even when one
            // line shows several.
            if (shown > toasts) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            toasts = shown;
            // The identity check prints a dialog once, when it first becomes the latest.
            if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
                dialog = ShadowAlertDialog.getLatestAlertDialog();
                System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                        + button(dialog, AlertDialog.BUTTON_POSITIVE) + button(dialog, AlertDialog.BUTTON_NEGATIVE));
            }
        }
    }

    private static String button(AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        // Missing buttons and buttons without text add nothing, so a one-button dialog prints a
        // single bracket.
        return button == null || button.getText().length() == 0 ? "" : " [" + button.getText() + "]";
    }

    private static String extras(Bundle extras) {
        StringBuilder text = new StringBuilder();
        if (extras != null) {
            for (String key : extras.keySet()) text.append(" ").append(key).append("=").append(extras.get(key));
        }
        return text.toString();
    }
}
