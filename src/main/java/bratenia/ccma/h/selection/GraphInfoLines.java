/*
 * Builds the text lines shown on the spectrum graph for the current overlay selection. These are
 * the ids or count of the selected clusters, their center, the shifted position of a single
 * cluster, and the known concentration or area of the single filtered compound. Listeners created
 * in the constructor watch the overlay state, the line model, the cache manager's selection and
 * the meta compound registry, and call refresh() when a relevant change arrives. dispose() removes
 * those same instances before handing over to the base class. updateLines chains four append
 * methods, each taking the next free line index and returning the index after any line it added.
 * Hover and sumline texts get a percentage suffix measured against getTotalArea().
 */
package bratenia.ccma.h.selection;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase;
import bratenia.ccma.overlay.GraphInfoBase;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.fit.ChangeListener2;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.fit.ModelListener;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.core.model.compound.CompoundDetails;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.metacompound.ClusterListener;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.ui.text.format.ConcentrationFormat;
import bratenia.ccma.core.units.ConcUnit;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.ConcentrationResult;
import bratenia.ccma.core.units.Scale;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.Palette;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.cache.LineController;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.range.Range;

import com.google.common.collect.Iterables;

import java.text.DecimalFormat;
import java.util.Set;

import javafx.scene.paint.Color;

final class GraphInfoLines extends GraphInfoBase {

    private final ProfilerApplication owner;
    /**
     * The unit given here is only a starting value: appendCenter and appendClusterTransformed
     * reset it to the current location unit before each use.
     */
    private final ConcentrationFormat ppmFormat = new ConcentrationFormat(Unit.PPM);
    /**
     * Reset in appendKnownLines to whichever concentration unit is about to be displayed, which
     * may not be mmol/L.
     */
    private final ConcentrationFormat mmolFormat = new ConcentrationFormat(ConcUnit.MMOL_PER_LITRE);
    private final ConcentrationFormat areaFormat = new ConcentrationFormat(ConcentrationResult.class);
    /**
     * The percent pattern multiplies by 100 and keeps the spaces and parentheses as literals, so
     * 0.25 formats as "  ( 25% )".
     */
    private final DecimalFormat percentFormat = new DecimalFormat("  ( #% )");
    
    /**
     * The four listener instances are kept so unregisterListeners can remove exactly the objects
     * that were added; they stay null until registerListeners runs.
     */
    private StateListener stateListener = null;
    private ChangeListener2 modelListener = null;
    private LineController.SelectionListener selectionListener = null;
    private ClusterListener unitListener = null;

    GraphInfoLines(ProfilerApplication owner) {
        super(owner);
        this.owner = owner;
        // Registration happens in the constructor, so refresh() can be triggered by any event that
        // arrives after construction.
        registerListeners();
    }
    
    @Override
    public void dispose() {
        // Listeners are removed first so that none of them can call refresh() after the base class
        // has been disposed.
        unregisterListeners();
        super.dispose();
    }

    private void registerListeners() {
    	OverlayLines overlayLines = owner.getOverlayLines();
        // The same six event kinds are tested here and passed at registration. A kind added to
        // only one of the two lists is either never delivered or delivered and ignored.
        stateListener = event -> {
            if (OverlayLines.ChangeEvent.CONC_UNIT.equals(event) ||
            		OverlayLines.ChangeEvent.SELECTED_CLUSTERS_PR.equals(event) ||
            		OverlayLines.ChangeEvent.HOVERED_CLUSTER.equals(event) ||
            		OverlayLines.ChangeEvent.SELECTED_COMPOUNDS_PR.equals(event) ||
            		CnxDocumentBase.ChangeKind.METAPROFILE.equals(event) ||
            		GraphState.GraphProperty.SPECTRUM.equals(event)) {
                refresh();
            }
        };
        overlayLines.addListener(stateListener,
                OverlayLines.ChangeEvent.CONC_UNIT,
                OverlayLines.ChangeEvent.SELECTED_CLUSTERS_PR,
                OverlayLines.ChangeEvent.HOVERED_CLUSTER,
                OverlayLines.ChangeEvent.SELECTED_COMPOUNDS_PR,
                CnxDocumentBase.ChangeKind.METAPROFILE,
                GraphState.GraphProperty.SPECTRUM);
        
        // Each callback skips refresh() when inhibitUI is true, so updates that suppress the UI
        // leave the info lines untouched.
        modelListener = new ModelListener() {
            @Override
            public void concentrationChanged(Compound compound, Concentration oldConc, Concentration newConc, boolean inhibitUI) {
                if (!inhibitUI) refresh();
            }
            @Override
            public void clusterChanged(Cluster cluster, bratenia.ccma.core.values.Cluster oldClusterNMR, bratenia.ccma.core.values.Cluster newClusterNMR, boolean inhibitUI) {
                if (!inhibitUI) refresh();
            }
            @Override
            public void modelChanged(boolean inhibitUI) {
                if (!inhibitUI) refresh();
            }
        };
        owner.getOverlayLines().getLines().addListener(false, modelListener);
        
        // compoundUpdated refreshes only when the updated compound is the one whose details are
        // selected; selectionUpdated refreshes whenever any compound details are selected.
        selectionListener = new LineController.SelectionListener() {
            @Override
            public void compoundUpdated(Compound compound) {
                CompoundDetails selectedCompd = owner.getOverlayLines().getSelectedCompoundDetails();
                if (selectedCompd != null && selectedCompd.getCompound().equals(compound)) {
                    refresh();
                }
            }
            @Override
            public void selectionUpdated() {
                if (owner.getOverlayLines().getSelectedCompoundDetails() != null) {
                    refresh();
                }
            }
        };
        owner.getCacheManager().addSelectionListener(selectionListener);
        
        unitListener = (toAdd, toRemove, modified) -> {
    	    // Meta compound changes only affect the display when concentrations are shown in mg/dL.
    	    CompoundDetails compd = owner.getOverlayLines().getSelectedCompoundDetails();
    	    if (compd != null) {
    	        if (overlayLines.getConcUnit() == ConcUnit.MG_PER_DLITRE) {
    	            refresh();
    	        }
    	    }  	    
    	};
    	MetaCompoundRegistry.addListener(unitListener);
    }

    /**
     * Each call mirrors one registration in registerListeners and uses the stored instance.
     */
    private void unregisterListeners() {
        owner.getOverlayLines().removeListener(stateListener);
        owner.getOverlayLines().getLines().removeListener(modelListener);
        owner.getCacheManager().removeSelectionListener(selectionListener);
        MetaCompoundRegistry.removeListener(unitListener);
    }
    
    @Override
    protected String getHoverText(String hoveredPpmText) {
        // Hover text always carries a 100 percent suffix, "  ( 100% )", unless the total area is
        // below 0.001, in which case the suffix is empty.
        return super.getHoverText(hoveredPpmText) + formatPercent(1.0);
    }

    /**
     * Returns null if the axis, its reference, the channels or the range is missing. It returns an
     * empty string if the sumline has no area in the range, and otherwise the area text plus its
     * share of the total.
     */
    @Override
    protected String getSumlineText() {
        String sumlineAreaText = null;

        OverlayLines overlay = owner.getOverlayLines();
        ChannelMap channels = overlay.getChannels();
        SpectralAxis spectralAxis = overlay.getSpectralAxis();
        // The range of the selected location filter is taken in points, the unit the sumline area
        // is computed over here.
        Range range = getSelectedLocFilter().getRange(Unit.PTS);
        
        if (spectralAxis != null && spectralAxis.getReference() != null && channels != null && range != null) {
            ConcentrationResult result = owner.getSumlineController().getSumline().getArea(range);

            if (result.isEmpty()) {
               sumlineAreaText = "";
            } else {
                double area = result.getValue();
                double totalArea = getTotalArea();
                // Example: area 2.5 with total area 10 appends "  ( 25% )". A zero total makes the
                // ratio infinite or NaN, and formatPercent drops the suffix.
                sumlineAreaText = Messages.printf(Messages.graphInfoLinesSumlineAreaText$, formatArea(area)) +
                        formatPercent(area / totalArea);
            }
        }

        return sumlineAreaText;
    }
    
    /**
     * Returns percentage as a formatted string if there is percent data to format
     * @param pctValue the percentage to format, expressed as a fraction where 1.0 is 100%
     * @return the formatted string, empty if the value is not finite or the total area is too small
     */
    private String formatPercent(double pctValue) {
        // The total is fetched again here rather than passed in, so hover text and sumline text
        // both check it independently.
        double totalArea = getTotalArea();
        
        // The suffix is blank for a non-finite fraction or a total below 0.001. For example, a
        // total of 0.0005 hides even a finite ratio.
        return (Double.isInfinite(pctValue) ||
                Double.isNaN(pctValue) ||
                totalArea < 0.001) ?
                        "" :
                            percentFormat.format(pctValue);
    }

    @Override
    protected void updateLines() {
        appendKnownLines(appendClusterTransformed(appendCenter(appendClusterIds(0))));        
    }
    
    /**
     * Known concentration (peak-based) or known area of the selected compound.
     */
    private int appendKnownLines(int iLine) { 
        OverlayLines overlay = owner.getOverlayLines();
        SpectralAxis spectralAxis = overlay.getSpectralAxis();
        ChannelMap channels = overlay.getChannels();
        Compound filteredCompound = overlay.getSingleCompound();
        CompoundDetails compdDetails = overlay.getSelectedCompoundDetails();
        // No line is added unless a single compound is filtered and its details, the spectral axis
        // and the channel map are all present.
        if (filteredCompound == null || spectralAxis == null || channels == null || compdDetails == null) {
            return iLine;
        }

        boolean hasKnownConc = !channels.getConcentration(filteredCompound).isUnknown();
        boolean hasLineSel = overlay.getSelectedClusters().size() > 0;
        boolean hasLineHovered = overlay.getHoveredCluster() != null;

        // Peak-based compounds show a known concentration only when it is not unknown and a
        // cluster is selected or hovered. Other methods show the cached area whenever a cluster is
        // selected or hovered, whether or not the concentration is known.
        if (compdDetails.getAnalysisMethod() == AnalysisMethod.PEAK_BASED) {
            if (hasKnownConc && (hasLineSel || hasLineHovered)) {
                Concentration conc = channels.getConcentration(filteredCompound);
                // compdDetails is non-null at this point, so the scale always comes from the
                // registry entry for its meta compound id.
                Scale scale = (compdDetails != null) ? MetaCompoundRegistry.getById(compdDetails.getMetaCompoundId()).getScale() : Scale.NONE;
                ConcUnit unit = overlay.getConcUnit();
                // Scales that need a molar unit are not shown in mg/dL. With the overlay set to
                // mg/dL, such a compound is shown with an mmol/L value and label instead.
                if (scale.requiresMolarUnit() && unit == ConcUnit.MG_PER_DLITRE) {
                	unit = ConcUnit.MMOL_PER_LITRE;
                }
                // The formatter unit must match the unit passed to getValue so that the number and
                // the label agree.
                mmolFormat.setUnit(unit);
                String s = Messages.printf(Messages.graphInfoLinesKnownConcText$, mmolFormat.format(conc.getValue(unit, scale)), unit.getLabel());
                addLine(s, iLine++);
            }
        }
        else {
            if (hasLineSel || hasLineHovered) {
                ConcentrationResult result = owner.getCacheManager().getAreaResult(filteredCompound);
                // An empty cached area result adds no line and leaves the index unchanged.
                if (!result.isEmpty()) {
                    String s = Messages.printf(Messages.graphInfoLinesKnownAreaText$, areaFormat.format(result.getValue()));
                    addLine(s, iLine++);
                }
            }
        }
        
        return iLine;
    }

    /**
     * Ids or number of the selected clusters, or the id of the hovered cluster.
     */
    private int appendClusterIds(int iLine) {
        OverlayLines overlay = owner.getOverlayLines();
        SpectralAxis spectralAxis = overlay.getSpectralAxis();
        ChannelMap channels = overlay.getChannels();
        
        Compound filteredCompound = overlay.getSingleCompound();
        if (filteredCompound == null || spectralAxis == null || channels == null) {
            return iLine;
        }

        // Cluster ids appear only for compounds with a known concentration.
        boolean hasKnownConc = !channels.getConcentration(filteredCompound).isUnknown();
        boolean hasLineHovered = overlay.getHoveredCluster() != null;
        boolean hasLineSel = overlay.getSelectedClusters().size() > 0;

        // The preference is read on every update, so toggling it takes effect at the next refresh.
        final boolean showLineIds = Preferences.getBoolean("platform.clusterids.show");
        // A selection takes precedence over hovering; the hovered cluster is used only when
        // nothing is selected.
        if (hasKnownConc && (hasLineSel || hasLineHovered)) {
            if (hasLineSel) {
                Set<Cluster> selClusters = overlay.getSelectedClusters();
                int selCnt = selClusters.size();
                Cluster cluster = Iterables.getFirst(selClusters, null);
                String s;
                // With ids shown and exactly one cluster selected, that cluster's id is printed.
                // Otherwise the count is printed, in plural form unless it is 1; for example, 3
                // selected clusters print the count 3.
                if (showLineIds && selCnt == 1) {
                    s = Messages.printf(Messages.plural(Messages.graphInfoLinesSelectedClusterIDText$), cluster.getId());
                } else {
                    s = Messages.printf(Messages.pluralize(Messages.graphInfoLinesSelectedClustersText$, (selCnt != 1)), selCnt);
                }
                addLine(s, iLine++);
            } else if (hasLineHovered && showLineIds) {
                Cluster cluster = overlay.getHoveredCluster();
                String s = Messages.printf(Messages.singular(Messages.graphInfoLinesSelectedClusterIDText$), cluster.getId());
                addLine(s, iLine++);
            }
        }
        
        return iLine;
    }

    /**
     * Center location of the selected or hovered clusters.
     */
    private int appendCenter(int iLine) {
        OverlayLines overlay = owner.getOverlayLines();
        SpectralAxis spectralAxis = overlay.getSpectralAxis();
        ChannelMap channels = overlay.getChannels();
        CompoundDetails compd = overlay.getSelectedCompoundDetails();      
        Compound filteredCompound = overlay.getSingleCompound();

        if (filteredCompound == null || compd == null || spectralAxis == null || channels == null) {
            return iLine;
        }
        
        boolean hasKnownConc = !channels.getConcentration(filteredCompound).isUnknown();
        
        Set<Cluster> selClusters = overlay.getSelectedClusters();
        boolean hasLineSel = selClusters.size() > 0;
        boolean hasLineHovered = overlay.getHoveredCluster() != null;
        
        if (hasKnownConc && (hasLineSel || hasLineHovered)) {
            // leftEdge collects the largest center and rightEdge the smallest, starting from
            // opposite infinities so the first cluster sets both.
            double leftEdge = Double.NEGATIVE_INFINITY;
            double rightEdge = Double.POSITIVE_INFINITY;

            if (hasLineSel) {
                for (Cluster cluster : selClusters) {
                    double center = compd.getClusterCenter(cluster.getId());
                    leftEdge = Math.max(leftEdge, center);
                    rightEdge = Math.min(rightEdge, center);
                }
            } else {
                assert(hasLineHovered);
                leftEdge = rightEdge = compd.getClusterCenter(overlay.getHoveredCluster().getId());
            }
            // Example: centers 1.2, 3.4 and 2.0 give leftEdge 3.4, rightEdge 1.2 and a center of
            // 2.3 ppm. A single cluster yields its own center.
            double centerPpm = (rightEdge + leftEdge) / 2.0;

            // The plural text is used for a selection, including a selection of one, and the
            // singular text for a hovered cluster.
            String s = Messages.pluralize(Messages.graphInfoLinesCenterText$, hasLineSel);

            Unit locUnit = owner.getOverlayLines().getLocationUnit();
            // Centers are computed in ppm and only converted to the overlay's location unit for
            // display, with the formatter set to the same unit.
            double value = spectralAxis.convert(Unit.PPM, locUnit, centerPpm);
            this.ppmFormat.setUnit(locUnit);
            addLine(Messages.printf(s, ppmFormat.format(value), locUnit.getLabel()), iLine++);
        }
        
        return iLine;
    }

    /**
     * Cluster transformed to current locator
     */
    private int appendClusterTransformed(int iLine) {
        OverlayLines overlay = owner.getOverlayLines();
        SpectralAxis spectralAxis = overlay.getSpectralAxis();
        ChannelMap channels = overlay.getChannels();
        CompoundDetails compd = owner.getOverlayLines().getSelectedCompoundDetails();      
        Compound filteredCompound = overlay.getSingleCompound();

        if (filteredCompound == null || compd == null || spectralAxis == null || channels == null) {
            return iLine;
        }
        
        boolean hasKnownConc = !channels.getConcentration(filteredCompound).isUnknown();
        
        Set<Cluster> selClusters = overlay.getSelectedClusters();
        boolean hasLineSel = selClusters.size() > 0;
        boolean hasLineHovered = overlay.getHoveredCluster() != null;
        
        // The existing note covers this exit; the index is returned unchanged.
        if (!hasKnownConc || (!hasLineSel && !hasLineHovered)) {
            // Transformed cluster strings are shown only for known concentrations 
            // and cluster saved/selected or hovered.
            return iLine;
        }
        
        Cluster cluster = null;
        // With two or more clusters selected, cluster stays null and no line is added, even if
        // another cluster is hovered.
        if (hasLineSel) {
            if (selClusters.size() == 1) {
                cluster = Iterables.getOnlyElement(selClusters);
            }
        } else if (hasLineHovered) {
            cluster = overlay.getHoveredCluster();
        }
        if (cluster == null) {
            return iLine;
        }
        // Any nonzero cluster state draws the line in the highlight color; otherwise null is
        // passed as the color.
        boolean highlighted = compd.getClusterState(cluster.getId()) != 0;
        Color color = (highlighted) ? Palette.HIGHLIGHT : null;
        String s;
        bratenia.ccma.core.values.Cluster clusterNMR = channels.getClusterShift(cluster);
        // A moved cluster shows its position in the current location unit; an unmoved one shows a
        // fixed message.
        if (!clusterNMR.isUnmoved()) {
            Unit locUnit = owner.getOverlayLines().getLocationUnit();
            double ppmValue = clusterNMR.getPosition(locUnit, spectralAxis);
            ppmFormat.setUnit(locUnit);
            s = Messages.printf(Messages.graphInfoLinesClusterTransformedText$, ppmFormat.format(ppmValue), locUnit.getLabel());
        } else {
            s = Messages.graphInfoLinesClusterUnmovedText$;
        }
        addLine(s, color, iLine++);

        return iLine;
    }
}
