/*
 * Menu handler that shows the About box through main's static showAbout method.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AboutActionListener implements ActionListener {
    private main owner;

    AboutActionListener(main owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        main.showAbout();
    }
}
