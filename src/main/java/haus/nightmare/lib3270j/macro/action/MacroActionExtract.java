/*
 * Reads either a rectangle or a continuous run of the presentation space into lastExtracted. When
 * a variable name is set, it also stores the result in the owner's macro variables. The plane name
 * selects text, color, field or highlight data, mapped to a numeric plane type. Text is read
 * through GetString or GetScreenRect, and the other planes through getPlane or GetScreenRect.
 * Errors are logged through the owner rather than thrown, and format writes the settings back as
 * an extract element.
 */
package haus.nightmare.lib3270j.macro.action;

import haus.nightmare.lib3270j.ecl.ECLPS;
import haus.nightmare.lib3270j.ecl.ECLSession;
import haus.nightmare.lib3270j.macro.Macro;

public class MacroActionExtract extends MacroAction {

	private static final long serialVersionUID = 1L;

	private String name = "";
	private int row = 1;
	private int col = 1;
	/**
	 * -1 means no end row was given; the end then falls back to the start row.
	 */
	private int erow = -1;
	private int ecol = -1;
	private String plane = "TEXT_PLANE";
	private boolean continuous = false;
	private boolean fieldLevel = false;
	private String variable = "";

	/**
	 * Holds the result of the latest execute.
	 */
	private String lastExtracted = "";

	public MacroActionExtract() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name != null ? name : "";
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public int getErow() {
		return erow;
	}

	public void setErow(int erow) {
		this.erow = erow;
	}

	public int getEcol() {
		return ecol;
	}

	public void setEcol(int ecol) {
		this.ecol = ecol;
	}

	public String getPlane() {
		return plane;
	}

	public void setPlane(String plane) {
		this.plane = plane != null ? plane : "TEXT_PLANE";
	}

	public boolean isContinuous() {
		return continuous;
	}

	public void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}

	public boolean isFieldLevel() {
		return fieldLevel;
	}

	public void setFieldLevel(boolean fieldLevel) {
		this.fieldLevel = fieldLevel;
	}

	public String getVariable() {
		return variable;
	}

	public void setVariable(String variable) {
		this.variable = variable != null ? variable : "";
	}

	public String getLastExtracted() {
		return lastExtracted;
	}

	@Override
	public void execute(Macro owner, ECLSession s) {
		if (s == null) {
			return;
		}
		ECLPS ps = s.GetPS();
		if (ps == null) {
			return;
		}

		try {
			// Start rows and columns below 1 are raised to 1.
			int startRow = Math.max(1, row);
			int startCol = Math.max(1, col);
			int endRow = (erow > 0) ? erow : startRow;
			// Without ecol, the end column is the start column when col is positive and no erow is
			// set; otherwise it is the last screen column. For example, row 3 and col 5 with no
			// erow or ecol gives the single cell 3,5. Adding erow 4 makes the range run from 3,5
			// to the right edge of row 4.
			int endCol = (ecol > 0) ? ecol : (col > 0 && erow <= 0 ? startCol : ps.GetSizeCols());
			if (continuous) {
				int startPos = ps.ConvertRowColToPos(startRow, startCol);
				int endPos = ps.ConvertRowColToPos(endRow, endCol);
				// Positions count inclusively at both ends, so positions 85 to 90 give 6
				// characters. An end before the start gives an empty buffer rather than a negative
				// size.
				int length = Math.max(0, endPos - startPos + 1);
				char[] buffer = new char[length];
				// 1 is the text plane. Names match case-insensitively in both the X_PLANE and
				// PLANE_X forms, and any other name falls back to text.
				int planeType = 1;
				if ("COLOR_PLANE".equalsIgnoreCase(plane) || "PLANE_COLOR".equalsIgnoreCase(plane)) { 
					planeType = 2; 
				} 
				else if ("FIELD_PLANE".equalsIgnoreCase(plane) || "PLANE_FIELD".equalsIgnoreCase(plane)) { 
					planeType = 5; 
				}
				else if ("HILITE_PLANE".equalsIgnoreCase(plane) || "PLANE_HILITE".equalsIgnoreCase(plane)){
					planeType = 3;
				}
				if (planeType == 1) {
					ps.GetString(buffer, length, startPos);
				} 
				else {
					// getPlane is given startPos - 1, while GetString takes startPos as it is.
					ps.getPlane(planeType, buffer, startPos - 1, length);
				}
				lastExtracted = new String(buffer);
			} else {
				// The buffer holds height times width characters; for example, rows 2 to 3 and
				// columns 10 to 14 give 2 × 5 = 10.
				int height = (endRow - startRow + 1);
				int width = (endCol - startCol + 1);
				int len = height * width;
				char[] buffer = new char[len];
				int planeType = 1;
				if ("COLOR_PLANE".equalsIgnoreCase(plane) || "PLANE_COLOR".equalsIgnoreCase(plane)) {
					planeType = 2;
				}
				else if ("FIELD_PLANE".equalsIgnoreCase(plane) || "PLANE_FIELD".equalsIgnoreCase(plane)) {
					planeType = 5;
				}
				else if ("HILITE_PLANE".equalsIgnoreCase(plane) || "PLANE_HILITE".equalsIgnoreCase(plane)){
					planeType = 3;
				}
				ps.GetScreenRect(buffer, len, startRow, startCol, endRow, endCol, planeType);
				lastExtracted = new String(buffer);
			}

			// A blank variable name, a missing owner or missing variables skips the store, but the
			// extracted text is still kept in lastExtracted.
			if (variable != null && !variable.trim().isEmpty() && owner != null && owner.getVariables() != null) {
				owner.getVariables().setVariable(variable, lastExtracted);
			}
		} catch (Exception e) {
			if (owner != null) {
				owner.logError("MacroActionExtract error: " + e.getMessage());
			}
		}
	}

	@Override
	public String format(int indent) {
		StringBuilder sb = new StringBuilder();
		sb.append(indentSpaces(indent)).append("<extract");
		if (!name.isEmpty()) {
			sb.append(" name=\"").append(escapeXml(name)).append("\"");
		}
		// row and col are always written; the other attributes appear only when they differ from
		// their defaults.
		sb.append(" row=\"").append(row).append("\"");
		sb.append(" col=\"").append(col).append("\"");
		if (erow > 0) {
			sb.append(" erow=\"").append(erow).append("\"");
		}
		if (ecol > 0) {
			sb.append(" ecol=\"").append(ecol).append("\"");
		}
		if (plane != null && !plane.equals("TEXT_PLANE")) {
			sb.append(" plane=\"").append(escapeXml(plane)).append("\"");
		}
		if (continuous) {
			sb.append(" continuous=\"true\"");
		}
		if (fieldLevel) {
			sb.append(" fieldlevel=\"true\"");
		}
		if (!variable.isEmpty()) {
			sb.append(" variable=\"").append(escapeXml(variable)).append("\"");
		}
		sb.append(" />");
		return sb.toString();
	}

	@Override
	public MacroActionExtract clone() {
		// Copies each setting through the setters but not lastExtracted, so a clone starts with an
		// empty result.
		MacroActionExtract copy = new MacroActionExtract();
		copy.setName(this.name);
		copy.setRow(this.row);
		copy.setCol(this.col);
		copy.setErow(this.erow);
		copy.setEcol(this.ecol);
		copy.setPlane(this.plane);
		copy.setContinuous(this.continuous);
		copy.setFieldLevel(this.fieldLevel);
		copy.setVariable(this.variable);
		copy.setLineNum(mLineNum);
		copy.setComments(comments);
		return copy;
	}
}
