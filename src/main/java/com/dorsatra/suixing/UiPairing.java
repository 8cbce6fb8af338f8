/*
 * Runs the phone's pairing flow: a form takes a connection string or service address plus a
 * 12-digit pairing code, then a confirmation page shows a 6-digit check code to type on the
 * computer. open builds the form and its watchers, while paste and scan only fill the address
 * field. submit locks the shared action state through activity.lockActions, checks site and code
 * inside activity.run, and passes them to confirm. problem undoes those locks and shows an error,
 * and confirm stamps the page generation so late connect updates are dropped.
 */
package com.dorsatra.suixing;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UiPairing {
// A 6-digit check code that is not part of a longer number.
private static final Pattern CONFIRM = Pattern.compile("(?<![0-9])[0-9]{6}(?![0-9])");
/**
 * Clipboard text longer than this is treated as empty, not cut short; the address field uses the
 * same limit.
 */
private static final int MAX_ADDRESS = 2048;
private final MainActivity activity;
private final Ui ui;
private EditText address;
private EditText digits;
private TextView error;
private TextView submit;
private TextView paste;
private TextView scan;
// True when the entered link already carries the pairing code.
private boolean included;

UiPairing(MainActivity activity) {
	this.activity = activity;
	ui = activity.ui;
}

void open(Runnable back) {
	open(back, null);
}

void open(Runnable back, String site) {
	activity.startPage(back);
	ui.add(activity.page, ui.heading("连接电脑", activity::onBackPressed));
	LinearLayout body = activity.body();
	scan = ui.add(body, ui.button("扫一扫连接电脑", ui.tint, ui.green, false,
		() -> activity.scan(value -> {
			// A null scan result leaves the address field untouched.
			if (value == null)
				return;
			address.setText(value);
			address.setSelection(0);
			address.clearFocus();
			activity.closeKeyboard();
		})));
	ui.gap(body, 10);
	LinearLayout head = ui.add(body, ui.row());
	ui.grow(head, ui.text("连接串或服务地址", 15, ui.ink, true));
	paste = ui.add(head, ui.link("粘贴连接串", ui.green, this::paste));
	address = ui.add(body, ui.field("https://", InputType.TYPE_CLASS_TEXT
		| InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, MAX_ADDRESS));
	address.setContentDescription("连接串或服务地址");
	address.setTextDirection(View.TEXT_DIRECTION_LTR);
	address.setSelectAllOnFocus(true);
	address.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_FLAG_NO_EXTRACT_UI
		| EditorInfo.IME_ACTION_NEXT);
	ui.gap(body, 10);
	TextView info = ui.add(body, ui.small("打开电脑上的随行连接器，扫描二维码或粘贴完整连接串。"));
	info.setTextDirection(View.TEXT_DIRECTION_LTR);
	ui.gap(body, 20);
	ui.add(body, ui.text("配对码", 15, ui.ink, true));
	ui.gap(body, 8);
	digits = ui.add(body, ui.field("12 位配对码", InputType.TYPE_CLASS_NUMBER, 24));
	digits.setGravity(Gravity.CENTER);
	digits.setLetterSpacing(0.08f);
	digits.setTextSize(18);
	ui.gap(body, 16);
	error = ui.add(body, ui.notice("", ui.warn, ui.red));
	error.setVisibility(View.GONE);
	ui.gap(body, 8);
	submit = ui.add(body, ui.primary("配对电脑", this::submit));
	ui.gap(body, 12);
	ui.add(body, ui.centered(ui.small("下一步，在电脑上输入手机显示的 6 位核对码。")));
	ui.add(body, ui.link("如何连接多台电脑？", ui.green, this::help));
	ui.watch(address, value -> {
		// A code given as a fragment or query parameter disables the digits field; the typed
		// digits are cleared on every address change so an old code never pairs with a new
		// address.
		included = value.contains("#code=") || value.contains("&code=");
		if (digits.length() != 0)
			digits.setText("");
		try {
			// parse throws Notice for anything it cannot read as an address, and the hint text
			// then returns to its default.
			WireHttp.Address parsed = WireHttp.parse(value);
			info.setText("请核对电脑地址 " + parsed.origin
				+ (parsed.pin == null
					? "\n中继连接 · 手机和电脑可使用不同网络"
					: "\n局域网直连 · 手机需能访问电脑内网地址\n证书指纹 "
						+ parsed.pin.substring(0, 8) + "…" + parsed.pin.substring(56)));
		} catch (MobileClient.Notice ignored) {
			info.setText("打开电脑上的随行连接器，扫描二维码或粘贴完整连接串。");
		}
		digits.setHint(included ? "连接串已包含配对码" : "12 位配对码");
		ui.enable(digits, !included);
		error.setVisibility(View.GONE);
	});
	ui.watch(digits, value -> error.setVisibility(View.GONE));
	// Set after the watcher is registered, so the prefilled value also updates the hint, included
	// and the digits field state.
	address.setText(site == null ? activity.client.site() : site);
	address.setSelection(0);
	address.setOnEditorActionListener((view, id, event) -> {
		// When the link already carries the code, Next submits directly instead of focusing the
		// disabled digits field.
		if (digits.isEnabled())
			digits.requestFocus();
		else
			submit();
		return true;
	});
	digits.setOnEditorActionListener((view, id, event) -> {
		submit();
		return true;
	});
}

private void paste() {
	// Ignores taps while a pairing request holds the action lock.
	if (activity.locked())
		return;
	try {
		ClipboardManager clipboard =
			activity.getSystemService(ClipboardManager.class);
		ClipData data = clipboard == null ? null : clipboard.getPrimaryClip();
		CharSequence value = data == null || data.getItemCount() == 0
			? null : data.getItemAt(0).getText();
		// Over-long or non-text clipboard content falls through to the same error as a non-https
		// value.
		String text = value == null || value.length() > MAX_ADDRESS
			? null : value.toString().trim();
		if (text != null) {
			String decoded = PairLink.decode(text);
			// decode returns null for text it does not recognise, and the text is then kept as
			// pasted.
			text = decoded == null ? text : decoded;
		}
		if (text == null || !text.regionMatches(true, 0, "https://", 0, 8)) {
			problem("请复制电脑显示的连接串或随行配对链接。");
			return;
		}
		address.setText(text);
		address.setSelection(0);
		activity.closeKeyboard();
	} catch (SecurityException ignored) {
		problem("无法读取剪贴板，请长按地址栏粘贴。");
	}
}

/**
 * Reverses every lock submit sets, but re-enables digits only when the address carries no code.
 */
private void problem(String text) {
	activity.lockActions(false);
	address.setEnabled(true);
	ui.enable(digits, !included);
	ui.enable(submit, true);
	ui.enable(paste, true);
	ui.enable(scan, true);
	error.setText(text);
	error.setVisibility(View.VISIBLE);
}

private void submit() {
	if (activity.locked())
		return;
	activity.closeKeyboard();
	String source = address.getText().toString().trim();
	String decoded = PairLink.decode(source);
	// A recognised pair link is only expanded into the field; the user has to submit again, and
	// the watcher first recomputes included.
	if (decoded != null) {
		address.setText(decoded);
		address.setSelection(0);
		return;
	}
	// The typed code is read on this thread before the fields are disabled, and only the copy
	// reaches the worker.
	String typed = digits.getText().toString();
	activity.lockActions(true);
	address.setEnabled(false);
	digits.setEnabled(false);
	ui.enable(submit, false);
	ui.enable(paste, false);
	ui.enable(scan, false);
	activity.run(() -> {
		String site = MobileClient.parseSite(source);
		String embedded = MobileClient.parseCode(source);
		// An embedded code wins over typed digits; the result must be exactly 12 digits, so an
		// 11-digit entry throws with the user-facing text.
		String code = embedded.isEmpty() ? typed : embedded;
		if (!code.matches("[0-9]{12}"))
			throw new IllegalArgumentException("请输入电脑显示的 12 位配对码，或粘贴完整连接串。");
		return new String[] { site, code };
	},
		value -> {
			// Both fields are cleared before confirm so the code does not stay in the form.
			address.setText("");
			digits.setText("");
			confirm(value[0], value[1]);
		},
		this::problem);
}

private void confirm(String site, String code) {
	activity.startPage(activity::home);
	activity.lockActions(true);
	// Captured once; each connect update compares it with the activity's current generation.
	int generation = activity.generation();
	ui.add(activity.page, ui.brand());
	LinearLayout body = activity.body();
	body.setGravity(Gravity.CENTER);
	ui.add(body, ui.centered(ui.text("在电脑上确认", 26, ui.ink, true)));
	ui.gap(body, 12);
	ui.add(body, ui.centered(ui.small(MainActivity.origin(site))));
	ui.gap(body, 22);
	LinearLayout card = ui.add(body, ui.pad(ui.col(), 15, 20));
	card.setBackground(ui.shape(ui.tint, 20, false));
	ui.add(card, ui.centered(ui.small("6 位核对码")));
	ui.gap(card, 10);
	TextView check = ui.add(card, ui.centered(ui.text("······", 36, ui.green, true)));
	check.setSaveEnabled(false);
	check.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
	check.setLetterSpacing(0.12f);
	check.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
	ui.gap(body, 18);
	TextView status = ui.add(body, ui.centered(ui.small("正在连接电脑…")));
	ui.gap(body, 14);
	TextView later = ui.add(body, ui.link("稍后查看", ui.green, () -> {
		activity.lockActions(false);
		activity.home();
	}));
	later.setVisibility(View.GONE);
	activity.connect(site, code, value -> activity.main.post(() -> {
		// Ignore updates once the page was left or the pairing ended.
		if (!activity.current(generation) || !activity.locked())
			return;
		// A message with a standalone six-digit run such as "code 123456" shows 123456; a
		// seven-digit run never matches and the whole message goes to the status line.
		Matcher found = CONFIRM.matcher(value);
		if (found.find()) {
			check.setText(found.group());
				status.setText("在自己的电脑上输入上方核对码。\n确认后，手机会自动打开会话列表。");
			later.setVisibility(View.VISIBLE);
		} else {
			status.setText(value);
		}
	}),
		value -> {
			// On failure the lock is released first so the recovery buttons below respond; a scan
			// result opens a fresh form prefilled with it.
			activity.lockActions(false);
			later.setVisibility(View.GONE);
			check.setText("");
			card.setVisibility(View.GONE);
			status.setTextColor(ui.red);
			status.setText(value);
			ui.gap(body, 20);
			ui.add(body, ui.primary("重新扫码", () -> activity.scan(scanned ->
				new UiPairing(activity).open(activity::home, scanned))));
			ui.gap(body, 10);
			ui.add(body, ui.ghost("手动连接电脑",
				() -> new UiPairing(activity).open(activity::home)));
			ui.gap(body, 10);
			ui.add(body, ui.ghost("查看已连接的电脑", activity::checkComputers));
			ui.add(body, ui.link("返回首页", ui.green, activity::home));
		});
}

/**
 * Opens a static sheet with guidance on pairing several computers and remote machines.
 */
private void help() {
	LinearLayout sheet = ui.pad(ui.col(), 18, 18);
	ui.add(sheet, ui.text("Windows 和 Linux", 17, ui.ink, true));
	ui.gap(sheet, 8);
	ui.add(sheet, ui.small("在每台电脑上，用平时运行 Codex 的用户启动连接器。"
		+ "选择允许手机继续操作的项目目录。"));
	ui.gap(sheet, 18);
	ui.add(sheet, ui.text("远程工作机", 17, ui.ink, true));
	ui.gap(sheet, 8);
	ui.add(sheet, ui.small("如果 Codex 运行在 SSH 工作机上，请在那台工作机上也启动连接器，"
		+ "用它显示的连接串单独配对。"));
	ui.gap(sheet, 18);
	ui.add(sheet, ui.small("配对后，点会话列表右上角的电脑图标切换电脑。"
		+ "不同服务可在「已保存的服务」中切换。"));
	activity.show("连接多台电脑", sheet);
}

}
