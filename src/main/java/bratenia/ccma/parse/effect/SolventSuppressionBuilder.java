/*
 * Collects the parameters of a solvent-suppression shim correction, measured in points, and builds
 * a ShimCorrection from them. The parameters are center, region offset, peak height and width,
 * optional satellites with their offset and height ratio, and a mode version. Each numeric field
 * starts at its own negative sentinel, and its setter writes that same sentinel back when the text
 * does not parse. This lets isValid tell unset or bad input apart for each field and log one line
 * for each problem.
 */
package bratenia.ccma.parse.effect;

import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.effect.ShimCorrection;
import bratenia.utils.log.Log;

public final class SolventSuppressionBuilder extends EffectBuilder {
    private double centerPts = -100;

    private double regionOffsetPts = -101;

    private double heightPts = -102;

    private double widthPts = -103;

    private Boolean useSatellites = null;

    private double satelliteOffsetPts = -104;

    /**
     * This field has a usable default, so it stays valid unless setSatelliteHeightRatio receives
     * unparsable text, which stores -105.
     */
    private double satelliteHeightRatio = 0.024493863421798;

    /**
     * Defaults to mode 2; isValid asks ShimCorrection.isValidMode whether the number is accepted.
     */
    private int version = 2;

    @Override
    /* package */boolean isValid() {
        boolean isValid = true;
        if (!ShimCorrection.isValidMode(this.version)) {
            Log.log(" * bad version ");
            isValid = false;
        }
        // The center may be zero, while the offset, height and width checked below must be
        // strictly positive.
        if (this.centerPts == -100 || this.centerPts < 0) {
            Log.log(" * bad SC center");
            isValid = false;
        }
        if (this.regionOffsetPts == -101 || this.regionOffsetPts <= 0) {
            Log.log(" * bad SC offset");
            isValid = false;
        }
        if (this.heightPts == -102 || this.heightPts <= 0) {
            Log.log(" * bad SC height");
            isValid = false;
        }
        if (this.widthPts == -103 || this.widthPts <= 0) {
            Log.log(" * bad SC width");
            isValid = false;
        }
        if (this.useSatellites == null) {
            Log.log(" * bad SC use satellites");
            isValid = false;
        }
        // Any parsed satellite offset is accepted, negatives included, except the sentinel itself.
        if (this.satelliteOffsetPts == -104) {
            Log.log(" * bad SC satellite offset");
            isValid = false;
        }
        if (this.satelliteHeightRatio == -105) {
            Log.log(" * bad SC satellite height ratio");
            isValid = false;
        }
        return isValid;
    }

    public final void setCenterPts(String centerPts) {
        try {
            this.centerPts = Double.parseDouble(centerPts);
        } catch (NumberFormatException nex) {
            this.centerPts = -100;
        }
    }

    public final void setRegionOffsetPts(String regionOffsetPts) {
        try {
            this.regionOffsetPts = Double.parseDouble(regionOffsetPts);
        } catch (NumberFormatException nex) {
            this.regionOffsetPts = -101;
        }
    }

    public final void setHeightPts(String heightPts) {
        try {
            this.heightPts = Double.parseDouble(heightPts);
        } catch (NumberFormatException nex) {
            this.heightPts = -102;
        }
    }

    public final void setWidthPts(String widthPts) {
        try {
            this.widthPts = Double.parseDouble(widthPts);
        } catch (NumberFormatException nex) {
            this.widthPts = -103;
        }
    }

    public final void setUseSatellites(String useSatellites) {
        // Boolean.parseBoolean never throws: "TRUE" in any case gives true, and anything else,
        // including null, gives false. Once this setter is called, the null check in isValid
        // always passes.
        this.useSatellites = Boolean.parseBoolean(useSatellites);
    }

    public final void setSatelliteOffsetPts(String satelliteOffset) {
        try {
            this.satelliteOffsetPts = Double.parseDouble(satelliteOffset);
        } catch (NumberFormatException nex) {
            this.satelliteOffsetPts = -104;
        }
    }

    public final void setSatelliteHeightRatio(String satelliteHeightRatio) {
        try {
            this.satelliteHeightRatio = Double.parseDouble(satelliteHeightRatio);
        } catch (NumberFormatException nex) {
            this.satelliteHeightRatio = -105;
        }
    }

    public final void setVersion(String version) {
        try {
            this.version = Integer.parseInt(version);
        } catch (NumberFormatException nex) {
            Log.log("Bad version " + version);
            // The bad text is logged here, and -1 is left for isValid to judge through
            // isValidMode.
            this.version = -1;
        }
    }

    @Override
    /* package */Correction toEffect(Spectrum spectrum) {
        assert isValid();
        // The constructor takes height and width before the region offset, an order that differs
        // from the field order above.
        return new ShimCorrection(this.centerPts, this.heightPts, this.widthPts, this.regionOffsetPts, this.useSatellites.booleanValue(),
                this.satelliteOffsetPts, this.satelliteHeightRatio, this.version);
    }

}
