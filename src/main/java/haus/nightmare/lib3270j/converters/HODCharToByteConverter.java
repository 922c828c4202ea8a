package haus.nightmare.lib3270j.converters;

import haus.nightmare.lib3270j.charset.CodePage;
import haus.nightmare.lib3270j.charset.CodePageRegistry;

/**
 * Converts text to host EBCDIC bytes with one code page, for callers of the legacy converter
 * API. Double-byte pages put SO/SI around double-byte runs.
 */
public class HODCharToByteConverter
{
    /**
     * Bound to one page for the converter's life and never null: getHODConverter checks before it
     * constructs.
     */
    private final CodePage codePage;

    private HODCharToByteConverter(CodePage codePage)
    {
        this.codePage = codePage;
    }

    /**
     * Returns a converter for a code page id, alias, charset name or legacy converter class name.
     *
     * @param codePageId the name, such as "037", "cp273" or "HODCharToByteCp037"
     * @return the converter
     * @throws HODUnsupportedCodepageException when nothing knows the name
     */
    public static HODCharToByteConverter getHODConverter(String codePageId) throws HODUnsupportedCodepageException
    {
        // resolveCodePage, not getCodePage: an unknown name must fail here rather than quietly
        // become 037.
        CodePage cp = CodePageRegistry.resolveCodePage(codePageId);
        // Null means no page matched the name; the message keeps the name so the caller can see
        // what was asked for.
        if (cp == null)
        {
            throw new HODUnsupportedCodepageException("Unsupported code page: " + codePageId);
        }
        return new HODCharToByteConverter(cp);
    }

    /**
     * Converts text to bytes; characters the page lacks become the EBCDIC space.
     *
     * @param text the text
     * @return the EBCDIC bytes
     */
    public byte[] convert(String text)
    {
        // The result can be longer than the text: on double-byte pages the SO and SI bytes around
        // each double-byte run add to the count.
        return codePage.stringToEbcdic(text);
    }
}
