/*
 * Watches one presentation space and its OIA, and on each change event from either it re-tests
 * every screen description registered with a notify callback, firing that callback while the
 * screen matches. The constructors resolve the presentation space, its parent session and the OIA,
 * then hook one internal listener onto each so changes reach checkAllScreens. Descriptions
 * registered with a PS listener instead go into a second map and are handed to the presentation
 * space, which does the matching for them. dispose undoes the hooks and empties both maps; the
 * static helpers compare screen text using 1-based positions.
 */
package haus.nightmare.lib3270j.ecl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ECLScreenReco provides screen recognition functionality for automation.
 * <p>
 * <b>Usage:</b><br>
 * Register screens with {@link #registerScreen} and supply notification callbacks.
 * When a screen matching registered criteria is detected, the callback fires.
 *
 * @see ECLSession
 */
public class ECLScreenReco {
    // ---- members ---------------------------------------------------------
    private final ECLSession session;
    private final ECLPS ps;
    private final ECLOIA oia;
    private final Map<ECLScreenDesc, ECLScreenNotify> notifyMap = new ConcurrentHashMap<>();
    private final Map<ECLScreenDesc, ECLPSListener> listenerMap = new ConcurrentHashMap<>();
    private final ECLPSListener internalListener;
    private final ECLOIANotify internalOiaListener;

    // ---- constructors ----------------------------------------------------
    public ECLScreenReco() {
        // The cast picks the ECLPS constructor; with no presentation space no listener is hooked
        // and every non-null description fails to match.
        this((ECLPS) null);
    }

    public ECLScreenReco(ECLSession session) {
        // A null session gives both a null presentation space and a null OIA.
        this(session != null ? session.GetPS() : null,
                session != null ? session.GetOIA() : null);
    }

    public ECLScreenReco(ECLPS ps) {
        this(ps, null);
    }

    public ECLScreenReco(ECLPS ps, ECLOIA oia) {
        this.ps = ps;
        this.session = ps != null ? ps.GetParent() : null;
        // An OIA passed in explicitly wins; otherwise the session's OIA is used, and it stays null
        // when there is no session.
        this.oia = oia != null ? oia : (session != null ? session.GetOIA() : null);

        // Set up internal listener to check screens on changes
        internalListener = new ECLPSListener() {
            @Override
            public void psChanged(ECLPSEvent event) {
                checkAllScreens();
            }
        };

        internalOiaListener = event -> checkAllScreens();

        // Without a presentation space nothing is hooked and checkAllScreens returns at once.
        if (this.ps != null) {
            this.ps.RegisterPSEvent(internalListener);
        }
        if (this.oia != null) {
            this.oia.RegisterOIAEvent(internalOiaListener);
        }
    }

    // ---- static methods --------------------------------------------------
    public static boolean IsMatch(ECLPS ps, ECLScreenDesc scr) {
        // A null description counts as a match before the presentation space is even checked.
        if (scr == null) return true;
        if (ps == null) return false;
        ECLOIA oia = ps.GetParent() != null ? ps.GetParent().GetOIA() : null;
        return scr.Matches(ps, oia);
    }

    public static boolean isMatch(ECLPS ps, ECLScreenDesc scr) {
        return IsMatch(ps, scr);
    }

    public static boolean compareTextAt(ECLPS ps, String s, int row, int col, boolean compare) {
        if (ps == null || s == null) return false;
        // Positions are 1-based and become 0-based, with 0 or below clamped to 0, so row 1, col 1
        // and row 0, col 0 both read from 0,0 for s.length() characters; compare true means an
        // exact case-sensitive match.
        String actual = ps.getString(
                row > 0 ? row - 1 : 0,
                col > 0 ? col - 1 : 0,
                s.length()
        );
        if (actual == null) return false;
        return compare ? s.equals(actual) : s.equalsIgnoreCase(actual);
    }

    public static boolean compareTextInRect(ECLPS ps, String s, int r1, int c1, int r2,
                                            int c2, boolean compare) {
        if (ps == null || s == null) return false;
        String actual = ps.copyString(
                r1 > 0 ? r1 - 1 : 0,
                c1 > 0 ? c1 - 1 : 0,
                r2 > 0 ? r2 - 1 : 0,
                c2 > 0 ? c2 - 1 : 0
        );
        if (actual == null) return false;
        // The rectangle only has to contain s; with compare false both strings are lower-cased
        // first.
        return compare ? actual.contains(s) : actual.toLowerCase().contains(s.toLowerCase());
    }

    // ---- public methods --------------------------------------------------
    public void RegisterScreen(ECLScreenDesc scr, ECLScreenNotify notify) {
        if (scr == null || notify == null) return;
        // An equal description registered again replaces the earlier callback.
        notifyMap.put(scr, notify);
        // Check immediately
        if (IsMatch(scr)) {
            notify.screenMatching(new ECLScreenRecoEvent(this, scr, ps));
        }
    }

    public void registerScreen(ECLScreenDesc scr, ECLScreenNotify notify) {
        RegisterScreen(scr, notify);
    }

    /**
     * The notify argument is ignored; whatever callback is mapped to the description is removed.
     */
    public void UnregisterScreen(ECLScreenDesc scr, ECLScreenNotify notify) {
        if (scr != null) {
            notifyMap.remove(scr);
        }
    }

    public void unregisterScreen(ECLScreenDesc scr, ECLScreenNotify notify) {
        UnregisterScreen(scr, notify);
    }

    public void UnregisterScreen(ECLScreenDesc scr) {
        if (scr != null) {
            notifyMap.remove(scr);
            listenerMap.remove(scr);
        }
    }

    public void unregisterScreen(ECLScreenDesc scr) {
        UnregisterScreen(scr);
    }

    public void RegisterScreen(ECLScreenDesc scr, ECLPSListener listener) {
        if (scr == null || listener == null) return;
        listenerMap.put(scr, listener);
        // Register listener with screen match criteria
        if (ps != null) {
            // These listeners are not called by checkAllScreens; the presentation space applies
            // the description itself.
            ps.RegisterPSEvent(listener, scr);
        }
    }

    public void registerScreen(ECLScreenDesc scr, ECLPSListener listener) {
        RegisterScreen(scr, listener);
    }

    public void UnregisterScreen(ECLScreenDesc scr, ECLPSListener listener) {
        if (scr != null) {
            listenerMap.remove(scr);
            // The map entry goes even when there is no presentation space or listener to
            // unregister.
            if (ps != null && listener != null) {
                ps.UnregisterPSEvent(listener);
            }
        }
    }

    public void unregisterScreen(ECLScreenDesc scr, ECLPSListener listener) {
        UnregisterScreen(scr, listener);
    }

    // ---- instance helpers ------------------------------------------------
    public boolean IsMatch(ECLScreenDesc scr) {
        if (scr == null) return true;
        if (ps == null) return false;
        // Same test as the static IsMatch, but a stored OIA takes precedence over the parent
        // session's.
        ECLOIA currentOia = oia != null ? oia :
                (ps.GetParent() != null ? ps.GetParent().GetOIA() : null);
        return scr.Matches(ps, currentOia);
    }

    public boolean isMatch(ECLScreenDesc scr) {
        return IsMatch(scr);
    }

    /**
     * Synchronized so PS and OIA events cannot run overlapping passes; each change event fires
     * every currently matching callback again, so a callback repeats while its screen stays up.
     */
    public synchronized void checkAllScreens() {
        if (ps == null) return;
        for (Map.Entry<ECLScreenDesc, ECLScreenNotify> entry : notifyMap.entrySet()) {
            ECLScreenDesc scr = entry.getKey();
            if (IsMatch(scr)) {
                try {
                    // A throwing callback does not stop the remaining entries from being tested.
                    entry.getValue().screenMatching(new ECLScreenRecoEvent(this, scr, ps));
                } catch (Exception ignored) {
                    // Don't let callback exceptions propagate
                }
            }
        }
    }

    /**
     * Dispose of this screen recognition engine and unregister all listeners.
     */
    public void dispose() {
        if (ps != null && internalListener != null) {
            ps.UnregisterPSEvent(internalListener);
        }
        if (ps != null) {
            // Must run before the clear below, since listenerMap is the only record of the
            // listeners handed to the presentation space.
            for (ECLPSListener listener : listenerMap.values()) {
                ps.UnregisterPSEvent(listener);
            }
        }
        if (oia != null && internalOiaListener != null) {
            oia.UnregisterOIAEvent(internalOiaListener);
        }
        notifyMap.clear();
        listenerMap.clear();
    }
}
