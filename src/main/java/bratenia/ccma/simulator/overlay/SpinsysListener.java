package bratenia.ccma.simulator.overlay;

/**
 * Told by the LineCache when the computed lines of one spin system, or of all, are thrown away.
 * The other methods are the narrower names listeners use; each passes the notice on.
 */
public interface SpinsysListener
{
    default void linesChanged(final int spinsysId) { lineChanged(spinsysId); }

    default void allLinesChanged() { onChange(); }

    default void lineChanged(final int spinsysId) { onSpinChanged(spinsysId); }

    default void onSpinChanged(final int spinsysId) { spinSystemChanged(spinsysId); }

    default void onChange() { spinDefsChanged(); }

    /** Last of the chain for one spin system; nothing by default. */
    default void spinSystemChanged(final int spinsysId) { }

    /** Last of the chain for all spin systems; nothing by default. */
    default void spinDefsChanged() { }
}
