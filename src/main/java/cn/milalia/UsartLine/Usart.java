/*
 * Wraps one jSerialComm port for the plotting program. listPort fills the shared ports list with
 * system port names, and selectPort opens a port by name at the current bauds with 8N1 framing.
 * startRead then parses incoming lines on a background thread and feeds each value to
 * Support.addData, while write sends UTF-8 text and close closes the port. write, startRead and
 * close all use the port field, so selectPort must run first. doubleLine is a static that the
 * reader thread sets for other code to read.
 */
package cn.milalia.UsartLine;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Usart {

    /**
     * Read only when selectPort configures a port, so changing it later has no effect on a port
     * that is already open.
     */
    public static int bauds = 115200; // 波特率
    public static boolean doubleLine = false; // 设备每行发两个数据时为真（画蓝线）
    public static List<String> ports = new ArrayList<>(); // 可用串口名称列表
    /**
     * Null until selectPort is first called; write, startRead and close dereference it without a
     * check.
     */
    private SerialPort port; // 当前串口

    // 刷新可用串口列表
    public void listPort() {
        ports.clear();
        for (SerialPort p : SerialPort.getCommPorts()) {
            ports.add(p.getSystemPortName());
        }
    }

    // 按名称打开串口（8N1），打不开时返回 false
    public boolean selectPort(String name) {
        try {
            // If the name is rejected, the exception leaves the field holding whatever port it had
            // before.
            port = SerialPort.getCommPort(name);
        } catch (SerialPortInvalidPortException e) {
            return false;
        }
        port.setComPortParameters(bauds, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        // When opening fails, the field still refers to the unopened port.
        return port.openPort();
    }

    // 向串口发送文本
    public void write(String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        port.writeBytes(bytes, bytes.length);
    }

    // 串口读取线程：每行一个整数画红线，两个整数（逗号分隔）画红蓝两线，其余计为无效数据
    public void startRead(int timeout) {
        // Copied to a local so the thread keeps reading the port it started with, even if
        // selectPort later replaces the field.
        SerialPort readPort = port;
        // The trailing 0 is the write timeout.
        readPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeout, 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(readPort.getInputStream(), StandardCharsets.UTF_8));
                try {
                    String line;
                    // readLine accepts \n, \r or \r\n endings, so "7, 9\r\n" arrives as "7, 9".
                    while ((line = reader.readLine()) != null) {
                        // Spaces are removed, so "7, 9" becomes {"7","9"}. The -1 limit keeps
                        // empty fields, so "7," gives two fields and an empty line gives one; the
                        // empty field then fails to parse and is counted as wrong.
                        String[] data = line.replace(" ", "").split(",", -1);
                        try {
                            if (data.length == 1) {
                                int value = Integer.parseInt(data[0]);
                                // The flag changes only after parsing succeeds. A pair is fully
                                // parsed before it is set, so a half-bad pair leaves both lines
                                // and the flag as they were.
                                doubleLine = false;
                                Support.addData(value);
                            } else if (data.length == 2) {
                                int value = Integer.parseInt(data[0]);
                                int value0 = Integer.parseInt(data[1]);
                                doubleLine = true;
                                Support.addData(value, value0);
                            } else {
                                // Three or more fields go to the same catch, so they are counted
                                // like unparseable values.
                                throw new NumberFormatException(line);
                            }
                        } catch (NumberFormatException e) {
                            UI.wrongNum++;
                            UI.wrongNumText.setText(String.valueOf(UI.wrongNum));
                        }
                    }
                } catch (IOException e) {
                    // Any read error ends the loop, and with it this thread.
                    System.out.println("串口已关闭，停止读取");
                }
            }
        }).start();
    }

    // 关闭串口
    public void close() {
        port.closePort();
    }
}
