package haus.nightmare.lib3270j.ecl;

/**
 * The Thai services of an {@link ECLPS}, as {@link ECLPS#GetPSTHAIServices()} returns them.
 */
public interface ECLPSTHAIServices {

    /**
     * Returns the presentation space these services act on.
     *
     * @return the PS
     */
    ECLPS getPS();
}
