package haus.nightmare.lib3270j.ft;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.ecl.ECLXfer;

/**
 * Handle for CMS print-file transfers of one session, obtained from
 * {@link ECLXfer#getCMSPrintXfer()}. It keeps the session's transfer object and code page, over
 * which such transfers run.
 */
public class CMSPrintXfer {

    private final ECLXfer xfer;
    private final EbcdicTranslator translator;

    /**
     * Creates the handle.
     *
     * @param xfer       the session's transfer object
     * @param translator the session's code page
     */
    public CMSPrintXfer(ECLXfer xfer, EbcdicTranslator translator) {
        // Both are stored as given and never reassigned. The handle keeps no transfer state of its
        // own.
        this.xfer = xfer;
        this.translator = translator;
    }
}
