/*
 * Builds the main window: a chart panel in the centre, a text area with a Redraw button at the
 * bottom, and a top bar for the error count, range, port choice, open/close, pause, clear and
 * send. The handlers work mostly through shared static state: they fill Support's lists, set
 * Support.update, change Support.MAX_VALUE, and call the Usart instance's listPort, selectPort,
 * write, startRead and close. dataText and wrongNumText are static, so code outside the frame can
 * write to them, as Support.addData does with dataText. main runs the license check and then
 * builds the frame, all on the Swing event thread.
 */
package cn.milalia.UsartLine;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigInteger;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

public class UI extends JFrame {

    /**
     * Created at class load, so Support.addData can write to it; Redraw also reads it back as
     * input.
     */
    public static JTextArea dataText = new JTextArea();
    /**
     * Assigned only in the constructor, so it is null until a UI exists.
     */
    public static JTextField wrongNumText; // 显示数据不合法时的错误计数
    Usart usart = new Usart(); // ！实例化串口
    /**
     * Reset to 0 by the clear button, together with its text field.
     */
    public static int wrongNum = 0; // 数据不合法时错误计数器
    private JPanel contentPane;
    /**
     * Toggled by the Switch button; Send checks it before writing.
     */
    private boolean openUsart = false; // 串口是否打开
    // ！自由变量
    private JTextField textSend; // 待发送数据输入框
    private JTextField range;

    public UI() {
        // 设置窗口标题
        this.setTitle("串口画图，波特率：" + Usart.bauds + "，速度：" + Support.MAX_SPEED + "次/秒，" +
                "可视长度：" + Support.MAX_COUNT_OF_VALUES + "点 示例实验室 · 示例大学 " + CheckInfo.titleTip);
        // 当窗口被关闭时停止程序运行
        this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        // 设置顶面大小
        this.setBounds(100, 300, 1000, 250);
        // 创建主容器
        this.contentPane = new JPanel();
        // 创建边框
        this.contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        // 主容器赋值
        this.setContentPane(this.contentPane);
        // 顶级容层管理器
        this.contentPane.setLayout(new BorderLayout(0, 0));

        // 第一层-画布容器（添加画布 Support）
        JPanel viewPanel = new JPanel();
        viewPanel.setBorder(new LineBorder(Color.DARK_GRAY, 1, true));
        viewPanel.setForeground(Color.BLACK);
        viewPanel.setBackground(Color.WHITE);
        this.contentPane.add(viewPanel, BorderLayout.CENTER);
        viewPanel.setLayout(new BorderLayout(0, 0));
        // Constructing Support creates the shared lists and starts the repaint thread; this must
        // happen before any handler touches Support.values.
        viewPanel.add(new Support(), BorderLayout.CENTER);

        // 第二层-数据面板（数据显示区、“绘制”按钮）
        JPanel panel = new JPanel();
        panel.setBorder(new MatteBorder(0, 1, 1, 1, new Color(0, 0, 0)));
        this.contentPane.add(panel, BorderLayout.SOUTH);
        panel.setLayout(new BorderLayout(0, 0));
        JScrollPane dataPanel = new JScrollPane(); // 数据展示区
        panel.add(dataPanel);
        dataPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        dataPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        // 数据显示框
        dataText.setToolTipText("粘贴要绘制的数据 / 数据显示区（仅显示红线数据）");
        dataText.setForeground(Color.GRAY);
        dataText.setFont(new Font("微软雅黑", Font.PLAIN, 14));
        dataText.setRows(1);
        dataText.setText("粘贴要绘制的数据 / 数据显示区（仅显示红线数据）");
        dataPanel.setViewportView(dataText);

        JButton Redraw = new JButton("绘制");
        Redraw.setFont(new Font("微软雅黑", Font.PLAIN, 14));
        Redraw.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // 获取分割后的数据到dataString数组
                String[] dataString = dataText.getText().replace(" ", "").split(",");
                // values数组清零
                Support.values.clear();
                // Redraw fills only the red channel; the second channel is emptied.
                Support.values0.clear();
                for (int i = 0; i < dataString.length; i++) {
                    // 判断数据是否合法
                    if (isInteger(dataString[i])) {
                        Support.values.add(Integer.parseInt(dataString[i]));
                    }
                }
                // 设置绘图刷新标志
                Support.update = "update";
                System.out.println("Redraw");
            }
        });
        panel.add(Redraw, BorderLayout.EAST);

        // 第三层——控制面板（开关串口、清屏暂停。。。）
        JPanel controlPanel = new JPanel();
        this.contentPane.add(controlPanel, BorderLayout.NORTH);

        JButton pause = new JButton("暂停");
        pause.setFont(new Font("微软雅黑", Font.PLAIN, 12));
        pause.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Support.pause() toggles first, so the label set below reflects the new state.
                Support.pause();
                if (Support.pause)
                    pause.setText("开始");
                else
                    pause.setText("暂停");
            }
        });

        // 串口选择下拉菜单
        JComboBox<String> comboBox = new JComboBox<String>();
        comboBox.setFont(new Font("微软雅黑", Font.PLAIN, 12)); // 设置下拉菜单
        // Re-scans ports on each click; if none are found, the existing items are kept.
        comboBox.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                usart.listPort();
                if (Usart.ports.size() > 0) {
                    comboBox.removeAllItems();
                    for (int i = 0; i < Usart.ports.size(); i++) {
                        comboBox.addItem(Usart.ports.get(i));
                    }
                } else {
                    return;
                }
            }
        });
        // Placeholder item, replaced below only when ports exist; with no ports, the placeholder
        // text is what Switch passes to selectPort.
        comboBox.setModel(new DefaultComboBoxModel<String>(new String[]{"无可用串口"}));

        JButton setRange = new JButton("设置量程");
        setRange.setFont(new Font("微软雅黑", Font.PLAIN, 12));
        setRange.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only text that isInteger accepts changes the scale; the new value shows on the
                // next repaint tick.
                if (isInteger(range.getText())) {
                    Support.MAX_VALUE = Integer.parseInt(range.getText());
                    Support.update = "update";
                }
            }
        });

        // ！ controlPanel 第一部分
        // 计数无效数据
        JLabel wrongNumLabel = new JLabel("无效数据:");
        wrongNumLabel.setFont(new Font("微软雅黑", Font.PLAIN, 14));
        controlPanel.add(wrongNumLabel);
        wrongNumText = new JTextField();
        wrongNumText.setToolTipText("计数串口接收到格式不符合的数据");
        wrongNumText.setEditable(false);
        wrongNumText.setText("0");
        controlPanel.add(wrongNumText);
        wrongNumText.setColumns(3);

        // ! controlPanel 第二部分
        JLabel rangeLabel = new JLabel("当前量程:");
        rangeLabel.setFont(new Font("微软雅黑", Font.PLAIN, 14));
        controlPanel.add(rangeLabel);
        range = new JTextField();
        range.setToolTipText("绘图数据最大值，输入完毕后点击“设置量程”即可");
        range.setColumns(5);
        // Starts at the same 200 as Support.MAX_VALUE, but it is read only when setRange is
        // clicked.
        range.setText("200");
        controlPanel.add(range);
        controlPanel.add(setRange);

        // ! controlPanel 第三部分
        // 初始化串口选择下拉菜单
        usart.listPort();
        if (Usart.ports.size() > 0) {
            comboBox.removeAllItems();
            for (int i = 0; i < Usart.ports.size(); i++) {
                comboBox.addItem(Usart.ports.get(i));
            }
        }
        controlPanel.add(comboBox);

        JButton Switch = new JButton("打开串口");
        Switch.setFont(new Font("微软雅黑", Font.PLAIN, 12));
        Switch.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Closing resets the label and flag. Opening requires selectPort to return true
                // before it sends a greeting and starts reading with argument 0; on false, the
                // label and flag stay unchanged.
                if (openUsart) {
                    Switch.setText("打开串口");
                    usart.close();
                    openUsart = false;
                } else {
                    if (usart.selectPort(comboBox.getSelectedItem().toString())) {
                        Switch.setText("关闭串口");
                        openUsart = true;
                        usart.write("Usart Line Connected!\r\n");
                        usart.startRead(0);  // 串口读取线程进行读取
                    } else {
                        System.out.println("123");
                    }
                }
            }
        });
        controlPanel.add(Switch);
        controlPanel.add(pause);
        JButton clear = new JButton("清空");
        clear.setFont(new Font("微软雅黑", Font.PLAIN, 12));
        clear.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Besides both channels, the error count is reset. The placeholder "* * *" becomes
                // "***" in Redraw, fails isInteger, and yields no values.
                Support.clearLine(); // 清空数据
                wrongNum = 0;
                wrongNumText.setText("0");
                dataText.setText("* * *");
            }
        });

        controlPanel.add(clear);

        textSend = new JTextField();
        textSend.setToolTipText("在此输入框输入要发送的数据，然后点击发送按钮");
        controlPanel.add(textSend);
        textSend.setColumns(10);

        JButton Send = new JButton("发送");
        Send.setFont(new Font("微软雅黑", Font.PLAIN, 12));
        Send.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Sends the text exactly as typed, with no line ending added, unlike the greeting,
                // which ends in \r\n.
                if (openUsart) {
                    usart.write(textSend.getText());
                } else {
                    JOptionPane.showMessageDialog(null, "请先开启串口！", "数据未发送：", JOptionPane.WARNING_MESSAGE);
                }
            }
        });
        controlPanel.add(Send);
    }

    public static void main(String[] args) {
        // All of startup runs on the event dispatch thread; check's dialogs and any exit happen
        // before the frame exists.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    // If Nimbus cannot be set, the trace is printed and the default look and feel
                    // stays.
                    UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    CheckInfo.check();
                    UI frame = new UI();
                    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
                    // Centres the frame horizontally at 100 px from the top, replacing the
                    // position given to setBounds.
                    frame.setLocation((dim.width - frame.getWidth()) / 2, 100);
                    frame.setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The regex allows an optional sign and digits only; bitLength < 32 then keeps the value in
     * int range, so parseInt cannot fail. "2147483647" has bitLength 31 and passes, "2147483648"
     * has 32 and fails, and "-2147483648" has 31 and passes.
     */
    public boolean isInteger(String str) {
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]+$");
        // 超出 int 范围的数也不合法
        return pattern.matcher(str).matches() && new BigInteger(str).bitLength() < 32;
    }
}
