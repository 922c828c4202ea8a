/*
 * Wraps a screen buffer, an input processor and an EBCDIC translator behind a presentation-space
 * API in which most operations come under several spellings. Many capitalized methods take 1-based
 * positions and turn them into the 0-based cell addresses the buffer uses. Every read goes through
 * getPlane, which turns cells into one char per cell for a chosen plane; the string copy, search
 * and rectangle methods are built on it. Writes and keystrokes go to the InputProcessor once the
 * cursor is placed. Screen changes and the notify calls raise a signal count and wake threads
 * blocked in the wait methods, and the notify calls also fan events out to three listener lists.
 */
package haus.nightmare.lib3270j.ecl;

import com.ibm.eNetwork.ECL.ECLPSNotify;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.ecl.util.SendKeyTokenizer;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.listener.ScreenUpdateListener;
import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;
import haus.nightmare.lib3270j.tn3270.DS3270;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

/**
 * The reading and conversion methods synchronize on this instance, while the wait methods block on
 * the screen's lock and condition and are not synchronized. A thread that is waiting for a screen
 * therefore does not hold this monitor while it sleeps.
 */
public class ECLPS implements ECLConstants {

	/**
	 * May be null when the instance is built from a session with no client. Most methods check for
	 * this and return 0, false, an empty string or do nothing.
	 */
	private final ScreenBuffer screen;
	private final InputProcessor inputProcessor;
	private final EbcdicTranslator translator;
	private final ECLFieldList fieldList;

	/**
	 * Set by the session constructor or by setSession. It supplies properties, the OIA and the
	 * DS3270, and while it is null those lookups fall back to local fields or null.
	 */
	private ECLSession session;

	/**
	 * An opaque value that is stored by setScreenHistory and handed back by getScreenHistory. No
	 * other method reads it.
	 */
	private Object _lastScreenDesc;

	private final ECLPSGraphicsServices psGraphicsServices;
	private final ECLPSBIDIServices psBIDIServices;
	private final ECLPSHindiServices psHindiServices;
	private final ECLPSTHAIServices psTHAIServices;

	/**
	 * Returns the screen's lock when a screen exists and the private fallback lock otherwise.
	 * Because screen is final, signalers and waiters always resolve to the same lock for the life
	 * of the instance.
	 */
	public ReentrantLock getSyncLock() {
		if (screen != null)
			return screen.getSyncLock();
		return _screenSyncLock;
	}

	/**
	 * Pairs with getSyncLock. The condition returned here must be awaited while holding the lock
	 * that getSyncLock returns.
	 */
	public Condition getSyncCondition() {
		if (screen != null)
			return screen.getSyncCondition();
		return _screenSyncCondition;
	}

	/**
	 * With a screen, waking is left to the buffer. Without one, the fallback condition is
	 * signalled while its lock is held, because Condition.signalAll requires the caller to own the
	 * lock.
	 */
	public void signalWaiters() {
		_signalCount.incrementAndGet();
		if (screen != null) {
			screen.signalWaiters();
		} else {
			_screenSyncLock.lock();
			try {
				_screenSyncCondition.signalAll();
			} finally {
				_screenSyncLock.unlock();
			}
		}
	}

	/**
	 * The field list and each of the four service objects are built against this instance. The
	 * anonymous listener turns every buffer callback into a plain wakeup for waiters; it does not
	 * build or dispatch any ECLPS event.
	 */
	public ECLPS(ScreenBuffer screen, InputProcessor inputProcessor, EbcdicTranslator translator) {
		this.screen = screen;
		this.inputProcessor = inputProcessor;
		this.translator = translator;
		this.fieldList = new ECLFieldList(this, screen);

		this.psGraphicsServices = new DefaultPSGraphicsServices(this);
		this.psBIDIServices = new DefaultPSBIDIServices(this);
		this.psHindiServices = new DefaultPSHindiServices(this);
		this.psTHAIServices = new DefaultPSTHAIServices(this);

		if (this.screen != null) {
			this.screen.addUpdateListener(new ScreenUpdateListener() {
				@Override
				public void onScreenUpdated() {
					ECLPS.this.signalWaiters();
				}

				@Override
				public void onCursorMoved(int oldPos, int newPos) {
					ECLPS.this.signalWaiters();
				}

				@Override
				public void onScreenSizeChanged(int rows, int cols) {
					ECLPS.this.signalWaiters();
				}

				@Override
				public void onKeyboardUnlocked() {
					ECLPS.this.signalWaiters();
				}
			});
		}
	}

	/**
	 * Each argument checks session and client again because this(...) has to be the first
	 * statement. The session field is assigned only after the delegated constructor returns.
	 */
	public ECLPS(ECLSession session) {
		this(
				(session != null && session.getClient() != null) ? session.getClient().getScreenBuffer() : null,
				(session != null && session.getClient() != null) ? session.getClient().getInputProcessor() : null,
				(session != null && session.getClient() != null) ? session.getClient().getTranslator() : null
		);
		this.session = session;
	}

	public ScreenBuffer getScreenBuffer() {
		return screen;
	}

	public InputProcessor getInputProcessor() {
		return inputProcessor;
	}

	public EbcdicTranslator getTranslator() {
		return translator;
	}

	/**
	 * refresh is called on every call, before the single shared list object is returned. A
	 * reference held by a caller therefore reflects whatever the latest call left in it.
	 */
	public ECLFieldList getFieldList() {
		fieldList.refresh();
		return fieldList;
	}

	private boolean _NVTmode = false;

	/**
	 * Reports true if either the input processor is in NVT mode or the local flag is set.
	 * setNVTmode(false) cannot override what the processor reports.
	 */
	public boolean isNVTmode() {
		if (inputProcessor != null && inputProcessor.isNvtMode())
			return true;
		return _NVTmode;
	}

	public void setNVTmode(boolean mode) {
		_NVTmode = mode;
	}

	public ECLSession GetParent() {
		return session;
	}

	public ECLSession getParent() {
		return session;
	}

	public void setSession(ECLSession session) {
		this.session = session;
	}

	public ECLSession getSession() {
		return session;
	}

	/**
	 * Returns null without a session.
	 */
	public DS3270 GetDS() {
		return (session != null) ? session.GetDS() : null;
	}

	public DS3270 getDS() {
		return GetDS();
	}

	public void setScreenHistory(Object screenDesc) {
		_lastScreenDesc = screenDesc;
	}

	public Object getScreenHistory() {
		return _lastScreenDesc;
	}

	public ECLPSGraphicsServices GetPSGraphicsServices() {
		return psGraphicsServices;
	}

	public ECLPSGraphicsServices GetECLPSGraphicsServices() {
		return psGraphicsServices;
	}

	public ECLPSGraphicsServices getGraphicsServices() {
		return psGraphicsServices;
	}

	public ECLPSBIDIServices GetPSBIDIServices() {
		return psBIDIServices;
	}

	public ECLPSBIDIServices GetECLPSBIDIServices() {
		return psBIDIServices;
	}

	public ECLPSBIDIServices getBIDIServices() {
		return psBIDIServices;
	}

	public ECLPSHindiServices GetPSHindiServices() {
		return psHindiServices;
	}

	public ECLPSHindiServices GetECLPSHindiServices() {
		return psHindiServices;
	}

	public ECLPSHindiServices getHindiServices() {
		return psHindiServices;
	}

	public ECLPSTHAIServices GetPSTHAIServices() {
		return psTHAIServices;
	}

	public ECLPSTHAIServices GetECLPSTHAIServices() {
		return psTHAIServices;
	}

	public ECLPSTHAIServices getTHAIServices() {
		return psTHAIServices;
	}

	/**
	 * Returns 0 without a screen. Every 1-based range check below then rejects all positions,
	 * since no value can be both at least 1 and at most 0.
	 */
	public int getSize() {
		return (screen != null) ? screen.getRows() * screen.getCols() : 0;
	}

	public int getRows() {
		return (screen != null) ? screen.getRows() : 0;
	}

	public int getCols() {
		return (screen != null) ? screen.getCols() : 0;
	}

	public int GetSize() {
		return getSize();
	}

	public int GetRows() {
		return getRows();
	}

	public int GetCols() {
		return getCols();
	}

	public int GetSizeRows() {
		return getRows();
	}

	public int GetSizeCols() {
		return getCols();
	}

	public int getCursorPos() {
		return (screen != null) ? screen.getCursorAddress() : 0;
	}

	public int getCursorRow() {
		return (screen != null) ? screen.getCursorRow() : 0;
	}

	public int getCursorCol() {
		return (screen != null) ? screen.getCursorCol() : 0;
	}

	/**
	 * These getters are 1-based and report 1 without a screen. The lower-case getCursorPos,
	 * getCursorRow and getCursorCol are 0-based and report 0.
	 */
	public synchronized int GetCursorPos() {
		return (screen != null) ? (screen.getCursorAddress() + 1) : 1;
	}

	public synchronized int GetCursorRow() {
		return (screen != null) ? (screen.getCursorRow() + 1) : 1;
	}

	public synchronized int GetCursorCol() {
		return (screen != null) ? (screen.getCursorCol() + 1) : 1;
	}

	public void setCursorPos(int address) {
		if (screen != null) {
			screen.setCursorAddress(address);
		}
	}

	/**
	 * Row and column go straight to rowColToAddress, so they use whatever base the buffer uses
	 * there.
	 */
	public void setCursorPos(int row, int col) {
		if (screen != null) {
			int addr = screen.rowColToAddress(row, col);
			screen.setCursorAddress(addr);
		}
	}

	/**
	 * Accepts 1 to getSize(). On an 80x24 screen, position 81 becomes address 80, which is the
	 * start of the second row. The move event is raised after the cursor is set.
	 */
	public synchronized void SetCursorPos(int position)
			throws com.ibm.eNetwork.ECL.ECLErr {
		if (position < 1 || position > getSize()) {
			throw new com.ibm.eNetwork.ECL.ECLErr("ECLPS:SetCursorPos", "ECL0010", "1", String.valueOf(position));
		}
		int addr = position - 1;
		setCursorPos(addr);
		notifyCursorMoved(0, addr);
	}

	/**
	 * Row and column are checked and converted first. An out-of-range row or column therefore
	 * raises the error naming that coordinate, not the position error.
	 */
	public synchronized void SetCursorPos(int row, int col)
			throws com.ibm.eNetwork.ECL.ECLErr {
		int position = ConvertRowColToPos(row, col);
		SetCursorPos(position);
	}

	public synchronized int ConvertPosToRow(int position)
			throws com.ibm.eNetwork.ECL.ECLErr {
		if (position < 1 || position > getSize()) {
			throw new com.ibm.eNetwork.ECL.ECLErr("ECLPS:ConvertPosToRow", "ECL0010", "1", String.valueOf(position));
		}
		int cols = getCols();
		// With 80 columns, position 81 gives (80 / 80) + 1 = row 2. The matching column method
		// gives (80 % 80) + 1 = column 1.
		return (cols > 0) ? (((position - 1) / cols) + 1) : 1;
	}

	public synchronized int ConvertPosToCol(int position)
			throws com.ibm.eNetwork.ECL.ECLErr {
		if (position < 1 || position > getSize()) {
			throw new com.ibm.eNetwork.ECL.ECLErr("ECLPS:ConvertPosToCol", "ECL0010", "1", String.valueOf(position));
		}
		int cols = getCols();
		return (cols > 0) ? (((position - 1) % cols) + 1) : 1;
	}

	public synchronized int ConvertRowColToPos(int row, int col)
			throws com.ibm.eNetwork.ECL.ECLErr {
		if (row < 1 || row > getRows()) {
			throw new com.ibm.eNetwork.ECL.ECLErr("ECLPS:ConvertRowColToPos", "ECL0010", "\"row\"", String.valueOf(row));
		}
		if (col < 1 || col > getCols()) {
			throw new com.ibm.eNetwork.ECL.ECLErr("ECLPS:ConvertRowColToPos", "ECL0010", "\"col\"", String.valueOf(col));
		}
		// Row 2, column 1 on 80 columns gives (1 * 80) + 1 = 81, the inverse of the two position
		// conversions.
		return (row - 1) * getCols() + col;
	}

	public synchronized void ConvertPosToRowCol(int position, int[] rowCol)
			throws com.ibm.eNetwork.ECL.ECLErr {
		// The array needs at least two slots. Index 0 receives the 1-based row and index 1 the
		// 1-based column.
		if (rowCol == null || rowCol.length < 2) {
			throw new com.ibm.eNetwork.ECL.ECLErr("ECLPS:ConvertPosToRowCol", "ECL0010", "\"rowCol\"", "invalid array");
		}
		rowCol[0] = ConvertPosToRow(position);
		rowCol[1] = ConvertPosToCol(position);
	}

	public synchronized int[] ConvertPosToRowCol(int position)
			throws com.ibm.eNetwork.ECL.ECLErr {
		int[] rowCol = new int[2];
		ConvertPosToRowCol(position, rowCol);
		return rowCol;
	}

	/**
	 * Fills the buffer from index 0 with one char per cell, starting at a 0-based screen offset
	 * and wrapping past the last cell back to cell 0. It returns the number written, which is
	 * length capped by buffer.length. A null buffer, no screen, a length of 0 or less, or an empty
	 * screen all return 0.
	 */
	public synchronized int getPlane(int planeType, char[] buffer, int offset, int length) {
		if (buffer == null || screen == null || length <= 0) {
			return 0;
		}

		int totalCells = screen.getRows() * screen.getCols();
		if (totalCells <= 0) {
			return 0;
		}

		// Java's % keeps the sign of the dividend. The correction below is needed so that an
		// offset of -1 on a 1920-cell screen starts at cell 1919.
		int start = offset % totalCells;
		if (start < 0) {
			start += totalCells;
		}

		// The offset applies only to the screen; writing into the buffer always begins at index 0.
		int count = Math.min(length, buffer.length);

		for (int i = 0; i < count; i++) {
			int cellIndex = (start + i) % totalCells;
			ExtendedAttribute cell = screen.getCell(cellIndex);
			char ch = 0;

			switch (planeType) {
				case 1:
					// Text plane - the displayed character, blank for attributes and SO/SI
					if (cell.isFieldAttribute()) {
						ch = ' ';
					} else if (cell.db == 4 || cell.db == 3) {
						ch = ' ';
					} else if (cell.ucs4 != 0) {
						// The order of the tests matters. A stored Unicode value wins over the
						// EBCDIC code, and a cell with neither reads as a blank.
						ch = cell.ucs4;
					} else if (cell.ec != 0) {
						// Without a translator, the raw low byte of the EBCDIC code is used as the
						// char.
						ch = translator != null
								? translator.ebcdicToUnicode(cell.ec & 0xFF)
								: (char) (cell.ec & 0xFF);
					} else {
						ch = ' ';
					}
					break;

				case 2:
					// Foreground color plane
					ch = (char) (cell.fg & 0xFF);
					break;

				case 3:
					// Graphic rendition plane
					ch = (char) (cell.gr & 0xFF);
					break;

				case 4:
					// Character set plane
					if (translator != null && translator.isDBCS()) {
						// With a DBCS translator, the character-set plane reports the same fixed
						// codes as the DBCS plane instead of the cell's own cs byte.
						if (cell.db == 1)
							ch = (char) 0xC0;
						else if (cell.db == 2)
							ch = (char) 0x80;
						else if (cell.db == 4)
							ch = (char) 0x20;
						else if (cell.db == 3)
							ch = (char) 0x10;
						else
							ch = (char) 0x00;
					} else {
						ch = (char) (cell.cs & 0xFF);
					}
					break;

				case 5:
				// Types 5 and 16 share this case. Cells that are not field attributes read as 0
				// here, not as a blank.
				case 16:
					// Field attribute plane
					ch = cell.isFieldAttribute() ? (char) (cell.fa & 0xFF) : (char) 0;
					break;

				case 6:
					// DBCS plane
					if (cell.db == 1)
						ch = (char) 0xC0;
					else if (cell.db == 2)
						ch = (char) 0x80;
					else if (cell.db == 4)
						ch = (char) 0x20;
					else if (cell.db == 3)
						ch = (char) 0x10;
					else
						ch = (char) 0x00;
					break;

				case 8:
					// Outline plane
					ch = (char) (cell.ol & 0xFF);
					break;

				// Any plane type without a case, such as 7 or 9 to 15, fills with blanks.
				default:
					ch = ' ';
					break;
			}

			buffer[i] = ch;
		}

		return count;
	}

	/**
	 * The position is a 0-based address, wrapped modulo the screen size in the same way as
	 * getPlane. The method is true for either half of a double-byte pair, which is db 1 or db 2;
	 * the 1st and 2nd variants below test one value each.
	 */
	public synchronized boolean IsDBCSChar(int position) {
		if (screen == null) return false;
		int totalCells = getSize();
		if (totalCells <= 0) return false;
		int addr = position % totalCells;
		if (addr < 0) addr += totalCells;
		ExtendedAttribute cell = screen.getCell(addr);
		return cell != null && (cell.db == 1 || cell.db == 2);
	}

	public synchronized boolean isDBCSChar(int position) {
		return IsDBCSChar(position);
	}

	/**
	 * The buffer converts row and column to an address, and the position overload then wraps it.
	 */
	public synchronized boolean IsDBCSChar(int row, int col) {
		if (screen == null) return false;
		int pos = screen.rowColToAddress(row, col);
		return IsDBCSChar(pos);
	}

	public synchronized boolean isDBCSChar(int row, int col) {
		return IsDBCSChar(row, col);
	}

	public synchronized boolean IsDBCS1stChar(int position) {
		if (screen == null) return false;
		int totalCells = getSize();
		if (totalCells <= 0) return false;
		int addr = position % totalCells;
		if (addr < 0) addr += totalCells;
		ExtendedAttribute cell = screen.getCell(addr);
		return cell != null && cell.db == 1;
	}

	public synchronized boolean isDBCS1stChar(int position) {
		return IsDBCS1stChar(position);
	}

	public synchronized boolean IsDBCS1stChar(int row, int col) {
		if (screen == null) return false;
		int pos = screen.rowColToAddress(row, col);
		return IsDBCS1stChar(pos);
	}

	public synchronized boolean isDBCS1stChar(int row, int col) {
		return IsDBCS1stChar(row, col);
	}

	public synchronized boolean IsDBCS2ndChar(int position) {
		if (screen == null) return false;
		int totalCells = getSize();
		if (totalCells <= 0) return false;
		int addr = position % totalCells;
		if (addr < 0) addr += totalCells;
		ExtendedAttribute cell = screen.getCell(addr);
		return cell != null && cell.db == 2;
	}

	public synchronized boolean isDBCS2ndChar(int position) {
		return IsDBCS2ndChar(position);
	}

	public synchronized boolean IsDBCS2ndChar(int row, int col) {
		if (screen == null) return false;
		int pos = screen.rowColToAddress(row, col);
		return IsDBCS2ndChar(pos);
	}

	public synchronized boolean isDBCS2ndChar(int row, int col) {
		return IsDBCS2ndChar(row, col);
	}

	public synchronized boolean IsSOChar(int position) {
		if (screen == null) return false;
		int totalCells = getSize();
		if (totalCells <= 0) return false;
		int addr = position % totalCells;
		if (addr < 0) addr += totalCells;
		ExtendedAttribute cell = screen.getCell(addr);
		// A cell counts as shift-out either through its db marker or by holding the EBCDIC SO code
		// 0x0E. IsSIChar works the same way with db 3 and 0x0F.
		return cell != null && (cell.db == 4 || (cell.ec & 0xFF) == 0x0E);
	}

	public synchronized boolean isSOChar(int position) {
		return IsSOChar(position);
	}

	public synchronized boolean IsSIChar(int position) {
		if (screen == null) return false;
		int totalCells = getSize();
		if (totalCells <= 0) return false;
		int addr = position % totalCells;
		if (addr < 0) addr += totalCells;
		ExtendedAttribute cell = screen.getCell(addr);
		return cell != null && (cell.db == 3 || (cell.ec & 0xFF) == 0x0F);
	}

	public synchronized boolean isSIChar(int position) {
		return IsSIChar(position);
	}

	public synchronized boolean IsSOSIChar(int position) {
		return IsSOChar(position) || IsSIChar(position);
	}

	public synchronized boolean isSOSIChar(int position) {
		return IsSOSIChar(position);
	}

	/**
	 * Takes 1-based corners in either order and clamps them to the screen. It copies each row of
	 * the chosen plane back to back with no separators and stops once maxLength chars are written.
	 * Example on 80 columns: rows 2 to 3 and columns 5 to 10 give a width of 6, row start
	 * addresses 84 and 164, and 12 chars in total.
	 */
	public synchronized int GetScreenRect(char[] buffer, int maxLength, int uTop, int uLeft,
									   int uBottom, int uRight, int planeType) {
		if (buffer == null || maxLength <= 0 || screen == null) {
			return 0;
		}

		int top = Math.max(1, Math.min(uTop, uBottom));
		int bottom = Math.min(getRows(), Math.max(uTop, uBottom));
		int left = Math.max(1, Math.min(uLeft, uRight));
		int right = Math.min(getCols(), Math.max(uLeft, uRight));
		int width = right - left + 1;

		int totalWritten = 0;
		for (int row = top; row <= bottom; row++) {
			char[] rowBuffer = new char[width];
			int startPos = (row - 1) * getCols() + (left - 1);
			getPlane(planeType, rowBuffer, startPos, width);
			// A row that does not fully fit is cut short rather than skipped. After that, toCopy
			// reaches 0 and the loop ends.
			int toCopy = Math.min(width, maxLength - totalWritten);
			if (toCopy <= 0) break;
			System.arraycopy(rowBuffer, 0, buffer, totalWritten, toCopy);
			totalWritten += toCopy;
		}
		return totalWritten;
	}

	public int getScreenRect(char[] buffer, int maxLength, int uTop, int uLeft,
							 int uBottom, int uRight, int planeType) {
		return GetScreenRect(buffer, maxLength, uTop, uLeft, uBottom, uRight, planeType);
	}

	/**
	 * Converts the 1-based corners to the 0-based ones that copyString expects. Unlike the char[]
	 * overload, the result has rows joined by newlines.
	 */
	public String GetScreenRect(int uTop, int uLeft, int uBottom, int uRight) {
		return copyString(uTop - 1, uLeft - 1, uBottom - 1, uRight - 1);
	}

	public String getScreenRect(int uTop, int uLeft, int uBottom, int uRight) {
		return GetScreenRect(uTop, uLeft, uBottom, uRight);
	}

	/**
	 * The position is a 0-based address. The result is always exactly length chars; because
	 * getPlane wraps, a request that runs past the end continues from the top of the screen.
	 */
	public synchronized String getString(int position, int length) {
		if (length <= 0) return "";

		char[] buf = new char[length];
		getPlane(1, buf, position, length);
		return new String(buf);
	}

	public String getString(int row, int col, int length) {
		return getString(screen.rowColToAddress(row, col), length);
	}

	public String getScreen(int position, int length) {
		return getString(position, length);
	}

	public String GetScreen(int position, int length) {
		return getString(position, length);
	}

	public synchronized int GetString(char[] buffer, int maxLength, int position)
			throws com.ibm.eNetwork.ECL.ECLErr {
		// Uses maxLength as the requested length as well.
		return GetString(buffer, maxLength, position, maxLength);
	}

	/**
	 * Checks run in this order: buffer, position, maxLength, then length. The first failing check
	 * decides which error is thrown.
	 */
	public synchronized int GetString(char[] buffer, int maxLength, int position, int length)
			throws com.ibm.eNetwork.ECL.ECLErr {
		if (buffer == null) {
			throw new com.ibm.eNetwork.ECL.ECLErr("ECLPS:GetString", "ECL0011", "1");
		}
		int screenSize = getSize();
		if (position < 1 || position > screenSize) {
			throw new com.ibm.eNetwork.ECL.ECLErr("ECLPS:GetString", "ECL0010", "\"position\"", String.valueOf(position));
		}
		if (maxLength <= 0) {
			throw new com.ibm.eNetwork.ECL.ECLErr("ECLPS:GetString", "ECL0010", "\"bufferLength\"", String.valueOf(maxLength));
		}
		if (length <= 0) {
			throw new com.ibm.eNetwork.ECL.ECLErr("ECLPS:GetString", "ECL0010", "\"length\"", String.valueOf(length));
		}

		// Clamp length to fit within both maxLength and screen bounds.
		int availableFromOffset = screenSize - position + 1;
		// With 1920 cells and position 1900, availableFromOffset is 21. A request for 50 chars
		// therefore copies and returns 21; unlike getString, this overload never wraps.
		int toCopy = Math.min(Math.min(buffer.length, maxLength), Math.min(length, availableFromOffset));
		char[] tmp = new char[toCopy];
		// Text plane (1) gives the character data.
		getPlane(1, tmp, position - 1, toCopy);
		System.arraycopy(tmp, 0, buffer, 0, toCopy);
		return toCopy;
	}

	public synchronized int GetString(char[] buffer, int maxLength,
								   int row, int col, int length)
			throws com.ibm.eNetwork.ECL.ECLErr {
		int position = ConvertRowColToPos(row, col);
		return GetString(buffer, maxLength, position, length);
	}

	/**
	 * Only the position is checked. A length of 0 or less gives an empty string, and a length past
	 * the end wraps to the top through getString.
	 */
	public synchronized String GetString(int position, int length) throws com.ibm.eNetwork.ECL.ECLErr {
		int screenSize = getSize();
		if (position < 1 || position > screenSize) {
			throw new com.ibm.eNetwork.ECL.ECLErr("ECLPS:GetString", "ECL0010", "\"pos\"", String.valueOf(position));
		}
		return getString(position - 1, length);
	}

	public synchronized String GetString(int row, int col, int length) throws com.ibm.eNetwork.ECL.ECLErr {
		int pos = ConvertRowColToPos(row, col);
		return GetString(pos, length);
	}

	/**
	 * Takes a 1-based row and column, where values below 1 act as the first row or column. They
	 * are made 0-based for rowColToAddress, and the returned count comes from getPlane.
	 */
	public synchronized int GetScreen(char[] buffer, int maxLength, int uRow, int uCol,
								   int length, int planeType) {
		if (buffer == null || maxLength <= 0 || length <= 0 || screen == null) {
			return 0;
		}
		int row = (uRow > 0) ? uRow - 1 : 0;
		int col = (uCol > 0) ? uCol - 1 : 0;
		int pos = screen.rowColToAddress(row, col);
		int count = Math.min(Math.min(buffer.length, maxLength), length);
		return getPlane(planeType, buffer, pos, count);
	}

	public int getScreen(char[] buffer, int maxLength, int uRow, int uCol,
						int length, int planeType) {
		return GetScreen(buffer, maxLength, uRow, uCol, length, planeType);
	}

	/**
	 * Moves the cursor to the wrapped 0-based address, then feeds each char to the input
	 * processor. The text therefore takes the same path as typed keystrokes instead of being
	 * written into cells directly.
	 */
	public synchronized void setText(String text, int position) {
		if (text == null || text.isEmpty() || screen == null) return;
		int totalCells = screen.getRows() * screen.getCols();
		if (totalCells <= 0) return;
		int addr = position % totalCells;
		if (addr < 0) addr += totalCells;
		setCursorPos(addr);
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			inputProcessor.typeCharacter(ch);
		}
	}

	public void setText(String text, int row, int col) {
		int position = screen.rowColToAddress(row, col);
		setText(text, position);
	}

	/**
	 * Takes 1-based coordinates; values below 1 are treated as 1.
	 */
	public void SetText(String text, int uRow, int uCol) {
		int row = uRow > 0 ? uRow - 1 : 0;
		int col = uCol > 0 ? uCol - 1 : 0;
		setText(text, row, col);
	}

	public void SetText(String text, int uPosition) {
		int pos = uPosition > 0 ? uPosition - 1 : 0;
		setText(text, pos);
	}

	/**
	 * GetCursorPos is 1-based, which matches the 1-based position argument of SetText.
	 */
	public void SetText(String text) {
		SetText(text, GetCursorPos());
	}

	public void setText(String text) {
		SetText(text);
	}

	/**
	 * Unlike SetText, this rejects null text and any position outside 1 to getSize() with an
	 * ECLErr, instead of ignoring the call or wrapping the position.
	 */
	public synchronized void SetString(String text, int uPosition)
			throws com.ibm.eNetwork.ECL.ECLErr {
		if (text == null) {
			throw new com.ibm.eNetwork.ECL.ECLErr("ECLPS:SetString", "ECL0010", "\"text\"", "null");
		}
		if (uPosition < 1 || uPosition > getSize()) {
			throw new com.ibm.eNetwork.ECL.ECLErr("ECLPS:SetString", "ECL0010", "\"pos\"", String.valueOf(uPosition));
		}
		SetText(text, uPosition);
	}

	public synchronized void SetString(String text, int uRow, int uCol)
			throws com.ibm.eNetwork.ECL.ECLErr {
		int position = ConvertRowColToPos(uRow, uCol);
		SetString(text, position);
	}

	public synchronized void SetString(String text)
			throws com.ibm.eNetwork.ECL.ECLErr {
		SetString(text, GetCursorPos());
	}

	/**
	 * Returns a 0-based address, or -1 if there is no match. The SearchPS and SearchText families
	 * instead return 1-based positions, or 0. startRow and startCol are 0-based; they are combined
	 * without bounds checks and then wrapped. The scan covers every cell once, and matchesAt lets
	 * a match run from the last row onto the first.
	 */
	public synchronized int searchString(String searchText, int startRow, int startCol, int direction, boolean ignoreCase) {
		if (searchText == null || searchText.isEmpty() || screen == null) return -1;

		int rows = screen.getRows();
		int cols = screen.getCols();
		int totalCells = rows * cols;
		if (totalCells <= 0) return -1;

		// With 80 columns and 1920 cells, row 23, column 79 gives address 1919, and row 24, column
		// 0 wraps to 0.
		int startAddr = (startRow * cols + startCol) % totalCells;
		char[] buf = new char[totalCells];
		getPlane(1, buf, 0, totalCells);

		String screenText = new String(buf);
		String search = searchText;
		if (ignoreCase) {
			// Both the screen text and the search text are lowered, so the char-by-char compare in
			// matchesAt ignores case.
			screenText = screenText.toLowerCase();
			search = search.toLowerCase();
		}

		int searchLen = search.length();
		// Any direction other than 1 scans backward, stepping down from the start address and
		// wrapping below 0 to the last cell.
		if (direction == 1) {
			for (int i = 0; i < totalCells; i++) {
				int pos = (startAddr + i) % totalCells;
				if (matchesAt(screenText, search, pos, totalCells)) return pos;
			}
		} else {
			for (int i = 0; i < totalCells; i++) {
				int pos = (startAddr - i + totalCells) % totalCells;
				if (matchesAt(screenText, search, pos, totalCells)) return pos;
			}
		}
		return -1;
	}

	public int searchString(String searchText) {
		return searchString(searchText, 0, 0, 1, false);
	}

	public int searchString(String searchText, int startRow, int startCol) {
		return searchString(searchText, startRow, startCol, 1, false);
	}

	/**
	 * Searches the whole screen forward from position 1. Passing usePercent as true makes
	 * SearchPSExt scan every cell whatever the end position is.
	 */
	public int SearchPS(String searchText) {
		return SearchPSExt(searchText, 1, getSize(), 1, false, true);
	}

	public int searchPS(String searchText) {
		return SearchPS(searchText);
	}

	public int SearchPS(String searchText, int startPos) {
		return SearchPSExt(searchText, startPos, getSize(), 1, false, true);
	}

	public int searchPS(String searchText, int startPos) {
		return SearchPS(searchText, startPos);
	}

	/**
	 * Row and column are 1-based, and (row - 1) * cols + col gives a 1-based position; row 2,
	 * column 1 on 80 columns is 81.
	 */
	public int SearchPS(String searchText, int startRow, int startCol) {
		int totalCells = getSize();
		int startPos = (startRow - 1) * getCols() + startCol;
		return SearchPSExt(searchText, startPos, totalCells, 1, false, true);
	}

	public int searchPS(String searchText, int startRow, int startCol) {
		return SearchPS(searchText, startRow, startCol);
	}

	public int SearchPS(String searchText, int startRow, int startCol, int direction) {
		int totalCells = getSize();
		int startPos = (startRow - 1) * getCols() + startCol;
		return SearchPSExt(searchText, startPos, totalCells, direction, false, true);
	}

	public int searchPS(String searchText, int startRow, int startCol, int direction) {
		return SearchPS(searchText, startRow, startCol, direction);
	}

	public int SearchPS(String searchText, int startRow, int startCol, int direction, boolean ignoreCase) {
		int totalCells = getSize();
		int startPos = (startRow - 1) * getCols() + startCol;
		return SearchPSExt(searchText, startPos, totalCells, direction, ignoreCase, true);
	}

	public int searchPS(String searchText, int startRow, int startCol, int direction, boolean ignoreCase) {
		return SearchPS(searchText, startRow, startCol, direction, ignoreCase);
	}

	/**
	 * When end coordinates are given, usePercent is false, so SearchPSExt limits the scan to the
	 * span from start to end.
	 */
	public int SearchPS(String searchText, int startRow, int startCol, int endRow, int endCol) {
		int startPos = ((startRow - 1) * getCols()) + startCol;
		int endPos = ((endRow - 1) * getCols()) + endCol;
		return SearchPSExt(searchText, startPos, endPos, 1, false, false);
	}

	public int searchPS(String searchText, int startRow, int startCol, int endRow, int endCol) {
		return SearchPS(searchText, startRow, startCol, endRow, endCol);
	}

	public int SearchPS(String searchText, int startRow, int startCol, int endRow, int endCol, int direction) {
		int startPos = ((startRow - 1) * getCols()) + startCol;
		int endPos = ((endRow - 1) * getCols()) + endCol;
		return SearchPSExt(searchText, startPos, endPos, direction, false, false);
	}

	public int searchPS(String searchText, int startRow, int startCol, int endRow, int endCol,
						int direction) {
		return SearchPS(searchText, startRow, startCol, endRow, endCol, direction);
	}

	public int SearchPS(String searchText, int startRow, int startCol, int endRow, int endCol, int direction, boolean ignoreCase) {
		int startPos = ((startRow - 1) * getCols()) + startCol;
		int endPos = ((endRow - 1) * getCols()) + endCol;
		return SearchPSExt(searchText, startPos, endPos, direction, ignoreCase, false);
	}

	public int searchPS(String searchText, int startRow, int startCol, int endRow, int endCol, int direction, boolean ignoreCase) {
		return SearchPS(searchText, startRow, startCol, endRow, endCol, direction, ignoreCase);
	}

	/**
	 * Converts the 1-based start and end to 0-based indices clamped to the screen. It then scans
	 * either every cell (usePercent) or only the span from start to end in the search direction.
	 * That span wraps past the last cell when end lies behind start, and the method returns a
	 * 1-based match position or 0.
	 */
	public synchronized int SearchPSExt(String searchText, int startPos, int endPos, int direction, boolean ignoreCase, boolean usePercent) {
		if (searchText == null || searchText.isEmpty() || screen == null) return 0;

		int totalCells = screen.getRows() * screen.getCols();
		if (totalCells <= 0) return 0;

		int s = Math.max(0, Math.min(startPos - 1, totalCells - 1));
		int e = Math.max(0, Math.min(endPos - 1, totalCells - 1));

		char[] buf = new char[totalCells];
		getPlane(1, buf, 0, totalCells);

		String screenText = new String(buf);
		String search = searchText;
		if (ignoreCase) {
			screenText = screenText.toLowerCase();
			search = search.toLowerCase();
		}

		int range;

		if (usePercent) {
			range = totalCells;
		} else if (direction == 1) {
			// Forward on 1920 cells with s = 1900 and e = 9, the range is 1920 - 1900 + 9 + 1 =
			// 30. The scan covers cells 1900 to 1919 and then 0 to 9.
			range = (e >= s) ? (e - s + 1) : (totalCells - s + e + 1);
		} else {
			// Backward with s = 5 and e = 1910, the range is 5 + 1920 - 1910 + 1 = 16. The scan
			// covers cells 5 down to 0 and then 1919 down to 1910.
			range = (s >= e) ? (s - e + 1) : (s + totalCells - e + 1);
		}

		if (direction == 1) {
			for (int i = 0; i < range; i++) {
				int pos = (s + i) % totalCells;
				if (!usePercent && (e >= s) && (pos > e)) break;
				if (matchesAt(screenText, search, pos, totalCells)) return pos + 1;
			}
		} else {
			for (int i = 0; i < range; i++) {
				int pos = (s - i + totalCells) % totalCells;
				if (!usePercent && (s >= e) && (pos < e)) break;
				if (matchesAt(screenText, search, pos, totalCells)) return pos + 1;
			}
		}
		return 0;
	}

	public int searchPSExt(String searchText, int startPos, int endPos, int direction, boolean ignoreCase, boolean usePercent) {
		return SearchPSExt(searchText, startPos, endPos, direction, ignoreCase, usePercent);
	}

	/**
	 * This is the 1-based row and column overload. Both corners are converted using the current
	 * column count before the call is passed on.
	 */
	public int SearchPSExt(String searchText, int startRow, int startCol, int endRow, int endCol, int direction, boolean ignoreCase, boolean usePercent) {
		int cols = getCols();
		int startPos = ((startRow - 1) * cols) + startCol;
		int endPos = ((endRow - 1) * cols) + endCol;
		return SearchPSExt(searchText, startPos, endPos, direction, ignoreCase, usePercent);
	}

	public int searchPSExt(String searchText, int startRow, int startCol, int endRow, int endCol, int direction, boolean ignoreCase, boolean usePercent) {
		return SearchPSExt(searchText, startRow, startCol, endRow, endCol, direction, ignoreCase, usePercent);
	}

	public synchronized int SearchText(String searchText) {
		return SearchText(searchText, 1, 1);
	}

	public synchronized int searchText(String searchText) {
		return SearchText(searchText);
	}

	/**
	 * The single int is read as a direction. Passing 2 makes the three-argument overload search
	 * backward from the last cell. Any other value passes (1, value), which that overload sorts by
	 * size: SearchText(t, 5) ends up searching forward from position 5.
	 */
	public synchronized int SearchText(String searchText, int uStartOrDirection) {
		int direction, uStart;
		if (uStartOrDirection == 2) {
			direction = uStartOrDirection;
			uStart = getSize();
		} else {
			direction = uStartOrDirection;
			uStart = 1;
		}
		return SearchText(searchText, uStart, direction);
	}

	public synchronized int searchText(String searchText, int uStartOrDirection) {
		return SearchText(searchText, uStartOrDirection);
	}

	public synchronized int SearchText(String searchText, int startA, int startB) {
		// Either argument order (start, direction) or (direction, start) is accepted;
		// a value above 2 is taken as the start position.
		int direction, uStart;
		if (startA > 2) {
			direction = startB;
			uStart = startA;
		} else {
			if (startB > 2) {
				direction = startA;
				uStart = startB;
			} else {
				direction = startA;
				uStart = startB;
			}
		}
		if (searchText == null || searchText.isEmpty() || screen == null) return 0;

		int totalCells = getSize();
		if (totalCells <= 0) return 0;

		if (uStart < 1) uStart = 1;
		if (uStart > totalCells) uStart = totalCells;

		char[] buffer = new char[totalCells];
		getPlane(1, buffer, 0, totalCells);
		// Zero chars are turned into blanks, so empty cells compare as spaces in indexOf.
		for (int i = 0; i < totalCells; i++) {
			if (buffer[i] == 0) buffer[i] = ' ';
		}
		String screenText = new String(buffer);

		int pos;
		// Only direction 2 searches backward. lastIndexOf from uStart - 1 finds matches that begin
		// at or before that index, so a match may extend past the start. The forward indexOf does
		// not wrap at the screen end.
		if (direction == 2) {
			pos = screenText.lastIndexOf(searchText, uStart - 1);
		} else {
			pos = screenText.indexOf(searchText, uStart - 1);
		}

		// indexOf and lastIndexOf return 0-based indices. Adding 1 gives the 1-based position, and
		// -1 (no match) becomes 0.
		return pos == -1 ? 0 : pos + 1;
	}

	public synchronized int searchText(String searchText, int uStart, int direction) {
		return SearchText(searchText, uStart, direction);
	}

	public synchronized int SearchText(String searchText, int startRow, int startCol, int direction)
			throws com.ibm.eNetwork.ECL.ECLErr {
		int pos = ConvertRowColToPos(startRow, startCol);
		return SearchText(searchText, pos, direction);
	}

	public synchronized int searchText(String searchText, int startRow, int startCol, int direction)
			throws com.ibm.eNetwork.ECL.ECLErr {
		return SearchText(searchText, startRow, startCol, direction);
	}

	public synchronized int SearchString(String searchText) {
		return SearchText(searchText);
	}

	public synchronized int searchString(String searchText, int uStart) {
		return SearchText(searchText, uStart);
	}

	public synchronized int SearchString(String searchText, int uStart) {
		return SearchText(searchText, uStart);
	}

	public synchronized int SearchString(String searchText, int uStart, int direction) {
		return SearchText(searchText, uStart, direction);
	}

	public synchronized int SearchString(String searchText, int startRow, int startCol, int direction)
			throws com.ibm.eNetwork.ECL.ECLErr {
		return SearchText(searchText, startRow, startCol, direction);
	}

	/**
	 * Compares the strings char by char, taking the screen index modulo totalCells. A match may
	 * therefore wrap from the last cell to the first, and a search text longer than the screen
	 * wraps onto itself.
	 */
	private boolean matchesAt(String screenText, String search, int startPos, int totalCells) {
		int searchLen = search.length();
		for (int j = 0; j < searchLen; j++) {
			char sc = screenText.charAt((startPos + j) % totalCells);
			char tc = search.charAt(j);
			if (sc != tc) return false;
		}
		return true;
	}

	/**
	 * The corners here are 0-based; GetScreenRect subtracts 1 before calling. They may come in
	 * either order and are clamped to the screen. Rows are joined with a newline and none follows
	 * the last, so rows 0 to 1 with columns 0 to 3 give 4 chars, a newline and 4 more chars.
	 */
	public synchronized String copyString(int uTop, int uLeft, int uBottom, int uRight) {
		if (screen == null) return "";

		int rows = screen.getRows();
		int cols = screen.getCols();
		if (rows <= 0 || cols <= 0) return "";

		int top = Math.max(0, Math.min(uTop, uBottom));
		int bottom = Math.min(rows - 1, Math.max(uTop, uBottom));
		int left = Math.max(0, Math.min(uLeft, uRight));
		int right = Math.min(cols - 1, Math.max(uLeft, uRight));
		int width = right - left + 1;

		StringBuilder sb = new StringBuilder();
		for (int row = top; row <= bottom; row++) {
			char[] buf = new char[width];
			int startPos = row * cols + left;
			getPlane(1, buf, startPos, width);
			sb.append(buf);
			if (row < bottom) sb.append("\n");
		}
		return sb.toString();
	}

	public String CopyString(int uTop, int uLeft, int uBottom, int uRight) {
		return copyString(uTop, uLeft, uBottom, uRight);
	}

	/**
	 * These are the local defaults for the paste options. Each getter prefers a session property
	 * of the same name when one is present.
	 */
	private boolean _enablePasteFromExcel = true;

	private boolean _pasteStopAtProtectedLine = false;

	private boolean _blockPaste = true;

	/**
	 * A session property, when set, overrides the field. Boolean.parseBoolean reads any text other
	 * than true, in any case, as false.
	 */
	public boolean isBlockPaste() {
		if (session != null && session.getProperties() != null) {
			String val = session.getProperties().getProperty("blockPaste");
			if (val != null) return Boolean.parseBoolean(val);
		}
		return _blockPaste;
	}

	public boolean IsBlockPaste() {
		return isBlockPaste();
	}

	/**
	 * Writes the field, the session property and the input processor together, so all three places
	 * that are read agree.
	 */
	public void setBlockPaste(boolean enable) {
		_blockPaste = enable;
		if (session != null && session.getProperties() != null) {
			session.getProperties().setProperty("blockPaste", String.valueOf(enable));
		}
		if (inputProcessor != null) {
			inputProcessor.setBlockPaste(enable);
		}
	}

	public void SetBlockPaste(boolean bEnable) {
		setBlockPaste(bEnable);
	}

	public boolean isEnablePasteFromExcel() {
		if (session != null && session.getProperties() != null) {
			String val = session.getProperties().getProperty("enablePasteFromExcel");
			if (val != null) return Boolean.parseBoolean(val);
		}
		return _enablePasteFromExcel;
	}

	public boolean IsEnablePasteFromExcel() {
		return isEnablePasteFromExcel();
	}

	/**
	 * Unlike setBlockPaste, this does not forward the value to the input processor. The processor
	 * only receives it as an argument to pasteText inside pasteString.
	 */
	public void setEnablePasteFromExcel(boolean enable) {
		_enablePasteFromExcel = enable;
		if (session != null && session.getProperties() != null) {
			session.getProperties().setProperty("enablePasteFromExcel", String.valueOf(enable));
		}
	}

	public void SetEnablePasteFromExcel(boolean bEnable) {
		setEnablePasteFromExcel(bEnable);
	}

	public boolean isPasteStopAtProtectedLine() {
		if (session != null && session.getProperties() != null) {
			String val = session.getProperties().getProperty("pasteStopAtProtectedLine");
			if (val != null) return Boolean.parseBoolean(val);
		}
		return _pasteStopAtProtectedLine;
	}

	public boolean IsPasteStopAtProtectedLine() {
		return isPasteStopAtProtectedLine();
	}

	public void setPasteStopAtProtectedLine(boolean stop) {
		_pasteStopAtProtectedLine = stop;
		if (session != null && session.getProperties() != null) {
			session.getProperties().setProperty("pasteStopAtProtectedLine", String.valueOf(stop));
		}
	}

	public void SetPasteStopAtProtectedLine(boolean bStop) {
		setPasteStopAtProtectedLine(bStop);
	}

	private boolean _pasteWordBreak = true;

	/**
	 * Looks the value up in this order: the session property, then the input processor, then the
	 * local field. The field is read only when there is no processor.
	 */
	public boolean isPasteWordBreak() {
		if (session != null && session.getProperties() != null) {
			String val = session.getProperties().getProperty("pasteWordBreak");
			if (val != null) {
				return Boolean.parseBoolean(val);
			}
		}
		// Without a session property, use the InputProcessor's setting
		if (inputProcessor != null) {
			return inputProcessor.isPasteWordBreak();
		}
		return _pasteWordBreak;
	}

	public boolean IsPasteWordBreak() {
		return isPasteWordBreak();
	}

	public void setPasteWordBreak(boolean enable) {
		_pasteWordBreak = enable;
		if (session != null && session.getProperties() != null) {
			session.getProperties().setProperty("pasteWordBreak", String.valueOf(enable));
		}
		if (inputProcessor != null) {
			inputProcessor.setPasteWordBreak(enable);
		}
	}

	public void SetPasteWordBreak(boolean bEnable) {
		setPasteWordBreak(bEnable);
	}

	/**
	 * A negative row or column leaves the cursor where it is; otherwise row and column go through
	 * rowColToAddress. The Excel flag is forced to true, while the other options come from their
	 * getters. Returns the count from pasteText, or 0 without a processor.
	 */
	public synchronized int pasteFromExcel(String text, int startRow, int startCol) {
		if (text == null || text.isEmpty() || screen == null) return 0;

		if (startRow >= 0 && startCol >= 0) {
			setCursorPos(startRow, startCol);
		}

		if (inputProcessor != null) {
			return inputProcessor.pasteText(text, true, isPasteStopAtProtectedLine(), isBlockPaste(),
					isPasteWordBreak());
		}
		return 0;
	}

	public int PasteFromExcel(String text, int startRow, int startCol) {
		return pasteFromExcel(text, startRow, startCol);
	}

	/**
	 * With the default flags, where Excel paste and block paste are both on, the text always goes
	 * through pasteText. The cell-by-cell loop runs only without a processor, or when all three
	 * options are off and the text has no tab. Returns the number of chars accepted.
	 */
	public synchronized int pasteString(String text, int startRow, int startCol) {
		if (text == null || text.isEmpty() || screen == null) return 0;

		// If we have the engine's InputProcessor, use it to handle Excel-style tabs and protection stops
		if (inputProcessor != null && (text.contains("\t") || isEnablePasteFromExcel() ||
				isPasteStopAtProtectedLine() || isBlockPaste())) {
			setCursorPos(startRow, startCol);
			return inputProcessor.pasteText(text, isEnablePasteFromExcel(), isPasteStopAtProtectedLine(),
					isBlockPaste(), isPasteWordBreak());
		}

		int rows = screen.getRows();
		int cols = screen.getCols();
		if (rows <= 0 || cols <= 0) return 0;

		// Lines are split on LF or CRLF. Each line starts one row lower, wrapping to row 0 past
		// the bottom, and chars beyond the last column are dropped rather than wrapped.
		String[] lines = text.split("\r?\n");
		int totalWritten = 0;
		for (int i = 0; i < lines.length; i++) {
			int row = (startRow + i) % rows;
			String line = lines[i];
			for (int j = 0; j < line.length() && (startCol + j) < cols; j++) {
				int col = startCol + j;
				int pos = row * cols + col;

				// Check if protected
				if (screen.isFormatted() && (DS3270Constants.faIsProtected(screen.getFieldAttributeAt(pos) & 0xFF) ||
						screen.getCell(pos).isFieldAttribute())) {
					// On a formatted screen, protected cells and attribute cells are skipped but
					// still use up a column, so the pasted text keeps its horizontal alignment.
					continue;
				}

				// The cursor is placed before every char, so typing cannot drift across the cells
				// that were skipped.
				setCursorPos(pos);
				if (inputProcessor != null) {
					inputProcessor.typeCharacter(line.charAt(j));
				}
				totalWritten++;
			}
		}
		return totalWritten;
	}

	public int PasteString(String text, int startRow, int startCol) {
		return pasteString(text, startRow, startCol);
	}

	/**
	 * Runs the same loop as the fallback path of pasteString, but always, without handing off to
	 * pasteText. The top row and left column are 0-based, and this method is not synchronized.
	 */
	public int pasteRectangular(String text, int topRow, int leftCol) {
		if (text == null || text.isEmpty() || screen == null) return 0;
		int rows = screen.getRows();
		int cols = screen.getCols();
		if (rows <= 0 || cols <= 0) return 0;

		String[] lines = text.split("\r?\n");
		int totalWritten = 0;
		for (int i = 0; i < lines.length; i++) {
			int row = (topRow + i) % rows;
			String line = lines[i];
			for (int j = 0; j < line.length() && (leftCol + j) < cols; j++) {
				int col = leftCol + j;
				int pos = row * cols + col;

				// Check if protected
				if (screen.isFormatted() && (DS3270Constants.faIsProtected(screen.getFieldAttributeAt(pos) & 0xFF) ||
						screen.getCell(pos).isFieldAttribute())) {
					continue;
				}

				setCursorPos(pos);
				if (inputProcessor != null) {
					inputProcessor.typeCharacter(line.charAt(j));
				}
				totalWritten++;
			}
		}
		return totalWritten;
	}

	public int PasteRectangular(String text, int topRow, int leftCol) {
		return pasteString(text, topRow, leftCol);
	}

	/**
	 * startPos is a 0-based address. Before each char, the column is read back from the screen and
	 * compared with lineLength, or with the screen width when lineLength is 0 or less. At or
	 * beyond that column the cursor moves to column 0 of the next row, wrapping to row 0. The jump
	 * therefore depends on where typeCharacter left the cursor.
	 */
	public synchronized int pasteLineWrap(String text, int startPos, int lineLength, boolean wordWrap) {
		if (text == null || text.isEmpty() || screen == null) return 0;

		int totalCols = screen.getCols();
		int totalRows = screen.getRows();
		int totalCells = totalRows * totalCols;
		if (totalCells <= 0) return 0;

		setCursorPos(startPos);
		int bytesWritten = 0;
		String[] lines = text.split("\r?\n");

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			int lineIdx = 0;
			while (lineIdx < line.length()) {
				int currentPos = screen.getCursorAddress();
				int currentCol = currentPos % totalCols;

				// If lineLength is specified (soft wrap), use it
				// Otherwise use physical screen column limit
				int maxOnLine = (lineLength > 0) ? lineLength : totalCols;

				// With lineLength 40 on 80 columns, once typing leaves the cursor at column 40,
				// the next char goes to the start of the following row.
				if (currentCol >= maxOnLine) {
					// Move to next line
					int nextRow = (currentPos / totalCols + 1) % totalRows;
					setCursorPos(nextRow * totalCols);
				}

				// Type character
				if (inputProcessor != null) {
					inputProcessor.typeCharacter(line.charAt(lineIdx));
				}
				lineIdx++;
				bytesWritten++;
			}

			// Between lines of the text, send a newline
			if (i < lines.length - 1) {
				if (inputProcessor != null) inputProcessor.newline();
			}
		}

		return bytesWritten;
	}

	public int PasteLineWrap(String text, int startPos, int lineLength, boolean wordWrap) {
		return pasteLineWrap(text, startPos, lineLength, wordWrap);
	}

	/**
	 * Takes a 1-based row and column, where values below 1 act as 1. Outside doc mode it is a
	 * plain pasteString. In doc mode the entry-assist end column sets the wrap width, and an end
	 * column of 0 makes pasteLineWrap use the screen width.
	 */
	public synchronized int pasteInDocMode(String text, int startRow, int startCol) {
		if (text == null || text.isEmpty()) return 0;

		int r = (startRow > 0) ? startRow - 1 : 0;
		int c = (startCol > 0) ? startCol - 1 : 0;

		if (!isEntryAssistDOCmode()) {
			return pasteString(text, r, c);
		}

		// In Doc Mode, use entry assist parameters
		int startPos = (screen != null) ? screen.rowColToAddress(r, c) : 0;
		return pasteLineWrap(text, startPos, getEntryAssistEndColumn(), isEntryAssistWordWrap());
	}

	public int PasteInDocMode(String text, int startRow, int startCol) {
		return pasteInDocMode(text, startRow, startCol);
	}

	/**
	 * The JVM system property takes priority over the session property. Only the text true, in any
	 * case, enables trimming; a missing value means false.
	 */
	public boolean EnableTrimOnPaste() {
		String val = System.getProperty("trimPastedChar");
		if (val == null && session != null && session.getProperties() != null) {
			val = session.getProperties().getProperty("trimPastedChar");
		}
		return "true".equalsIgnoreCase(val);
	}

	public boolean enableTrimOnPaste() {
		return EnableTrimOnPaste();
	}

	/**
	 * Mode 2 replaces each tab with pasteTabSpaces spaces, default 4, and a count of 0 or less
	 * removes tabs. Mode 1 pads to stops every pasteTabColumns columns, default 8. Any other mode,
	 * or a null mode, returns the text unchanged, and a non-numeric setting keeps the default.
	 */
	public String HandleTabs(String text, String mode) {
		if (text == null || mode == null) return text;
		if (mode.equals("2")) {
			// Convert tabs to pasteTabSpaces spaces
			int numSpaces = 4;
			if (session != null && session.getProperties() != null) {
				String spacesConfig = session.getProperties().getProperty("pasteTabSpaces");
				if (spacesConfig != null) {
					try {
						numSpaces = Integer.parseInt(spacesConfig);
					} catch (NumberFormatException e) {
						// Keep default
					}
				}
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '\t') {
					for (int j = 0; j < numSpaces; j++) {
						sb.append(' ');
					}
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		} else if (mode.equals("1")) {
			// Expand tabs to tab stops every pasteTabColumns columns.
			int tabColumns = 8;
			if (session != null && session.getProperties() != null) {
				String colsConfig = session.getProperties().getProperty("pasteTabColumns");
				if (colsConfig != null) {
					try {
						tabColumns = Integer.parseInt(colsConfig);
					} catch (NumberFormatException e) {
						// Keep default
					}
				}
			}

			StringBuilder sb = new StringBuilder();
			int col = 0;
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				col++;
				// The column is counted before each char is handled. For the text ab, then a tab,
				// then c with stops of 8, the tab is seen at column 3 and six spaces are added.
				// The row then holds 8 chars and c starts the next stop.
				if (c == '\t') {
					// Pad with spaces to the next tab stop
					while (col < tabColumns + 1) {
						sb.append(' ');
						col++;
					}
					col = 0;
				} else if (c == '\n') {
					sb.append(c);
					col = 0;
				} else {
					sb.append(c);
					// A char that fills the last column of a stop restarts the count, unless a tab
					// follows. In that case the tab sees column 9, adds no spaces and resets the
					// count.
					if (col == tabColumns) {
						// If next char is not a tab, reset column
						if (i + 1 < text.length() && text.charAt(i + 1) != '\t') {
							col = 0;
						}
					}
				}
			}
			return sb.toString();
		}
		return text;
	}

	public String handleTabs(String text, String mode) {
		return HandleTabs(text, mode);
	}

	public boolean IsEntryAssistDOCmode() {
		return isEntryAssistDOCmode();
	}

	/**
	 * The entry-assist getters and setters pass straight through to the buffer. Without a screen
	 * the getters return false, 0 or null and the setters do nothing.
	 */
	public boolean isEntryAssistDOCmode() {
		return screen != null && screen.isEntryAssistDOCmode();
	}

	public void SetEntryAssistDOCmode(boolean mode) {
		setEntryAssistDOCmode(mode);
	}

	public void setEntryAssistDOCmode(boolean mode) {
		if (screen != null) {
			screen.setEntryAssistDOCmode(mode);
		}
	}

	public boolean IsEntryAssistWordWrap() {
		return isEntryAssistWordWrap();
	}

	public boolean isEntryAssistWordWrap() {
		return screen != null && screen.isEntryAssistWordWrap();
	}

	public void SetEntryAssistWordWrap(boolean mode) {
		setEntryAssistWordWrap(mode);
	}

	public void setEntryAssistWordWrap(boolean mode) {
		if (screen != null) {
			screen.setEntryAssistWordWrap(mode);
		}
	}

	public int GetEntryAssistStartColumn() {
		return getEntryAssistStartColumn();
	}

	public int getEntryAssistStartColumn() {
		return screen != null ? screen.getEntryAssistStartColumn() : 0;
	}

	public void SetEntryAssistStartColumn(int col) {
		setEntryAssistStartColumn(col);
	}

	public void setEntryAssistStartColumn(int col) {
		if (screen != null) {
			screen.setEntryAssistStartColumn(col);
		}
	}

	public int GetEntryAssistEndColumn() {
		return getEntryAssistEndColumn();
	}

	public int getEntryAssistEndColumn() {
		return screen != null ? screen.getEntryAssistEndColumn() : 0;
	}

	public void SetEntryAssistEndColumn(int col) {
		setEntryAssistEndColumn(col);
	}

	public void setEntryAssistEndColumn(int col) {
		if (screen != null) {
			screen.setEntryAssistEndColumn(col);
		}
	}

	public int[] GetEntryAssistTabStops() {
		return getEntryAssistTabStops();
	}

	public int[] getEntryAssistTabStops() {
		// Returns null without a screen, so callers must handle null as well as whatever the
		// buffer returns.
		return screen != null ? screen.getEntryAssistTabStops() : null;
	}

	public void SetEntryAssistTabStops(int[] tabs) {
		setEntryAssistTabStops(tabs);
	}

	public void setEntryAssistTabStops(int[] tabs) {
		if (screen != null) {
			screen.setEntryAssistTabStops(tabs);
		}
	}

	public void ProcessWordTab(boolean backward) {
		processWordTab(backward);
	}

	/**
	 * Prefers the input processor and uses the buffer's own word tab only when there is no
	 * processor. The word-left, word-right and field-end methods have no such fallback and do
	 * nothing without a processor.
	 */
	public void processWordTab(boolean backward) {
		if (inputProcessor != null) {
			inputProcessor.processWordTab(backward);
		} else if (screen != null) {
			screen.processWordTab(backward);
		}
	}

	public void WordTab(boolean backward) {
		processWordTab(backward);
	}

	public void wordTab(boolean backward) {
		processWordTab(backward);
	}

	public void ProcessDeleteWord() {
		processDeleteWord();
	}

	public void processDeleteWord() {
		if (inputProcessor != null) {
			inputProcessor.processDeleteWord();
		} else if (screen != null) {
			screen.processDeleteWord();
		}
	}

	public void DeleteWord() {
		processDeleteWord();
	}

	public void deleteWord() {
		processDeleteWord();
	}

	public void ProcessWordLeft() {
		processWordLeft();
	}

	public void processWordLeft() {
		if (inputProcessor != null) {
			inputProcessor.processWordLeft();
		}
	}

	public void WordLeft() {
		processWordLeft();
	}

	public void wordLeft() {
		processWordLeft();
	}

	public void ProcessWordRight() {
		processWordRight();
	}

	public void processWordRight() {
		if (inputProcessor != null) {
			inputProcessor.processWordRight();
		}
	}

	public void WordRight() {
		processWordRight();
	}

	public void wordRight() {
		processWordRight();
	}

	public void ProcessFieldEnd() {
		processFieldEnd();
	}

	public void processFieldEnd() {
		if (inputProcessor != null) {
			inputProcessor.processFieldEnd();
		}
	}

	public void FieldEnd() {
		processFieldEnd();
	}

	public void fieldEnd() {
		processFieldEnd();
	}

	public ECLField GetField(int pos) {
		return getField(pos);
	}

	/**
	 * Every field lookup goes through getFieldList, so each call refreshes the list first. Walking
	 * the fields with getNextField repeats that refresh at every step.
	 */
	public ECLField getField(int pos) {
		return getFieldList().findField(pos);
	}

	public ECLField GetField(int row, int col) {
		return getField(row, col);
	}

	public ECLField getField(int row, int col) {
		return getFieldList().findField(row, col);
	}

	public ECLField GetFirstField() {
		return getFirstField();
	}

	public ECLField getFirstField() {
		return getFieldList().getFirstField();
	}

	public ECLField GetNextField(ECLField field) {
		return getNextField(field);
	}

	public ECLField getNextField(ECLField field) {
		return getFieldList().getNextField(field);
	}

	public ECLField GetPreviousField(ECLField field) {
		return getPreviousField(field);
	}

	public ECLField getPreviousField(ECLField field) {
		return getFieldList().getPreviousField(field);
	}

	public ECLFieldList GetFieldList() {
		return getFieldList();
	}

	/**
	 * Copy-on-write lists let the notify loops iterate while other threads register or unregister.
	 * In the maps below, a missing entry means no descriptor and a mask of ALL_EVENTS.
	 */
	private final List<ECLPSListener> _psListeners =
			new CopyOnWriteArrayList<ECLPSListener>();

	private final List<ECLPSNotify> _psNotifies =
			new CopyOnWriteArrayList<ECLPSNotify>();

	private final Map<ECLPSNotify, Integer> _ntfEventTypes = new ConcurrentHashMap<>();

	private final Map<ECLPSNotify, Object> _ntfDescriptors = new ConcurrentHashMap<>();

	/**
	 * This third kind of listener keeps no descriptor or mask and receives every event.
	 */
	private final List<com.ibm.eNetwork.ECL.event.ECLPSListener> _hodListeners =
			new CopyOnWriteArrayList<com.ibm.eNetwork.ECL.event.ECLPSListener>();

	private final Map<ECLPSListener, ECLScreenDesc> _listenerDescriptors =
			new ConcurrentHashMap<ECLPSListener, ECLScreenDesc>();

	private final Map<ECLPSListener, Integer> _listenerEventTypes =
			new ConcurrentHashMap<ECLPSListener, Integer>();

	/**
	 * Raised once for each notify-style event and carried inside it, so each event gets the next
	 * number in sequence.
	 */
	private final AtomicInteger _ringCounter = new AtomicInteger(0);

	/**
	 * Only set by setCursorVisible and copied into every event; it is not read from the screen
	 * buffer.
	 */
	private boolean _cursorVisible = true;

	/**
	 * Used only when there is no screen buffer; getSyncLock and getSyncCondition choose between
	 * this and the screen's lock.
	 */
	private final ReentrantLock _screenSyncLock = new ReentrantLock();
	private final Condition _screenSyncCondition = _screenSyncLock.newCondition();

	/**
	 * Incremented before every signal, so a waiter that checks its condition without the lock can
	 * tell whether a signal was sent since it last looked.
	 */
	private final AtomicInteger _signalCount = new AtomicInteger(0);

	/**
	 * These are bit flags for the event mask. ALL_EVENTS equals 3, and notifyPSEvent skips
	 * filtering entirely for that value.
	 */
	public static final int USER_EVENTS = 0x1;
	public static final int HOST_EVENTS = 0x2;
	public static final int ALL_EVENTS = USER_EVENTS | HOST_EVENTS;

	/**
	 * Reason codes passed to the stop callbacks. The unregister methods pass the literal 1.
	 */
	public static final int STOP_UNREGISTER = 1;
	public static final int STOP_DISCONNECT = 2;
	public static final int STOP_ERROR = 3;

	private static final String[] HACL_MNEMONICS = {
			"[attn]", "[backspace]", "[backtab]", "[clear]",
			"[down]", "[left]", "[right]", "[up]",
			"[delete]", "[enter]", "[tab]", "[eof]",
			"[eraseeof]", "[erasefld]", "[erinp]", "[pf1]",
			"[pf2]", "[pf3]", "[pf4]", "[pf5]",
			"[pf6]", "[pf7]", "[pf8]", "[pf9]",
			"[pf10]", "[pf11]", "[pf12]", "[pf13]",
			"[pf14]", "[pf15]", "[pf16]", "[pf17]",
			"[pf18]", "[pf19]", "[pf20]", "[pf21]",
			"[pf22]", "[pf23]", "[pf24]", "[newline]",
			"[pa1]", "[pa2]", "[pa3]", "[pagedn]", "[pageup]", "[sysreq]",
			"[wordleft]", "[wordright]",
			"[backtabword]", "[tabword]", "[previousword]", "[nextword]", "[deleteword]", "[insert]",
			"[home]", "[reset]", "[dup]", "[fieldmark]", "[fldext]", "[field+]", "[field-]", "[test]",
			"[help]", "[bof]", "[cursel]", "[selfld]", "[deselfld]", "[+cr]", "[altview]",
			"[printhost]", "[screenrev]", "[copy]", "[paste]", "[cut]",
			"[markleft]", "[markright]", "[markup]", "[markdown]", "[unmark]","[enterreset]"
	};

	/**
	 * Returns a fresh copy of the fixed mnemonic list, so callers cannot change the shared array.
	 */
	public String[] GetSendKeyMnemonics() {
		return HACL_MNEMONICS.clone();
	}

	public String[] getSendKeyMnemonics() {
		return GetSendKeyMnemonics();
	}

	public boolean isCursorVisible() {
		return _cursorVisible;
	}

	public boolean GetCursorVisible() {
		return _cursorVisible;
	}

	public void setCursorVisible(boolean visible) {
		_cursorVisible = visible;
	}

	public void SetCursorVisible(boolean visible) {
		setCursorVisible(visible);
	}

	public int getRingCounter() {
		return _ringCounter.get();
	}

	public int GetRingCounter() {
		return getRingCounter();
	}

	public void RegisterPSEvent(ECLPSListener listener) {
		RegisterPSEvent(listener, ALL_EVENTS);
	}

	public void registerPSEvent(ECLPSListener listener) {
		RegisterPSEvent(listener);
	}

	/**
	 * Registering again only updates the mask, because contains, which uses equals, prevents a
	 * duplicate entry. This overload leaves any existing descriptor in place, whereas the
	 * descriptor overload removes it when passed null.
	 */
	public void RegisterPSEvent(ECLPSListener listener, int eventTypes) {
		if (listener != null) {
			_listenerEventTypes.put(listener, eventTypes);
			if (!_psListeners.contains(listener)) {
				_psListeners.add(listener);
			}
		}
	}

	public void registerPSEvent(ECLPSListener listener, int eventTypes) {
		RegisterPSEvent(listener, eventTypes);
	}

	public void RegisterPSEvent(ECLPSListener listener, ECLScreenDesc screen) {
		RegisterPSEvent(listener, screen, ALL_EVENTS);
	}

	public void registerPSEvent(ECLPSListener listener, ECLScreenDesc screen) {
		RegisterPSEvent(listener, screen);
	}

	public void RegisterPSEvent(ECLPSListener listener, ECLScreenDesc screen, int eventTypes) {
		if (listener != null) {
			if (screen != null) {
				_listenerDescriptors.put(listener, screen);
			} else {
				_listenerDescriptors.remove(listener);
			}
			_listenerEventTypes.put(listener, eventTypes);
			if (!_psListeners.contains(listener)) {
				_psListeners.add(listener);
			}
		}
	}

	public void registerPSEvent(ECLPSListener listener, ECLScreenDesc screen, int eventTypes) {
		RegisterPSEvent(listener, screen, eventTypes);
	}

	/**
	 * Removes all registration state, then calls PSNotifyStop with 1 even if the listener was
	 * never registered. Any exception from that callback is ignored.
	 */
	public void UnregisterPSEvent(ECLPSListener listener) {
		if (listener != null) {
			_psListeners.remove(listener);
			_listenerDescriptors.remove(listener);
			_listenerEventTypes.remove(listener);
			// Tell the listener it was unregistered (STOP_UNREGISTER)
			try {
				listener.PSNotifyStop(this, 1);
			} catch (Exception e) {
			}
		}
	}

	public void unregisterPSEvent(ECLPSListener listener) {
		UnregisterPSEvent(listener);
	}

	/**
	 * The descriptor argument does not narrow the removal; the listener is dropped completely, as
	 * it is with the mask overloads below.
	 */
	public void UnregisterPSEvent(ECLPSListener listener, ECLScreenDesc screen) {
		UnregisterPSEvent(listener);
	}

	public void unregisterPSEvent(ECLPSListener listener, ECLScreenDesc screen) {
		UnregisterPSEvent(listener);
	}

	public void UnregisterPSEvent(ECLPSListener listener, int eventTypes) {
		UnregisterPSEvent(listener);
	}

	public void unregisterPSEvent(ECLPSListener listener, int eventTypes) {
		UnregisterPSEvent(listener);
	}

	public void RegisterPSEvent(ECLPSNotify notify) {
		RegisterPSEvent(notify, ALL_EVENTS);
	}

	public void registerPSEvent(ECLPSNotify notify) {
		RegisterPSEvent(notify);
	}

	public void RegisterPSEvent(ECLPSNotify notify, int eventTypes) {
		if (notify != null) {
			_ntfEventTypes.put(notify, eventTypes);
			if (!_psNotifies.contains(notify)) {
				_psNotifies.add(notify);
			}
		}
	}

	public void registerPSEvent(ECLPSNotify notify, int eventTypes) {
		RegisterPSEvent(notify, eventTypes);
	}

	public void RegisterPSEvent(ECLPSNotify notify, ECLScreenDesc screen) {
		RegisterPSEvent(notify, screen, ALL_EVENTS);
	}

	public void registerPSEvent(ECLPSNotify notify, ECLScreenDesc screen) {
		RegisterPSEvent(notify, screen);
	}

	public void RegisterPSEvent(ECLPSNotify notify, ECLScreenDesc screen, int eventTypes) {
		if (notify != null) {
			if (screen != null) {
				_ntfDescriptors.put(notify, screen);
			} else {
				_ntfDescriptors.remove(notify);
			}
			_ntfEventTypes.put(notify, eventTypes);
			if (!_psNotifies.contains(notify)) {
				_psNotifies.add(notify);
			}
		}
	}

	public void registerPSEvent(ECLPSNotify notify, ECLScreenDesc screen, int eventTypes) {
		RegisterPSEvent(notify, screen, eventTypes);
	}

	public void UnregisterPSEvent(ECLPSNotify notify) {
		if (notify != null) {
			_psNotifies.remove(notify);
			_ntfDescriptors.remove(notify);
			_ntfEventTypes.remove(notify);
			// Tell the notify target it was unregistered (STOP_UNREGISTER)
			try {
				// Each callback receives a newly created wrapper around this instance, so notify
				// targets cannot rely on getting the same object in different calls.
				notify.NotifyStop(new com.ibm.eNetwork.ECL.ECLPS(this), 1);
			} catch (Exception e) {
			}
		}
	}

	public void unregisterPSEvent(ECLPSNotify notify) {
		UnregisterPSEvent(notify);
	}

	/**
	 * Adds the listener only once; no mask or descriptor is stored for this kind.
	 */
	public void RegisterPSEvent(com.ibm.eNetwork.ECL.event.ECLPSListener listener) {
		if (listener != null && !_hodListeners.contains(listener)) {
			_hodListeners.add(listener);
		}
	}

	public void registerPSEvent(com.ibm.eNetwork.ECL.event.ECLPSListener listener) {
		RegisterPSEvent(listener);
	}

	public void UnregisterPSEvent(com.ibm.eNetwork.ECL.event.ECLPSListener listener) {
		if (listener != null) {
			_hodListeners.remove(listener);
		}
	}

	public void unregisterPSEvent(com.ibm.eNetwork.ECL.event.ECLPSListener listener) {
		UnregisterPSEvent(listener);
	}

	public void dispatchEvent(ECLPSEvent psEvent) {
		notifyPSEvent(psEvent);
	}

	/**
	 * Wakes waiters first, then sends an update event covering the whole screen, from (0, 0) to
	 * (rows - 1, cols - 1), with the cursor given as both the old and new position.
	 */
	public void notifyKeyUnlocked() {
		int rows = (screen != null) ? screen.getRows() : 0;
		int cols = (screen != null) ? screen.getCols() : 0;
		int cursor = (screen != null) ? screen.getCursorAddress() : 0;

		int ringCount = _ringCounter.incrementAndGet();
		signalWaiters();

		// Update event (1) from the host (2)
		ECLPSEvent psEvent = new ECLPSEvent(this,
				1,
				2,
				0, 0,
				Math.max(0, rows - 1), Math.max(0, cols - 1),
				cursor, cursor,
				rows, cols,
				false,
				_cursorVisible,
				ringCount,
				false, null);
		notifyPSEvent(psEvent);
	}

	/**
	 * Delivers to the three lists in order. The first two lists skip a target whose descriptor
	 * does not match the current screen and OIA, or whose mask shares no bit with GetType(); a
	 * mask of USER_EVENTS (1) skips an event whose type is 2. An exception from one target is
	 * caught so the rest still run.
	 */
	public void notifyPSEvent(ECLPSEvent psEvent) {
		for (ECLPSListener listener : _psListeners) {
			ECLScreenDesc desc = _listenerDescriptors.get(listener);
			if (desc != null) {
				ECLOIA oia = (session != null) ? session.GetOIA() : null;
				if (!desc.Matches(this, oia)) continue;
			}

			int listenerEvents = _listenerEventTypes.getOrDefault(listener, ALL_EVENTS);
			int eventType = psEvent.GetType();
			if (listenerEvents != ALL_EVENTS && (listenerEvents & eventType) == 0) {
				continue;
			}

			try {
				listener.PSNotifyEvent(psEvent);
				// Dispatch specialized methods: 2 cursor move, 3 alarm, 4 resize, 5 close
				if (psEvent.getEventType() == 2) {
					listener.psCursorMoved(psEvent);
				} else if (psEvent.getEventType() == 3) {
					listener.psAlarm(psEvent);
				} else if (psEvent.getEventType() == 4) {
					listener.psResized(psEvent);
				} else if (psEvent.getEventType() == 5) {
					listener.psClosed(psEvent);
				}
			} catch (Exception e) {
			}
		}
		for (ECLPSNotify notify : _psNotifies) {
			// Descriptors are stored as Object here, and only an ECLScreenDesc value is checked;
			// anything else counts as no descriptor.
			Object desc = _ntfDescriptors.get(notify);
			// Check descriptor
			if (desc instanceof ECLScreenDesc) {
				ECLOIA oia = (session != null) ? session.GetOIA() : null;
				if (!((ECLScreenDesc) desc).Matches(this, oia)) continue;
			}

			// Check event types
			int notifyEvents = _ntfEventTypes.getOrDefault(notify, ALL_EVENTS);
			int eventType = psEvent.GetType();
			if (notifyEvents != ALL_EVENTS && (notifyEvents & eventType) == 0) {
				continue;
			}

			try {
				notify.NotifyEvent(new com.ibm.eNetwork.ECL.ECLPS(this));
			} catch (Exception e) {
			}
		}
		for (com.ibm.eNetwork.ECL.event.ECLPSListener hodListener : _hodListeners) {
			try {
				hodListener.PSNotifyEvent(new com.ibm.eNetwork.ECL.event.ECLPSEvent(psEvent));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Errors are not filtered by descriptor or mask, so every registered target receives them. An
	 * error that is not the com.ibm ECLErr type is wrapped in a new one built from its message, or
	 * from an empty message when it is null.
	 */
	public void notifyPSError(ECLErr error) {
		for (ECLPSListener listener : _psListeners) {
			try {
				listener.PSNotifyError(this, error);
			} catch (Exception e) {
			}
		}
		com.ibm.eNetwork.ECL.ECLErr oldError = (error instanceof com.ibm.eNetwork.ECL.ECLErr)
				? (com.ibm.eNetwork.ECL.ECLErr) error
				: new com.ibm.eNetwork.ECL.ECLErr(error != null ? error.getMessage() : "");

		for (ECLPSNotify notify : _psNotifies) {
			try {
				notify.NotifyError(new com.ibm.eNetwork.ECL.ECLPS(this), oldError);
			} catch (Exception e) {
			}
		}
		for (com.ibm.eNetwork.ECL.event.ECLPSListener hodListener : _hodListeners) {
			try {
				hodListener.PSNotifyError(new com.ibm.eNetwork.ECL.ECLPS(this), oldError);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stop is fanned out unfiltered in the same way, and the listeners stay registered afterwards.
	 */
	public void notifyPSStop(int reason) {
		for (ECLPSListener listener : _psListeners) {
			try {
				listener.PSNotifyStop(this, reason);
			} catch (Exception e) {
			}
		}
		for (ECLPSNotify notify : _psNotifies) {
			try {
				notify.NotifyStop(new com.ibm.eNetwork.ECL.ECLPS(this), reason);
			} catch (Exception e) {
			}
		}
		for (com.ibm.eNetwork.ECL.event.ECLPSListener hodListener : _hodListeners) {
			try {
				hodListener.PSNotifyStop(new com.ibm.eNetwork.ECL.ECLPS(this), reason);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sets the source to 2 and double dirty bits to false.
	 */
	public void notifyPSUpdate(int uTop, int uLeft, int uBottom, int uRight, boolean ringIt) {
		notifyPSUpdate(uTop, uLeft, uBottom, uRight, ringIt, 2, false);
	}

	/**
	 * The rectangle values are passed through unchanged, so the caller decides their base.
	 */
	public void notifyPSUpdate(int uTop, int uLeft, int uBottom, int uRight, boolean ringIt, int source, boolean doubleDirtyBits) {
		int rows = (screen != null) ? screen.getRows() : 0;
		int cols = (screen != null) ? screen.getCols() : 0;
		int cursor = (screen != null) ? screen.getCursorAddress() : 0;

		int ringCount = _ringCounter.incrementAndGet();
		signalWaiters();

		ECLPSEvent psEvent = new ECLPSEvent(this,
				1,
				source,
				uTop, uLeft,
				uBottom, uRight,
				cursor, cursor,
				rows, cols,
				ringIt,
				_cursorVisible,
				ringCount,
				doubleDirtyBits, null);
		notifyPSEvent(psEvent);
	}

	/**
	 * Row and column come from the new address: 170 on 80 columns gives row 2 and column 10, both
	 * 0-based. The event rectangle is that single cell.
	 */
	public void notifyCursorMoved(int oldCursor, int newCursor) {
		int rows = (screen != null) ? screen.getRows() : 0;
		int cols = (screen != null) ? screen.getCols() : 0;
		int row = (cols > 0) ? newCursor / cols : 0;
		int col = (cols > 0) ? newCursor % cols : 0;

		int ringCount = _ringCounter.incrementAndGet();
		signalWaiters();

		// Cursor move event (2) from the user (1)
		ECLPSEvent psEvent = new ECLPSEvent(this,
				2,
				1,
				row, col,
				row, col,
				oldCursor, newCursor,
				rows, cols,
				false,
				_cursorVisible,
				ringCount,
				false, null);
		notifyPSEvent(psEvent);
	}

	/**
	 * Alarm events carry no rectangle, cursor or size; all of those values are zero.
	 */
	public void notifyAlarm() {
		int ringCount = _ringCounter.incrementAndGet();
		signalWaiters();

		// Alarm event (3) from the host (2)
		ECLPSEvent psEvent = new ECLPSEvent(this,
				3,
				2,
				0, 0, 0, 0,
				0, 0, 0, 0,
				false,
				_cursorVisible,
				ringCount,
				false, null);
		notifyPSEvent(psEvent);
	}

	/**
	 * The size comes from the arguments rather than the screen, so the event can describe the new
	 * dimensions before the buffer reports them. The rectangle spans the whole new screen.
	 */
	public void notifyScreenResized(int rows, int cols) {
		int cursor = (screen != null) ? screen.getCursorAddress() : 0;
		int ringCount = _ringCounter.incrementAndGet();
		signalWaiters();

		// Resize event (4) from the host (2)
		ECLPSEvent psEvent = new ECLPSEvent(this,
				4,
				2,
				0, 0,
				rows - 1, cols - 1,
				cursor, cursor,
				rows, cols,
				true,
				_cursorVisible,
				ringCount,
				false, null);
		notifyPSEvent(psEvent);
	}

	/**
	 * Without an input processor, the keys are dropped without any error.
	 */
	public void sendKeys(String text) {
		if (inputProcessor != null) {
			inputProcessor.sendKeys(text);
		}
	}

	public void SendKeys(String text) {
		sendKeys(text);
	}

	public void SendKeys(String text, int uRow, int uCol) {
		sendKeys(text, uRow, uCol);
	}

	/**
	 * Takes a 1-based row and column. If either is below 1, the cursor stays where it is and the
	 * keys go to the current position.
	 */
	public void sendKeys(String text, int uRow, int uCol) {
		if (uRow > 0 && uCol > 0) {
			setCursorPos(uRow - 1, uCol - 1);
		}
		sendKeys(text);
	}

	/**
	 * A position outside 1 to getSize() keeps the current cursor instead of failing.
	 */
	public void sendKeys(String text, int uPosition) {
		if (uPosition >= 1 && uPosition <= getSize()) {
			setCursorPos(uPosition - 1);
		}
		sendKeys(text);
	}

	public void SendKeys(String text, int uPosition) {
		sendKeys(text, uPosition);
	}

	public void SendKeysNoAid(String text, boolean unlockFirst) {
		sendKeys(text);
	}

	public void SendKeysNoAid(String text, int uRow, int uCol, boolean unlockFirst) {
		sendKeys(text, uRow, uCol);
	}

	public void sendCharacters(String text) {
		sendCharacters(text, 0);
	}

	public void SendCharacters(String text) {
		sendCharacters(text, 0);
	}

	public void SendCharacters(String text, int delayMs) {
		sendCharacters(text, delayMs);
	}

	public void sendCharacters(String text, int uRow, int uCol, int delayMs) {
		if (uRow > 0 && uCol > 0) {
			setCursorPos(uRow - 1, uCol - 1);
		}
		sendCharacters(text, delayMs);
	}

	public void SendCharacters(String text, int uRow, int uCol, int delayMs) {
		sendCharacters(text, uRow, uCol, delayMs);
	}

	public void sendCharacters(String text, int uPosition, int delayMs) {
		if (uPosition >= 1 && uPosition <= getSize()) {
			setCursorPos(uPosition - 1);
		}
		sendCharacters(text, delayMs);
	}

	public void SendCharacters(String text, int uPosition, int delayMs) {
		sendCharacters(text, uPosition, delayMs);
	}

	/**
	 * With no delay, the whole text goes to sendKeys in one call. Otherwise the tokens are played
	 * one at a time, pausing between items but not after the last. An interrupt stops typing and
	 * restores the thread's interrupt flag. An ECLErr falls back to sending the whole original
	 * text through sendKeys, including any part typed before the error.
	 */
	public void sendCharacters(String text, int delayMs) {
		if (text == null || text.isEmpty()) return;

		if (delayMs <= 0) {
			sendKeys(text);
			return;
		}

		try {
			SendKeyTokenizer tokenizer = new SendKeyTokenizer(text);
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				if (token == null) break;
				if (token.length() == 1) {
					if (inputProcessor != null) {
						inputProcessor.typeCharacter(token.charAt(0));
					}
					if (delayMs > 0 && tokenizer.hasMoreTokens()) {
						Thread.sleep(delayMs);
					}
				} else if (token.startsWith("[") && token.endsWith("]")) {
					if (inputProcessor != null) {
						inputProcessor.executeMnemonicToken(token);
					}
					if (delayMs > 0 && tokenizer.hasMoreTokens()) {
						Thread.sleep(delayMs);
					}
				} else {
					for (int i = 0; i < token.length(); i++) {
						if (inputProcessor != null) {
							inputProcessor.typeCharacter(token.charAt(i));
						}
						if (delayMs > 0 && (i < token.length() - 1 || tokenizer.hasMoreTokens())) {
							Thread.sleep(delayMs);
						}
					}
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ECLErr e) {
			if (inputProcessor != null) {
				sendKeys(text);
			}
		}
	}

	/**
	 * The result depends only on the keyboard lock: 1 when the processor reports it locked, and 0
	 * otherwise or without a processor.
	 */
	public synchronized int CheckBeforeSendKeys(String text) {
		if (inputProcessor != null && inputProcessor.isKeyboardLocked()) {
			return 1;
		}
		return 0;
	}

	public synchronized int CheckBeforeSendKeys(String text, int uPosition) {
		return CheckBeforeSendKeys(text);
	}

	public synchronized int CheckBeforeSendKeys(String text, int uRow, int uCol) {
		return CheckBeforeSendKeys(text);
	}

	public synchronized void BadgeReader(String text)
			throws ECLErr {
		// getCursorPos is 0-based, so adding 1 gives the 1-based position the next overload
		// expects.
		BadgeReader(text, getCursorPos() + 1);
	}

	public synchronized void BadgeReader(String text, int uPosition)
			throws ECLErr {
		if (uPosition > getSize() || uPosition < 1) {
			throw new ECLErr("ECLPS", "ECL0010", "\"pos\"",
					String.valueOf(uPosition));
		}

		setCursorPos(uPosition - 1);

		// The cursor is set first, and an [enter] mnemonic is appended so the data is followed by
		// an Enter key.
		SendKeys(text + "[enter]");

	}

	public synchronized void BadgeReader(String text, int uRow, int uCol)
			throws ECLErr {
		// Row 2, column 5 on 80 columns gives position 85. Only the resulting position is
		// range-checked, not the row and column separately.
		BadgeReader(text, (uRow - 1) * getCols() + uCol);
	}

	public synchronized void asisBadgeReader(String text, String notUsed)
			throws ECLErr {
		BadgeReader(text);
	}

	public boolean waitForScreen(ECLScreenDesc screenDesc) {
		return waitForScreen(screenDesc, -1);
	}

	public boolean WaitForScreen(ECLScreenDesc screenDesc) {
		return waitForScreen(screenDesc);
	}

	/**
	 * A null descriptor counts as matched, and a timeout of 0 or less becomes 120000 ms. The OIA
	 * is fetched once and reused for every check. Returns true on a match and false on timeout or
	 * interrupt.
	 */
	public boolean waitForScreen(ECLScreenDesc screenDesc, long timeoutMs) {
		if (screenDesc == null) return true;
		if (timeoutMs <= 0) timeoutMs = 120000;

		ECLOIA oia = (session != null) ? session.GetOIA() : null;
		if (screenDesc.Matches(this, oia)) return true;

		return awaitScreen(() -> screenDesc.Matches(this, oia), timeoutMs);
	}

	/**
	 * Waits until ready holds or the timeout ends. Re-checked after every wakeup because signals
	 * are sent for any change, and because of spurious wakeups. The check reads through this
	 * object's monitor, so it runs without the screen lock held.
	 */
	private boolean awaitScreen(BooleanSupplier ready, long timeoutMs) {
		ReentrantLock lock = getSyncLock();
		Condition cond = getSyncCondition();

		// An absolute deadline stops spurious or unrelated wakeups from stretching the total wait
		// beyond the timeout.
		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
		while (true) {
			// The count is read before the check. If a signal arrives after the check but before
			// the lock is taken, the count differs and the wait is skipped, so that signal is not
			// lost.
			int seen = _signalCount.get();
			if (ready.getAsBoolean()) return true;
			long nanos = deadline - System.nanoTime();
			if (nanos <= 0) return false;
			lock.lock();
			try {
				// The time awaitNanos returns is not kept, because the next pass recomputes the
				// remaining time from the deadline.
				if (seen == _signalCount.get()) cond.awaitNanos(nanos);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			} finally {
				lock.unlock();
			}
		}
	}

	public boolean WaitForScreen(ECLScreenDesc screenDesc, long timeoutMs) {
		return waitForScreen(screenDesc, timeoutMs);
	}

	public boolean waitWhileScreen(ECLScreenDesc screenDesc) {
		return waitWhileScreen(screenDesc, -1);
	}

	public boolean WaitWhileScreen(ECLScreenDesc screenDesc) {
		return waitWhileScreen(screenDesc);
	}

	/**
	 * This is the inverse of waitForScreen. It returns true as soon as the descriptor stops
	 * matching, and at once if it does not match now.
	 */
	public boolean waitWhileScreen(ECLScreenDesc screenDesc, long timeoutMs) {
		if (screenDesc == null) return true;
		if (timeoutMs <= 0) timeoutMs = 120000;

		ECLOIA oia = (session != null) ? session.GetOIA() : null;
		if (!screenDesc.Matches(this, oia)) return true;

		return awaitScreen(() -> !screenDesc.Matches(this, oia), timeoutMs);
	}

	public boolean WaitWhileScreen(ECLScreenDesc screenDesc, long timeoutMs) {
		return waitWhileScreen(screenDesc, timeoutMs);
	}

	/**
	 * Looks for the text anywhere on the screen, case-sensitively, through searchString, where -1
	 * means absent. Null or empty text returns true immediately.
	 */
	public boolean waitForScreen(String text, long timeoutMs) {
		if (text == null || text.isEmpty()) return true;
		if (timeoutMs <= 0) timeoutMs = 120000;

		if (searchString(text) >= 0) return true;

		return awaitScreen(() -> searchString(text) >= 0, timeoutMs);
	}

	public boolean WaitForScreen(String text, long timeoutMs) {
		return waitForScreen(text, timeoutMs);
	}

	public boolean waitForString(String text) {
		return waitForScreen(text, -1);
	}

	public boolean WaitForString(String text) {
		return waitForScreen(text, -1);
	}

	public boolean waitForString(String text, long timeoutMs) {
		return waitForScreen(text, timeoutMs);
	}

	public boolean WaitForString(String text, long timeoutMs) {
		return waitForScreen(text, timeoutMs);
	}

	/**
	 * Compares exactly text.length() chars read from the 0-based row and column, so an empty
	 * string always matches. The read wraps past the screen end.
	 */
	public boolean waitForScreen(String text, int row, int col, long timeoutMs) {
		if (text == null) return true;
		if (timeoutMs <= 0) timeoutMs = 120000;

		if (text.equals(getString(row, col, text.length()))) return true;

		return awaitScreen(() -> text.equals(getString(row, col, text.length())), timeoutMs);
	}

	public boolean WaitForScreen(String text, int row, int col, long timeoutMs) {
		return waitForScreen(text, row, col, timeoutMs);
	}

	public boolean waitForString(String text, int row, int col, long timeoutMs) {
		return waitForScreen(text, row, col, timeoutMs);
	}

	public boolean WaitForString(String text, int row, int col, long timeoutMs) {
		return waitForScreen(text, row, col, timeoutMs);
	}

	/**
	 * Row and column are 0-based. Unlike awaitScreen, the check runs under the screen lock, and
	 * the remaining time returned by awaitNanos shrinks the budget after each wakeup.
	 */
	public boolean waitForCursor(int row, int col, long timeoutMs) {
		if (timeoutMs <= 0) timeoutMs = 120000;

		if (getCursorRow() == row && getCursorCol() == col) return true;

		ReentrantLock lock = getSyncLock();
		Condition cond = getSyncCondition();

		lock.lock();
		try {
			long nanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
			while (getCursorRow() != row || getCursorCol() != col) {
				if (nanos <= 0) return false;
				try {
					nanos = cond.awaitNanos(nanos);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
			return true;
		} finally {
			lock.unlock();
		}
	}

	public boolean WaitForCursor(int row, int col, long timeoutMs) {
		return waitForCursor(row, col, timeoutMs);
	}

	/**
	 * These are two independent lock reasons, and the processor is unlocked only when neither flag
	 * is set.
	 */
	protected boolean locked_SYSLOCK = false;

	protected boolean locked_TWAIT = false;

	public void lockKeyboard() {
		lockKeyboard(8);
	}

	// Reason 7 is TWAIT, reason 8 is SYSLOCK
	public void lockKeyboard(int reason) {
		// Other reason codes still lock the processor but set neither flag. Once both flags are
		// clear, an unlockKeyboard call with any reason undoes such a lock.
		if (reason == 7) locked_TWAIT = true;
		if (reason == 8) {
			locked_SYSLOCK = true;
			if (session != null && session.getOIA() != null) {
				// Only SYSLOCK is shown in the OIA; TWAIT changes only the local flag and the
				// processor.
				session.getOIA().setDoNotEnter(8, 0);
			}
		}
		if (inputProcessor != null) {
			inputProcessor.setKeyboardLocked(true);
		}
	}

	public void unlockKeyboard() {
		unlockKeyboard(8);
	}

	public void unlockKeyboard(int reason) {
		if (reason == 7) locked_TWAIT = false;
		if (reason == 8) {
			locked_SYSLOCK = false;
			if (session != null && session.getOIA() != null) {
				session.getOIA().clearDoNotEnter();
			}
		}
		if (!locked_TWAIT && !locked_SYSLOCK && inputProcessor != null) {
			inputProcessor.setKeyboardLocked(false);
		}
	}

	public boolean islocked_TWAIT() {
		return locked_TWAIT;
	}

	/**
	 * Also true when the OIA reports isXSystem, even if the local flag is clear.
	 */
	public boolean islocked_SYSLOCK() {
		if (locked_SYSLOCK) return true;
		if (session != null && session.getOIA() != null && session.getOIA().isXSystem()) {
			return true;
		}
		return false;
	}
}
