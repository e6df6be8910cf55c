/*
 * Wraps one correction for the effect list, or no correction at all. With no correction the item
 * is a placeholder, whose description and icon are fixed rather than taken from the effect type.
 */
package bratenia.ccma.histpane;

import bratenia.ccma.common.IconLoader;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.processor.EffectType;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.ui.widgets.Describable;

import javafx.scene.image.Image;

/**
 * Represents a single item in the effect list view.
 */
final class EffectListItem implements Describable {
	/**
	 * Used only as the icon of placeholder items.
	 */
	private static final Image ICON = IconLoader.load("/graphics/icons/processor/24x24/preprocessing.png");

	private final Correction effect;

	EffectListItem(Correction effect) {
		this.effect = effect;
	}

	/**
	 * @see bratenia.ccma.ui.widgets.Describable#description()
	 */
	@Override
	public String description() {
		if(isPlaceholder()) {
			return ProcessorMessages.histPanePreProcEffectText$;
		}
		return EffectType.forEffect(effect).getDisplayName();
	}

	Image getIcon() {
		if(isPlaceholder()) {
			return ICON;
		}
		return EffectType.forEffect(effect).getIcon();
	}

	/**
	 * A null effect is the only thing that marks an item as a placeholder.
	 */
	boolean isPlaceholder() {
		return effect == null;
	}

	Correction getEffect() {
		return effect;
	}
}
