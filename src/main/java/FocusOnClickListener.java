/*
 * Gives keyboard focus back to the panel when it is clicked, so typed keys reach the panel's key
 * listener again.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

final class FocusOnClickListener extends MouseAdapter {
    private JPanel panel;

    FocusOnClickListener(JPanel panel) {
        this.panel = panel;
    }

    public final void mouseClicked(MouseEvent e) {
        panel.requestFocus();
    }
}
