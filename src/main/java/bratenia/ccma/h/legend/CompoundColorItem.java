/*
 * Keeps a legend colour picker in step with one compound's colour in the overlay's channel map,
 * and turns the user's picks into colour tasks that the profiler runs. Setting the compound
 * property redraws the picker from the map. A pick goes through pickListener unless it came from
 * showColor, which raises the updating flag around its own setColor so that a display update is
 * not sent back as an edit. dispose removes the picker listener and detaches the item.
 */
package bratenia.ccma.h.legend;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.profiler.LineColorPicker;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.tasks.edit.metaprofile.ColorTask;

import com.google.common.collect.ImmutableSet;

import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.paint.Color;

/**
 * The colour button of a compound's legend line: it shows the compound's custom colour, and picking
 * another colour (or clearing it) changes the compound's colour in the profile, as an undoable edit.
 */
final class CompoundColorItem extends LineColorPicker {
    private final ProfilerApplication profiler;
    private final ObjectProperty<Compound> compound = new SimpleObjectProperty<>();
    private final ChangeListener<Color> pickListener;
    private boolean updating = false;

    CompoundColorItem(ProfilerApplication profiler, Compound compound) {
        super(profiler);
        this.profiler = profiler;
        // This listener is added before the first set, so the constructor's set already shows the
        // compound's colour, and pickListener does not exist yet to turn that into an edit.
        this.compound.addListener((obs, was, is) -> showColor());
        this.compound.set(compound);
        pickListener = (obs, was, is) -> {
            Compound current = this.compound.get();
            if (!updating && current != null) {
                profiler.execute(ColorTask.create(profiler, ImmutableSet.of(current), is));
            }
        };
        getPicker().colorProperty().addListener(pickListener);
    }

    /** The compound whose colour this item shows and sets. */
    ObjectProperty<Compound> compoundProperty() {
        return compound;
    }

    private void showColor() {
        ChannelMap map = profiler.getOverlayLines().getChannelMap();
        Compound current = compound.get();
        // With no channel map or no compound, the picker shows no colour (null).
        Color color = map == null || current == null ? null : map.getAnnotations(current).getColor();
        // The colour is written only when it differs, so an equal colour does not fire the
        // picker's property at all.
        if (!Objects.equals(color, getPicker().getColor())) {
            updating = true;
            getPicker().setColor(color);
            updating = false;
        }
    }

    void dispose() {
        getPicker().colorProperty().removeListener(pickListener);
        detach();
    }
}
