/*
 * The start, with Robolectric standing in for the Android host: `mvn -B test -Pstart` runs it, with
 * the JVM settings that point updates.example at the stand-in in stubs/. It is not a test, and a
 * plain `mvn -B test` does not compile it. It builds UpdateActivity as the launcher would, runs the
 * main looper as the worker threads go, prints the screen and each dialog that the app shows, and
 * presses, in order, the buttons that the setting press names (labels separated by commas).
 */
package io.valdarel.reseravation;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateStart {
    private String shown = "";

    @Test public void start() throws Exception {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < screen.getChildCount(); i++) {
            TextView view = (TextView) screen.getChildAt(i);
            System.out.println(view instanceof Button ? "screen button [" + view.getText() + "]" : "screen: " + view.getText());
            if (view instanceof Button) buttons.add((Button) view);
        }
        String press = System.getProperty("press", "");
        Deque<String> presses = new ArrayDeque<>(press.isEmpty() ? List.of() : Arrays.asList(press.split(",")));
        while (!activity.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            show();
            // A worker that ended after idle() has left its callbacks on the looper, so both are asked.
            if (working() || !shadowOf(Looper.getMainLooper()).isIdle()) { Thread.sleep(50); continue; }
            if (presses.isEmpty()) break;
            String label = presses.poll().trim();
            System.out.println("press [" + label + "]");
            if (!pressDialog(label) && !pressScreen(buttons, label)) { System.out.println("no button [" + label + "] is showing"); break; }
        }
        if (activity.isFinishing()) System.out.println("UpdateActivity closed");
    }

    private static boolean working() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("valdarel-update-") && t.isAlive());
    }

    private void show() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return;
        View custom = shadowOf(dialog).getView();
        // The progress dialog's view is a layout whose first child is its text.
        CharSequence text = custom != null ? ((TextView) ((ViewGroup) custom).getChildAt(0)).getText() : shadowOf(dialog).getMessage();
        StringBuilder line = new StringBuilder("dialog: " + shadowOf(dialog).getTitle() + "\n  " + text);
        for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getText().length() > 0) line.append("\n  [").append(button.getText()).append(']');
        }
        if (!line.toString().equals(shown)) System.out.println(shown = line.toString());
    }

    private static boolean pressDialog(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return false;
        for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && label.contentEquals(button.getText())) return button.performClick();
        }
        return false;
    }

    private static boolean pressScreen(List<Button> buttons, String label) {
        for (Button button : buttons) if (label.contentEquals(button.getText())) return button.performClick();
        return false;
    }
}
