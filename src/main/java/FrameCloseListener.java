/*
 * Closing the main window disposes it and then ends the whole process with exit status 0.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

final class FrameCloseListener extends WindowAdapter {
    private JFrame frame;

    FrameCloseListener(JFrame frame) {
        this.frame = frame;
    }

    public final void windowClosing(WindowEvent e) {
        frame.dispose();
        System.exit(0);
    }
}
