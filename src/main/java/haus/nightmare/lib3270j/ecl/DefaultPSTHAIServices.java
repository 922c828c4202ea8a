package haus.nightmare.lib3270j.ecl;

/**
 * The Thai services every {@link ECLPS} starts with: bound to that PS, with no
 * Thai-specific processing of their own.
 */
public class DefaultPSTHAIServices implements ECLPSTHAIServices {

    /**
     * Set once by the constructor, so getPS always returns the owning PS.
     */
    private final ECLPS ps;

    /**
     * Creates the services of a PS.
     *
     * @param ps the PS
     */
    public DefaultPSTHAIServices(ECLPS ps) {
        this.ps = ps;
    }

    @Override
    public ECLPS getPS() {
        return ps;
    }
}
