/*
 * Holds the compound description of a legacy album, with empty text and -1 for the compound id and
 * frequency as defaults. The String setters parse album text; on bad input they log and keep the
 * previous value, so a failed parse leaves -1 only if nothing was set before. The text setters map
 * null to an empty string.
 */
package bratenia.ccma.album.legacy;

import bratenia.utils.log.Log;

/**
 * The description of the compound a legacy album holds: name, compound id, the spectrometer
 * frequency the album was made at, and a comment.
 */
public class CouplingProfile {
    private String name = "";
    private long ccid = -1;
    private double specFrequency = -1;
    private String comment = "";

    public CouplingProfile() {
    }

    public CouplingProfile(CouplingProfile that) {
        name = that.name;
        ccid = that.ccid;
        specFrequency = that.specFrequency;
        comment = that.comment;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The name is trimmed; setComment stores the comment as given.
        this.name = name == null ? "" : name.trim();
    }

    public long getCCID() {
        return ccid;
    }

    public void setCCID(long ccid) {
        this.ccid = ccid;
    }

    public void setCCID(String ccid) {
        try {
            // Null input throws NullPointerException from trim, which is caught and logged like
            // any other bad id.
            this.ccid = Long.parseLong(ccid.trim());
        } catch (RuntimeException e) {
            Log.log("Bad compound id: " + ccid);
        }
    }

    /** @return spectrometer frequency in MHz, or -1 if unknown */
    public double getSpecFrequency() {
        return specFrequency;
    }

    public void setSpecFrequency(double mhz) {
        specFrequency = mhz;
    }

    public void setSpecFrequency(String mhz) {
        try {
            specFrequency = Double.parseDouble(mhz.trim());
        } catch (RuntimeException e) {
            Log.log("Bad spectrometer frequency: " + mhz);
        }
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment == null ? "" : comment;
    }

    @Override
    public String toString() {
        // Example: "Citrate (17, 600.0 MHz)"; unset values show as -1.
        return name + " (" + ccid + ", " + specFrequency + " MHz)";
    }
}
