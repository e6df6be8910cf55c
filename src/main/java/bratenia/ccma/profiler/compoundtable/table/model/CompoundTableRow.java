/*
 * Holds one JavaFX property per value the compound table shows for a compound, so cells and other
 * code can bind to them or listen for their changes. The Compound itself is handed to the base
 * row, and every property starts at its own default.
 */
package bratenia.ccma.profiler.compoundtable.table.model;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.ui.table.model.base.BaseTableModel;
import bratenia.ccma.core.units.ConcentrationResult;

import com.google.common.collect.ImmutableSet;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

/**
 * The values the Profiler's compound table shows for one compound.
 */
public final class CompoundTableRow extends BaseTableModel.Row {
    /**
     * Concentration and maximum concentration are plain doubles, both starting at 0 until a value
     * is set.
     */
    private final DoubleProperty concentration = new SimpleDoubleProperty();
    private final DoubleProperty maximumConc = new SimpleDoubleProperty();
    /**
     * Null until a color is set.
     */
    private final ObjectProperty<Color> color = new SimpleObjectProperty<>();
    /**
     * Both flags start false.
     */
    private final BooleanProperty starred = new SimpleBooleanProperty();
    private final BooleanProperty pinned = new SimpleBooleanProperty();
    /**
     * Holds null until a result is set.
     */
    private final ObjectProperty<ConcentrationResult> area = new SimpleObjectProperty<>();
    /**
     * Starts as an empty set rather than null, so readers see no cluster names before any autofit
     * has placed them.
     */
    private final ObjectProperty<ImmutableSet<String>> autofit = new SimpleObjectProperty<>(ImmutableSet.of());
    /**
     * Typed as Object, so any kind of value can be stored; it starts as null.
     */
    private final ObjectProperty<Object> matched = new SimpleObjectProperty<>();
    /**
     * Starts at 0, meaning no moved clusters.
     */
    private final IntegerProperty transformed = new SimpleIntegerProperty();

    public CompoundTableRow(Compound compound) {
        super(compound);
    }

    public DoubleProperty concentrationProperty() {
        return concentration;
    }

    public DoubleProperty maximumConcProperty() {
        return maximumConc;
    }

    public ObjectProperty<Color> colorProperty() {
        return color;
    }

    public BooleanProperty starredProperty() {
        return starred;
    }

    public BooleanProperty pinnedProperty() {
        return pinned;
    }

    public ObjectProperty<ConcentrationResult> areaProperty() {
        return area;
    }

    /** The names of the compound's clusters that autofit placed. */
    public ObjectProperty<ImmutableSet<String>> autofitProperty() {
        return autofit;
    }

    /** How well the compound's clusters match peaks of the spectrum. */
    public ObjectProperty<Object> matchedProperty() {
        return matched;
    }

    /** The number of the compound's clusters that were moved from their reference positions. */
    public IntegerProperty transformedProperty() {
        return transformed;
    }
}
