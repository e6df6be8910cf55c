package bratenia.ccma.album.legacy;

import bratenia.utils.log.Log;

/**
 * A coupling level of a legacy album template: level index, splitting factor and coupling in Hz.
 */
public class CouplingTemplate implements CouplingParams {
    private int levelIndex = -1;
    private int splittingFactor = -1;
    private double couplingHz = -1;

    @Override
    public int getJLevelIndex() {
        return levelIndex;
    }

    @Override
    public void setJLevelIndex(int level) {
        levelIndex = level;
    }

    public void setJLevelIndex(String level) {
        try {
            levelIndex = Integer.parseInt(level.trim());
        } catch (RuntimeException e) {
            Log.log("Bad index: " + level);
        }
    }

    @Override
    public int getSplittingFactor() {
        return splittingFactor;
    }

    public void setSplittingFactor(int factor) {
        splittingFactor = factor;
    }

    public void setSplittingFactor(String factor) {
        try {
            splittingFactor = Integer.parseInt(factor.trim());
        } catch (RuntimeException e) {
            Log.log("Bad factor string: " + factor);
        }
    }

    @Override
    public double getJCouplingHz() {
        return couplingHz;
    }

    public void setJCouplingHz(double hz) {
        couplingHz = hz;
    }

    public void setJCouplingHz(String hz) {
        try {
            couplingHz = Double.parseDouble(hz.trim());
        } catch (RuntimeException e) {
            Log.log("Bad Hz string: " + hz);
        }
    }

    /** @return true once index, splitting factor and coupling were all set */
    public boolean isValid() {
        return levelIndex >= 0 && splittingFactor >= 0 && couplingHz >= 0;
    }
}
