/*
 * Exercises pairing and the paired features end to end against a Relay. Each test starts a relay
 * and launches MainActivity, and teardown logs the client out before stopping the relay. Pairing
 * goes through the manual form, a pair link intent or the computers page. Every path ends in
 * confirmOnComputer, which reads the six-digit check code off the screen and confirms it on the
 * relay. The other tests pair first, then check inbox search and paging, chat history, approvals
 * and stop, the computers list and saved services, and a new chat with an attached file.
 */
package com.dorsatra.suixing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Relay;

/** Pairing and the paired jobs, through MainActivity's screens against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    private Relay relay;
    private Screen screen;

    @Before public void start() throws Exception {
        relay = new Relay(0);
        screen = Screen.launch();
    }

    @After public void stop() throws Exception {
        Screen.reset();
        relay.stop();
    }

    /** Reads the check code off the confirm page and types it on the computer, as the person does. */
    private void confirmOnComputer() {
        screen.await("在自己的电脑上输入上方核对码");
        // The check code is a line of exactly six digits. (?m) lets ^ and $ match at each line
        // break, and Screen.text() ends every view's text with a newline.
        Matcher check = Pattern.compile("(?m)^([0-9]{6})$").matcher(screen.text());
        assertTrue(screen.text(), check.find());
        // The relay must accept the code shown on the phone, so a mismatch fails here rather than
        // at a later await.
        assertTrue(relay.confirm(check.group(1)));
    }

    private void pair() {
        screen.click("手动连接电脑").type("https://", relay.connection).click("配对电脑");
        confirmOnComputer();
        // Seeing the first paired conversation means the inbox has loaded.
        screen.await("任务 1");
    }

    @Test public void manualPairingRefusesShortCodeThenReachesInbox() {
        // Cutting the connection at &code= leaves only the address, so the form must still ask for
        // the 12-digit code.
        String address = relay.connection.substring(0, relay.connection.indexOf("&code="));
        screen.click("手动连接电脑").type("https://", address).click("配对电脑")
                .await("请输入电脑显示的 12 位配对码，或粘贴完整连接串。");
        // A code one character short of the relay's is refused with the same prompt.
        screen.type("12 位配对码", relay.code.substring(1)).click("配对电脑")
                .await("请输入电脑显示的 12 位配对码，或粘贴完整连接串。");
        screen.type("12 位配对码", relay.code).click("配对电脑");
        confirmOnComputer();
        screen.await("检查长日志");
    }

    @Test public void pairLinkAsksThenPairs() {
        screen.await("手动连接电脑");
        // Delivering the link as a new ACTION_VIEW intent matches opening it while the app is
        // already running, and the app asks before showing the pairing page.
        screen.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(relay.link)));
        screen.await("打开电脑配对页？").button("查看配对信息").click("配对电脑");
        confirmOnComputer();
        screen.await("检查长日志");
    }

    @Test public void computersListForgetAndSavedServices() {
        pair();
        screen.tap("电脑与服务").await("工作站 1").await("在线");
        screen.click("连接新电脑").type("https://", relay.connection).click("配对电脑");
        confirmOnComputer();
        screen.await("检查长日志").tap("电脑与服务").await("工作站 2");
        screen.click("解绑").await("确认解绑「工作站 1」").button("解绑").await("●  工作站 2");
        screen.tap("电脑与服务").await("已连接的电脑");
        // The forgotten computer may stay listed until the list reloads, so the loop waits up to
        // 30 idles before asserting it is gone.
        for (int i = 0; i < 30 && screen.text().contains("工作站 1"); i++) screen.idle();
        assertFalse(screen.text(), screen.text().contains("工作站 1"));
        screen.tap("刷新设备").await("●  工作站 2").tap("电脑与服务").await("已连接的电脑");
        screen.click("已保存的服务").await("当前服务").await("127.0.0.1");
        // Removing the only saved service from this phone returns to the welcome page.
        screen.click("移除").await("移除已保存的服务？").button("仅从本机移除").await("手动连接电脑");
        assertFalse(screen.text(), screen.text().contains("已保存的服务"));
    }

    @Test public void inboxSearchesTabsAndLoadsMore() {
        pair();
        assertFalse(screen.text().contains("任务 24"));
        screen.click("加载更多会话").await("任务 24");
        screen.type("搜索会话", "长日志").await("检查长日志");
        // The trailing newline stops titles such as 任务 12 from matching 任务 1.
        for (int i = 0; i < 30 && screen.text().contains("任务 1\n"); i++) screen.idle();
        assertFalse(screen.text(), screen.text().contains("任务 1\n"));
        screen.type("搜索会话", "").click("已归档").await("旧版发布记录");
    }

    @Test public void chatPagesSendsDecidesStopsAndShowsInfo() {
        pair();
        screen.click("检查长日志").await("日志第 45 段");
        // Only the latest part of the long log loads at first. Earlier segments come with the
        // older-messages button.
        assertFalse(screen.text().contains("日志第 10 段"));
        screen.click("查看更早的消息").await("日志第 10 段");
        screen.type("继续这段对话", "跑测试").tap("发送").await("确认执行命令");
        screen.click("确认执行命令").await("make test").click("拒绝").await("已拒绝，命令没有执行。");
        screen.type("继续这段对话", "再跑").tap("发送").await("确认执行命令");
        screen.click("确认执行命令").await("make test").click("仅允许这一次").await("命令已完成。");
        screen.type("继续这段对话", "又一次").tap("发送").await("确认执行命令");
        screen.tap("停止任务").button("停止任务").await("任务已停止。");
        screen.tap("会话信息").await("状态   可继续");
    }

    @Test public void newChatInProjectWithAttachment() {
        pair();
        screen.click("新建会话").await("直接聊天无需选目录");
        screen.click("直接聊天").await("选择项目").click("/home/dev/shop").await("Codex 将在这个文件夹中处理任务。");
        Uri file = Uri.parse("content://files/notes.txt");
        // The content URI serves 200,000 bytes, and the sent message later shows that byte count.
        shadowOf(screen.activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(new byte[200_000]));
        screen.click("＋ 添加文件");
        // The add-file button starts a picker for a result, and answering it with the registered
        // URI attaches the file.
        Intent pick = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        shadowOf(screen.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        screen.await("随消息发给电脑");
        screen.type("给 Codex 发消息", "看看附件").click("发送").await("200000 字节");
    }
}
