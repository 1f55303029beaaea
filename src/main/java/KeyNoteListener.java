/*
 * Forwards each pressed key's character to main.playKey, which turns it into notes.
 */
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class KeyNoteListener extends KeyAdapter {
    private main owner;

    KeyNoteListener(main owner) {
        this.owner = owner;
    }

    public final void keyPressed(KeyEvent event) {
        owner.playKey(event.getKeyChar());
    }
}
