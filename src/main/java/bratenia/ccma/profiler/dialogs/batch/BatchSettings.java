package bratenia.ccma.profiler.dialogs.batch;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.ui.step.BaseSettings;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

import javafx.scene.paint.Color;

/**
 * What the batch edit and batch autofit wizards collect: the CNX files, the edit, and the compounds
 * it applies to.
 */
public class BatchSettings extends BaseSettings {

    /** The edit applied to every file. */
    public enum Mode {
        AUTO_FIT, STAR, PIN, COLOR, SCALE_CONC, CLEAR
    }

    /** What a clear removes. */
    public enum Component {
        STAR, PIN, COLOR, FIT
    }

    /** Keys of the changes listeners can register for. */
    public enum Key {
        PATHS, MODE, COMPOUNDS, COLOR, SCALE, CLEAR_OPTIONS
    }

    private Set<Path> paths = ImmutableSet.of();
    private Mode mode = Mode.STAR;
    private Set<Compound> targetCompounds = ImmutableSet.of();
    private boolean allCompounds = true;
    private boolean unchangedOnly = false;
    private ChannelMap fitSettings = null;
    private Color color = Color.BLACK;
    private double scale = 1.0;
    private Set<Component> clearOptions = EnumSet.allOf(Component.class);

    public BatchSettings(Mode mode) {
        this.mode = mode;
    }

    /** The CNX files to edit, in the order chosen. */
    public Set<Path> getPaths() {
        return paths;
    }

    public void setPaths(Set<Path> paths) {
        this.paths = ImmutableSet.copyOf(paths);
        fireChange(Key.PATHS);
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        fireChange(Key.MODE);
    }

    /** Whether the edit applies to every compound of each file rather than to the target compounds. */
    public boolean isAllCompounds() {
        return allCompounds;
    }

    public Set<Compound> getTargetCompounds() {
        return targetCompounds;
    }

    /** Applies the edit to the given compounds; an empty set applies it to all compounds. */
    public void setTargetCompounds(Set<Compound> compounds) {
        targetCompounds = ImmutableSet.copyOf(compounds);
        allCompounds = compounds.isEmpty();
        fireChange(Key.COMPOUNDS);
    }

    /** For autofit: whether compounds already fitted or edited in a file are left alone. */
    public boolean unchangedOnly() {
        return unchangedOnly;
    }

    public void setUnchangedOnly(boolean unchangedOnly) {
        this.unchangedOnly = unchangedOnly;
    }

    /** For autofit: a profile whose cluster transforms the fits start from, or null. */
    public ChannelMap getFitSettings() {
        return fitSettings;
    }

    public void setFitSettings(ChannelMap fitSettings) {
        this.fitSettings = fitSettings;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
        fireChange(Key.COLOR);
    }

    /** The factor concentrations are multiplied by. */
    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
        fireChange(Key.SCALE);
    }

    public Set<Component> getClearOptions() {
        return clearOptions;
    }

    public void setClearOptions(Set<Component> options) {
        clearOptions = options.isEmpty() ? EnumSet.noneOf(Component.class) : EnumSet.copyOf(options);
        fireChange(Key.CLEAR_OPTIONS);
    }

    @Override
    public String getSummary() {
        return "   Operation:              " + mode + "\n"
                + "   Files:                  " + paths.size() + "\n"
                + "   Compounds:              " + (allCompounds ? "all" : Integer.toString(targetCompounds.size()))
                + (mode == Mode.CLEAR ? "\n   Clear:                  " + Sets.newTreeSet(clearOptions) : "")
                + (mode == Mode.SCALE_CONC ? "\n   Scale:                  " + scale : "");
    }
}
