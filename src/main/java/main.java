/*
 * Turns typed keys into MIDI notes on the first channel of the default synthesizer, records each
 * note with its time, and replays the recording on a separate thread. main builds the window, the
 * menus and two spinners, opens the synthesizer, and wires key, menu and spinner events to
 * listener classes that call back into one shared instance. Those listeners and the playback
 * thread share the fields shift, instrument, channels and the volatile playing flag. While playing
 * is true, key presses and clearing are ignored.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.LinkedList;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Synthesizer;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

public final class main {
    /**
     * A key's index here is its semitone offset above note 60, so 'q' plays 60, '2' plays 61 and
     * 'w' plays 62 before shift is added.
     */
    private static String topRowKeys = "q2w3er5t6y7ui9o0p[=]+\\";
    /**
     * Each letter sits at the same index as the top-row white key above it ('s' and 'w' are both
     * at 2), and the spaces only pad positions; 's' gives a chord rooted on 62.
     */
    private static String homeRowKeys = "a s df g h jk l ;'";
    /**
     * Uses the same alignment as the home row: 'z' is at 0 and 'x' at 2, like 'q' and 'w'.
     */
    private static String bottomRowKeys = "z x cv b n m, . /";
    /**
     * Set once in main; channels[0] carries every note, every all-notes-off and every program
     * change.
     */
    private Synthesizer synthesizer = null;
    MidiChannel[] channels = null;
    private Instrument[] instruments = null;
    /**
     * Semitones added to each note played from a key; the spinner keeps it in -24..24, that is, up
     * to two octaves either way.
     */
    int shift = 0;
    /**
     * Program number last chosen on the instrument spinner, in 0..127.
     */
    int instrument;
    /**
     * Volatile because the playback thread polls it in its wait loop while the event thread sets
     * it, on a new playback or when the dialog is closed.
     */
    volatile boolean playing = false;
    /**
     * The thread of the last replay. Play back does nothing until it has ended, so a closed
     * replay cannot play beside a new one or close the new dialog.
     */
    private PlaybackThread playbackThread;
    /**
     * Notes in the order they were played; a chord key adds three entries with nearly equal time
     * stamps, so a replayed chord still sounds together.
     */
    private LinkedList<NoteEvent> recordedNotes = new LinkedList<NoteEvent>();
    /**
     * Shared 10-pixel empty margin used around each grid cell and around the playback message.
     */
    private static Border paddingBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
    /**
     * HTML, so the message box honours the line breaks.
     */
    private static String welcomeMessage = "<html>Welcome to Keytar 10,000!  This program lets you play music by typing on your keyboard.<br><br>Type Q, W, E, ... to play the white notes on the piano.<br>Type 2, 3, 5, 6, ... to play flats/sharps.<br>Type A, S, D, ... to play major chords.<br>Type Z, X, C, ... to play minor chords.<br>Hit the space bar to silence notes that are currently playing.<br><br>If the keys stop responding, click in the window and try again.";
    /**
     * Created anew by each startPlayback and disposed either by the playback thread or by its
     * close listener.
     */
    private JDialog playbackDialog;
    /**
     * Owner of the playback dialog, assigned in main after the window is built.
     */
    private JFrame frame;
    private static String licenseText = "THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR IMPLIED,\nINCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY, FITNESS FOR\nA PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR\nCOPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY,\nWHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM,\nOUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.";

    /**
     * Starts the note without a matching note-off, so it keeps sounding until it decays or
     * allNotesOff is sent; replay passes false for record, so it never appends to the list it is
     * iterating.
     */
    private void playNote(int note, int velocity, boolean record) {
        channels[0].noteOn(note, velocity);
        if (record) {
            recordedNotes.add(new NoteEvent(this, System.nanoTime(), note, velocity));
        }
    }

    /**
     * Runs on the playback thread and returns once the last note is sent or playing turns false.
     */
    public final void playRecording() {
        // -1 marks that no note has been seen yet, so the first note gets a gap of zero and plays
        // at once.
        long previousTime = -1;
        // Each note is due at the previous note's due time plus the recorded gap, so a late
        // wake-up does not delay the notes after it.
        long targetTime = System.nanoTime();
        // Silences any notes left over from live playing before the replay starts.
        channels[0].allNotesOff();
        for (NoteEvent noteEvent : recordedNotes) {
            if (previousTime < 0) previousTime = noteEvent.timestamp;
            // With time stamps of 1,000,000 and 501,000,000 ns, the second note is due 500 ms
            // after the first note's due time.
            long delta = noteEvent.timestamp - previousTime;
            targetTime += delta;
            // Wait until the note is due, sleeping while it is still far off, or until the
            // playback dialog is closed.
            for (; ; ) {
                long timeRemaining = targetTime - System.nanoTime();
                if (timeRemaining > 0 && playing) {
                    // More than 0.1 ms to go: sleep 10 ms and check again. Closer than that, the
                    // loop spins so the note starts close to its due time.
                    if (timeRemaining > 100000) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ignore) {
                        }
                    }
                } else {
                    break;
                }
            }
            // Checked right before each note, so closing the playback dialog stops the replay
            // before the next note.
            if (!playing) {
                break;
            }
            playNote(noteEvent.note, noteEvent.velocity, false);
            // The next gap is measured from this note's stamp.
            previousTime = noteEvent.timestamp;
        }
    }

    /**
     * Called on the event thread from the menu item; it shows a dialog and starts a thread, so the
     * menu returns at once.
     */
    public final void startPlayback() {
        if (playing || playbackThread != null && playbackThread.isAlive()) {
            // A playback session is already in progress, or the closed one's thread has not yet
            // ended.  Don't do anything.
            return;
        }
        playbackDialog = new JDialog(frame, "Playback");
        // The close button then only fires PlaybackCloseListener, which clears playing and
        // disposes the dialog itself.
        playbackDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        playbackDialog.addWindowListener(new PlaybackCloseListener(this, playbackDialog));
        JLabel playbackMessage = new JLabel("Playback is in progress.  Close this window to stop.");
        playbackMessage.setBorder(paddingBorder);
        playbackDialog.setContentPane(playbackMessage);
        playbackDialog.pack();
        playbackDialog.setVisible(true);
        playbackDialog.setModal(true);
        // Set before the thread starts, because playRecording stops as soon as it reads false.
        playing = true;
        System.gc();
        playbackThread = new PlaybackThread(this);
        playbackThread.start();
    }

    /**
     * Removes every recorded note; later key presses start a new recording.
     */
    public final void clearRecording() {
        if (playing) {
            // Cannot erase the recording while playback is in progress.
            return;
        }

        recordedNotes.clear();
    }

    /**
     * Receives the typed character from KeyNoteListener; a key gives a single note or a three-note
     * chord, and each note is recorded.
     */
    public final void playKey(char key) {
        if (playing) {
            // Ignore keypresses while playback is in progress.
            return;
        }

        // VK_SPACE has the same value as the space character, so this return also keeps the
        // padding spaces in the row strings from matching.
        if (key == KeyEvent.VK_SPACE) {
            channels[0].allNotesOff();
            return;
        }

        int index = homeRowKeys.indexOf(key);
        if (index >= 0) {
            // Major triad of root, +4 and +7 semitones; 'a' with shift 0 plays 60, 64 and 67.
            playNote(60 + index + shift, 1000, true);
            playNote(64 + index + shift, 1000, true);
            playNote(67 + index + shift, 1000, true);
        }
        index = bottomRowKeys.indexOf(key);
        if (index >= 0) {
            // Minor triad whose middle note is only +3; 'z' with shift 2 plays 62, 65 and 69.
            playNote(60 + index + shift, 1000, true);
            playNote(63 + index + shift, 1000, true);
            playNote(67 + index + shift, 1000, true);
        }
        index = topRowKeys.indexOf(key);
        if (index >= 0) {
            // Single note; '3', at index 3, with shift -12 plays 51.
            playNote(60 + index + shift, 1000, true);
        }
    }

    /**
     * Wraps child in a BorderLayout panel with the padding border, so it fills its grid cell
     * inside a margin.
     */
    private static void addPadded(JComponent parent, JComponent child) {
        JPanel container = new JPanel();
        container.setLayout(new BorderLayout());
        container.add(child);
        container.setBorder(paddingBorder);
        parent.add(container);
    }

    public static void main(String[] args) {
        try {
            // If the system look and feel cannot be set, the default one stays in use.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }

        final main keytar = new main();

        final JFrame frame = new JFrame("Keytar 10,000 demo");
        frame.addWindowListener(new FrameCloseListener(frame));
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        JMenu helpMenu = new JMenu("Help");
        JMenuItem quitItem = new JMenuItem("Quit");
        JMenuItem playbackItem = new JMenuItem("Play back");
        JMenuItem clearItem = new JMenuItem("Clear recorded notes");
        JMenuItem aboutItem = new JMenuItem("About...");
        JMenuItem helpItem = new JMenuItem("Show help screen");
        aboutItem.addActionListener(new AboutActionListener(keytar));
        quitItem.addActionListener(new QuitActionListener(keytar, frame));
        playbackItem.addActionListener(new PlaybackActionListener(keytar));
        playbackItem.setMnemonic(KeyEvent.VK_P);
        // Binds P together with the platform's menu shortcut modifier, as is also done for C, Q
        // and B.
        setShortcut(playbackItem, KeyEvent.VK_P);
        clearItem.addActionListener(new ClearActionListener(keytar));
        clearItem.setMnemonic(KeyEvent.VK_C);
        setShortcut(clearItem, KeyEvent.VK_C);
        helpItem.setMnemonic(KeyEvent.VK_S);
        helpItem.addActionListener(new HelpActionListener(keytar));
        helpItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        quitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        quitItem.setMnemonic(KeyEvent.VK_Q);
        aboutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        aboutItem.setMnemonic(KeyEvent.VK_A);
        fileMenu.setMnemonic(KeyEvent.VK_F);
        helpMenu.setMnemonic(KeyEvent.VK_H);
        fileMenu.add(playbackItem);
        fileMenu.add(clearItem);
        fileMenu.addSeparator();
        fileMenu.add(quitItem);
        menuBar.add(fileMenu);
        helpMenu.add(helpItem);
        helpMenu.add(aboutItem);
        menuBar.add(helpMenu);
        frame.setJMenuBar(menuBar);

        final JPanel panel = new JPanel();
        // The key listener is on this panel, so the panel must be able to hold focus; clicks and
        // spinner changes hand focus back to it.
        panel.setFocusable(true);
        // Zero rows and two columns, so each label and its spinner form one row.
        panel.setLayout(new GridLayout(0, 2));
        panel.addMouseListener(new FocusOnClickListener(panel));
        addPadded(panel, new JLabel("Instrument:"));
        SpinnerNumberModel instrumentModel = new SpinnerNumberModel(0, 0, 127, 1);
        JSpinner instrumentSpinner = new InstrumentSpinner(keytar, instrumentModel);
        // DefaultEditor shows the value in a field that cannot be edited, so the value changes
        // only through the arrows.
        instrumentSpinner.setEditor(new JSpinner.DefaultEditor(instrumentSpinner));
        instrumentSpinner.addChangeListener(new InstrumentChangeListener(keytar, instrumentSpinner, panel));
        addPadded(panel, instrumentSpinner);
        addPadded(panel, new JLabel("Shift:"));
        SpinnerNumberModel shiftModel = new SpinnerNumberModel(0, -24, 24, 1);
        JSpinner shiftSpinner = new ShiftSpinner(keytar, shiftModel);
        shiftSpinner.setEditor(new JSpinner.DefaultEditor(shiftSpinner));
        shiftSpinner.addChangeListener(new ShiftChangeListener(keytar, shiftSpinner, panel));
        addPadded(panel, shiftSpinner);
        frame.setContentPane(panel);
        frame.pack();
        panel.requestFocus();
        // Assigned before the window is shown, so startPlayback has an owner for its dialog.
        keytar.frame = frame;
        panel.addKeyListener(new KeyNoteListener(keytar));

        try {
            // Opens the default synthesizer and loads the soundbank's first instrument; the
            // channels array fetched here serves every later note.
            keytar.synthesizer = MidiSystem.getSynthesizer();
            keytar.synthesizer.open();
            keytar.channels = keytar.synthesizer.getChannels();
            keytar.instruments = keytar.synthesizer.getDefaultSoundbank().getInstruments();
            keytar.synthesizer.loadInstrument(keytar.instruments[0]);
        } catch (MidiUnavailableException e) {
            JOptionPane.showMessageDialog(null, "could not open midi");
            // Without a synthesizer, no key, spinner or replay can work.
            System.exit(1);
        }

        // The window appears only after MIDI is ready, and the welcome help follows it.
        frame.setVisible(true);
        showWelcome();
    }

    /**
     * Static, so both main and HelpActionListener can show it without an instance.
     */
    public static void showWelcome() {
        JOptionPane.showMessageDialog(null, welcomeMessage, "Welcome", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Gives the item an accelerator made from keyCode and the platform's menu shortcut modifier.
     */
    private static void setShortcut(JMenuItem item, int keyCode) {
        item.setAccelerator(KeyStroke.getKeyStroke(keyCode, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }

    public static void showAbout() {
        JOptionPane.showMessageDialog(null, "<html><center><h2>Keytar 10,000<br>version 0.5 (demo)</h2><br>Copyright 2016 Alex Sample<br>&lt;author@keytar.example&gt;<br>All rights reserved.</center><br><br>" + licenseText, "About...", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Called by the playback thread after playRecording returns; it disposes the dialog created by
     * the latest startPlayback.
     */
    public final void closePlaybackDialog() {
        playbackDialog.dispose();
    }
}
