/*
 * Closing the playback dialog clears main's playing flag, which stops the replay before its next
 * note, and then disposes the dialog.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

final class PlaybackCloseListener extends WindowAdapter {
    private JDialog dialog;
    private main owner;

    PlaybackCloseListener(main owner, JDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    public final void windowClosing(WindowEvent e) {
        owner.playing = false;
        dialog.dispose();
    }
}
