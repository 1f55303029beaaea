/**
 * Holds one recorded note: its time stamp, note number and velocity.
 */
final class NoteEvent {
    long timestamp;
    int note;
    int velocity;

    NoteEvent(main owner, long timestamp, int note, int velocity) {
        this.timestamp = timestamp;
        this.note = note;
        this.velocity = velocity;
    }
}
