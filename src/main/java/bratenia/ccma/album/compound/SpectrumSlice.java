package bratenia.ccma.album.compound;

import bratenia.ccma.album.legacy.ClusterData;
import bratenia.ccma.core.units.Unit;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

/**
 * One time slice of a Sample's peak data. CompoundAlbumReader uses getClusterID as a level index, so
 * values are expected to be zero or more, and it reads peaks from getSortedEntries.
 */
public interface SpectrumSlice extends Iterable
{
    /**
     * Get the Profile to which this spectrumSlice is contained in.
     *
     * @return the parent Profile.
     */
    Profile getProfile();

    /**
     * Get the Sample to which this spectrumSlice is contained in.
     *
     * @return the parent Sample.
     */
    Sample getSnapshot();

    /**
     * Get the cluster id for this SpectrumSlice.
     *
     * @return the cluster id.
     */
    int getClusterID();

    /**
     * Get the number of protons in this slice.
     *
     * @return the number of protons.
     */
    int getProtonNumber();

    /**
     * Get the height of the slice, relative to the reference (DSS) peak.
     *
     * @return the height.
     */
    double getHeight();

    /**
     * Get the width of the slice, relative to the reference (DSS) peak.
     *
     * @return the width.
     */
    double getWidth();

    /**
     * Normalize the elements in the slice.
     */
    void normalize();

    /**
     * Get a coupling, by its index.
     *
     * @return the coupling at the index passed.
     */
    Coupling getEntry(int index);

    /**
     * Get an iterator over the couplings that makeup this slice.
     *
     * @return an iterator over the entries.
     */
    Iterator entryIterator();

    /**
     * Add an entry to the slice.
     *
     * @param time     the time slice of the entry.
     * @param id       the element ID of the entry.
     * @param position the position of the entry.
     * @param unit     the value type of the entry.
     * @param coupling the coupling of the entry.
     */
    void addEntry(int time, int id, double position, Unit unit,
                  Coupling coupling);

    /**
     * Get the look-up table of this slice.
     *
     * @return the look-up table.
     */
    Map getLookup();

    /**
     * Returns the size of the slice.
     *
     * @return the size.
     */
    int size();

    /**
     * Returns an iterator over the entries in the slice.
     *
     * @return an iterator over the slice.
     */
    @Override
    Iterator iterator();

    /**
     * Entries in sorted order. CompoundAlbumReader casts them to PeakSnapShot and adds them as
     * level entries in this order.
     */
    SortedSet getSortedEntries();

    ClusterData getClusterData();


    /** @return the cluster's peaks; same as {@link #getSortedEntries()} */
    default SortedSet getKnownPeaks() {
        return getSortedEntries();
    }
}
