package bratenia.ccma.ui.step;

import bratenia.ccma.ui.widgets.StatusLabel;

/**
 * Listens to a {@link WizardPage}: its title, step title, validity, next state, completion and
 * status message. Each callback but the status one passes on by default to {@link #onChange()},
 * for listeners that only care that something changed (they override one of onChange, changed,
 * refresh or onStepChanged, which pass on in that order).
 */
public interface Refreshable {

    default void onTitleChanged() { onChange(); }

    default void onStepTitleChanged(String pageName) { onChange(); }

    default void onNextEnabledChanged(String pageName) { onChange(); }

    default void onValidChanged(String pageName) { onChange(); }

    default void onCompleteChanged() { onChange(); }

    /**
     * Not a catch-all change: a page that refreshes itself sets its status again, which would
     * refresh it again.
     */
    default void onStatusChanged(StatusLabel.StatusMessage oldValue, StatusLabel.StatusMessage newValue) { }

    default void onChange() { changed(); }

    default void changed() { refresh(); }

    default void refresh() { onStepChanged(); }

    /** The last of the catch-all callbacks; a listener that overrides none of them ignores changes. */
    default void onStepChanged() { }
}
