package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.screen.ScreenBuffer;
import haus.nightmare.lib3270j.telnet.TelnetFSM;

/**
 * The Hindi view of a session's OIA, as {@link ECLOIA#GetECLOIAHindi()} creates it over the
 * same screen, input processor and telnet state machine.
 * <p>
 * It does not extend {@link ECLOIA}: an {@code ECLOIA} takes the input processor's single
 * lock-state listener slot, so a second one would silence the session's own OIA.
 */
public class ECLOIAHindi {

    /**
     * These are the same objects the session's OIA uses, held by reference.
     */
    private final ScreenBuffer screen;
    private final InputProcessor inputProcessor;
    private final TelnetFSM fsm;

    /**
     * Creates the view.
     *
     * @param screen         the session's screen
     * @param inputProcessor the session's input processor
     * @param fsm            the session's telnet state machine
     */
    public ECLOIAHindi(ScreenBuffer screen, InputProcessor inputProcessor, TelnetFSM fsm) {
        // Only stores the references. No listener is registered on the input processor, so the OIA
        // keeps its lock-state slot.
        this.screen = screen;
        this.inputProcessor = inputProcessor;
        this.fsm = fsm;
    }
}
