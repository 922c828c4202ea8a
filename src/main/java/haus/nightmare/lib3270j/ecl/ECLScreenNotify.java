package haus.nightmare.lib3270j.ecl;

/**
 * Called by {@link ECLScreenReco} when a registered screen appears.
 */
@FunctionalInterface
public interface ECLScreenNotify {

    /**
     * Called each time the screen matches a registered descriptor.
     *
     * @param event which recognizer, descriptor and PS matched
     */
    void screenMatching(ECLScreenRecoEvent event);
}
