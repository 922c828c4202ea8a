/*
 * Feeds TSODirectoryParser and CMSDirectoryParser screen text as the host's LISTCAT, LISTDS and
 * LISTFILE commands print it, joined with newlines, and checks the entries each parser builds. The
 * cases are a catalog listing with one non-VSAM dataset and one VSAM cluster, a LISTDS attribute
 * table with its volume section, and CMS LISTFILE lines that carry trailing status text.
 */
package haus.nightmare.lib3270j.ft.dir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import org.junit.jupiter.api.Test;

class DirectoryParserTest {

    @Test
    void listcatGivesOneEntryPerCatalogHeader() {
        // The command echo and the READY line produce no entries. Each NONVSAM or CLUSTER header
        // starts a new entry, and the indented lines after it fill that entry's fields.
        String screen = String.join("\n",
                " TSO LISTCAT LEVEL(IBMUSER) ALL",
                "NONVSAM ------- IBMUSER.JCL.CNTL",
                "     IN-CAT --- CATALOG.MASTER",
                "       RECFM-------------FB     LRECL-------------80     BLKSIZE---------27920",
                "       VOLSER------------USR001     DEVTYPE------X'3010200F'",
                "CLUSTER ------- IBMUSER.KSDS",
                "       AVGLRECL---------100     MAXLRECL---------200",
                "       VOLSER------------USR002",
                "READY");
        List<TSODirectoryEntry> entries = TSODirectoryParser.parse(screen);

        assertEquals(2, entries.size());
        TSODirectoryEntry cntl = entries.get(0);
        assertEquals("IBMUSER.JCL.CNTL", cntl.getDatasetName());
        // getName gives the dataset name in single quotes, the fully qualified form, while
        // getDatasetName gives it bare.
        assertEquals("'IBMUSER.JCL.CNTL'", cntl.getName());
        assertEquals("USR001", cntl.getVolume());
        assertEquals("FB", cntl.getRecfm());
        assertEquals(80, cntl.getLrecl());
        assertEquals(27920, cntl.getBlksize());
        TSODirectoryEntry ksds = entries.get(1);
        assertEquals("IBMUSER.KSDS", ksds.getDatasetName());
        assertEquals("USR002", ksds.getVolume());
        // The CLUSTER header alone is what yields DSORG VSAM, since no line under it names a
        // DSORG.
        assertEquals("VSAM", ksds.getDsorg());
        // The first record length listed wins.
        assertEquals(100, ksds.getLrecl());
        // No RECFM line follows the cluster header, so the record format stays null rather than
        // taking the FB of the dataset above.
        assertNull(ksds.getRecfm());
    }

    @Test
    void listdsReadsTheAttributeAndVolumeSections() {
        // LISTDS prints the dataset name on its own line, then a header row whose dash-separated
        // names match the values in the row below by position, then the volume list.
        String screen = String.join("\n",
                "IBMUSER.DATA.TEXT",
                "--RECFM-LRECL-BLKSIZE-DSORG",
                "  VB    255   27998   PS",
                "--VOLUMES--",
                "  USR002",
                "READY");
        List<TSODirectoryEntry> entries = TSODirectoryParser.parse(screen);

        assertEquals(1, entries.size());
        TSODirectoryEntry e = entries.get(0);
        assertEquals("IBMUSER.DATA.TEXT", e.getDatasetName());
        assertEquals("VB", e.getRecfm());
        assertEquals(255, e.getLrecl());
        assertEquals(27998, e.getBlksize());
        assertEquals("PS", e.getDsorg());
        assertEquals("USR002", e.getVolume());
    }

    @Test
    void listfileSkipsStatusLinesAndFillsTheColumns() {
        // Each line holds filename, filetype, filemode, RECFM, LRECL, record count, a further
        // number not checked here, then date and time. The Ready line that ends the output is not
        // an entry.
        String screen = String.join("\n",
                "PROFILE  EXEC     A1 V         72         15          1  3/12/24 14:30:00",
                "TEST     DATA     A1 F         80        100          2 12/03/24 09:15:22",
                "NOTES    SCRIPT   B2 V        132          7          1 MORE...",
                "Ready; T=0.01/0.01 14:30:05");
        List<CMSDirectoryEntry> entries = CMSDirectoryParser.parse(screen);

        assertEquals(3, entries.size());
        CMSDirectoryEntry profile = entries.get(0);
        assertEquals("PROFILE EXEC A1", profile.getName());
        assertEquals("V", profile.getRecfm());
        assertEquals(72, profile.getLrecl());
        assertEquals(15, profile.getNumRecords());
        // The date keeps its unpadded month as printed, 3/12/24.
        assertEquals("3/12/24", profile.getDate());
        assertEquals("14:30:00", profile.getTime());
        CMSDirectoryEntry test = entries.get(1);
        assertEquals("TEST", test.getFilename());
        assertEquals("DATA", test.getFiletype());
        assertEquals("F", test.getRecfm());
        assertEquals(80, test.getLrecl());
        // The paging status at the end of a line is not part of the entry.
        CMSDirectoryEntry notes = entries.get(2);
        assertEquals("B2", notes.getFilemode());
        assertEquals(132, notes.getLrecl());
        // With MORE... where the date and time would be, the date is left null.
        assertNull(notes.getDate());
    }
}
