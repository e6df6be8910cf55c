package bratenia.ccma.batch.wizard.summary;

import bratenia.ccma.markup.UiScale;

/**
 * Size of the effect icons shown in the batch processing lists.
 */
final class EffectIcons {

    /** Height of an effect icon in a list cell, one text line high. */
    static final double ICON_HEIGHT = UiScale.scale(1.2);

    private EffectIcons() {
    }
}
