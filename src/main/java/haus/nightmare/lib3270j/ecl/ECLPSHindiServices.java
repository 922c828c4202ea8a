package haus.nightmare.lib3270j.ecl;

/**
 * The Hindi services of an {@link ECLPS}, as {@link ECLPS#GetPSHindiServices()} returns them.
 */
public interface ECLPSHindiServices {

    /**
     * Returns the presentation space these services act on.
     *
     * @return the PS
     */
    ECLPS getPS();
}
