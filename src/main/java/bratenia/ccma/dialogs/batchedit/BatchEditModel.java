package bratenia.ccma.dialogs.batchedit;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.core.model.fit.ChannelMap;

import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

/**
 * The batch edit wizard's settings with the compounds the edit applies to: those of a library
 * set, the installed reference compounds of a frequency, or those profiled in each file (or in a
 * chosen profiled .cnx file, whose fit settings an auto-fit may take over).
 */
public final class BatchEditModel extends BatchState {

    /** The keys of the state under the names the compound source page uses. */
    public static final class Topic {
        public static final Key EDIT_OPERATION = Key.EDIT_OPERATION;
        public static final Key COMPOUND_SRC = Key.COMPOUND_SRC;

        private Topic() {
        }
    }

    /** The compounds profiled in each edited file. */
    public static final CompoundSet ALL_PROFILED = new ProfiledSource(UUID.fromString("5d0c6c1e-2f7a-4e0b-9a43-1b8f0e7d2a61"), "all-profiled");

    /** The compounds profiled in a .cnx file still to be chosen and read. */
    public static final CompoundSet FROM_PROFILED = new ProfiledSource(UUID.fromString("8a2e4f90-6b1d-4c3e-b5a7-0d9c2e41f6b8"), "from-profiled");

    private CompoundSet source = ALL_PROFILED;

    public BatchEditModel(Operation operation) {
        super(operation);
    }

    /** @return the source of the compounds profiled in the .cnx file with that metaprofile */
    public static CompoundSet sourceFromCnx(UUID metaprofileId) {
        return new ProfiledSource(metaprofileId, "profiled-" + metaprofileId);
    }

    public synchronized CompoundSet getSource() {
        return source;
    }

    public void setSource(CompoundSet source) {
        synchronized (this) {
            this.source = source == null ? ALL_PROFILED : source;
        }
        fireChange(Key.COMPOUND_SRC);
    }

    /** @return whether the source is no library set but the compounds profiled in files */
    public boolean isCompoundSetSource() {
        return getSource() instanceof ProfiledSource;
    }

    /** @return whether only compounds that are already profiled are edited */
    public boolean isProfiledOnly() {
        return getSource() instanceof ProfiledSource && getSource() != ALL_PROFILED;
    }

    /** @param fitSettings the profiled file whose fit settings an auto-fit takes, or null */
    public void setChannelMap(ChannelMap fitSettings) {
        setFitSettings(fitSettings);
    }

    public void setCompounds(Set<Compound> compounds) {
        setTargetCompounds(compounds);
    }

    /** @return the .cnx files the edit applies to */
    public Set<Path> getTargetIds() {
        return getCnxFiles();
    }

    /** Compounds named by the files themselves rather than by a library set. */
    private static final class ProfiledSource extends CompoundSet {
        ProfiledSource(UUID uuid, String name) {
            super(uuid, name, false);
        }

        @Override
        public boolean includes(Compound compound) {
            return false;
        }
    }

    /** The reference compounds of a frequency whose pack is not installed yet. */
    public static final class RefCompoundSource extends CompoundSet {
        private final int frequency;

        public RefCompoundSource(Integer frequency) {
            super(UUID.nameUUIDFromBytes(("refcomps-to-install:" + frequency).getBytes(StandardCharsets.UTF_8)),
                "refcomps-" + frequency, false);
            this.frequency = frequency;
        }

        public int getFrequency() {
            return frequency;
        }

        @Override
        public boolean includes(Compound compound) {
            return false;
        }
    }
}
