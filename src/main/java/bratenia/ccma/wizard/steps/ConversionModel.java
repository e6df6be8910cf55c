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

/**
 * What the batch conversion wizard collects: the chosen files, the convertible spectra found in
 * them by format, the format and settings to convert with, and where the CNX files go.
 */
public final class ConversionModel extends BaseSettings {

    /** The changes listeners can register for. */
    public enum ModelProperty {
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
            return o instanceof OutputState && ((OutputState) o).nextToSourceOverwrite == nextToSourceOverwrite
                && ((OutputState) o).collectOverwrite == collectOverwrite;
        }

        @Override
        public int hashCode() {
            return (nextToSourceOverwrite ? 2 : 0) + (collectOverwrite ? 1 : 0);
        }
    }

    private Path[] chosenFiles = new Path[0];
    private Map sourceSpectraMap = Collections.emptyMap();
    private ConversionFormat fileType = ConversionFormat.UNKNOWN;
    private ConversionSettings settings;
    private ConversionOptionsView optionsView;
    private Path outputDir;
    private boolean outputNextToSource = true;
    private boolean maxFilenameFound;
    private OutputState overwriteState;

    private void changed(boolean changed, ModelProperty property) {
        if (changed) {
            notifyChanged(property);
        }
    }

    public synchronized Path[] getChosenFiles() {
        return chosenFiles.clone();
    }

    public void setChosenFiles(Path[] files) {
        final Path[] value = files == null ? new Path[0] : files.clone();
        boolean changed;
        synchronized (this) {
            changed = !java.util.Arrays.equals(chosenFiles, value);
            chosenFiles = value;
        }
        changed(changed, ModelProperty.CHOSEN_FILES);
    }

    /** @return the convertible files found, as lists of paths by {@link ConversionFormat} */
    public synchronized Map getSourceSpectraMap() {
        return sourceSpectraMap;
    }

    public Map getSourceFiles() {
        return getSourceSpectraMap();
    }

    public void setSourceSpectraMap(Map map) {
        final Map value = Collections.unmodifiableMap(map == null ? new HashMap() : new HashMap(map));
        boolean changed;
        synchronized (this) {
            changed = !sourceSpectraMap.equals(value);
            sourceSpectraMap = value;
        }
        changed(changed, ModelProperty.SOURCE_SPECTRA_MAP);
    }

    public synchronized ConversionFormat getFileType() {
        return fileType;
    }

    public ConversionFormat getFormat() {
        return getFileType();
    }

    public void setFileType(ConversionFormat type) {
        final ConversionFormat value = type == null ? ConversionFormat.UNKNOWN : type;
        boolean changed;
        synchronized (this) {
            changed = fileType != value;
            fileType = value;
        }
        changed(changed, ModelProperty.FILETYPE);
    }

    public synchronized ConversionSettings getSettings() {
        return settings;
    }

    public void setSettings(ConversionSettings value) {
        boolean changed;
        synchronized (this) {
            changed = !Objects.equals(settings, value);
            settings = value;
        }
        changed(changed, ModelProperty.SETTINGS);
    }

    public synchronized ConversionOptionsView getOptionsView() {
        return optionsView;
    }

    public void setOptionsView(ConversionOptionsView value) {
        boolean changed;
        synchronized (this) {
            changed = optionsView != value;
            optionsView = value;
        }
        changed(changed, ModelProperty.OPTIONS_VIEW);
    }

    public synchronized Path getOutputDir() {
        return outputDir;
    }

    public Path getOutputDirectory() {
        return getOutputDir();
    }

    public void setOutputDir(Path value) {
        boolean changed;
        synchronized (this) {
            changed = !Objects.equals(outputDir, value);
            outputDir = value;
        }
        changed(changed, ModelProperty.OUTPUT_DIR);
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
        boolean changed;
        synchronized (this) {
            changed = outputNextToSource != value;
            outputNextToSource = value;
        }
        changed(changed, ModelProperty.OUTPUT_NEXT_TO_SRC);
    }

    public synchronized boolean isMaxFilenameFound() {
        return maxFilenameFound;
    }

    public void setMaxFilenameFound(boolean value) {
        boolean changed;
        synchronized (this) {
            changed = maxFilenameFound != value;
            maxFilenameFound = value;
        }
        changed(changed, ModelProperty.MAX_FILENAME_FOUND);
    }

    /** @return the result of the last overwrite check, or null when it must be run again */
    public synchronized OutputState getOverwriteState() {
        return overwriteState;
    }

    public void setOverwriteState(OutputState value) {
        boolean changed;
        synchronized (this) {
            changed = !Objects.equals(overwriteState, value);
            overwriteState = value;
        }
        changed(changed, ModelProperty.OVERWRITE_STATE);
    }

    @Override
    public String describe() {
        int count = 0;
        for (Object files : getSourceSpectraMap().values()) {
            count += ((List) files).size();
        }
        return "   Format:           " + getFileType().getDisplayName()
            + "\n   Files:            " + count
            + "\n   Settings:         " + getSettings()
            + "\n   Output:           " + (isOutputNextToSource() ? "next to source" : String.valueOf(getOutputDir()));
    }
}
