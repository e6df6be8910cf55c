package bratenia.ccma.legacyuuid;

import bratenia.ccma.cnxreader.AnalysisData;
import bratenia.ccma.cnxreader.LegacyMapLoader;
import bratenia.ccma.analysis.io.CnxReader;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.pack.PackFile;
import bratenia.ccma.pack.PackHeader;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.ccma.filechooser.FileType;
import bratenia.utils.events.FxThreads;
import bratenia.utils.files.FileUtils;
import bratenia.utils.gauge.BoundedCounter;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;
import bratenia.utils.gauge.ScaledGauge;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/**
 * This class imports packfiles, xcpd files and legacy cnx libraries into the library.
 */
public final class CompoundImporter {
	
	/**
	 * Detection is by extension or content match on regular files only; directories and unknown
	 * types give null.
	 */
	public enum ImportFileType {
		PACKFILE,
		XCPDFILE,
		CNXFILE,
		CNXLIB;
		
		public static ImportFileType detectFileType(Path fileToImport) {
			if (fileToImport == null) {
				throw new IllegalArgumentException();
			}
			ImportFileType result = null;
			if (!Files.isDirectory(fileToImport)) {
				if (FileType.ZIP.matches(fileToImport) || FileType.PACK.matches(fileToImport)) {
					result = ImportFileType.PACKFILE;
				}
				else if (FileType.XCPD.matches(fileToImport)) {
					result = ImportFileType.XCPDFILE;
				}
				else if (FileType.CNX.matches(fileToImport)) {
					result = ImportFileType.CNXFILE;
				}
				else if (FileType.CNXLIB.matches(fileToImport)) {
					result = ImportFileType.CNXLIB;
				}
			}
			return result;
		}
	}
	
	/**
	 * The compounds that were touched during the import.
	 */
	private final Set importedCompounds = Sets.newLinkedHashSet();
	
	/**
	 * Compound keys known to the library, mapped by their UUID.  Loaded on the first
	 * compound import.
	 */
	private Map compoundsByUuid = null;
	
	/**
	 * Compound keys that were in the library when the first compound was imported.
	 */
	private Set knownCompounds = null;

	/**
	 * Returns {added, removed} summed over all paths, {-1, n} if a file could not be imported, {0,
	 * 0} on cancellation, or null if the library operation failed.
	 */
	public int[] importPaths(final Set paths, CancelToken token,
	        final Gauge gauge) {
	    if (token == null) {
	        token = CancelToken.NONE;
	    }
	    final CancelToken cancel = token;
		final Gauge progress = gauge == null ? Gauge.NULL_GAUGE : gauge;
		final int[] addAndRemoveCounts = new int[] { 0, 0 };
		final Set<Path> files = withFolderContents((Set<Path>) paths);
		// Perform all imports in a single library operation.  If it fails, null is returned.
		final boolean success = LibraryDatabase.getInstance().perform(new LibraryDatabase.Performable() {
		    
		    @Override
		    public boolean perform() {
	            boolean success = true;
	            // Stops at the first path that fails, cannot be read, or is cancelled; later paths
	            // are not tried.
	            for (final Path path : files) {
	                int[] libraryCounts = new int[] { 0, 0 };
	                // We give each chunk of the import a reasonably even share of the progress gauge.
	                final Gauge updates = new ScaledGauge(progress, 1.0 / files.size());
	                ImportFileType fileType = ImportFileType.detectFileType(path);
	                if (fileType == null && FileUtils.getExtension(path).isEmpty()) {
	                    // Paths without an extension are treated as packfiles.
	                    fileType = ImportFileType.PACKFILE;
	                }
	                if (fileType != null) {
	                    switch (fileType) {
	                        case PACKFILE:
	                            libraryCounts = importPackFile(path, cancel, updates);
	                            break;
	                        case CNXFILE:
	                        case CNXLIB:
	                            libraryCounts = importLibraryFile(path, cancel, updates);
	                            break;
	                        case XCPDFILE:
	                            libraryCounts = importXcpdFile(path);
	                            updates.setValue(1.0);
	                            break;
	                        default:
	                            break;
	                    }
	                }
	                else {
	                    Log.log("WARNING: the supplied file is not importable: "+path.toAbsolutePath());
	                    // Marks an unsupported file so the loop below stops with a -1 count.
	                    libraryCounts[0] = -1;
	                }
	                if (libraryCounts == null) {
	                    markDone();
	                    success = false;
	                    break;
	                }
	                else if (libraryCounts[0] == -1) {
	                    markDone();
	                    addAndRemoveCounts[0] = -1;
	                    break;
	                }
	                else if (cancel.isCancelled()) {
	                    markDone();
	                    // A cancelled run reports zero counts even though compounds already added
	                    // stay in the library.
	                    addAndRemoveCounts[0] = 0;
	                    addAndRemoveCounts[1] = 0;
	                    break;
	                }
	                else {
	                    addAndRemoveCounts[0] += libraryCounts[0];
	                    addAndRemoveCounts[1] += libraryCounts[1];
	                }
	            }
		        return success;
		    }
		
		}, true);
		
		// On failure return the null array, which should indicate that no imports were successful. 
		// On success return the array containing import-and-subtract counts
		return success ? addAndRemoveCounts : null;
	}
	
	/**
	 * The given paths, each folder replaced by the importable files found under it.
	 */
	public static Set<Path> withFolderContents(final Collection<Path> paths) {
		final Set<Path> files = new LinkedHashSet<>();
		for (final Path path : paths) {
			if (Files.isDirectory(path)) {
				files.addAll(FileUtils.findFiles(Set.of(path), p -> ImportFileType.detectFileType(p) != null, 20, null, null));
			}
			else {
				files.add(path);
			}
		}
		return files;
	}
	
	public Set getImportedCompounds() {
		return new LinkedHashSet<>(importedCompounds);
	}
	
	/**
	 * This method imports a packfile into the library database.
	 * 
	 * @return A 2-tuple giving the number of compounds imported and compounds
	 * removed, respectively.  If the first entry is -1, the pack could not be
	 * read, had no compounds or stopped early.  A return value of null indicates
	 * that a compound could not be imported. */
	private int[] importPackFile(Path fileToImport, CancelToken token, Gauge gauge) {
		Preconditions.checkNotNull(fileToImport);
		// We may be passed null if the caller doesn't have a cancellation token or
		// gauge it cares to specify
		if (token == null) {
			token = CancelToken.NONE;
		}
		if (gauge == null) {
			gauge = Gauge.NULL_GAUGE;
		}
		int[] result = {0, 0};
		final PackHeader newPack = PackFile.readPackFile(fileToImport);
		// An unreadable pack or one without compounds is reported as -1.
		if (newPack != null && newPack.getCompoundCount() > 0) {
		    // Two ticks per compound: one on read and one after the import.
		    BoundedCounter progress = new BoundedCounter(gauge, newPack.getCompoundCount() * 2);
			PackFile.PackIterator reader = PackFile.openPackIterator(fileToImport);
			Compound compound;
			// Stops on cancellation, a missing iterator or an exhausted reader; a null compound
			// also stops it with -1.
			while (!token.isCancelled() && reader != null && !reader.isExhausted() && reader.hasNext()) { 
			    progress.increment();
			    compound = reader.next();
			    if (compound == null) {
			        result[0] = -1;
			        break;
			    }
			    final int[] libraryCounts = importCompound(compound);
			    progress.increment();
				if (libraryCounts == null) {
					Log.log("ERROR: library database unable to import packfile: " +
							newPack.getName());
					result = null;
					break;
				}
				result[0] += libraryCounts[0];
				result[1] += libraryCounts[1];
			}
			// An exhausted reader marks the import of this file as failed.
			if (result != null && (reader == null || reader.isExhausted())) {
				result[0] = -1;
			}
		}
		else {
			result[0] = -1;
			if (newPack != null) {
				Log.log("ERROR: user tried to import a pack with no compounds: "+fileToImport);
			}
		}
		return result;
	}

	/**
	 * This method imports a legacy library file (.cnx or .cnxlib) into the library database.
	 * 
	 * @param fileToImport -- the legacy format library file to import.
	 * @return A 2-tuple giving the number of compounds imported and compounds
	 * removed, respectively.  If the first entry is -1, the file could not be
	 * imported.  A return value of null indicates that a compound could not be
	 * imported. */
	private int[] importLibraryFile(Path fileToImport, CancelToken token, Gauge gauge) {
		Preconditions.checkNotNull(fileToImport);
		int[] result = {0, 0};
		final Map newCompounds;
		final ImportFileType fileType = ImportFileType.detectFileType(fileToImport);
		if (fileType != ImportFileType.CNXFILE && fileType != ImportFileType.CNXLIB) {
			throw new IllegalArgumentException();
		}

		// A .cnx file is read as an analysis only if its content is confirmed; otherwise it yields
		// no compounds.
		final boolean readAsCnx = fileType == ImportFileType.CNXFILE && CnxFileIo.isCnxFile(fileToImport);
		final AnalysisData data = readAsCnx ?
			CnxReader.readAnalysis(fileToImport) : null;
		if (data != null) {
			newCompounds = LegacyMapLoader.buildCompoundMap(data);
		}
		else if (fileType == ImportFileType.CNXLIB) {
			newCompounds = LegacyMapLoader.compoundsFromLibrary(fileToImport);
		}
		else {
			// A cnx file that could not be read yields no compounds.
			newCompounds = null;
		}

		if (newCompounds != null) {
			final String library = LegacyMapLoader.getLibraryName();
			final BoundedCounter progress = new BoundedCounter(gauge, newCompounds.size());
			for (final Compound compound : (Collection<Compound>) newCompounds.values()) {
				if (token.isCancelled()) {
					break;
				}
				final int[] libraryCounts = importCompound(compound);
				progress.increment();
				if (libraryCounts == null) {
					Log.log("WARNING: library database unable to import legacy lib: " + library);
					result = null;
					break;
				}
				else if (libraryCounts[0] != -1) {
					result[0] += libraryCounts[0];
					result[1] += libraryCounts[1];
				}
				else {
					result[0] = -1;
					break;
				}
			}
		}
		else if (fileType == ImportFileType.CNXLIB) {
			result[0] = -1;
		}
		return result;
	}

	private int[] importXcpdFile(Path fileToImport) {
		Preconditions.checkNotNull(fileToImport);
		int[] result = {0, 0};
		final CompExporter importer = new CompExporter();
		final Compound newCompound = (Compound) importer.read(fileToImport);
		if (newCompound != null) {
			result = importCompound(newCompound);
		}
		else {
			Log.log("WARNING: unable to import corrupt xcpdfile: " + fileToImport.toAbsolutePath());
			result[0] = -1;
		}
		return result;
	}

	private int[] importCompound(final Compound importedCompound) {
		// Must run off the graphics thread, because it drives the library through its database.
		FxThreads.assertGraphicsThread(false);
		Preconditions.checkArgument(importedCompound != null);
		final LibraryDatabase library = LibraryDatabase.getInstance();
		// Load the compound keys of the library on the first call.
		if (compoundsByUuid == null) {
			knownCompounds = Sets.newHashSet(library.listCompounds());
			compoundsByUuid = new HashMap<>();
			for (final CompoundKey compound : (Set<CompoundKey>) knownCompounds) {
				compoundsByUuid.put(compound.getUuid(), compound);
			}
		}

		final CompoundKey importedKey = importedCompound.getKey();
		library.hasCompound(importedKey);
		boolean importSuccessful = true;
		int[] libraryCounts = {0, 0};

		// Collect the existing versions stored under the compound's UUID or its legacy variants.
		SortedSet all = new TreeSet<>();

		// Existing keys are looked up under the imported UUID and three legacy variants of it; the
		// sorted set puts the newest version last.
		CompoundKey unchanged = (CompoundKey) compoundsByUuid.get(importedKey.getUuid());
		if (unchanged != null) {
			all.add(unchanged);
		}

		UUID reverseIncludeTail = LegacyUuids.reverseUuid(importedKey.getUuid(), true);
		UUID reverseDropTail = LegacyUuids.reverseUuid(importedKey.getUuid(), false);
		UUID reverseResolvesErrors = LegacyUuids.resolveUuid(importedKey.getUuid());

		CompoundKey c2 = (CompoundKey) compoundsByUuid.get(reverseIncludeTail);
		if (c2 != null) {
			all.add(c2);
		}
		c2 = (CompoundKey) compoundsByUuid.get(reverseDropTail);
		if (c2 != null) {
			all.add(c2);
		}
		c2 = (CompoundKey) compoundsByUuid.get(reverseResolvesErrors);
		if (c2 != null) {
			all.add(c2);
		}
		// Older entries are replaced if any predates this import or the imported version is newer
		// than the newest entry. An entry added earlier by this same import is kept unless the new
		// one is newer.
		final boolean shouldRemove = !all.isEmpty() &&
                (!Sets.intersection(knownCompounds,all).isEmpty() || importedKey.compareVersion((CompoundKey) all.last()) > 0);
		// Skipped when all existing versions came from this import and the imported one is not newer.
		final boolean skipImport = !all.isEmpty() && !shouldRemove;

		if (!skipImport) {

			if (shouldRemove) {
				for (final CompoundKey c : (SortedSet<CompoundKey>) all) {
					if (!library.removeCompound(c, null)) {
						importSuccessful = false;
						break;
					}
				}
				if (importSuccessful) {
					// Removing pre-existing keys counts as removals; replacing keys added by this
					// import instead takes back their earlier add counts.
					if (knownCompounds.removeAll(all)) {
						libraryCounts[1] += all.size();
					}
					else {
						libraryCounts[0] -= all.size();
					}
					// We've removed them from the library so we can de-list them now.
					for (final CompoundKey c : (SortedSet<CompoundKey>) all) {
						// Fails if the map held a different key under that UUID; this keeps the
						// map in step with the library.
						Preconditions.checkState(compoundsByUuid.remove(c.getUuid()).equals(c));
					}
				}
			}
			if (importSuccessful) {
				importSuccessful = library.addCompound(importedCompound, null);
				if (importSuccessful) {
					libraryCounts[0] += 1;
					compoundsByUuid.put(importedKey.getUuid(), importedKey);
				}
			}
		}

		// A failed import returns null.
		if (!importSuccessful) {
			Log.log("Error encountered importing compound: " + importedCompound.getName());
			libraryCounts = null;
		}
		// Replaced keys leave the touched set even if adding the new compound then failed.
		if (!skipImport && shouldRemove) {
			importedCompounds.removeAll(all);
		}
		if (!skipImport && importSuccessful) {
		    importedCompounds.add(importedKey);
		}
		return libraryCounts;
	}

}
