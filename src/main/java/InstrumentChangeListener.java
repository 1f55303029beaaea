/*
 * Sends the instrument spinner's value to channels[0] as a MIDI program change in bank 0, and
 * stores it in main.instrument. Focus then returns to the given component, so typing keeps playing
 * notes after the spinner is clicked.
 */
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class InstrumentChangeListener implements ChangeListener {
    private JSpinner spinner;
    private JComponent component;
    private main owner;

    InstrumentChangeListener(main owner, JSpinner spinner, JComponent component) {
        this.owner = owner;
        this.spinner = spinner;
        this.component = component;
    }

    public final void stateChanged(ChangeEvent e) {
        int instrument = (int) spinner.getValue();
        owner.channels[0].programChange(0, instrument);
        owner.instrument = instrument;
        component.requestFocus();
    }
}
