/*
 * Keeps a process-wide registry of metacompounds keyed by id. Built-in compounds are loaded once
 * by initialize, and user compounds are merged in later by reloadUserCompounds. Both sources are
 * read by loadFrom, either from a directory tree of XMC files or from an XOR-wrapped zip archive.
 * The results go to updateCompounds, which rebuilds the id maps under the class lock and notifies
 * ClusterListener subscribers of added, changed and removed compounds. initialize must succeed
 * before any lookup; getStructure and readStructure then fetch a compound's structure file as SVG
 * text or raw bytes.
 */
package bratenia.ccma.metacompound;

import bratenia.ccma.metacompound.io.MetaCompoundBinding;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.filechooser.FileType;
import bratenia.utils.events.EventBus;
import bratenia.utils.events.FxThreads;
import bratenia.utils.export.XorInputStream;
import bratenia.utils.files.FileFilter;
import bratenia.utils.files.FileUtils;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Sets;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class MetaCompoundRegistry
{
    /**
     * Built-in compounds, taken from the key set of the map loaded at startup; each update lays
     * the user compounds over these.
     */
    private static Set builtIn;
    /**
     * Id to compound, covering built-ins plus the current user additions; it stays null until
     * initialize, and the lookups check for that.
     */
    private static Map byId;
    /**
     * Id to the file or archive each compound was read from, used to resolve its structure file.
     */
    private static Map pathsById;
    /**
     * Built-in compound to its source path, kept so updateCompounds can restore the built-in paths
     * after clearing pathsById.
     */
    private static Map builtInPaths = new HashMap();
    private static final EventBus listeners;
    static { listeners = new EventBus(); }
    private MetaCompoundRegistry() {}

    public static final boolean initialize()
    {
        // Only one initialization is allowed. clear empties the maps but keeps them allocated, so
        // a later call still fails this check.
        Preconditions.checkState(byId == null && pathsById == null, "MetaCompound has already been initialized!");
        FxThreads.checkFxThread(false);
        byId = new HashMap();
        pathsById = new HashMap();
        builtIn = new HashSet();
        // With a null token, loadFrom uses CancelToken.NONE. A null or empty result leaves byId
        // empty and builtIn an empty set, skips the watcher and returns false.
        Map result = loadFrom(ProfilePaths.metacompoundsDirectory(), null);
        boolean rs = (result != null && !result.isEmpty());
        if( rs )
        {
            builtIn = Collections.unmodifiableSet(result.keySet());
            builtInPaths = result;
            // The maps start empty, so this fills byId and pathsById with the built-ins and
            // reports all of them to listeners as added.
            updateCompounds(result);
            MetaCompoundWatcher.start();
        }
        return rs;
    }

    public static void refresh()
    {
        // Only restarts the watcher; the maps are not touched here.
        MetaCompoundWatcher.start();
    }

    public static synchronized void clear()
    {
        // The null checks allow clear to run before initialize; the watcher is stopped in either
        // case.
        if( byId != null ) byId.clear();
        if( pathsById != null ) pathsById.clear();
        MetaCompoundWatcher.stop();
    }
    /**
     * Load metacompounds from an archive file or a directory of metacompound files
     */
    private static final Map loadFrom(Path path, CancelToken parentCancelToken)
    {
        final CancelToken cancelToken = (parentCancelToken == null) ? CancelToken.NONE : parentCancelToken;
        boolean ok = true;
        final Map rs = new HashMap();
        // Directory mode: each XMC file returned by FileUtils.findFiles is parsed on its own. An
        // unreadable or invalid file is logged and skipped, and each compound maps to its own file
        // path.
        if( Files.isDirectory(path) )
        {
            try
            {
                final FileFilter xmcFileFilter = new FileFilter(FileType.XMC.getExtension());
                final SortedSet<Path> sourceFiles = FileUtils.findFiles(ImmutableSet.of(path), xmcFileFilter, 5, cancelToken, null);
                for( final Path entry : sourceFiles )
                {
                    if( cancelToken.isCancelled() ) break;
                    try(final InputStream input = Files.newInputStream(entry))
                    {
                        final Compound metaCompound = parse(input);
                        if( metaCompound != null )
                            rs.put(metaCompound, entry);
                        else
                            Log.log("WARNING: invalid metacompound: " + entry + "\n");
                    }
                    catch( IOException ex )
                    {
                        Log.log("WARNING: unable to read metacompound: " + entry + "\n");
                    }
                }
            }
            catch( Throwable ex )
            {
                // Any other failure, such as one in the file search, discards the whole result.
                Log.logWithCause("WARNING: error encountered reading metacompounds.", ex);
                ok = false;
            }
        }
        else if( Files.isRegularFile(path) ) // Archive of metacompound files
        {
            // Archive mode: the file is read through XorInputStream and then as a zip. Every
            // compound maps to the archive path, and every entry name is kept for the structure
            // check afterwards.
            InputStream fis = null;
            try
            {
                fis = Files.newInputStream(path);
                final XorInputStream xorInput = new XorInputStream(fis);
                final ZipInputStream zipInput = new ZipInputStream(xorInput);
                ZipEntry entry;
                final Set structureFiles = new HashSet();
                while( (entry = zipInput.getNextEntry()) != null && !cancelToken.isCancelled() )
                {
                    final String fileName = entry.getName();
                    // A directory entry throws here, and the catch below then fails the whole
                    // load.
                    Preconditions.checkState(!entry.isDirectory());
                    structureFiles.add(fileName);
                    // Only XMC entries are parsed; other entries, such as structure files, are
                    // only recorded by name.
                    if( FileUtils.hasExtension(fileName, FileType.XMC.getExtension()) )
                    {
                        final ByteArrayOutputStream output = new ByteArrayOutputStream();
                        // Each entry is copied to memory and parsed from its own stream, which
                        // leaves zipInput free to move to the next entry.
                        FileUtils.copyStream(zipInput, output, 2048);

                        final Compound mc = parse(new ByteArrayInputStream(output.toByteArray()));
                        if( mc == null )
                        {
                            Log.log("WARNING: invalid metacompound: " + fileName + "\n");
                            // Unlike directory mode, a single invalid compound aborts the archive
                            // and returns null.
                            ok = false;
                            break;
                        }
                        else rs.put(mc, path);
                    }
                }
                zipInput.close();
                // Check that all structures were included...
                if( !cancelToken.isCancelled() && path.equals(ProfilePaths.metacompoundsDirectory()) )
                {
                    // A structure counts as missing when its path is absolute or its relative name
                    // is not among the archive's entry names. For example, a compound naming
                    // "x.svg" passes only if an entry named "x.svg" was seen.
                    for( final Object cmp : rs.keySet() )
                    {
                        final Compound metaCompound = (Compound)cmp;
                        final Path filePath = Paths.get(metaCompound.getStructureFile());
                        final boolean missing = !(!filePath.isAbsolute() && structureFiles.contains(filePath.toString()));
                        if( missing )
                        {
                            Log.log("ERROR: Missing structure for metacompound: " + metaCompound.getId());
                            ok = false;
                            break;
                        }
                    }
                }
            }
            catch( Throwable ex )
            {
                Log.logWithCause("WARNING: error encountered reading from: " + path, ex);
                ok = false;
            }
            finally
            {
                // The stream is also closed here because an exception can skip the zipInput.close
                // call above.
                if( fis != null ) try { fis.close(); } catch( IOException e ) {}
            }
        }
        // Failure or cancellation in either mode yields null rather than a partial map. A path
        // that is neither a directory nor a regular file yields an empty map.
        if( !ok || cancelToken.isCancelled() ) return null;
        return rs;
    }    

    private static final Compound parse(final InputStream input)
    {
        Preconditions.checkNotNull(input);
        // loadFrom treats a null result from this parse as an invalid file.
        return (Compound) new MetaCompoundBinding().parse(input);
    }

    public static final synchronized Compound getById(final long id)
    {
        Preconditions.checkNotNull(byId, "MetaCompound has not been initialized!");
        // A missing id returns Compound.EMPTY instead of null, so callers always get a value.
        Compound rs = (Compound) byId.get(id);
        if( rs == null ) rs = Compound.EMPTY;
        return rs;
    }

    public static final synchronized Compound getByKey(final long key)
    {
        Preconditions.checkNotNull(byId, "MetaCompound has not been initialized!");
        Compound rs = Compound.EMPTY;
        // Searches only the built-in set, so a user compound with this id is not found; the byId
        // check serves only as an initialization guard.
        for( final Object v : builtIn )
        {
            final Compound c = (Compound) v;
            if( c.getId() == key)
            {
                rs = c;
                break;
            }
        }
        return rs;
    }

    public static final Object getStructure(final long id)
    {
        FxThreads.checkFxThread(false);
        // Ids must be positive.
        Preconditions.checkArgument(id > 0L);
        Compound compound = null;
        Path metaCompoundPath = null;
        // Both maps are read in one locked block so the compound and its path come from the same
        // update. The file reading afterwards runs without the lock.
        synchronized( MetaCompoundRegistry.class )
        {
            compound = (Compound) byId.get(id);
            metaCompoundPath = (Path) pathsById.get(id);
        }
        // An unknown id or a missing path gives the empty string.
        return (compound == null || metaCompoundPath == null) ? "" : readStructure(compound, metaCompoundPath);
    }

    /**
     * Returns the structure as a UTF-8 String for SVG files and as a byte array otherwise. It
     * returns the empty string when the compound is null, names no file, or its file cannot be
     * found or read.
     */
    public static final Object readStructure(final Compound c, final Path path)
    {
        Object rs = null;
        final String fileName = (c == null) ? "" : c.getStructureFile();
        if( !"".equals(fileName) )
        {
            final boolean isSvg = FileUtils.hasExtension(fileName, FileType.SVG.getExtension());
            InputStream input = null;
            try
            {
                // A null path or an XMC source file means the structure is a plain file. A
                // relative name is resolved against the source file's directory, e.g. "s.svg" for
                // "/lib/a.xmc" becomes "/lib/s.svg".
                if( path == null || FileType.XMC.matches(path) )
                {
                    Path filePath = Paths.get(fileName);
                    if( path != null && !filePath.isAbsolute() )
                    {
                        Preconditions.checkArgument(path != null);
                        filePath = (path.getParent()).resolve(filePath);
                    }
                    if( !Files.exists(filePath) )
                    {
                        Log.log("WARNING: error loading structure file because it doesn't exist: \n   " + filePath);
                    }
                    else
                    {
                        // Only an absolute path is opened, so a relative name with a null path
                        // reads nothing and ends as the empty string.
                        if( filePath.isAbsolute() ) input = new BufferedInputStream(Files.newInputStream(filePath));
                    }
                }
                else
                {
                    // Any other path is taken as an archive and scanned for an entry whose name
                    // equals the structure name exactly. The zip stream, positioned at that entry,
                    // becomes the input.
                    input = new BufferedInputStream(Files.newInputStream(path));
                    final XorInputStream xorInput = new XorInputStream(input);
                    final ZipInputStream zipInput = new ZipInputStream(xorInput);
                    ZipEntry entry;
                    while( (entry = zipInput.getNextEntry()) != null )
                    {
                        if( entry.getName().equals(fileName) )
                        {
                            input = zipInput;
                            break;
                        }
                    }
                    // When no entry matches, the archive is closed and nothing is read.
                    if( input != zipInput ) { zipInput.close(); input = null; }
                }
                if( input != null )
                {
                    final ByteArrayOutputStream output = new ByteArrayOutputStream();
                    FileUtils.copyStream(input, output, 2048);
                    input.close();
                    output.close();
                    rs = isSvg ? output.toString(StandardCharsets.UTF_8.name()) : output.toByteArray();
                }
            }
            catch( IOException ex )
            {
                rs = null;
                Log.logWithCause("WARNING: error encountered reading structure: ", ex);
            }
            finally
            {
                if( input != null ) try { input.close(); } catch( IOException e ) {}
            }
        }
        if( rs == null ) rs = "";
        return rs;
    }

    public static final synchronized SortedSet getAll()
    {
        // Returns an immutable sorted copy, so later updates don't change it; the sorting relies
        // on Compound's natural ordering.
        return ImmutableSortedSet.copyOf(byId.values());
    }

    static final void reloadUserCompounds(final CancelToken cancelToken)
    {
        FxThreads.checkFxThread(false);
        // The user location comes from the "platform.refcards.override.location" preference.
        final Path userCompoundsDir = Paths.get(Preferences.getString("platform.refcards.override.location"));
        Map additions = loadFrom(userCompoundsDir, cancelToken);
        // A failed or cancelled load is replaced by an empty map. The update then drops every user
        // compound and leaves only the built-ins.
        if( additions == null )
        {
            Log.log("WARNING: couldn't load user metacompounds from: " + userCompoundsDir);
            additions = new HashMap();
        }
        updateCompounds(additions);
    }

    public static final void addListener(final ClusterListener listener)
    {
        listeners.subscribe(listener);
    }

    public static final void removeListener(final ClusterListener listener)
    {
        listeners.unsubscribe(listener);
    }

    private static final void updateCompounds(final Map additions)
    {
        Preconditions.checkNotNull(additions);
        final Set oldIds;
        final Set oldValues;
        final Set newIds;
        final Set newValues;
        synchronized( MetaCompoundRegistry.class )
        {
            // Snapshots the old ids and compounds, then rebuilds both maps with built-ins first,
            // so a user compound with the same id replaces the built-in one.
            oldIds = new HashSet(byId.keySet());
            oldValues = new HashSet(byId.values());
            byId.clear();
            pathsById.clear();
            for( final Object v : builtIn ) 
            {
                final Compound c = (Compound) v;
                byId.put(c.getId(), c);
                pathsById.put(c.getId(), (Path) builtInPaths.get(c));
            }
            for( final Object ent : additions.keySet() )
            {
                final Compound c = (Compound) ent;
                byId.put(c.getId(), c);
                pathsById.put(c.getId(), (Path) additions.get(c));
            }
            newIds = new HashSet(byId.keySet());
            newValues = new HashSet(byId.values());
        }
        final Set added = new HashSet();
        final Set changed = new HashSet();
        final Set removed = new HashSet();

        // Example: old {A with id 1} and new {A' with id 1, B with id 2}, where A' differs from A,
        // gives added {B} and changed {A'}. Removed stays empty because id 1 is still registered.
        added.addAll(Sets.difference(newValues, oldValues));
        // Removed: old compounds whose id is no longer registered
        removed.addAll(Sets.filter(Sets.difference(oldValues, newValues), (final Object v) -> !newIds.contains(((Compound) v).getId())));
        // Changed: new compounds whose id was already registered
        changed.addAll(Sets.filter(added, (final Object v) -> oldIds.contains(((Compound) v).getId())));
        added.removeAll(changed);
        // Listeners are called outside the lock, and only when at least one set is non-empty.
        if( !added.isEmpty() || !changed.isEmpty() || !removed.isEmpty() )
            notifyChanged(added, changed, removed);
    }

    private static final void notifyChanged(final Set added, final Set changed, final Set removed)
    {
        // Each subscriber receives the three sets, with any null replaced by an empty set.
        listeners.forEach((final Object listener) -> {
            ((ClusterListener)listener).metaCompoundsChanged(
                    (added == null) ? Collections.emptySet() : added,
                            (changed == null) ? Collections.emptySet() : changed,
                                    (removed == null) ? Collections.emptySet() : removed);
        });
    }
}
