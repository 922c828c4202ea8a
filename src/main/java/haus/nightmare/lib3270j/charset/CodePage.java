package haus.nightmare.lib3270j.charset;

/**
 * One host code page: its identity as reported to the host and its conversions between EBCDIC
 * and Unicode. Single-byte pages answer the double-byte methods with "no mapping".
 */
public interface CodePage
{
    /**
     * Returns the registry id, such as "037" or "930".
     *
     * @return the id under which the registry keeps this page
     */
    String getCodePageId();

    /**
     * Returns the code page global id sent to the host in the Character Sets query reply.
     *
     * @return the CPGID
     */
    int getCpgid();

    /**
     * Returns the graphic character set global id sent to the host with the CPGID.
     *
     * @return the GCSGID
     */
    int getCgcsgid();

    /**
     * Tells whether the page has a double-byte half entered with SO (0x0E) and left with SI (0x0F).
     *
     * @return true for a mixed single/double-byte page
     */
    boolean isDBCS();

    /**
     * Converts one single-byte EBCDIC code.
     *
     * @param ebcdic the byte value; only the low 8 bits are used
     * @return the Unicode character, U+FFFD where the page has none
     */
    char ebcdicToUnicode(int ebcdic);

    /**
     * Converts one character to its single-byte EBCDIC code.
     *
     * @param unicode the character
     * @return the byte value 0-255, or -1 when the page has no single-byte code for it
     */
    int unicodeToEbcdic(char unicode);

    /**
     * Converts one double-byte code.
     *
     * @param hi the first byte
     * @param lo the second byte
     * @return the Unicode character, or '?' when there is none
     */
    char dbcsToUnicode(int hi, int lo);

    /**
     * Converts one character to its double-byte code.
     *
     * @param unicode the character
     * @return the code as (hi &lt;&lt; 8 | lo), or -1 when the page has no double-byte code for it
     */
    int unicodeToDbcs(char unicode);

    /**
     * Converts EBCDIC bytes to a string, following SO/SI on double-byte pages.
     *
     * @param data the bytes
     * @param offset the first byte to convert
     * @param length the number of bytes to convert
     * @return the converted text; empty for null data or a length below one
     */
    String ebcdicToString(byte[] data, int offset, int length);

    /**
     * Converts a string to EBCDIC, adding SO/SI around double-byte runs on double-byte pages.
     *
     * @param str the text
     * @return the bytes; empty for null or empty text
     */
    byte[] stringToEbcdic(String str);
}
