/*
 * Adds double-byte support to a single-byte EBCDIC code page: bytes between SO (0x0E) and SI
 * (0x0F) are read in pairs, and each pair maps to one Unicode character. Pair lookups go first to
 * two in-memory maps and then to an optional JVM charset chosen at construction. Every pair the
 * JVM resolves is cached in both maps, so the maps grow as text is converted. ebcdicToString and
 * stringToEbcdic walk the text with an inDbcs flag, calling dbcsToUnicode or unicodeToDbcs for
 * pairs and the inherited single-byte conversions otherwise.
 */
package haus.nightmare.lib3270j.charset;

public abstract class AbstractDBCSCodePage extends AbstractCodePage
{
    public static final int SO = 0x0E;
    public static final int SI = 0x0F;
    /**
     * Forward and reverse caches, kept in step by registerDbcsPair; a later pair with the same key
     * replaces the earlier one.
     */
    protected final java.util.Map<Integer, Character> dbcsToUnicodeMap = new java.util.HashMap<>();
    protected final java.util.Map<Character, Integer> unicodeToDbcsMap = new java.util.HashMap<>();
    /**
     * Stays null when no listed name is supported, and then only pairs already in the maps
     * convert.
     */
    protected java.nio.charset.Charset nioCharset;

    public AbstractDBCSCodePage(String codePageId, String description, int cpgid, int gcsgid, int[] singleByteTable, String charsetNames)
    {
        super(codePageId, description, cpgid, gcsgid, singleByteTable);
        // Names are tried in listed order and the first one the JVM supports wins; a name that
        // makes Charset throw is skipped rather than failing construction.
        if (charsetNames != null)
        {
            String[] names = charsetNames.split(",");
            for (String name : names)
            {
                String trimmed = name.trim();
                try
                {
                    if (java.nio.charset.Charset.isSupported(trimmed))
                    {
                        this.nioCharset = java.nio.charset.Charset.forName(trimmed);
                        break;
                    }
                }
                catch (Exception e)
                {
                }
            }
        }

        // Seeded so this space pair converts even when no JVM charset was found.
        registerDbcsPair(0x4040, '\u3000');
    }

    /**
     * Writes both directions at once; if two codes map to the same char, the reverse map keeps the
     * last one.
     */
    public void registerDbcsPair(int dbcs, char unicode)
    {
        this.dbcsToUnicodeMap.put(Integer.valueOf(dbcs), Character.valueOf(unicode));
        this.unicodeToDbcsMap.put(Character.valueOf(unicode), Integer.valueOf(dbcs));
    }

    public boolean isDBCS()
    {
        return true;
    }

    public char dbcsToUnicode(int hi, int lo)
    {
        // Masking keeps each byte in 0..255, so hi 0x45 and lo 0x41 give 0x4541 even if either was
        // passed sign-extended.
        int dbcs = (hi & 0xFF) << 8 | lo & 0xFF;
        Character mapped = (Character) this.dbcsToUnicodeMap.get(Integer.valueOf(dbcs));
        if (mapped != null)
        {
            return mapped.charValue();
        }
        if (this.nioCharset != null)
        {
            try
            {
                // The pair is wrapped in SO ... SI so a stateful mixed EBCDIC decoder reads it as
                // one double-byte character rather than two single bytes.
                byte[] bytes = new byte[] { SO, (byte) hi, (byte) lo, SI };
                java.nio.CharBuffer cb = this.nioCharset.decode(java.nio.ByteBuffer.wrap(bytes));
                if (!cb.hasRemaining()) return '?';
                char c = cb.get();
                // The replacement char and NUL count as failures and are not cached, so the next
                // call asks the JVM again and still yields '?'.
                if (c != '\uFFFD' && c != 0)
                {
                    registerDbcsPair(dbcs, c);
                    return c;
                }
            }
            catch (Exception e)
            {
            }
        }
        return '?';
    }

    public int unicodeToDbcs(char c)
    {
        Integer mapped = this.unicodeToDbcsMap.get(Character.valueOf(c));
        if (mapped != null)
        {
            return mapped.intValue();
        }
        if (this.nioCharset != null)
        {
            try
            {
                // REPLACE keeps unmappable input from throwing; the byte layout checked below
                // decides whether a double-byte code came out.
                java.nio.ByteBuffer bb = this.nioCharset.newEncoder()
                        .onMalformedInput(java.nio.charset.CodingErrorAction.REPLACE)
                        .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPLACE)
                        .encode(java.nio.CharBuffer.wrap(new char[]{c}));
                byte[] bytes = new byte[bb.remaining()];
                bb.get(bytes);
                // A mixed charset emits SO hi lo SI, so bytes 1 and 2 form the code, while a pure
                // double-byte charset emits just hi lo. Any other length, such as a single byte,
                // yields -1, which stringToEbcdic reads as not double-byte.
                if (bytes.length >= 4 && (bytes[0] & 0xFF) == SO)
                {
                    int dbcs = ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
                    registerDbcsPair(dbcs, c);
                    return dbcs;
                }
                if (bytes.length == 2)
                {
                    int dbcs = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
                    registerDbcsPair(dbcs, c);
                    return dbcs;
                }
            }
            catch (Exception e)
            {
            }
        }
        return -1;
    }

    public String ebcdicToString(byte[] data, int offset, int length)
    {
        return ebcdicToString(data, offset, length, false);
    }

    public String ebcdicToString(byte[] data, int offset, int length, boolean includeShiftCodes)
    {
        // Null data or a non-positive length yields an empty string; the end is clamped to the
        // array, so an overlong length is cut short.
        if (data == null || length <= 0)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(length);
        int i = offset;
        int end = Math.min(data.length, offset + length);
        boolean inDbcs = false;
        while (i < end)
        {
            int b = data[i] & 0xFF;
            if (b == SO)
            {
                inDbcs = true;
                if (includeShiftCodes) sb.append((char) SO);
                i++;
                continue;
            }
            if (b == SI)
            {
                inDbcs = false;
                if (includeShiftCodes) sb.append((char) SI);
                i++;
                continue;
            }
            // In double-byte mode bytes are consumed in pairs; a lone final byte falls through to
            // single-byte conversion.
            if (inDbcs && i + 1 < end)
            {
                int next = data[i + 1] & 0xFF;
                // A byte followed directly by SI ends the run, and both bytes are consumed
                // together; with includeShiftCodes the byte is kept as single-byte text followed
                // by SI.
                if (next == SI)
                {
                    inDbcs = false;
                    if (includeShiftCodes)
                    {
                        sb.append(ebcdicToUnicode(b));
                        sb.append((char) SI);
                    }
                    i += 2;
                    continue;
                }
                // A byte followed by SO is taken as single-byte, and the SO is handled on the next
                // pass.
                if (next == SO)
                {
                    sb.append(ebcdicToUnicode(b));
                    i++;
                    continue;
                }
                // Example: 0x0E 0x45 0x41 0x0F 0xC1 sets double-byte mode, decodes the pair
                // 0x4541, clears the mode at SI, then decodes 0xC1 as a single byte.
                sb.append(dbcsToUnicode(b, next));
                i += 2;
            }
            else
            {
                sb.append(ebcdicToUnicode(b));
                i++;
            }
        }
        return sb.toString();
    }

    public byte[] stringToEbcdic(String str)
    {
        return stringToEbcdic(str, true);
    }

    public byte[] stringToEbcdic(String str, boolean withShift)
    {
        if (str == null || str.isEmpty())
        {
            return new byte[0];
        }
        // Every character is tried as double-byte first; SO is written on entering a run and SI on
        // leaving one, so runs never nest.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(str.length() * 2);
        boolean inDbcs = false;
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            // With withShift, literal SO and SI characters in the input act as shift markers and
            // are written only when they change the state, so repeated markers are dropped.
            if (withShift && c == SO)
            {
                if (!inDbcs)
                {
                    out.write(SO);
                    inDbcs = true;
                }
                continue;
            }
            if (withShift && c == SI)
            {
                if (inDbcs)
                {
                    out.write(SI);
                    inDbcs = false;
                }
                continue;
            }
            int dbcs = unicodeToDbcs(c);
            // Example: "A", U+3000, "B" becomes A's single byte, then 0x0E 0x40 0x40 0x0F, then
            // B's single byte, provided A and B have no double-byte mapping.
            if (dbcs >= 0)
            {
                if (!inDbcs)
                {
                    out.write(SO);
                    inDbcs = true;
                }
                out.write(dbcs >> 8 & 0xFF);
                out.write(dbcs & 0xFF);
            }
            else
            {
                if (inDbcs)
                {
                    out.write(SI);
                    inDbcs = false;
                }
                out.write(unicodeToEbcdicSafe(c));
            }
        }

        // Closes a run still open at the end, so the output always has balanced SO/SI.
        if (inDbcs)
        {
            out.write(SI);
        }
        return out.toByteArray();
    }

    /**
     * Returns a Java String that keeps SO and SI as U+000E and U+000F characters, the form
     * utf8WithSOSIToEbcdic accepts back; null gives an empty string.
     */
    public String ebcdicToUtf8WithSOSI(byte[] data)
    {
        if (data == null) return "";
        return ebcdicToString(data, 0, data.length, true);
    }

    public byte[] utf8WithSOSIToEbcdic(String str)
    {
        return stringToEbcdic(str, true);
    }

    /**
     * Unlisted code pages fall back to 370, the same value as the Japanese group.
     */
    public int getDbCgcsgid()
    {
        switch (getCpgid())
        {
            case 290:   // Katakana SBCS
            case 930:   // Katakana Mixed
            case 939:   // Latin Mixed
                return 370;
            case 933:   // Korean Mixed
                return 934;
            case 935:   // Simplified Chinese Mixed
                return 937;
            case 937:   // Traditional Chinese Mixed
                return 935;
            case 1364:  // Korean Extended Mixed
            case 1371:  // Traditional Chinese Extended Mixed
            case 1388:  // Simplified Chinese Extended Mixed
            case 1390:  // Japanese Katakana Extended Mixed
            case 1399:  // Japanese Mixed Extended
                return 65535;
            default:
                return 370;
        }
    }

    /**
     * Unlisted code pages fall back to 300.
     */
    public int getDbCpgid()
    {
        switch (getCpgid())
        {
            case 930:
            case 939:
            case 1399:
            case 1390:
            case 290:
                return 300;
            case 935:
                return 837;
            case 1388:
                return 837;
            case 937:
                return 835;
            case 1371:
                return 835;
            case 933:
            case 1364:
                return 834;
            default:
                return 300;
        }
    }

    /**
     * The start byte is fixed at 0x41 for every code page; only the end byte varies.
     */
    public byte getDbcsSectionStart()
    {
        return (byte) 0x41;
    }

    public byte getDbcsSectionEnd()
    {
        switch (getCpgid())
        {
            case 930:  // JAPANESE KATAKANA
            case 939:  // JAPANESE LATIN
            case 935:  // SIMPLIFIED CHINESE
            case 290:  // JAPANESE KATAKANA (SBCS)
                return (byte) 0x7F;
            default:
                return (byte) 0xFE;
        }
    }
}
