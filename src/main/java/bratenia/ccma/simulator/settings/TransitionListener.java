package bratenia.ccma.simulator.settings;

import bratenia.ccma.simulator.overlay.SpinsysListener;

/** A line cache listener told that the transitions (computed lines) of one or all spin systems changed. */
public interface TransitionListener extends SpinsysListener
{
    void transitionsChanged();

    void transitionsChanged(int spinsysId);

    @Override
    default void lineChanged(final int spinsysId) { transitionsChanged(spinsysId); }

    @Override
    default void onChange() { transitionsChanged(); }
}
