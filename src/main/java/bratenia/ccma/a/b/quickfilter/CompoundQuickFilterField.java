package bratenia.ccma.a.b.quickfilter;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.filter.QuickFilterField;
import bratenia.ccma.core.ui.widgets.handlers.KeyEventHandler;
import bratenia.utils.Platform2;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 *
 * A Quick Filter field for Compounds that takes the focus when its hot key is pressed anywhere in its scene.
 *
 */
public abstract class CompoundQuickFilterField extends QuickFilterField {
	/** Key filter that focuses this field when its hot key is pressed. */
	private KeyEventHandler focusKeyFilter;

    /** Normal constructor. */
    protected CompoundQuickFilterField() {
        super();
        String key = CommonMessages.compoundQuickFilterFieldText$;
        int count = Platform2.getProcessorCount();
        // The prompt text is pluralized by the count from Platform2.getProcessorCount().
        String qfHint = CommonMessages.printf(CommonMessages.pluralize(key, count != 1));
        setPromptText(qfHint);

		installHandlers();
    }


	@Override
	public void dispose() {
		// The key filter is detached from the scene root before the superclass runs.
		removeHandlers();
		super.dispose();
	}

	private void installHandlers() {
		focusKeyFilter = eventArg -> {
			KeyEvent event = (KeyEvent) eventArg;
			// A field that already has focus lets the hot key pass through unconsumed.
			if (!isFocused()) {
				String key = CommonMessages.compoundQuickFilterFocusHotKey$;
				KeyCombination keyCombo = KeyCombination.valueOf(key);
				if (keyCombo.match(event)) {
					requestFocus();
					// Consuming the event keeps the hot key from reaching other nodes once it has
					// moved focus.
					event.consume();
				}
			}
		};
		sceneProperty().addListener(new ChangeListener<Scene>() {
			@Override
			public void changed(ObservableValue<? extends Scene> value, Scene oldScene, Scene newScene) {
				// Waits until the field has a scene with a root, since the filter is installed on
				// that root.
				if (newScene != null && newScene.getRoot() != null) {
					// The filter sits on the scene root, so the hot key works anywhere within the scene.
					CompoundQuickFilterField.this.getScene().getRoot().addEventFilter(KeyEvent.KEY_PRESSED, focusKeyFilter);
					// The listener removes itself so the filter is installed only once.
					sceneProperty().removeListener(this);
				}
			}
		});
	}

	private void removeHandlers() {
		// With no scene the filter was never installed, so there is nothing to remove.
		if (getScene() != null) {
			getScene().getRoot().removeEventFilter(KeyEvent.KEY_PRESSED, focusKeyFilter);
		}
	}

}
