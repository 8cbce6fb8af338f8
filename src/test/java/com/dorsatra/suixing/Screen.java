package com.dorsatra.suixing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: reads and drives the views of the current window, letting background work finish. */
final class Screen {
    final Activity activity;
    ActivityController<MainActivity> controller;

    Screen(Activity activity) { this.activity = activity; }

    /** Starts MainActivity as the launcher does, with the key store stand-in registered. */
    static Screen launch() {
        stub.AndroidKeyStore.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Screen screen = new Screen(controller.get());
        screen.controller = controller;
        return screen;
    }

    /** MobileClient keeps its connection in static fields, which outlive a test's application. */
    static void reset() throws Exception {
        new MobileClient(RuntimeEnvironment.getApplication()).logout();
    }

    /** The root the user sees: the latest showing dialog, else the activity's window. */
    View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    List<TextView> views(View root) {
        List<TextView> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private void collect(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    String text() {
        StringBuilder out = new StringBuilder();
        for (TextView view : views(root())) out.append(view.getText()).append('\n');
        return out.toString();
    }

    /** Runs the main looper until the screen shows the text, failing after ten seconds. */
    Screen await(String value) {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            idle();
            if (text().contains(value)) return this;
        }
        throw new AssertionError("no \"" + value + "\" on screen:\n" + text());
    }

    /** Lets background work finish and moves the main looper's clock on, so delayed posts run too. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    TextView find(String value) {
        await(value);
        for (TextView view : views(root())) if (view.getText().toString().equals(value)) return view;
        for (TextView view : views(root())) if (view.getText().toString().contains(value)) return view;
        throw new AssertionError(value);
    }

    /** Clicks the view showing the text, or the nearest clickable parent around it. */
    Screen click(String value) {
        View view = find(value);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
        return this;
    }

    /** Clicks the view whose content description is the given text, e.g. an icon button. */
    Screen tap(String description) {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; idle()) {
            View view = described(root(), description);
            if (view != null && view.isEnabled()) {
                view.performClick();
                idle();
                return this;
            }
        }
        throw new AssertionError("no " + description + " on screen:\n" + text());
    }

    private View described(View view, String description) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getContentDescription() != null && description.contentEquals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = described(((ViewGroup) view).getChildAt(i), description);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks a dialog button by its text. */
    Screen button(String value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            if (dialog.getButton(which) != null && value.contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
                idle();
                return this;
            }
        }
        throw new AssertionError("no button " + value);
    }

    /** Types into the field whose hint contains the given text. */
    Screen type(String hint, String value) {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; idle()) {
            for (TextView view : views(root())) {
                if (view instanceof EditText && view.getHint() != null && view.getHint().toString().contains(hint)) {
                    view.setText(value);
                    idle();
                    return this;
                }
            }
        }
        throw new AssertionError("no field " + hint + " on screen:\n" + text());
    }
}
