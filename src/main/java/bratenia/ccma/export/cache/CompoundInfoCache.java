/*
 * Builds, once in the constructor, lookup tables of names and extra attributes for every compound
 * ID found in the given spectra plus any extra IDs. Names are first taken from each spectrum's own
 * compounds, then replaced by non-empty names from the compound library. Attributes come from the
 * library compound (ccid, author) and from the metacompound registered for its ccid. Each library
 * lookup runs through a BackgroundTask whose execute() result is used in place. getName and
 * getAttribute only read the two maps, falling back to the missing-value text.
 */
package bratenia.ccma.export.cache;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.CompoundLibrary;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.metacompound.DatabaseId;
import bratenia.ccma.core.model.metacompound.MetaCompound;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.numeric.NumericValue;
import bratenia.ccma.export.batch.BatchExportSettings.CompoundInfo;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.BackgroundTask;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.Format;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Maps compoundIds to additional compound information that is loaded from a library.
 */
 final class CompoundInfoCache
 {
	/**
	 * Returned by both getters when the ID is null, unknown, or its stored value is empty.
	 */
	private static final String unknownName = SpectrumData.MISSING_VALUE;

	// Key: compound ID
	// Value: compound name
	private final Map namesById = Maps.newHashMap();

	// Key1: compound ID
	// Key2: info type
	// Value: info
	private final Map attributesById = Maps.newHashMap();

	/**
	 * spectra is iterated twice and must not be null; extraCompoundIds may be null. Elements are
	 * cast unchecked to SpectrumData and UUID.
	 */
	public CompoundInfoCache(final Collection spectra, final Collection extraCompoundIds)
	{
		// Collect all of our compoundIds
		final Set compoundIds = Sets.newHashSet();

		for (final SpectrumData spectrum : (Collection<SpectrumData>) spectra)
			compoundIds.addAll(spectrum.getCompoundIds());

		if (extraCompoundIds != null)
			compoundIds.addAll(extraCompoundIds);

		// Cache names from the spectra.
		// Names found in the library below replace these.
		for (final SpectrumData spectrum : (Collection<SpectrumData>) spectra)
		{
			for (final UUID compoundId : (Set<UUID>) spectrum.getCompoundIds())
			{
				// A spectrum may list an ID without a compound object; such IDs get a name only if
				// the library has one.
				final Compound compound = spectrum.getCompound(compoundId);
				if (compound != null)
				{
					final String compoundName = compound.getName();
					if (!StringUtils2.isEmpty(compoundName))
						namesById.put(compoundId, compoundName);
				}
			}
		}

		// Query the library for info about the compounds
		for (final UUID compoundId : (Set<UUID>) compoundIds)
		{
			// Look up the library compound on a background task.
			final BaseCompound baseCompound = (BaseCompound) new BackgroundTask() {
				@Override
				public Object compute()
				{
					BaseCompound libraryCompound = null;
					final CompoundLibrary db = LibraryDatabase.getLibrary();
					final Compound compoundKey = db.getCompoundByUuid(compoundId);
					// The library compound is read only when the UUID maps to a key and the
					// library contains that key; otherwise null is returned and the ID keeps just
					// its spectrum name.
					if (compoundKey != null && db.containsCompound(compoundKey))
					{
						libraryCompound = db.getCompound(compoundKey);
					}
					return libraryCompound;
				}
			}.execute();

			Map attrs = Maps.newHashMap();
			// A map is stored for each ID even without a library match, so attribute lookups for
			// those IDs find an empty map and fall back to the missing-value text.
			attributesById.put(compoundId, attrs);

			// NONE when the library had no compound, which skips the metacompound block below.
			final MetaCompound metaCompound = baseCompound == null
					? MetaCompound.NONE
					: MetaCompoundRegistry.getById(baseCompound.getCcid());

			if (baseCompound != null)
			{
				// Collect info from the library compound
				final String libraryName = baseCompound.getName();
				if (!StringUtils2.isEmpty(libraryName))
					namesById.put(compoundId, libraryName);

				final long ccid = baseCompound.getCcid();
				// A ccid of -1 leaves CCID out, so getAttribute returns the missing-value text for
				// it.
				if (ccid != -1)
					attrs.put(CompoundInfo.CCID, Long.toString(ccid));

				// Stored as given; an empty author reads back as the missing-value text.
				attrs.put(CompoundInfo.AUTHOR, baseCompound.getAuthor());
			}

			if (metaCompound != MetaCompound.NONE)
			{
				// Collect info from the metacompound
				for (final CompoundInfo info : CompoundInfo.values())
				{
					String result = null;
					// Info types without a case here, such as CCID and AUTHOR, keep result null
					// and so are not overwritten with values from the library compound.
					switch (info)
					{
					case FORMULA:
						final String formula = metaCompound.getFormula();
						result = StringUtils2.isEmpty(formula) ? null : formula;
						break;
					case MOL_WEIGHT:
						final NumericValue mw = metaCompound.getMolecularWeight();
						final Format formatter = AppDefaults.numberFormat.getFormat();
						// Formatted with the application's default number format; an undefined
						// weight is left out.
						result = mw.isUndefined() ? null : formatter.format(mw.getValue());
						break;
					case CAS:
						final String cas = metaCompound.getCas();
						result = StringUtils2.isEmpty(cas) || cas.equals("") ? null : cas;
						break;
					case INCHI:
						final String inchiKey = metaCompound.getInchi();
						result = StringUtils2.isEmpty(inchiKey) || inchiKey.equals("") ? null : inchiKey;
						break;
					case SMILES:
						final String smiles = metaCompound.getSmiles();
						result = StringUtils2.isEmpty(smiles) || smiles.equals("") ? null : smiles;
						break;
					case CHEBI_ID:
						final String chebiId = metaCompound.getDatabaseIds().get(DatabaseId.CHEBI);
						result = StringUtils2.isEmpty(chebiId) ? null : chebiId;
						break;
					case HMDB_ID:
						final String hmdbId = metaCompound.getDatabaseIds().get(DatabaseId.HMDB);
						result = StringUtils2.isEmpty(hmdbId) ? null : hmdbId;
						break;
					case KEGG_ID:
						final String keggId = metaCompound.getDatabaseIds().get(DatabaseId.KEGG);
						result = StringUtils2.isEmpty(keggId) ? null : keggId;
						break;
					case PUBCHEM_ID:
						final String pubchemId = metaCompound.getDatabaseIds().get(DatabaseId.PUBCHEM);
						result = StringUtils2.isEmpty(pubchemId) ? null : pubchemId;
						break;
					}
					if (result != null)
						attrs.put(info, result);
				}
			}
		}
	}

	public String getName(final UUID compoundId)
	{
		String result = unknownName;
		if (compoundId != null)
		{
			final String cachedName = (String) namesById.get(compoundId);
			if (!StringUtils2.isEmpty(cachedName))
				result = cachedName;
		}
		assert result != null;
		return result;
	}

	public String getAttribute(final UUID compoundId, final CompoundInfo attrType)
	{
		String result = unknownName;
		if (compoundId != null)
		{
			// Null only for IDs that were not collected in the constructor.
			Map attrs = (Map) attributesById.get(compoundId);
			if (attrs != null)
			{
				String attrValue = (String) attrs.get(attrType);
				result = StringUtils2.isEmpty(attrValue) ? result : attrValue;
			}
		}
		return result;
	}
}
