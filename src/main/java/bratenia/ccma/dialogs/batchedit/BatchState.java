package bratenia.ccma.dialogs.batchedit;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.profiler.dialogs.batch.BatchSettings;

import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.util.Set;

import javafx.scene.paint.Color;

/**
 * The batch edit wizard's settings as its file and operation pages see them: the chosen paths,
 * the .cnx files found among them, the edit and its amount or colour. Each setter tells the
 * listeners of its Key.
 */
public class BatchState extends BatchSettings {

    /** The parts of the state listeners can follow. */
    public enum Key {
        CHOSEN_FILES, CNX_FILES, EDIT_OPERATION, SCALE_AMOUNT, CUSTOM_COLOR, COMPOUND_SRC
    }

    /** The edit applied to every file. */
    public enum Operation {
        AUTO_FIT, STAR, PIN, COLOR, SCALE_CONC, CLEAR
    }

    private Path[] sourceFiles = new Path[0];

    public BatchState(Operation operation) {
        super(Mode.valueOf(operation.name()));
    }

    public void addStateListener(StateListener listener, Key... keys) {
        addListener(listener, (Object[]) keys);
    }

    public void removeStateListener(StateListener listener) {
        removeListener(listener);
    }

    /** @return the paths the user chose, files or folders */
    public synchronized Path[] getSourceFiles() {
        return sourceFiles.clone();
    }

    public void setSourceFiles(Path[] paths) {
        synchronized (this) {
            sourceFiles = paths == null ? new Path[0] : paths.clone();
        }
        fireChange(Key.CHOSEN_FILES);
    }

    /** @return the .cnx files found in the chosen paths, which the edit applies to */
    public Set<Path> getCnxFiles() {
        return getPaths();
    }

    public void setCnxFiles(Set<Path> files) {
        setPaths(files == null ? ImmutableSet.of() : ImmutableSet.copyOf(files));
        fireChange(Key.CNX_FILES);
    }

    public Operation getOperation() {
        return Operation.valueOf(getMode().name());
    }

    public void setOperation(Operation operation) {
        setMode(Mode.valueOf(operation.name()));
        fireChange(Key.EDIT_OPERATION);
    }

    public double getScaleAmount() {
        return getScale();
    }

    public void setScaleAmount(double amount) {
        setScale(amount);
        fireChange(Key.SCALE_AMOUNT);
    }

    public Color getCustomColor() {
        return getColor();
    }

    public void setCustomColor(Color color) {
        setColor(color);
        fireChange(Key.CUSTOM_COLOR);
    }
}
