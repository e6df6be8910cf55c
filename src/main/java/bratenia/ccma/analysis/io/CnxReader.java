/*
 * Static entry points that each open a CNX file, pull one kind of data out of it, and close it
 * again, returning null when the file can't be opened or the needed part can't be read. readHeader
 * and readSpectrum rely on the version details, and readAnalysis on the analysis library.
 * readResults joins the concentration and transform tables to the library so that its values are
 * keyed by compound.
 */
package bratenia.ccma.analysis.io;

import bratenia.ccma.analysis.io.cnx.CnxDetails;
import bratenia.ccma.cnxreader.AnalysisData;
import bratenia.ccma.cnxreader.AnalysisPoint;
import bratenia.ccma.cnxreader.Analyte;
import bratenia.ccma.cnxreader.LegacyMapLoader;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.values.Cluster;
import bratenia.ccma.core.units.Concentration;
import bratenia.utils.events.FxThreads;

import java.nio.file.Path;
import java.util.Map;

public class CnxReader {

    public static CnxDetails readHeader(Path cnxPath) {
        FxThreads.checkFxThread(false);

        CnxDetails result = null;

        CnxFile cnx = CnxFile.open(cnxPath);
        if (cnx != null) {
            // Already cached by the CnxFile constructor, so this call doesn't parse the file
            // again.
            CnxFileLoader versionInfo = cnx.getVersionInfo();
            if (versionInfo != null) {
                result = versionInfo.getVersionInfo();
            }

            cnx.close();
        }        
        
        return result;
    }
    
    public static ChannelMap readResults(Path path) {
        FxThreads.checkFxThread(false);
        
        ChannelMap result = null;
        CnxFile cnx = CnxFile.open(path);
        if (cnx != null) {
            ConcentrationsInfo concentrations = cnx.getConcentrationInfo();
            TransformInfo transformInfo = cnx.getTransformInfo();
            AnalysisInfo analysisInfo = cnx.getAnalysisInfo();
            
            // All three parts are needed to map values onto compounds; if any one fails to load,
            // the whole result is null.
            if ((concentrations != null) && (transformInfo != null) && (analysisInfo != null)) {
                // Created before the library check, so a file without a library yields an empty
                // map rather than null.
                result = new ChannelMap();

                AnalysisData library = analysisInfo.getLibrary();
                if (library != null) {
                    // Maps legacy numeric analyte IDs to compounds; concentration and transform
                    // entries whose ID is missing from this map are dropped without notice.
                    Map<Long, Compound> libraryMap = LegacyMapLoader.buildCompoundMap(library);
                    
                    // apply all the concentrations and cluster values
                    
                    Map<Long, Double> concentrationsMap = concentrations.getConcentrations().asMap();

                    for (Map.Entry<Long, Double> c : concentrationsMap.entrySet()) {
                        Long analyteID = c.getKey();
                        
                        Concentration concentration;
                        // Tested before unboxing, because unboxing a null Double would throw; a
                        // null amount is stored as a null Concentration.
                        if (c.getValue() == null) {
                            concentration = null;
                        }
                        else {
                            double value = c.getValue();
                            concentration = Concentration.of(value);
                        }
                            
                        Compound compound = libraryMap.get(analyteID);
                        if (compound != null) {
                            result.putConcentration(compound.getKey(), concentration);
                        }
                    }
                    
                    // Each key carries both an analyte ID and a cluster ID, and its amount becomes
                    // a Cluster value below.
                    Map<Analyte, Double> transforms = transformInfo.getTransforms().getAmounts();
                    for (Map.Entry<Analyte, Double> t : transforms.entrySet()) {
                        Analyte analyteCluster = t.getKey();
                        
                        Cluster cluster;
                        if (t.getValue() == null) {
                            cluster = null;
                        }
                        else {
                            double value = t.getValue();
                            cluster = Cluster.of(value);
                        }
                    
                        // find the analyte
                        long analyteID = analyteCluster.getAnalyteId();
                        Compound compound = libraryMap.get(analyteID);
                        
                        // find the point on the analyte
                        AnalysisPoint point = library.getPoint(analyteID);

                        if ((compound != null) && (point != null)) {
                            CompoundKey realCompound = compound.getKey();
                            int pointIndex = point.indexOf(analyteCluster.getClusterId());
    
                            // This is the reference Cluster, keyed by compound and position, not
                            // the value Cluster imported above; it is the key for the amount in
                            // the map.
                            bratenia.ccma.core.data.compound.ref.Cluster realCCluster = new bratenia.ccma.core.data.compound.ref.Cluster(realCompound, pointIndex);
                            result.putCluster(realCCluster, cluster);
                        }
                    }
                }
            }
            
            cnx.close();
        }
        
        return result;
    }

    public static SpectralAxis readSpectrum(Path cnxPath) {
        FxThreads.checkFxThread(false);
        
        SpectralAxis result = null;
        CnxFile cnx = CnxFile.open(cnxPath);
        if (cnx != null) {
            SpectrumInfo spectrumInfo = cnx.getSpectrumInfo();
            if (spectrumInfo != null) {
                // The source info from the version details is attached only when a spectrum was
                // built.
                result = spectrumInfo.buildSpectrum();
                if (result != null) {
                    CnxFileLoader versionInfo = cnx.getVersionInfo();
                    if (versionInfo != null) {
                        result.setSourceInfo(versionInfo.getVersionInfo().getSourceInfo());
                    }
                    else {
                        // A spectrum without its source info is discarded, so callers never
                        // receive one without it.
                        result = null;
                    }
                }
            }
            
            cnx.close();
        }
        
        return result;
    }
    
    public static AnalysisData readAnalysis(Path cnxPath) {
        FxThreads.checkFxThread(false);
        
        AnalysisData result = null;
        CnxFile cnx = CnxFile.open(cnxPath);
        if (cnx != null) {
            AnalysisInfo info = cnx.getAnalysisInfo();
            if (info != null) {
                // Returns the library that readResults also uses to resolve analyte IDs; it can
                // itself be null.
                result = info.getLibrary();
            }
            
            cnx.close();
        }
        
        return result;
    }
    
}
