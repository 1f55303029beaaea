/*
 * Quit menu handler that disposes the window passed in at construction.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

final class QuitActionListener implements ActionListener {
    private JFrame frame;

    QuitActionListener(main owner, JFrame frame) {
        this.frame = frame;
    }

    public final void actionPerformed(ActionEvent e) {
        frame.dispose();
    }
}
