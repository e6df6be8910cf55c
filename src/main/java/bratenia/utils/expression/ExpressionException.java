package bratenia.utils.expression;

/** An expression that cannot be read or evaluated. */
public class ExpressionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ExpressionException(final String message)
    {
        super(message);
    }

    public ExpressionException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
