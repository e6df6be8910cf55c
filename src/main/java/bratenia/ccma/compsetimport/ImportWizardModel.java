package bratenia.ccma.compsetimport;

import bratenia.ccma.ui.step.BaseSettings;

import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * What the Add compounds wizard has gathered: the chosen sources and the compounds read from them,
 * or the reference packs chosen by frequency, and the name of a set to make of them. Each setter
 * tells the listeners of its Property.
 */
public class ImportWizardModel extends BaseSettings {

    public enum Property {
        SOURCE_FILES, CHOSEN_FILES, ADD_REF_COMPS, REF_ARE_SIMULATED, UNKNOWN_SEALED_PACK, PACK_PRINTS,
        REF_FREQS_MHZ, PACKFILE_NAMES, NUM_COMP_PACKS, NUM_LEGACY_SOURCES, NUM_LOOSE_XCPD, COMP_SET_NAME,
        REPLACE_REF_COMPS
    }

    private final Set<UUID> existingCompounds;
    private final Set<RefCompPack> refPacks;
    private Path[] sourceFiles = new Path[0];
    private Set compounds = new HashSet();
    private boolean addRefComps = false;
    private boolean refSimulated = false;
    private boolean unknownSealedPack = false;
    private Set<UUID> packPrints = Collections.emptySet();
    private Set<Integer> refFrequencies = Collections.emptySet();
    private Set<String> packFileNames = Collections.emptySet();
    private int numCompPacks;
    private int numLegacySources;
    private int numLooseXcpd;
    private String compSetName;
    private boolean replaceRefComps = false;

    /**
     * @param existingCompounds the fingerprints of the reference packs already in the library
     * @param refPacks the reference packs that can be installed
     */
    public ImportWizardModel(Set<UUID> existingCompounds, Set<RefCompPack> refPacks) {
        this.existingCompounds = ImmutableSet.copyOf(existingCompounds);
        this.refPacks = ImmutableSet.copyOf(refPacks);
    }

    public Set<UUID> getExistingCompounds() {
        return existingCompounds;
    }

    public Set<RefCompPack> getRefPacks() {
        return refPacks;
    }

    public synchronized Path[] getSourceFiles() {
        return sourceFiles.clone();
    }

    public void setSourceFiles(Path[] files) {
        synchronized (this) {
            sourceFiles = files == null ? new Path[0] : files.clone();
        }
        fireChange(Property.SOURCE_FILES);
    }

    /** @return the compounds read from the source files */
    public synchronized Set getCompounds() {
        return compounds;
    }

    public void setCompounds(Set compounds) {
        synchronized (this) {
            this.compounds = compounds == null ? new HashSet() : compounds;
        }
        fireChange(Property.CHOSEN_FILES);
    }

    public synchronized boolean isAddRefComps() {
        return addRefComps;
    }

    public void setAddRefComps(boolean addRefComps) {
        synchronized (this) {
            this.addRefComps = addRefComps;
        }
        fireChange(Property.ADD_REF_COMPS);
    }

    public synchronized boolean isRefSimulated() {
        return refSimulated;
    }

    public void setRefSimulated(boolean refSimulated) {
        synchronized (this) {
            this.refSimulated = refSimulated;
        }
        fireChange(Property.REF_ARE_SIMULATED);
    }

    public synchronized boolean isUnknownSealedPack() {
        return unknownSealedPack;
    }

    public void setUnknownSealedPack(boolean unknownSealedPack) {
        synchronized (this) {
            this.unknownSealedPack = unknownSealedPack;
        }
        fireChange(Property.UNKNOWN_SEALED_PACK);
    }

    /** @return the fingerprints (LegacyUuids.uuidForPackPath) of the chosen pack files */
    public synchronized Set<UUID> getPackPrints() {
        return packPrints;
    }

    public void setPackPrints(Set<UUID> prints) {
        synchronized (this) {
            packPrints = prints == null ? Collections.emptySet() : ImmutableSet.copyOf(prints);
        }
        fireChange(Property.PACK_PRINTS);
    }

    /** @return the fingerprints of the chosen packs that identify known reference sets */
    public synchronized Set<UUID> getSetUuids() {
        return packPrints;
    }

    public synchronized Set<Integer> getRefFrequencies() {
        return refFrequencies;
    }

    /** Tells the listeners only of a new value: the reference steps set it again from their listener. */
    public void setRefFrequencies(Set<Integer> frequencies) {
        final Set<Integer> old;
        synchronized (this) {
            old = refFrequencies;
            refFrequencies = frequencies == null ? Collections.emptySet() : ImmutableSet.copyOf(frequencies);
        }
        if (!old.equals(refFrequencies)) {
            fireChange(Property.REF_FREQS_MHZ);
        }
    }

    /** @return the reference packs of the chosen kind (simulated or not) and frequencies */
    public synchronized Set<RefCompPack> getRefCompounds() {
        final Set<RefCompPack> result = new HashSet<>();
        for (RefCompPack pack : refPacks) {
            if (pack.simulated == refSimulated && refFrequencies.contains(pack.frequency)) {
                result.add(pack);
            }
        }
        return result;
    }

    public synchronized Set<String> getPackFileNames() {
        return packFileNames;
    }

    public synchronized int getNumCompPacks() {
        return numCompPacks;
    }

    public synchronized int getNumLegacySources() {
        return numLegacySources;
    }

    public synchronized int getNumLooseXcpd() {
        return numLooseXcpd;
    }

    /** Records what a scan of the source files found. */
    public void setSourceSummary(Set<String> packNames, int compPacks, int legacySources, int looseXcpd) {
        synchronized (this) {
            packFileNames = ImmutableSet.copyOf(packNames);
            numCompPacks = compPacks;
            numLegacySources = legacySources;
            numLooseXcpd = looseXcpd;
        }
        fireChange(Property.PACKFILE_NAMES);
        fireChange(Property.NUM_COMP_PACKS);
        fireChange(Property.NUM_LEGACY_SOURCES);
        fireChange(Property.NUM_LOOSE_XCPD);
    }

    /** @return the name of the set to make of the imported compounds, null for none */
    public synchronized String getCompSetName() {
        return compSetName;
    }

    public void setCompSetName(String name) {
        synchronized (this) {
            compSetName = name;
        }
        fireChange(Property.COMP_SET_NAME);
    }

    public synchronized boolean isReplaceRefComps() {
        return replaceRefComps;
    }

    public void setReplaceRefComps(boolean replace) {
        synchronized (this) {
            replaceRefComps = replace;
        }
        fireChange(Property.REPLACE_REF_COMPS);
    }
}
