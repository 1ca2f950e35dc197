/*
 * Shows the progress of a flash-programming run as a column of small lamp panels, a progress bar
 * and three hex sum labels, and forwards button clicks to a FlashProgrammer. Whatever drives the
 * run calls updateStatus with an int array: element 0 picks which lamp turns green, and elements 1
 * to 3 fill the file, RAM and flash sum labels. updateProgress moves the bar, which is only
 * visible in the sending-data state. setDataSource must be called before any button is clicked,
 * because all six click handlers call the stored FlashProgrammer directly. The "Start programming"
 * button runs the whole sequence, and the manual buttons run one step each.
 */
package brabeNor;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

/**
 * A plain JPanel subclass, so the whole programmer view can be dropped into any Swing container;
 * it builds all its own widgets in the constructor.
 */
public class FlashProgrammerDisplayer extends javax.swing.JPanel {
    /**
     * State codes compared with status[0] in updateStatus. Each value from 0 to 5 lights exactly
     * one lamp panel, and any other value greys them all.
     */
    private static final int IDLE = 0;
    private static final int SWITCHING_TO_PROGRAMMING_MODE = 1;
    private static final int SENDING_DATA = 2;
    private static final int REPROGRAMMING = 3;
    private static final int CHECKING_CONTROL_SUMS = 4;
    private static final int BOOTING = 5;


    /**
     * Set only by setDataSource and read by every button handler without a null check, so it must
     * be assigned before the user can press anything.
     */
    private FlashProgrammer flashProgrammer;
    
    /**
     * initComponents must run first, because it creates JProgressBar_sendingData, which the next
     * lines configure.
     */
    public FlashProgrammerDisplayer() {
        this.initComponents();

        // A 0 to 100 range makes updateProgress take a percentage. With setStringPainted(true) in
        // initComponents, a value of 37 fills about a third of the bar and shows the text "37%".
        JProgressBar_sendingData.setMaximum(100);
        JProgressBar_sendingData.setMinimum(0);
        JProgressBar_sendingData.setValue(0);
    }

    /**
     * Package-private entry point for progress reports. It logs each value to standard output and
     * moves the bar. Because updateStatus hides the bar in every state except SENDING_DATA,
     * progress set in another state is stored but only seen once the bar is shown again.
     */
    void updateProgress(int progress) {
        System.out.println("Progress: " + progress);
        JProgressBar_sendingData.setValue(progress);
    }

    /**
     * Repaints the whole status block from one array, which must have at least four elements:
     * [state code, file sum, RAM sum, flash sum]. The lamp colours are set before the labels, so a
     * shorter array throws ArrayIndexOutOfBoundsException only after the lamps have already
     * changed. For example, {2, 0x1A2B, 0, 255} lights "Sending data", shows the bar, and writes
     * 0x1A2B, 0x0 and 0xFF.
     */
    void updateStatus(int[] status) {

        // Highlight the panel of the current state; the progress bar is only shown while sending data.
        switch (status[0]) {
            // Every case sets all six lamps, not just the new one. That clears the previous
            // state's green without tracking which lamp was lit before.
            case FlashProgrammerDisplayer.IDLE:
                PANEL_idle.setBackground(java.awt.Color.GREEN);
                PANEL_booting.setBackground(java.awt.Color.GRAY);
                PANEL_checkingSums.setBackground(java.awt.Color.GRAY);
                PANEL_erasingAndProgramming.setBackground(java.awt.Color.GRAY);
                PANEL_sendingData.setBackground(java.awt.Color.GRAY);
                PANEL_switchingToProgrammingMode.setBackground(java.awt.Color.GRAY);
                JProgressBar_sendingData.setVisible(false);
                break;
            case FlashProgrammerDisplayer.SWITCHING_TO_PROGRAMMING_MODE:
                PANEL_idle.setBackground(java.awt.Color.GRAY);
                PANEL_booting.setBackground(java.awt.Color.GRAY);
                PANEL_checkingSums.setBackground(java.awt.Color.GRAY);
                PANEL_erasingAndProgramming.setBackground(java.awt.Color.GRAY);
                PANEL_sendingData.setBackground(java.awt.Color.GRAY);
                PANEL_switchingToProgrammingMode.setBackground(java.awt.Color.GREEN);
                JProgressBar_sendingData.setVisible(false);
                break;
            // The only case that makes the progress bar visible.
            case FlashProgrammerDisplayer.SENDING_DATA:
                PANEL_idle.setBackground(java.awt.Color.GRAY);
                PANEL_booting.setBackground(java.awt.Color.GRAY);
                PANEL_checkingSums.setBackground(java.awt.Color.GRAY);
                PANEL_erasingAndProgramming.setBackground(java.awt.Color.GRAY);
                PANEL_sendingData.setBackground(java.awt.Color.GREEN);
                PANEL_switchingToProgrammingMode.setBackground(java.awt.Color.GRAY);
                JProgressBar_sendingData.setVisible(true);
                break;
            case FlashProgrammerDisplayer.REPROGRAMMING:
                PANEL_idle.setBackground(java.awt.Color.GRAY);
                PANEL_booting.setBackground(java.awt.Color.GRAY);
                PANEL_checkingSums.setBackground(java.awt.Color.GRAY);
                PANEL_erasingAndProgramming.setBackground(java.awt.Color.GREEN);
                PANEL_sendingData.setBackground(java.awt.Color.GRAY);
                PANEL_switchingToProgrammingMode.setBackground(java.awt.Color.GRAY);
                JProgressBar_sendingData.setVisible(false);
                break;
            case FlashProgrammerDisplayer.CHECKING_CONTROL_SUMS:
                PANEL_idle.setBackground(java.awt.Color.GRAY);
                PANEL_booting.setBackground(java.awt.Color.GRAY);
                PANEL_checkingSums.setBackground(java.awt.Color.GREEN);
                PANEL_erasingAndProgramming.setBackground(java.awt.Color.GRAY);
                PANEL_sendingData.setBackground(java.awt.Color.GRAY);
                PANEL_switchingToProgrammingMode.setBackground(java.awt.Color.GRAY);
                JProgressBar_sendingData.setVisible(false);
                break;
            case FlashProgrammerDisplayer.BOOTING:
                PANEL_idle.setBackground(java.awt.Color.GRAY);
                PANEL_booting.setBackground(java.awt.Color.GREEN);
                PANEL_checkingSums.setBackground(java.awt.Color.GRAY);
                PANEL_erasingAndProgramming.setBackground(java.awt.Color.GRAY);
                PANEL_sendingData.setBackground(java.awt.Color.GRAY);
                PANEL_switchingToProgrammingMode.setBackground(java.awt.Color.GRAY);
                JProgressBar_sendingData.setVisible(false);
                break;
            // An unknown code greys every lamp and hides the bar, but execution still falls
            // through to the sum labels below, so those are updated anyway.
            default:
                PANEL_idle.setBackground(java.awt.Color.GRAY);
                PANEL_booting.setBackground(java.awt.Color.GRAY);
                PANEL_checkingSums.setBackground(java.awt.Color.GRAY);
                PANEL_erasingAndProgramming.setBackground(java.awt.Color.GRAY);
                PANEL_sendingData.setBackground(java.awt.Color.GRAY);
                PANEL_switchingToProgrammingMode.setBackground(java.awt.Color.GRAY);
                JProgressBar_sendingData.setVisible(false);
                break;
        }
        // Integer.toHexString gives unpadded, unsigned two's-complement digits. For example, 10
        // shows as 0xA, and -1 shows as 0xFFFFFFFF. These three labels start as "0x00" until the
        // first update.
        JLABEL_fileSum.setText("0x" + Integer.toHexString(status[1]).toUpperCase());
        JLABEL_ramSum.setText("0x" + Integer.toHexString(status[2]).toUpperCase());
        JLABEL_flashSum.setText("0x" + Integer.toHexString(status[3]).toUpperCase());
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents

        // All widgets are created before any layout group refers to them. The tree is an outer
        // "Flash programmer" panel (jPanel20) holding the file-name row, the "Automatic" panel
        // (jPanel2) with the lamp rows, and the "Manual" panel (jPanel1) with five step buttons.
        jPanel20 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        PANEL_erasingAndProgramming = new javax.swing.JPanel();
        jLabel52 = new javax.swing.JLabel();
        PANEL_switchingToProgrammingMode = new javax.swing.JPanel();
        jLabel51 = new javax.swing.JLabel();
        PANEL_idle = new javax.swing.JPanel();
        jLabel58 = new javax.swing.JLabel();
        JBUTTON_reprogram = new javax.swing.JButton();
        PANEL_sendingData = new javax.swing.JPanel();
        jLabel50 = new javax.swing.JLabel();
        JProgressBar_sendingData = new javax.swing.JProgressBar();
        PANEL_checkingSums = new javax.swing.JPanel();
        jLabel53 = new javax.swing.JLabel();
        jLabel54 = new javax.swing.JLabel();
        JLABEL_fileSum = new javax.swing.JLabel();
        JLABEL_ramSum = new javax.swing.JLabel();
        jLabel55 = new javax.swing.JLabel();
        jLabel56 = new javax.swing.JLabel();
        JLABEL_flashSum = new javax.swing.JLabel();
        PANEL_booting = new javax.swing.JPanel();
        jLabel57 = new javax.swing.JLabel();
        jLabel49 = new javax.swing.JLabel();
        JTextField_fileName = new javax.swing.JTextField();
        jPanel1 = new javax.swing.JPanel();
        JBUTTON_switchToProgrammingMode = new javax.swing.JButton();
        JBUTTON_sendData = new javax.swing.JButton();
        JBUTTON_earseAndReprogram = new javax.swing.JButton();
        JBUTTON_switchToMainProgram = new javax.swing.JButton();
        JBUTTON_checkControlSums = new javax.swing.JButton();

        // The style value 1 in the Font constructor is Font.BOLD, so both titled borders use bold
        // text.
        jPanel20.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Flash programmer", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 12)));
        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Automatic", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 11)));
        PANEL_erasingAndProgramming.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));

        // Each lamp panel has no children. Its layout is only a stretchable gap with a preferred
        // size of 11 by 8, so it shows as a small sunken square whose only content is the
        // background colour set by updateStatus.
        GroupLayout PANEL_erasingAndProgrammingLayout = new GroupLayout(PANEL_erasingAndProgramming);
        PANEL_erasingAndProgramming.setLayout(PANEL_erasingAndProgrammingLayout);
        PANEL_erasingAndProgrammingLayout.setHorizontalGroup(
            PANEL_erasingAndProgrammingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 11, Short.MAX_VALUE)
        );
        PANEL_erasingAndProgrammingLayout.setVerticalGroup(
            PANEL_erasingAndProgrammingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 8, Short.MAX_VALUE)
        );

        jLabel52.setText("Erasing and programming");

        PANEL_switchingToProgrammingMode.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));

        GroupLayout PANEL_switchingToProgrammingModeLayout = new GroupLayout(PANEL_switchingToProgrammingMode);
        PANEL_switchingToProgrammingMode.setLayout(PANEL_switchingToProgrammingModeLayout);
        PANEL_switchingToProgrammingModeLayout.setHorizontalGroup(
            PANEL_switchingToProgrammingModeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 11, Short.MAX_VALUE)
        );
        PANEL_switchingToProgrammingModeLayout.setVerticalGroup(
            PANEL_switchingToProgrammingModeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 8, Short.MAX_VALUE)
        );

        jLabel51.setText("Switching to programming mode");

        PANEL_idle.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));

        GroupLayout PANEL_idleLayout = new GroupLayout(PANEL_idle);
        PANEL_idle.setLayout(PANEL_idleLayout);
        PANEL_idleLayout.setHorizontalGroup(
            PANEL_idleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 11, Short.MAX_VALUE)
        );
        PANEL_idleLayout.setVerticalGroup(
            PANEL_idleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 8, Short.MAX_VALUE)
        );

        jLabel58.setText("Idle");

        JBUTTON_reprogram.setText("Start programming");
        // Each button listener only delegates to a named handler method further down, which is
        // where the FlashProgrammer call is made.
        JBUTTON_reprogram.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JBUTTON_reprogramActionPerformed(evt);
            }
        });

        PANEL_sendingData.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));

        GroupLayout PANEL_sendingDataLayout = new GroupLayout(PANEL_sendingData);
        PANEL_sendingData.setLayout(PANEL_sendingDataLayout);
        PANEL_sendingDataLayout.setHorizontalGroup(
            PANEL_sendingDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 11, Short.MAX_VALUE)
        );
        PANEL_sendingDataLayout.setVerticalGroup(
            PANEL_sendingDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 8, Short.MAX_VALUE)
        );

        jLabel50.setText("Sending data");

        // The bar is filled in a dark purple, and the painted string shows the percentage on top
        // of it.
        JProgressBar_sendingData.setForeground(new java.awt.Color(102, 0, 102));
        JProgressBar_sendingData.setStringPainted(true);

        PANEL_checkingSums.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));

        GroupLayout PANEL_checkingSumsLayout = new GroupLayout(PANEL_checkingSums);
        PANEL_checkingSums.setLayout(PANEL_checkingSumsLayout);
        PANEL_checkingSumsLayout.setHorizontalGroup(
            PANEL_checkingSumsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 11, Short.MAX_VALUE)
        );
        PANEL_checkingSumsLayout.setVerticalGroup(
            PANEL_checkingSumsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 8, Short.MAX_VALUE)
        );

        jLabel53.setText("Checking control sums");

        // The File, RAM and FLASH captions are centred so that they line up over the fixed-width
        // value labels below them.
        jLabel54.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel54.setText("File");
        jLabel54.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);

        JLABEL_fileSum.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Sunken, centred boxes that stay "0x00" until updateStatus or the check-sums button
        // writes a value into them.
        JLABEL_fileSum.setText("0x00");
        JLABEL_fileSum.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        JLABEL_fileSum.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);

        JLABEL_ramSum.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        JLABEL_ramSum.setText("0x00");
        JLABEL_ramSum.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        JLABEL_ramSum.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);

        jLabel55.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel55.setText("RAM");
        jLabel55.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);

        jLabel56.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel56.setText("FLASH");
        jLabel56.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);

        JLABEL_flashSum.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        JLABEL_flashSum.setText("0x00");
        JLABEL_flashSum.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        JLABEL_flashSum.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);

        PANEL_booting.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));

        GroupLayout PANEL_bootingLayout = new GroupLayout(PANEL_booting);
        PANEL_booting.setLayout(PANEL_bootingLayout);
        PANEL_bootingLayout.setHorizontalGroup(
            PANEL_bootingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 11, Short.MAX_VALUE)
        );
        PANEL_bootingLayout.setVerticalGroup(
            PANEL_bootingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 8, Short.MAX_VALUE)
        );

        jLabel57.setText("Booting programmed code");

        // Horizontally, each row puts its lamp to the left of its caption. The idle row also holds
        // the start button. The sending-data row lets the bar stretch from 361 pixels upward. In
        // the sums row, the File, RAM and FLASH columns have fixed value widths of 72, 73 and 76.
        // The booting row sits in its own branch with a stretchable 333-pixel trailing gap.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(PANEL_erasingAndProgramming, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabel52))
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(PANEL_switchingToProgrammingMode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabel51))
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(PANEL_idle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabel58)
                                .addGap(18, 18, 18)
                                .addComponent(JBUTTON_reprogram))
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(PANEL_sendingData, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jLabel50)
                                .addGap(18, 18, 18)
                                .addComponent(JProgressBar_sendingData, GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE))
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(PANEL_checkingSums, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabel53)
                                .addGap(18, 18, 18)
                                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                    .addComponent(jLabel54, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(JLABEL_fileSum, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE))
                                .addGap(38, 38, 38)
                                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(JLABEL_ramSum, GroupLayout.PREFERRED_SIZE, 73, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabel55, GroupLayout.PREFERRED_SIZE, 65, GroupLayout.PREFERRED_SIZE))
                                .addGap(23, 23, 23)
                                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                    .addComponent(jLabel56, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(JLABEL_flashSum, GroupLayout.PREFERRED_SIZE, 76, GroupLayout.PREFERRED_SIZE))))
                        .addContainerGap())
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(PANEL_booting, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel57)
                        .addContainerGap(333, Short.MAX_VALUE))))
        );
        // Vertically, this fixes the on-screen order from top to bottom: idle with the start
        // button, switching, sending data with a 15-pixel-high bar, erasing, checking sums, then
        // booting. The sums block is placed in parallel with the erasing and checking rows and
        // aligned on their trailing edge, so its value labels end level with the checking-sums
        // row.
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(PANEL_idle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel58)
                        .addComponent(JBUTTON_reprogram)))
                .addGap(29, 29, 29)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(PANEL_switchingToProgrammingMode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel51))
                .addGap(27, 27, 27)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel50)
                        .addComponent(JProgressBar_sendingData, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
                    .addComponent(PANEL_sendingData, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(30, 30, 30)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(PANEL_erasingAndProgramming, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel52, GroupLayout.Alignment.TRAILING))
                        .addGap(32, 32, 32)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabel53)
                            .addComponent(PANEL_checkingSums, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabel54)
                            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabel56)
                                .addComponent(jLabel55)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(JLABEL_fileSum)
                            .addComponent(JLABEL_flashSum)
                            .addComponent(JLABEL_ramSum))))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 31, Short.MAX_VALUE)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(PANEL_booting, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel57))
                .addContainerGap())
        );

        // The text field next to this caption is read, with surrounding whitespace trimmed, by
        // both the "Start programming" and "Send data" handlers.
        jLabel49.setText("Motorola S-hex file name:");

        // The manual panel lets each programming step be triggered alone, outside the automatic
        // sequence.
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Manual", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 11)));
        JBUTTON_switchToProgrammingMode.setText("Switch to programming mode");
        JBUTTON_switchToProgrammingMode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JBUTTON_switchToProgrammingModeActionPerformed(evt);
            }
        });

        JBUTTON_sendData.setText("Send data");
        JBUTTON_sendData.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JBUTTON_sendDataActionPerformed(evt);
            }
        });

        JBUTTON_earseAndReprogram.setText("Erase and reprogram");
        JBUTTON_earseAndReprogram.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JBUTTON_earseAndReprogramActionPerformed(evt);
            }
        });

        JBUTTON_switchToMainProgram.setText("Switch to main program");
        JBUTTON_switchToMainProgram.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JBUTTON_switchToMainProgramActionPerformed(evt);
            }
        });

        JBUTTON_checkControlSums.setText("Check control sums");
        JBUTTON_checkControlSums.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JBUTTON_checkControlSumsActionPerformed(evt);
            }
        });

        // Two columns. The left column holds "Switch to programming mode" above "Check control
        // sums", both at least 249 pixels wide. The right column holds "Send data" with "Erase and
        // reprogram" above "Switch to main program".
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(JBUTTON_switchToProgrammingMode, GroupLayout.DEFAULT_SIZE, 249, Short.MAX_VALUE)
                    .addComponent(JBUTTON_checkControlSums, GroupLayout.DEFAULT_SIZE, 249, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(JBUTTON_sendData)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(JBUTTON_earseAndReprogram, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(JBUTTON_switchToMainProgram, GroupLayout.DEFAULT_SIZE, 224, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The top row lines up three buttons on their text baseline, and the bottom row holds the
        // other two, separated by an unrelated-size gap.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(JBUTTON_switchToProgrammingMode)
                    .addComponent(JBUTTON_sendData)
                    .addComponent(JBUTTON_earseAndReprogram))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(JBUTTON_switchToMainProgram)
                    .addComponent(JBUTTON_checkControlSums))
                .addContainerGap(12, Short.MAX_VALUE))
        );

        // The outer panel stacks the file-name row, the automatic panel and the manual panel. A
        // flexible top gap lets extra height collect above the file-name row rather than between
        // the sections.
        GroupLayout jPanel20Layout = new GroupLayout(jPanel20);
        jPanel20.setLayout(jPanel20Layout);
        jPanel20Layout.setHorizontalGroup(
            jPanel20Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel20Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel49)
                .addGap(17, 17, 17)
                .addComponent(JTextField_fileName, GroupLayout.DEFAULT_SIZE, 341, Short.MAX_VALUE)
                .addContainerGap())
            .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanel20Layout.setVerticalGroup(
            jPanel20Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel20Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel20Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(JTextField_fileName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel49))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // The whole view is held at a preferred width of 512 pixels, with any extra width and
        // height left as trailing gaps.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel20, GroupLayout.PREFERRED_SIZE, 512, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(20, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel20, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(36, Short.MAX_VALUE))
        );
    }//GEN-END:initComponents


    /**
     * Stores the programmer that all button handlers call. Calling it again replaces the target
     * for later clicks. It does not wire any callback back to updateStatus or updateProgress.
     */
    public void setDataSource(FlashProgrammer flashProgrammer) {
        this.flashProgrammer = flashProgrammer;
    }

    /**
     * The file name is handed over before start is called, so the run it begins sees the current
     * text field contents.
     */
    private void JBUTTON_reprogramActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_JBUTTON_reprogramActionPerformed
        flashProgrammer.setFileName(JTextField_fileName.getText().trim());
        flashProgrammer.start();
    }//GEN-LAST:event_JBUTTON_reprogramActionPerformed

    /**
     * Triggers one step only. None of the manual handlers touch the lamps, which change only when
     * updateStatus is called.
     */
    private void JBUTTON_switchToProgrammingModeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_JBUTTON_switchToProgrammingModeActionPerformed
        flashProgrammer.switchToProgrammingMode();
    }//GEN-LAST:event_JBUTTON_switchToProgrammingModeActionPerformed

    /**
     * Unlike the automatic button, this passes the trimmed file name as an argument instead of
     * storing it through setFileName.
     */
    private void JBUTTON_sendDataActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_JBUTTON_sendDataActionPerformed
        flashProgrammer.sendData(JTextField_fileName.getText().trim());
    }//GEN-LAST:event_JBUTTON_sendDataActionPerformed

    /**
     * Single manual step, with no check here of which state the device is in.
     */
    private void JBUTTON_earseAndReprogramActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_JBUTTON_earseAndReprogramActionPerformed
        flashProgrammer.eraseAndReprogram();
    }//GEN-LAST:event_JBUTTON_earseAndReprogramActionPerformed

    /**
     * Single manual step. The lamp display is not changed here.
     */
    private void JBUTTON_switchToMainProgramActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_JBUTTON_switchToMainProgramActionPerformed
        flashProgrammer.switchToMainProgram();
    }//GEN-LAST:event_JBUTTON_switchToMainProgramActionPerformed

    /**
     * Gives requestControlSums a two-element array to fill: index 0 is the RAM sum and index 1 the
     * flash sum. The file sum label is left unchanged. The text here is not uppercased, so 171
     * shows as 0xab.
     */
    private void JBUTTON_checkControlSumsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_JBUTTON_checkControlSumsActionPerformed
        int[] sums = new int[2];

        // The array starts zero-filled, so an entry the call leaves untouched is shown as 0x0.
        flashProgrammer.requestControlSums(sums);

        JLABEL_ramSum.setText("0x" + Integer.toHexString(sums[0]));
        JLABEL_flashSum.setText("0x" + Integer.toHexString(sums[1]));
    }//GEN-LAST:event_JBUTTON_checkControlSumsActionPerformed

    //GEN-BEGIN:variables
    public javax.swing.JButton JBUTTON_checkControlSums;
    /**
     * The widget fields are public, so code outside this class can reach and change any of them
     * directly.
     */
    public javax.swing.JButton JBUTTON_earseAndReprogram;
    public javax.swing.JButton JBUTTON_reprogram;
    public javax.swing.JButton JBUTTON_sendData;
    public javax.swing.JButton JBUTTON_switchToMainProgram;
    public javax.swing.JButton JBUTTON_switchToProgrammingMode;
    /**
     * The three sum labels, written by updateStatus and by the check-sums handler.
     */
    public javax.swing.JLabel JLABEL_fileSum;
    public javax.swing.JLabel JLABEL_flashSum;
    public javax.swing.JLabel JLABEL_ramSum;
    /**
     * Range and value are set in the constructor and updateProgress, and visibility is switched by
     * updateStatus.
     */
    public javax.swing.JProgressBar JProgressBar_sendingData;
    public javax.swing.JTextField JTextField_fileName;
    /**
     * The six lamp panels, recoloured green or gray by updateStatus.
     */
    public javax.swing.JPanel PANEL_booting;
    public javax.swing.JPanel PANEL_checkingSums;
    public javax.swing.JPanel PANEL_erasingAndProgramming;
    public javax.swing.JPanel PANEL_idle;
    public javax.swing.JPanel PANEL_sendingData;
    public javax.swing.JPanel PANEL_switchingToProgrammingMode;
    /**
     * Static captions that no method in this class changes after initComponents.
     */
    public javax.swing.JLabel jLabel49;
    public javax.swing.JLabel jLabel50;
    public javax.swing.JLabel jLabel51;
    public javax.swing.JLabel jLabel52;
    public javax.swing.JLabel jLabel53;
    public javax.swing.JLabel jLabel54;
    public javax.swing.JLabel jLabel55;
    public javax.swing.JLabel jLabel56;
    public javax.swing.JLabel jLabel57;
    public javax.swing.JLabel jLabel58;
    /**
     * The manual, automatic and outer container panels, in that order.
     */
    public javax.swing.JPanel jPanel1;
    public javax.swing.JPanel jPanel2;
    public javax.swing.JPanel jPanel20;
    //GEN-END:variables

}
