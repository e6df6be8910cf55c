package bratenia.ccma.core.model.fit;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.core.model.profile.CompoundAnnotations;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.Level;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * The results of profiling one spectrum (its metaprofile): for each library compound, its
 * concentration, fit style, annotations and the positions (transforms) of its clusters. Compounds
 * are keyed by {@link CompoundId}, so a {@link Compound}, a library key and a {@link CompoundId}
 * of the same version name the same entry. Not thread-safe; used on the FX thread. Each change of
 * a value is told to the listeners given by {@link #setListeners} (a document's lines, while the map
 * is its metaprofile), as is a compound joining or leaving the map; in a batch with the batch flag
 * set, and with one modelChanged at its end.
 */
public class ChannelMap
{
    private static final class Entry
    {
        Concentration concentration = Concentration.EMPTY;
        AnalysisMethod fitStyle;
        CompoundAnnotations annotations = CompoundAnnotations.EMPTY;
        final Map<Cluster, bratenia.ccma.core.values.Cluster> clusters = new TreeMap<>();

        Entry copy()
        {
            final Entry e = new Entry();
            e.concentration = concentration;
            e.fitStyle = fitStyle;
            e.annotations = annotations;
            e.clusters.putAll(clusters);
            return e;
        }
    }

    private final UUID metaprofileId;
    private final Map<Compound, Entry> entries = new LinkedHashMap<>();
    private final Set<String> batchOwners = new HashSet<>();
    private final Set<Object> trackedUuids = new HashSet<>();
    private Supplier<? extends Collection<? extends ChangeListener2>> listeners = Collections::emptyList;

    public ChannelMap()
    {
        metaprofileId = UUID.randomUUID();
    }

    /** A copy of the map, with the same metaprofile id; later changes to either don't reach the other. */
    public ChannelMap(final ChannelMap source)
    {
        metaprofileId = source.metaprofileId;
        source.entries.forEach((k, e) -> entries.put(k, e.copy()));
        trackedUuids.addAll(source.trackedUuids);
    }

    /** @return the id of the metaprofile this map holds, kept by copies */
    public UUID getMetaprofileId()
    {
        return metaprofileId;
    }

    /** Tells the listeners given (null: none) of later changes; a copy tells none. */
    public void setListeners(final Supplier<? extends Collection<? extends ChangeListener2>> listeners)
    {
        this.listeners = listeners == null ? Collections::emptyList : listeners;
    }

    private void fire(final Consumer<ChangeListener2> event)
    {
        listeners.get().forEach(event);
    }

    private Entry find(final CompoundId key)
    {
        return key == null ? null : entries.get(Compound.of(key));
    }

    private Entry entry(final CompoundId key)
    {
        final Compound c = Compound.of(key);
        if (!entries.containsKey(c))
        {
            entries.put(c, new Entry());
            membersChanged(c);
        }
        return entries.get(c);
    }

    /** Tells the listeners that the compound joined or left the map. */
    private void membersChanged(final Compound c)
    {
        final boolean batch = inBatch();
        fire(l -> { l.compoundChanged(c, true, batch); l.compoundsChanged(Collections.singleton(c.getUuid()), batch); });
    }

    // ---- compounds -----------------------------------------------------------------------------

    public int size() { return entries.size(); }

    public int getCompoundCount() { return entries.size(); }

    public boolean contains(final CompoundId key) { return find(key) != null; }

    public boolean containsCompound(final CompoundId key) { return contains(key); }

    /** @return the compounds, in the order they were added: a live view that follows later changes */
    public Set<Compound> getCompounds()
    {
        return Collections.unmodifiableSet(entries.keySet());
    }

    public Set<CompoundId> getCompoundIds()
    {
        final Set<CompoundId> ids = new LinkedHashSet<>();
        ids.addAll(entries.keySet());
        return ids;
    }

    public void removeCompound(final CompoundId key)
    {
        if (entries.remove(Compound.of(key)) != null)
            membersChanged(Compound.of(key));
    }

    /** Clears what a fit found for the compound: its concentration and cluster positions. */
    public void clear(final CompoundId key)
    {
        final Entry e = find(key);
        if (e != null)
        {
            setConcentration(key, Concentration.EMPTY);
            new TreeMap<>(e.clusters).keySet().forEach(c -> putCluster(c, null));
        }
    }

    /** @return the newest version of the compound with the UUID, if the map holds a version other than the given one */
    public Compound getUpdatedCompound(final UUID uuid)
    {
        Compound newest = null;
        int versions = 0;
        for (final Compound c : entries.keySet())
            if (c.getUuid().equals(uuid))
            {
                versions++;
                if (newest == null || c.compareVersion(newest) > 0)
                    newest = c;
            }
        return versions > 1 ? newest : null;
    }

    /** Keeps only the newest version of each compound, moving nothing else. */
    public void refresh()
    {
        final Set<Compound> older = new HashSet<>();
        for (final Compound c : entries.keySet())
        {
            final Compound newest = getUpdatedCompound(c.getUuid());
            if (newest != null && newest != c)
                older.add(c);
        }
        older.forEach(this::removeCompound);
    }

    /** Remembers the UUIDs of the compounds a batch edit works on. */
    public void setTrackedUuids(final java.util.Collection<?> uuids)
    {
        trackedUuids.clear();
        trackedUuids.addAll(uuids);
    }

    private boolean inBatch()
    {
        return !batchOwners.isEmpty();
    }

    /** Marks (or unmarks) the map as being changed in a batch by the given owner. */
    public void setBatchMode(final String owner, final boolean on)
    {
        final boolean wasBatch = inBatch();
        if (on)
            batchOwners.add(owner);
        else
            batchOwners.remove(owner);
        if (wasBatch && !inBatch())
            fire(l -> { l.modelChanged(false); l.onStateChanged(false); });
    }

    // ---- concentrations ------------------------------------------------------------------------

    /** @return the concentration, EMPTY if the compound has none */
    public Concentration getConcentration(final CompoundId key)
    {
        final Entry e = find(key);
        return e == null ? Concentration.EMPTY : e.concentration;
    }

    public void setConcentration(final CompoundId key, final Concentration concentration)
    {
        final Concentration old = getConcentration(key);
        final Concentration now = concentration == null ? Concentration.EMPTY : concentration;
        entry(key).concentration = now;
        final Compound c = Compound.of(key);
        final boolean batch = inBatch();
        if (!now.equals(old))
            fire(l -> { l.concentrationChanged(c, old, now, batch); l.concentrationChanged((CompoundId) c, old, now, batch);
                l.onEntryChanged(c, old, now, batch); });
    }

    public void putConcentration(final CompoundId key, final Concentration concentration)
    {
        setConcentration(key, concentration);
    }

    /** @return the compounds that have a concentration, with it */
    public Map<Compound, Concentration> getConcentrations()
    {
        final Map<Compound, Concentration> map = new LinkedHashMap<>();
        entries.forEach((k, e) -> {
            if (!e.concentration.isEmpty())
                map.put(k, e.concentration);
        });
        return map;
    }

    public int getConcentrationCount()
    {
        return getConcentrations().size();
    }

    public void forEachConcentration(final BiConsumer<? super Compound, ? super Concentration> action)
    {
        getConcentrations().forEach(action);
    }

    public void forEach(final BiConsumer<? super CompoundId, ? super Concentration> action)
    {
        getConcentrations().forEach(action);
    }

    /** @return true if a fit found the concentration or a cluster position */
    public boolean isFitted(final CompoundId key)
    {
        final Entry e = find(key);
        return e != null && (e.concentration.isFitted() || hasFittedCluster(key));
    }

    public boolean hasFittedCluster(final CompoundId key)
    {
        final Entry e = find(key);
        return e != null && e.clusters.values().stream().anyMatch(c -> c != null && c.isFitted());
    }

    /** @return true if the concentration or a cluster position was set by hand */
    public boolean isEdited(final CompoundId key)
    {
        final Entry e = find(key);
        return e != null && ((!e.concentration.isEmpty() && !e.concentration.isAutomatic())
            || e.clusters.values().stream().anyMatch(c -> c != null && !c.isFitted() && !c.isUnmoved()));
    }

    // ---- fit style -----------------------------------------------------------------------------

    /** @return the fit style chosen for the compound in this profile, or null for the library's */
    public AnalysisMethod getFitStyle(final CompoundId key)
    {
        final Entry e = find(key);
        return e == null ? null : e.fitStyle;
    }

    public AnalysisMethod getAnalysisMethod(final CompoundId key) { return getFitStyle(key); }

    public AnalysisMethod getMethod(final CompoundId key) { return getFitStyle(key); }

    public void setFitStyle(final CompoundId key, final AnalysisMethod method)
    {
        entry(key).fitStyle = method;
    }

    // ---- annotations ---------------------------------------------------------------------------

    /** @return the compound's annotations, EMPTY if it has none */
    public CompoundAnnotations getAnnotations(final CompoundId key)
    {
        final Entry e = find(key);
        return e == null ? CompoundAnnotations.EMPTY : e.annotations;
    }

    public CompoundAnnotations getEntry(final CompoundId key) { return getAnnotations(key); }

    public CompoundAnnotations get(final CompoundId key) { return getAnnotations(key); }

    public CompoundAnnotations getStatus(final CompoundId key) { return getAnnotations(key); }

    public CompoundAnnotations getCompoundEntry(final CompoundId key) { return getAnnotations(key); }

    public void setAnnotations(final CompoundId key, final CompoundAnnotations annotations)
    {
        final CompoundAnnotations old = getAnnotations(key);
        final CompoundAnnotations now = annotations == null ? CompoundAnnotations.EMPTY : annotations;
        entry(key).annotations = now;
        final Compound c = Compound.of(key);
        final boolean batch = inBatch();
        if (!now.equals(old))
            fire(l -> { l.annotationsChanged(c, old, now, batch); l.onEntryChanged(c, old, now, batch); });
    }

    /** @return true unless the compound is left out of the profile */
    public boolean isIncluded(final CompoundId key)
    {
        return getAnnotations(key).isEnabled();
    }

    /** @return every compound with its annotations */
    public Map<Compound, CompoundAnnotations> asMap()
    {
        final Map<Compound, CompoundAnnotations> map = new LinkedHashMap<>();
        entries.forEach((k, e) -> map.put(k, e.annotations));
        return map;
    }

    public Map<Compound, CompoundAnnotations> getMap() { return asMap(); }

    public Stream<CompoundAnnotations> values()
    {
        return asMap().values().stream();
    }

    public void forEachEntry(final BiConsumer<? super Compound, ? super CompoundAnnotations> action)
    {
        asMap().forEach(action);
    }

    // ---- clusters ------------------------------------------------------------------------------

    /** @return the cluster positions of the compound, by cluster */
    public Map<Cluster, bratenia.ccma.core.values.Cluster> getClusters(final CompoundId key)
    {
        final Entry e = find(key);
        return e == null ? Collections.emptyMap() : Collections.unmodifiableMap(new TreeMap<>(e.clusters));
    }

    public Map<Cluster, bratenia.ccma.core.values.Cluster> getTransforms(final CompoundId key) { return getClusters(key); }

    /** @return the cluster's position, UNFIT if it has none */
    public bratenia.ccma.core.values.Cluster getClusterEntry(final Cluster cluster)
    {
        final Entry e = find(cluster.getCompound());
        final bratenia.ccma.core.values.Cluster c = e == null ? null : e.clusters.get(cluster);
        return c == null ? bratenia.ccma.core.values.Cluster.UNFIT : c;
    }

    public bratenia.ccma.core.values.Cluster getClusterShift(final Cluster cluster) { return getClusterEntry(cluster); }

    /** @return the level (offset, ppm) the cluster's peaks are moved by; ZERO if it is not moved */
    public Level getLevel(final Cluster cluster)
    {
        final bratenia.ccma.core.values.Cluster c = getClusterEntry(cluster);
        return c.isUnmoved() ? Level.ZERO : Level.of(c.getValue());
    }

    /** @return the cluster's position, or null if it has none */
    public bratenia.ccma.core.values.Cluster getCluster(final Cluster cluster)
    {
        final Entry e = find(cluster.getCompound());
        return e == null ? null : e.clusters.get(cluster);
    }

    public void setCluster(final Cluster cluster, final bratenia.ccma.core.values.Cluster value)
    {
        putCluster(cluster, value);
    }

    public void putCluster(final Cluster cluster, final bratenia.ccma.core.values.Cluster value)
    {
        final bratenia.ccma.core.values.Cluster old = getClusterEntry(cluster);
        if (value == null)
            entry(cluster.getCompound()).clusters.remove(cluster);
        else
            entry(cluster.getCompound()).clusters.put(cluster, value);
        final bratenia.ccma.core.values.Cluster now = getClusterEntry(cluster);
        final boolean batch = inBatch();
        if (!now.equals(old))
            fire(l -> l.clusterChanged(cluster, old, now, batch));
    }

    @Override
    public String toString()
    {
        return "ChannelMap[" + entries.size() + " compounds]";
    }
}
