/*
 * Drives MainActivity through its offline demo with Screen. Each test first launches the app,
 * enters the demo and waits for a known conversation title, then clicks, types and waits on
 * visible text. Afterwards it logs MainActivity's client out, so the next test starts from the
 * welcome page. The tests cover inbox search and the archive tab, a chat turn with a command
 * approval and a stop, a new chat in a chosen folder, and leaving the demo.
 */
package com.dorsatra.suixing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offline demo, driven through MainActivity's own screens over DemoData. */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {
    private Screen screen;

    @Before public void openDemo() {
        screen = Screen.launch();
        screen.click("离线体验").await("修复购物车数量同步");
    }

    @After public void leave() throws Exception {
        Screen.reset();
    }

    @Test public void inboxListsSearchesAndShowsArchive() {
        assertTrue(screen.text().contains("整理本周用户反馈"));
        screen.type("搜索会话", "日报").await("导出项目日报");
        // The search filter may apply a little later, so the loop idles up to 30 times until the
        // unmatched title is gone, then asserts.
        for (int i = 0; i < 30 && screen.text().contains("整理本周用户反馈"); i++) screen.idle();
        assertFalse(screen.text(), screen.text().contains("整理本周用户反馈"));
        screen.type("搜索会话", "");
        screen.click("已归档").await("上个月的测试记录");
        assertFalse(screen.text(), screen.text().contains("修复购物车数量同步"));
    }

    @Test public void chatSendsDecidesApprovalAndStops() {
        screen.click("修复购物车数量同步").await("结算页读取了上次的缓存");
        screen.type("继续这段对话", "再跑一遍测试").tap("发送").await("确认执行命令");
        assertTrue(screen.text().contains("再跑一遍测试"));
        screen.click("确认执行命令").await("npm test");
        screen.click("仅允许这一次").await("12 项模拟测试全部通过");

        screen.type("继续这段对话", "再来一次").tap("发送").await("确认执行命令");
        // Stopping asks first, and the dialog button with the same label confirms it.
        screen.tap("停止任务").await("已完成的项目改动会保留").button("停止任务").await("本次模拟任务已停止。");
    }

    @Test public void newChatInProjectFolder() {
        screen.click("新建会话").await("直接聊天无需选目录");
        screen.click("直接聊天").await("选择项目");
        screen.click("D:\\Projects\\reports").await("Codex 将在这个文件夹中处理任务。");
        screen.type("给 Codex 发消息", "汇总今天的改动").click("发送").await("已经收到你的第一条消息");
        assertTrue(screen.text(), screen.text().contains("D:\\Projects\\reports"));
    }

    @Test public void leavingDemoReturnsToWelcome() {
        screen.tap("电脑与服务").await("开发工作机");
        screen.click("退出演示").await("手动连接电脑");
    }
}
