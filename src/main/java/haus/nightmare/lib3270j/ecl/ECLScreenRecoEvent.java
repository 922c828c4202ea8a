package haus.nightmare.lib3270j.ecl;

/**
 * A screen recognized by an {@link ECLScreenReco}.
 */
public class ECLScreenRecoEvent {

    private final ECLScreenReco screenReco;
    private final ECLScreenDesc screenDesc;
    private final ECLPS ps;

    /**
     * Creates the event.
     *
     * @param screenReco the recognizer
     * @param screenDesc the descriptor that matched
     * @param ps         the PS it matched on
     */
    public ECLScreenRecoEvent(ECLScreenReco screenReco, ECLScreenDesc screenDesc, ECLPS ps) {
        // The PS is kept as a reference, so reading it later gives its state at that time, which
        // may differ from the screen that matched.
        this.screenReco = screenReco;
        this.screenDesc = screenDesc;
        this.ps = ps;
    }

    /** @return the recognizer */
    public ECLScreenReco GetScreenReco() {
        return screenReco;
    }

    /** @return the descriptor that matched */
    public ECLScreenDesc GetScreenDesc() {
        return screenDesc;
    }

    /** @return the PS it matched on */
    public ECLPS GetPS() {
        return ps;
    }
}
