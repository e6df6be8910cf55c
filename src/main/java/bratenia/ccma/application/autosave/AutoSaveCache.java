package bratenia.ccma.application.autosave;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.ProfilePaths;
import bratenia.utils.ObjectUtils;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The AutoSaveCache stores auto-saved documents in the profile's
 * auto-save directory. An index file maps each cached file to the
 * module id and slot it belongs to, together with the original
 * document's path and read-only state.
 * 
 * All operations are queued and executed in order on a dedicated
 * worker thread. If an operation fails, the cache is marked as
 * corrupt and further operations are refused.
 */
public final class AutoSaveCache {
	private static final Map<CacheKey, CacheEntry> EMPTY_INDEX  = Collections.emptyMap();
	private static final Path               INDEX_FILE   = Paths.get("cache.index");
	
	/** The index into the cache which maps the CacheKeys to
	 *  the cache entries referencing the cached files. */
	private static Map<CacheKey, CacheEntry> index;
	
	/** A pending list of operations on the cache. */
	private static final Queue<CacheTask>   pendingTasks = Lists.newLinkedList();
	private static boolean                  workerRunning = false;
	private static boolean                  closed = false;
	
	/**
	 * Initializes the cache.
	 */
	public static void initialize() {
		schedule(new CacheTask() {
			@Override
			protected Object execute() {
				// Initialization is itself a queued task, so tasks queued earlier that use the
				// index see it as null and fail their checkNotNull.
				Preconditions.checkState(index == null, "AutoSaveCache is already initialized!");
				index = Maps.newHashMap();
				if (!loadIndex()) {
					// If we couldn't read the index, then we assume the cache is corrupt
					reset();
				} else {
					// Verify that all the files in the index actually exist
					Path cacheDir = ProfilePaths.autosavesDirectory();
					DirectoryStream.Filter<Path> dirFilter = new DirectoryStream.Filter<Path>() {
						@Override
						public boolean accept(Path entry) {
							// The index file lives among the cached files and must not be treated
							// as an orphan.
							return !FileUtils.getFileNameOrSelf(entry).equals(INDEX_FILE);
						}
					};
					Set<Path> cachedFiles = new HashSet<>();
					if (Files.exists(cacheDir)) {
						try (DirectoryStream<Path> stream = Files.newDirectoryStream(cacheDir, dirFilter)) {
							cachedFiles = Sets.newHashSet(stream);
						} catch (Throwable e) {
							Log.logWithCause("Error encountered reading cache dir!", e);
							reset();
						}
					}
					
					// Reset swaps in EMPTY_INDEX, so after a failed directory read this check
					// skips reconciliation; identity comparison is how every operation detects the
					// corrupt state.
					if (index != EMPTY_INDEX) {
						Set<CacheKey> missingIndices = Sets.newHashSet();
						Set<Path> indexedFiles = Sets.newHashSet();
						for (CacheKey key : index.keySet()) {
							CacheEntry entry= index.get(key);
							// An index entry whose file is absent from the directory is dropped;
							// if the directory does not exist, every entry counts as missing.
							if (!cachedFiles.contains(entry.path)) {
								missingIndices.add(key);
							}
							indexedFiles.add(entry.path);
						}
						
						boolean shouldUpdateIndex = false;
						for (Path path : cachedFiles) {
							if (!indexedFiles.contains(path)) {
								shouldUpdateIndex = true;
								// Files not referenced by any entry are leftovers from interrupted
								// writes and are deleted.
								FileUtils.deleteFile(path); // Orphaned file, delete it
							}
						}
						
						for (CacheKey key : missingIndices) {
							index.remove(key);
						}
						
						if (shouldUpdateIndex == true || !missingIndices.isEmpty()) {
							if (!saveIndex()) {
								Log.log("Unable to store index after initialization");
								reset();
							}
						}
					}
				}
				return null;
			}
		});
	}
	
	/** 
	 * Shuts down the auto save cache. A final task is queued
	 * which saves the index if the cache is corrupt and then
	 * closes the cache, so no more tasks are scheduled or run.
	 * Blocks until that task has finished.
	 */
	public static void shutdown() {
		CacheTask shutdownTask = new CacheTask() {
			@Override
			protected Object execute() {
				synchronized (pendingTasks) {
					// Only a corrupt cache is saved here; a healthy index was already written
					// after each successful put or remove.
					if (index == EMPTY_INDEX) {
						saveIndex();
					}
					// Set under the queue lock so schedule and the worker both see it; tasks still
					// queued behind this one are never run, and later schedule calls are dropped.
					closed = true;
				}
				return null;
			}
		};
		schedule(shutdownTask);
		// Wait until the task finishes
		shutdownTask.get();
	}
	
	/**
	 * Stores a file in the cache under the given key.
	 *  
	 * The cacher writes the file to its location in the cache and
	 * the index is updated with the original document. If any step
	 * fails, an error is logged and the cache is marked as corrupt.
	 * 
	 * @param key	  the module id and slot of the file
	 * @param file	   the original document file
	 * @param cacheFileFilter    logic for storing a file to the cache. Given a path to
	 * 					   the cache item, should return true iff the write was
	 * 					   successful.
	 */
	public static void put(final CacheKey key, final DocumentFile file, final FileFilter cacheFileFilter) {
		checkNotNull(key);
		checkNotNull(file);
		checkNotNull(cacheFileFilter);

		schedule(new CacheTask() {
			@Override
			public Object execute() {
				checkNotNull(index, "Cache isn't initialized!");
				
				checkState(index != EMPTY_INDEX, "Cannot add to cache since the cache is corrupt!");
				
				boolean shouldUpdateCache = true;
				
				// Cache the file
				CacheEntry cachedEntry = index.get(key);
				Path cachedFilePath;
				// A new key gets a random UUID file name; an existing key overwrites its previous
				// file in place, so the index path stays stable.
				if (cachedEntry == null) {
					// Find a unique name for the file to be stored and save it there
					cachedFilePath = cachePath(UUID.randomUUID());
				} else {
					cachedFilePath = cachedEntry.path;
				}
				
				// Make sure the cache's directory exists
				Path autoSavesDir = ProfilePaths.autosavesDirectory();
				if (!Files.exists(autoSavesDir)) {
					try {
						Files.createDirectories(autoSavesDir);
						shouldUpdateCache = true;
					} catch (IOException e) {
						shouldUpdateCache = false;
						Log.logWithCause("Counldn't create cache dir!", e);
					}
				}
				
				if (shouldUpdateCache) {
					// The filter does the actual write; a false result leaves the index unchanged
					// and the cache is reset below.
					shouldUpdateCache = cacheFileFilter.apply(cachedFilePath);
				}

				if (shouldUpdateCache) {
					// Update the cache index on success
					index.put(key, new CacheEntry(file, cachedFilePath));
					// The filter was successful in caching the file; now we just need to write the index to disk
					shouldUpdateCache = saveIndex();
				}
				
				// A failure means something is wrong with the cache
				if (!shouldUpdateCache) {
					Log.log("Couldn't add file to cache: " + file);
					reset();
				}
				return null;
			}
		});
	}
	
	/**
	 * Removes a file from the cache.
	 * <p>
	 * The cached file is deleted and its entry is removed from the index.
	 * 
	 * @param key		the module id and slot within the module id
	 */
	public static void remove(final CacheKey key) {
		checkNotNull(key);
		
		schedule(new CacheTask() {
			@Override
			public Object execute() {
				checkNotNull(index, "Cache isn't initialized!");
				checkState(index != EMPTY_INDEX, "Cannot remove from cache since the cache is corrupt!");
				
				CacheEntry entry = index.get(key);
				boolean success = true;
				if (entry != null) {
					// The index entry is removed only after the file is deleted, so a failed
					// delete never leaves an unindexed file.
					success = FileUtils.deleteFile(entry.path);
					if (success) {
						index.remove(key);
						success = saveIndex(); // Update cache with erased entry
					}
					
					// A failure here indicates something wrong with the cache
					if (!success) {
						Log.log("Couldn't remove file from cache: " + entry.file.getPath());
						reset();
					}
				}
				return null;
			}
		});
	}
	
	/**
	 * Clear the cache completely.
	 */
	public static void clear() {
		// Each removal is queued separately after the snapshot; keys added in between are not
		// cleared.
		for (CacheKey key : keys()) {
			remove(key);
		}
	}
	
	/**
	 * Returns a snapshot of all the cache keys.
	 * 
	 * @return a snapshot of all the cache keys
	 */
	public static Set<CacheKey> keys() {
		// Blocks until the worker answers, so it must not be called on the FX thread.
		FxThreads.checkThread(false);
		CacheTask task = new CacheTask() {
			@SuppressWarnings("unchecked")
			protected Set<CacheKey> snapshotKeys() {
				checkNotNull(index, "Cache isn't initialized!");
				checkState(index != EMPTY_INDEX, "Cannot perform operation on cache since the cache is corrupt!");
				return Sets.newHashSet(index.keySet());
			}
			
			@Override
			protected Object execute() {
				return snapshotKeys();
			}
		};
		schedule(task);
		return (Set<CacheKey>)task.get();
	}
	
	/**
	 * Return the extracted file entry for the specified key, if there
	 * is one.
	 * 
	 * @param key    the module id and slot within the module id
	 * @return an entry containing an extracted version of the
	 *         file, or null if there is no entry for the key or
	 *         the file couldn't be extracted
	 */
	public static CacheEntry get(CacheKey key) {
		FxThreads.checkThread(false);
		checkNotNull(key);
		CacheTask task = new CacheTask() {
			protected CacheEntry getEntry() {
				checkNotNull(index, "Cache isn't initialized!");
				checkState(index != EMPTY_INDEX, "Cannot perform operation on cache since the cache is corrupt!");
				checkNotNull(index, "Cache isn't initialized!");
				checkState(index != EMPTY_INDEX, "Cannot perform operation on cache since the cache is corrupt!");
				checkNotNull(index, "Cache isn't initialized!");
				checkState(index != EMPTY_INDEX, "Cannot perform operation on cache since the cache is corrupt!");
				checkNotNull(index, "Cache isn't initialized!");
				checkState(index != EMPTY_INDEX, "Cannot perform operation on cache since the cache is corrupt!");
				checkNotNull(index, "Cache isn't initialized!");
				checkState(index != EMPTY_INDEX, "Cannot perform operation on cache since the cache is corrupt!");
				
				Path extractedFile = null;
				CacheEntry entry = index.get(key);
				if (entry != null) { // File is in cache, extract it
					if (Files.exists(entry.path)) {
						try {
							// The caller receives a temporary copy, so later puts or removes on
							// the key cannot change the returned file.
							Path tmpPath = FileUtils.createTempFile("");
							extractedFile = Files.copy(entry.path, tmpPath, StandardCopyOption.REPLACE_EXISTING);
						} catch (IOException e) {
							extractedFile = null;
							Log.logWithCause("Error encountered extracting cache file: " + entry.file.getPath(), e);
							reset();
						}
					} else {
						Log.log("Warning: clearing orphaned auto save cache entry from index for: " + entry.file.getPath());
						extractedFile = null;
						index.remove(key);
						// A failed save is ignored here, unlike put and remove, so the cache is
						// not marked corrupt.
						saveIndex();
					}
					
					// Returned entry points at the temporary copy, not the cache file; null when
					// no copy could be made.
					entry = extractedFile == null ? null : new CacheEntry(entry.file, extractedFile);
				}
				return entry;
			}
			
			@Override
			protected Object execute() {
				return getEntry();
			}
			
		};
		schedule(task);
		return (CacheEntry)task.get();
	}
	
	private static void schedule(CacheTask task) {
		synchronized (pendingTasks) {
			// Once closed, tasks are silently discarded, so callers of keys or get after shutdown
			// block on a task that never executes.
			if (!closed) {
				pendingTasks.add(task);
				// At most one worker runs at a time, which keeps tasks strictly in queue order;
				// the flag is cleared by the worker under the same lock when it finds the queue
				// empty.
				if (!workerRunning) {
					workerRunning = true;
					new WorkerThread().start();
				}
			}
		}
	}
	
	/** Resets the cache */
	private static void reset() {
		// EMPTY_INDEX is an immutable shared map and doubles as the corrupt marker; since it is
		// empty, the following saveIndex deletes the whole cache directory.
		index = EMPTY_INDEX;
		saveIndex();
	}
	
	/**
	 * Returns the path for a cached file with the
	 * given uuid.
	 * 
	 * @param uuid	the uuid
	 * @return the path for the cached file with the provided uuid
	 */
	private static Path cachePath(UUID uuid) {
		return ProfilePaths.autosavesDirectory().resolve(uuid.toString());
	}
	
	private static ModuleId parseType(String typeStr) {
		ModuleId result = null;
		for (ModuleId type : ModuleId.values()) {
			// Unknown type names yield null and that index line is skipped without failing the
			// load.
			if (type.name().equalsIgnoreCase(typeStr.trim())) {
				result = type;
				break;
			}
		}
		return result;
	}
	
	/** 
	 * Loads the index into memory.
	 * 
	 * @return true if the index was loaded, false otherwise 
	 */
	private static boolean loadIndex() {
		boolean success = true;
		Path indexPath = ProfilePaths.autosavesDirectory().resolve(INDEX_FILE);
		if (Files.exists(indexPath)) {
			try {
				// Read index from disk
				String str = FileUtils.readChars(indexPath, StandardCharsets.UTF_8, 1048576L);
				// Parse the cache to build the index cache
				Matcher m = Pattern.compile("(?m)^(.*?)=(.*)$").matcher(str);
				// limit(4) keeps everything after the third comma as the path, so paths with
				// commas survive, e.g. "A,2,true,x,y" gives path "x,y".
				Splitter commaSplitter = Splitter.on(',').limit(4).omitEmptyStrings();
				while (m.find()) {
					String uuidStr = m.group(1).trim();
					String settings = m.group(2).trim();
					// A malformed UUID, slot or boolean throws, and the catch marks the whole load
					// as failed so the cache is reset.
					UUID uuid = UUID.fromString(uuidStr);
					List<String> cacheParts = Lists.newArrayList(commaSplitter.split(settings));
					
					ModuleId type = parseType(cacheParts.get(0));
					Boolean readOnly;
					if (type != null) {
						int slot = Integer.parseInt(cacheParts.get(1).trim());
						readOnly = ObjectUtils.parseBoolean(cacheParts.get(2).trim());
						checkNotNull(readOnly, "Couldn't parse boolean while loading cache!");
						Path originalPath = Paths.get(cacheParts.get(3).trim());
						DocumentFile file = new DocumentFile(originalPath, readOnly);
						index.put(new CacheKey(type, slot), new CacheEntry(file, cachePath(uuid)));
					}
				}
			} catch (Throwable e) {
				success = false;
				Log.logWithCause("Couldn't read auto save cache index: " + indexPath, e);
			}
		}
		return success;
	}
	
	/**
	 * Saves the current contents of the index.
	 * 
	 * @return true if the index was saved successfully, false otherwise 
	 */
	private static boolean saveIndex() {
		boolean success = true;
		Path cacheDir = ProfilePaths.autosavesDirectory();
		Path indexPath = cacheDir.resolve(INDEX_FILE);
		// An empty index means nothing is cached, so the directory tree, including stray files and
		// the index file, is removed instead of writing an empty index.
		if (index.isEmpty()) {
			// Nothing in the index, just erase the entire folder contents
			FileUtils.deleteTree(cacheDir);
		} else {
			// Write out the index. First, serialize the cache in memory
			try {
				// Make sure the cache's directory exists
				if (!Files.exists(cacheDir)) {
					Files.createDirectories(cacheDir);
				}
				
				StringBuffer buffer = new StringBuffer();
				for (Map.Entry<CacheKey, CacheEntry> entry : index.entrySet()) {
					// Only the file name is written; loading rebuilds the full path from the
					// autosave directory.
					Path fileName = FileUtils.getFileNameOrSelf(entry.getValue().path);
					buffer.append(fileName);
					buffer.append('=');
					buffer.append(entry.getKey().type.name());
					buffer.append(',');
					buffer.append(entry.getKey().slot);
					buffer.append(',');
					buffer.append(entry.getValue().file.isReadOnly());
					buffer.append(',');
					buffer.append(entry.getValue().file.getPath().toString());
					buffer.append('\n');
				}
				
				FileUtils.writeString(indexPath, StandardCharsets.UTF_8, buffer.toString());
			} catch (Throwable e) {
				success = false;
				Log.logWithCause("Couldn't write auto save cache index: " + indexPath, e);
			}
		}
		return success;
	}
	
	/** A key to the cache. */
	public static class CacheKey {
		public final ModuleId type;
		public final int slot;

		public CacheKey(ModuleId type, int slot) {
			checkNotNull(type);
			this.type = type;
			this.slot = slot;
		}

		@Override
		public boolean equals(Object other) {
			boolean result = false;
			if (other instanceof CacheKey) {
				result = type.equals(((CacheKey)other).type) && 
					slot == ((CacheKey)other).slot;
			}
			return result;
		}

		@Override
		public int hashCode() {
			// Equal keys give equal hashes since both fields are compared in equals.
			return type.hashCode() * 7 + slot * 3;
		}
	}
	
	/** A cache entry element which references the cached file, and the original document file */
	public static class CacheEntry {
		public final DocumentFile file;
		public final Path path;
		
		private CacheEntry(DocumentFile file, Path path) {
			checkNotNull(file);
			checkNotNull(path);
			this.file = file;
			this.path = path;
		}
	}
	
	private static final class WorkerThread extends NamedThread {
		public WorkerThread() {
			super("AutoSaveCacheThread");
			// Non-daemon so queued writes finish before the JVM exits.
			setDaemon(false);
		}
		
		@Override
		public void run() {
			while (true) {
				final CacheTask task;
				synchronized(pendingTasks) {
					// The empty check and the flag reset happen under the lock, so a task
					// scheduled concurrently either is taken by this worker or starts a new one.
					if (pendingTasks.isEmpty() || closed == true) {
						// Thread is finished
						workerRunning = false;
						return;
					} else {
						task = pendingTasks.remove();
					}
				}
				// Run outside the lock so schedule is not blocked while file I/O happens.
				task.run();
			}
		}
	}
}
