/*
 * Stores the shift spinner's value in main.shift, the number of semitones playKey adds to each
 * note. Focus then returns to the given component, so keys keep playing after the spinner is used.
 */
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ShiftChangeListener implements ChangeListener {
    private JSpinner spinner;
    private JComponent component;
    private main owner;

    ShiftChangeListener(main owner, JSpinner spinner, JComponent component) {
        this.owner = owner;
        this.spinner = spinner;
        this.component = component;
    }

    public final void stateChanged(ChangeEvent e) {
        owner.shift = (int) spinner.getValue();
        component.requestFocus();
    }
}
