package com.ibm.eNetwork.ECL;

import com.ibm.eNetwork.ECL.event.ECLEvent;

/**
 * Event emitted when an ECL screen descriptor or change is recognized.
 */
public class ECLScreenRecoEvent extends ECLEvent {
    /** Recognizer that emitted the event. */
    private final ECLScreenReco source;
    /** Matching screen descriptor when known. */
    private final ECLScreenDesc screenDesc;
    /** Presentation Space associated with the screen. */
    private final ECLPS ps;

    public ECLScreenRecoEvent(ECLScreenReco source, ECLScreenDesc screenDesc, ECLPS ps) {
        super(source);
        this.source = source;
        this.screenDesc = screenDesc;
        this.ps = ps;
    }

    /**
     * Creates a screen recognition event from an arbitrary source.
     *
     * @param source event source
     * @param ps Presentation Space reference
     */
    public ECLScreenRecoEvent(Object source, ECLPS ps) {
        super(source);
        // Only an ECLScreenReco source is kept as the recognizer; any other source gives null from
        // GetScreenReco.
        this.source = source instanceof ECLScreenReco ? (ECLScreenReco) source : null;
        this.screenDesc = null;
        this.ps = ps;
    }

    @Override
    public Object GetSource() {
        // Falls back to the base event source when the source is not a recognizer.
        return source != null ? source : super.GetSource();
    }

    public ECLScreenReco GetScreenReco() {
        return source;
    }

    public ECLScreenReco getScreenReco() {
        return source;
    }

    public ECLScreenDesc GetScreenDesc() {
        return screenDesc;
    }

    public ECLScreenDesc getScreenDesc() {
        return screenDesc;
    }

    public ECLPS GetPS() {
        return ps;
    }

    public ECLPS getPS() {
        return ps;
    }
}
