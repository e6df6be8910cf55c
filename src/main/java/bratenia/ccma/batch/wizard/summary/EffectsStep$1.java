package bratenia.ccma.batch.wizard.summary;

import bratenia.ccma.ui.widgets.Describable.ListItemCell;
import bratenia.ccma.processor.EffectType;

import javafx.scene.image.ImageView;

class EffectsStep$1 extends ListItemCell<EffectType> {
    final EffectsStep owner;
    /**
     * One image view per cell, reused for each item. It keeps its aspect ratio and a fixed icon
     * height.
     */
    private final ImageView iconView = new ImageView() {
            {
                setPreserveRatio(true);
                setFitHeight(EffectIcons.ICON_HEIGHT);
            }
        };

    EffectsStep$1(final EffectsStep owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    protected void updateCell(EffectType item, boolean empty) {
        super.updateCell(item, empty);
        // Empty or null cells clear the graphic, so a reused cell never keeps an earlier item's
        // icon.
        if (item != null && (! empty)) {
            iconView.setImage(item.getIcon());
            setGraphic(iconView);
        } else {
            setGraphic(null);
        }
    }
    
    @Override
    protected void updateItem(EffectType item, boolean empty) {
        // Both update paths go through updateCell so the icon logic lives in one place.
        updateCell(item, empty); 
    }
       
}
