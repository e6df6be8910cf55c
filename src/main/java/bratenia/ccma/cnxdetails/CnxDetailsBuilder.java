package bratenia.ccma.cnxdetails;

import bratenia.ccma.analysis.io.cnx.CnxDetails;
import bratenia.ccma.conversion.view.ConversionFormat;

/**
 * Digester target for the CNX details XML: collects the element texts, then builds the details.
 */
public class CnxDetailsBuilder {
    private Integer version;
    private String creator;
    private Long creationDateMs;
    private ConversionFormat format = ConversionFormat.UNKNOWN;
    private String conversionLog = "";

    public void setCNXVersion(String text) {
        version = Integer.valueOf(text.trim());
    }

    public void setCNXCreator(String text) {
        creator = text;
    }

    public void setCreationDateMs(String text) {
        creationDateMs = Long.valueOf(text.trim());
    }

    /** Accepts a format code or name; an unknown one leaves the format UNKNOWN. */
    public void setNMRFiletype(String text) {
        final ConversionFormat parsed = ConversionFormat.parse(text);
        format = parsed == null ? ConversionFormat.UNKNOWN : parsed;
    }

    public void setConversionLog(String text) {
        conversionLog = text;
    }

    /** @return the details read, or null if version, creator or creation date is missing */
    public CnxDetails getCNXDetails() {
        if (version == null || creator == null || creationDateMs == null) {
            return null;
        }
        return new CnxDetails(version, creator, creationDateMs, format, conversionLog);
    }
}
