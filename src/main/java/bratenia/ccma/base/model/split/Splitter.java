package bratenia.ccma.base.model.split;

import bratenia.ccma.model.Simulation;

/**
 * The view of a simulation that the J-modifier dialog works with: the spin definitions of a system
 * as groups, their protons, their splits and the couplings between them. The first argument of
 * each method is the spin system.
 */
public final class Splitter
{
    private final Simulation simulation;

    public Splitter(final Simulation simulation)
    {
        if (simulation == null)
            throw new IllegalArgumentException();
        this.simulation = simulation;
    }

    /** @return the number of spin definitions */
    public int getGroupCount(final int ss) { return simulation.getSpinDefCount(ss); }

    /** @return the protons of the definition, which a split standing for it splits by */
    public int getSplitCount(final int ss, final int sd) { return simulation.getNumProtons(ss, sd); }

    /** @return the definitions coupled to sd */
    public int[] getCoupledGroups(final int ss, final int sd) { return simulation.getCouplingPartners(ss, sd); }

    /** @return the J coupling between the definitions, 0 if none */
    public double getValueBetween(final int ss, final int sd, final int other) { return simulation.getCouplingHz(ss, sd, other); }

    /** @return the number of splits of the definition */
    public int getCouplingCount(final int ss, final int sd) { return simulation.getSplitCount(ss, sd); }

    /** @return the factor of a split of the definition */
    public int getCouplingSplitCount(final int ss, final int sd, final int split) { return simulation.getSplitFactor(ss, sd, split); }

    /** @return the J value of a split of the definition */
    public double getCouplingValue(final int ss, final int sd, final int split) { return simulation.getSplitHz(ss, sd, split); }
}
