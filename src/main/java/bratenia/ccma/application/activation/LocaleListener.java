package bratenia.ccma.application.activation;

/** Told when what the product is called or shows for its licence changes (activation, evaluation). */
@FunctionalInterface
public interface LocaleListener {
    void localeChanged();
}
