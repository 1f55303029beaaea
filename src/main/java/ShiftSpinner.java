/*
 * Spinner with a fixed minimum and preferred size of 100 by 30 pixels, used in main for the
 * semitone shift.
 */
import java.awt.Dimension;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

final class ShiftSpinner extends JSpinner {
    ShiftSpinner(main owner, SpinnerModel model) {
        super(model);
    }

    public final Dimension getMinimumSize() {
        return new Dimension(100, 30);
    }

    public final Dimension getPreferredSize() {
        return new Dimension(100, 30);
    }
}
