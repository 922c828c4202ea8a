/*
 * Exposes a host presentation space through this package's API by forwarding each call to a
 * core-library presentation space. When the delegate is null, most methods return a fixed fallback
 * (0 sizes, position 1, empty strings, false) or do nothing, instead of failing. Core errors are
 * rethrown as this package's ECLErr, which carries only the message text. Row and column helpers
 * convert to positions first and then call the position forms, so a conversion error is raised
 * before any read, write or search. Each method has a lowercase twin that calls the capitalised
 * one.
 */
package com.ibm.eNetwork.ECL;

import com.ibm.eNetwork.ECL.event.ECLPSListener;

import java.io.Serializable;

/**
 * 3270j ECL-compatible PS wrapper.
 */
public class ECLPS implements ECLConstants, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /**
     * Null is allowed; most methods test it before every call through, and GetScreen with a char
     * array is the one form that does not.
     */
    private final haus.nightmare.lib3270j.ecl.ECLPS delegate;

    public ECLPS(haus.nightmare.lib3270j.ecl.ECLPS delegate) {
        this.delegate = delegate;
    }

    /**
     * Takes the presentation space that the core session returns; a null session gives a null
     * delegate.
     */
    public ECLPS(haus.nightmare.lib3270j.ecl.ECLSession delegate) {
        this(delegate != null ? delegate.GetPS() : null);
    }

    /**
     * Unwraps this package's session to its core session, then chains to the constructor above.
     */
    public ECLPS(ECLSession delegate) {
        this(delegate != null ? delegate.getDelegate() : null);
    }

    public haus.nightmare.lib3270j.ecl.ECLPS getDelegate() {
        return delegate;
    }

    /**
     * Screen size falls back to 0 when there is no delegate, as do rows and columns below.
     */
    public int GetSize() {
        return delegate != null ? delegate.GetSize() : 0;
    }

    public int getSize() {
        return GetSize();
    }

    public int GetRows() {
        return delegate != null ? delegate.GetRows() : 0;
    }

    public int getRows() {
        return GetRows();
    }

    public int GetCols() {
        return delegate != null ? delegate.GetCols() : 0;
    }

    public int getCols() {
        return GetCols();
    }

    /**
     * Same value as GetRows; it is kept as a second name.
     */
    public int GetSizeRows() {
        return GetRows();
    }

    public int GetSizeCols() {
        return GetCols();
    }

    /**
     * With no delegate, every row and column maps to position 1. Otherwise the core's error is
     * replaced by a new ECLErr with the same message, so the original stack trace is not kept.
     */
    public int ConvertRowColToPos(int row, int col) throws ECLErr {
        if (delegate != null) {
            try {
                return delegate.ConvertRowColToPos(row, col);
            } catch (haus.nightmare.lib3270j.ecl.ECLErr e) {
                throw new ECLErr(e.getMessage());
            }
        }
        return 1;
    }

    public int convertRowColToPos(int row, int col) throws ECLErr {
        return ConvertRowColToPos(row, col);
    }

    /**
     * Falls back to row 1 with no delegate, matching the position-1 fallback above.
     */
    public int ConvertPosToRow(int pos) throws ECLErr {
        if (delegate != null) {
            try {
                return delegate.ConvertPosToRow(pos);
            } catch (haus.nightmare.lib3270j.ecl.ECLErr e) {
                throw new ECLErr(e.getMessage());
            }
        }
        return 1;
    }

    public int convertPosToRow(int pos) throws ECLErr {
        return ConvertPosToRow(pos);
    }

    /**
     * Falls back to column 1 with no delegate.
     */
    public int ConvertPosToCol(int pos) throws ECLErr {
        if (delegate != null) {
            try {
                return delegate.ConvertPosToCol(pos);
            } catch (haus.nightmare.lib3270j.ecl.ECLErr e) {
                throw new ECLErr(e.getMessage());
            }
        }
        return 1;
    }

    public int convertPosToCol(int pos) throws ECLErr {
        return ConvertPosToCol(pos);
    }

    /**
     * The core writes the row and column into the caller's array; with no delegate the array is
     * left exactly as passed.
     */
    public void ConvertPosToRowCol(int pos, int[] rowCol) throws ECLErr {
        if (delegate != null) {
            try {
                delegate.ConvertPosToRowCol(pos, rowCol);
            } catch (haus.nightmare.lib3270j.ecl.ECLErr e) {
                throw new ECLErr(e.getMessage());
            }
        }
    }

    public void convertPosToRowCol(int pos, int[] rowCol) throws ECLErr {
        ConvertPosToRowCol(pos, rowCol);
    }

    /**
     * Returns a new array; with no delegate it is {1, 1}, i.e. row 1, column 1.
     */
    public int[] ConvertPosToRowCol(int pos) throws ECLErr {
        if (delegate != null) {
            try {
                return delegate.ConvertPosToRowCol(pos);
            } catch (haus.nightmare.lib3270j.ecl.ECLErr e) {
                throw new ECLErr(e.getMessage());
            }
        }
        return new int[] {1, 1};
    }

    public int[] convertPosToRowCol(int pos) throws ECLErr {
        return ConvertPosToRowCol(pos);
    }

    /**
     * Cursor queries report position, row or column 1 when there is no delegate.
     */
    public int GetCursorPos() {
        return delegate != null ? delegate.GetCursorPos() : 1;
    }

    public int getCursorPos() {
        return GetCursorPos();
    }

    public int GetCursorRow() {
        return delegate != null ? delegate.GetCursorRow() : 1;
    }

    public int getCursorRow() {
        return GetCursorRow();
    }

    public int GetCursorCol() {
        return delegate != null ? delegate.GetCursorCol() : 1;
    }

    public int getCursorCol() {
        return GetCursorCol();
    }

    /**
     * With no delegate the move is silently dropped; no error is raised.
     */
    public void SetCursorPos(int pos) throws ECLErr {
        if (delegate != null) {
            try {
                delegate.SetCursorPos(pos);
            } catch (haus.nightmare.lib3270j.ecl.ECLErr e) {
                throw new ECLErr(e.getMessage());
            }
        }
    }

    public void setCursorPos(int pos) throws ECLErr {
        SetCursorPos(pos);
    }

    public void SetCursorPos(int row, int col) throws ECLErr {
        if (delegate != null) {
            try {
                delegate.SetCursorPos(row, col);
            } catch (haus.nightmare.lib3270j.ecl.ECLErr e) {
                throw new ECLErr(e.getMessage());
            }
        }
    }

    public void setCursorPos(int row, int col) throws ECLErr {
        SetCursorPos(row, col);
    }

    /**
     * The offset value is passed twice, as the buffer offset and as the screen position.
     */
    public int GetString(char[] buffer, int offset, int len) throws ECLErr {
        return GetString(buffer, offset, len, offset);
    }

    /**
     * Returns the count that the core reports, or 0 when there is no delegate and the buffer is
     * left untouched.
     */
    public int GetString(char[] buffer, int offset, int len, int pos) throws ECLErr {
        if (delegate != null) {
            try {
                return delegate.GetString(buffer, offset, len, pos);
            } catch (haus.nightmare.lib3270j.ecl.ECLErr e) {
                throw new ECLErr(e.getMessage());
            }
        }
        return 0;
    }

    public int GetString(char[] buffer, int offset, int row, int col, int len) throws ECLErr {
        return GetString(buffer, offset, ConvertRowColToPos(row, col), len);
    }

    /**
     * Returns "" with no delegate, so callers can concatenate without a null check.
     */
    public String GetString(int pos, int len) throws ECLErr {
        if (delegate != null) {
            try {
                return delegate.GetString(pos, len);
            } catch (haus.nightmare.lib3270j.ecl.ECLErr e) {
                throw new ECLErr(e.getMessage());
            }
        }
        return "";
    }

    public String getString(int pos, int len) throws ECLErr {
        return GetString(pos, len);
    }

    /**
     * The row and column are converted to a position first; with no delegate that position is 1
     * and the read then returns "".
     */
    public String GetString(int row, int col, int len) throws ECLErr {
        return GetString(ConvertRowColToPos(row, col), len);
    }

    public String getString(int row, int col, int len) throws ECLErr {
        return GetString(row, col, len);
    }

    /**
     * With no delegate the write is dropped silently.
     */
    public void SetString(String text, int pos) throws ECLErr {
        if (delegate != null) {
            try {
                delegate.SetString(text, pos);
            } catch (haus.nightmare.lib3270j.ecl.ECLErr e) {
                throw new ECLErr(e.getMessage());
            }
        }
    }

    public void setString(String text, int pos) throws ECLErr {
        SetString(text, pos);
    }

    public void SetString(String text, int row, int col) throws ECLErr {
        SetString(text, ConvertRowColToPos(row, col));
    }

    public void setString(String text, int row, int col) throws ECLErr {
        SetString(text, row, col);
    }

    /**
     * Writes at the cursor position read just before the write; with no delegate both steps are
     * no-ops.
     */
    public void SetString(String text) throws ECLErr {
        SetString(text, GetCursorPos());
    }

    public void setString(String text) throws ECLErr {
        SetString(text);
    }

    /**
     * Same as SetString, so it still declares ECLErr, unlike the lowercase setText forms below.
     */
    public void SetText(String text, int pos) throws ECLErr {
        SetString(text, pos);
    }

    public void SetText(String text, int row, int col) throws ECLErr {
        SetString(text, row, col);
    }

    /**
     * Unlike SetString, this form declares no ECLErr and is passed straight to the delegate's
     * form that also counts from 1.
     */
    public void setText(String text, int pos) {
        if (delegate != null) {
            delegate.SetText(text, pos);
        }
    }

    public void setText(String text, int row, int col) {
        if (delegate != null) {
            delegate.SetText(text, row, col);
        }
    }

    /**
     * The core form reads its two numbers as direction and start, so the row and column are
     * passed as a forward direction (1) and the position they name.
     */
    public int SearchText(String text, int startRow, int startCol) {
        // The start is counted from 1 across the rows: on an 80-column screen, row 2, col 5 gives
        // (2 - 1) * 80 + 5 = 85. Returns 0 with no delegate.
        return delegate != null ? delegate.SearchText(text, 1, (startRow - 1) * delegate.GetCols() + startCol) : 0;
    }

    /**
     * Searches forward from startPos; 0 with no delegate.
     */
    public int SearchText(String text, int startPos) {
        return delegate != null ? delegate.SearchText(text, 1, startPos) : 0;
    }

    public int SearchText(String text) {
        return delegate != null ? delegate.SearchText(text) : 0;
    }

    /**
     * Searches forward from row and col; the length does not limit the search.
     */
    public int SearchText(String text, int row, int col, int len) throws ECLErr {
        return SearchText(text, ConvertRowColToPos(row, col));
    }

    /**
     * The SearchString forms call the matching SearchText form with the same arguments.
     */
    public int SearchString(String text, int startRow, int startCol) {
        return SearchText(text, startRow, startCol);
    }

    public int SearchString(String text, int startPos) {
        return SearchText(text, startPos);
    }

    public int SearchString(String text) {
        return SearchText(text);
    }

    public int SearchString(String text, int row, int col, int len) throws ECLErr {
        return SearchText(text, row, col, len);
    }

    /**
     * Returns 0 with no delegate, the same value used as the not-found fallback throughout.
     */
    public int SearchPS(String text) {
        return delegate != null ? delegate.SearchPS(text) : 0;
    }

    public int SearchPS(String text, int startPos) {
        return delegate != null ? delegate.SearchPS(text, startPos) : 0;
    }

    /**
     * The core form takes a start and end position, a direction and an ignore-case flag, so the
     * row, column and length become the span searched forward; the core matches no wildcards.
     */
    public int SearchPSExt(String text, int row, int col, int len, boolean caseSensitive, boolean wildcards) {
        // On an 80-column screen, row 3, col 1, len 80 gives start 161 and end 161 + 80 - 1 = 240,
        // exactly row 3. The caseSensitive flag is inverted because the core flag means ignore
        // case.
        int start = delegate != null ? (row - 1) * delegate.GetCols() + col : 0;
        return delegate != null ? delegate.SearchPSExt(text, start, start + len - 1, 1, !caseSensitive, false) : 0;
    }

    /**
     * Key sends are dropped silently when there is no delegate; none of the SendKeys forms report
     * failure.
     */
    public void SendKeys(String mnemonic) {
        if (delegate != null) delegate.SendKeys(mnemonic);
    }

    public void sendKeys(String mnemonic) {
        SendKeys(mnemonic);
    }

    public void SendKeys(String mnemonic, int pos) {
        if (delegate != null) delegate.SendKeys(mnemonic, pos);
    }

    public void sendKeys(String mnemonic, int pos) {
        SendKeys(mnemonic, pos);
    }

    public void SendKeys(String mnemonic, int row, int col) {
        if (delegate != null) delegate.SendKeys(mnemonic, row, col);
    }

    public void sendKeys(String mnemonic, int row, int col) {
        SendKeys(mnemonic, row, col);
    }

    public void SendCharacters(String mnemonic) {
        if (delegate != null) delegate.SendCharacters(mnemonic);
    }

    public void sendCharacters(String mnemonic) {
        SendCharacters(mnemonic);
    }

    public void SendCharacters(String mnemonic, int pos) {
        // Passes 0 as the length argument, as does the row/col form below; the four-argument form
        // passes the caller's length instead.
        if (delegate != null) delegate.SendCharacters(mnemonic, pos, 0);
    }

    public void sendCharacters(String mnemonic, int pos) {
        SendCharacters(mnemonic, pos);
    }

    public void SendCharacters(String mnemonic, int row, int col) {
        if (delegate != null) delegate.SendCharacters(mnemonic, row, col, 0);
    }

    public void sendCharacters(String mnemonic, int row, int col) {
        SendCharacters(mnemonic, row, col);
    }

    public void SendCharacters(String mnemonic, int row, int col, int len) {
        if (delegate != null) delegate.SendCharacters(mnemonic, row, col, len);
    }

    public void sendCharacters(String mnemonic, int row, int col, int len) {
        SendCharacters(mnemonic, row, col, len);
    }

    /**
     * A new empty array with no delegate, so callers can loop without a null check.
     */
    public String[] GetSendKeyMnemonics() {
        return delegate != null ? delegate.GetSendKeyMnemonics() : new String[0];
    }

    public String[] getSendKeyMnemonics() {
        return GetSendKeyMnemonics();
    }

    /**
     * Builds a new wrapper on every call, even around a null core list. GetField, GetFirstField
     * and GetNextField each call this, so each works on its own fresh list.
     */
    public ECLFieldList GetFieldList() {
        haus.nightmare.lib3270j.ecl.ECLFieldList list = (delegate != null) ? delegate.GetFieldList() : null;
        return new ECLFieldList(list, this);
    }

    public ECLFieldList getFieldList() {
        return GetFieldList();
    }

    /**
     * Looks the position up in a list built for this call; any lookup error comes from FindField.
     */
    public ECLField GetField(int pos) throws ECLErr {
        return GetFieldList().FindField(pos);
    }

    public ECLField getField(int pos) throws ECLErr {
        return GetField(pos);
    }

    public ECLField GetField(int row, int col) throws ECLErr {
        return GetFieldList().FindField(row, col);
    }

    public ECLField getField(int row, int col) throws ECLErr {
        return GetField(row, col);
    }

    public ECLField GetFirstField() {
        return GetFieldList().GetFirstField();
    }

    public ECLField getFirstField() {
        return GetFirstField();
    }

    /**
     * The field passed in is looked up in a newly built list, not in the list it came from.
     */
    public ECLField GetNextField(ECLField field) {
        return GetFieldList().GetNextField(field);
    }

    public ECLField getNextField(ECLField field) {
        return GetNextField(field);
    }

    /**
     * The notifier is handed to the core as is; with no delegate the registration is lost and no
     * event will ever arrive.
     */
    public void RegisterPSEvent(ECLPSNotify notification) {
        if (delegate != null) {
            delegate.RegisterPSEvent(notification);
        }
    }

    public void registerPSEvent(ECLPSNotify notification) {
        RegisterPSEvent(notification);
    }

    /**
     * Same as above, but with a timeout in seconds that is passed straight to the core.
     */
    public void RegisterPSEvent(ECLPSNotify notification, int timeoutSeconds) {
        if (delegate != null) {
            delegate.RegisterPSEvent(notification, timeoutSeconds);
        }
    }

    public void registerPSEvent(ECLPSNotify notification, int timeoutSeconds) {
        RegisterPSEvent(notification, timeoutSeconds);
    }

    /**
     * Registers for a screen that matches the description; with no delegate nothing is recorded.
     */
    public void RegisterPSEvent(ECLPSNotify notification, ECLScreenDesc screenDesc) {
        if (delegate != null) {
            delegate.RegisterPSEvent(notification, screenDesc);
        }
    }

    public void registerPSEvent(ECLPSNotify notification, ECLScreenDesc screenDesc) {
        RegisterPSEvent(notification, screenDesc);
    }

    public void RegisterPSEvent(ECLPSNotify notification, ECLScreenDesc screenDesc, int timeoutSeconds) {
        if (delegate != null) {
            delegate.RegisterPSEvent(notification, screenDesc, timeoutSeconds);
        }
    }

    public void registerPSEvent(ECLPSNotify notification, ECLScreenDesc screenDesc, int timeoutSeconds) {
        RegisterPSEvent(notification, screenDesc, timeoutSeconds);
    }

    /**
     * Removal is passed to the core; with no delegate it does nothing.
     */
    public void UnregisterPSEvent(ECLPSNotify notification) {
        if (delegate != null) {
            delegate.UnregisterPSEvent(notification);
        }
    }

    public void unregisterPSEvent(ECLPSNotify notification) {
        UnregisterPSEvent(notification);
    }

    /**
     * Listener registration is separate from the ECLPSNotify forms and is passed to the core's
     * listener overload.
     */
    public void RegisterPSEvent(ECLPSListener listener) {
        if (delegate != null) {
            delegate.RegisterPSEvent(listener);
        }
    }

    public void registerPSEvent(ECLPSListener listener) {
        RegisterPSEvent(listener);
    }

    public void UnregisterPSEvent(ECLPSListener listener) {
        if (delegate != null) {
            delegate.UnregisterPSEvent(listener);
        }
    }

    public void unregisterPSEvent(ECLPSListener listener) {
        UnregisterPSEvent(listener);
    }

    /**
     * Short-circuit: with no delegate this returns false at once, without waiting for the timeout.
     */
    public boolean WaitForScreen(ECLScreenDesc screenDesc, long timeoutMs) {
        return delegate != null && delegate.WaitForScreen(screenDesc, timeoutMs);
    }

    public boolean waitForScreen(ECLScreenDesc screenDesc, long timeoutMs) {
        return WaitForScreen(screenDesc, timeoutMs);
    }

    public boolean WaitForScreen(ECLScreenDesc screenDesc) {
        return delegate != null && delegate.WaitForScreen(screenDesc);
    }

    public boolean waitForScreen(ECLScreenDesc screenDesc) {
        return WaitForScreen(screenDesc);
    }

    /**
     * Also false at once with no delegate, so a false result can mean "no session" as well as a
     * timeout.
     */
    public boolean WaitWhileScreen(ECLScreenDesc screenDesc, long timeoutMs) {
        return delegate != null && delegate.WaitWhileScreen(screenDesc, timeoutMs);
    }

    public boolean waitWhileScreen(ECLScreenDesc screenDesc, long timeoutMs) {
        return WaitWhileScreen(screenDesc, timeoutMs);
    }

    public boolean WaitWhileScreen(ECLScreenDesc screenDesc) {
        return delegate != null && delegate.WaitWhileScreen(screenDesc);
    }

    public boolean waitWhileScreen(ECLScreenDesc screenDesc) {
        return WaitWhileScreen(screenDesc);
    }

    /**
     * The string forms return false at once with no delegate.
     */
    public boolean WaitForString(String str, long timeoutMs) {
        return delegate != null && delegate.WaitForString(str, timeoutMs);
    }

    public boolean waitForString(String str, long timeoutMs) {
        return WaitForString(str, timeoutMs);
    }

    public boolean WaitForString(String str) {
        return delegate != null && delegate.WaitForString(str);
    }

    public boolean waitForString(String str) {
        return WaitForString(str);
    }

    /**
     * This core call takes coordinates counted from 0, so row 1, col 1 is passed as 0, 0.
     */
    public boolean WaitForString(String str, int row, int col, long timeoutMs) {
        return delegate != null && delegate.WaitForString(str, row - 1, col - 1, timeoutMs);
    }

    public boolean waitForString(String str, int row, int col, long timeoutMs) {
        return WaitForString(str, row, col, timeoutMs);
    }

    /**
     * Same shift as above: row 3, col 10 reaches the core as 2, 9.
     */
    public boolean WaitForCursor(int row, int col, long timeoutMs) {
        return delegate != null && delegate.WaitForCursor(row - 1, col - 1, timeoutMs);
    }

    public boolean waitForCursor(int row, int col, long timeoutMs) {
        return WaitForCursor(row, col, timeoutMs);
    }

    /**
     * Keeps NUL characters as they are; use the four-argument form to turn them into spaces.
     */
    public ECLPSUpdate GetScreen(int row, int col, int len) throws ECLErr {
        return GetScreen(row, col, len, false);
    }

    /**
     * The span runs from (row, col) for len characters and may wrap onto later rows.
     */
    public ECLPSUpdate GetScreen(int row, int col, int len, boolean replaceNull) throws ECLErr {
        int pos = ConvertRowColToPos(row, col);
        char[] updates = new char[len];
        GetString(updates, len, pos, len);
        // Turns each NUL cell into a space so the text prints as blanks; other characters are left
        // unchanged.
        if (replaceNull) {
            for (int i = 0; i < updates.length; i++) {
                if (updates[i] == '\0') {
                    updates[i] = ' ';
                }
            }
        }

        // The end is the last cell read, pos + len - 1; with positions counted from 1 on 80
        // columns, row 1, col 75, len 10 ends at position 84, i.e. row 2, col 4.
        int endRow = ConvertPosToRow(pos + len - 1);
        int endCol = ConvertPosToCol(pos + len - 1);
        return new ECLPSUpdate(this, row, col, endRow, endCol, new String(updates));
    }

    /**
     * The span length is (endRow - beginRow) * cols + endCol - beginCol + 1; rows 1 to 2, cols 1
     * to 80 on an 80-column screen gives 80 + 79 + 1 = 160.
     */
    public int GetScreen(char[] ascii, int len, int beginRow, int beginCol, int endRow, int endCol) {
        return delegate.GetScreen(ascii, len, beginRow, beginCol,
                (endRow - beginRow) * delegate.GetCols() + endCol - beginCol + 1, 1);
    }

    /**
     * The DBCS tests return false when there is no delegate; otherwise each answer comes from the
     * core.
     */
    public boolean IsDBCSChar(int pos) {
        return delegate != null && delegate.IsDBCSChar(pos);
    }

    public boolean isDBCSChar(int pos) {
        return IsDBCSChar(pos);
    }

    public boolean IsDBCSChar(int row, int col) {
        return delegate != null && delegate.IsDBCSChar(row, col);
    }

    public boolean isDBCSChar(int row, int col) {
        return IsDBCSChar(row, col);
    }

    /**
     * The first-byte and second-byte tests each have position and row/col forms; the row/col
     * values go to the core unchanged.
     */
    public boolean IsDBCS1stChar(int pos) {
        return delegate != null && delegate.IsDBCS1stChar(pos);
    }

    public boolean isDBCS1stChar(int pos) {
        return IsDBCS1stChar(pos);
    }

    public boolean IsDBCS1stChar(int row, int col) {
        return delegate != null && delegate.IsDBCS1stChar(row, col);
    }

    public boolean isDBCS1stChar(int row, int col) {
        return IsDBCS1stChar(row, col);
    }

    public boolean IsDBCS2ndChar(int pos) {
        return delegate != null && delegate.IsDBCS2ndChar(pos);
    }

    public boolean isDBCS2ndChar(int pos) {
        return IsDBCS2ndChar(pos);
    }

    public boolean IsDBCS2ndChar(int row, int col) {
        return delegate != null && delegate.IsDBCS2ndChar(row, col);
    }

    public boolean isDBCS2ndChar(int row, int col) {
        return IsDBCS2ndChar(row, col);
    }

    /**
     * The shift-out, shift-in and combined tests take only a position, and each is false with no
     * delegate.
     */
    public boolean IsSOChar(int pos) {
        return delegate != null && delegate.IsSOChar(pos);
    }

    public boolean isSOChar(int pos) {
        return IsSOChar(pos);
    }

    public boolean IsSIChar(int pos) {
        return delegate != null && delegate.IsSIChar(pos);
    }

    public boolean isSIChar(int pos) {
        return IsSIChar(pos);
    }

    public boolean IsSOSIChar(int pos) {
        return delegate != null && delegate.IsSOSIChar(pos);
    }

    public boolean isSOSIChar(int pos) {
        return IsSOSIChar(pos);
    }
}
