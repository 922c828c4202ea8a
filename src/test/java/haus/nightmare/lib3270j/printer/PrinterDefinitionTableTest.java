package haus.nightmare.lib3270j.printer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PrinterDefinitionTableTest {

    @Test
    void plainTextTableHasNoControlCodesSoFormattingIsSilentAndPagesEndWithFormFeed() {
        PrinterDefinitionTable pdt = PrinterDefinitionTable.createPlainTextPDT();
        for (String name : new String[] {"PAGE_FEED", "START_JOB", "START_BOLD", "SET_CPI_10", "SET_LPI_8"}) {
            assertFalse(pdt.hasControlCode(name), name);
            assertNull(pdt.getControlCode(name), name);
        }
        assertNull(pdt.translateChar('A'));

        PD3270 pd = new PD3270(new PrinterConfig());
        pd.writePrintString("A");
        pd.setBold(true);
        pd.setUnderline(true);
        pd.writePrintString("B");
        pd.formFeed();
        assertEquals("AB\f", pd.getCapturedText());
    }
}
