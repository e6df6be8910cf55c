package bratenia.ccma.a.c.c.regionselect;

import bratenia.ccma.app.Messages;
import bratenia.ccma.common.SpectrumMath;
import bratenia.ccma.core.units.ConcentrationResult;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.core.ui.graph.labels.AxisLabelOverlay;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.ui.text.format.ConcentrationFormat;
import bratenia.utils.StringUtils2;
import bratenia.utils.range.Range;

import java.util.Set;

/**
 * Abstract class provides the base for number readouts of the selected region.  This class:
 * <ul>
 * <li> Fills up to three label lines: the region length, the spectrum area and optional extra info
 * <li> Listens for x scale, spectrum and region changes and repaints
 * <li> Functions to fill out the label content for PPM, HZ and Points
 * </ul>
 * <p>
 * Subclasses may override {@code formatHzPpm}, {@code formatSpectrumArea}, {@code getSpectrumData} and {@code getExtraInfo}.
 */
public abstract class RegionInfoBase extends AxisLabelOverlay {
  /**
   * Reset to NaN by the listener on any x scale, spectrum or region change; getRegionArea
   * recomputes it once.
   */
  private double cachedArea = Double.NaN; // NaN until the area is computed

  private final ConcentrationFormat ppmFormatter = new ConcentrationFormat(Unit.PPM);
  private final ConcentrationFormat spectrumFormatter = new ConcentrationFormat(ConcentrationResult.class);

  private StateListener selectionListener;

  protected RegionInfoBase(GraphView app) {
    super(app);
    installListeners();
  }

  @Override
  public void dispose() {
    uninstallListeners();
    super.dispose();
  }

    private void installListeners() {
    selectionListener = o -> {
      cachedArea = Double.NaN;
      requestRefresh();
    };

    getGraphState().addListener(selectionListener, GraphProperty.XSCALE, GraphProperty.SPECTRUM, GraphProperty.SELECTED_REGION);
  }

    private void uninstallListeners() {
    getGraphState().removeListener(selectionListener);
  }

  @Override
  protected void onRefresh() {
    super.onRefresh();
    // All lines are cleared first, so lines left unfilled by this refresh stay empty.
    for (Integer line : (Set<Integer>) getLabelLines()) {
      setLabel(null, line.intValue());
    }

    if (getGraphState().getRegionInUnits(Unit.PTS) != null) {
      updateInfoLines();
    }
    else {
      noRegionSelected();
    }
  }

  /**
   * Invoked by onRefresh, after the label lines were cleared, when no region is selected.  Does nothing by default.
   */
  protected void noRegionSelected() {
  }

    private final void updateInfoLines() {
    final GraphState model = getGraphState();
    final Unit xUnit = getGraphState().getXUnit();

    // region length in points, or in Hz and ppm when the x unit is not points
    final Range pointRegion = model.getRegionInUnits(Unit.PTS);
    final double ptLength = pointRegion == null ? 0 : pointRegion.getLength();
    final String ptProcessInfo;

    // A zero-length region, or none at all, leaves out the length line.
    if (ptLength == 0) {
      ptProcessInfo = null;
    }
    else if (xUnit == Unit.PTS) {
      ppmFormatter.setUnit(xUnit);
      ptProcessInfo = Messages.printf(Messages.regionInfoLinesLengthPts$, ppmFormatter.format(ptLength), xUnit.getSymbol());
    }
    else {
      final Range hzRegion = model.getRegionInUnits(Unit.HZ);
      final double hzLength = hzRegion == null ? 0 : hzRegion.getLength();
      final Range ppmRegion = model.getRegionInUnits(Unit.PPM);
      final double ppmLength = ppmRegion == null ? 0 : ppmRegion.getLength();

      // One formatter is switched between units, so the unit must be set right before each format
      // call.
      ppmFormatter.setUnit(Unit.HZ);
      final String hzLengthTx = ppmFormatter.format(hzLength);
      ppmFormatter.setUnit(Unit.PPM);
      final String ppmLengthTx = ppmFormatter.format(ppmLength);

      ptProcessInfo = formatHzPpm(hzLengthTx, ppmLengthTx);
    }

    final SpectralAxis data = getSpectrumData();
    final double[] spectrumIntensities = data == null ? null : data.getIntensities();
    final Range processRegion = model.getRegionInUnits(Unit.PTS);
    final boolean noData = data == null ? true : data.isEmpty();
    // The area line is shown only when there are intensities, a region and a non-empty spectrum.
    final boolean hasRawOrFreezeData = spectrumIntensities != null && processRegion != null && !noData;

    final String intensityInfo;

    if (hasRawOrFreezeData) {
      final String areaText = formatSpectrumArea(formatArea(getRegionArea()));
      intensityInfo = areaText;
    }
    else {
      intensityInfo = null;
    }

    final String extraInfo = getExtraInfo();

    // Fill the labels
    int index = 0;

    // Only non-blank lines are filled and the index advances only then, so the lines stay packed
    // from line 0 without gaps.
    if (!StringUtils2.isBlank(ptProcessInfo))
      setLabel(ptProcessInfo, index++);

    if (!StringUtils2.isBlank(intensityInfo))
      setLabel(intensityInfo, index++);

    if (!StringUtils2.isBlank(extraInfo))
      setLabel(extraInfo, index++);
  }

  /**
   * Formats the region length in Hz and ppm for display.
   * <p>
   * Subclasses can override and do something of their own.
   */
  protected String formatHzPpm(String hzLengthTx, String ppmLengthTx) {
    return Messages.printf(Messages.regionInfoLinesLengthHz$, hzLengthTx, Unit.HZ.getSymbol(), ppmLengthTx, Unit.PPM.getSymbol());
  }

  /**
   * create the string used to display the spectrum area.  Subclasses can over-ride if necessary.
   */
  protected String formatSpectrumArea(String areaText) {
    return Messages.printf(Messages.regionInfoLinesSpectrumArea$, areaText);
  }

  /**
   * Returns the spectrum to measure, by default the graph's spectrum.
   */
  protected SpectralAxis getSpectrumData() {
    return getGraphState().getSpectrum();
  }

  /**
   * Returns an optional string put in the last label line.  This implementation returns null.
   */
  protected String getExtraInfo() {
    return null;
  }

  /**
   * Get the spectrum area within the current region, divided by the spectrum's scale ratio.
   */
  protected final double getRegionArea() {
    // NaN marks the area as not yet computed; a missing spectrum or region caches 0 rather than
    // NaN.
    if (Double.isNaN(cachedArea)) {
      final SpectralAxis data = getSpectrumData();
      final double[] spectrumIntensities = data == null ? null : data.getIntensities();
      final Range processRegion = getGraphState().getRegionInUnits(Unit.PTS);
      final boolean noData = data == null ? true : data.isEmpty();
      final boolean hasRawOrFreezeData = spectrumIntensities != null && processRegion != null && !noData;

      if (hasRawOrFreezeData) {
        final double area = SpectrumMath.integrate(spectrumIntensities, processRegion);
        // Divided by the spectrum's scale ratio, for example a raw integral of 500 with a ratio of
        // 2 gives 250.
        cachedArea = area / data.getScaleRatio();
      }
      else {
        cachedArea = 0;
      }
    }

    assert !Double.isNaN(cachedArea);
    return cachedArea;
  }

  /**
   * Format the given area converting it to a string for display in spot readouts.
   */
  protected final String formatArea(double area) {
    return spectrumFormatter.format(area);
  }
}
