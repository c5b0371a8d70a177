/*
 * A Swing panel that plots up to two integer channels as scrolling line charts. Data enters
 * through the static addData overloads, which trim each list from the front, append unless paused,
 * and set the update flag to "update". A thread started in the constructor polls that flag every
 * 1000 / MAX_SPEED ms, repaints, and sets it to "updated". paintComponent draws a grid, the red
 * series from values and, when Usart.doubleLine is true, the blue series from values0,
 * right-aligned so the newest point is at the right edge. The static lists are created by the
 * constructor, so a Support must exist before addData or clearLine is called.
 */
package cn.milalia.UsartLine;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

public class Support extends JPanel {

    /**
     * Top of the Y scale; UI's range button overwrites it at runtime.
     */
    public static int MAX_VALUE = 200; //数据最大可选取值
    // 每屏容纳数据点最大数量
    public static final int MAX_COUNT_OF_VALUES = 100;
    /**
     * With 20 the poller sleeps 50 ms, so at most 20 repaints per second.
     */
    public static final int MAX_SPEED = 20; // 屏幕刷新速度
    // 值列表-通道1
    public static List<Integer> values;
    // 值列表-通道2
    public static List<Integer> values0;
    // ！自由变量
    public static boolean pause = false; // 画图暂停标志
    /**
     * Only the exact value "update" makes the poller repaint; any other value is skipped.
     */
    public static String update = "normal"; // 窗口刷新标志

    //静态画图，修改值，更新
    public Support() {
        // Wrapping lets the reader side, the button handlers and the paint code call list methods
        // from different threads.
        values = Collections.synchronizedList(new ArrayList<>());
        values0 = Collections.synchronizedList(new ArrayList<>());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //noinspection InfiniteLoopStatement
                    while (true) {
                        // Setting "updated" after the repaint means several additions within one
                        // 50 ms tick cause a single repaint.
                        if (update.equals("update")) {
                            repaint();
                            update = "updated";
                        }
                        Thread.sleep(1000 / MAX_SPEED);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 添加单通道数据
    public static void addData(int value) {
        // Trimming happens before adding with a strict > test, so the list settles at 101 points:
        // at size 100 nothing is removed and the add makes 101; next call 101 > 100 removes one
        // and adds one.
        if (values.size() > MAX_COUNT_OF_VALUES) {
            values.remove(0);
        }
        // While paused the trim above still runs, so at most one point is dropped, down to 100,
        // and nothing is added.
        if (!pause) {
            values.add(value);
            update = "update";
            // Shows the list without its brackets, e.g. [3, 5] becomes "3, 5", a form the Redraw
            // button can parse back.
            UI.dataText.setText(values.toString().substring(1, values.toString().length() - 1));
        }
        // In single-channel mode any leftover second-channel data is discarded.
        if (!(values0.size()<=0) && !Usart.doubleLine) {
            values0.clear();
            System.out.println("Clear Values0");
        }
    }

    /**
     * Each list is trimmed on its own, then both get one value, so lists that start equal in
     * length stay equal.
     */
    public static void addData(int value, int value0) {
        if (values.size() > MAX_COUNT_OF_VALUES) {
            values.remove(0);
        }
        if (values0.size() > MAX_COUNT_OF_VALUES) {
            values0.remove(0);
        }
        if (!pause) {
            values.add(value);
            values0.add(value0);
            update = "update";
            UI.dataText.setText(values.toString().substring(1, values.toString().length() - 1));
        }
    }

    /**
     * Not affected by pause; the poller repaints an empty grid on its next tick.
     */
    public static void clearLine() {
        System.out.println("clearLine");
        values.clear();
        values0.clear();
        update = "update";
    }

    /**
     * Toggles the flag; UI reads it right after to relabel its button.
     */
    public static void pause() {
        if (pause)
            pause = false;
        else
            pause = true;
        System.out.println("pause:" + pause);
    }

    // 画图核心
    @Override
    protected void paintComponent(Graphics g) {
        // 初始化画布
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        // 开启抗锯齿
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // 获得画笔的宽高
        int w = getWidth();
        int h = getHeight();
        // 每个采样点之间的单位宽度
        float xDelta = w / (float) MAX_COUNT_OF_VALUES;
        // 数据点数量
        int length = values.size();
        int length0 = values0.size();
        // 绘制X轴刻度线
        g.setColor(Color.lightGray);
        for (int i = 1; i < xDelta * w; i++) {
            g.drawLine((int) (i * xDelta), 0, (int) (i * xDelta), h);
        }
        // 绘制Y轴刻度线
        for (int i = 1; i < 11; i++) {
            // Ten horizontal lines at tenths of the height; i = 10 lands on the bottom edge.
            g.drawLine(0, i * h / 10, w, i * h / 10);
        }
        // 设置画笔颜色
        g.setColor(Color.RED);
        // 绘制采样点
        for (int i = 0; i < length - 1; i++) {
            // 计算采样点X坐标
            g2d.drawLine((int) (xDelta * (MAX_COUNT_OF_VALUES - length + i)),
                    h - normalizeValueForYAxis(values.get(i), h),
                    (int) (xDelta * (MAX_COUNT_OF_VALUES - length + i + 1)),
                    h - normalizeValueForYAxis(values.get(i + 1), h));
        }

        // Both series map point i to x = xDelta * (MAX_COUNT_OF_VALUES - length + i). With w =
        // 1000 and 100 slots, xDelta = 10; for 40 points the first is at x = 600 and the last at
        // 990, and with 101 points the first sits at x = -10, just left of the panel. Y is h minus
        // the scaled value, so larger values are drawn higher.
        if (Usart.doubleLine) {
            g.setColor(Color.BLUE);
            for (int i = 0; i < length0 - 1; i++) {
                g2d.drawLine((int) (xDelta * (MAX_COUNT_OF_VALUES - length0 + i)),
                        h - normalizeValueForYAxis(values0.get(i), h),
                        (int) (xDelta * (MAX_COUNT_OF_VALUES - length0 + i + 1)),
                        h - normalizeValueForYAxis(values0.get(i + 1), h));
            }
        }
    }

    // MAX_VALUE值 => 面板高度像素
    private int normalizeValueForYAxis(int value, int height) {
        // Example: height 200, MAX_VALUE 200, value 50 gives 50 px, drawn at y = 150. Values above
        // MAX_VALUE or below zero fall outside the panel.
        return (int) (((double) height / MAX_VALUE) * value);
    }
}
