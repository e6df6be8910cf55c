package bratenia.ccma.legacyuuid;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.pack.PackHeader;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.files.FileUtils;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;
import bratenia.utils.gauge.ScaledGauge;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Maps legacy reference-compound UUIDs to and from the UUIDs used now. It also derives a UUID from
 * a set of compounds and finds or installs reference packs by frequency. All state is static and
 * lazily filled, with no locking. Most entry points assert they are off the FX thread, because
 * they block on library or disk access.
 */
public final class LegacyUuids
{
	/**
	 * Legacy-to-modern maps, loaded together on first lookup. After a failed load they hold empty
	 * immutable maps, so the load is never retried and later lookups return their input unchanged.
	 */
	private static BiMap<UUID, UUID> narrowUuids = null;
	private static BiMap<UUID, UUID> wideUuids = null;

	/**
	 * Cached scan of the packs directory, built once per run. Packs added to disk later are not
	 * seen.
	 */
	private static SortedSet<PackFile> packFiles = null;
	
	/**
	 * Perform a lookup for a given uuid, returning one of our 'modern' uuids if found
	 * within our UUID map, otherwise, the same UUID will be returned
	 * @param uuid
	 * @return a modern UUID or the passed in uuid if no modern variant is found
	 */
	public static UUID resolveUuid(UUID uuid) {
		Preconditions.checkNotNull(uuid);
		
		// Lookups may trigger file loading, so this call rejects use from the FX thread.
		FxThreads.checkFxThread(false);

		// Both maps are set in the same call, so checking narrowUuids alone is enough to know the
		// load ran.
		if (narrowUuids == null)
			loadMaps();

		UUID resolved = uuid;

		// first check our map of 6 digit legacy uuids
		if (narrowUuids.containsKey(uuid))
			resolved = narrowUuids.get(uuid);

		// then check our map of 4 digit legacy uuids
		else if (wideUuids.containsKey(uuid))
			resolved = wideUuids.get(uuid);

		// no mapping found, so assume passed-in uuid was already a modern variant
		return resolved;
	}
	
	/**
	 * Performs a reverse look up, returning a legacy UUID from a modern UUID
	 * @param uuid
	 * @param isUpg
	 * @return
	 */
	public static UUID reverseUuid(UUID uuid, boolean isUpg) {

		Preconditions.checkNotNull(uuid);
		
		FxThreads.checkFxThread(false);

		if (narrowUuids == null)
			loadMaps();

		UUID resolved = uuid;

		// get the correct mapping. In the unexpected event no mapping exists,
		// we return the original uuid
		if (isUpg) {
			UUID found = narrowUuids.inverse().get(uuid);
			if (found != null)
				resolved = found;
		} else {
			UUID found = wideUuids.inverse().get(uuid);
			if (found != null)
				resolved = found;
		}

		// no mapping found, so assume passed-in uuid wasn't a modern variant
		return resolved;
	}

	/**
	 * Fills any map that is still null, then swaps in an empty map for each one that failed and
	 * throws. The exception is thrown only after both fields are non-null, so callers never hit a
	 * null map later. If both fail, only the wide-map message survives.
	 */
	private static void loadMaps() {

		String narrowResource = "/other/legacyUUIDs-6to8.tsv"; //$NON-NLS-1$
		String wideResource = "/other/legacyUUIDs-4to9.tsv"; //$NON-NLS-1$

		if (narrowUuids == null)
			narrowUuids = readMap(AppResources.getResourceUrl(narrowResource));

		if (wideUuids == null)
			wideUuids = readMap(AppResources.getResourceUrl(wideResource));

		IllegalStateException exception = null;

		if (narrowUuids == null) {
			narrowUuids = ImmutableBiMap.of();
			exception = new IllegalStateException(
					"couldn't read 'narrow' legacy UUIDs");
		}

		if (wideUuids == null) {
			wideUuids = ImmutableBiMap.of();
			exception = new IllegalStateException(
					"couldn't read 'wide' legacy UUIDs");
		}

		if (exception != null)
			throw exception;
	}

	/**
	 * Parses lines of two whitespace-separated UUIDs, legacy then modern. Blank lines and lines
	 * starting with "//" are skipped. Any failure is logged and gives null rather than a partial
	 * map: a bad UUID, a line with one field, or a duplicate key. A duplicate value also fails,
	 * because BiMap.put rejects it.
	 */
	private static BiMap<UUID, UUID> readMap(URL resource) {

		BiMap<UUID, UUID> result = null;

		if (resource != null) {

			// create our map of UUID to UUID
			BiMap<UUID, UUID> builder = HashBiMap.create(400);

			// recycle these objects whenever possible
			String line;
			String[] parts;
			UUID key, value;

			// open our resource as a stream
			try (InputStream inputStream = resource.openStream();
					Reader inputReader = new InputStreamReader(inputStream);
					BufferedReader reader = new BufferedReader(inputReader);) {
				// loop through resource file, parsing each line as UUID
				// keys/values
				while ((line = reader.readLine()) != null) {

					if (StringUtils2.isBlank(line)
							|| line.trim().startsWith("//")) //$NON-NLS-1$
						continue;

					parts = line.split("\\s+"); //$NON-NLS-1$
					key = UUID.fromString(parts[0]);
					value = UUID.fromString(parts[1]);

					if (builder.containsKey(key))
						throw new IOException("map contains duplicate key!"); //$NON-NLS-1$

					builder.put(key, value);
				}

				result = ImmutableBiMap.copyOf(builder);
			} // end of 'try'
			catch (Throwable e) {
				Log.logThrowable(e);
			}

		}
		return result;
	}

	

	/**
	 * Digest UUID of the compounds the library finds for a set. Returns null when nothing matches,
	 * because digestUuid rejects an empty input.
	 */
	public static UUID uuidForRefComps(final CompoundSet compoundSet)
	{

		final BackgroundTask<Set> getTask = new BackgroundTask<Set>()
		{
            @Override
			public Set compute()
			{
				return LibraryDatabase.getCompoundLibrary().findCompounds(compoundSet, true);
			}
		};

		Set compounds = getTask.execute();

		UUID result = compounds == null || compounds.isEmpty() ? null // no compounds
																		// to
																		// digest
				: digestUuid(compounds);

		return result;
	}

	/**
	 * The UUID stored in the pack header wins. Otherwise the UUID is a digest of the header's
	 * compound list, then of the pack entries. Returns null for an unreadable or empty pack.
	 */
	public static UUID uuidForPackPath(Path pack)
	{
		PackHeader header = bratenia.ccma.pack.PackFile.readPackFile(pack);
		UUID result = null;

		if (header == null)
			result = null;

		else if (header.getUuid() != null)
			result = header.getUuid();

		else if (!header.getCompounds().isEmpty())
			result = digestUuid(header.getCompounds().keySet());

		else
		{
			List<bratenia.ccma.compound.Compound> entries = bratenia.ccma.pack.PackFile
					.listPackEntries(pack);

			if (entries == null || entries.isEmpty())
				result = null;
			else
				result = digestUuid(Collections2.transform(entries,
						bratenia.ccma.compound.Compound::getCompound));
		}

		return result;
	}




	/**
	 * Digests the compounds given into a UUID, used to identify the version
	 * of 'imported' reference comps
	 * 
	 * @param compounds  The compounds to generate a uuid from - assumed not to be null
	 * @return The Uuid that was generated
	 */
	public static UUID digestUuid(Iterable<? extends CompoundKey> compounds) {

		Preconditions.checkNotNull(compounds);

		// Always calculated the UUID the same way!
		// (http://en.wikipedia.org/wiki/Endianness)
		SortedSet<? extends CompoundKey> set = Sets.newTreeSet(compounds);
		// An empty input has no digest, so it fails here with IllegalArgumentException.
		Preconditions.checkArgument(set.size() > 0);

		try {
			// setup our md5 digest, and a buffer for conversions
			MessageDigest md5 = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
			// 24 bytes holds one record: 8 bytes of high UUID bits, 8 of low bits, and 8 for the
			// version widened to long. The buffer is big-endian so the bytes are the same on every
			// platform.
			ByteBuffer buffer = ByteBuffer.allocate(24);
			buffer.order(ByteOrder.BIG_ENDIAN);

			for (CompoundKey c : set) {
				buffer.position(0);
				buffer.putLong(c.getUuid().getMostSignificantBits());
				buffer.putLong(c.getUuid().getLeastSignificantBits());
				buffer.putLong(c.getVersion());
				// Rewinding makes update() consume the whole record, 24 bytes, and leaves the
				// position at the end. That is why the loop resets it first.
				buffer.position(0);
				md5.update(buffer);
			}

			// pull the digest resulting from the compounds needed into a
			// UUID-compatible form
			buffer = ByteBuffer.wrap(md5.digest());
			assert buffer.remaining() == 16;

			// creates a new UUID from the computed digest
			return new UUID(buffer.getLong(), buffer.getLong());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("missing digest algorithm", e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Function to generate the name of an 'imported' reference comps set
	 * @param frequency
	 * @param version
	 * @return
	 */
	public static String formatRefCompsName(int frequency, Integer version) {
		
		String ver = version == null ? CommonMessages.libraryUtilsRefSetUnknownVerString$ : version.toString();
		return CommonMessages.printf(CommonMessages.libraryUtilsRefCompsName$, BuildInfo.getCompanyName(), frequency, ver);
	}
	
	public static boolean isFrequencyMissing(double frequency) {
		return null != nearestMissingFrequency(frequency);
	}
	
	/**
	 * Returns the rounded frequency if no pack of that size is installed, counting simulated
	 * packs. Returns null when it is present.
	 */
	private static Integer nearestMissingFrequency(double frequency) {
		
		//Round to the nearest multiple of 10
		Integer result = (int)(Math.round(frequency/10d) * 10d);
		
		Set<Integer> installed = getInstalledPacks(true);
		return installed.contains(result) ? null : result;
	}
	
	/**
	 * True only if every checked pack digests to a known legacy UUID with major version 11 or
	 * above. A frequency with no reference compounds is skipped. So is an empty selection, which
	 * still gives true.
	 */
	public static boolean isUpgradable(Integer... packs) {
		
		FxThreads.checkFxThread(false);
		
		boolean result = true;
		
		//Assume that if we're not provided with a set of reference comps to check,
		// that we need to check all of them
		Set<Integer> checked = packs == null || packs.length == 0 ? //
				getInstalledPacks(true) : Sets.newHashSet(packs);
		
		//Short circiut evaluation of packs
		for (Integer pack : checked) {
			
			if (pack == null)
				continue;
			
			Set<Compound> refCompounds = packsForFrequency(pack);
			
			if (refCompounds.isEmpty())
				continue;
			
			//Generate the Uuid from the refComps library
			UUID lib = digestUuid(refCompounds);
			
			if (lib != null) {
				LegacyUuidInfo info = LegacyUuidInfo.fromUuid(lib);
				// Any unknown digest counts as not upgradable.
				result = info != null && info.major() >= 11;
			}
			
			if (!result) {
				break;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Installs the reference comps pack nearest to the given frequency,
	 * if it is missing from the library and a matching packfile exists on disk
	 * 
	 * @param frequency
	 * @param cancelToken
	 * @param progress
	 * @return
	 */
	public static boolean installForFrequency(double frequency, final CancelToken cancelToken, final Gauge progress) {
		
		FxThreads.checkFxThread(false);

		final CancelToken canceller = cancelToken == null ? CancelToken.NONE : cancelToken;
		final Gauge gauge = progress == null ? Gauge.NULL_GAUGE : progress;
		
		Set<Integer> toInstall = Sets.newHashSet();
		Integer nearest = nearestMissingFrequency(frequency);
		
		//ensure nearest packfile exists on disk
		if (nearest != null) {
			for (PackFile packFile : getPackFiles()) {
				if (packFile.frequency == nearest.intValue()) {
					toInstall.add(nearest);
					break;
				}
			}
		}
		
		boolean result = true;
		
		if (!toInstall.isEmpty() && nearest != null) {
			result = installRefComps(canceller, gauge, ImmutableSet.of(nearest));
			if (!result)
				Log.log("Error adding reference comps for: " + nearest); //$NON-NLS-1$
		}
		
		return result;
	}
	
	
	/**
	 * With no frequencies given, reinstalls every installed size. All sizes must have a pack file
	 * on disk, otherwise nothing is touched. For each pack, the existing reference compounds are
	 * removed before it is imported, all inside one database perform call.
	 */
	public static boolean installRefComps(	CancelToken cancelToken,
											Gauge progress,
											Set<Integer> frequencies) {

		FxThreads.checkFxThread(false);

		final CancelToken canceller = cancelToken == null ? CancelToken.NONE : cancelToken;
		final Gauge gauge = progress == null ? Gauge.NULL_GAUGE : progress;

		//Use only default for frequencies if none was passed in
		//not sure if this should ever be null/empty, regardless,
		//this is fast way to keep it safe
		if (frequencies == null || frequencies.size() == 0)
			frequencies = getInstalledPacks(true);

		boolean result = true;

		//Locate the packFiles on disk for the frequencies provided
		final Collection<PackFile> found = frequencies.stream() //
											.map(	f -> getPackFiles().stream() //
													.filter(p -> p.frequency == f) //
													.findFirst() //
													.orElse(null))
											.collect(Collectors.toSet()); //
		
		// A frequency without a pack file maps to null in the set, so one null marks a missing
		// file.
		if (found.contains(null)){
			Log.log("ERROR: missing some packfiles"); //$NON-NLS-1$
			result = false;
		}

		if (result && !found.isEmpty()) {
			final LibraryDatabase db = LibraryDatabase.getInstance();
			// Each pack gets an equal slice of the gauge. For example, 4 packs give 0.25 each.
			final double share = 1d/found.size();

			result = db.perform(new LibraryDatabase.Performable() {

				@Override
				public boolean perform() {

					boolean ok = true;

					for (PackFile packFile : found) {

						final int frequency = packFile.frequency;
						for (Compound compound : packsForFrequency(frequency))
						{
							ok &= db.removeCompound(compound, null);
			
							if (!ok) {
								Log.log("ERROR: can't delete " + compound); //$NON-NLS-1$
								break;
							}
						}
						

						if (ok) {
							ScaledGauge scaled = new ScaledGauge(gauge, share);
							CompoundImporter importer = new CompoundImporter();
							int[] ids = importer.importPaths( //
									ImmutableSet.of(packFile.path), //
									canceller, //
									scaled); //
			
							// Import counts as failed when no ids come back or the first id is -1.
							ok = ids == null || ids[0] == -1 ? false : true;
			
							if (!ok) {
								Log.log("ERROR: can't import " + frequency + " MHz pack"); //$NON-NLS-1$ //$NON-NLS-2$
								break;
							}
						}

						if (!ok || canceller.isCancelled()) break;
					}
					
					// On failure or cancel, markDone ends the perform block early.
					if (!ok || canceller.isCancelled()) markDone();
					return ok;
				}
			}, true );
		}
		
		return result;
	}
	
	
	public static Set<Compound> packsForFrequency(final int frequency) {

		Set<Compound> result = new BackgroundTask<Set<Compound>>() {
			@Override
			public Set<Compound> compute() {

				CompoundLibrary lib = LibraryDatabase.getCompoundLibrary();
				CompoundSet refcomps = LibraryDatabase.getSetLibrary().getSetById(frequency);
				return refcomps == null ? new HashSet<Compound>() : lib.findCompounds(refcomps, false);
			}

		}.execute();

		return result;
	}
	
	/** The installed reference-compound pack files, one per frequency. */
	public static SortedSet<PackFile> getEntries() {
		return getPackFiles();
	}

	public static SortedSet<PackFile> getPackFiles() {

		FxThreads.checkFxThread(false);
		
		// Only regular files directly in the packs directory are read, plus those in a "simulated"
		// subdirectory. A PackFile that fails to build throws out of this loop.
		if (packFiles == null) {
			
			PackFile pf;
			SortedSet<PackFile> scanned = new TreeSet<>();
			Path packsDir = ProfilePaths.packsDirectory();

			// is packs dir a directory on disk?
			if (Files.exists(packsDir) && Files.isDirectory(packsDir)) {

				try (DirectoryStream<Path> rootStream = Files.newDirectoryStream(packsDir)) {

					for (Path path : rootStream) {

						if (Files.isRegularFile(path)) {
							pf = new PackFile(path, false);
							scanned.add(pf);
						} else if (Files.isDirectory(path)
								&& "simulated".equals(FileUtils.getFileNameOrSelf(path).toString())) { //$NON-NLS-1$

							//Look for simulated reference comps directory
							try (DirectoryStream<Path> simStream = Files.newDirectoryStream(path)) {
								for (Path simPath : simStream) {
									if (Files.isRegularFile(simPath)) {
										pf = new PackFile(simPath, true);
										scanned.add(pf);
									}
								}
								
								//if anything goes wrong reading simulated packs
							} catch (IOException e) {
								Log.logWithCause("Error encountered retrieving pack files!", e); //$NON-NLS-1$
							}
						}
					}

				} catch (IOException e) {
					Log.logWithCause("Error encountered retrieving pack files!", e); //$NON-NLS-1$
				}
			}
			
			// Whatever was gathered is kept as an immutable snapshot, even after a scan error.
			packFiles = ImmutableSortedSet.copyOf(scanned);
		}

		return packFiles;
	}
	
	public static SortedSet<Integer> getInstalledPacks(final boolean includeSimulated) {
		
		return new BackgroundTask<SortedSet<Integer>>() {
			@Override
			protected SortedSet<Integer> compute()
			{
				return LibraryDatabase.getCompoundLibrary().getSizes(includeSimulated);
			}
		}.execute();
	}
	
	/**
	 * Returns a list of paths for all entries with purely numeric names directly beneath a root directory.
	 * <p>
	 * If root is not a directory, then the returned list is empty.
	 * <p>
	 * 
	 * @param baseDir the root directory to examine for numeric entries
	 * @return a list of all numerically named entries under a given base directory.
	 */
	public static List<Path> listNumericDirs(Path baseDir) {
		
		Preconditions.checkNotNull(baseDir);
		String dirName;
		List<Path> result = new LinkedList<Path>();
		
		if (Files.exists(baseDir) && Files.isDirectory(baseDir)) { 
			
			try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(baseDir)) {
				for (Path p : dirStream) {
					dirName = FileUtils.getFileNameOrSelf(p).toString();
					try {
						//If we can parse into an integer, and back, it must only contain numbers
						//so add to the list of result dirs
						if (Integer.toString(Integer.parseInt(dirName)).equals(dirName)) {
							result.add(baseDir.resolve(dirName));
						}
					} catch (NumberFormatException e) {
						continue;
					}
				}
			} catch (Throwable t) {
				Log.logWithCause("Error occured while reading dir: " + baseDir, t); //$NON-NLS-1$
				// A partial listing is dropped, so a read error gives an empty list.
				result.clear();
			}
		}
		return result;
	}
	
	/**
	 * A sealed reference pack on disk. Its file name must be the bare frequency, for example
	 * "600", and its header must carry a name and a UUID.
	 */
	public static final class PackFile implements Comparable<PackFile>
	{
		public final Path path;
		public final int frequency;
		public final String label;
		public final UUID uuid;
		public final boolean simulated;

		private PackFile(Path packPath, boolean simulated) throws IOException {
			
			Preconditions.checkNotNull(packPath);
			FxThreads.checkFxThread(false);
			
			PackHeader header = bratenia.ccma.pack.PackFile.readPackFile(packPath); 
				
			if (header == null || StringUtils2.isBlank(header.getName()))
				throw new IOException("Attempted to read unamed or corrupt reference packfile: " + packPath); //$NON-NLS-1$
			
			this.path = packPath;
			this.label = header.getName();
			this.uuid = header.getUuid();
			this.simulated = simulated;
			
			if (this.uuid == null) 
				throw new IllegalStateException("Attempted to read an unsealed reference packfile: " + packPath);  //$NON-NLS-1$
			
			
			try {
				this.frequency = Integer.parseInt(FileUtils.getFileNameOrSelf(packPath).toString());
			} catch (NumberFormatException e) {
				throw new IOException("Attempted to read improperly named reference packfile: " + packPath, e); //$NON-NLS-1$
			}
		}

		/**
		 * {@inheritDoc}
		 */
        @Override
		public boolean equals(Object obj) {
			return obj instanceof PackFile && this.path.equals(((PackFile) obj).path);
		}

		/**
		 * {@inheritDoc}
		 */
        @Override
		public int hashCode() {
			return this.path.hashCode();
		}

		public int compareToPack(PackFile other) {
			int result = Integer.compare(frequency, other.frequency);
			// Ordered by frequency, then by path. Two packs with the same frequency both stay in a
			// sorted set, and ordering agrees with equals, which compares path only.
			if (result == 0) result = path.compareTo(other.path);
			return result;
		}

		@Override
		public int compareTo(PackFile other) {
			return compareToPack(other);
		}
	}
}
