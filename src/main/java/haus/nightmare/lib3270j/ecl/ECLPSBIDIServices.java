package haus.nightmare.lib3270j.ecl;

/**
 * The bidirectional services of an {@link ECLPS}, as {@link ECLPS#GetPSBIDIServices()} returns them.
 */
public interface ECLPSBIDIServices {

    /**
     * Returns the presentation space these services act on.
     *
     * @return the PS
     */
    ECLPS getPS();
}
