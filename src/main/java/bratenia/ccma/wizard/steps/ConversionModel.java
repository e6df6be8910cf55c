/*
 * Holds the batch conversion wizard's choices, with every read and write made under the object's
 * lock. Each setter first normalizes its input: a null file array becomes empty, the map is copied
 * into an unmodifiable HashMap, and a null format becomes UNKNOWN. It then calls update, which
 * compares the old and new values and notifies listeners of that setter's one ModelProperty only
 * when they differ. Notification happens after the lock is released. Several extra getters and one
 * extra setter only delegate to the main ones.
 */
package bratenia.ccma.wizard.steps;

import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.conversion.view.ConversionOptionsView;
import bratenia.ccma.ui.step.BaseSettings;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * What the batch conversion wizard collects: the chosen files, the convertible spectra found in
 * them by format, the format and settings to convert with, and where the CNX files go.
 */
public final class ConversionModel extends BaseSettings {

    /** The changes listeners can register for. */
    public enum ModelProperty {
        /**
         * Each setter notifies exactly one of these, the one named after its field;
         * setOutputDirectory goes through setOutputDir and so notifies OUTPUT_DIR.
         */
        CHOSEN_FILES, SOURCE_SPECTRA_MAP, FILETYPE, SETTINGS, OPTIONS_VIEW, OUTPUT_DIR, OUTPUT_NEXT_TO_SRC,
        MAX_FILENAME_FOUND, OVERWRITE_STATE
    }

    /** Whether converting would overwrite existing files, next to the sources or in the output folder. */
    public static final class OutputState {
        private final boolean nextToSourceOverwrite;
        private final boolean collectOverwrite;

        public OutputState(boolean nextToSourceOverwrite, boolean collectOverwrite) {
            this.nextToSourceOverwrite = nextToSourceOverwrite;
            this.collectOverwrite = collectOverwrite;
        }

        public boolean isNextToSourceOverwrite() {
            return nextToSourceOverwrite;
        }

        public boolean isCollectOverwrite() {
            return collectOverwrite;
        }

        @Override
        public boolean equals(Object o) {
            // Two states are equal when both flags match, whatever else the object is.
            return o instanceof OutputState && ((OutputState) o).nextToSourceOverwrite == nextToSourceOverwrite
                && ((OutputState) o).collectOverwrite == collectOverwrite;
        }

        @Override
        public int hashCode() {
            // Each of the four flag combinations gets its own code, 0 to 3; for example,
            // next-to-source true and collect false gives 2.
            return (nextToSourceOverwrite ? 2 : 0) + (collectOverwrite ? 1 : 0);
        }
    }

    /**
     * Never null, because setChosenFiles stores an empty array for null.
     */
    private Path[] chosenFiles = new Path[0];
    /**
     * Always unmodifiable after the first set, so getSourceSpectraMap can hand out the stored map
     * itself.
     */
    private Map sourceSpectraMap = Collections.emptyMap();
    /**
     * Never null; setFileType stores UNKNOWN for null, which describe relies on when it calls
     * getDisplayName.
     */
    private ConversionFormat fileType = ConversionFormat.UNKNOWN;
    private ConversionSettings settings;
    private ConversionOptionsView optionsView;
    private Path outputDir;
    /**
     * True by default, so output goes next to the sources until the user picks otherwise.
     */
    private boolean outputNextToSource = true;
    private boolean maxFilenameFound;
    /**
     * Null means no overwrite check result is known.
     */
    private OutputState overwriteState;

    /** Reads the old value and assigns the new one under the lock, then notifies the property if they differ. */
    private void update(ModelProperty property, Supplier<Object> old, Object value, Runnable assign) {
        boolean changed;
        synchronized (this) {
            // deepEquals compares arrays by content, so setting a new array with the same paths
            // sends no notification. The assignment still runs even when the values are equal.
            changed = !Objects.deepEquals(old.get(), value);
            assign.run();
        }
        // The notification is sent outside the synchronized block, so listeners run without the
        // model's lock held.
        if (changed) {
            notifyChanged(property);
        }
    }

    public synchronized Path[] getChosenFiles() {
        // A copy, so callers cannot change the stored files.
        return chosenFiles.clone();
    }

    public void setChosenFiles(Path[] files) {
        // Copied, so later changes to the caller's array do not reach the model unnoticed.
        final Path[] value = files == null ? new Path[0] : files.clone();
        update(ModelProperty.CHOSEN_FILES, () -> chosenFiles, value, () -> chosenFiles = value);
    }

    /** @return the convertible files found, as lists of paths by {@link ConversionFormat} */
    public synchronized Map getSourceSpectraMap() {
        return sourceSpectraMap;
    }

    public Map getSourceFiles() {
        return getSourceSpectraMap();
    }

    public void setSourceSpectraMap(Map map) {
        // For example, null stores an empty unmodifiable map, and setting a map with equal entries
        // again notifies no one.
        final Map value = Collections.unmodifiableMap(map == null ? new HashMap() : new HashMap(map));
        update(ModelProperty.SOURCE_SPECTRA_MAP, () -> sourceSpectraMap, value, () -> sourceSpectraMap = value);
    }

    public synchronized ConversionFormat getFileType() {
        return fileType;
    }

    public ConversionFormat getFormat() {
        return getFileType();
    }

    public void setFileType(ConversionFormat type) {
        final ConversionFormat value = type == null ? ConversionFormat.UNKNOWN : type;
        update(ModelProperty.FILETYPE, () -> fileType, value, () -> fileType = value);
    }

    public synchronized ConversionSettings getSettings() {
        return settings;
    }

    public void setSettings(ConversionSettings value) {
        update(ModelProperty.SETTINGS, () -> settings, value, () -> settings = value);
    }

    public synchronized ConversionOptionsView getOptionsView() {
        return optionsView;
    }

    public void setOptionsView(ConversionOptionsView value) {
        update(ModelProperty.OPTIONS_VIEW, () -> optionsView, value, () -> optionsView = value);
    }

    public synchronized Path getOutputDir() {
        return outputDir;
    }

    public Path getOutputDirectory() {
        return getOutputDir();
    }

    public void setOutputDir(Path value) {
        update(ModelProperty.OUTPUT_DIR, () -> outputDir, value, () -> outputDir = value);
    }

    public void setOutputDirectory(Path value) {
        setOutputDir(value);
    }

    public synchronized boolean isOutputNextToSource() {
        return outputNextToSource;
    }

    public boolean isSameDirectory() {
        return isOutputNextToSource();
    }

    public void setOutputNextToSource(boolean value) {
        // The booleans are boxed, so deepEquals compares their values; setting the same value
        // twice notifies once.
        update(ModelProperty.OUTPUT_NEXT_TO_SRC, () -> outputNextToSource, value, () -> outputNextToSource = value);
    }

    public synchronized boolean isMaxFilenameFound() {
        return maxFilenameFound;
    }

    public void setMaxFilenameFound(boolean value) {
        update(ModelProperty.MAX_FILENAME_FOUND, () -> maxFilenameFound, value, () -> maxFilenameFound = value);
    }

    /** @return the result of the last overwrite check, or null when it must be run again */
    public synchronized OutputState getOverwriteState() {
        return overwriteState;
    }

    public void setOverwriteState(OutputState value) {
        update(ModelProperty.OVERWRITE_STATE, () -> overwriteState, value, () -> overwriteState = value);
    }

    @Override
    public String describe() {
        int count = 0;
        // Each value is cast to List; a map holding other value types would fail here with
        // ClassCastException.
        for (Object files : getSourceSpectraMap().values()) {
            count += ((List) files).size();
        }
        // Each getter takes the lock on its own, so the lines can mix values from concurrent
        // changes.
        return "   Format:           " + getFileType().getDisplayName()
            + "\n   Files:            " + count
            + "\n   Settings:         " + getSettings()
            + "\n   Output:           " + (isOutputNextToSource() ? "next to source" : String.valueOf(getOutputDir()));
    }
}
