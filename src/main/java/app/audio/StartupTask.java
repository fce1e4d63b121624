/*
 * Runnable that reads one status byte from a StatusProbe set to the owner's range start and end,
 * resets the owner's state, and then runs one of the embedded byte scripts on the owner: the first
 * for status -1, the third for status 0, and none for any other status.
 */
package app.audio;

/** Probes the owner's range and hands the matching byte data back to the owner. */
final class StartupTask implements Runnable {
    private final BookScreen owner;
    StartupTask(BookScreen owner) { this.owner = owner; }

    public final void run() {
        StatusProbe probe = new StatusProbe();
        probe.setRange(BookScreen.rangeStart(owner), BookScreen.rangeEnd(owner));
        byte status = probe.readStatus();
        BookScreen.resetState(owner);
        byte[][] choices = {{19, 1, -33, 32, 22, 103, 112, -33, 0, 19, 55, 95, 83, -33, 87, 109, -23, -33, 0, 19, 60, 0, 102,
                13, -29, -51},
                {5, 111, -33, 0, 19, 55, 95, 83, -33, 87, 19, -22, -33, 59, 0, 102, 13, -29, -33, 0, 19, 114, 1, 5, 94,
                -51}, {5, 111, -33, 0, 19, 55, 95, 83, -33, 87, 19, -22, -33, 0, 19, 60, 0, 102, 13, -29, -51}};
        if (status == -1) {
            BookScreen.runScript(owner, choices[0]);
        } else if (status == 0) {
            BookScreen.runScript(owner, choices[2]);
        }
    }
}
