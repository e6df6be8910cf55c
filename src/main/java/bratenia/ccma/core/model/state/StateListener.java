package bratenia.ccma.core.model.state;

/**
 * Told when a watched state changes; the argument names what changed (a property, an event or a
 * flag constant of the notifying model), or is null when everything may have changed.
 */
@FunctionalInterface
public interface StateListener
{
    void stateChanged(Object what);
}
