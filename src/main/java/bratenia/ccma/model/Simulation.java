package bratenia.ccma.model;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.core.simulation.lineshape.LineShape;
import bratenia.ccma.core.common.peaks.PeakSet;
import bratenia.ccma.core.data.spin.SpinModel;
import bratenia.utils.events.EventBus;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.Matrices;
import no.uib.cipr.matrix.NotConvergedException;
import no.uib.cipr.matrix.SymmDenseEVD;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * The document of the Spin Simulator: spin systems of spin definitions (equivalent protons at one
 * shift, with a width and first-order J-splits), J couplings between the definitions of a system,
 * and one scaling factor per system. Spin systems are simulated exactly: the spin Hamiltonian of
 * each system is diagonalised and its transitions give the lines; splits are applied to those
 * lines afterwards. Indices: ss = spin system, sd = spin definition, k = split; -1 for ss in the
 * counts means all systems.
 */
public class Simulation extends SpinSystemModel implements SpinModel
{
    /** Most spins a spin system may hold; the Hamiltonian grows as 2^n. */
    public static final int MAX_SPINS = 11;

    /** Lines closer than this (Hz) are one line; lighter lines are dropped. */
    private static final double SAME_HZ = 1e-3, NO_INTENSITY = 1e-9;

    /** The least intensity (protons) of a definition's part of a line that makes it a line of the definition too. */
    private static final double SHARE_MIN = 1e-4;

    private final EventSource eventSource = new EventSource();

    /** A simulation of one empty spin system. */
    public Simulation()
    {
        super();
    }

    /** A deep copy, without listeners. */
    public Simulation(final SpinSystemModel that)
    {
        super(that);
    }

    // ------------------------------------------------------------------ listeners

    public void addListener(final SpinSystemListener listener)
    {
        addListener(listener, false);
    }

    public EventSource getEventSource()
    {
        return eventSource;
    }

    /** Feeds the listeners of another bus (a dispatcher) with this simulation's notices. */
    public final class EventSource
    {
        public void attach(final EventBus dispatcher)
        {
            getObservable().subscribeAll(dispatcher);
        }

        public void detach(final EventBus dispatcher)
        {
            getObservable().unsubscribeAll(dispatcher);
        }
    }

    // ------------------------------------------------------------------ spin systems

    public int getSubSystemCount() { return getSystemCount(); }

    public boolean hasSpinSystem(final int ss) { return ss >= 0 && ss < getSystemCount(); }

    public void addSpinSystem(final int index) { addSystem(index); }

    public double getScaleFactor(final int ss) { return getScale(ss); }

    public double getScalingFactor(final int ss) { return getScale(ss); }

    /** The factor the lines of the system are drawn and fitted with. */
    public double getIntensity(final int ss) { return getScale(ss); }

    /** Replaces the spin systems of this simulation by copies of those of another. */
    public void replaceWith(final SpinSystemModel that)
    {
        final int old = getSystemCount();
        for (int ss = 0; ss < that.getSystemCount(); ss++)
            restoreSystem(old + ss, that.saveSystem(ss));
        for (int ss = 0; ss < old; ss++)
            removeSystem(0);
    }

    // ------------------------------------------------------------------ spin definitions

    public int getSpinDefinitionCount(final int ss) { return getSpinDefCount(ss); }

    @Override
    public int getDefinitionCount(final int ss) { return getSpinDefCount(ss); }

    public boolean hasSpinDef(final int ss, final int sd) { return hasSpinSystem(ss) && sd >= 0 && sd < getSpinDefCount(ss); }

    public boolean isSpinDefAvailable(final int ss, final int sd) { return hasSpinDef(ss, sd); }

    public boolean isValidSelection(final int ss, final int sd) { return hasSpinDef(ss, sd); }

    @Override
    public void insertDefinition(final int ss, final int sd, final int numProtons, final double centerPpm, final double widthSw)
    {
        addSpinDef(ss, sd, numProtons, widthSw, centerPpm);
    }

    /** Inserts a copy of a definition saved by getSavedDefinition (its splits, not its couplings). */
    public void insertDefinition(final int ss, final int sd, final Object saved)
    {
        restoreSite(ss, sd, saved);
    }

    public Object getSavedDefinition(final int ss, final int sd) { return saveSite(ss, sd); }

    /** Removes a definition; its couplings must be removed first. */
    @Override
    public void removeDefinition(final int ss, final int sd) { removeSpinDef(ss, sd); }

    public int getNumProtons(final int ss, final int sd) { return getSpinCount(ss, sd); }

    public int getProtonCount(final int ss, final int sd) { return getSpinCount(ss, sd); }

    public int getProtons(final int ss, final int sd) { return getSpinCount(ss, sd); }

    public void setProtons(final int ss, final int sd, final int numProtons) { setSpinCount(ss, sd, numProtons); }

    @Override
    public double getCenter(final int ss, final int sd) { return getCenterPpm(ss, sd); }

    @Override
    public void setCenter(final int ss, final int sd, final double centerPpm) { setCenterPpm(ss, sd, centerPpm); }

    public double getWidthSw(final int ss, final int sd) { return getWidth(ss, sd); }

    // ------------------------------------------------------------------ splits (J-modifiers)

    public int getNextSplitIndex(final int ss, final int sd) { return getSplitCount(ss, sd); }

    public boolean hasSplit(final int ss, final int sd, final int k) { return hasSpinDef(ss, sd) && k >= 0 && k < getSplitCount(ss, sd); }

    public int getSplitFactor(final int ss, final int sd, final int k) { return getSite(ss, sd).getSplitFactor(k); }

    public int getProtons(final int ss, final int sd, final int k) { return getSplitFactor(ss, sd, k); }

    public double getSplitHz(final int ss, final int sd, final int k) { return getSite(ss, sd).getSplitHz(k); }

    public double getSplitValue(final int ss, final int sd, final int k) { return getSplitHz(ss, sd, k); }

    public double splitAt(final int ss, final int sd, final int k) { return getSplitHz(ss, sd, k); }

    public double splitValue(final int ss, final int sd, final int k) { return getSplitHz(ss, sd, k); }

    public void setSplitValue(final int ss, final int sd, final int k, final double hz)
    {
        setSplitProperty(ss, sd, k, SpinDef.SPLIT_HZ, hz);
    }

    /** Adds a split of the factor and Hz at index k (-1 appends). */
    public void addSplit(final int ss, final int sd, final int k, final int factor, final double hz)
    {
        final int index;
        synchronized (this)
        {
            final SpinDef def = getSite(ss, sd);
            index = k < 0 ? def.getSplitCount() : k;
            def.insertSplit(index, factor, hz);
        }
        getObservable().publish(l -> ((SpinSystemListener) l).splitAdded(ss, sd, index));
    }

    public void removeSplit(final int ss, final int sd, final int k)
    {
        synchronized (this)
        {
            getSite(ss, sd).removeSplit(k);
        }
        getObservable().publish(l -> ((SpinSystemListener) l).splitRemoved(ss, sd, k));
    }

    // ------------------------------------------------------------------ couplings

    /** @return the number of couplings of the system, or of all for -1 */
    public int getCouplingCount(final int ss)
    {
        if (ss == -1)
            return getCouplingCount();
        int n = 0;
        for (int sd = 0; sd < getSpinDefCount(ss); sd++)
            n += getCouplingPartners(ss, sd).length;
        return n / 2;
    }

    public int[] getNeighbors(final int ss, final int sd) { return getCouplingPartners(ss, sd); }

    public int[] getCoupledSpinDefs(final int ss, final int sd) { return getCouplingPartners(ss, sd); }

    public double getCouplingValue(final int ss, final int a, final int b) { return getCouplingHz(ss, a, b); }

    public double getCouplingConstant(final int ss, final int a, final int b) { return getCouplingHz(ss, a, b); }

    public double getPairValue(final int ss, final int a, final int b) { return getCouplingHz(ss, a, b); }

    public double getLinkValue(final int ss, final int a, final int b) { return getCouplingHz(ss, a, b); }

    public double couplingAt(final int ss, final int a, final int b) { return getCouplingHz(ss, a, b); }

    public boolean isCoupled(final int ss, final int a, final int b)
    {
        return Arrays.binarySearch(getCouplingPartners(ss, a), b) >= 0;
    }

    /** Couples a and b, which must not be coupled yet. */
    public void addPair(final int ss, final int a, final int b, final double hz) { addCoupling(ss, a, b, hz); }

    /** Sets the coupling of a and b, coupling them if they were not. */
    public void setLink(final int ss, final int a, final int b, final double hz)
    {
        if (isCoupled(ss, a, b))
            setCouplingHz(ss, a, b, hz);
        else
            addCoupling(ss, a, b, hz);
    }

    public void setPairValue(final int ss, final int a, final int b, final double hz) { setCouplingHz(ss, a, b, hz); }

    public void removePair(final int ss, final int a, final int b) { removeCoupling(ss, a, b); }

    public void removeLink(final int ss, final int a, final int b) { removeCoupling(ss, a, b); }

    // ------------------------------------------------------------------ validity and lines

    /** @return whether every system can be simulated: no more than MAX_SPINS spins in each */
    public boolean isValid()
    {
        for (int ss = 0; ss < getSystemCount(); ss++)
            if (getSpinCount(ss) > MAX_SPINS)
                return false;
        return true;
    }

    /**
     * @return the groups of the PeakSet that belong to the definitions: one group per spin, in
     * definition order (see SpinSystem.flatIndicesOf)
     */
    public int[] getPeakIndices(final int ss, final int... spinDefs)
    {
        synchronized (this)
        {
            return getSpinSystem(ss).flatIndicesOf(spinDefs);
        }
    }

    public int[] getPeakIndices(final int ss, final Collection<Integer> spinDefs)
    {
        return getPeakIndices(ss, spinDefs.stream().mapToInt(Integer::intValue).toArray());
    }

    public PeakSet computeLines(final int ss, final SpectralAxis axis) { return getPeakSet(ss, axis); }

    /** The lines of the system as one line shape: a peak per spin, of the widest definition's width. */
    @Override
    public LineShape getLineShape(final int ss, final Spectrum spectrum)
    {
        final PeakSet set = getPeakSet(ss, spectrum instanceof SpectralAxis ? (SpectralAxis) spectrum : new SpectralAxis(spectrum));
        final double[][] positions = new double[set.getSpinDefCount()][], intensities = new double[positions.length][];
        double width = 0;
        for (int g = 0; g < positions.length; g++)
        {
            positions[g] = new double[set.getPeakCount(g)];
            intensities[g] = new double[positions[g].length];
            for (int p = 0; p < positions[g].length; p++)
            {
                positions[g][p] = set.getPeakPosition(g, p);
                intensities[g][p] = set.getIntensity(g, p);
            }
            width = Math.max(width, set.getLineWidth(g));
        }
        return new LineShape(positions, intensities, width);
    }

    /**
     * Simulates one spin system on the axis: one group per spin (see getPeakIndices), positions in
     * points, intensities of one per proton before the scaling factor, widths of the definition
     * times the axis Hz width.
     */
    public PeakSet getPeakSet(final int ss, final SpectralAxis axis)
    {
        final SpinDef[] defs;
        final double[][] j;
        synchronized (this)
        {
            final SpinSystem system = getSpinSystem(ss);
            defs = new SpinDef[system.getSpinDefCount()];
            for (int d = 0; d < defs.length; d++)
                defs[d] = new SpinDef(system.getSpinDef(d));
            j = new double[defs.length][defs.length];
            for (int a = 0; a < defs.length; a++)
                for (int b = 0; b < defs.length; b++)
                    if (a != b)
                        j[a][b] = system.getCoupling(system.getSpinDef(a), system.getSpinDef(b));
        }
        final double mhz = axis.getMagnetFreq();
        final double[] shiftsHz = new double[defs.length];
        for (int d = 0; d < defs.length; d++)
            shiftsHz[d] = defs[d].getCenterPpm() * mhz;
        final double[][][] lines = simulateHz(defs, shiftsHz, j);
        final List<double[]> positions = Lists.newArrayList(), intensities = Lists.newArrayList();
        final List<Double> widths = Lists.newArrayList();
        for (int d = 0; d < defs.length; d++)
        {
            final int n = defs[d].getSpinCount();
            final double[] pts = new double[lines[d][0].length], perSpin = new double[pts.length];
            for (int i = 0; i < pts.length; i++)
            {
                pts[i] = axis.ppmToPts(lines[d][0][i] / mhz);
                perSpin[i] = lines[d][1][i] / n;
            }
            for (int s = 0; s < n; s++)
            {
                positions.add(pts);
                intensities.add(perSpin);
                widths.add(defs[d].getWidth() * axis.getHzWidth());
            }
        }
        return new PeakSet(positions.toArray(new double[0][]), intensities.toArray(new double[0][]),
                widths.stream().mapToDouble(Double::doubleValue).toArray());
    }

    /**
     * The lines of each definition, in Hz: result[d][0] the frequencies, result[d][1] the part of
     * each line's intensity that the definition's spins carry (one per proton in total).
     */
    static double[][][] simulateHz(final SpinDef[] defs, final double[] shiftsHz, final double[][] jHz)
    {
        int n = 0;
        for (final SpinDef d : defs)
            n += d.getSpinCount();
        if (n > MAX_SPINS)
            throw new IllegalStateException(n + " spins are more than " + MAX_SPINS);
        final int[] defOf = new int[n];
        for (int d = 0, s = 0; d < defs.length; d++)
            for (int i = 0; i < defs[d].getSpinCount(); i++)
                defOf[s++] = d;
        // basis states as bit masks (bit set: spin alpha), blocked by the number of alpha spins
        final List<List<Integer>> blocks = Lists.newArrayList();
        for (int k = 0; k <= n; k++)
            blocks.add(Lists.newArrayList());
        for (int state = 0; state < (1 << n); state++)
            blocks.get(Integer.bitCount(state)).add(state);
        final int[] indexInBlock = new int[1 << n];
        final RealMatrix[] vectors = new RealMatrix[n + 1];
        final double[][] energies = new double[n + 1][];
        for (int k = 0; k <= n; k++)
        {
            final List<Integer> block = blocks.get(k);
            for (int i = 0; i < block.size(); i++)
                indexInBlock[block.get(i)] = i;
            final double[][] h = new double[block.size()][block.size()];
            for (int i = 0; i < block.size(); i++)
            {
                final int state = block.get(i);
                for (int p = 0; p < n; p++)
                {
                    h[i][i] += shiftsHz[defOf[p]] * sz(state, p);
                    for (int q = p + 1; q < n; q++)
                    {
                        final double jpq = defOf[p] == defOf[q] ? 0 : jHz[defOf[p]][defOf[q]];
                        if (jpq == 0)
                            continue;
                        h[i][i] += jpq * sz(state, p) * sz(state, q);
                        if (((state >> p) & 1) != ((state >> q) & 1))
                            h[i][indexInBlock[state ^ (1 << p) ^ (1 << q)]] += jpq / 2;
                    }
                }
            }
            try
            {
                final SymmDenseEVD eig = SymmDenseEVD.factorize(new DenseMatrix(h));
                energies[k] = eig.getEigenvalues();
                vectors[k] = new Array2DRowRealMatrix(Matrices.getArray(eig.getEigenvectors()), false);
            }
            catch (final NotConvergedException e)
            {
                throw new IllegalStateException(e);
            }
        }
        final List<List<double[]>> perDef = Lists.newArrayList();
        for (int d = 0; d < defs.length; d++)
            perDef.add(Lists.newArrayList());
        final double norm = Math.pow(2, n - 1);
        // transitions k alpha -> k-1 alpha through the lowering operators of each spin
        for (int k = 1; k <= n; k++)
        {
            final List<Integer> upper = blocks.get(k), lower = blocks.get(k - 1);
            // lowering matrix of each definition in the product basis (lower x upper)
            final double[][][] minus = new double[defs.length][lower.size()][upper.size()];
            for (int i = 0; i < upper.size(); i++)
                for (int p = 0; p < n; p++)
                    if (((upper.get(i) >> p) & 1) == 1)
                        minus[defOf[p]][indexInBlock[upper.get(i) ^ (1 << p)]][i] += 1;
            final RealMatrix vu = vectors[k], vl = vectors[k - 1];
            final RealMatrix[] amp = new RealMatrix[defs.length];
            for (int d = 0; d < defs.length; d++)
                amp[d] = vl.transpose().multiply(new Array2DRowRealMatrix(minus[d], false)).multiply(vu);
            for (int f = 0; f < lower.size(); f++)
                for (int i = 0; i < upper.size(); i++)
                {
                    double total = 0, squares = 0;
                    for (int d = 0; d < defs.length; d++)
                    {
                        total += amp[d].getEntry(f, i);
                        squares += amp[d].getEntry(f, i) * amp[d].getEntry(f, i);
                    }
                    if (total * total < NO_INTENSITY)
                        continue;
                    final double hz = energies[k][i] - energies[k - 1][f];
                    // each definition carries the part of the line its own amplitude makes: never negative
                    for (int d = 0; d < defs.length; d++)
                        perDef.get(d).add(new double[] { hz, total * total * amp[d].getEntry(f, i) * amp[d].getEntry(f, i) / squares / norm });
                }
        }
        final double[][][] result = new double[defs.length][][];
        for (int d = 0; d < defs.length; d++)
        {
            List<double[]> lines = merge(perDef.get(d));
            // a part under SHARE_MIN of a proton (a weakly coupled neighbour's line) is not its line
            lines.removeIf(line -> line[1] < SHARE_MIN);
            for (int s = 0; s < defs[d].getSplitCount(); s++)
                lines = merge(split(lines, defs[d].getSplitFactor(s), defs[d].getSplitHz(s)));
            result[d] = new double[2][lines.size()];
            for (int i = 0; i < lines.size(); i++)
            {
                result[d][0][i] = lines.get(i)[0];
                result[d][1][i] = lines.get(i)[1];
            }
        }
        return result;
    }

    private static double sz(final int state, final int spin)
    {
        return ((state >> spin) & 1) == 1 ? 0.5 : -0.5;
    }

    /** First-order split of each line into factor+1 lines, binomially weighted, hz apart. */
    private static List<double[]> split(final List<double[]> lines, final int factor, final double hz)
    {
        final List<double[]> out = Lists.newArrayList();
        for (final double[] line : lines)
        {
            double weight = 1 / Math.pow(2, factor);
            for (int m = 0; m <= factor; m++)
            {
                out.add(new double[] { line[0] + (m - factor / 2.0) * hz, line[1] * weight });
                weight = weight * (factor - m) / (m + 1);
            }
        }
        return out;
    }

    /** Sorts the lines by frequency, sums those at one frequency and drops those without intensity. */
    private static List<double[]> merge(final List<double[]> lines)
    {
        lines.sort((a, b) -> Double.compare(a[0], b[0]));
        final List<double[]> out = Lists.newArrayList();
        for (final double[] line : lines)
        {
            final double[] last = out.isEmpty() ? null : out.get(out.size() - 1);
            if (last != null && line[0] - last[0] < SAME_HZ)
                last[1] += line[1];
            else
                out.add(line.clone());
        }
        out.removeIf(line -> Math.abs(line[1]) < NO_INTENSITY);
        return out;
    }
}
