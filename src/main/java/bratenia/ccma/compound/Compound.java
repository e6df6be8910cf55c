package bratenia.ccma.compound;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.core.data.compound.ReferenceUnit;
import bratenia.ccma.core.model.compound.ClusterData;
import bratenia.ccma.core.model.compound.EvaluationContext;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.Level;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.core.values.Cluster;
import bratenia.utils.expr.Expression;
import bratenia.utils.range.Range;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;

/**
 * A library compound as the Compound Builder edits it and the Profiler fits it: its details
 * (author, CCID, pulse sequence, pH range, magnet frequency, comment), its clusters of peaks and,
 * while it is profiled, the spectral axis, channel map, concentration and fitted cluster
 * positions. Peaks are addressed by cluster and peak index or by a {@link ClusterIndex}.
 */
public class Compound extends BaseSeries implements Compound2, bratenia.ccma.core.data.compound.RangedCompound,
    bratenia.ccma.core.model.compound.CompoundDetails, bratenia.ccma.core.model.compound.CompoundProfile,
    bratenia.ccma.core.model.compound.CompoundSettings, bratenia.ccma.common.model.compound.CompoundEntry, bratenia.ccma.common.data.spectrum.AxisConfig
{
    private long ccid = -1L;
    private String pulseSequence = "";
    private Range phRange = PH.DEFAULT_RANGE;
    private double frequency = 800.0; // a new compound's, as the Builder's default spectrum and the import's default scale
    private Expression calibrationConc = Expression.of(1.0);
    private long lastSaved = System.currentTimeMillis();
    private java.nio.file.Path source = null;
    private SpectralAxis axis = null;
    private ChannelMap channelMap = null;
    private Concentration concentration = Concentration.EMPTY;

    public Compound()
    {
        super();
    }

    /** A copy of the compound, with its details, clusters and profiling state. */
    public Compound(final Compound source)
    {
        super(source);
        synchronized (source)
        {
            ccid = source.ccid;
            pulseSequence = source.pulseSequence;
            phRange = source.phRange;
            frequency = source.frequency;
            calibrationConc = source.calibrationConc;
            lastSaved = source.lastSaved;
            this.source = source.source;
            axis = source.axis;
            channelMap = source.channelMap;
            concentration = source.concentration;
        }
    }

    // ---- details -------------------------------------------------------------------------------

    /** @return the author, kept as the compound's label (the library record's label) */
    public String getAuthor() { return getLabel(); }

    public void setAuthor(final Object author)
    {
        setLabel(author == null ? "" : author.toString());
    }

    /** @return the CCID of the metacompound this compound stands for, or -1 */
    public synchronized long getCcid() { return ccid; }

    public void setCcid(final long ccid)
    {
        checkWritable();
        synchronized (this)
        {
            this.ccid = ccid;
        }
    }

    /** @param ccid the CCID, or null for none */
    public void setCcid(final Long ccid)
    {
        setCcid(ccid == null ? -1L : ccid.longValue());
    }

    /** @return true for a compound that comes with the program: a reference compound, by its label as the library tells them */
    public boolean isBuiltIn() { return bratenia.ccma.common.AppResources.isBrateniaPackage(getLabel()); }

    @Override
    public synchronized String getPulseSequence() { return pulseSequence; }

    public void setPulseSequence(final String pulseSequence)
    {
        checkWritable();
        synchronized (this)
        {
            this.pulseSequence = pulseSequence == null ? "" : pulseSequence;
        }
    }

    /** @return the pH range the compound was built for */
    @Override
    public synchronized Range getPhRange() { return phRange; }

    public void setPhRange(final Range range)
    {
        checkWritable();
        synchronized (this)
        {
            phRange = range == null ? PH.DEFAULT_RANGE : range;
        }
    }

    /** @return the magnet frequency (MHz) of the spectrum the compound was built on */
    public synchronized double getFrequency() { return frequency; }

    @Override
    public double getMagnetFrequencyMHz() { return getFrequency(); }

    public void setFrequency(final double mhz) { setSpecFrequency(mhz); }

    public void setSpecFrequency(final double mhz)
    {
        checkWritable();
        synchronized (this)
        {
            frequency = mhz;
        }
    }

    /** @return the concentration (mM) the compound's heights are given for */
    public synchronized Expression getCalibrationConcMM() { return calibrationConc; }

    public void setConcentration(final Expression concentration)
    {
        checkWritable();
        synchronized (this)
        {
            calibrationConc = concentration == null ? Expression.of(1.0) : concentration;
        }
    }

    /** The file's comment: the notes of the compound details. */
    @Override
    public String getComment() { return getNotes(); }

    public void setComment(final String comment)
    {
        setNotes(comment == null ? "" : comment);
    }

    /** @return the last save time, in ms since the epoch */
    public synchronized long getLastSaved() { return lastSaved; }

    public long getLastSaveDateMs() { return getLastSaved(); }

    public void setTimestamp(final long ms)
    {
        checkWritable();
        synchronized (this)
        {
            lastSaved = ms;
        }
    }

    public void setId(final java.util.UUID uuid) { setUuid(uuid); }

    /** Records the file the compound was imported from. */
    public void setSource(final java.nio.file.Path file)
    {
        checkWritable();
        synchronized (this)
        {
            source = file;
        }
    }

    public AnalysisMethod getAnalysisMethod() { return getType(); }

    public AnalysisMethod getMethod() { return getType(); }

    public AnalysisMethod getFitStyle() { return getType(); }

    public void setAnalysisMethod(final AnalysisMethod method) { setType(method); }

    public void setMethod(final AnalysisMethod method) { setType(method); }

    /** Equal compounds have equal details too; the profiling state is not compared. */
    @Override
    public boolean equals(final Object o)
    {
        if (!super.equals(o) || !(o instanceof Compound))
            return false;
        final Compound c = (Compound) o;
        // The other compound's details are copied under its own lock, one lock at a time.
        final Object[] other;
        synchronized (c)
        {
            other = new Object[] { c.ccid, c.pulseSequence, c.phRange, c.frequency, c.calibrationConc };
        }
        synchronized (this)
        {
            return ccid == (Long) other[0] && pulseSequence.equals(other[1]) && phRange.equals(other[2])
                && frequency == (Double) other[3] && calibrationConc.equals(other[4]);
        }
    }

    // ---- Compound2 -----------------------------------------------------------------------------

    @Override
    public bratenia.ccma.app.data.compound.model.Compound getKey()
    {
        return getCompound();
    }

    @Override
    public long getVersion() { return getLastSaved(); }

    @Override
    public long getRecordCcid() { return getCcid() > 0 ? getCcid() : -1L; }

    // ---- identity in a profile -----------------------------------------------------------------

    @Override
    public bratenia.ccma.app.data.compound.model.Compound getCompound()
    {
        return new bratenia.ccma.app.data.compound.model.Compound(getUuid(), getLastSaved(), getName());
    }

    /** @return the compound's id in a profile */
    public CompoundId getId() { return getCompound(); }

    /** @return the clusters of the compound, by its identity */
    public bratenia.ccma.core.data.compound.cluster.ClusterSet getClusterSet()
    {
        return new bratenia.ccma.core.data.compound.cluster.ClusterSet(getCompound());
    }

    public String getUid() { return getUuid().toString(); }

    // ---- profiling -----------------------------------------------------------------------------

    /** Evaluates the expressions with the values of the axis (null: none). */
    public void setSpectralAxis(final SpectralAxis axis)
    {
        synchronized (this)
        {
            this.axis = axis;
        }
        setParams(axis);
    }

    public void setAxis(final SpectralAxis axis) { setSpectralAxis(axis); }

    /** Uses the spectrum's axis, if it has one. */
    public void setSpectrum(final Spectrum spectrum)
    {
        setSpectralAxis(spectrum instanceof SpectralAxis ? (SpectralAxis) spectrum : null);
    }

    public synchronized SpectralAxis getSpectralAxis() { return axis; }

    /** Takes the concentration and cluster levels of the compound from the channel map; null detaches it, keeping its concentration. */
    public void setChannelMap(final ChannelMap map)
    {
        synchronized (this)
        {
            channelMap = map;
            concentration = map == null ? concentration : map.getConcentration(getCompound());
        }
        setDimension(map);
    }

    /** Resets the profiling state: no axis, no channel map, no fit. */
    public void initialize()
    {
        setChannelMap(null);
        setSpectralAxis(null);
    }

    public synchronized Concentration getConcentration() { return concentration; }

    /** Sets the concentration, which is also the unit the peak heights are given in (as a channel map sets it); null: the default. */
    public void setConcentration(final Concentration concentration)
    {
        synchronized (this)
        {
            this.concentration = concentration == null ? Concentration.DEFAULT : concentration;
        }
        setUnit(concentration);
    }

    /** Moves the cluster by the transform (ppm) a fit found or the user set; null or unmoved: no transform. */
    public void setCluster(final int cluster, final Cluster value)
    {
        setLevel(cluster, value);
    }

    public void setShift(final int cluster, final Cluster value) { setCluster(cluster, value); }

    public void setClusterFit(final int cluster, final Cluster value) { setCluster(cluster, value); }

    /** Places the cluster at the level given as a transform; null or unmoved: at its own peaks. */
    public void setLevel(final int cluster, final Cluster level)
    {
        setLevel(cluster, level == null || level.isUnmoved() ? Level.ZERO : Level.of(level.getValue()));
    }

    /** @return the position of the cluster (ppm), with its transform */
    public double getClusterPosition(final int cluster)
    {
        return getValue(cluster);
    }

    public double getOffset(final int cluster) { return getClusterPosition(cluster); }

    public double getClusterShift(final int cluster) { return getClusterPosition(cluster); }

    public double getLocation(final int cluster) { return getValue(cluster); }

    public double getClusterCenter(final int cluster) { return getValue(cluster); }

    public double getPeakCenter(final int cluster) { return getValue(cluster); }

    public double getCenter(final int cluster) { return getValue(cluster); }

    public void forEachCluster(final IntConsumer action)
    {
        for (int c = 0, n = getClusterCount(); c < n; c++)
            action.accept(c);
    }

    public IntStream clusterIndices() { return IntStream.range(0, getClusterCount()); }

    public IntStream indexStream() { return clusterIndices(); }

    public int size() { return getClusterCount(); }

    public int getSize() { return getClusterCount(); }

    public double getValueAt(final int cluster) { return getValue(cluster); }

    /** @return the values derived from the compound's spectral axis */
    public SpectralAxis getDefaultParameters() { return getSpectralAxis(); }

    /** Evaluates the expressions with the values of the axis. */
    public void applyParameters(final SpectralAxis axis) { setParams(axis); }

    /** @return the score of the compound's peaks within the range (null: all) on the axis */
    public bratenia.ccma.core.units.ConcentrationResult integrate(final Range range, final SpectralAxis axis)
    {
        return calculateScore(range, axis);
    }

    /** @return the molecular weight, as an expression */
    public Expression getMass() { return Expression.of(getMolecularWeight()); }

    /** @return the value of the scale the heights are multiplied by */
    public double getIntensity() { return getScale().getValue(); }

    // ---- clusters ------------------------------------------------------------------------------

    public boolean hasCluster(final int cluster) { return cluster >= 0 && cluster < getClusterCount(); }

    public boolean containsCluster(final int cluster) { return hasCluster(cluster); }

    public boolean isValidCluster(final int cluster) { return hasCluster(cluster); }

    public boolean isClusterPresent(final int cluster) { return hasCluster(cluster); }

    public boolean isClusterVisible(final int cluster) { return hasCluster(cluster) && group(cluster).visible; }

    /** Adds an empty cluster at the end. */
    public void addCluster() { insertCluster(getClusterCount(), null); }

    /** @return the span the cluster's line is drawn over (ppm) */
    public Range getLine(final int cluster) { return getClusterRange(cluster); }

    public Expression getTransformLow(final int cluster) { return getLowerBoundExpression(cluster); }

    public Expression getTransformHigh(final int cluster) { return getUpperBoundExpression(cluster); }

    public Expression getLowerLimit(final int cluster) { return getLowerBoundExpression(cluster); }

    public Expression getUpperLimit(final int cluster) { return getUpperBoundExpression(cluster); }

    public Expression getLowerBound(final int cluster) { return getLowerBoundExpression(cluster); }

    public Expression getUpperBound(final int cluster) { return getUpperBoundExpression(cluster); }

    public void setTransformLow(final int cluster, final Expression e) { setLowerBoundExpression(cluster, e); }

    public void setTransformHigh(final int cluster, final Expression e) { setUpperBoundExpression(cluster, e); }

    public void setLowerExpression(final int cluster, final Expression e) { setLowerBoundExpression(cluster, e); }

    public void setUpperExpression(final int cluster, final Expression e) { setUpperBoundExpression(cluster, e); }

    /** @return the span the cluster's transform may move in (ppm) */
    public Range getTransformRange(final int cluster) { return getBounds(cluster); }

    public Range getWindowRange(final int cluster) { return getBounds(cluster); }

    /** @return the span of the cluster's peak centers (ppm) */
    public Range getRange(final int cluster) { return getRange(cluster, false); }

    /** @return the span the cluster's peaks cover, with their widths (ppm) */
    public Range getClusterRange(final int cluster) { return getRange(cluster, true); }

    @Override
    public Range getClusterRange(final int cluster, final boolean safe) { return getRange(cluster, safe); }

    /** @return the cluster's height (area) expression */
    public Expression getHeight(final int cluster) { return group(cluster).height; }

    /** @return the cluster's width expression */
    public Expression getWidth(final int cluster) { return group(cluster).width; }

    public void setHeight(final int cluster, final Expression e)
    {
        checkWritable();
        synchronized (this)
        {
            group(cluster).height = e;
        }
        firePeakDataChanged();
    }

    public void setWidth(final int cluster, final Expression e)
    {
        checkWritable();
        synchronized (this)
        {
            group(cluster).width = e;
        }
        firePeakDataChanged();
    }

    public double getHeightValue(final int cluster) { return evaluate(getHeight(cluster), 0.0); }

    /** @return the span of the heights of the cluster's peaks */
    public Range getHeightRange(final int cluster)
    {
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (int p = 0, n = getPeakCount(cluster); p < n; p++)
        {
            final double h = getCellError(cluster, p);
            lo = Math.min(lo, h);
            hi = Math.max(hi, h);
        }
        return lo > hi ? Range.EMPTY : new Range(lo, hi);
    }

    /** @return the number of clusters that have no peaks */
    public int getUnassignedCount(final int cluster) { return hasCluster(cluster) && getPeakCount(cluster) == 0 ? 1 : 0; }

    // ---- peaks ---------------------------------------------------------------------------------

    /** @return the number of peaks of all clusters */
    public int getPeakCount()
    {
        int n = 0;
        for (int c = 0, count = getClusterCount(); c < count; c++)
            n += getPeakCount(c);
        return n;
    }

    /** @return the number of rows, one per cluster; a row's values are its peaks' centers */
    public int getRowCount() { return getClusterCount(); }

    public double getValue(final int cluster, final int peak) { return getCellValue(cluster, peak); }

    public boolean isValidPeak(final int cluster, final int peak) { return hasCluster(cluster) && peak >= 0 && peak < getPeakCount(cluster); }

    public boolean hasCell(final int cluster, final int peak) { return isValidPeak(cluster, peak); }

    public boolean hasPeak(final ClusterIndex i) { return isValidPeak(i.getCluster(), i.getPeak()); }

    public boolean containsPeak(final ClusterIndex i) { return hasPeak(i); }

    public boolean isValid(final ClusterIndex i) { return hasPeak(i); }

    /** Adds a peak of the given height, center and width to the end of the cluster. */
    public void addPeak(final int cluster, final Expression height, final Expression center, final Expression width)
    {
        insertExpression(cluster, getPeakCount(cluster), center, width, height);
    }

    public void removePeak(final int cluster, final int peak) { removeExpression(cluster, peak); }

    /** @return the peak's center (ppm), with its cluster's level */
    public double getPpm(final int cluster, final int peak) { return getCellValue(cluster, peak); }

    public double getPpm(final ClusterIndex i) { return getPpm(i.getCluster(), i.getPeak()); }

    public double getPeakPosition(final int cluster, final int peak) { return getPpm(cluster, peak); }

    public double getPeakCenter(final int cluster, final int peak) { return getPpm(cluster, peak); }

    public double getLinePosition(final int cluster, final int peak) { return getPpm(cluster, peak); }

    public double getCenter(final int cluster, final int peak) { return getPpm(cluster, peak); }

    public double getCenter(final ClusterIndex i) { return getPpm(i); }

    public double getChemicalShift(final ClusterIndex i) { return getPpm(i); }

    public double getClusterCenterValue(final ClusterIndex i) { return getPpm(i); }

    /** @return the peak's center (ppm), which the Edit Peaks dialog bounds a shift of several peaks by */
    public double getCenterPosition(final ClusterIndex i) { return getPpm(i); }

    /** @return the peak's width */
    public double getWidth(final int cluster, final int peak) { return getCellWeight(cluster, peak); }

    public double getWidth(final ClusterIndex i) { return getWidth(i.getCluster(), i.getPeak()); }

    public double getPeakWidth(final int cluster, final int peak) { return getWidth(cluster, peak); }

    public double getPeakWidth(final ClusterIndex i) { return getWidth(i); }

    public double getLineWidth(final int cluster, final int peak) { return getWidth(cluster, peak); }

    public double getLineWidth(final ClusterIndex i) { return getWidth(i); }

    public double getClusterWidthValue(final ClusterIndex i) { return getWidth(i); }

    /** @return the peak's height, in the current concentration unit */
    public double getSi(final int cluster, final int peak) { return getCellError(cluster, peak); }

    public double getPeakHeight(final int cluster, final int peak) { return getSi(cluster, peak); }

    public double getHeight(final ClusterIndex i) { return getSi(i.getCluster(), i.getPeak()); }

    public double getAmplitudeValue(final ClusterIndex i) { return getHeight(i); }

    public double getPeakSize(final ClusterIndex i) { return getHeight(i); }

    /** @return the peak's height expression */
    public Expression getAmplitude(final int cluster, final int peak) { return getErrorExpression(cluster, peak); }

    public Expression getAmplitude(final ClusterIndex i) { return getAmplitude(i.getCluster(), i.getPeak()); }

    public void setAmplitude(final ClusterIndex i, final Expression e) { setErrorExpression(i.getCluster(), i.getPeak(), e); }

    public Expression getClusterCenter(final ClusterIndex i) { return getValueExpression(i.getCluster(), i.getPeak()); }

    public void setClusterCenter(final ClusterIndex i, final Expression e) { setValueExpression(i.getCluster(), i.getPeak(), e); }

    public void setPpmExpression(final ClusterIndex i, final Expression e) { setClusterCenter(i, e); }

    public Expression getClusterWidth(final ClusterIndex i) { return getWeightExpression(i.getCluster(), i.getPeak()); }

    public void setClusterWidth(final ClusterIndex i, final Expression e) { setWeightExpression(i.getCluster(), i.getPeak(), e); }

    public void setWidthExpression(final ClusterIndex i, final Expression e) { setClusterWidth(i, e); }

    /** @return the value of the peak's ratio expression; 1 if it has none */
    public double getClusterRatio(final ClusterIndex i) { return evaluate(getRatioExpression(i.getCluster(), i.getPeak()), 1.0); }

    /** @return a copy of the peak's values, which {@link #setState} puts back */
    public Object getState(final int cluster, final int peak) { return new Peak(peak(cluster, peak)); }

    /** Puts back the values taken by {@link #getState}; null clears only the state kept with the peak. */
    public void setState(final int cluster, final int peak, final Object state)
    {
        checkWritable();
        synchronized (this)
        {
            final Peak p = peak(cluster, peak);
            if (state instanceof Peak)
            {
                final Peak s = (Peak) state;
                p.value = s.value; p.weight = s.weight; p.error = s.error; p.phase = s.phase; p.ratio = s.ratio; p.area = s.area;
                invalidateCaches(); // the evaluated centers, widths and heights of the old expressions
            }
            p.state = state instanceof Peak ? ((Peak) state).state : state;
        }
        firePeakDataChanged();
    }

    /** Clears the state kept with the peak. */
    public void unset(final ClusterIndex i) { setState(i.getCluster(), i.getPeak(), null); }

    /** @return the peaks' centers (ppm), by peak */
    public Map<ClusterIndex, Double> getPositionMap()
    {
        final Map<ClusterIndex, Double> map = new HashMap<>();
        for (int c = 0, n = getClusterCount(); c < n; c++)
            for (int p = 0, m = getPeakCount(c); p < m; p++)
                map.put(new ClusterIndex(c, p), getPpm(c, p));
        return map;
    }

    /** @return the center (ppm) of the cluster, as the pH sensitivities place it */
    public Double getPosition(final int cluster)
    {
        return getClusterCenter(cluster);
    }

    /** @return the values the expressions are evaluated with, as a context */
    public EvaluationContext getContext() { return new EvaluationContext(getVariables()); }

    /** @return the units a shift may be given in, at the compound's magnet frequency */
    public ReferenceUnit getReferenceUnit() { return new ReferenceUnit(getFrequency()); }

    /** @return the values the expressions are evaluated with, for the fields that edit them */
    public bratenia.ccma.core.model.compound.Project getProject()
    {
        return new bratenia.ccma.core.model.compound.Project(getVariables());
    }

    /** @return the values the expressions are evaluated with */
    public Map<String, Double> getVariables()
    {
        return new HashMap<>(getParams());
    }

    // ---- Profiler: details, model and settings of a loaded compound ----------------------------

    public long getMetaCompoundId() { return getCcid(); }

    public boolean containsPeak(final int cluster) { return hasCluster(cluster); }

    /** @return 0 while the cluster lies within its transform window, -1 below it, 1 above it */
    public int getClusterState(final int cluster) { return classifyValue(cluster); }

    /** @return a copy of the cluster's peaks, which {@link #setClusterData} puts back */
    public ClusterData getClusterData(final int cluster) { return new ClusterData(group(cluster).copy()); }

    /** Inserts the cluster at the index, the later clusters moving up by one. */
    public void setClusterData(final int cluster, final ClusterData data)
    {
        insertCluster(cluster, null);
        replaceClusterState(cluster, data.getState());
    }

    /** UNCLUSTERED puts the cluster back at level zero, so its peaks sit at their own positions. */
    public void setLevel(final int cluster, final bratenia.ccma.core.types.ClusterMode mode)
    {
        if (mode == bratenia.ccma.core.types.ClusterMode.UNCLUSTERED)
            setLevel(cluster, Level.ZERO);
    }

    public int getShiftDirection(final int cluster) { return classifyValue(cluster); }

    public double getHeight(final int cluster, final int peak) { return getPeakHeight(cluster, peak); }

    public double getPeakAmplitude(final int cluster, final int peak) { return getPeakHeight(cluster, peak); }

    public double getPeakLineWidth(final int cluster, final int peak) { return getLineWidth(cluster, peak); }

    public void attachSpectrum(final SpectralAxis axis) { setSpectralAxis(axis); }

    public void attachChannels(final ChannelMap channels) { setChannelMap(channels); }

    public int getTransformDirection() { return compareLevels(); }

    public java.util.Collection<Integer> getBaseIndices() { return clusterIndices().boxed().collect(java.util.stream.Collectors.toList()); }

    public java.util.Collection<Integer> getPeakIndices(final int base)
    {
        return IntStream.range(0, getPeakCount(base)).boxed().collect(java.util.stream.Collectors.toList());
    }

    public double getCentroid(final int base, final int peak) { return getPpm(base, peak); }

    /** @return the number of clusters with a transform window (a finite side of their bounds) */
    public int getTransformCount()
    {
        int count = 0;
        for (int c = 0, n = getClusterCount(); c < n; c++)
        {
            final Range bounds = getBounds(c);
            if (!Double.isInfinite(bounds.getMin()) || !Double.isInfinite(bounds.getMax()))
                count++;
        }
        return count;
    }

    private double evaluate(final Expression e, final double otherwise)
    {
        try
        {
            return e.evaluate(getParams(), true, true, true, true, true);
        }
        catch (Exception ex)
        {
            return otherwise;
        }
    }
}
