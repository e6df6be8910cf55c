package bratenia.ccma.core.model.events;

import bratenia.ccma.core.model.state.StateListener;

/** Told when a property of a model changes; the argument is the property. */
@FunctionalInterface
public interface PropertyListener extends StateListener
{
}
