package haus.nightmare.lib3270j.ecl;

/**
 * The graphics services of an {@link ECLPS}, as {@link ECLPS#GetPSGraphicsServices()} returns them.
 */
public interface ECLPSGraphicsServices {

    /**
     * Returns the presentation space these services act on.
     *
     * @return the PS
     */
    ECLPS getPS();
}
