package haus.nightmare.lib3270j.ft.dir;

import java.util.List;

/**
 * Receives the result of a host directory listing. Both the parse-only listing of the host-access
 * API and the screen-scraping listing of the transfer front end report through it.
 */
public interface FileTransferHostDirectoryInterface {

    /**
     * Called with the entries found; the list may be empty.
     *
     * @param entries the parsed directory entries
     */
    void onDirectoryLoaded(List<? extends HostDirectoryEntry> entries);

    /**
     * Called when the listing could not be obtained or parsed.
     *
     * @param error the reason
     */
    void onDirectoryError(String error);

    /**
     * Reports the progress of a listing taken from the host screen: 4 when the listing starts,
     * 3 while its text is parsed, then 0 when entries were found or 1 when none were or the
     * listing failed. Callers that only want the result need not implement it.
     *
     * @param status the progress code
     */
    default void setStatus(int status) {
    }
}
