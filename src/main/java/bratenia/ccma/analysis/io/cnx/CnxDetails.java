package bratenia.ccma.analysis.io.cnx;

import bratenia.ccma.conversion.view.ConversionFormat;

import java.util.Objects;

/**
 * Value object for the details part of a CNX file: file version, creator, creation date, the
 * vendor format the spectrum was converted from, and the conversion log.
 */
public final class CnxDetails {
    private final int cnxVersion;
    private final String cnxCreator;
    private final long creationDateMs;
    private final ConversionFormat nmrFiletype;
    private final String conversionLog;

    /** Empty details: version 0, unknown source. */
    public CnxDetails() {
        this(0, "", 0L, ConversionFormat.UNKNOWN, "");
    }

    public CnxDetails(CnxDetails that) {
        this(that.cnxVersion, that.cnxCreator, that.creationDateMs, that.nmrFiletype, that.conversionLog);
    }

    /** Copy of the given details with another conversion log. */
    public CnxDetails(CnxDetails that, String conversionLog) {
        this(that.cnxVersion, that.cnxCreator, that.creationDateMs, that.nmrFiletype, conversionLog);
    }

    public CnxDetails(int cnxVersion, String cnxCreator, long creationDateMs, ConversionFormat nmrFiletype, String conversionLog) {
        this.cnxVersion = cnxVersion;
        this.cnxCreator = cnxCreator == null ? "" : cnxCreator;
        this.creationDateMs = creationDateMs;
        this.nmrFiletype = nmrFiletype == null ? ConversionFormat.UNKNOWN : nmrFiletype;
        this.conversionLog = conversionLog == null ? "" : conversionLog;
    }

    public int getCNXVersion() {
        return cnxVersion;
    }

    /** Same as {@link #getCNXVersion()}. */
    public int getVersion() {
        return cnxVersion;
    }

    public String getCNXCreator() {
        return cnxCreator;
    }

    public long getCreationDateMs() {
        return creationDateMs;
    }

    public ConversionFormat getNMRFiletype() {
        return nmrFiletype;
    }

    public ConversionFormat getConversionFormat() {
        return nmrFiletype;
    }

    /** Same as {@link #getNMRFiletype()}. */
    public ConversionFormat getSourceInfo() {
        return nmrFiletype;
    }

    public ConversionFormat getSource() {
        return nmrFiletype;
    }

    public String getConversionLog() {
        return conversionLog;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CnxDetails)) {
            return false;
        }
        final CnxDetails d = (CnxDetails) o;
        return cnxVersion == d.cnxVersion && creationDateMs == d.creationDateMs && nmrFiletype == d.nmrFiletype
                && cnxCreator.equals(d.cnxCreator) && conversionLog.equals(d.conversionLog);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cnxVersion, cnxCreator, creationDateMs, nmrFiletype, conversionLog);
    }
}
