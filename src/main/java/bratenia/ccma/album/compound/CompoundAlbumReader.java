/*
 * Reads a compound album stored as a multi-stream file and turns its snapshots into Compound
 * objects or short summaries. The static entry points extractSnapshot and listSnapshotSummaries
 * both go through loadSeries, which opens a reader, passes it to LegacyAlbumReader.readAlbum,
 * closes it in a finally block and parses the returned clusters into a Profile. The instance
 * methods copy named streams (format version, profile, template and numbered snapshots) into
 * caller-supplied buffers through readStream. Any stream not named by one of the three fixed names
 * is treated as an integer snapshot index. The stream-reading methods assert that they are not
 * running on the graphics thread.
 */
package bratenia.ccma.album.compound;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.app.streamfile.MultiStreamFile;
import bratenia.ccma.album.legacy.LegacyAlbumReader;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.units.ConcUnit;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.events.FxThreads;
import bratenia.utils.expr.Expression;
import bratenia.utils.log.Log;
import bratenia.utils.range.Range;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;

public final class CompoundAlbumReader
{
    // ////////////////////////////////
    // Fields
    // ////////////////////////////////

    public static final Double DEFAULT_RATIO = 1.2000000476837158;

    /**
     * Backing multi-stream file with one stream per album part. The constructor asserts it is
     * non-null, and it is released through close().
     */
    private final MultiStreamFile albumFile;

    // ////////////////////////////////
    // Constructors & Initialization
    // ////////////////////////////////

    private CompoundAlbumReader(final MultiStreamFile albumFile)
    {
        assert (albumFile != null);

        this.albumFile = albumFile;
    }

    /**
     * Returns null instead of throwing when MultiStreamFile.open yields null, so callers must
     * check the result. Only a null path throws.
     */
    private static final CompoundAlbumReader open(final Path p)
    {
        if (p == null)
            throw new IllegalArgumentException("received null argument");

        CompoundAlbumReader result = null;

        MultiStreamFile msf = MultiStreamFile.open(p);

        if (msf != null) {
            result = new CompoundAlbumReader(msf);
        } else {
            Log.log("Could not create CompoundAlbumFile for " + p);
        }

        return result;
    }

    /**
     * Logs an IOException and returns false instead of propagating it. Because of this, the
     * finally block in loadSeries cannot replace an exception thrown by readAlbum.
     */
    private boolean close()
    {
        boolean ok = true;

        try {
            albumFile.close();
        } catch (final IOException io) {
            ok = false;
            Log.logWithCause("Could not close albumFile", io);
        }

        return ok;
    }

    /**
     * Appends the stream's characters to buf one at a time, keeping whatever buf already held. It
     * returns false for a missing stream, a null reader, or a read or close failure, so buf may
     * hold a partial copy when the result is false. The reader is closed in finally even after a
     * read failure, and a failed close makes the result false even if every character was read.
     */
    private boolean readStream(StringBuffer buf, String streamName)
    {
        boolean ok = true;

        if (!albumFile.hasStream(streamName)) {
            ok = false;
            Log.log("Can't write to non-existent stream: " + streamName);
        } else {
            Reader r = albumFile.getReader(streamName);
            if (r == null)
                ok = false;
            else {
                try {
                    int c = r.read();
                    while (c != -1) {
                        buf.append((char) c);
                        c = r.read();
                    }
                } catch (final IOException io) {
                    ok = false;
                    Log.logWithCause("Can't read from MSF", io);
                } finally {
                    try {
                        r.close();
                    } catch (final IOException io) {
                        ok = false;
                        Log.logWithCause("Couldn't close stream", io);
                    }
                }
            }
        }

        return ok;
    }

    public boolean hasFormatVersion()
    {
        return (albumFile.hasStream("albumFormatVersion"));
    }

    /**
     * Returns false and logs a warning without touching buf when the stream is absent. Otherwise
     * it returns readStream's result.
     */
    public boolean getFormatVersion(StringBuffer buf)
    {
        assert (!FxThreads.isGraphicsThread()) : "This method should not be called in the Graphics Thread!";

        if (buf == null)
            throw new IllegalArgumentException("Null param received");

        boolean ok = false;
        if (albumFile.hasStream("albumFormatVersion"))
            ok = readStream(buf, "albumFormatVersion");
        else
            Log.log("Warning: you can't get album format version when none has been added to the file.");
        return ok;
    }

    public boolean hasProfile()
    {
        return (albumFile.hasStream("albumProfile"));
    }

    public boolean getProfile(StringBuffer buf)
    {
        assert (!FxThreads.isGraphicsThread()) : "This method should not be called in the Graphics Thread!";

        if (buf == null)
            throw new IllegalArgumentException("Null param received");

        boolean ok = false;
        if (albumFile.hasStream("albumProfile"))
            ok = readStream(buf, "albumProfile");
        else
            Log.log("Warning: you can't get album profile when none has been added to the file.");
        return ok;
    }

    public boolean hasTemplate()
    {
        return (albumFile.hasStream("albumTemplate"));
    }

    /**
     * Same contract as getProfile, except that a missing template gives false without logging a
     * warning.
     */
    public boolean getTemplate(StringBuffer buf)
    {
        assert (!FxThreads.isGraphicsThread()) : "This method should not be called in the Graphics Thread!";

        if (buf == null)
            throw new IllegalArgumentException("Null param received");

        boolean ok = false;
        if (albumFile.hasStream("albumTemplate"))
            ok = readStream(buf, "albumTemplate");
        return ok;
    }

    /**
     * Collects every stream name except the three fixed ones as an integer, in ascending order.
     * For example, streams "albumProfile", "3", "1" and "x" give {1, 3} and one logged warning for
     * "x".
     */
    public SortedSet getSnapshotIndices()
    {
        final SortedSet<Integer> result = Sets.newTreeSet();

        for (String item : (Set<String>) albumFile.getStreamNames()) {
            if ("albumProfile".equals(item))
                continue;
            if ("albumFormatVersion".equals(item))
                continue;
            if ("albumTemplate".equals(item))
                continue;
            boolean ok = true;
            try {
                Integer i = Integer.valueOf(item);
                result.add(i);
            } catch (final NumberFormatException nfe) {
                ok = false;
            }
            if (!ok) {
                Log.log("Warning: CompoundAlbumFile had bad token: " + item);
            }
        }

        return result;
    }

    public boolean getSnapshotData(final int index, final StringBuffer buf)
    {
        assert (!FxThreads.isGraphicsThread()) : "This method should not be called in the Graphics Thread!";

        if (index < 0 || buf == null)
            throw new IllegalArgumentException("Bad params received");

        boolean ok = false;
        // The stream name is the decimal form of the index, so 7 looks up stream "7", matching how
        // getSnapshotIndices parses names.
        final String str = "" + index;

        if (albumFile.hasStream(str))
            ok = readStream(buf, str);
        else {
            Log.log("Warning: you can't get pH data for a pH that isn't in the CompoundAlbumFile");
        }

        return ok;
    }

    /**
     * Returns null when the profile cannot be loaded, when it has no element set, or when no
     * snapshot matches. ratio must be positive and sets the default spectral axis on the profile
     * before its elements are read.
     */
    public static final Compound extractSnapshot(final Path p, final int index,
            Double ratio)
    {
        if (p == null)
            throw new IllegalArgumentException();
        if (ratio == null || ratio <= 0.0)
            throw new IllegalArgumentException();

        Compound result = null;

        final Profile profile = loadSeries(p);
        if (profile == null)
            return null;

        final SpectralAxis spe = SpectralAxis.createDefault(ratio.doubleValue());
        profile.setFrequency(spe);

        final SortedSet<PHSnapShot> data = profile.getElements();
        if (data == null)
            return null;

        Sample snapshot = null;
        // The index only matters when there are two or more snapshots, and then the last one whose
        // id equals index is used. A single snapshot is returned whatever index is passed, and
        // with none the profile's template is used instead.
        if (data.size() > 1) {
            for (final PHSnapShot pss : data) {
                if (pss.getSnapShotId() == index)
                    snapshot = pss;
            }
        } else if (data.size() == 1)
            snapshot = data.first();
        else
            snapshot = profile.getTemplate();

        if (snapshot == null)
            Log.log("Could not find snapshot with ID " + index);
        else if (snapshot != null) {
            result = new Compound();

            result.setName(profile.getName());
            // Each extraction gets a fresh random UUID and a zero timestamp, so two extractions of
            // the same snapshot produce compounds with different ids.
            result.setId(UUID.randomUUID());
            result.setTimestamp(0L);

            result.setSpecFrequency(profile.getSpecFrequency());

            result.setComment(profile.getInfo().getComment());

            result.setCcid(profile.getCcid());

            populateResult(result, snapshot);
        }

        return result;
    }

    /**
     * Returns a flat list that alternates snapshot id and description. For example, snapshots 1
     * and 4 give [1, desc1, 4, desc4]. It returns null when the profile cannot be loaded.
     */
    public static final List listSnapshotSummaries(final Path p)
    {
        if (p == null)
            throw new IllegalArgumentException();

        final List result = Lists.newArrayList();

        final Profile profile = loadSeries(p);
        if (profile == null)
            return null;

        final SortedSet<PHSnapShot> data = profile.getElements();
        if (data.size() >= 1) {
            for (final PHSnapShot snap : data) {
                result.add(snap.getSnapShotId());
                result.add(describeSnapshot(snap));
            }
        }

        return result;
    }

    // ////////////////////////////////
    // Internal Methods
    // ////////////////////////////////

    private static final Profile loadSeries(final Path p)
    {
        assert (!FxThreads.isGraphicsThread()) : "This method should not be called in the Graphics Thread!";

        // Stays null when the file cannot be opened or readAlbum returns null clusters. Otherwise
        // it holds the Profile parsed from the clusters.
        Profile result = null;

        if (p == null)
            throw new IllegalArgumentException();

        final CompoundAlbumReader compoundAlbumReader = CompoundAlbumReader.open(p);
        if (compoundAlbumReader != null) {
            final List clusters;
            try {
                clusters = LegacyAlbumReader.readAlbum(compoundAlbumReader);
            } finally {
                // Runs even if readAlbum throws, so the file is released on every path once it has
                // been opened.
                compoundAlbumReader.close();
            }
            if (clusters != null)
                result = Profile.parse(clusters);
        }

        return result;
    }

    private static final void populateResult(final Compound res,
            final Sample snap)
    {
        if (res == null || snap == null)
            throw new IllegalArgumentException();

        // A snapshot holds a single pH value, so the range collapses to one point. For example, pH
        // 7.4 gives Range(7.4, 7.4).
        final double size = snap.getPhData().getValue();
        res.setPhRange(new Range(size, size));
        res.setConcentration(Expression.valueOf(snap.getConcentration()));

        for (final SpectrumSlice slice : (Iterable<SpectrumSlice>) snap) {
            // Levels are added until slice.getClusterID() is a valid level index. Id 3 on an empty
            // compound creates levels 0 to 3, and some of these may stay empty.
            while (res.getClusterCount() <= slice.getClusterID())
                res.addCluster();

            for (final PeakSnapShot peak : (SortedSet<PeakSnapShot>) slice.getSortedEntries()) {
                // Positions are converted to PPM, while height and width are taken as the peak
                // stores them. Each peak goes into the level given by its slice's cluster id.
                final double position = peak.getValue(Unit.PPM);
                final double height = peak.getHeight();
                final double width = peak.getWidth();

                res.addPeak(slice.getClusterID(), Expression.valueOf(height), Expression.valueOf(position),
                        Expression.valueOf(width));
            }
        }

        // remove empty levels, highest index first
        final List<Integer> emptyLevels = Lists.newLinkedList();
        for (int iLevel = 0; iLevel < res.getClusterCount(); ++iLevel) {
            if (((ClusteredCompound) res).getPeakCount(iLevel) == 0)
                emptyLevels.add(iLevel);
        }

        // Indices are removed highest first, so each recorded index still names its intended level
        // even if removal shifts later levels down. For example, with empty levels {0, 2}, level 2
        // is removed before level 0.
        Collections.sort(emptyLevels, Collections.reverseOrder());
        for (Integer i : emptyLevels)
            res.removeCluster(i);
    }

    private static final String describeSnapshot(final PHSnapShot snap)
    {
        if (snap == null)
            throw new IllegalArgumentException();

        // In debug mode the debug text is appended to the base format, and the concentration is
        // supplied in the application number format with the mmol/L symbol. Otherwise only the pH
        // fills the base text.
        final String v1 = CommonMessages.ccaSnapshotDescText$;
        final String v2 = CommonMessages.ccaSnapshotDescDebugText$;
        final NumberFormat nf = AppDefaults.getNumberFormat();
        String result;

        if (AppResources.isDebugMode())
            result = CommonMessages.printf(v1 + v2,
                    snap.getPhData().getPh(),
                    nf.format(snap.getConcentration()),
                    ConcUnit.MMOL_PER_LITRE.getSymbol());
        else
            result = CommonMessages.printf(v1, snap.getPhData().getPh());

        return result;
    }

}
