package haus.nightmare.lib3270j.ecl;

/**
 * The graphics services every {@link ECLPS} starts with: bound to that PS, with no
 * graphics-specific processing of their own.
 */
public class DefaultPSGraphicsServices implements ECLPSGraphicsServices {

    /**
     * Set once by the constructor, so getPS always returns the PS these services were created for.
     */
    private final ECLPS ps;

    /**
     * Creates the services of a PS.
     *
     * @param ps the PS
     */
    public DefaultPSGraphicsServices(ECLPS ps) {
        this.ps = ps;
    }

    @Override
    public ECLPS getPS() {
        return ps;
    }
}
