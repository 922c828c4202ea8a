package com.ibm.eNetwork.ECL;

import java.util.Vector;

/**
 * Backward compatible wrapper for ECL field collection traversal operations.
 */
public class ECLFieldList extends Vector<ECLField> implements ECLConstants {
  private static final long serialVersionUID = 1L;
  private final haus.nightmare.lib3270j.ecl.ECLFieldList delegate;
  private final ECLPS ps;

  /**
   * Create field list wrapper.
   *
   * @param delegate core field list
   * @param workingPS optional presentation space for position-based operations
   */
  public ECLFieldList(haus.nightmare.lib3270j.ecl.ECLFieldList delegate, ECLPS workingPS) {
    // The list is filled once at construction; later host changes appear only after a refresh.
    super();
    this.delegate = delegate;
    this.ps = workingPS;
    refreshFields();
  }

  /**
   * Create field list wrapper.
   *
   * @param delegate core field list
   */
  public ECLFieldList(haus.nightmare.lib3270j.ecl.ECLFieldList delegate) {
    this(delegate, null);
  }

  /**
   * Refresh internal field array from delegate content.
   */
  private void refreshFields() {
    // Clearing first means a null delegate leaves the list empty rather than stale.
    clear();
    if (delegate != null) {
      delegate.refresh();
      for (haus.nightmare.lib3270j.ecl.ECLField field : delegate.getFields()) {
        // Each refresh creates new wrappers, so field references taken before a refresh no longer
        // match by index lookups afterwards.
        add(new ECLField(field));
      }
    }
  }

  /**
   * Refresh field collection.
   */
  public void Refresh() {
    refreshFields();
  }

  /**
   * Refresh field collection.
   *
   * @param flags requested flags
   * @throws ECLErr when refresh fails
   */
  public void Refresh(int flags) throws ECLErr {
    refreshFields();
  }

  /**
   * Refresh field collection.
   */
  public void refresh() {
    refreshFields();
  }

  /**
   * Return number of fields.
   *
   * @return field count
   */
  public int GetFieldCount() {
    return size();
  }

  /**
   * Return number of fields.
   *
   * @return field count
   */
  public int getFieldCount() {
    return GetFieldCount();
  }

  /**
   * Return first field with default selection.
   *
   * @return first field
   */
  public ECLField GetFirstField() {
    return GetFirstField(0);
  }

  /**
   * Return first field matching selector flags.
   *
   * @param whichFields field selector
   * @return first matching field
   */
  public ECLField GetFirstField(int whichFields) {
    for (ECLField field : this) {
      if (matchesFilter(field, whichFields)) {
        return field;
      }
    }
    return null;
  }

  /**
   * Return next field after current one using default filter.
   *
   * @param currentField current field
   * @return next field
   */
  public ECLField GetNextField(ECLField currentField) {
    return GetNextField(currentField, 0);
  }

  /**
   * Return next field after current one matching selector flags.
   *
   * @param currentField current field
   * @param whichFields field selector flags
   * @return next field
   */
  public ECLField GetNextField(ECLField currentField, int whichFields) {
    if (currentField == null) {
      return GetFirstField(whichFields);
    }
    // The index is found by equality, so a field from an older snapshot returns null here.
    int idx = indexOf(currentField);
    if (idx < 0) {
      return null;
    }
    for (int i = idx + 1; i < size(); i++) {
      ECLField candidate = get(i);
      if (matchesFilter(candidate, whichFields)) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Return field containing flattened PS position.
   *
   * @param flatPos flattened position (1-based)
   * @return matching field or null
   * @throws ECLErr on invalid position
   */
  public ECLField FindField(int flatPos) throws ECLErr {
    // The range check runs only when a PS was supplied; without one any position is just searched
    // and may return null.
    if (ps != null && (flatPos < 1 || flatPos > ps.GetSize())) {
      throw new ECLErr("ECLFieldList:FindField", "ECL0010", "1", String.valueOf(flatPos));
    }

    for (ECLField field : this) {
      int start = field.GetStart();
      int end = field.GetEnd();
      // Positions are 1-based, matching the shifted field start and end.
      if (start <= end) {
        if (flatPos >= start && flatPos <= end) {
          return field;
        }
      } else {
        // Field wraps past the end of the presentation space.
        if (flatPos >= start || flatPos <= end) {
          return field;
        }
      }
    }
    return null;
  }

  /**
   * Return field containing row/column position.
   *
   * @param row 1-based row
   * @param col 1-based column
   * @return matching field or null
   * @throws ECLErr on invalid coordinates
   */
  public ECLField FindField(int row, int col) throws ECLErr {
    // Row and column lookup needs the PS to convert coordinates, so without one no field is found.
    if (ps == null) {
      return null;
    }
    int flatPos = ps.ConvertRowColToPos(row, col);
    return FindField(flatPos);
  }

  /**
   * Evaluate field attribute-filter flags.
   *
   * @param field field to test
   * @param whichFields field selector flags
   * @return true when matching
   */
  private boolean matchesFilter(ECLField field, int whichFields) {
    // Flags are combined with AND: a field must satisfy every set bit that is checked here. Other
    // selector bits are not tested and so match every field.
    if (whichFields == ALL_FIELDS || whichFields == 0) {
      return true;
    }
    if ((whichFields & MODIFIED_FIELD) != 0 && !field.IsModified()) {
      return false;
    }
    if ((whichFields & PROTECTED_FIELD) != 0 && !field.IsProtected()) {
      return false;
    }
    // Setting both PROTECTED_FIELD and UNPROTECTED_FIELD makes no field match.
    if ((whichFields & UNPROTECTED_FIELD) != 0 && field.IsProtected()) {
      return false;
    }
    if ((whichFields & NUMERIC_FIELD) != 0 && !field.IsNumeric()) {
      return false;
    }
    if ((whichFields & HILIGHT_FIELD) != 0 && !field.IsHighIntensity()) {
      return false;
    }
    if ((whichFields & DISPLAYABLE_FIELD) != 0 && !field.IsDisplay()) {
      return false;
    }
    return true;
  }
}
