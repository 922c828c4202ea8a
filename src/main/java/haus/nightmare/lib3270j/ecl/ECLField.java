package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.protocol.DS3270Constants;

import java.util.Objects;

/**
 * ECL Field - 3270 Field Descriptor
 *
 * <p>Represents a 3270 field consisting of a Field Attribute (FA) and the
 * characters it defines.
 *
 * <p>Each ECLField has an associated presentation space. The field's location
 * and lengths are expressed in terms of offsets into that presentation space.
 * Thus, the same ECLField for a screen <b>cannot</b> be used to access data
 * on another screen.
 *
 */
public class ECLField {

    /** The presentation space this field belongs to */
    private final ECLPS ps;

    /** Offset of the Field Attribute character */
    private final int startPos;

    /** Offset of the first data byte */
    private final int dataStart;

    /** Offset of the last data byte */
    private final int endPos;

    /** Number of data bytes */
    private final int length;

    /** Raw Field Attribute byte */
    private final byte attribute;

    /**
     * Create a new ECLField instance.
     *
     * @param ps         the presentation space this field belongs to
     * @param startPos   offset of the Field Attribute character
     * @param dataStart  offset of the first data byte
     * @param endPos     offset of the last data byte
     * @param length     number of data bytes
     * @param attribute  raw Field Attribute byte
     */
    public ECLField(ECLPS ps, int startPos, int dataStart, int endPos, int length, byte attribute) {
        // No range checks are done. The caller must supply offsets that lie inside ps and a length
        // that matches the dataStart..endPos span, including any wrap.
        this.ps = ps;
        this.startPos = startPos;
        this.dataStart = dataStart;
        this.endPos = endPos;
        this.length = length;
        this.attribute = attribute;
    }

    // -----------------------------------------------------------------------
    // Accessors: presentation space / attribute
    // -----------------------------------------------------------------------

    /**
     * Returns the presentation space this field belongs to.
     *
     * @return the presentation space this field belongs to.
     */
    public ECLPS getPS() {
        return this.ps;
    }

    /**
     * Returns the presentation space this field belongs to.
     *
     * @return the presentation space this field belongs to.
     */
    public ECLPS GetPS() {
        return this.ps;
    }

    /**
     * Returns the raw Field Attribute byte.
     *
     * @return the raw Field Attribute byte.
     */
    public byte getAttributeByte() {
        return this.attribute;
    }

    // -----------------------------------------------------------------------
    // Accessors: position
    // -----------------------------------------------------------------------

    /**
     * Returns the field start offset (Field Attribute position in the buffer).
     *
     * @return the field start offset (Field Attribute position in the buffer).
     */
    public int getStart() {
        return this.startPos;
    }

    /**
     * Returns the field start offset (Field Attribute position in the buffer).
     *
     * @return the field start offset (Field Attribute position in the buffer).
     */
    public int GetStart() {
        return this.getStart();
    }

    /**
     * Returns the offset of the first data byte.
     *
     * @return the offset of the first data byte.
     */
    public int getDataStart() {
        return this.dataStart;
    }

    /**
     * Returns the offset of the first data byte.
     *
     * @return the offset of the first data byte.
     */
    public int GetDataStart() {
        return this.getDataStart();
    }

    /**
     * Returns the field end offset (last data byte position in the buffer).
     *
     * @return the field end offset (last data byte position in the buffer).
     */
    public int getEnd() {
        return this.endPos;
    }

    /**
     * Returns the field end offset (last data byte position in the buffer).
     *
     * @return the field end offset (last data byte position in the buffer).
     */
    public int GetEnd() {
        return this.getEnd();
    }

    // -----------------------------------------------------------------------
    // Accessors: length
    // -----------------------------------------------------------------------

    /**
     * Returns the number of data bytes in the field.
     *
     * @return the number of data bytes in the field.
     */
    public int getLength() {
        return this.length;
    }

    /**
     * Returns the number of data bytes in the field.
     *
     * @return the number of data bytes in the field.
     */
    public int GetLength() {
        return this.getLength();
    }

    // -----------------------------------------------------------------------
    // Accessors: row/col derivations
    // -----------------------------------------------------------------------

    /**
     * Returns the row number of the Field Attribute start position.
     *
     * @return the row number of the Field Attribute start position.
     */
    public int getStartRow() {
        // A column count of zero or less gives row and column 0 instead of dividing by zero. This
        // guard is repeated in each row and column getter.
        int cols = this.ps.getCols();
        // For example, with 80 columns, startPos 165 is row 2 (165 / 80) and column 5 (165 % 80).
        return (cols > 0) ? (this.startPos / cols) : 0;
    }

    /**
     * Returns the row number of the Field Attribute start position.
     *
     * @return the row number of the Field Attribute start position.
     */
    public int GetStartRow() {
        return this.getStartRow();
    }

    /**
     * Returns the column number of the Field Attribute start position.
     *
     * @return the column number of the Field Attribute start position.
     */
    public int getStartCol() {
        int cols = this.ps.getCols();
        return (cols > 0) ? (this.startPos % cols) : 0;
    }

    /**
     * Returns the column number of the Field Attribute start position.
     *
     * @return the column number of the Field Attribute start position.
     */
    public int GetStartCol() {
        return this.getStartCol();
    }

    /**
     * Returns the row number of the last data byte position.
     *
     * @return the row number of the last data byte position.
     */
    public int getEndRow() {
        int cols = this.ps.getCols();
        return (cols > 0) ? (this.endPos / cols) : 0;
    }

    /**
     * Returns the row number of the last data byte position.
     *
     * @return the row number of the last data byte position.
     */
    public int GetEndRow() {
        return this.getEndRow();
    }

    /**
     * Returns the column number of the last data byte position.
     *
     * @return the column number of the last data byte position.
     */
    public int getEndCol() {
        int cols = this.ps.getCols();
        return (cols > 0) ? (this.endPos % cols) : 0;
    }

    /**
     * Returns the column number of the last data byte position.
     *
     * @return the column number of the last data byte position.
     */
    public int GetEndCol() {
        return this.getEndCol();
    }

    // -----------------------------------------------------------------------
    // Accessors: attribute helpers
    // -----------------------------------------------------------------------

    /**
     * Obtains the Field Attribute byte from the screen buffer at startPos.
     * Falls back to the stored attribute field if the screen buffer is unavailable.
     */
    private byte getLiveAttribute() {
        // The attribute is read from the buffer cell each time, so these getters see changes made
        // after this field was built. The stored byte is used only when there is no buffer or the
        // cell no longer holds a field attribute.
        if (this.ps != null && this.ps.getScreenBuffer() != null) {
            haus.nightmare.lib3270j.screen.ExtendedAttribute ea =
                this.ps.getScreenBuffer().getCell(this.startPos);
            if (ea.isFieldAttribute()) {
                return ea.fa;
            }
        }
        return this.attribute;
    }

    /**
     * Test if the Modified Data Tag (MDT) is set.
     *
     * @return {@code true} if modified, {@code false} otherwise.
     */
    public boolean isModified() {
        // Masking with 0xFF turns the signed byte into the unsigned range 0 to 255 that the
        // DS3270Constants tests expect.
        return DS3270Constants.faIsModified(getLiveAttribute() & 0xFF);
    }

    /**
     * Test if the Modified Data Tag (MDT) is set.
     *
     * @return {@code true} if modified, {@code false} otherwise.
     */
    public boolean IsModified() {
        return this.isModified();
    }

    /**
     * Test if protected (not keyboard-enterable).
     *
     * @return {@code true} if protected, {@code false} if unprotected.
     */
    public boolean isProtected() {
        return DS3270Constants.faIsProtected(getLiveAttribute() & 0xFF);
    }

    /**
     * Test if protected (not keyboard-enterable).
     *
     * @return {@code true} if protected, {@code false} if unprotected.
     */
    public boolean IsProtected() {
        return this.isProtected();
    }

    /**
     * Test if the field is numeric.
     *
     * @return {@code true} if numeric, {@code false} if alphanumeric.
     */
    public boolean isNumeric() {
        return DS3270Constants.faIsNumeric(getLiveAttribute() & 0xFF);
    }

    /**
     * Test if the field is numeric.
     *
     * @return {@code true} if numeric, {@code false} if alphanumeric.
     */
    public boolean IsNumeric() {
        return this.isNumeric();
    }

    /**
     * Test if high intensity display.
     *
     * @return {@code true} if high intensity, {@code false} if normal.
     */
    public boolean isHighIntensity() {
        return DS3270Constants.faIsHigh(getLiveAttribute() & 0xFF);
    }

    /**
     * Test if high intensity display.
     *
     * @return {@code true} if high intensity, {@code false} if normal.
     */
    public boolean IsHighIntensity() {
        return this.isHighIntensity();
    }

    /**
     * Test if the field is hidden (zero display width).
     *
     * @return {@code true} if hidden, {@code false} if displayed.
     */
    public boolean isHidden() {
        return DS3270Constants.faIsZero(getLiveAttribute() & 0xFF);
    }

    /**
     * Test if the field is hidden (zero display width).
     *
     * @return {@code true} if hidden, {@code false} if displayed.
     */
    public boolean IsHidden() {
        return this.isHidden();
    }

    /**
     * Test if the field is displayed (not hidden).
     *
     * @return {@code true} if displayed, {@code false} if hidden.
     */
    public boolean isDisplay() {
        return !this.isHidden();
    }

    /**
     * Test if the field is displayed (not hidden).
     *
     * @return {@code true} if displayed, {@code false} if hidden.
     */
    public boolean IsDisplay() {
        return this.isDisplay();
    }

    /**
     * Test if the field is pen detectable.
     * True when not protected and the low bits (0x0C) are non-zero.
     *
     * @return {@code true} if pen detectable, {@code false} otherwise.
     */
    public boolean isPenDetectable() {
        // 0x0C selects the two display-mode bits of the attribute. Any non-zero value there,
        // together with an unprotected field, counts as detectable.
        return !this.isProtected() &&
               ((getLiveAttribute() & 0x0C) != 0);
    }

    /**
     * Test if the field is pen detectable.
     * True when not protected and the low bits (0x0C) are non-zero.
     *
     * @return {@code true} if pen detectable, {@code false} otherwise.
     */
    public boolean IsPenDetectable() {
        return this.isPenDetectable();
    }

    /**
     * Set the Field Attribute byte at the field start position.
     * Updates the backing ScreenBuffer so the change is visible on refresh.
     *
     * @param faByte the new Field Attribute value
     */
    public void setFieldAttribute(char faByte) {
        if (this.ps != null && this.ps.getScreenBuffer() != null) {
            haus.nightmare.lib3270j.screen.ExtendedAttribute ea =
                this.ps.getScreenBuffer().getCell(this.startPos);
            // Unlike setModified, this writes the byte even when the cell is not currently a field
            // attribute.
            if (ea != null) {
                ea.fa = (byte) (faByte & 0xFF);
                // The whole buffer is marked changed and the display snapshot is rebuilt, so the
                // new attribute shows on the next refresh.
                this.ps.getScreenBuffer().markAllChanged();
                this.ps.getScreenBuffer().updateDisplaySnapshot();
            }
        }
    }

    /**
     * Set the Field Attribute byte at the field start position.
     *
     * @param faByte the new Field Attribute value
     */
    public void SetFieldAttribute(char faByte) {
        this.setFieldAttribute(faByte);
    }

    // -----------------------------------------------------------------------
    // Accessors: text planes
    // -----------------------------------------------------------------------

    /**
     * Returns the offset of the Field Attribute position (same as getStart).
     *
     * @return the offset of the Field Attribute position (same as getStart).
     */
    public int getStartFieldPos() {
        return this.startPos;
    }

    /**
     * Returns the offset of the Field Attribute position (same as getStart).
     *
     * @return the offset of the Field Attribute position (same as getStart).
     */
    public int GetStartFieldPos() {
        return this.getStartFieldPos();
    }

    /**
     * Copy field data planes from the presentation space.
     * Returns an array of {@link #getLength()} chars read from the
     * specified plane at the field's data start position.
     *
     * @param planeType one of {@code PLANE_TEXT}, {@code PLANE_COLOR}, etc.
     * @return array of length {@link #getLength()}
     */
    public char[] copyPlanes(int planeType) {
        // A non-positive length or a missing presentation space gives an empty array rather than
        // an error.
        if (this.length <= 0 || this.ps == null) {
            return new char[0];
        }
        char[] result = new char[this.length];
        this.ps.getPlane(planeType, result, this.dataStart, this.length);
        return result;
    }

    /**
     * Copy field data planes from the presentation space.
     *
     * @param planeType one of {@code PLANE_TEXT}, {@code PLANE_COLOR}, etc.
     * @return array of length {@link #getLength()}
     */
    public char[] CopyPlanes(int planeType) {
        return this.copyPlanes(planeType);
    }

    /**
     * Test if the field is pen selectable.
     *
     * @return {@code true} if pen selectable, {@code false} otherwise.
     */
    public boolean isPenSelectable() {
        return DS3270Constants.faIsSelectable(getLiveAttribute() & 0xFF);
    }

    /**
     * Test if the field is pen selectable.
     *
     * @return {@code true} if pen selectable, {@code false} otherwise.
     */
    public boolean IsPenSelectable() {
        return this.isPenSelectable();
    }

    /**
     * Returns the raw Field Attribute byte as an unsigned value (0–255)
     * read live from the screen buffer.
     *
     * @return the Field Attribute byte value.
     */
    public short getAttribute() {
        // The returned value is widened to short so that attribute bytes of 0x80 and above stay
        // positive.
        return (short) (getLiveAttribute() & 0xFF);
    }

    /**
     * Returns the raw Field Attribute byte as an unsigned value (0–255).
     *
     * @return the Field Attribute byte value.
     */
    public short GetAttribute() {
        return this.getAttribute();
    }

    /**
     * Returns the field text as a String.
     *
     * @return the field text (trailing nulls/spaces not stripped).
     */
    public String getText() {
        if (this.length <= 0) return "";
        // The text is read from dataStart, which is one past the attribute, so the attribute
        // character is never part of the returned text.
        return this.ps.getString(this.dataStart, this.length);
    }

    /**
     * Returns the field text as a String.
     *
     * @return the field text.
     */
    public String GetText() {
        return this.getText();
    }

    /**
     * Returns the field text as a String.
     * Equivalent to {@link #GetText()}.
     *
     * @return the field text.
     */
    public String getString() {
        return this.getText();
    }

    /**
     * Returns the field text as a String.
     * Equivalent to {@link #getText()}.
     *
     * @return the field text.
     */
    public String GetString() {
        return this.getText();
    }

    /**
     * Set the field text. Silently ignored for protected or empty fields.
     *
     * @param s the new text to place in the field
     */
    public void setText(String s) {
        // This fails silently for protected fields. SetText is the variant that throws ECLErr
        // instead.
        if (this.isProtected()) return;
        if (this.length <= 0) return;
        // The string is written from dataStart and is not cut to this field's length. Whether a
        // longer string is stopped or spills over depends on ps.setText.
        this.ps.setText(s, this.dataStart);
    }

    /**
     * Set the field text.
     *
     * @param s the new text to place in the field
     * @throws ECLErr if the field is protected
     */
    public void SetText(String s) throws ECLErr {
        if (this.isProtected()) {
            // This check runs before setText's own check, so callers of SetText get an exception
            // instead of a silent no-op.
            throw new ECLErr("ECLField:SetText", "ECL0015", "Field is protected");
        }
        this.setText(s);
    }

    /**
     * Set the field text.
     * Equivalent to {@link #SetText(String)}.
     *
     * @param s the new text
     * @throws ECLErr if the field is protected
     */
    public void SetString(String s) throws ECLErr {
        this.SetText(s);
    }

    // -----------------------------------------------------------------------
    // Selector pen helpers
    // -----------------------------------------------------------------------

    /**
     * Returns the selector pen type based on the first character of the field.
     * '?' indicates unselected, '>' indicates selected.
     *
     * @return '?', '>', or ' '
     */
    public char getSelectorPenType() {
        if (this.length <= 0) return ' ';
        String text = this.getText();
        if (text.isEmpty()) return ' ';
        char first = text.charAt(0);
        return (first == '?' || first == '>') ? first : ' ';
    }

    /**
     * Returns the selector pen type. Equivalent to {@link #getSelectorPenType()}.
     *
     * @return '?', '>', or ' '
     */
    public char GetSelectorPenType() {
        return this.getSelectorPenType();
    }

    /**
     * Mark the field as selected: if the first character is '?', replace with '>'.
     * No change for protected fields.
     */
    public void selectField() {
        if (this.isProtected() || this.length <= 0) return;
        String text = this.getText();
        if (text.isEmpty()) return;
        if (text.charAt(0) == '?') {
            // Only the first character is swapped, and the rest of the current text is written
            // back unchanged. An empty field or one that does not start with '?' is left alone.
            String rest = (text.length() > 1) ? text.substring(1) : "";
            this.setText(">" + rest);
        }
    }

    /**
     * Select the field. Equivalent to {@link #selectField()}.
     */
    public void SelectField() {
        this.selectField();
    }

    /**
     * Deselect the field: if the first character is '>', replace with '?'.
     * No change for protected fields.
     */
    public void deSelectField() {
        if (this.isProtected() || this.length <= 0) return;
        String text = this.getText();
        if (text.isEmpty()) return;
        if (text.charAt(0) == '>') {
            String rest = (text.length() > 1) ? text.substring(1) : "";
            this.setText("?" + rest);
        }
    }

    /**
     * Deselect the field. Equivalent to {@link #deSelectField()}.
     */
    public void DeSelectField() {
        this.deSelectField();
    }

    // -----------------------------------------------------------------------
    // Wrapped field detection
    // -----------------------------------------------------------------------

    /**
     * Returns {@code true} if this is a wrapped field.
     * A field is wrapped when the field start position is numerically greater
     * than the last data offset, meaning the field wraps around the end of
     * the presentation space.
     *
     * @return {@code true} if the field wraps, {@code false} otherwise.
     */
    public boolean isWrapped() {
        // The field wraps when its attribute comes after its last data byte. For example, on a
        // 1920-cell screen, startPos 1900 with endPos 30 is wrapped.
        return this.startPos > this.endPos;
    }

    /**
     * Returns {@code true} if this is a wrapped field.
     *
     * @return {@code true} if the field wraps, {@code false} otherwise.
     */
    public boolean IsWrapped() {
        return this.isWrapped();
    }

    /**
     * Returns the last data position offset.
     * Equivalent to {@link #getEnd()}.
     *
     * @return the last data position offset.
     */
    public int getDataEnd() {
        return this.endPos;
    }

    /**
     * Returns the last data position offset.
     * Equivalent to {@link #GetEnd()}.
     *
     * @return the last data position offset.
     */
    public int GetDataEnd() {
        return this.getDataEnd();
    }

    // -----------------------------------------------------------------------
    // Position helpers
    // -----------------------------------------------------------------------

    /**
     * Check if a buffer offset falls within the field's range.
     * Handles wrapped fields: if the field spans the end of the buffer,
     * checks both the tail and the beginning.
     * Equivalent to {@link #Contains(int)}.
     *
     * @param offset absolute offset into the presentation space
     * @return {@code true} if the offset is within the field's region
     */
    public boolean contains(int offset) {
        if (this.ps == null) return false;
        int bufSize = this.ps.getSize();
        if (bufSize <= 0) return false;
        // The offset is normalised into 0..bufSize-1 before comparing. For example, with 1920
        // cells, 1925 becomes 5 and -1 becomes 1919.
        int pos = offset % bufSize;
        if (pos < 0) pos += bufSize;

        // The range includes the attribute position startPos as well as the data bytes.
        if (this.startPos <= this.endPos) {
            // Normal (non-wrapped) field
            return pos >= this.startPos && pos <= this.endPos;
        } else {
            // Wrapped field: data spans from startPos to end-of-buffer,
            // then from 0 to endPos
            return pos >= this.startPos || pos <= this.endPos;
        }
    }

    /**
     * Check if a buffer offset falls within the field's range.
     * Equivalent to {@link #contains(int)}.
     *
     * @param offset absolute offset into the presentation space
     * @return {@code true} if the offset is within the field's region
     */
    public boolean Contains(int offset) { return this.contains(offset); }

    /**
     * Check if a (row, col) position falls within the field's range.
     * Equivalent to {@link #Contains(int, int)}.
     *
     * @param row the row number (0-based)
     * @param col the column number (0-based)
     * @return {@code true} if the position is within the field's region
     */
    public boolean contains(int row, int col) {
        if (this.ps == null) return false;
        int cols = this.ps.getCols();
        // No check is made that col < cols, so a column past the edge falls onto the next row. For
        // example, (0, 85) with 80 columns is treated as offset 85.
        return this.contains(row * cols + col);
    }

    /**
     * Check if a (row, col) position falls within the field's range.
     * Equivalent to {@link #contains(int, int)}.
     *
     * @param row the row number (0-based)
     * @param col the column number (0-based)
     * @return {@code true} if the position is within the field's region
     */
    public boolean Contains(int row, int col) { return this.contains(row, col); }

    // -----------------------------------------------------------------------
    // Field state manipulation
    // -----------------------------------------------------------------------

    /**
     * Set or clear the Modified Data Tag (MDT) in the field attribute byte.
     * Updates the backing ScreenBuffer so the change is visible on refresh.
     * Equivalent to {@link #SetModified(boolean)}.
     *
     * @param flag {@code true} to set MDT, {@code false} to clear it
     */
    public void setModified(boolean flag) {
        if (this.ps == null || this.ps.getScreenBuffer() == null) return;
        haus.nightmare.lib3270j.screen.ExtendedAttribute ea =
            this.ps.getScreenBuffer().getCell(this.startPos);
        // Only a cell that holds a field attribute is changed, so an out-of-date field cannot flip
        // bit 0 of an ordinary character cell.
        if (!ea.isFieldAttribute()) return;
        // Bit 0x01 of the field attribute is the MDT
        if (flag) {
            // Bit 0x01 is the MDT. The other attribute bits are kept.
            ea.fa |= (byte) 1;
        } else {
            ea.fa &= (byte) ~1;
        }
        this.ps.getScreenBuffer().markAllChanged();
        this.ps.getScreenBuffer().updateDisplaySnapshot();
    }

    /**
     * Set or clear the Modified Data Tag (MDT) in the field attribute byte.
     * Equivalent to {@link #setModified(boolean)}.
     *
     * @param flag {@code true} to set MDT, {@code false} to clear it
     */
    public void SetModified(boolean flag) { this.setModified(flag); }

    /**
     * Erase the field data (set all field characters to null).
     * Does nothing on protected fields. Clears the MDT afterwards.
     * Equivalent to {@link #Erase()}.
     */
    public void erase() {
        if (this.isProtected() || this.length <= 0) return;
        if (this.ps == null || this.ps.getScreenBuffer() == null) return;

        haus.nightmare.lib3270j.screen.ScreenBuffer buf = this.ps.getScreenBuffer();
        int bufSize = buf.getRows() * buf.getCols();
        if (bufSize <= 0) return;

        for (int i = 0; i < this.length; i++) {
            // The index wraps modulo the buffer size, so a field running past the last cell
            // continues at offset 0.
            int idx = (this.dataStart + i) % bufSize;
            haus.nightmare.lib3270j.screen.ExtendedAttribute ea = buf.getCell(idx);
            // Both the EBCDIC code and the Unicode value are cleared so that the two stay
            // consistent for readers of either one.
            ea.ec = 0;       // null character
            ea.ucs4 = 0;
        }
        // Restore MDT state (we wrote to the buffer but don't want MDT set)
        this.setModified(false);
        buf.markAllChanged();
        buf.updateDisplaySnapshot();
    }

    /**
     * Erase the field data. Equivalent to {@link #erase()}.
     */
    public void Erase() { this.erase(); }

    // -----------------------------------------------------------------------
    // DBCS helpers
    // -----------------------------------------------------------------------

    /**
     * Test if the field contains any DBCS characters
     * (cells whose DBCS state is 1 to 4).
     * Equivalent to {@link #IsDBCS()}.
     *
     * @return {@code true} if any DBCS cell is found
     */
    public boolean isDBCS() {
        if (this.ps == null || this.length <= 0) {
            return false;
        }

        haus.nightmare.lib3270j.screen.ScreenBuffer buffer = this.ps.getScreenBuffer();
        if (buffer == null) {
            return false;
        }

        int bufferSize = buffer.getRows() * buffer.getCols();
        if (bufferSize <= 0) {
            return false;
        }

        for (int i = 0; i < this.length; i++) {
            int index = (this.dataStart + i) % bufferSize;
            haus.nightmare.lib3270j.screen.ExtendedAttribute cell = buffer.getCell(index);
            if (cell == null) {
                continue;
            }

            // Any DBCS state from 1 to 4 counts. State 0 is treated as single-byte.
            if (cell.db == 1
                    || cell.db == 2
                    || cell.db == 4
                    || cell.db == 3) {
                return true;
            }
        }

        return false;
    }

    /**
     * Test if the field contains any DBCS characters.
     * Equivalent to {@link #isDBCS()}.
     *
     * @return {@code true} if any DBCS cell is found
     */
    public boolean IsDBCS() { return this.isDBCS(); }

    /**
     * Test if the field contains only DBCS characters
     * (blank or null single-byte cells are ignored).
     * Equivalent to {@link #IsDBCSOnly()}.
     *
     * @return {@code true} if at least one DBCS cell and no other content is found
     */
    public boolean isDBCSOnly() {
        if (this.ps == null || this.length <= 0) {
            return false;
        }

        haus.nightmare.lib3270j.screen.ScreenBuffer buffer = this.ps.getScreenBuffer();
        if (buffer == null) {
            return false;
        }

        int bufferSize = buffer.getRows() * buffer.getCols();
        if (bufferSize <= 0) {
            return false;
        }

        boolean foundDbcs = false;

        for (int i = 0; i < this.length; i++) {
            int index = (this.dataStart + i) % bufferSize;
            haus.nightmare.lib3270j.screen.ExtendedAttribute cell = buffer.getCell(index);
            if (cell == null) {
                continue;
            }

            if (cell.db == 1
                    || cell.db == 2
                    || cell.db == 4
                    || cell.db == 3) {
                foundDbcs = true;
                continue;
            }

            // Null or blank cells, whether as EBCDIC 0x00 or 0x40 or as Unicode NUL or space, do
            // not break "DBCS only". An all-blank field still returns false because no DBCS cell
            // was found.
            if (cell.ec == 0x00 || cell.ec == 0x40 || cell.ucs4 == '\0' || cell.ucs4 == ' ') {
                continue;
            }

            return false;
        }

        return foundDbcs;
    }

    /**
     * Test if the field contains only DBCS characters.
     * Equivalent to {@link #isDBCSOnly()}.
     *
     * @return {@code true} if at least one DBCS cell and no other content is found
     */
    public boolean IsDBCSOnly() { return this.isDBCSOnly(); }

    // -----------------------------------------------------------------------
    // Object overrides
    // -----------------------------------------------------------------------

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ECLField)) return false;
        ECLField other = (ECLField) o;
        // Equality ignores ps and the attribute. Fields from different screens that have the same
        // offsets are equal, even though they must not be used interchangeably.
        return this.startPos == other.startPos
            && this.endPos == other.endPos
            && this.length == other.length;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startPos, endPos, length);
    }

    @Override
    public String toString() {
        // This reads the live attribute and the screen text, so the output shows the current
        // buffer and not the state when the field was built.
        return String.format("ECLField[start=%d, end=%d, len=%d, prot=%b, mod=%b, text=\"%s\"]",
            startPos, endPos, length, isProtected(), isModified(), getText());
    }
}
