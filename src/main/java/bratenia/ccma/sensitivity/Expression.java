package bratenia.ccma.sensitivity;

/**
 * How a value of a compound (such as a peak's position) depends on the pH.
 */
@FunctionalInterface
public interface Expression
{
    /** @return the value at the pH */
    double evaluate(double ph);
}
