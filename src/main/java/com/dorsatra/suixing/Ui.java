/*
 * Builds the app's views in code: one instance per Activity resolves a light or dark palette once
 * at construction and converts dp units with the display density, and its helpers create styled
 * layouts, text, buttons and input fields from those values. Most helpers return the view they
 * receive or create, so calls nest, as in button, which chains text, centered and pad and finishes
 * with click. add, grow and gap read the parent LinearLayout's orientation to choose layout
 * parameters, so that orientation must be set before children are added.
 */
package com.dorsatra.suixing;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

final class Ui {
  static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
  static final int FULL = LinearLayout.LayoutParams.MATCH_PARENT;

  final Activity context;
  /**
   * Fixed from the configuration at construction; a later uiMode change needs a new Ui for the
   * palette to follow.
   */
  final boolean night;

  /**
   * Each color is picked by tone for the current mode and never changes for this instance.
   */
  final int paper;
  final int surface;
  final int ink;
  final int muted;
  final int line;
  final int green;
  final int tint;
  final int soft;
  final int warn;
  final int amber;
  final int red;

  private final float density;

  Ui(Activity activity) {
    context = activity;
    night = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
    density = activity.getResources().getDisplayMetrics().density;
    paper = tone(0xFFF8F9F5, 0xFF101915);
    surface = tone(0xFFFFFFFF, 0xFF1B2721);
    ink = tone(0xFF142F26, 0xFFE5F2EB);
    muted = tone(0xFF556A60, 0xFFB1C6BA);
    line = tone(0xFFDCE5DE, 0xFF354A3F);
    green = tone(0xFF006F50, 0xFF7CDEB5);
    tint = tone(0xFFDCF2E5, 0xFF163E32);
    soft = tone(0xFFECF0E9, 0xFF24352E);
    warn = tone(0xFFFFF1DC, 0xFF433323);
    amber = tone(0xFF815006, 0xFFFFD198);
    red = tone(0xFFA13023, 0xFFFFB0A5);
  }

  private int tone(int light, int dark) { return night ? dark : light; }

  /**
   * Rounds to the nearest pixel, e.g. 8 dp at density 2.75 is 22 px.
   */
  int dp(int value) { return Math.round(density * value); }

  <T extends View> T pad(T view, int horizontal, int vertical) {
    view.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical));
    return view;
  }

  LinearLayout col() {
    LinearLayout view = new LinearLayout(context);
    view.setOrientation(LinearLayout.VERTICAL);
    return view;
  }

  LinearLayout row() {
    LinearLayout view = new LinearLayout(context);
    view.setOrientation(LinearLayout.HORIZONTAL);
    view.setGravity(Gravity.CENTER_VERTICAL);
    // Turning off baseline alignment keeps children vertically centred instead of lining up text
    // baselines.
    view.setBaselineAligned(false);
    return view;
  }

  <T extends View> T add(LinearLayout parent, T child) {
    // Children fill the width in a vertical parent and wrap in a horizontal one; height always
    // wraps.
    parent.addView(child, new LinearLayout.LayoutParams(
        parent.getOrientation() == LinearLayout.VERTICAL ? FULL : WRAP, WRAP));
    return child;
  }

  <T extends View> T grow(LinearLayout parent, T child) {
    boolean horizontal = parent.getOrientation() == LinearLayout.HORIZONTAL;
    // Zero size along the parent's axis with weight 1 makes the child share the leftover space
    // with other weighted children.
    parent.addView(child, new LinearLayout.LayoutParams(horizontal ? 0 : FULL,
        horizontal ? WRAP : 0, 1));
    return child;
  }

  void gap(LinearLayout parent, int sizeDp) {
    boolean horizontal = parent.getOrientation() == LinearLayout.HORIZONTAL;
    View space = new View(context);
    // Hidden from accessibility so screen readers skip the spacer.
    space.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // The cross dimension is 1 px; spacing is set only along the parent's axis.
    parent.addView(space, horizontal ? dp(sizeDp) : 1, horizontal ? 1 : dp(sizeDp));
  }

  void divider(LinearLayout parent) {
    View view = new View(context);
    view.setBackgroundColor(line);
    // Never thinner than 1 px, even where dp(1) would round to 0.
    parent.addView(view, FULL, Math.max(1, dp(1)));
  }

  GradientDrawable shape(int fill, int radiusDp, boolean stroked) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(radiusDp));
    if (stroked) drawable.setStroke(Math.max(1, dp(1)), line);
    return drawable;
  }

  <T extends View> T click(T view, int fill, int radiusDp, boolean stroked, Runnable action) {
    // The third drawable is the ripple mask, drawn with the same radius so the ripple stays inside
    // the rounded corners.
    view.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x23009368),
        shape(fill, radiusDp, stroked),
        shape(0xFFFFFFFF, radiusDp, false)));
    view.setOnClickListener(ignored -> action.run());
    // Focusable so the control can be reached by keyboard and focus navigation.
    view.setFocusable(true);
    return view;
  }

  void enable(View view, boolean enabled) {
    view.setEnabled(enabled);
    // Disabled views are dimmed to 44% opacity besides ignoring input.
    view.setAlpha(enabled ? 1 : .44f);
  }

  TextView text(String value, int sizeSp, int color, boolean strong) {
    TextView view = new TextView(context);
    view.setText(value);
    // Size is in sp, so it follows the user's font scale.
    view.setTextSize(sizeSp);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    // Adds 3 dp between lines on top of normal spacing.
    view.setLineSpacing(dp(3), 1);
    if (strong) view.setTypeface(Typeface.DEFAULT_BOLD);
    return view;
  }

  TextView small(String value) { return text(value, 14, muted, false); }

  TextView single(String value, int sizeSp, int color, boolean strong) {
    TextView view = text(value, sizeSp, color, strong);
    view.setSingleLine(true);
    view.setEllipsize(TextUtils.TruncateAt.END);
    return view;
  }

  TextView centered(TextView view) {
    view.setGravity(Gravity.CENTER);
    return view;
  }

  TextView button(String value, int fill, int color, boolean stroked, Runnable action) {
    TextView view = pad(centered(text(value, 16, color, true)), 14, 12);
    view.setMinHeight(dp(50));
    // Reports the TextView as a Button to accessibility services, so it is announced as one.
    view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override public void onInitializeAccessibilityNodeInfo(View host,
          AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName("android.widget.Button");
      }
    });
    // Buttons always get a 15 dp corner radius.
    return click(view, fill, 15, stroked, action);
  }

  TextView primary(String value, Runnable action) {
    // White text in light mode; in dark mode the paper color over the lighter green.
    return button(value, green, night ? paper : 0xFFFFFFFF, false, action);
  }

  TextView ghost(String value, Runnable action) { return button(value, surface, ink, true, action); }

  TextView link(String value, int color, Runnable action) {
    TextView view = button(value, Color.TRANSPARENT, color, false, action);
    // Overrides the 16 sp size and 50 dp minimum height set by button, then shrinks padding to 8
    // dp.
    view.setTextSize(14);
    view.setMinHeight(dp(46));
    return pad(view, 8, 8);
  }

  ImageView logo(int sizeDp) {
    ImageView view = new ImageView(context);
    // Shows the application's launcher icon, capped at sizeDp on both sides with its aspect ratio
    // kept.
    view.setImageResource(context.getApplicationInfo().icon);
    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    view.setAdjustViewBounds(true);
    view.setMaxWidth(dp(sizeDp)); view.setMaxHeight(dp(sizeDp));
    // Decorative, so hidden from accessibility.
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return view;
  }

  UiArt icon(String name, int color, int sizeDp) { return new UiArt(this, name, color, sizeDp); }

  UiArt iconButton(String name, String description, Runnable action) {
    UiArt view = icon(name, ink, 48);
    view.setContentDescription(description);
    return click(view, Color.TRANSPARENT, 24, false, action);
  }

  LinearLayout brand() {
    LinearLayout row = pad(row(), 18, 5);
    row.setMinimumHeight(dp(58));
    // The logo gets fixed 31 dp bounds; the trailing label takes the remaining width and
    // ellipsizes.
    row.addView(logo(31), dp(31), dp(31)); gap(row, 8);
    add(row, text("随行", 20, ink, true)); gap(row, 6);
    grow(row, single("· Codex", 15, muted, true));
    return row;
  }

  LinearLayout heading(String title, Runnable back) {
    LinearLayout row = pad(row(), 6, 5);
    add(row, iconButton("back", "返回", back));
    // The title takes the width left after the back button and truncates with an ellipsis.
    grow(row, single(title, 19, ink, true));
    return row;
  }

  TextView notice(String value, int fill, int color) {
    TextView view = pad(text(value, 14, color, false), 14, 11);
    view.setBackground(shape(fill, 14, false));
    // A polite live region makes screen readers announce new text without interrupting.
    view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    return view;
  }

  EditText field(String hint, int inputType, int maxLength) {
    EditText view = new EditText(context);
    view.setBackground(shape(surface, 15, true));
    view.setTextSize(16); view.setTextColor(ink); view.setHintTextColor(muted);
    view.setHint(hint); view.setContentDescription(hint); view.setSingleLine(true);
    // Autofill is off, and the IME flags below ask keyboards not to learn from input and not to
    // open full-screen extract mode.
    view.setInputType(inputType); view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    view.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    // With saving disabled the text is not restored after the Activity is recreated.
    view.setSaveEnabled(false);
    // Replaces any existing filters with a single length limit; longer input is truncated.
    view.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
    view.setMinHeight(dp(50));
    return pad(view, 15, 11);
  }

  void watch(EditText field, Consumer<String> changed) {
    field.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence ignored, int start, int before, int count) {}
      @Override public void onTextChanged(CharSequence ignored, int start, int before, int count) {}
      // Only the final text after each edit is forwarded, as a String copy.
      @Override public void afterTextChanged(Editable editable) { changed.accept(editable.toString()); }
    });
  }

  ScrollView scroll(LinearLayout content) {
    ScrollView scroll = new ScrollView(context);
    // fillViewport stretches short content to the full height so weighted children can fill the
    // screen.
    scroll.setFillViewport(true);
    scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.addView(content, new FrameLayout.LayoutParams(FULL, WRAP));
    return scroll;
  }
}
