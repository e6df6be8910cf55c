package bratenia.ccma.modulet;

/**
 * A modulet tab whose settings are edited in fields (constants, angles, ranges) rather than on a
 * chosen item; the OK button applies the values the fields hold.
 *
 * @param <T> the type of the modulet
 */
public abstract class ConstantPane<T> extends BroadeningView<T> {

    protected ConstantPane(Modulet modulet) {
        super(modulet);
    }
}
