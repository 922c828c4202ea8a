package com.ibm.eNetwork.ECL;

/**
 * Backward compatible wrapper for ECL field-level operations.
 */
public class ECLField extends haus.nightmare.lib3270j.ecl.ECLField implements ECLConstants {
  private final haus.nightmare.lib3270j.ecl.ECLField delegate;

  /**
   * Create field wrapper from core field.
   *
   * @param delegate core field
   */
  public ECLField(haus.nightmare.lib3270j.ecl.ECLField delegate) {
    // With a null delegate the superclass gets a null PS and zero positions, length and attribute;
    // every accessor below then returns its own fallback.
    super(delegate != null ? delegate.getPS() : null,
        delegate != null ? delegate.getStart() : 0,
        delegate != null ? delegate.getDataStart() : 0,
        delegate != null ? delegate.getEnd() : 0,
        delegate != null ? delegate.getLength() : 0,
        delegate != null ? (byte) delegate.getAttribute() : (byte) 0);
    this.delegate = delegate;
  }

  /**
   * Return field start offset.
   *
   * @return start offset
   */
  @Override
  public int GetStart() {
    // Core offsets are shifted by one to give 1-based values; core 0 returns 1, and a null
    // delegate also returns 1.
    return delegate != null ? delegate.GetStart() + 1 : 1;
  }

  /**
   * Return field start offset.
   *
   * @return start offset
   */
  @Override
  public int getStart() {
    return GetStart();
  }

  /**
   * Return field start row.
   *
   * @return start row
   */
  @Override
  public int GetStartRow() {
    // Same 1-based shift as the start offset, for rows.
    return delegate != null ? delegate.GetStartRow() + 1 : 1;
  }

  /**
   * Return field start row.
   *
   * @return start row
   */
  @Override
  public int getStartRow() {
    return GetStartRow();
  }

  /**
   * Return field start column.
   *
   * @return start column
   */
  @Override
  public int GetStartCol() {
    return delegate != null ? delegate.GetStartCol() + 1 : 1;
  }

  /**
   * Return field start column.
   *
   * @return start column
   */
  @Override
  public int getStartCol() {
    return GetStartCol();
  }

  /**
   * Return field end offset.
   *
   * @return end offset
   */
  @Override
  public int GetEnd() {
    // Because start and end are both shifted, a field wrapping past the end keeps start greater
    // than end.
    return delegate != null ? delegate.GetEnd() + 1 : 1;
  }

  /**
   * Return field end offset.
   *
   * @return end offset
   */
  @Override
  public int getEnd() {
    return GetEnd();
  }

  /**
   * Return field end row.
   *
   * @return end row
   */
  @Override
  public int GetEndRow() {
    return delegate != null ? delegate.GetEndRow() + 1 : 1;
  }

  /**
   * Return field end row.
   *
   * @return end row
   */
  @Override
  public int getEndRow() {
    return GetEndRow();
  }

  /**
   * Return field end column.
   *
   * @return end column
   */
  @Override
  public int GetEndCol() {
    return delegate != null ? delegate.GetEndCol() + 1 : 1;
  }

  /**
   * Return field end column.
   *
   * @return end column
   */
  @Override
  public int getEndCol() {
    return GetEndCol();
  }

  /**
   * Return field length.
   *
   * @return field length
   */
  @Override
  public int GetLength() {
    // Length is a count, not a position, so it is passed through unshifted.
    return delegate != null ? delegate.GetLength() : 0;
  }

  /**
   * Return field length.
   *
   * @return field length
   */
  @Override
  public int getLength() {
    return GetLength();
  }

  /**
   * Return field content string.
   *
   * @return field content
   */
  @Override
  public String GetString() {
    // A null delegate reads as an empty string, never null.
    return delegate != null ? delegate.getString() : "";
  }

  /**
   * Return field content string.
   *
   * @return field content
   */
  @Override
  public String getString() {
    return GetString();
  }

  /**
   * Copy field characters into destination buffer.
   *
   * @param targetBuff destination array
   * @param buffSize requested size
   * @return characters written
   * @throws ECLErr on invalid buffer
   */
  public int GetString(char[] targetBuff, int buffSize) throws ECLErr {
    if (targetBuff == null) {
      throw new ECLErr("ECLField:GetString", "ECL0011", "1");
    }
    String value = GetString();
    // Copies the smallest of the requested size, buffer length and text length; e.g. size 10,
    // buffer 8, text 5 copies 5 characters. A negative size copies nothing.
    int max = Math.min(buffSize, Math.min(targetBuff.length, value.length()));
    for (int i = 0; i < max; i++) {
      targetBuff[i] = value.charAt(i);
    }
    return max;
  }

  /**
   * Replace field content.
   *
   * @param text text value
   * @throws ECLErr when update fails
   */
  @Override
  public void SetString(String text) throws ECLErr {
    // With a null delegate the update is silently dropped.
    if (delegate != null) {
      delegate.setText(text);
    }
  }

  /**
   * Replace field content (legacy API).
   *
   * @param text text value
   * @throws ECLErr when update fails
   */
  @Override
  public void SetText(String text) throws ECLErr {
    SetString(text);
  }

  /**
   * Replace field content.
   *
   * @param text text value
   */
  @Override
  public void setText(String text) {
    if (delegate != null) {
      delegate.setText(text);
    }
  }

  /**
   * Return whether field is modified.
   *
   * @return true when modified
   */
  @Override
  public boolean IsModified() {
    return delegate != null && delegate.isModified();
  }

  /**
   * Return whether field is modified.
   *
   * @return true when modified
   */
  @Override
  public boolean isModified() {
    return IsModified();
  }

  /**
   * Return whether field is protected.
   *
   * @return true when protected
   */
  @Override
  public boolean IsProtected() {
    return delegate != null && delegate.isProtected();
  }

  /**
   * Return whether field is protected.
   *
   * @return true when protected
   */
  @Override
  public boolean isProtected() {
    return IsProtected();
  }

  /**
   * Return whether field is numeric.
   *
   * @return true when numeric
   */
  @Override
  public boolean IsNumeric() {
    return delegate != null && delegate.isNumeric();
  }

  /**
   * Return whether field is numeric.
   *
   * @return true when numeric
   */
  @Override
  public boolean isNumeric() {
    return IsNumeric();
  }

  /**
   * Return whether field is high intensity.
   *
   * @return true when high intensity
   */
  @Override
  public boolean IsHighIntensity() {
    return delegate != null && delegate.isHighIntensity();
  }

  /**
   * Return whether field is high intensity.
   *
   * @return true when high intensity
   */
  @Override
  public boolean isHighIntensity() {
    return IsHighIntensity();
  }

  /**
   * Return whether field is pen detectable.
   *
   * @return true when pen-detectable
   */
  @Override
  public boolean IsPenDetectable() {
    return delegate != null && delegate.isPenDetectable();
  }

  /**
   * Return whether field is pen detectable.
   *
   * @return true when pen-detectable
   */
  @Override
  public boolean isPenDetectable() {
    return IsPenDetectable();
  }

  /**
   * Return whether field is displayable.
   *
   * @return true when displayable
   */
  @Override
  public boolean IsDisplay() {
    return delegate != null && delegate.isDisplay();
  }

  /**
   * Return whether field is displayable.
   *
   * @return true when displayable
   */
  @Override
  public boolean isDisplay() {
    return IsDisplay();
  }

  /**
   * Return field attribute byte.
   *
   * @return field attribute value
   */
  @Override
  public short GetAttribute() {
    // Masking with 0xff keeps the attribute in 0 to 255 even if the core value is a negative byte.
    return delegate != null ? (short) (delegate.getAttribute() & 0xff) : 0;
  }

  /**
   * Return whether field is DBCS field.
   *
   * @return true when DBCS
   */
  @Override
  public boolean IsDBCS() {
    return delegate != null && delegate.isDBCS();
  }

  /**
   * Return whether field is DBCS field.
   *
   * @return true when DBCS
   */
  @Override
  public boolean isDBCS() {
    return IsDBCS();
  }

  /**
   * Return whether field is DBCS-only.
   *
   * @return true when DBCS-only
   */
  @Override
  public boolean IsDBCSOnly() {
    return delegate != null && delegate.isDBCSOnly();
  }

  /**
   * Return whether field is DBCS-only.
   *
   * @return true when DBCS-only
   */
  @Override
  public boolean isDBCSOnly() {
    return IsDBCSOnly();
  }

  /**
   * Return wrapped core field delegate.
   *
   * @return core field
   */
  public haus.nightmare.lib3270j.ecl.ECLField getDelegate() {
    // May be null when this wrapper was built from a null field.
    return delegate;
  }
}
