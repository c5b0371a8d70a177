/*
 * Runs CheckInfo.check against a local HTTP server started from stubs/LicenceServer.java, which
 * refuses every request with a price of 30. The server runs as a child JVM, and the JVM proxy
 * properties route requests to it. The check runs on a daemon thread while the test polls the open
 * windows for the option-pane message. The test then compares the HardDiskNum the server received,
 * the price and device code in the message, and an empty titleTip.
 */
package cn.milalia.UsartLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

// 授权检查：授权服务器替身总是拒绝，弹出“请购买后使用”对话框（不关闭它：关闭会 System.exit）
class CheckInfoTest {

    /**
     * Returns the message of the first showing JDialog whose first content component is a
     * JOptionPane, or null if no such dialog exists yet.
     */
    private static String shownMessage() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()
                    && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                return ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage().toString();
            }
        }
        return null;
    }

    @Test
    void refusedCheckShowsPriceAndDeviceCode() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed at once so the child can bind
        // that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Uses this JDK's java binary, which runs a single .java source file directly.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/LicenceServer.java", String.valueOf(port)).start();
        try {
            BufferedReader serverOut = new BufferedReader(
                    new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            // The server prints this line only after starting, so no request is sent before it
            // listens.
            assertTrue(serverOut.readLine().startsWith("listening"));
            // Set before the check thread starts, so any connection it opens afterwards sees the
            // proxy.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));

            Thread check = new Thread(CheckInfo::check);
            // Daemon, so a check still blocked on the open dialog cannot keep the test JVM alive.
            check.setDaemon(true);
            check.start();
            String message = null;
            // Polls up to 100 times at 100 ms, about 10 s. If no dialog appears, message stays
            // null and the later contains call throws.
            for (int i = 0; i < 100 && message == null; i++) {
                Thread.sleep(100);
                message = shownMessage();
            }

            assertFalse(CheckInfo.HardDiskNum.isEmpty());
            // The server prints one line per request; only the first is compared.
            assertEquals("HardDiskNum=" + CheckInfo.HardDiskNum, serverOut.readLine());
            assertTrue(message.contains("售价￥30"), message);
            assertTrue(message.contains("设备码（" + CheckInfo.HardDiskNum + "）"), message);
            assertEquals("", CheckInfo.titleTip);
        } finally {
            // Kills the child server even when an assertion fails.
            server.destroy();
        }
    }
}
