/*
 * Gates program start on a remote registration check keyed to the serial of drive C.
 * getSerialNumber writes a temporary VBScript, runs it through cscript and joins the lines it
 * prints. connect sends that serial as a query parameter, reads the whole response and parses it
 * into the shared static JSON object. check calls connect first, then branches on the "status"
 * member to set titleTip, show a trial or purchase dialog, or exit. check has to run before a UI
 * is built, because UI's constructor reads titleTip.
 */
package cn.milalia.UsartLine;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JOptionPane;

public class CheckInfo {
    /**
     * Filled by connect and reused in check's dialog text; empty until connect runs.
     */
    public static String HardDiskNum = "";
    /**
     * Appended to the window title by UI's constructor; stays empty if status matches none of the
     * three handled cases.
     */
    public static String titleTip = "";
    private static JsonObject object; // 服务器返回数据集（JsonObject格式）

    /**
     * The drive letter is spliced into the script as the key into the Drives collection. All
     * output lines are concatenated without separators and trimmed, so after an exception the
     * result is whatever was read so far, often empty.
     */
    public static String getSerialNumber(String drive) {
        String result = "";
        try {
            File file = File.createTempFile("damn", ".vbs");
            // deleteOnExit removes the script only when the JVM ends, not when this method
            // returns.
            file.deleteOnExit();
            FileWriter fw = new java.io.FileWriter(file);
            String vbs =
                    "Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\n"
                            + "Set colDrives = objFSO.Drives\n"
                            + "Set objDrive = colDrives.item(\"" + drive + "\")\n"
                            + "Wscript.Echo objDrive.SerialNumber";
            fw.write(vbs);
            // Closing flushes the script to disk before cscript reads it.
            fw.close();
            // //NoLogo suppresses the cscript banner so only the echoed serial reaches the output.
            Process p = Runtime.getRuntime().exec("cscript //NoLogo " + file.getPath());
            BufferedReader input =
                    new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = input.readLine()) != null) {
                result += line;
            }
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.trim();
    }

    public static void connect() {
        HardDiskNum = CheckInfo.getSerialNumber("C"); // 硬盘序列号
        StringBuilder builder = new StringBuilder();
        URL url = null;
        try {
            // The serial read just above becomes the HardDiskNum query parameter.
            url = new URL("http://www.license.example/check/UsartLine.php" + "?HardDiskNum=" + HardDiskNum);
            try {
                URLConnection connection = url.openConnection();
                InputStream is = connection.getInputStream();
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader bReader = new BufferedReader(isr);
                String line = null;
                while ((line = bReader.readLine()) != null) {
                    builder.append(line);
                }
                bReader.close();
                isr.close();
                is.close();
            } catch (IOException e) {
                // Any I/O failure while fetching shows this warning and ends the process.
                JOptionPane.showMessageDialog(null, "程序需要连网获取必要组件才能启动，请您联网！",
                        "启动失败：", JOptionPane.WARNING_MESSAGE);
                System.exit(0);
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            // Here builder stays empty and execution falls through to the parser.
            e.printStackTrace();
        }

        JsonParser parser = new JsonParser();
        // The cast requires the response's top level to be a JSON object.
        object = (JsonObject) parser.parse(builder.toString());
    }

    /**
     * "ok" only sets the tip; "trial" also reads remain and price for a dialog; "fail" reads
     * price, shows a dialog and exits. Any other status leaves titleTip empty and startup
     * continues.
     */
    public static void check() {
        connect();
        switch (object.get("status").getAsString()) {
            case "ok":
                titleTip = "已注册";
                break;
            case "trial":
                titleTip = "试用期";
                JOptionPane.showMessageDialog(null, "您还有 " + object.get("remain").getAsString() + " 次试用机会，" +
                                "软件开发不易，售价￥" + object.get("price").getAsString() + "，QQ红包至：" +
                                "123456789 为您的设备码（" + HardDiskNum + "）注册之后即可在当前电脑永久使用！",
                        "试用：", JOptionPane.PLAIN_MESSAGE);
                break;
            case "fail":
                JOptionPane.showMessageDialog(null, "您的试用次数已达上限，软件开发不易，售价￥" + object.get("price").getAsString() + "，QQ红包至：" +
                                "123456789 为您的设备码（" + HardDiskNum + "）注册之后即可在当前电脑永久使用！",
                        "请购买后使用：", JOptionPane.PLAIN_MESSAGE);
                // The dialog blocks until dismissed, so the program ends before any main window is
                // shown.
                System.exit(0);
                break;
        }
    }
}
