package haus.nightmare.lib3270j.converters;

/**
 * Thrown when a converter is asked for a code page that neither the registry nor the Java
 * runtime knows.
 */
public class HODUnsupportedCodepageException extends Exception
{
    /**
     * The class is serializable through Exception; the id stays fixed while the class adds no
     * fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message names the code page that was asked for
     */
    public HODUnsupportedCodepageException(String message)
    {
        super(message);
    }
}
