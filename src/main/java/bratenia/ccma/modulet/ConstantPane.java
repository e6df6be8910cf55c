package bratenia.ccma.modulet;

import bratenia.ccma.markup.UiScale;

/**
 * A modulet tab whose settings are edited in fields (constants, angles, ranges) rather than on a
 * chosen item; the OK button applies the values the fields hold.
 *
 * @param <T> the type of the modulet
 */
public abstract class ConstantPane<T> extends BroadeningView<T> {

    /** The gap between a field and its label. */
    protected final double spacing = UiScale.scale(0.5);

    protected ConstantPane(Modulet modulet) {
        super(modulet);
    }
}
