package bratenia.ccma.album.compound;

import bratenia.ccma.album.legacy.ClusterData;
import bratenia.ccma.core.units.Unit;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

/**
 * One time slice of a Sample's peak data. CompoundAlbumReader uses getTime as a level index, so
 * values are expected to be zero or more, and it reads peaks from getSortedEntries.
 */
public interface SpectrumSlice extends Iterable
{
    /**
     * Get the Profile to which this spectrumSlice is contained in.
     *
     * @return the parent Profile.
     */
    Profile getFile();

    /**
     * Get the Sample to which this spectrumSlice is contained in.
     *
     * @return the parent Sample.
     */
    Sample getSnapshot();

    /**
     * Get the time slice for this SpectrumSlice.
     *
     * @return the time slice.
     */
    int getTime();

    /**
     * Get the number of entries in this slice.
     *
     * @return the number of entries.
     */
    int getCount();

    /**
     * Get the entry value at the lower boundary of the slice.
     *
     * @return the position of the boundary.
     */
    double getMinimum();

    /**
     * Get the entry value at the upper boundary of the slice.
     *
     * @return the position of the boundary.
     */
    double getMaximum();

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
    int size2();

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

    ClusterData getAlbumReader();


    /** @return the cluster id; same as {@link #getTime()} */
    default int getClusterID() {
        return getTime();
    }

    /** @return the cluster's peaks; same as {@link #getSortedEntries()} */
    default SortedSet getKnownPeaks() {
        return getSortedEntries();
    }
}
