/*
 * Menu handler that starts replay of the recorded notes by calling startPlayback on main.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PlaybackActionListener implements ActionListener {
    private main owner;

    PlaybackActionListener(main owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.startPlayback();
    }
}
