/*
 * Keeps a process-wide table of code pages keyed by id and a table of normalized aliases, both
 * filled by the static initializer before any lookup. resolveCodePage tries, in order, the raw id,
 * its normalized form, an alias target, and finally any matching JVM charset wrapped in
 * NioCodePageAdapter. getCodePage adds a logged fallback to the page registered as 037. register
 * and addAlias stay public, so later calls can add pages or replace one by reusing its id.
 */
package haus.nightmare.lib3270j.charset;

import haus.nightmare.lib3270j.converters.HODByteToCharConverter;
import haus.nightmare.lib3270j.converters.HODCharToByteConverter;
import haus.nightmare.lib3270j.converters.HODUnsupportedCodepageException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CodePageRegistry
{
    private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger(CodePageRegistry.class.getName());
    /**
     * Insertion order is registration order, which getAvailableCodePages reports; re-registering
     * an id replaces the page but keeps its original position.
     */
    private static final java.util.Map<String, CodePage> CODE_PAGES = new java.util.LinkedHashMap<>();
    /**
     * Keys are normalized with normalizeKey; values are stored raw and normalized again only if
     * the raw target misses.
     */
    private static final java.util.Map<String, String> ALIASES = new java.util.HashMap<>();
    /**
     * Each entry starts with a numeric id, followed by " - " and a description.
     */
    public static final String[] COMMON_CODE_PAGES = new String[] { "037 - US / Canada / Brazil", "1047 - IBM Open Systems / z/OS Unix", "500 - International Latin-1", "273 - Germany / Austria", "277 - Denmark / Norway", "278 - Sweden / Finland", "280 - Italy", "284 - Spain / Latin America", "285 - United Kingdom", "297 - France", "870 - Eastern Europe / Latin-2", "871 - Iceland", "875 - Greece (Greek)", "1026 - Turkey (Turkish Latin-5)", "1155 - Turkey (Turkish Latin-5 Euro \u20ac)", "905 - Turkey (Turkish Latin-3)", "420 - Arabic Bilingual", "424 - Hebrew (with Latin)", "803 - Hebrew Character Set", "838 - Thai Extended", "1160 - Thai Euro \u20ac", "1025 - Cyrillic Multilingual", "1123 - Cyrillic Ukraine", "1154 - Cyrillic Euro \u20ac", "880 - Cyrillic (Russian)", "1140 - US / Canada (Euro \u20ac)", "1141 - Germany / Austria (Euro \u20ac)", "1142 - Denmark / Norway (Euro \u20ac)", "1143 - Sweden / Finland (Euro \u20ac)", "1144 - Italy (Euro \u20ac)", "1145 - Spain / Latin America (Euro \u20ac)", "1146 - United Kingdom (Euro \u20ac)", "1147 - France (Euro \u20ac)", "1148 - International (Euro \u20ac)", "1149 - Iceland (Euro \u20ac)", "290 - Japanese Katakana SBCS", "1027 - Japanese Latin SBCS", "930 - Japanese Katakana Mixed DBCS", "939 - Japanese Latin Mixed DBCS", "935 - Simplified Chinese Mixed DBCS", "937 - Traditional Chinese Mixed DBCS", "1388 - Simplified Chinese Extended DBCS", "1371 - Traditional Chinese Extended DBCS", "933 - Korean Mixed DBCS" };

    static
    {
        register(new Cp037());
        register(new Cp1047());
        register(new Cp500());
        register(new Cp273());
        register(new Cp277());
        register(new Cp278());
        register(new Cp280());
        register(new Cp284());
        register(new Cp285());
        register(new Cp297());
        register(new Cp870());
        register(new Cp871());
        register(new Cp875());
        register(new Cp1026());
        register(new CpEuroVariants.Cp1140());
        register(new CpEuroVariants.Cp1141());
        register(new CpEuroVariants.Cp1142());
        register(new CpEuroVariants.Cp1143());
        register(new CpEuroVariants.Cp1144());
        register(new CpEuroVariants.Cp1145());
        register(new CpEuroVariants.Cp1146());
        register(new CpEuroVariants.Cp1147());
        register(new CpEuroVariants.Cp1148());
        register(new CpEuroVariants.Cp1149());

        register(new Cp930());
        register(new Cp939());
        register(new Cp935());
        register(new Cp935.Cp1388());
        register(new Cp937());
        register(new Cp937.Cp1371());
        register(new Cp933());

        // Registers the remaining pages and their aliases; aliases are resolved at lookup time, so
        // their order relative to the pages does not matter.
        registerExtendedCodepages();

        // Aliases such as "ebcdic-cp-us" normalize to the same key as "us", so such pairs simply
        // store the same entry twice.
        addAlias("us", "037");
        addAlias("usa", "037");
        addAlias("ebcdic-cp-us", "037");
        addAlias("ebcdic-cp-ca", "037");
        addAlias("ebcdic-cp-nl", "037");
        addAlias("posix", "1047");
        addAlias("unix", "1047");
        addAlias("open-systems", "1047");
        addAlias("zos-unix", "1047");
        addAlias("intl", "500");
        addAlias("international", "500");
        addAlias("ebcdic-cp-ch", "500");
        addAlias("de", "273");
        addAlias("germany", "273");
        addAlias("austria", "273");
        addAlias("ebcdic-cp-de", "273");
        addAlias("dk", "277");
        addAlias("no", "277");
        addAlias("denmark", "277");
        addAlias("norway", "277");
        addAlias("ebcdic-cp-dk", "277");
        addAlias("ebcdic-cp-no", "277");
        addAlias("se", "278");
        addAlias("fi", "278");
        addAlias("sweden", "278");
        addAlias("finland", "278");
        addAlias("ebcdic-cp-se", "278");
        addAlias("ebcdic-cp-fi", "278");
        addAlias("it", "280");
        addAlias("italy", "280");
        addAlias("ebcdic-cp-it", "280");
        addAlias("es", "284");
        addAlias("spain", "284");
        addAlias("latin-america", "284");
        addAlias("ebcdic-cp-es", "284");
        addAlias("uk", "285");
        addAlias("gb", "285");
        addAlias("great-britain", "285");
        addAlias("ebcdic-cp-gb", "285");
        addAlias("fr", "297");
        addAlias("france", "297");
        addAlias("ebcdic-cp-fr", "297");
        addAlias("latin2", "870");
        addAlias("pl", "870");
        addAlias("cz", "870");
        addAlias("hu", "870");
        addAlias("ebcdic-cp-roece", "870");
        addAlias("is", "871");
        addAlias("iceland", "871");
        addAlias("ebcdic-cp-is", "871");
        addAlias("gr", "875");
        addAlias("greece", "875");
        addAlias("greek", "875");
        addAlias("ebcdic-cp-gr", "875");
        addAlias("tr", "1026");
        addAlias("turkey", "1026");
        addAlias("turkish", "1026");
        addAlias("ebcdic-cp-tr", "1026");

        addAlias("ja", "930");
        addAlias("japanese", "930");
        addAlias("katakana", "930");
        addAlias("ja-latin", "939");
        addAlias("zh", "935");
        addAlias("chinese-simplified", "935");
        addAlias("zh-tw", "937");
        addAlias("chinese-traditional", "937");
        addAlias("ko", "933");
        addAlias("korean", "933");
    }

    public static void register(CodePage cp)
    {
        // Null pages are ignored; a page whose id is already present replaces the previous one.
        if (cp != null)
        {
            CODE_PAGES.put(cp.getCodePageId(), cp);
        }
    }

    public static void addAlias(String alias, String targetId)
    {
        if (alias != null && targetId != null)
        {
            ALIASES.put(normalizeKey(alias), targetId);
        }
    }

    /**
     * Worked examples: "a.b.HODByteToCharCp037" keeps the part after the last dot, drops the
     * HODByteToChar prefix, lowercases to "cp037" and strips cp to give "037"; "IBM-1047" becomes
     * "1047"; "EBCDIC_CP_US" becomes "us". Null gives an empty string.
     */
    public static String normalizeKey(String key)
    {
        if (key == null) return "";
        String trimmed = key.trim();
        int dotIdx = trimmed.lastIndexOf('.');
        int slashIdx = trimmed.lastIndexOf('/');
        int splitIdx = Math.max(dotIdx, slashIdx);
        // The split is skipped when the dot or slash is the last character, so "037." keeps its
        // trailing dot.
        if (splitIdx >= 0 && splitIdx < trimmed.length() - 1)
        {
            trimmed = trimmed.substring(splitIdx + 1);
        }

        // Prefix matching is case-sensitive and happens before lowercasing; only the first
        // matching prefix is removed.
        String[] prefixes = { "HODByteToChar", "HODCharToByte", "ByteToChar", "CharToByte", "ConverterBIDIPrinter", "ConverterFT", "ConverterJDK", "ConverterVT", "PrtConverter" };
        for (String prefix : prefixes)
        {
            if (trimmed.startsWith(prefix))
            {
                trimmed = trimmed.substring(prefix.length());
                break;
            }
        }
        String norm = trimmed.toLowerCase().replace("_", "").replace("-", "");
        // Only one vendor prefix is stripped, and ebcdiccp is tested before ebcdic so the longer
        // form is removed whole.
        if (norm.startsWith("ebcdiccp"))
        {
            norm = norm.substring(8);
        }
        else if (norm.startsWith("ebcdic"))
        {
            norm = norm.substring(6);
        }
        else if (norm.startsWith("ibm"))
        {
            norm = norm.substring(3);
        }
        else if (norm.startsWith("cp"))
        {
            norm = norm.substring(2);
        }
        else if (norm.startsWith("ccsid"))
        {
            norm = norm.substring(5);
        }

        return norm;
    }

    /**
     * Returns null for null or blank ids and when every step misses.
     */
    public static CodePage resolveCodePage(String id)
    {
        if (id == null)
        {
            return null;
        }
        String trimmed = id.trim();
        if (trimmed.isEmpty())
        {
            return null;
        }
        // The exact trimmed id is checked before normalizing, so a registered id containing
        // characters normalizeKey would alter still matches.
        CodePage direct = CODE_PAGES.get(trimmed);
        if (direct != null)
        {
            return direct;
        }
        String key = normalizeKey(trimmed);
        CodePage mapped = CODE_PAGES.get(key);
        if (mapped != null)
        {
            return mapped;
        }
        // Alias targets are looked up raw first, then normalized, so a target written as "IBM-037"
        // would still reach "037".
        String aliasTarget = ALIASES.get(key);
        if (aliasTarget != null)
        {
            CodePage aliased = CODE_PAGES.get(aliasTarget);
            if (aliased != null)
            {
                return aliased;
            }
            String reKey = normalizeKey(aliasTarget);
            aliased = CODE_PAGES.get(reKey);
            if (aliased != null)
            {
                return aliased;
            }
        }

        // JVM-backed pages are built fresh on each call and never registered, so they are not
        // cached and never appear in getAvailableCodePages.
        try
        {
            // Candidates are tried in this order and the first supported one wins; for key 1252
            // they are the raw id, 1252, IBM1252, IBM-1252, Cp1252, ISO-8859-1252 and
            // windows-1252.
            if (java.nio.charset.Charset.isSupported(trimmed))
            {
                return new NioCodePageAdapter(trimmed);
            }
            if (java.nio.charset.Charset.isSupported(key))
            {
                return new NioCodePageAdapter(key);
            }
            String ibmVariant = "IBM" + key;
            if (java.nio.charset.Charset.isSupported(ibmVariant))
            {
                return new NioCodePageAdapter(ibmVariant);
            }
            String ibmDash = "IBM-" + key;
            if (java.nio.charset.Charset.isSupported(ibmDash))
            {
                return new NioCodePageAdapter(ibmDash);
            }
            String cpVariant = "Cp" + key;
            if (java.nio.charset.Charset.isSupported(cpVariant))
            {
                return new NioCodePageAdapter(cpVariant);
            }

            // Removing 8859 lets an id like "8859-5" (key 88595) become ISO-8859-5.
            String isoVariant = "ISO-8859-" + key.replace("8859", "");
            if (java.nio.charset.Charset.isSupported(isoVariant))
            {
                return new NioCodePageAdapter(isoVariant);
            }

            String winVariant = "windows-" + key;
            if (java.nio.charset.Charset.isSupported(winVariant))
            {
                return new NioCodePageAdapter(winVariant);
            }
        }
        catch (Exception cs)
        {
            // An exception from any candidate, such as an illegal charset name, ends the search,
            // and the method returns null.
            log.fine("Dynamic charset loading failed for " + id + ": " + cs.getMessage());
        }
        return null;
    }

    public static CodePage get(String codePageId)
    {
        return getCodePage(codePageId);
    }

    /**
     * Looks up "037" directly, so no fallback warning is logged while that id is registered.
     */
    public static CodePage getDefault()
    {
        return getCodePage("037");
    }

    /**
     * Unknown ids log a warning and get the page registered under 037 instead of failing.
     */
    public static CodePage getCodePage(String codePageId)
    {
        CodePage cp = resolveCodePage(codePageId);
        if (cp != null)
        {
            return cp;
        }
        log.warning("CodePage not recognized: '" + codePageId + "'; falling back to CP037");
        return (CodePage) CODE_PAGES.get("037");
    }

    /**
     * Public and repeatable: calling it again creates new instances of these pages and replaces
     * those already registered under the same ids.
     */
    public static void registerExtendedCodepages()
    {
        register(new Cp420());
        register(new Cp424());
        register(new Cp803());
        register(new Cp838());
        register(new Cp1160());
        register(new Cp1025());
        register(new Cp1123());
        register(new Cp1154());
        register(new Cp880());
        register(new Cp1155());
        register(new Cp905());
        register(new Cp1388());
        register(new Cp1371());
        register(new Cp290());
        register(new Cp1027());

        register(new Cp1390());
        register(new Cp1399());

        addAlias("ar", "420");
        addAlias("arabic", "420");
        addAlias("ebcdic-cp-ar", "420");
        addAlias("he", "424");
        addAlias("hebrew", "424");
        addAlias("hebrew-lowercase", "424");
        addAlias("ebcdic-cp-he", "424");
        addAlias("hebrew-old", "803");
        addAlias("israel", "803");
        addAlias("iw", "803");
        addAlias("ebcdic-cp-he-old", "803");
        addAlias("th", "838");
        addAlias("thai", "838");
        addAlias("ebcdic-cp-th", "838");
        addAlias("thai-euro", "1160");
        addAlias("ru", "1025");
        addAlias("russian", "1025");
        addAlias("cyrillic", "1025");
        addAlias("ebcdic-cp-ru", "1025");
        addAlias("ukraine", "1123");
        addAlias("ukrainian", "1123");
        addAlias("ebcdic-cp-ua", "1123");
        addAlias("cyrillic-euro", "1154");
        addAlias("ru-euro", "1154");
        addAlias("russian-euro", "1154");
        addAlias("cyrillic-russian", "880");
        addAlias("ru-old", "880");
        addAlias("turkish-euro", "1155");
        addAlias("tr-euro", "1155");
        addAlias("turkish-latin3", "905");
        addAlias("tr-latin3", "905");

        addAlias("chinese-ext-simplified", "1388");
        addAlias("zh-simplified-ext", "1388");
        addAlias("zh-ext", "1388");
        addAlias("chinese-ext-traditional", "1371");
        addAlias("zh-traditional-ext", "1371");
        addAlias("zh-tw-ext", "1371");

        addAlias("1390", "1390");
        addAlias("1390jis2004", "1390");
        addAlias("1399", "1399");
        addAlias("1399jis2004", "1399");
        addAlias("290", "290");
        addAlias("1027", "1027");

        // These aliases route ids without their own page to a related registered page; because
        // resolveCodePage checks registered ids first, an alias on an id that is also registered
        // has no effect.
        addAlias("937macau", "937");
        addAlias("1364", "933");
        addAlias("1379", "937");

        addAlias("274", "500");
        addAlias("275", "037");
        addAlias("924", "1047");
        addAlias("1153", "870");
        addAlias("1156", "1025");
        addAlias("1157", "1025");
        addAlias("1158", "1025");
        addAlias("1166", "1025");
        addAlias("1112", "1025");
        addAlias("1122", "1025");
        addAlias("1137", "037");
        addAlias("1008", "420");
        addAlias("449", "420");
        addAlias("1089", "420");
        addAlias("1134", "424");
        addAlias("1349", "424");
        addAlias("8585", "875");
        addAlias("8586", "875");
        addAlias("220", "284");

        addAlias("big5550", "937");
        addAlias("cns", "937");
        addAlias("tca", "937");
        addAlias("ks25550", "933");
        addAlias("jis", "930");
        addAlias("euc", "937");
        addAlias("singlebyte", "037");
        addAlias("dbcsebcdic", "930");
        addAlias("dbcsebcdicnibm", "930");
        addAlias("dbcsebcdicibm", "930");
        addAlias("dbcsascii", "930");

        addAlias("encodings", "037");

        addAlias("1011", "037");
        addAlias("1012", "037");
        addAlias("1020", "037");
        addAlias("1021", "037");
        addAlias("1023", "037");
        addAlias("1090", "037");
        addAlias("1101", "037");
        addAlias("1102", "037");
        addAlias("1103", "037");
        addAlias("1104", "037");
        addAlias("1105", "037");
        addAlias("1106", "037");
    }

    /**
     * Blank ids are rejected up front; otherwise this runs the full resolution, so it also returns
     * true for JVM-only charsets and builds a throwaway adapter for them.
     */
    public static boolean hasCodePage(String codePageId)
    {
        if (codePageId == null || codePageId.trim().isEmpty())
        {
            return false;
        }
        return (resolveCodePage(codePageId) != null);
    }

    /**
     * Delegates straight to the converter class; this registry's pages and aliases are not
     * consulted here.
     */
    public static HODByteToCharConverter getByteToCharConverter(String codePageId) throws HODUnsupportedCodepageException
    {
        return HODByteToCharConverter.getHODConverter(codePageId);
    }

    public static HODCharToByteConverter getCharToByteConverter(String codePageId) throws HODUnsupportedCodepageException
    {
        return HODCharToByteConverter.getHODConverter(codePageId);
    }

    /**
     * Copies the values into a new list, so later registrations do not change a list already
     * returned.
     */
    public static List<CodePage> getAvailableCodePages()
    {
        return Collections.unmodifiableList(new ArrayList<>(CODE_PAGES.values()));
    }

    public static String[] getAvailableCodePageIds()
    {
        // Returns a fresh array of registered ids in registration order; alias keys are not
        // included.
        return (String[]) CODE_PAGES.keySet().toArray(new String[0]);
    }

    /**
     * Wraps a JVM Charset as a code page, deriving the single-byte table by decoding each byte
     * value on its own.
     */
    public static class NioCodePageAdapter extends AbstractCodePage
    {
        private final java.nio.charset.Charset charset;

        public NioCodePageAdapter(String charsetName)
        {
            // Charset.forName throws for unsupported names, which is why resolveCodePage checks
            // isSupported before constructing.
            this(java.nio.charset.Charset.forName(charsetName));
        }

        public NioCodePageAdapter(java.nio.charset.Charset charset)
        {
            // Uses 697 as the GCSGID for every adapter, whatever the charset.
            super(charset.name(), "JVM Charset: " + charset.displayName(), parseCpgid(charset.name()), 697, buildMappingFromCharset(charset));

            this.charset = charset;
        }

        /**
         * Joins every digit in the name: "x-IBM1390" gives 1390 and "ISO-8859-5" gives 88595. A
         * name with no digits, or with too many for an int, gives 37.
         */
        private static int parseCpgid(String name)
        {
            try
            {
                String digits = name.replaceAll("\\D+", "");
                if (!digits.isEmpty())
                {
                    return Integer.parseInt(digits);
                }
            }
            catch (Exception e)
            {
            }
            return 37;
        }

        private static int[] buildMappingFromCharset(java.nio.charset.Charset charset)
        {
            int[] mapping = new int[256];
            for (int i = 0; i < 256; i++)
            {
                byte[] single = new byte[] { (byte) i };
                String str = new String(single, charset);
                // Only the first decoded char is kept; a byte that decodes to nothing maps to its
                // own value, so byte 0x41 would then map to 0x41.
                mapping[i] = !str.isEmpty() ? str.charAt(0) : i;
            }

            return mapping;
        }
    }
}
