/*
 * Drives the Swing window of UI by locating components and sending them events, the way a user
 * would. open builds a UI on the event thread. find walks the component tree depth-first, matching
 * buttons by their text and other components by their tooltip. click sends a synthetic click on
 * the event thread, and waitFor polls a condition for about ten seconds. The checks cover drawing
 * from the data area, range setting, pause and start, clearing, refusing an absent port, and a
 * full run over a pseudo-terminal made by stubs/serial-device. Support.values, values0, MAX_VALUE,
 * UI.wrongNum and UI.dataText are static and shared by every test in the JVM.
 */
package cn.milalia.UsartLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

// 按 UI.main 在授权检查之后的方式创建主窗口，点击按钮测试各项功能
class UITest {

    private UI ui;

    private void open() throws Exception {
        AtomicReference<UI> frame = new AtomicReference<>();
        // Constructs on the event dispatch thread and waits, so all components exist before find
        // runs.
        EventQueue.invokeAndWait(() -> frame.set(new UI()));
        ui = frame.get();
    }

    /**
     * A matching container is returned before its children are searched. A null text matches the
     * first component of the type. Tooltip texts must equal the UI's exactly.
     */
    private <T extends Component> T find(Class<T> type, Container parent, String text) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(c instanceof AbstractButton
                    ? ((AbstractButton) c).getText() : ((JComponent) c).getToolTipText()))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find(type, (Container) c, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private AbstractButton button(String text) {
        return find(AbstractButton.class, ui.getContentPane(), text);
    }

    private void click(String text) throws Exception {
        AbstractButton b = button(text);
        // Only MOUSE_CLICKED is sent, with no press or release, so it reaches mouseClicked
        // handlers but not a button's ActionListeners. invokeAndWait returns after the handler has
        // run, so the next assertion sees its effects.
        EventQueue.invokeAndWait(() -> b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
    }

    private JTextField field(String toolTip) {
        return find(JTextField.class, ui.getContentPane(), toolTip);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks, 100 ms apart; the final assert tests the condition once more and fails
        // if it is still false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void redrawPlotsTheIntegersOfTheDataArea() throws Exception {
        open();
        // The expected list shows that "x" and 99999999999 are skipped; the latter is above
        // Integer.MAX_VALUE, 2147483647.
        UI.dataText.setText("1, 5, x, 100, 99999999999, -3");
        click("绘制");
        assertEquals(Arrays.asList(1, 5, 100, -3), Support.values);
    }

    @Test
    void setRangeTakesOnlyIntegers() throws Exception {
        open();
        field("绘图数据最大值，输入完毕后点击“设置量程”即可").setText("50");
        click("设置量程");
        assertEquals(50, Support.MAX_VALUE);
        field("绘图数据最大值，输入完毕后点击“设置量程”即可").setText("abc");
        click("设置量程");
        // After "abc", and after 99999999999 overflows int, the range stays at the 50 set first.
        assertEquals(50, Support.MAX_VALUE);
        field("绘图数据最大值，输入完毕后点击“设置量程”即可").setText("99999999999");
        click("设置量程");
        assertEquals(50, Support.MAX_VALUE);
    }

    @Test
    void pauseStopsAddingDataUntilStartedAgain() throws Exception {
        open();
        click("暂停");
        // Pausing relabels the button; find returns null when no button has that text.
        assertTrue(button("开始") != null);
        // Calls Support directly, bypassing the serial port.
        Support.addData(7);
        assertTrue(Support.values.isEmpty());
        click("开始");
        Support.addData(7);
        assertEquals(Arrays.asList(7), Support.values);
    }

    @Test
    void clearEmptiesLinesAndCounter() throws Exception {
        open();
        Support.addData(1, 2);
        // Set directly so that clearing must reset both the static counter and the text field
        // showing it.
        UI.wrongNum = 3;
        click("清空");
        assertTrue(Support.values.isEmpty() && Support.values0.isEmpty());
        assertEquals("0", field("计数串口接收到格式不符合的数据").getText());
        assertEquals(0, UI.wrongNum);
        assertEquals("* * *", UI.dataText.getText());
    }

    @Test
    void selectPortRefusesAPortThatIsNotThere() {
        // Either a rejected name or a failed open makes selectPort return false.
        assertFalse(new Usart().selectPort("无可用串口"));
    }

    // 程序是否还打开着这个设备文件
    private static boolean holds(Path device) throws IOException {
        // Linux only: each entry in /proc/self/fd is a symlink to the file that descriptor holds.
        // Unreadable entries count as no match, and the path is compared exactly.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(device);
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }

    @Test
    void serialDeviceDrivesTheLinesAndReceivesText() throws Exception {
        // Picks the first unused /dev/ttyUSBn, so the child's link cannot clash with an existing
        // device.
        int n = 0;
        while (new File("/dev/ttyUSB" + n).exists()) {
            n++;
        }
        Path link = Paths.get("/dev/ttyUSB" + n);
        // Judged by the checks below, the child's stdout carries what the program writes to the
        // port, and its stdin supplies what the port receives.
        Process device = new ProcessBuilder("stubs/serial-device", link.toString()).start();
        try {
            // StringBuffer is synchronized, so the reader thread can append while waitFor reads it
            // from the test thread.
            StringBuffer received = new StringBuffer();
            new Thread(() -> {
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(device.getInputStream(), StandardCharsets.UTF_8))) {
                    int c;
                    while ((c = in.read()) != -1) {
                        received.append((char) c);
                    }
                } catch (IOException ignored) {
                }
            }).start();
            waitFor(() -> Files.exists(link));
            // The link target may be relative, so it is resolved against /dev to get the pty path
            // that holds compares against.
            Path pty = link.resolveSibling(Files.readSymbolicLink(link));
            open();

            // The first JComboBox in the window; the assertion fails if the port list opened
            // without ttyUSBn.
            JComboBox<?> ports = find(JComboBox.class, ui.getContentPane(), null);
            ports.setSelectedItem(link.getFileName().toString());
            assertEquals(link.getFileName().toString(), ports.getSelectedItem());
            click("打开串口");
            assertTrue(button("关闭串口") != null);
            waitFor(() -> received.toString().equals("Usart Line Connected!\r\n"));

            OutputStream toProgram = device.getOutputStream();
            // Three lines: "5" is a single value, "7, 9" with CRLF is a pair, and "bad" raises the
            // counter to 1. Lines are handled in order, so a counter of 1 means the first two are
            // already done.
            toProgram.write("5\n7, 9\r\nbad\n".getBytes(StandardCharsets.UTF_8));
            toProgram.flush();
            waitFor(() -> "1".equals(field("计数串口接收到格式不符合的数据").getText()));
            // Only the last two entries are compared, since earlier tests may have left values in
            // the shared list.
            assertEquals(Arrays.asList(5, 7), Support.values.subList(Support.values.size() - 2, Support.values.size()));
            assertEquals(Arrays.asList(9), Support.values0);
            assertTrue(Usart.doubleLine);
            // 单个数据再来时蓝线清空
            toProgram.write("4\n".getBytes(StandardCharsets.UTF_8));
            toProgram.flush();
            // A single value after a pair empties the blue line.
            waitFor(() -> Support.values0.isEmpty());
            assertFalse(Usart.doubleLine);

            field("在此输入框输入要发送的数据，然后点击发送按钮").setText("hello");
            click("发送");
            // The text is expected to arrive with no line ending added.
            waitFor(() -> received.toString().endsWith("hello"));

            // The pty is held open before closing and released after it.
            assertTrue(holds(pty));
            click("关闭串口");
            assertTrue(button("打开串口") != null);
            assertFalse(holds(pty));
        } finally {
            // Stops the device process even when an assertion fails.
            device.destroy();
        }
    }
}
