/**
 * Replays the recording on its own thread, then clears the playing flag and closes the playback
 * dialog.
 */
final class PlaybackThread extends Thread {
    private main owner;

    PlaybackThread(main owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.playRecording();
        owner.playing = false;
        owner.closePlaybackDialog();
    }
}
