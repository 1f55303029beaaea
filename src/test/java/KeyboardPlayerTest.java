/*
 * End-to-end GUI tests for the keyboard player that launch the whole application through
 * main.main, dismiss its welcome dialog, find the demo frame and replace the player's channels
 * with a recording proxy. Each test then drives the program by calling the panel's key listeners
 * directly, clicking with a Robot or triggering menu items, and compares the recorded call strings
 * and their timestamps. Dialogs and playback run apart from the test thread, so the helpers poll
 * or join with ten-second limits. The proxy must be in place, as start does first, before any
 * input is sent, and Robot needs a real display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MidiChannel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Starts the program through main.main for each test and drives it through the menu items and
 * listeners that main.main wires up. Channel 0 of the main instance is then replaced by a proxy
 * that records each MIDI call, with the time it was made.
 */
public final class KeyboardPlayerTest {
    /**
     * Synchronized because the proxy may be invoked on the event thread or a playback thread while
     * the test thread reads; each call adds its time, then its text, so index i of both lists
     * describes the same call.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final List<Long> times = Collections.synchronizedList(new ArrayList<>());
    /**
     * The player's own channel array from before the swap, kept only so a test can check that the
     * synthesizer opened.
     */
    private MidiChannel[] opened;
    private JFrame frame;
    private JPanel panel;

    @Before
    public void start() throws Exception {
        // main.main runs on its own thread so the test thread is free to poll for and dismiss the
        // welcome dialog it shows.
        new Thread(() -> main.main(new String[0])).start();
        // A "could not open midi" dialog would come first and hold back the welcome.
        JDialog welcome = awaitDialog("Welcome");
        SwingUtilities.invokeAndWait(welcome::dispose);
        // The first showing frame whose title ends in " demo"; get() throws if none exists yet.
        frame = (JFrame) Arrays.stream(Frame.getFrames())
                .filter(f -> f.isShowing() && f.getTitle().endsWith(" demo")).findFirst().get();
        panel = (JPanel) frame.getContentPane();
        // The panel's first key listener is a KeyNoteListener whose private owner field points at
        // the main instance, read by reflection so its channels can be replaced.
        Field owner = KeyNoteListener.class.getDeclaredField("owner");
        owner.setAccessible(true);
        main player = (main) owner.get(panel.getKeyListeners()[0]);
        opened = player.channels;
        // A one-element array, so only channel 0 exists afterwards; noteOn(60, 1000) is recorded
        // as "noteOn[60, 1000]", and a call with no arguments, such as allNotesOff, as its bare
        // name.
        player.channels = new MidiChannel[] {(MidiChannel) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MidiChannel.class}, (proxy, method, args) -> {
                    times.add(System.nanoTime());
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                })};
    }

    @After
    public void stop() throws Exception {
        // Every window is disposed, including dialogs a failed test left open, so the next start
        // finds only its own frame and dialogs.
        for (Window window : Window.getWindows()) {
            SwingUtilities.invokeAndWait(window::dispose);
        }
    }

    @Test
    public void startShowsMenusAndSpinnersWithTheSynthesizerOpen() {
        assertNotNull(opened);
        assertEquals(List.of("File>Play back", "File>Clear recorded notes", "File>Quit",
                "Help>Show help screen", "Help>About..."), new ArrayList<>(menuItems().keySet()));
        assertRange(find(panel, InstrumentSpinner.class), 0, 127);
        assertRange(find(panel, ShiftSpinner.class), -24, 24);
    }

    @Test
    public void typingPlaysNotesAndTriadsAndSpaceSilences() throws Exception {
        // Trace: q gives 60, 2 gives 61, w gives 62, a gives the triad 60, 64, 67, z gives 60, 63,
        // 67, space gives allNotesOff, and the trailing 1 must produce no call at all.
        type("q2waz 1");
        assertEquals(List.of("noteOn[60, 1000]", "noteOn[61, 1000]", "noteOn[62, 1000]",
                "noteOn[60, 1000]", "noteOn[64, 1000]", "noteOn[67, 1000]",
                "noteOn[60, 1000]", "noteOn[63, 1000]", "noteOn[67, 1000]", "allNotesOff"), calls);
    }

    @Test
    public void instrumentArrowSendsProgramChangeAndHandsFocusBack() throws Exception {
        InstrumentSpinner spinner = find(panel, InstrumentSpinner.class);
        focusTextField(spinner);
        // The first button found in the spinner must be the one stepping 0 to 1, giving
        // programChange[0, 1].
        click(find(spinner, JButton.class));
        await(() -> calls.equals(List.of("programChange[0, 1]")), "program change " + calls);
        await(panel::isFocusOwner, "focus back on the panel");
    }

    @Test
    public void shiftTransposesLaterNotes() throws Exception {
        ShiftSpinner spinner = find(panel, ShiftSpinner.class);
        // With a shift of -12, q drops from 60 to 48 and the triad on a from 60, 64, 67 to 48, 52,
        // 55.
        SwingUtilities.invokeAndWait(() -> spinner.setValue(-12));
        type("qa");
        assertEquals(List.of("noteOn[48, 1000]", "noteOn[48, 1000]", "noteOn[52, 1000]",
                "noteOn[55, 1000]"), calls);
    }

    @Test
    public void playBackKeepsOrderAndGapsAndRefusesKeysAndClear() throws Exception {
        type("w");
        Thread.sleep(300);
        type("q");
        // Nanosecond gap between the two live noteOn calls, at least the 300 ms slept.
        long recordedGap = times.get(1) - times.get(0);
        calls.clear();
        times.clear();
        // During playback the key e and the clear item are both expected to do nothing: no note 64
        // appears, and the second playback below still replays both notes.
        SwingUtilities.invokeAndWait(menuItem("Play back")::doClick);
        JDialog dialog = awaitDialog("Playback");
        type("e");
        SwingUtilities.invokeAndWait(menuItem("Clear recorded notes")::doClick);
        awaitPlayback();
        assertEquals(List.of("allNotesOff", "noteOn[62, 1000]", "noteOn[60, 1000]"), calls);
        // Index 0 is the allNotesOff that starts playback, so 1 and 2 are the replayed notes;
        // their gap may fall short of the recorded one by at most 1 ms.
        assertTrue("replayed gap", times.get(2) - times.get(1) >= recordedGap - 1000000);
        // The playback dialog closes on its own once the last note is played.
        assertFalse(dialog.isDisplayable());
        calls.clear();
        SwingUtilities.invokeAndWait(menuItem("Play back")::doClick);
        awaitPlayback();
        assertEquals(List.of("allNotesOff", "noteOn[62, 1000]", "noteOn[60, 1000]"), calls);
    }

    @Test
    public void closingThePlaybackDialogStopsBeforeTheNextNote() throws Exception {
        type("q");
        Thread.sleep(500);
        type("w");
        calls.clear();
        SwingUtilities.invokeAndWait(menuItem("Play back")::doClick);
        JDialog dialog = awaitDialog("Playback");
        await(() -> calls.contains("noteOn[60, 1000]"), "first note replayed");
        // Sends the event the title bar's close button would; the second note, 500 ms later, must
        // then never be played.
        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        awaitPlayback();
        assertEquals(List.of("allNotesOff", "noteOn[60, 1000]"), calls);
        assertFalse(dialog.isDisplayable());
    }

    @Test
    public void clearedRecordingPlaysNothing() throws Exception {
        type("q");
        SwingUtilities.invokeAndWait(menuItem("Clear recorded notes")::doClick);
        calls.clear();
        SwingUtilities.invokeAndWait(menuItem("Play back")::doClick);
        awaitPlayback();
        assertEquals(List.of("allNotesOff"), calls);
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        // invokeLater, not invokeAndWait, since the modal help dialog would block the caller until
        // closed.
        SwingUtilities.invokeLater(menuItem("Show help screen")::doClick);
        JDialog help = awaitDialog("Welcome");
        assertTrue(message(help).contains("play music by typing"));
        SwingUtilities.invokeAndWait(help::dispose);
        SwingUtilities.invokeLater(menuItem("About...")::doClick);
        String about = message(awaitDialog("About..."));
        assertTrue(about.contains("version") && about.contains("WITHOUT WARRANTY"));
    }

    @Test
    public void quitDisposesTheFrameWhichExitsOnClose() throws Exception {
        // FrameCloseListener calls System.exit, so it is only checked to be in place.
        assertTrue(Arrays.stream(frame.getWindowListeners()).anyMatch(l -> l instanceof FrameCloseListener));
        SwingUtilities.invokeAndWait(menuItem("Quit")::doClick);
        assertFalse(frame.isDisplayable());
    }

    @Test
    public void clickingThePanelLetsKeysPlayAgain() throws Exception {
        focusTextField(find(panel, InstrumentSpinner.class));
        // A click on the panel's label must hand focus back; the Robot key press then goes through
        // real focus handling rather than straight to the listeners.
        click(find(panel, JLabel.class));
        await(panel::isFocusOwner, "focus back on the panel");
        Robot robot = new Robot();
        robot.keyPress(KeyEvent.VK_Q);
        robot.keyRelease(KeyEvent.VK_Q);
        await(() -> calls.contains("noteOn[60, 1000]"), "a note after the click");
    }

    /**
     * Hands each character to the panel's key listeners on the event thread, as a key press would.
     */
    private void type(String keys) throws Exception {
        for (char key : keys.toCharArray()) {
            // A pressed event carrying only the character, with key code VK_UNDEFINED, zero time
            // and no modifiers.
            KeyEvent event = new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UNDEFINED, key);
            for (KeyListener listener : panel.getKeyListeners()) {
                // invokeAndWait runs each listener on the event thread and waits, so the calls are
                // recorded in typing order before the next character.
                SwingUtilities.invokeAndWait(() -> listener.keyPressed(event));
            }
        }
    }

    /**
     * Clicks the spinner's text field until it has the focus, which takes it from the panel and so
     * from the keys. Without a window manager, the click that should activate the window is
     * sometimes lost.
     */
    private static void focusTextField(JSpinner spinner) throws Exception {
        Component field = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
        // Gives up after ten tries, about three seconds.
        for (int tries = 0; !field.isFocusOwner(); tries++) {
            assertTrue("focus on the spinner", tries < 10);
            click(field);
            Thread.sleep(300);
        }
    }

    private static void click(Component component) throws Exception {
        Point at = component.getLocationOnScreen();
        Robot robot = new Robot();
        // Presses and releases the left button at the component's centre on screen.
        robot.mouseMove(at.x + component.getWidth() / 2, at.y + component.getHeight() / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    /**
     * The frame's menu items in menu order, each under "Menu>Item".
     */
    private Map<String, JMenuItem> menuItems() {
        Map<String, JMenuItem> items = new LinkedHashMap<>();
        for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
            JMenu menu = frame.getJMenuBar().getMenu(m);
            for (Component item : menu.getMenuComponents()) {
                // Only JMenuItem children are kept, so separators are skipped; the LinkedHashMap
                // keeps menu order for the exact list check.
                if (item instanceof JMenuItem) items.put(menu.getText() + ">" + ((JMenuItem) item).getText(), (JMenuItem) item);
            }
        }
        return items;
    }

    private JMenuItem menuItem(String text) {
        // Matches on the ">" + text suffix, so "Play back" finds "File>Play back"; the first match
        // wins.
        return menuItems().entrySet().stream().filter(e -> e.getKey().endsWith(">" + text))
                .findFirst().orElseThrow(() -> new AssertionError("no menu item " + text)).getValue();
    }

    /**
     * Depth-first search in component order; returns the first instance found, or null.
     */
    private static <T extends Component> T find(Container parent, Class<T> type) {
        for (Component child : parent.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void assertRange(JSpinner spinner, int minimum, int maximum) {
        SpinnerNumberModel model = (SpinnerNumberModel) spinner.getModel();
        // Both bounds are compared in one list, so a failure shows the minimum and maximum
        // together.
        assertEquals(List.of(minimum, maximum), List.of(model.getMinimum(), model.getMaximum()));
    }

    private static String message(JDialog dialog) {
        // Expects the JOptionPane as the dialog's first content component and a String as its
        // message.
        return (String) ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage();
    }

    private static JDialog awaitDialog(String title) throws InterruptedException {
        JDialog[] found = new JDialog[1];
        // The assignment inside the predicate captures the matching dialog; the null check is true
        // for any dialog that got this far and only fits it into the boolean chain.
        await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()
                && title.equals(((JDialog) w).getTitle()) && (found[0] = (JDialog) w) != null), "dialog " + title);
        return found[0];
    }

    /**
     * Waits for every PlaybackThread to end.
     */
    private static void awaitPlayback() throws InterruptedException {
        // Takes a snapshot of live threads and joins each PlaybackThread for up to ten seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof PlaybackThread) thread.join(10000);
        }
    }

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls every 20 ms and fails with the description once ten seconds of nanoTime have
        // passed.
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
        }
    }
}
