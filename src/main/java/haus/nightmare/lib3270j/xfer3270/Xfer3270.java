/*
 * Builds an FTConfig from option strings, host type codes and file names, and hands it to an
 * ECLXfer delegate that carries out the transfer. The constructors take a session, an existing
 * ECLXfer, or screen, input and data stream parts, and each of these sets up the delegate. Each
 * getFile or putFile call first resets and reparses the option fields with setOptionFlags, then
 * copies them into a fresh config, then runs it through executeTransfer. executeTransfer adds a
 * listener that forwards delegate events to the caller's status object. getFiles types LISTFILE on
 * CMS or TSO LISTCAT on TSO, captures the screen pages as text, and feeds them to the matching
 * directory parser. Option and allocation fields are instance state that every call rewrites, so
 * one instance holds only one call's options at a time.
 */
package haus.nightmare.lib3270j.xfer3270;

import haus.nightmare.lib3270j.charset.CodePage;
import haus.nightmare.lib3270j.charset.CodePageRegistry;
import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.datastream.DataStreamProcessor;
import haus.nightmare.lib3270j.ecl.ECLErr;
import haus.nightmare.lib3270j.ecl.ECLPS;
import haus.nightmare.lib3270j.ecl.ECLSession;
import haus.nightmare.lib3270j.ecl.ECLXfer;
import haus.nightmare.lib3270j.ecl.ECLXferEvent;
import haus.nightmare.lib3270j.ecl.ECLXferListener;
import haus.nightmare.lib3270j.ft.FTConfig;
import haus.nightmare.lib3270j.ft.dir.CMSDirectoryEntry;
import haus.nightmare.lib3270j.ft.dir.CMSDirectoryParser;
import haus.nightmare.lib3270j.ft.dir.TSODirectoryEntry;
import haus.nightmare.lib3270j.ft.dir.TSODirectoryParser;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.screen.ScreenBuffer;
import haus.nightmare.lib3270j.ft.dir.FileTransferHostDirectoryInterface;
import haus.nightmare.lib3270j.xfer.FileTransferInterface;
import haus.nightmare.lib3270j.xfer.FileTransferStatusInterface;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File transfer front end that maps option strings and host types onto an FTConfig
 * and runs the transfer through an ECLXfer delegate.
 */
public class Xfer3270 implements FileTransferInterface {
	private static final Logger log = Logger.getLogger(Xfer3270.class.getName());

	/**
	 * Case-insensitive, with a space or parenthesis after the keyword. Group 1 is a letter or a
	 * full word, so "recfm(fixed)" yields "fixed", which setOptionFlags uppercases to "FIXED".
	 */
	private static final Pattern RECFM_PATTERN = Pattern.compile("(?i)RECFM[\\s\\(]+([FVU]|FIXED|VARIABLE|UNDEFINED)\\)?");
	/**
	 * Digits only, so "LRECL(80)" and "lrecl 80" both give 80, while a signed or decimal value
	 * does not match at all.
	 */
	private static final Pattern LRECL_PATTERN = Pattern.compile("(?i)LRECL[\\s\\(]+(\\d+)\\)?");
	/**
	 * The leading word boundary stops this from matching inside "AVBLOCK 10", because the "V"
	 * before "BLOCK" is a word character.
	 */
	private static final Pattern BLK_PATTERN = Pattern.compile("(?i)\\b(?:BLKSIZE|BLOCK)[\\s\\(]+(\\d+)\\)?");

	/**
	 * Group 2 is optional. "SPACE(10,5)" gives 10 and 5, while "SPACE 10" gives 10 and a null
	 * group 2.
	 */
	private static final Pattern SPACE_PATTERN = Pattern.compile("(?i)SPACE[\\s\\(]+(\\d+)(?:[\\s,]+(\\d+))?\\)?");
	private static final Pattern AVB_PATTERN = Pattern.compile("(?i)AVBLOCK[\\s\\(]+(\\d+)\\)?");

	/**
	 * Three keyword aliases set the same value, and SetMTUSize clamps it to the range defined
	 * below.
	 */
	private static final Pattern MTU_PATTERN = Pattern.compile("(?i)(?:BUFFERSIZE|MTU|BUFSIZE)[\\s\\(]+(\\d+)\\)?");

	public static final String UNICODE_UCS2_STR = "UCS2";
	public static final String UNICODE_UTF8_STR = "UTF8";
	public static final String UNICODE_UTF_8_STR = "UTF-8";
	/**
	 * These values are passed unchanged to FTConfig.setUnicodeType when the UNICODE option is
	 * present.
	 */
	public static final int UNICODE_UCS2 = 0;
	public static final int UNICODE_UTF8 = 1;
	public static final String HOST_FILE_ERROR = "HOST_FILE_ERROR";

	/**
	 * SetMTUSize clamps any requested size into this range, bounds included.
	 */
	public static final int MIN_MTU_SIZE = 256;
	public static final int MAX_MTU_SIZE = 32767;
	public static final int DefaultUploadBufferSize = 2048;

	/**
	 * Only the session constructors set this. getFiles needs it to read and drive the host screen.
	 */
	private ECLSession session;
	private ScreenBuffer screen;
	private InputProcessor input;
	private DataStreamProcessor dsProcessor;
	private EbcdicTranslator translator;
	private CodePage currentCodePage;
	/**
	 * All transfers, cancels, MTU queries and byte counts go through this object. When it is null,
	 * executeTransfer throws ECL0148.
	 */
	private ECLXfer delegateXfer;

	// State fields
	private int bmtuSize = 2500;
	public int TimeOutValue = 30;

	/**
	 * Holds the last byte count reported by the transfer listener. It is returned only when there
	 * is no delegate, and it also feeds the completion event built by the status adapter.
	 */
	private long bytesTransferred = 0L;
	/**
	 * Holds the message of the last aborted transfer. getErrorMessage returns it when an exception
	 * carries no message.
	 */
	private String sReasonTerminated = "";
	/**
	 * Copied into every config through cfg.setClear, so a change made with setClear applies from
	 * the next transfer on.
	 */
	private boolean bSendClear = true;
	private boolean bCancelRequested = false;

	// Option flags
	public boolean option_ASCII = false;
	/**
	 * setOptionFlags sets these flags by substring tests on the uppercased option string and
	 * resets them at the start of every parse.
	 */
	public boolean option_SO = false;
	public boolean option_NOSO = false;
	public boolean option_BLANK = false;
	public boolean option_USER = false;
	public boolean option_APPEND = false;
	public boolean option_NEW = false;
	public boolean option_CRLF = false;
	public boolean option_UNICODE = false;
	/**
	 * Stays at UCS2 unless the UNICODE option names UTF8 or UTF-8 in parentheses.
	 */
	public int unicodeType = UNICODE_UCS2;

	// Allocation parameters parsed from the option string
	private String recfm = "DEFAULT";
	/**
	 * Zero and "DEFAULT" mean the option string did not supply a value. Only the putFile methods
	 * copy these fields into a config.
	 */
	private int lrecl = 0;
	private int blksize = 0;
	private int primarySpace = 0;
	private int secondarySpace = 0;
	private String spaceUnits = "DEFAULT"; // TRACKS, CYLINDERS, AVBLOCK
	private int avblock = 0;


	/**
	 * This constructor sets no session and no delegate. Transfers therefore throw ECL0148, and
	 * getFiles can only parse listing text that is passed in as fileName.
	 */
	public Xfer3270() {
		this.translator = new EbcdicTranslator();
		this.currentCodePage = CodePageRegistry.getDefault();

	}

	/**
	 * Passes a null URL to the two-argument constructor.
	 */
	public Xfer3270(ECLSession session) {
		this(session, null);
	}

	/**
	 * The delegate comes from the session. With a null session, both the session and the delegate
	 * stay null.
	 */
	public Xfer3270(ECLSession session, URL wsURL) {
		this.session = session;
		if (session != null) {
			this.delegateXfer = session.GetXfer();
		}
		this.translator = new EbcdicTranslator();
		this.currentCodePage = CodePageRegistry.getDefault();
	}

	/**
	 * With no session, getFiles cannot read the screen and relies on listing text passed in as
	 * fileName.
	 */
	public Xfer3270(ECLXfer xfer) {
		this.delegateXfer = xfer;
		this.translator = new EbcdicTranslator();
		this.currentCodePage = CodePageRegistry.getDefault();
	}

	/**
	 * A null codePage falls back to the registry default. The new delegate is given the translator
	 * built for that code page, and there is no session, so getFiles cannot list from the screen.
	 */
	public Xfer3270(ScreenBuffer screen, InputProcessor input, DataStreamProcessor dsProcessor, CodePage codePage) {
		this.screen = screen;
		this.input = input;
		this.dsProcessor = dsProcessor;
		this.currentCodePage = codePage != null ? codePage : CodePageRegistry.getDefault();
		this.translator = new EbcdicTranslator(this.currentCodePage.getCodePageId());
		this.delegateXfer = new ECLXfer(screen, input, dsProcessor, this.translator);
	}

	// ------------------------------------------------------------------
	// Configuration Parsing
	// ------------------------------------------------------------------

	public void setOptionFlags(String option) {
		// Reset flags
		option_ASCII = false;
		// Every field is reset before parsing, so options from an earlier call never carry over.
		// The MTU size is the exception: it is left as it was.
		option_SO = false;
		option_NOSO = false;
		option_BLANK = false;
		option_USER = false;
		option_APPEND = false;
		option_NEW = false;
		option_CRLF = false;
		option_UNICODE = false;
		unicodeType = UNICODE_UCS2;
		recfm = "DEFAULT";
		lrecl = 0;
		blksize = 0;
		primarySpace = 0;
		secondarySpace = 0;
		spaceUnits = "DEFAULT";
		avblock = 0;

		// A null or blank string keeps all the defaults set above.
		if (option == null || option.trim().isEmpty()) {
			return;
		}

		// Keyword checks are plain substring tests, so a keyword also matches inside a longer
		// word. For example, "RENEW" sets option_NEW.
		String upper = option.toUpperCase();
		if (upper.contains("ASCII")) option_ASCII = true;
		// The SO check needs a space or a parenthesis before "SO". "ASCII SO" sets the flag, but
		// "NOSO" and "(NOSO" do not, because they contain neither " SO" nor "(SO".
		if (upper.contains(" SO") || upper.contains("(SO")) option_SO = true;
		if (upper.contains("NOSO")) option_NOSO = true;
		if (upper.contains("BLANK")) option_BLANK = true;
		if (upper.contains("USER")) option_USER = true;
		if (upper.contains("APPEND")) option_APPEND = true;
		if (upper.contains("NEW")) option_NEW = true;
		// "NOCRLF" anywhere wins: "CRLF NOCRLF" leaves option_CRLF false.
		if (upper.contains("CRLF") && !upper.contains("NOCRLF")) option_CRLF = true;

		// Handle UNICODE(UTF8)
		int iPOS = upper.indexOf("UNICODE");
		// The subtype is the text between the first '(' and the first ')' after UNICODE. That
		// parenthesis may belong to a later option: "UNICODE LRECL(80)" reads "80" and falls back
		// to UCS2.
		if (iPOS > -1) {
			option_UNICODE = true;
			int iOpen = upper.indexOf('(', iPOS);
			int iClose = upper.indexOf(')', iPOS);
			String sUn = "";
			if (iOpen > iPOS && iClose > iOpen) {
				sUn = upper.substring(iOpen + 1, iClose);
			}
			if (sUn.contains("UTF8") || sUn.contains("UTF-8")) {
				unicodeType = UNICODE_UTF8;
			} else {
				unicodeType = UNICODE_UCS2;
			}
		}

		// Parse RECFM, LRECL, BLKSIZE, SPACE, AVBLOCK, MTU using Regex
		Matcher mRecfm = RECFM_PATTERN.matcher(option);
		if (mRecfm.find()) {
			recfm = mRecfm.group(1).toUpperCase();
		}

		Matcher mLrecl = LRECL_PATTERN.matcher(option);
		if (mLrecl.find()) {
			// A digit run too large for an int, such as twelve digits, throws
			// NumberFormatException, and the field keeps its reset value of 0.
			try { lrecl = Integer.parseInt(mLrecl.group(1)); } catch (NumberFormatException ignored) {}
		}

		Matcher mBlk = BLK_PATTERN.matcher(option);
		if (mBlk.find()) {
			try { blksize = Integer.parseInt(mBlk.group(1)); } catch (NumberFormatException ignored) {}
		}

		Matcher mSpace = SPACE_PATTERN.matcher(option);
		if (mSpace.find()) {
			// If only the secondary value overflows, primarySpace has already been set and is
			// kept.
			try {
				primarySpace = Integer.parseInt(mSpace.group(1));
				if (mSpace.group(2) != null) {
					secondarySpace = Integer.parseInt(mSpace.group(2));
				}
			} catch (NumberFormatException ignored) {}
		}

		Matcher mAvb = AVB_PATTERN.matcher(option);
		if (mAvb.find()) {
			try {
				avblock = Integer.parseInt(mAvb.group(1));
				// A valid AVBLOCK sets the units to AVBLOCK, but a TRACKS or CYLINDERS keyword
				// checked below replaces that choice.
				spaceUnits = "AVBLOCK";
			} catch (NumberFormatException ignored) {}
		}

		// TRACKS is tested first, so a string naming both tracks and cylinders gives TRACKS. "TRK"
		// and "CYL" match as substrings as well.
		if (upper.contains("TRACKS") || upper.contains("TRK")) {
			spaceUnits = "TRACKS";
		} else if (upper.contains("CYLINDERS") || upper.contains("CYL")) {
			spaceUnits = "CYLINDERS";
		}

		Matcher mMtu = MTU_PATTERN.matcher(option);
		if (mMtu.find()) {
			try {
				int val = Integer.parseInt(mMtu.group(1));
				// SetMTUSize clamps the value and also pushes it to the delegate at once. Because
				// the reset above skips it, the size stays in effect for later calls.
				this.SetMTUSize(val);
			} catch (NumberFormatException ignored) {}
		}
	}

	@Override
	public String getHostFileName(String sPC, int iTarget) {
		// A null or blank name gives "NONE NONE" for CMS (target 0) and an empty string for every
		// other target.
		if (sPC == null) return iTarget == 0 ? "NONE NONE" : "";
		sPC = sPC.trim();
		if (sPC.isEmpty()) return iTarget == 0 ? "NONE NONE" : "";

		String hostName = "";
		// Dots, spaces and tabs all split tokens, so "my file.txt" and "my.file.txt" produce the
		// same tokens.
		StringTokenizer st = new StringTokenizer(sPC, ". \t");

		switch (iTarget) {
			// Only the first two tokens are used, each cut to 8 characters, and letter case is
			// kept. "averyLongName.text.bak" becomes "averyLon text"; a missing part becomes
			// "NONE".
			case 0: // CMS
				String fileName = st.hasMoreTokens() ? st.nextToken() : "";
				String fileType = st.hasMoreTokens() ? st.nextToken() : "";
				if (fileName.length() > 8) fileName = fileName.substring(0, 8);
				if (fileType.length() > 8) fileType = fileType.substring(0, 8);
				if (fileName.isEmpty()) fileName = "NONE";
				if (fileType.isEmpty()) fileType = "NONE";
				hostName = fileName + " " + fileType;
				break;
			// All tokens are joined with dots, each cut to 8 characters, so "payroll
			// summaries.data" becomes "payroll.summarie.data".
			case 1: // TSO
				StringBuilder targetBuilder = new StringBuilder();
				while (st.hasMoreTokens()) {
					String tok = st.nextToken();
					if (tok.length() > 8) tok = tok.substring(0, 8);
					if (targetBuilder.length() > 0) targetBuilder.append(".");
					targetBuilder.append(tok);
				}
				hostName = targetBuilder.toString();
				break;
			case 2: // CICS
				// Uses only the first token, cut to 8 characters. Input made only of separators,
				// such as "...", has no token, and nextToken throws NoSuchElementException.
				String aStr = st.nextToken();
				hostName = aStr.length() > 8 ? aStr.substring(0, 8) : aStr;
				break;
			default:
				hostName = sPC.trim();
		}
		return hostName;
	}

	@Override
	public String getLocalFileName(String sPC, int iMode) {
		// A null or blank name returns an empty string for every mode.
		if (sPC == null || sPC.trim().isEmpty()) return "";
		String sAns = sPC.trim();
		switch (iMode) {
			case 0: // CMS to PC ("FN FT" -> "FN.FT")
				// Splits on spaces only. "PROFILE EXEC" becomes "PROFILE.EXEC", and "PROFILE"
				// alone becomes "PROFILE.NONE".
				StringTokenizer st = new StringTokenizer(sAns, " ");
				String f = st.hasMoreTokens() ? st.nextToken() : "NONE";
				String t = st.hasMoreTokens() ? st.nextToken() : "NONE";
				sAns = f + "." + t;
				break;
			case 1: // TSO to PC (Strip quotes)
				// "'USER.DATA'" becomes "USER.DATA". A lone quote passes both end checks but fails
				// the length test, so it is returned unchanged.
				if (sAns.startsWith("'") && sAns.endsWith("'") && sAns.length() >= 2) {
					sAns = sAns.substring(1, sAns.length() - 1);
				}
				break;
			default:
				break;
		}
		return sAns;
	}

	/**
	 * Numeric codes outside the listed ones return "Unknown (n)" with the code filled in.
	 */
	public String stateIs(int iStat) {
		switch (iStat) {
			case 0: return "Idle";
			case 1: return "W4DirectoryList";
			case 2: return "W4GetFile";
			case 3: return "W4PutFile";
			case 12: return "W4Data";
			case 19: return "UploadComplete";
			case 20: return "DnloadComplete";
			case 21: return "Quiting";
			default: return "Unknown (" + iStat + ")";
		}
	}

	public boolean isTransferActive() {
		// Without a delegate this is always false.
		return delegateXfer != null && delegateXfer.isTransferActive();
	}

	public long getBytesTransferred() {
		// The delegate's count takes priority. The local field changes only when the transfer
		// listener receives events.
		if (delegateXfer != null) return delegateXfer.getBytesTransferred();
		return bytesTransferred;
	}

	public void SetMTUSize(int iSize) {
		// Out-of-range sizes are clamped: 100 becomes 256 and 40000 becomes 32767. The value is
		// stored even without a delegate and becomes the buffer size of later configs.
		if (iSize < MIN_MTU_SIZE) iSize = MIN_MTU_SIZE;
		if (iSize > MAX_MTU_SIZE) iSize = MAX_MTU_SIZE;
		bmtuSize = iSize;
		if (delegateXfer != null) {
			delegateXfer.setMTUSize(bmtuSize);
		}
	}

	public int GetMTUSize() {
		// Reports the delegate's own value whenever a delegate exists.
		if (delegateXfer != null) return delegateXfer.getMTUSize();
		return bmtuSize;
	}

	/**
	 * Lower-case aliases for SetMTUSize and GetMTUSize.
	 */
	public void setMTUSize(int size) { SetMTUSize(size); }
	public int getMTUSize() { return GetMTUSize(); }

	public void setClear(boolean bSendClear2) {
		this.bSendClear = bSendClear2;
	}

	public void resendInboundDataBufferToHost() {
		// Does nothing when there is no delegate.
		if (delegateXfer != null) {
			delegateXfer.resendInboundDataBufferToHost();
		}
	}

	// ------------------------------------------------------------------
	// File Transfer Implementation (Overloads)
	// ------------------------------------------------------------------

	@Override
	public void getFile(String fileName, int hostType, String saveName, int ascii, FileTransferStatusInterface status, String optionString) throws ECLErr {
		// Options are parsed first, and then the ascii argument overrides any ASCII keyword: 1
		// means binary and any other value means ASCII. So ascii=1 with "ASCII" in the options
		// still gives a binary transfer.
		setOptionFlags(optionString);
		if (ascii == 1) {
			option_ASCII = false;
		} else {
			option_ASCII = true;
		}

		FTConfig cfg = new FTConfig();
		cfg.setDirection(FTConfig.Direction.RECEIVE);
		cfg.setLocalFilename(saveName);
		cfg.setHostFilename(fileName);
		// Host code 0 maps to CMS, 2 to CICS, and every other value, including 1, to TSO.
		cfg.setHostType(hostType == 0 ? FTConfig.HostType.CMS : (hostType == 2 ? FTConfig.HostType.CICS : FTConfig.HostType.TSO));
		cfg.setTransferMode(option_ASCII ? FTConfig.TransferMode.ASCII : FTConfig.TransferMode.BINARY);
		// The CRLF option maps to CrAction.REMOVE. Without it, or with NOCRLF, carriage returns
		// are kept.
		cfg.setCrAction(option_CRLF ? FTConfig.CrAction.REMOVE : FTConfig.CrAction.KEEP);
		cfg.setExistAction(option_APPEND ? FTConfig.ExistAction.APPEND : FTConfig.ExistAction.REPLACE);
		cfg.setClear(bSendClear);
		// The DBCS setting follows the current code page and is false when the code page is null.
		cfg.setDbcs(currentCodePage != null && currentCodePage.isDBCS());
		cfg.setOptionNew(option_NEW);
		cfg.setOptionNoso(option_NOSO);
		if (option_UNICODE) {
			cfg.setUnicode(true);
			cfg.setUnicodeType(unicodeType);
		}
		// The buffer size is the clamped MTU value held on this instance.
		cfg.setDftBufferSize(bmtuSize);
		if (optionString != null && !optionString.isEmpty()) {
			// The raw string is handed to FTConfig.parseOptions after all the explicit setters, so
			// whatever it applies comes last.
			cfg.parseOptions(optionString);
		}

		executeTransfer(cfg, status, saveName, fileName);
	}

	public void getFile(String programName, String fileName, String saveName, int ascii, String optionString, ECLXferListener listener) throws ECLErr {
		// The listener is wrapped so status callbacks reach it as ECLXferEvent objects. A null
		// listener gives a null status, and executeTransfer then reports no progress.
		FileTransferStatusInterface status = createStatusAdapter(listener, saveName, fileName);
		setOptionFlags(optionString);
		if (ascii == 1) {
			option_ASCII = false;
		} else {
			option_ASCII = true;
		}

		FTConfig cfg = new FTConfig();
		cfg.setDirection(FTConfig.Direction.RECEIVE);
		cfg.setLocalFilename(saveName);
		cfg.setHostFilename(fileName);
		// This overload always targets TSO, whatever the file name looks like.
		cfg.setHostType(FTConfig.HostType.TSO);
		cfg.setTransferMode(option_ASCII ? FTConfig.TransferMode.ASCII : FTConfig.TransferMode.BINARY);
		cfg.setCrAction(option_CRLF ? FTConfig.CrAction.REMOVE : FTConfig.CrAction.KEEP);
		cfg.setExistAction(option_APPEND ? FTConfig.ExistAction.APPEND : FTConfig.ExistAction.REPLACE);
		cfg.setClear(bSendClear);
		cfg.setDbcs(currentCodePage != null && currentCodePage.isDBCS());
		cfg.setOptionNew(option_NEW);
		cfg.setOptionNoso(option_NOSO);
		// A blank program name leaves the config's program name unset.
		if (programName != null && !programName.trim().isEmpty()) {
			cfg.setProgramName(programName.trim());
		}
		if (option_UNICODE) {
			cfg.setUnicode(true);
			cfg.setUnicodeType(unicodeType);
		}
		cfg.setDftBufferSize(bmtuSize);
		if (optionString != null && !optionString.isEmpty()) {
			cfg.parseOptions(optionString);
		}

		executeTransfer(cfg, status, saveName, fileName);
	}

	@Override
	public void putFile(String saveName, int hostType, String fileName, int ascii, FileTransferStatusInterface status, String optionString) throws ECLErr {
		setOptionFlags(optionString);
		if (ascii == 1) {
			option_ASCII = false;
		} else {
			option_ASCII = true;
		}

		FTConfig cfg = new FTConfig();
		cfg.setDirection(FTConfig.Direction.SEND);
		cfg.setLocalFilename(saveName);
		cfg.setHostFilename(fileName);
		cfg.setHostType(hostType == 0 ? FTConfig.HostType.CMS : (hostType == 2 ? FTConfig.HostType.CICS : FTConfig.HostType.TSO));
		cfg.setTransferMode(option_ASCII ? FTConfig.TransferMode.ASCII : FTConfig.TransferMode.BINARY);
		cfg.setCrAction(option_CRLF ? FTConfig.CrAction.REMOVE : FTConfig.CrAction.KEEP);
		cfg.setExistAction(option_APPEND ? FTConfig.ExistAction.APPEND : FTConfig.ExistAction.REPLACE);
		cfg.setClear(bSendClear);
		cfg.setDbcs(currentCodePage != null && currentCodePage.isDBCS());
		cfg.setOptionNew(option_NEW);
		cfg.setOptionNoso(option_NOSO);
		if (option_UNICODE) {
			cfg.setUnicode(true);
			cfg.setUnicodeType(unicodeType);
		}
		// Allocation fields are copied only when sending. LRECL and BLKSIZE are passed as strings
		// even when unset, for example "0".
		cfg.setRecfm(recfm);
		cfg.setLrecl(String.valueOf(lrecl));
		cfg.setBlksize(String.valueOf(blksize));
		cfg.setDftBufferSize(bmtuSize);
		if (primarySpace > 0) {
			// Primary 10 and secondary 5 give "10,5", and primary 10 alone gives "10". A secondary
			// value without a primary one is dropped.
			cfg.setSpace(primarySpace + (secondarySpace > 0 ? ("," + secondarySpace) : ""));
		}
		// When the units are still "DEFAULT", setUnits is never called.
		if ("TRACKS".equalsIgnoreCase(spaceUnits)) cfg.setUnits(FTConfig.AllocationUnit.TRACKS);
		else if ("CYLINDERS".equalsIgnoreCase(spaceUnits)) cfg.setUnits(FTConfig.AllocationUnit.CYLINDERS);
		else if ("AVBLOCK".equalsIgnoreCase(spaceUnits)) cfg.setUnits(FTConfig.AllocationUnit.AVBLOCK);
		if (optionString != null && !optionString.isEmpty()) {
			cfg.parseOptions(optionString);
		}

		executeTransfer(cfg, status, saveName, fileName);
	}

	public void putFile(String programName, String fileName, String saveName, int ascii, String optionString, ECLXferListener listener) throws ECLErr {
		// Like the listener form of getFile, this always targets TSO and reports through the
		// wrapped listener.
		FileTransferStatusInterface status = createStatusAdapter(listener, saveName, fileName);
		setOptionFlags(optionString);
		if (ascii == 1) {
			option_ASCII = false;
		} else {
			option_ASCII = true;
		}

		FTConfig cfg = new FTConfig();
		cfg.setDirection(FTConfig.Direction.SEND);
		cfg.setLocalFilename(saveName);
		cfg.setHostFilename(fileName);
		cfg.setHostType(FTConfig.HostType.TSO);
		cfg.setTransferMode(option_ASCII ? FTConfig.TransferMode.ASCII : FTConfig.TransferMode.BINARY);
		cfg.setCrAction(option_CRLF ? FTConfig.CrAction.REMOVE : FTConfig.CrAction.KEEP);
		cfg.setExistAction(option_APPEND ? FTConfig.ExistAction.APPEND : FTConfig.ExistAction.REPLACE);
		cfg.setClear(bSendClear);
		cfg.setDbcs(currentCodePage != null && currentCodePage.isDBCS());
		cfg.setOptionNew(option_NEW);
		cfg.setOptionNoso(option_NOSO);
		if (programName != null && !programName.trim().isEmpty()) {
			cfg.setProgramName(programName.trim());
		}
		if (option_UNICODE) {
			cfg.setUnicode(true);
			cfg.setUnicodeType(unicodeType);
		}
		cfg.setRecfm(recfm);
		cfg.setLrecl(String.valueOf(lrecl));
		cfg.setBlksize(String.valueOf(blksize));
		cfg.setDftBufferSize(bmtuSize);
		if (primarySpace > 0) {
			cfg.setSpace(primarySpace + (secondarySpace > 0 ? ("," + secondarySpace) : ""));
		}
		if ("TRACKS".equalsIgnoreCase(spaceUnits)) cfg.setUnits(FTConfig.AllocationUnit.TRACKS);
		else if ("CYLINDERS".equalsIgnoreCase(spaceUnits)) cfg.setUnits(FTConfig.AllocationUnit.CYLINDERS);
		else if ("AVBLOCK".equalsIgnoreCase(spaceUnits)) cfg.setUnits(FTConfig.AllocationUnit.AVBLOCK);
		if (optionString != null && !optionString.isEmpty()) {
			cfg.parseOptions(optionString);
		}

		executeTransfer(cfg, status, saveName, fileName);
	}

	/**
	 * Starts the delegate with a temporary progress listener. It throws ECL0148 with no delegate
	 * and ECL0150 when no transfer starts. The delegate returns once the command is typed, so
	 * the listener stays until the transfer ends.
	 */
	private void executeTransfer(FTConfig cfg, FileTransferStatusInterface status, String local, String host) throws ECLErr {
		if (delegateXfer == null) {
			throw new ECLErr("Xfer3270", "ECL0148", "Session or ECLXfer delegate not initialized");
		}

		if (status != null) {
			// For a download the local file may not exist yet, so its size is reported as -1.
			File f = new File(local);
			status.setFileInfo(local, f.exists() ? f.length() : -1L);
			status.startTransfer();
		}

		// A one-element array lets the anonymous listener record that the transfer started.
		final boolean[] initiated = {false};
		ECLXferListener listener = new ECLXferListener() {
			@Override
			public void xferEvent(ECLXferEvent event) {
				// An event of type 1 marks the transfer as started. The check for this comes after
				// the delegate call returns.
				if (event.getEventType() == 1) initiated[0] = true;
				// The listener removes itself on completion or abort. This happens before the
				// status check, so listeners do not build up even when there is no status object.
				if (event.isCompleted() || event.isAborted()) delegateXfer.removeXferListener(this);
				if (status == null) return;
				long s = event.getBytesTransferred();
				bytesTransferred = s;
				status.bytesTransfered(s);
				long t = event.getTotalBytes();
				// 512 of 2048 bytes gives 25. An unknown total of 0 gives -1.
				int pct = t > 0 ? (int) (s * 100 / t) : -1;
				status.onProgress(s, t, pct);
				if (event.isCompleted()) {
					status.transferComplete();
				} else if (event.isAborted()) {
					// An abort records its message for getErrorMessage and never calls
					// transferComplete.
					sReasonTerminated = event.getMessage();
				}
			}
		};

		// The listener is added before the delegate call so the start event cannot be missed.
		delegateXfer.addXferListener(listener);
		try {
			// The config goes over whole: the string form would rebuild one from the command
			// text, which has no keyword for binary, CICS, CLEAR or the buffer size.
			if (cfg.isReceive()) {
				delegateXfer.getFile(cfg, null);
			} else {
				delegateXfer.putFile(cfg, null);
			}
			// If no type-1 event arrived during the delegate call, the caller gets ECL0150 instead
			// of waiting on a transfer that never began.
			if (!initiated[0]) {
				throw new ECLErr("Xfer3270", "ECL0150", "Transfer initiation failed");
			}
		} finally {
			// On failure, or when the delegate throws, the listener is removed here. After a
			// successful start it stays attached until it removes itself.
			if (!initiated[0]) delegateXfer.removeXferListener(listener);
		}
	}

	private FileTransferStatusInterface createStatusAdapter(ECLXferListener listener, String local, String host) {
		// Status calls become listener events of type 1 for setFileInfo and startTransfer, 2 for
		// progress and 3 for completion. The listener therefore sees two type-1 events before any
		// data.
		if (listener == null) return null;
		// Event types: 1 = started, 2 = progress, 3 = completed
		return new FileTransferStatusInterface() {
			@Override
			public void setFileInfo(String fileName, long totalBytes) {
				listener.xferEvent(new ECLXferEvent(Xfer3270.this, 1, 0L, totalBytes, 0, "Transfer initiated", local, host));
			}
			@Override
			public void startTransfer() {
				listener.xferEvent(new ECLXferEvent(Xfer3270.this, 1, 0L, 0L, 0, "Transfer started", local, host));
			}
			@Override
			public void bytesTransfered(long bytes) {
				listener.xferEvent(new ECLXferEvent(Xfer3270.this, 2, bytes, 0L, 0, bytes + " bytes transferred", local, host));
			}
			@Override
			public void transferComplete() {
				// The completion event carries the last byte count that executeTransfer's listener
				// stored.
				listener.xferEvent(new ECLXferEvent(Xfer3270.this, 3, bytesTransferred, 0L, 0, "Transfer complete", local, host));
			}
		};
	}

	// ------------------------------------------------------------------
	// Host Directory Retrieval & Filtering
	// ------------------------------------------------------------------

	@Override
	public Vector getFiles(String fileName, int hostType, int ascii,
						   Vector javaNames, Vector hostNames,
						   FileTransferHostDirectoryInterface directoryInterface) throws ECLErr {
		if (directoryInterface != null) {
			// The directory status goes to 4 at the start, 3 while parsing, 0 when entries are
			// found, and 1 when none are found or an error occurs.
			directoryInterface.setStatus(4);
		}

		Vector entries = new Vector();

		// fileName is either a file pattern or directory listing text supplied directly
		String preParsed = fileName;
		// Text with line breaks or listing markers is parsed directly. Anything else, including
		// null, is treated as a name pattern, and the listing is read from the screen.
		if (preParsed == null ||
				(!preParsed.contains("\n") &&
				!preParsed.contains("\r") &&
				!preParsed.toUpperCase().contains("NONVSAM") &&
				!preParsed.toUpperCase().contains("IN-CAT") &&
				!preParsed.toUpperCase().contains("FORMAT"))) {

			// List the directory from the host screen
			if (session != null && session.getPS() != null) {
				// Any exception in the screen work is caught here and leaves preParsed equal to
				// fileName, which the parser then receives.
				try {
					ECLPS ps = session.getPS();
					ScreenBuffer buf = ps.getScreenBuffer();
					StringBuilder rawBuilder = new StringBuilder();

					if (hostType == 0) { // CMS
						// Caps the number of screens read from a single LISTFILE.
						int maxPages = 500;
						ps.SendKeys("[clear]");
						if (session.getOIA() != null) session.getOIA().waitForInput(3000);
						// Patterns become a CMS file id, with quotes removed and mode A as the
						// default. "PROFILE.EXEC" becomes "PROFILE EXEC A", "PROFILE" becomes
						// "PROFILE * A", and three tokens are used as given.
						String cf = "* * A";
						String extractedPara = fileName;
						if (extractedPara != null && !extractedPara.trim().isEmpty()) {
							String cleanOption = extractedPara.replace("'", "").replace("\"", "").trim();
							if (cleanOption.equals("* * *") || cleanOption.equals("*")) {
								cf = "* * A";
							} else if (cleanOption.contains(".")) {
								int dotIdx = cleanOption.indexOf('.');
								String fn = cleanOption.substring(0, dotIdx).trim();
								String ft = cleanOption.substring(dotIdx + 1).trim();
								cf = fn + " " + ft + " A";
							} else {
								String[] tokens = cleanOption.split("\\s+");
								if (tokens.length == 1) cf = tokens[0] + " * A";
								else if (tokens.length == 2) cf = tokens[0] + " " + tokens[1] + " A";
								else cf = tokens[0] + " " + tokens[1] + " " + tokens[2];
							}
						}
						String cmd = "LISTFILE " + cf + " ( nohead alloc date[enter]";
						ps.SendKeys(cmd);
						try { Thread.sleep(100); } catch (InterruptedException ignore) {}

						for (int p = 0; p < maxPages; p++) {
							long sT = System.currentTimeMillis();
							String sT1 = "";
							boolean sR = false;
							// Each page is polled for up to 10 seconds. MORE... or HOLDING means
							// another page follows, and Ready ends the listing. On a timeout, the
							// screen is captured anyway and paging stops.
							while (System.currentTimeMillis() - sT < 10000) {
								if (session.getOIA() != null) session.getOIA().waitForInput(500);
								sT1 = ps.copyString(0, 0, ps.getRows() - 1, ps.getCols() - 1);
								String uP = sT1.toUpperCase();
								if (uP.contains("MORE...") || uP.contains("HOLDING")) { sR = true; break; }
								if (uP.contains("READY;") || uP.contains("READY(")) break;
								try { Thread.sleep(150); } catch (InterruptedException ignore) {}
							}
							rawBuilder.append(sT1).append("\n");
							if (!sR) break;
							// Clearing the screen moves on to the next page of output.
							ps.SendKeys("[clear]");
							try { Thread.sleep(100); } catch (InterruptedException ignore) {}
							if (session.getOIA() != null) session.getOIA().waitForInput(3000);
						}
						// A final clear leaves the screen at a command prompt after the listing.
						ps.SendKeys("[clear]");
						if (session.getOIA() != null) {
							try { Thread.sleep(100); } catch (InterruptedException ignore) {}
							session.getOIA().waitForInput(3000);
						}
					} else { // TSO
						String sc = ps.copyString(0, 0, ps.getRows() - 1, ps.getCols() - 1);
						boolean pF = (buf != null && buf.isFormatted());
						boolean hI = sc.contains("===>");
						// A formatted screen, a "===>" command line, or the text ISPF means a
						// panel-driven screen, where the command has to go into the input field.
						boolean iD = (pF || hI || sc.contains("ISPF"));
						String extractedPara = fileName;
						String qSt = (extractedPara == null || extractedPara.trim().isEmpty()) ? "" : extractedPara.trim();
						String cmd = "TSO LISTCAT ALL";

						if (!qSt.isEmpty()) {
							// "'USER.DATA(MEM)'" becomes "USER.DATA" and then LEVEL(USER.DATA).
							// "USER.*" becomes LEVEL(USER), and "*" lists everything.
							if (qSt.startsWith("'") && qSt.endsWith("'") && qSt.length() > 2) {
								qSt = qSt.substring(1, qSt.length() - 1);
							}
							int parenIdx = qSt.indexOf('(');
							if (parenIdx > 0) {
								qSt = qSt.substring(0, parenIdx);
							}
							if (qSt.equals("*") || qSt.equals("* * *") || qSt.equals("*.*")) {
								cmd = "TSO LISTCAT ALL";
							} else {
								String level = qSt;
								if (level.endsWith(".*")) {
									level = level.substring(0, level.length() - 2);
								} else if (level.endsWith("*")) {
									level = level.substring(0, level.length() - 1);
								}
								if (level.isEmpty()) {
									cmd = "TSO LISTCAT ALL";
								} else {
									cmd = "TSO LISTCAT LEVEL(" + level + ") ALL";
								}
							}
						} else {
							cmd = "TSO LISTCAT ALL";
						}

						if (iD) {
							int opIdx = sc.indexOf("===>");
							if (opIdx >= 0 && buf != null) {
								// The screen text has a newline after each row.
								int fpos = buf.findNextUnprotected(opIdx - opIdx / (ps.getCols() + 1));
								// A result of 0 or less falls back to Home. Otherwise the cursor
								// is moved to the input field directly.
								if (fpos > 0) {
									buf.setCursorAddress(fpos);
									buf.updateDisplaySnapshot();
								} else {
									ps.SendKeys("[home]");
								}
							} else {
								ps.SendKeys("[home]");
							}
							// Erases any old text in the field before typing the command.
							ps.SendKeys("[erase_eof]");
							ps.SendKeys(cmd + "[enter]");
						} else {
							// On a line-mode screen, the screen is cleared and the keyboard
							// awaited before the command is typed.
							ps.SendKeys("[clear]");
							if (session.getOIA() != null) session.getOIA().waitForInput(3000);
							ps.SendKeys(cmd + "[enter]");
						}

						try { Thread.sleep(100); } catch (InterruptedException ignore) {}
						long sT2 = System.currentTimeMillis();
						// Waits up to 4 seconds for listing or error text to appear before reading
						// pages.
						while (System.currentTimeMillis() - sT2 < 4000) {
							if (session.getOIA() != null) session.getOIA().waitForInput(200);
							String c2 = ps.copyString(0, 0, ps.getRows() - 1, ps.getCols() - 1);
							String u = c2.toUpperCase();
							if (u.contains("NONVSAM") || u.contains("CLUSTER") || u.contains("GDG") || u.contains("ALIAS") || u.contains("IN-CAT") || u.contains("IDCAMS") || u.contains("***") || u.contains("READY") || u.contains("NOT FOUND") || u.contains("NO ENTRY") || c2.contains(" --- ")) {
								break;
							}
							try {
								Thread.sleep(80);
							} catch (InterruptedException ignore) {
							}
						}

						String last = "";
						// Reads up to 500 screens and stops when the screen is blank or unchanged.
						// Screens that show *** are answered with Enter and read again.
						for (int it = 0; it < 500; it++) {
							if (session.getOIA() != null) session.getOIA().waitForInput(300);
							String cur = ps.copyString(0, 0, ps.getRows() - 1, ps.getCols() - 1);
							String uI = cur.toUpperCase();
							if (cur.equals(last) || cur.trim().isEmpty()) break;
							last = cur;
							rawBuilder.append(cur).append("\n");

							if (uI.contains("***")) {
								ps.SendKeys("[enter]");
								try {
									Thread.sleep(100);
								} catch (InterruptedException ignore) {
								}
								if (session.getOIA() != null) session.getOIA().waitForInput(2000);
								continue;
							}

							// When listing text is shown without ***, one more Enter is sent. A
							// following *** page is captured and reading continues; otherwise any
							// new screen is added and reading ends.
							if (uI.contains("NONVSAM") || uI.contains("CLUSTER") || uI.contains("GDG") || uI.contains("ALIAS") || uI.contains("IDCAMS") || cur.contains(" --- ")) {
								ps.SendKeys("[enter]");
								try {
									Thread.sleep(100);
								} catch (InterruptedException ignore) {
								}
								if (session.getOIA() != null) session.getOIA().waitForInput(1000);

								String next = ps.copyString(0, 0, ps.getRows() - 1, ps.getCols() - 1);
								if (next.toUpperCase().contains("***")) {
									last = next;
									rawBuilder.append(next).append("\n");
									ps.SendKeys("[enter]");
									try {
										Thread.sleep(100);
									} catch (InterruptedException ignore) {
									}
									if (session.getOIA() != null) session.getOIA().waitForInput(2000);
								} else {
									if (!next.equals(cur) && !next.trim().isEmpty()) {
										rawBuilder.append(next).append("\n");
									}
									break;
								}
							} else {
								break;
							}
						}

						// On a panel screen, Enter returns from the output. If line-mode listing
						// text is still shown, the screen is cleared as well.
						if (iD) {
							ps.SendKeys("[enter]");
							try { Thread.sleep(150); } catch (InterruptedException ignore) {}
							if (session.getOIA() != null) session.getOIA().waitForInput(1500);

							String sc2 = ps.copyString(0, 0, ps.getRows() - 1, ps.getCols() - 1);
							boolean lF = false;
							if (sc2.toUpperCase().contains("NONVSAM") || sc2.toUpperCase().contains("IDCAMS") || sc2.contains(" --- ") || (buf != null && !buf.isFormatted())) {
								lF = true;
							}

							if (lF) {
								ps.SendKeys("[clear]");
								if (session.getOIA() != null) session.getOIA().waitForInput(2000);
							}
						} else {
							ps.SendKeys("[clear]");
							if (session.getOIA() != null) {
								try { Thread.sleep(100); } catch (InterruptedException ignore) {}
								session.getOIA().waitForInput(2000);
							}
						}
					}
					// The captured screens replace the pattern as the text to parse.
					preParsed = rawBuilder.toString();
				} catch (Exception e) {}
			}
		}

		try {
			// Host code 0 uses the CMS parser. Every other code, CICS included, uses the TSO
			// parser.
			if (hostType == 0) { // CMS
				if (directoryInterface != null) {
					directoryInterface.setStatus(3);
				}

				List<CMSDirectoryEntry> filtered = CMSDirectoryParser.parse(preParsed);

				for (CMSDirectoryEntry e : filtered) {
					// hostNames gets the CMS form "FN FT", and javaNames gets the local form
					// "FN.FT".
					String disp = e.getFilename() + " " + e.getFiletype();
					String jn = e.getFilename() + "." + e.getFiletype();
					if (hostNames != null) hostNames.addElement(disp);
					if (javaNames != null) javaNames.addElement(jn);
					entries.addElement(e);
				}

				if (directoryInterface != null) {
					directoryInterface.onDirectoryLoaded(filtered);
					directoryInterface.setStatus(filtered.isEmpty() ? 1 : 0);
				}
			} else { // TSO
				if (directoryInterface != null) {
					directoryInterface.setStatus(3);
				}

				List<TSODirectoryEntry> filtered = TSODirectoryParser.parse(preParsed);

				for (TSODirectoryEntry e : filtered) {
					// Data set names go into both lists unchanged.
					String jn = e.getName();
					if (hostNames != null) hostNames.addElement(jn);
					if (javaNames != null) javaNames.addElement(jn);
					entries.addElement(e);
				}

				if (directoryInterface != null) {
					directoryInterface.onDirectoryLoaded(filtered);
					directoryInterface.setStatus(filtered.isEmpty() ? 1 : 0);
				}
			}
			// The returned vector holds the parser's entry objects in parse order.
			return entries;
		} catch (Exception e) {
			// A parse failure reports an error to the directory interface, sets status 1, and is
			// rethrown as ECL0149.
			if (directoryInterface != null) {
				directoryInterface.onDirectoryError(e.getMessage());
				directoryInterface.setStatus(1);
			}
			throw new ECLErr("Xfer3270", "ECL0149", "Directory retrieval failed: " + e.getMessage());
		}
	}

	// ------------------------------------------------------------------
	// Remaining FileTransferInterface Methods
	// ------------------------------------------------------------------
	@Override
	public void cancelTransfer() {
		// Without a delegate, only the flag is set.
		bCancelRequested = true;
		if (delegateXfer != null) {
			delegateXfer.cancelTransfer();
		}
	}

	@Override
	public void setCodePage(CodePage codePage) {
		// The code page is stored even when null, which makes later configs non-DBCS. The
		// translator is updated only when there is a delegate and a non-null code page.
		this.currentCodePage = codePage;
		if (delegateXfer != null && currentCodePage != null) {
			if (translator != null) {
				translator.setCodePage(currentCodePage.getCodePageId());
			}
		}
	}

	@Override
	public void setCodePage(String codePageName) {
		// A name the registry does not know goes straight to the translator, and currentCodePage
		// stays as it was.
		CodePage cp = CodePageRegistry.get(codePageName);
		if (cp != null) {
			setCodePage(cp);
		} else if (translator != null) {
			translator.setCodePage(codePageName);
		}
	}

	@Override
	public String getErrorMessage(Exception e) {
		// The exception's own message comes first, then the last abort reason, then a generic
		// text.
		if (e != null && e.getMessage() != null && !e.getMessage().isEmpty()) {
			return e.getMessage();
		}
		return sReasonTerminated.isEmpty() ? "Unknown file transfer error" : sReasonTerminated;
	}

	public ECLXfer getDelegateXfer() {
		// Null when the instance was built without a session or delegate.
		return delegateXfer;
	}
}
