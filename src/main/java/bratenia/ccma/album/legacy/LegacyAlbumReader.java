package bratenia.ccma.album.legacy;

import bratenia.ccma.album.compound.CompoundAlbumReader;
import bratenia.ccma.album.legacy.assembly.LegacyAlbumAssembler;
import bratenia.ccma.album.digester.LegacyTemplateReader;
import bratenia.utils.export.ParsingAgent;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.digester3.RuleSet;

/**
 * This is the front-end to the deprecated file format reader.
 * 
 */
public class LegacyAlbumReader extends ParsingAgent {

	/**
	 * Parse an xml element collection and create a profile version object.
	 * 
	 * @param source iteration type - cannot be null
	 * @param rules for the xml element collection - cannot be null
	 * @return ProfileVersion object
	 * 
	 */
	public static final ProfileVersion readAlbumVersion(Object source, RuleSet rules) {

		// Validate input
		if (source == null || rules == null) {
			throw new IllegalArgumentException();
		}
		
		// A fresh reader is built per call, so no parse state is shared between calls. Only the
		// first parsed object is returned; any further objects in the list are ignored.
		List versionAsList = null;
		ProfileVersion result = null;

		LegacyAlbumReader parser = new LegacyAlbumReader();

		versionAsList = Lists.newLinkedList();

		// Returns null when parsing fails or yields no objects. The cast throws ClassCastException
		// if the first object is not a ProfileVersion.
		if (parser.parse(source, versionAsList, rules) && versionAsList.size() > 0) {
			result = (ProfileVersion)versionAsList.get(0);
		}
		return result;
	}
	
	/**
	 * Read a coupling profile object from an xml element collection.
	 * 
	 * @param source for couplings - cannot be null
	 * @param rules for map block xml element collection - cannot be null
	 * @return CouplingProfile object
	 * 
	 */
	public static final CouplingProfile readProfile(Object source, RuleSet rules) {

		// Validate input
		if (source == null || rules == null) {
			throw new IllegalArgumentException();
		}
		
		CouplingProfile result = null;
		List coupling = null;

		LegacyAlbumReader parser = new LegacyAlbumReader();
		coupling = Lists.newLinkedList();

		// Returns null when parsing fails or yields nothing. Only the first object is used, and it
		// must be a CouplingProfile or the cast throws.
		if (parser.parse(source, coupling, rules) && coupling.size() > 0) {
			result = (CouplingProfile)coupling.get(0);
		}
		return result;
	}

	/**
	 * Parse all of the snapshot records of an album block into a list.
	 * 
	 * @param source for the snapshots (pH, cluster, peak, link) - cannot be null
	 * @param rules for the xml element collection - cannot be null
	 * @return a List of the parsed objects, empty if parsing failed
	 * 
	 */
	public static final List readSnapshots(Object source, RuleSet rules) {

		// Validate input
		if (source == null || rules == null) {
			throw new IllegalArgumentException();
		}
		
		List result = null;

		LegacyAlbumReader parser = new LegacyAlbumReader();
		result = Lists.newLinkedList();

		// A failed parse may leave partial results in the list, so it is cleared to keep the
		// all-or-nothing contract.
		if (!parser.parse(source, result, rules)) {
			result.clear();
		}
		return result;
	}

	/**
	 * Parse all of the snapshot records of an album block into a list. Make sure that the data is valid via
	 * the isValid() method.
	 * 
	 * @param source for the snapshots (pH, cluster, peak, link)
	 * @param rules for the xml element collection
	 * @return a List of the parsed objects, empty if parsing or validation failed
	 * 
	 */
	public static final List readValidated(Object source, RuleSet rules) {
		// Unlike the other readers, this one does not check its arguments for null before parsing.
		List result = Lists.newLinkedList();

		LegacyAlbumReader parser = new LegacyAlbumReader();
		Iterator iter = null;
		boolean isOK = true;

		isOK = parser.parse(source, result, rules);
		if (isOK) {
			iter = result.iterator();
			// Validation stops at the first invalid object. Objects of unrecognized types are
			// logged but do not fail the list.
			while (iter.hasNext() && isOK) {
				Object oneObject = iter.next();

				if (oneObject instanceof SnapShotParams) {
					if (!((SnapShotParams)oneObject).isValid()) {
						Log.log("invalid template data");
						isOK = false;
					}
				} else if (oneObject instanceof CouplingTemplate) {
					if (!((CouplingTemplate)oneObject).isValid()) {
						Log.log("invalid template coupling data");
						isOK = false;
					}
				} else if (oneObject instanceof PeakParamsImpl) {
					if (!((PeakParamsImpl)oneObject).isValid()) {
						Log.log("invalid template peak");
						isOK = false;
					}
				} else if (oneObject instanceof ClusterDataImpl) {
					if (!((ClusterDataImpl)oneObject).isValid()) {
						Log.log("invalid template cluster");
						isOK = false;
					}
				} else if (oneObject instanceof ClusterLink) {
					if (!((ClusterLink)oneObject).isValid()) {
						Log.log("invalid link");
						isOK = false;
					}
				} else {
					Log.log("Unrecognized list type");
				}
			}
		}
		// Any parse or validation failure yields an empty list rather than a partial one.
		if (!isOK) {
			result.clear();
		}
		return result;
	}
	/**
	 * Read the album into a List of Lists, falling back to the template reader
	 * when the assembler yields nothing.
	 * 
	 * @param album the album to read - cannot be null
	 * @return a List of Lists
	 */
	public static List readAlbum(CompoundAlbumReader album) {

		// Validate input.

		if (album == null) {
			throw new IllegalArgumentException();
		}
		// A null or empty result from the assembler triggers the template reader, so callers get
		// the fallback result instead of nothing.
		List oList = LegacyAlbumAssembler.assemble(album);
		if (oList == null || oList.size() == 0) {
			oList = LegacyTemplateReader.readAlbum(album);
		}
		return(oList);
	}
	/**
	 * By extending ParsingAgent, there are a family of overloaded Read methods
	 * that need to get defined. All of which throw UnsupportedOperationExceptions.
	 */
	public List readUnsupported(Object source) {
		throw new UnsupportedOperationException("Unsupported method. See static read methods in this deprecated file format instead");
	}

	public void writeUnsupported(XmlWriter writer, List content) {
		throw new UnsupportedOperationException("Writing is no longer supported" +
				"for this decprecated file format");
	}

	/**
	 * Writing always throws UnsupportedOperationException. The cast to List runs first, so
	 * non-List content throws ClassCastException instead.
	 */
	@Override
	public void write(XmlWriter writer, Object content) {
		writeUnsupported(writer, (List)content);
	}

	@Override
	public Object convert(Object source) {
		return(readUnsupported(source));
	}

}
