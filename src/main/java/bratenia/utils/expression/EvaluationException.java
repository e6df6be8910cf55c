package bratenia.utils.expression;

/** An expression that cannot be given a value: an unknown variable, or a value not allowed. */
public class EvaluationException extends ExpressionException
{
    private static final long serialVersionUID = 1L;

    public EvaluationException(final String message)
    {
        super(message);
    }
}
