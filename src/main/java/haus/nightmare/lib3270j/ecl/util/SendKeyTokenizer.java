package haus.nightmare.lib3270j.ecl.util;

import haus.nightmare.lib3270j.ecl.ECLErr;

/**
 * Utility class for breaking up a send key string into
 * tokens.
 * 
 * 
 */
public class SendKeyTokenizer {

    /** 
     * The string to be tokenized.
     */
    private String sendString;

    /** 
     * The current position of the string we are examining
     */
    private int stringIndex;

    /** 
     * The lenght of the string
     */
    private int stringLength;

    /**
     * An informational string used within error messages to describe
     * this class.
     */
    protected String className = this.getClass().getName();

    /** 
     * If true, then consecutive plain characters are returned
     * as a single token.  This defaults to true.
     */
    private boolean chunkPlainText = true;

    /**
     * Default constructor.
     */
    public SendKeyTokenizer() {
        // A null string gives length 0, so hasMoreTokens is false and nextToken returns null
        // straight away.
        this.setSendKeyString(null);
    }

    /**
     * Creates a tokenizer with the wanted string.
     *
     * @param aString The string to tokenize
     */
    public SendKeyTokenizer(String aString) {

        this.setSendKeyString(aString);
    }

    /**
     * Creates a tokenizer with the wanted string.
     *
     * @param aString The string to tokenize
     * @param chunk If true, we "chunk" up plain strings
     * by grouping as many as we can together.
     */
    public SendKeyTokenizer(String aString, boolean chunk) {

        this.setSendKeyString(aString);
        this.chunkPlainText = chunk;
    }

    /**
     * Sets the string the tokenizer is to work on.
     *
     * @param aString The string to tokenize
     */
    public void setSendKeyString(String aString) {
        if (aString != null) {
            this.stringLength = aString.length();

        } else {
            this.stringLength = 0;
        }

        this.sendString = aString;

        // Setting a new string always starts from its beginning, so any position in the previous
        // string is lost.
        this.stringIndex = 0;
    }

    /**
     * Returns the remainder of the current working string.
     * So, if we are part way through parsing a string and this
     * returns the remainder of the unparsed string.
     *
     * @return The part of the string that has not been tokenized
     * yet.  If the tokenizer has finished, "" is returned.
     */

    public String remainder() {
        String result = "";

        if (stringIndex < stringLength) {
            result = sendString.substring(stringIndex);
        }

        return result;

    }

    /**
     * Determines if there are more tokens to process.
     *
     * @return true if there are more tokens to process, false otherwise.
     */
    public boolean hasMoreTokens() {
        return stringLength > stringIndex;
    }

    /**
     * If true, then the plain text returned will be a series
     * of consecutive strings (that is, we have chunked it). 
	 * If false, each plain text token will be a single character
     *
     * @return whether or not consecutive strings will be chunked
     */
    public boolean isChunkPlainText() {
        return this.chunkPlainText;
    }

    /**
     * If true, then the plain text returned will be a series
     * of consecutive strings (that is, we have chunked it). 
	 * If false, each plain text token will be a single character
     *
     * @param chunkPlainText whether or not consecutive strings will be chunked
     */
    public void setChunkPlainText(boolean chunkPlainText) {
        this.chunkPlainText = chunkPlainText;
    }

    /**
     * Returns the next token from this string.  A tag such as [enter] is
     * returned whole; "[[" and "]]" are returned as a literal "[" or "]".
     * Plain text is returned as one block if chunking is on, otherwise
     * one character at a time.
     *
     * @return the next token.  A null is returned
     * if no more tokens exist.  "" is never returned.
     * @throws ECLErr if the tag syntax is incorrect.
     */
    public String nextToken() throws ECLErr {
        StringBuilder result;
        char startChar;

        boolean foundEnd;

        if (stringIndex >= stringLength) {
            // At end of string
            return null;
        }

        // Get the starting character

        startChar = sendString.charAt(stringIndex);



        if (startChar == '[') {

            stringIndex++;

            // See if the next char is there
            if (stringIndex >= stringLength) {
                // A "[" at the very end of the string has nothing after it to complete a tag, so
                // it is a syntax error. The suffixes ":1" to ":4" on the class name mark which
                // check failed.
                throw new ECLErr(
                        className + ":1",
                        "ECL0012", 1);
                        
            }

            if (sendString.charAt(stringIndex) == '[') {
                // "[[" is a literal "["
                stringIndex++;
                // For example, "[[" returns "[" and uses up both characters.
                return Character.toString(startChar);
            }

            // A tag.  Get all characters up to and including the ]

            StringBuilder tokenBuf = new StringBuilder();

            tokenBuf.append(startChar);

            foundEnd = false;

            // The tag runs to the first "]". For example, "[enter]x" returns "[enter]" and leaves
            // the index on "x". A "[" inside a tag is kept as part of the tag.
            while (stringIndex < stringLength) {
                char currentChar = sendString.charAt(stringIndex);

                if (currentChar == ']') {

                    // We found an end sequence.  

                    tokenBuf.append(currentChar);
                    stringIndex++;
                    foundEnd = true;

                    break;

                }
                tokenBuf.append(currentChar);
                stringIndex++;
            }

            if (!foundEnd) {
                // The tag syntax is wrong
                throw new ECLErr(
                        className + ":2",
                        "ECL0012", 1);
            }

            String currentToken = tokenBuf.toString();

            // A single digit tag such as [1] is reduced to the digit

            if (currentToken.length() == 3 &&
                    currentToken.charAt(0) == '[' &&
                    currentToken.charAt(2) == ']') {

                // For example, "[5]" returns "5". Other three-character tags such as "[a]" are
                // returned as they are.
                char keyChar = currentToken.charAt(1);

                if (keyChar >= '0' && keyChar <= '9') {
                    return String.valueOf(keyChar);
                }
            }

            return currentToken;

        } else if (startChar == ']') {
            // A ] must be doubled to be a literal ]

            stringIndex++;

            // Is there another character?

            if (stringIndex >= stringLength) {
                // A "]" may appear alone only as "]]". A single "]", whether at the end or
                // followed by anything else, throws an error.
                throw new ECLErr(
                        className + ":3",
                        "ECL0012", 1);
            }

            if (sendString.charAt(stringIndex) == ']') {
                stringIndex++;
                return Character.toString(startChar);
            }

            // Otherwise, all is wrong...
            throw new ECLErr(
                    className + ":4",
                    "ECL0012", 1);

        }

        // If we are not chunking, return a single character
        if (!this.chunkPlainText) {
            // Without chunking, the string "ab" gives two tokens, "a" and "b".
            stringIndex++;
            return String.valueOf(startChar);
        }

        // Get as many plain characters as we can, up to the next [ or ]

        result = new StringBuilder();

        // The loop always takes at least startChar, because it is neither "[" nor "]", so "" is
        // never returned. For example, "ab[enter]" returns "ab" and stops on the "[".
        while (stringIndex < stringLength) {
            char currentChar = sendString.charAt(stringIndex);

            if (currentChar == '[' || currentChar == ']') {
                break;
            }

            // Append the character
            result.append(currentChar);

            stringIndex++;

        }

        return result.toString();
    }

    /**
     * Returns the next single character as plain text.
     * This does not look for [, ], [[ and the like.
     *
     * @return the next character as a string.
     * @throws ECLErr if no more characters exist
     * @see nextToken
     */
    public String nextTokenNoAid() throws ECLErr {
        // This reads a bracket as an ordinary character. For example, on "[enter]" it returns "["
        // and moves on by one.
        if (stringIndex >= stringLength) {
            // At end of string
            throw new ECLErr(
                    className + ":1",
                    "ECL0012", 1);
                    
        }

        char currentChar = sendString.charAt(stringIndex);

        stringIndex++;

        return Character.toString(currentChar);
    }
}
