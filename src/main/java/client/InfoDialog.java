/*
 * Shows a non-modal dialog owned by Aeon.window, with a message and icon above either an Ok button
 * or a progress bar. The dialog is built, packed, centred and made visible entirely within the
 * constructor. The Ok button either closes the dialog or calls Aeon.shutdown(true), as chosen at
 * construction.
 */
package client;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

final class InfoDialog extends JDialog implements ActionListener {
    private boolean exitOnClose;

    public InfoDialog(String title, String message, boolean exit) {
        this(null, Aeon.loadIcon("/icon.png"), title, message, false, false, exit, false, false);
    }

    /**
     * Progress variant: it has no Ok button, so this class gives it no way to close itself.
     */
    public InfoDialog(JProgressBar bar) {
        this(bar, Aeon.loadIcon("/icon.png"), "Patch", "Synching data.", false, false, false, false, false);
    }

    private InfoDialog(JProgressBar bar, ImageIcon icon, String title, String msg, boolean modal, boolean rs,
                       boolean exit, boolean noDecor, boolean fullScreen) {
        super(Aeon.window, title, false);
        exitOnClose = exit;
        getContentPane().setLayout(new GridBagLayout());
        setResizable(false);
        GridBagConstraints c = new GridBagConstraints();
        // REMAINDER makes each added component take the rest of its row, so the message and the
        // bar or button stack vertically.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(25, 25, 25, 25);
        c.weightx = 1;
        c.weighty = 1;
        setGridCell(c, 1, 1);
        JLabel label = null;
        if (msg != null) {
            label = new JLabel(msg);
            add(label, c);
            if (icon != null) {
                label.setVerticalTextPosition(SwingConstants.TOP);
                label.setHorizontalTextPosition(SwingConstants.RIGHT);
                label.setIconTextGap(20);
                label.setIcon(icon);
                // The bar moves to the second row only when both a message and an icon exist;
                // otherwise it shares the first cell and its wide insets.
                if (bar != null) {
                    setGridCell(c, 1, 2);
                    c.insets = new Insets(0, 5, 5, 5);
                }
            }
        }
        if (bar != null) {
            add(bar, c);
        } else {
            c.insets = new Insets(0, 5, 5, 5);
            c.gridwidth = 1;
            JButton ok = new JButton("Ok");
            ok.addActionListener(this);
            setGridCell(c, 1, 2);
            add(ok, c);
        }
        validate();
        pack();
        // centre on the main window, or on the screen when there is none
        Frame frame = (Aeon.vrMode ? null : Aeon.window);
        final Point center;
        if (frame != null) {
            Point fp = frame.getLocationOnScreen();
            Rectangle fb = frame.getBounds();
            // For a frame at x=100 and width 800 with a 300-wide dialog, 200 - 100 + 400 - 150 =
            // 350, which centres the dialog horizontally because location and bounds coincide for
            // a top-level frame.
            center = new Point((fp.x << 1) - fb.x + fb.width / 2 - getWidth() / 2,
                    (fp.y << 1) - fb.y + fb.height / 2 - getHeight() / 2);
        } else {
            center = new Point(Aeon.screenWidth / 2 - getWidth() / 2, Aeon.screenHeight / 2 - getHeight() / 2);
        }
        Point p = center;
        // The fallback applies only when both coordinates are negative; one negative coordinate is
        // kept as computed.
        if (center.x < 0 && center.y < 0) p = new Point(100, 100);
        setVisible(true);
        setLocation(p);
        requestFocus();
    }

    private static void setGridCell(GridBagConstraints c, int x, int y) {
        c.gridx = x;
        c.gridy = y;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (exitOnClose) {
            Aeon.shutdown(true);
        } else {
            dispose();
        }
    }
}
