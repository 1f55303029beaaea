/*
 * Menu handler that empties the recorded notes by calling clearRecording on the shared main
 * instance.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearActionListener implements ActionListener {
    private main owner;

    ClearActionListener(main owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.clearRecording();
    }
}
