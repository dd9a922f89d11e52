/*
 * Builds the tracer's run-control strip: a debug check box per CPU, four step buttons and a run
 * button, all sending their action commands to one listener. Its state is read back from the two
 * consoles. setRunning relabels the run button and enables or disables the step buttons from the
 * CPUs' debug flags and positions. syncCpuBoxes copies the debug flags into the boxes. A null
 * second console gives a one-CPU layout, and the methods that touch the second CPU check for it.
 */
package app.ui;

import hal8999.core.EmulatorConsole;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.Border;

final class ControlPanel extends JPanel {
    //================================================================================
    // Private Constants
    //================================================================================

    private static final String[] stepLabels = new String[] {
            "\u25ba\u220e",
            "\u25ba\u25ba\u25af",
            "\u25ba\u25ba.\u25af",
            "\u25ba\u25ba..\u25af",
    };
    /**
     * These are in the same order as stepLabels, so index i of one goes with index i of the other.
     */
    private static final String[] stepCommands = new String[] {
            "Debug.step=0",
            "Debug.step=1",
            "Debug.step=2",
            "Debug.step=3",
    };
    /**
     * Chosen by getId, so that index must be 0 or 1.
     */
    private static final String[] cpuLabels = new String[] {
            "CPU #1",
            "CPU #2",
    };

    //================================================================================
    // Private Fields
    //================================================================================
    private JCheckBox       cpu1Box,    cpu2Box;
    private JButton[]       stepButtons;
    private JButton         runButton;
    /**
     * Records which of step buttons 1 to 3 had focus when they were last disabled, or -1, so that
     * focus can be given back when they are enabled again.
     */
    private int             focusIndex      = -1;
    private EmulatorConsole cpu1, cpu2;

    //================================================================================
    // コンストラクタ
    //================================================================================

    ControlPanel(ActionListener listener, EmulatorConsole cpu1, EmulatorConsole cpu2) {

        // The step buttons start enabled if any present CPU is in debug mode with a position above
        // -2.
        boolean stepEnabled = (cpu1.isDebug() && cpu1.getPosition() > -2) || (cpu2 != null && cpu2.isDebug() && cpu2.getPosition() > -2);
        this.cpu1 = cpu1;
        this.cpu2 = cpu2;

        // グリッドバッグレイアウトの設定
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();

        // cpuEnableBoxes を生成
        Border border = BorderFactory.createEmptyBorder(1, 2, 1, 2);
        cpu1Box = new JCheckBox(cpuLabels[cpu1.getId()], cpu1.isDebug());
        cpu1Box.setBorder(border);
        cpu1Box.setActionCommand("Debug:0");
        cpu1Box.addActionListener(listener);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        // With one CPU its box spans both rows, and with two the boxes sit one above the other in
        // column 0.
        if (cpu2 == null) {
            constraints.gridheight = 2;
            add(cpu1Box, constraints);
        } else {
            constraints.gridheight = 1;
            add(cpu1Box, constraints);
            constraints.gridx        = 0;
            constraints.gridy        = 1;
            cpu2Box = new JCheckBox(cpuLabels[cpu2.getId()], cpu2.isDebug());
            cpu2Box.setBorder(border);
            cpu2Box.setActionCommand("Debug:1");
            cpu2Box.addActionListener(listener);
            add(cpu2Box, constraints);
        }

        // stepボタン用フォントの生成
        Font font = new Font("SansSerif", Font.PLAIN, 15);

        // stepボタン生成
        stepButtons = new JButton[stepLabels.length];
        // gridx still holds 0, and each button adds gridwidth 1 before it is placed. The four step
        // buttons take columns 1 to 4 and the run button column 5, each two rows high.
        constraints.gridy = 0;
        constraints.gridheight = 2;
        for (int i=0; i < stepButtons.length; i++) {
            stepButtons[i] = new JButton(stepLabels[i]);
            stepButtons[i].setPreferredSize(new Dimension(64, 32));
            stepButtons[i].setFont(font);
            stepButtons[i].setEnabled(stepEnabled);
            stepButtons[i].setActionCommand(stepCommands[i]);
            stepButtons[i].addActionListener(listener);
            constraints.gridx += constraints.gridwidth;
            add(stepButtons[i], constraints);
        }

        // runボタン生成
        runButton = new JButton("Run");
        runButton.setPreferredSize(new Dimension(64, 32));
        Font runFont = runButton.getFont();
        runButton.setFont(new Font(runFont.getFontName(), runFont.getStyle() | Font.BOLD, runFont.getSize()));
        runButton.setForeground(Color.red);
        // The command stays "Pause" whatever text setRunning later shows.
        runButton.setActionCommand("Pause");
        runButton.addActionListener(listener);
        constraints.gridx += constraints.gridwidth;
        add(runButton, constraints);

        // パネルの枠線設定
        setBorder(BorderFactory.createEtchedBorder());
    }

    //================================================================================
    // 通知＆問い合わせ Interface (TracerWindow)
    //================================================================================

    // 実行制御
    final void setRunning(boolean active) {
        boolean debug1  = cpu1.isDebug();
        boolean debug2  = cpu2 != null && cpu2.isDebug();
        // allRunning is true only when every present CPU reports a negative position.
        boolean allRunning = cpu1.getPosition() < 0 && (cpu2 == null || cpu2.getPosition() < 0);
        boolean debugging = debug1 || debug2;
        // Active with some CPU debugging shows Break, active without debugging shows Pause, and
        // otherwise the button shows Run.
        runButton.setText(active ? ((debugging == true) ? "Break" : "Pause") : "Run");
        // The first step button follows the debug state. The others follow allRunning.
        stepButtons[0].setEnabled(debugging);
        // A disabled button loses its focus, so the focused one is recorded first. For example, if
        // button 2 has focus when all CPUs run, focusIndex becomes 2, and on the next stop button
        // 2 grabs focus again.
        if (allRunning == true) {
            focusIndex = -1;
            for (int i=1; i < stepButtons.length; i++) {
                if (stepButtons[i].hasFocus() == true) {
                    focusIndex = i;
                }
                stepButtons[i].setEnabled(false);
            }
        } else {
            for (int i=1; i < stepButtons.length; i++) {
                stepButtons[i].setEnabled(true);
            }
            // focusIndex is not cleared here, so each later stop regrabs the same button until a
            // run state finds none of them focused.
            if (focusIndex >= 0) {
                stepButtons[focusIndex].grabFocus();
            }
        }
        cpu1Box.setSelected(debug1);
        if (cpu2Box == null) return;
        cpu2Box.setSelected(debug2);
    }

    // 停止中の CPU #1 のレジスタ
    final String getRegisters() {
        // Returns the first CPU's title text, which TracerWindow appends to "Tracer - " while
        // stopped.
        return cpu1.getTitle();
    }

    // CPU有効無効表示
    final void syncCpuBoxes() {
        cpu1Box.setSelected(cpu1.isDebug());
        if (cpu2Box == null) return;
        cpu2Box.setSelected(cpu2.isDebug());
    }
}
