package bratenia.ccma.album.legacy.assembly;

import bratenia.ccma.album.compound.CompoundAlbumReader;
import bratenia.ccma.album.compound.Profile;
import bratenia.ccma.album.compound.TemplatePHSnapShot;
import bratenia.ccma.album.legacy.ClusterData2;
import bratenia.ccma.album.legacy.ClusterDataImpl;
import bratenia.ccma.album.legacy.ClusterLink;
import bratenia.ccma.album.legacy.CouplingProfile;
import bratenia.ccma.album.legacy.CouplingTemplate;
import bratenia.ccma.album.legacy.LegacyAlbumReader;
import bratenia.ccma.album.legacy.PHSnapShotData;
import bratenia.ccma.album.legacy.PeakData;
import bratenia.ccma.album.legacy.PeakData2;
import bratenia.ccma.album.legacy.PeakParamsImpl;
import bratenia.ccma.album.legacy.ProfileVersion;
import bratenia.ccma.album.legacy.SnapShotParams;
import bratenia.ccma.album.compound.SpinCluster.CouplingValues;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Reads the blocks of a legacy album and assembles them into a List of Lists.
 * 
 */
public class LegacyAlbumAssembler {
	/**
	 * Read the album blocks and assemble them into a List of Lists
	 * 
	 * @param album the album to read - cannot be null
	 * @return a List of Lists, or null if the album could not be assembled
	 */
	public static List assemble(CompoundAlbumReader album) {

		// Validate input.

		if (album == null) {
			throw new IllegalArgumentException();
		}
		List snapShotParamsList = null;
		Set snapShotIndices = null;

		// Each stage below runs only while isOK holds, so the first failed block stops the
		// remaining reads.
		boolean isOK = true;
		{
		Iterator iterator = null;
		StringBuffer oneBlock = null;
		ProfileVersion versionA = null;
		CouplingProfile coupling = null;
		List snapShotDataList = null;
		Integer snapshotIndex = null;

		// The list order is fixed: the version at index 0, the optional profile at index 1, then
		// one parsed list per snapshot block. buildTemplateList relies on this layout.
		snapShotParamsList = Lists.newArrayList();

		if (album != null) {

			if (album.hasFormatVersion()) {
				oneBlock = new StringBuffer();
				isOK = album.getFormatVersion(oneBlock);
				if (!isOK) {
					Log.log("Problem getting album version block");
				} else {
					versionA = parseVersion(oneBlock);
					if (versionA != null) {
						snapShotParamsList.add(versionA);
					} else {
						isOK = false;
					}
				}
			} else {
				// "Legacy formatted" album file - attempt to assemble it.
				Log.log("No version information");
				// Without a version block, a placeholder version with unknown format and build is
				// used so index 0 is still filled.
				versionA = new ProfileVersion();
				versionA.setAlbumFormatVersion(ProfileVersion.UNKNOWN_ALBUM_FORMAT_VERSION);
				versionA.setSoftwareBuild(ProfileVersion.UNKNOWN_SOFTWARE_BUILD);
				snapShotParamsList.add(versionA);
			}
			if (isOK) {
				// A missing profile block is not an error; index 1 then holds a null placeholder
				// instead of a profile.
				if (album.hasProfile()) {
					oneBlock = new StringBuffer();
					isOK = album.getProfile(oneBlock);
					if (!isOK) {
						Log.log("Problem getting profile block");
					} else {
						coupling = parseProfile(oneBlock);
						if (coupling != null) {
							snapShotParamsList.add(coupling);
						} else {
							isOK = false;
						}
					}
				} else {
					snapShotParamsList.add(null);
				}
			}
			if (isOK) {
				// Fetch the snapshot indices and parse each snapshot block.
				snapShotIndices = album.getSnapshotIndices();
				// An album with no snapshots still passes this stage; buildTemplateList then
				// creates a default template.
				if (snapShotIndices.size() > 0) {
					iterator = snapShotIndices.iterator();
					while (iterator.hasNext() && isOK) {
						snapshotIndex = (Integer)iterator.next();
						oneBlock = new StringBuffer();
						isOK = album.getSnapshotData(snapshotIndex.intValue(), oneBlock);
						if (!isOK) {
							Log.log("Problem getting pH data block");
						} else {
							snapShotDataList = parseSnapshots(oneBlock);
							// An empty or null snapshot parse fails the whole album rather than
							// skipping that snapshot.
							if (snapShotDataList != null &&
								!snapShotDataList.isEmpty()) {
								snapShotParamsList.add(snapShotDataList);
							} else {
								isOK = false;
							}
						}
					}
				}
			}
		}
		}

		List oList = null;

		if (isOK) {
			// The whole nested structure must validate before any conversion starts.
			isOK = isValid(snapShotParamsList);
		}
		if (isOK) {
			// The version and the profile slot give the list at least the two elements that
			// buildTemplateList requires.
			if (snapShotParamsList != null && snapShotParamsList.size() > 0) {
				oList = buildTemplateList(snapShotParamsList);
			}
		}
		return(oList);
	}
	/**
	 * Parse the album version block.
	 * 
	 * @param source for the version block - cannot be null
	 * @return a ProfileVersion object, or null if none was parsed
	 * 
	 */
	private static final ProfileVersion parseVersion(Object source) {

		// Validate input.

		if (source == null) {
			throw new IllegalArgumentException();
		}

		return (LegacyAlbumReader.readAlbumVersion(source, new VersionRuleSet()));
	}
	/**
	 * Parse the album profile block.
	 * 
	 * @param source for the profile block - cannot be null
	 * @return a CouplingProfile object, or null if none was parsed
	 * 
	 */
	private static final CouplingProfile parseProfile(Object source) {

		// Validate input.

		if (source == null) {
			throw new IllegalArgumentException();
		}

		return (LegacyAlbumReader.readProfile(source, new ProfileRuleSet()));
	}
	/**
	 * Parse one snapshot block of the album.
	 * 
	 * @param source for the snapshot (pH, cluster, peak, link) - cannot be null
	 * @return a List of the parsed objects
	 * 
	 */
	private static final List parseSnapshots(Object source) {

		// Validate input.

		if (source == null) {
			throw new IllegalArgumentException();
		}

		return(LegacyAlbumReader.readSnapshots(source, new SnapshotRuleSet()));
	}
	/**
	 * Create a list containing a profile version, a coupling profile, a template snapshot,
	 * followed by every converted pH snapshot that is compatible with the template. The
	 * template snapshot is extracted from the snapshot collection having a pH that is closest to 7.
	 * @param allSnapshots the version, profile and snapshot lists
	 * @return the assembled list, or null if no default template could be created
	 */
	private static List buildTemplateList(List allSnapshots) {

		if (allSnapshots == null) {
			throw new IllegalArgumentException();
		}
		// At least a version and a profile are expected at indices 0 and 1.
		if (allSnapshots.size() < 2) {
			throw new IllegalArgumentException("not enough elements");
		}
		List oList = null;

		int dex = 0;
		oList = Lists.newArrayList();
		oList.add(allSnapshots.get(0));
		oList.add(allSnapshots.get(1));
		// A placeholder holds index 2 until the template is chosen, so later snapshots append
		// after it.
		oList.add(new SnapShotParams());

		double preferred = 7;
		double delta = Double.MAX_VALUE;
		double minimum = Double.MAX_VALUE;
		int bestIndex = -1;
		double newPH = 0;

		// Each snapshot list must start with its PHSnapshotRecord. The strict less-than keeps the
		// first of equally close snapshots; for example, pH 6.5 and 7.5 are both 0.5 away, so the
		// earlier one wins.
		for (dex = 2; dex < allSnapshots.size(); dex++) {
			newPH = ((PHSnapshotRecord)((List)allSnapshots.get(dex)).get(0)).getPH();
			delta = Math.abs(preferred - newPH);
			if (delta < minimum) {
				minimum = delta;
				bestIndex = dex;
			}
		}
		if (bestIndex != -1) {
			// Build a list of new objects that may be serialized out.
			List newList = toTemplateRecords((List)allSnapshots.get(bestIndex));
			if (newList != null) {
				oList.set(2, newList);
			} else {
				Log.log("Failed to convert to template");
			}
		} else { // This album must be empty.
			Profile album = new Profile();
			List newList = new TemplatePHSnapShot(album).toList();
			if (newList == null) {
				Log.log("Failed to create default template list");
				return(null);
			}
			oList.set(2, newList);
		}
		List templateList = (List)oList.get(2);
		List newList = null;

		// The snapshot chosen as the template is also converted and appended here. Snapshots that
		// cannot be converted, or that do not match the template, are dropped.
		for (dex = 2; dex < allSnapshots.size(); dex++) {
			newList = toSnapshotRecords((List)allSnapshots.get(dex));
			if (newList != null) {
				if (isCompatible(templateList, newList)) {
					oList.add(newList);
				}
			} else {
				// The index is shifted by one for the log message; with a version at 0 and a
				// profile at 1, the first snapshot logs as 1.
				Log.log("Could not convert snapshot " + (dex-1));
			}
		}
		return(oList);
	}
	/**
	 * Convert a list of parsed records into a template list of entity classes.
	 * 
	 * @param desiredList - if non-null, identifies which list to be converted 
	 * @return a List, converted list is non-null
	 * @throws IllegalArgumentException if desiredList is null.
	 */
	private static List toTemplateRecords(List desiredList) {
		if (desiredList == null) {
			throw new IllegalArgumentException();
		}
		List conversion = Lists.newArrayList();

		Iterator iter = desiredList.iterator();
		Object oneRecord = null;
		SnapShotParams tSnap = null;
		ClusterRecord cData = null;
		ClusterDataImpl newCluster = null;
		PHSnapshotRecord version = null;
		CouplingRecord coupling = null;
		CouplingTemplate newCoupling = null;
		PeakData peak = null;
		PeakParamsImpl newPeak = null;
		double T2 = 0;

		// T2 comes from the most recent PHSnapshotRecord, so that record must come before its
		// clusters; otherwise clusters get T2 of 0.
		while (iter.hasNext()) {
			oneRecord = iter.next();
			if (oneRecord instanceof PHSnapshotRecord) {
				version = (PHSnapshotRecord)oneRecord;
				tSnap = new SnapShotParams();
				tSnap.setPH(version.getPH());
				tSnap.setConcentration(version.getConcentration());
				tSnap.setCalciumConcentration(version.getCalciumConcentration());
				tSnap.setAcquisitionTime(version.getAcquisitionTime());
				T2 = version.getT2();
				conversion.add(tSnap);
			} else if (oneRecord instanceof ClusterRecord) {
				cData = (ClusterRecord)oneRecord;
				newCluster = new ClusterDataImpl();
				newCluster.setClusterID(cData.getClusterID());
				newCluster.setProtonNumber(cData.getProtonNumber());
				newCluster.setCenterPPM(cData.getCenterPPM());
				newCluster.setHeightSi(cData.getHeightSi());
				newCluster.setWidthSw(cData.getWidthSw());
				newCluster.setExchangeFactor(cData.getExchangeFactor());
				newCluster.setAFactor(cData.getAFactor());
				newCluster.setT2(T2);
				conversion.add(newCluster);
			} else if (oneRecord instanceof CouplingRecord) {
				coupling = (CouplingRecord)oneRecord;
				newCoupling = new CouplingTemplate();
				newCoupling.setJLevelIndex(coupling.getJLevelIndex());
				newCoupling.setJCouplingHz(coupling.getJCouplingHz());
				newCoupling.setSplittingFactor(coupling.getSplittingFactor());
				conversion.add(newCoupling);
			} else if (oneRecord instanceof PeakData) {
				peak = (PeakData)oneRecord;
				// Peaks are converted into PeakParamsImpl, which isCompatible compares against
				// PeakData2 in the snapshot list.
				newPeak = new PeakParamsImpl(peak);
				conversion.add(newPeak);
			} else if (oneRecord instanceof ClusterLink) {
				// This is the only one that does not change.
				conversion.add(oneRecord);
			} else {
				Log.log("Unrecognized " + oneRecord.getClass().getName());
			}
		}
		return(conversion);
	}
	/**
	 * Convert a list of parsed records into a list of snapshot records.
	 * 
	 * @param desiredList - if non-null, identifies which list to be converted 
	 * @return a List, converted list is non-null
	 * @throws IllegalArgumentException if desiredList is null.
	 */
	private static List toSnapshotRecords(List desiredList) {
		if (desiredList == null) {
			throw new IllegalArgumentException();
		}
		List conversion = Lists.newArrayList();

		Iterator iter = desiredList.iterator();
		Object oneRecord = null;
		ClusterRecord cData = null;
		ClusterData2 newCluster = null;
		PHSnapshotRecord version = null;
		PHSnapShotData phSnap = null;
		CouplingRecord coupling = null;
		CouplingValues newCoupling = null;
		double T2 = 0;

		// The same ordering rule applies: clusters take T2 from the preceding pH record, or 0 if
		// there is none.
		while (iter.hasNext()) {
			oneRecord = iter.next();
			if (oneRecord instanceof PHSnapshotRecord) {
				version = (PHSnapshotRecord)oneRecord;
				phSnap = new PHSnapShotData();
				phSnap.setPHSnapShotID(version.getPHSnapShotID());
				phSnap.setPH(version.getPH());
				phSnap.setConcentration(version.getConcentration());
				phSnap.setCalciumConcentration(version.getCalciumConcentration());
				phSnap.setAcquisitionTime(version.getAcquisitionTime());
				T2 = version.getT2();
				conversion.add(phSnap);
			} else if (oneRecord instanceof ClusterRecord) {
				cData = (ClusterRecord)oneRecord;
				newCluster = new ClusterData2();
				newCluster.setClusterID(cData.getClusterID());
				newCluster.setCenterPPM(cData.getCenterPPM());
				newCluster.setHeightSi(cData.getHeightSi());
				newCluster.setWidthSw(cData.getWidthSw());
				newCluster.setExchangeFactor(cData.getExchangeFactor());
				newCluster.setAFactor(cData.getAFactor());
				newCluster.setT2(T2);
				conversion.add(newCluster);
			} else if (oneRecord instanceof CouplingRecord) {
				coupling = (CouplingRecord)oneRecord;
				newCoupling = new CouplingValues();
				newCoupling.setJLevelIndex(coupling.getJLevelIndex());
				newCoupling.setJCouplingHz(coupling.getJCouplingHz());
				conversion.add(newCoupling);
			} else if (oneRecord instanceof ClusterLink || oneRecord instanceof PeakData) {
				// Leave links and all peaks the same
				conversion.add(oneRecord);
			} else {
				Log.log("Unrecognized " + oneRecord.getClass().getName());
			}
		}
		return(conversion);
	}
	/**
	 * The criteria are that the two collections must:
	 * 		have an equal number of items, and
	 * 		have a compatible list of clusters,
	 * 		have a compatible list of J-couplings,
	 * 		have the peak depend on the same spins as defined by links
	 * @param template the template list - cannot be null
	 * @param current the snapshot list to check - cannot be null
	 * @return true if the snapshot list is compatible with the template
	 */
	private static boolean isCompatible(List template, List current) {

		// Validate input.

		if (template == null || current == null) {
			throw new IllegalArgumentException();
		}
		int dex = 0;
        boolean isOK = true;
        
        // First line of defense - size must be the same.

		if (template.size() != current.size()) {
			return(false);
		}
		Object oneTemplateObj = null;
		Object oneCurrentObj = null;

		// Now check that each object is of the same type.
		for (dex = 0; dex < template.size() && isOK; dex++) {
			oneTemplateObj = template.get(dex);
			oneCurrentObj = current.get(dex);
			if (oneTemplateObj instanceof SnapShotParams) {
				if (!(oneCurrentObj instanceof PHSnapShotData)) {
					isOK = false;
				}
			} else if (oneTemplateObj instanceof ClusterDataImpl) {
				if (oneCurrentObj instanceof ClusterData2) {
					ClusterDataImpl cluster1 = (ClusterDataImpl)oneTemplateObj;
					ClusterData2 cluster2 = (ClusterData2)oneCurrentObj;

					// Cluster IDs, J-level indices and peak J indices are compared with != and
					// must match exactly at each position.
					if (cluster1.getClusterID() != cluster2.getClusterID()) {
						isOK = false;
					}
				} else {
					isOK = false;
				}
			} else if (oneTemplateObj instanceof CouplingTemplate) {
				if (oneCurrentObj instanceof CouplingValues) {
					CouplingTemplate coupling1 = (CouplingTemplate)oneTemplateObj;
					CouplingValues coupling2 = (CouplingValues)oneCurrentObj;
					
					if (coupling1.getJLevelIndex() != coupling2.getJLevelIndex()) {
						isOK = false;
					}
				} else {
					isOK = false;
				}
			} else if (oneTemplateObj instanceof PeakParamsImpl) {
				if (oneCurrentObj instanceof PeakData2) {
					PeakParamsImpl peak1 = (PeakParamsImpl)oneTemplateObj;
					PeakData2 peak2 = (PeakData2)oneCurrentObj;
				
					if (peak1.getJIndexID() != peak2.getJIndexID()) {
						isOK = false;
					}
				} else {
					isOK = false;
				}
			} else if (oneTemplateObj instanceof ClusterLink) {
				if (oneCurrentObj instanceof ClusterLink) {
					ClusterLink link1 = (ClusterLink)oneTemplateObj;
					ClusterLink link2 = (ClusterLink)oneCurrentObj;
					
					// We want to compare links in an order-independent way. So
					// (c1, c2) matches (c3, c4) iff c1 == c3 and c2 == c4, OR c1 == c4 and c2 == c3
					int c1;
					int c2;
					int c3;
					int c4;
					
					c1 = link1.getCluster1ID();
					c2 = link1.getCluster2ID();
					c3 = link2.getCluster1ID();
					c4 = link2.getCluster2ID();
					// Link matching ignores order; for example, (3, 5) matches both (3, 5) and (5,
					// 3).
					if (c1 == c3) {
						if (c2 != c4) {
							isOK = false;
						}
					} else if (c1 == c4) {
						if (c2 != c3) {
							isOK = false;
						}
					} else {
						isOK = false;
					}
				} else {
					isOK = false;
				}
			} else {
				// Don't know what we're looking at.
				Log.log("Unrecognized object " + oneTemplateObj.getClass().getName());
			}
		}
		
		return(isOK);
	}
	/**
	 * Recursively check that every parsed record in the list is valid.
	 * 
	 * @param source the list of records and nested lists
	 * @return false if the list is null, empty, or holds an invalid record
	 * 
	 */
	private static boolean isValid(List source) {

		// Validate input.

		if (source == null || source.isEmpty()) {
			return(false);
		}
		Iterator iter = source.iterator();
		boolean isValid = true;
		Object oneObject = null;

		while (iter.hasNext() && isValid) {
			oneObject = iter.next();

			if (oneObject instanceof PHSnapshotRecord) {
				if (!((PHSnapshotRecord)oneObject).isValid()) {
					Log.log("Invalid snapshot data");
					isValid = false;
				}
			} else if (oneObject instanceof ClusterRecord) {
				if (!((ClusterRecord)oneObject).isValid()) {
					Log.log("Invalid cluster data");
					isValid = false;
				}
			} else if (oneObject instanceof CouplingRecord) {
				if (!((CouplingRecord)oneObject).isValid()) {
					Log.log("Invalid j-coupling data");
					isValid = false;
				}
			} else if (oneObject instanceof PeakData2) {
				if (!((PeakData2)oneObject).isValid()) {
					Log.log("Invalid peak data");
					isValid = false;
				}
			} else if (oneObject instanceof List) {
				if (!isValid((List)oneObject)) {
					isValid = false;
				}
			}
		}
		return(isValid);
	}
}
