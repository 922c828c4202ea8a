package haus.nightmare.lib3270j.converters;

import haus.nightmare.lib3270j.charset.CodePage;
import haus.nightmare.lib3270j.charset.CodePageRegistry;

/**
 * Converts host EBCDIC bytes to text with one code page, for callers of the legacy converter
 * API. Double-byte pages follow SO/SI in the bytes.
 */
public class HODByteToCharConverter
{
    /**
     * Bound to one page for the converter's life; getHODConverter is the only way to build one and
     * checks for null, so this is never null.
     */
    private final CodePage codePage;

    private HODByteToCharConverter(CodePage codePage)
    {
        this.codePage = codePage;
    }

    /**
     * Returns a converter for a code page id, alias, charset name or legacy converter class name.
     *
     * @param codePageId the name, such as "037", "cp273" or "HODByteToCharCp037"
     * @return the converter
     * @throws HODUnsupportedCodepageException when nothing knows the name
     */
    public static HODByteToCharConverter getHODConverter(String codePageId) throws HODUnsupportedCodepageException
    {
        // resolveCodePage, not getCodePage: an unknown name must fail here rather than quietly
        // become 037.
        CodePage cp = CodePageRegistry.resolveCodePage(codePageId);
        // resolveCodePage gives null for a name it cannot place; legacy callers expect the checked
        // exception instead.
        if (cp == null)
        {
            throw new HODUnsupportedCodepageException("Unsupported code page: " + codePageId);
        }
        return new HODByteToCharConverter(cp);
    }

    /**
     * Converts bytes to text.
     *
     * @param data the EBCDIC bytes
     * @param offset the first byte to convert
     * @param length the number of bytes to convert
     * @return the text
     */
    public String convert(byte[] data, int offset, int length)
    {
        // The range goes to the code page unchecked.
        return codePage.ebcdicToString(data, offset, length);
    }
}
