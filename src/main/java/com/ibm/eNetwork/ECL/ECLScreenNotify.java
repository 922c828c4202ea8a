package com.ibm.eNetwork.ECL;

/**
 * Callback used when a screen descriptor is recognized.
 */
public interface ECLScreenNotify {
    /**
     * Called when the monitored screen descriptor matches.
     *
     * @param event screen recognition event
     */
    void screenMatching(ECLScreenRecoEvent event);
}
