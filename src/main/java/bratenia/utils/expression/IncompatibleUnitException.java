package bratenia.utils.expression;

/** A value in a unit that cannot be converted to the unit asked for. */
public class IncompatibleUnitException extends IllegalArgumentException
{
    private static final long serialVersionUID = 1L;

    public IncompatibleUnitException(final String message)
    {
        super(message);
    }
}
