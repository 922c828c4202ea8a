package com.ibm.eNetwork.ECL;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ECL screen recognizer via lib3270j.
 */
public class ECLScreenReco {
    /** Delegate from lib3270j. */
    private final haus.nightmare.lib3270j.ecl.ECLScreenReco delegate;
    /** Presentation Space associated with this recognizer. */
    private final ECLPS ps;

    /** Monitored screen descriptors. */
    private final Map<ECLScreenDesc, ECLScreenNotify> notifyMap = new ConcurrentHashMap<>();

    /** Creates an empty screen recognizer. */
    public ECLScreenReco() {
        // The cast picks the ECLPS constructor, since a bare null would also fit the session and
        // delegate constructors.
        this((ECLPS) null);
    }

    /**
     * Creates a recognizer bound to a session Presentation Space.
     *
     * @param session ECL session
     */
    public ECLScreenReco(ECLSession session) {
        this(session != null ? session.GetPS() : null);
    }

    /**
     * Creates a recognizer bound to a Presentation Space wrapper.
     *
     * @param ps Presentation Space wrapper
     */
    public ECLScreenReco(ECLPS ps) {
        this(ps, (ECLOIA) null);
    }

    /**
     * Creates a recognizer bound to Presentation Space and OIA wrappers.
     *
     * @param ps Presentation Space wrapper
     * @param oia OIA wrapper
     */
    public ECLScreenReco(ECLPS ps, ECLOIA oia) {
        this.ps = ps;
        // The lib3270j recognizer is built here even when both wrappers are null, so delegate is
        // never null for this constructor.
        this.delegate = new haus.nightmare.lib3270j.ecl.ECLScreenReco(
                ps != null ? ps.getDelegate() : null,
                oia != null ? oia.getDelegate() : null);
    }

    /**
     * Creates a recognizer wrapper around an existing lib3270j recognizer.
     *
     * @param delegate lib3270j screen recognizer
     */
    public ECLScreenReco(haus.nightmare.lib3270j.ecl.ECLScreenReco delegate) {
        this.delegate = delegate;
        // With a wrapped recognizer no ECLPS is known, so events raised through it carry a null
        // Presentation Space.
        this.ps = null;
    }

    /**
     * Registers a screen descriptor and wires its callback to ECL event data.
     *
     * @param desc screen descriptor
     * @param notify callback to call when recognized
     */
    public void RegisterScreen(ECLScreenDesc desc, ECLScreenNotify notify) {
        // Null descriptors or callbacks are ignored silently instead of raising an error.
        if (desc == null || notify == null) {
            return;
        }
        // Registering the same descriptor again replaces its callback in the map; the delegate is
        // also called again for it.
        notifyMap.put(desc, notify);
        if (delegate != null) {
            // The lib3270j callback argument is dropped; each match builds an ECLScreenRecoEvent
            // from this recognizer, the registered descriptor and ps.
            delegate.RegisterScreen(desc, d -> notify.screenMatching(
                    new ECLScreenRecoEvent(this, desc, ps)));
        }
    }

    public void registerScreen(ECLScreenDesc desc, ECLScreenNotify notify) {
        RegisterScreen(desc, notify);
    }

    public void UnregisterScreen(ECLScreenDesc desc) {
        if (desc == null) {
            return;
        }
        // Removal from the map comes first, so it happens even when there is no delegate.
        notifyMap.remove(desc);
        if (delegate != null) {
            delegate.UnregisterScreen(desc);
        }
    }

    public void unregisterScreen(ECLScreenDesc desc) {
        UnregisterScreen(desc);
    }

    public boolean IsMatch(ECLScreenDesc desc) {
        if (delegate != null) {
            return delegate.IsMatch(desc);
        }
        // Without a delegate nothing can be matched, so every descriptor is reported as not
        // matching.
        return false;
    }

    /**
     * Checks a screen descriptor against a Presentation Space wrapper.
     *
     * @param ps Presentation Space wrapper
     * @param desc screen descriptor
     * @return true when the screen matches
     */
    public static boolean IsMatch(ECLPS ps, ECLScreenDesc desc) {
        if (ps == null) {
            return false;
        }
        // A null descriptor sets no conditions and counts as a match, but only when a Presentation
        // Space is given.
        if (desc == null) {
            return true;
        }
        // The OIA is not checked here; only the Presentation Space conditions of the descriptor
        // count.
        return desc.Matches(ps, (ECLOIA) null);
    }

    public haus.nightmare.lib3270j.ecl.ECLScreenReco getDelegate() {
        return delegate;
    }
}
