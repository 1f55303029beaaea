/*
 * Menu handler that shows the welcome help again through main's static showWelcome method.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HelpActionListener implements ActionListener {
    private main owner;

    HelpActionListener(main owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        main.showWelcome();
    }
}
