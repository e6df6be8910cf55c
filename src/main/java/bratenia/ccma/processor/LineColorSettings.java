/*
 * Keeps the Processor legend's spectrum, CSI and processing-tools lines in step with the color
 * preferences, in both directions. The constructor registers listeners on the processor settings,
 * the spectrum, the preferences and the legend model, and dispose removes them again. Most
 * handlers end in refreshLineColors, which copies preference colors and the axis description onto
 * whichever of those lines the legend holds, or in refreshSublineLabels, which loads four
 * preference colors into the legend's color cycler. Colors picked in the legend are written back
 * to their preference keys, and a contents listener keeps the spectrum group sorted by a fixed
 * rank.
 */
package bratenia.ccma.processor;

import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.legend.ColorChangeAdapter;
import bratenia.ccma.legend.ColorChangeListener;
import bratenia.ccma.legend.ContentsListener;
import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.overlay.OverlayContext;
import bratenia.ccma.app.sublinecache.ObservableDocument;
import bratenia.ccma.app.sublinecache.SubLineContext;
import bratenia.ccma.app.sublinecache.SubLineLabel;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;

import java.util.Comparator;
import java.util.List;

import javafx.scene.paint.Color;

/**
 * SubLineLabel implementation that keeps the Processor's legend line colors in step with the preferences.
 */
final class LineColorSettings extends SubLineLabel
{
    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------

    public LineColorSettings(ProcessorController processor)
    {
        // Hands the controller to the superclass as the sub-line context; getController later
        // casts that context back, which holds because only a ProcessorController is accepted
        // here.
        super(processor,"processor.color.overlaylines","processor.show.subline","processor.color.subline");
        // Wires every listener this class owns; dispose() undoes it through unbindListeners().
        bindListeners();
        // Loads the cycler palette once at construction so it matches the current preferences
        // before any preference change fires.
        refreshSublineLabels();
    }


    //--------------------------------------------------------------------------
    // Overridden Member Functions
    //--------------------------------------------------------------------------

    @Override
    public void dispose()
    {
        // Listeners are removed first, reaching the same settings, spectrum and legend objects
        // through getController() that they were registered on.
        unbindListeners();
        super.dispose();
    }

    /** Same as {@link #dispose()}. */
    public void release()
    {
        dispose();
    }


    /**
     * Recovers the ProcessorController by casting the context stored by the superclass.
     */
    protected ProcessorController getController()
    {
        return (ProcessorController) super.getSubLineContext();
    }


    @Override
    protected SubLineContext getSubLineContext()
    {
        return getController();
    }


    /**
     * The controller also serves as the overlay model.
     */
    @Override
    protected OverlayContext getModel()
    {
        return getController();
    }


    /**
     * Activating selects the spectrum line in the processor settings; deactivating clears the
     * selection with null rather than restoring an earlier line.
     */
    @Override
    protected void setActive(boolean active)
    {
        getController().getProcessorSettings().setSelectedLine(active? OverlayLinesProcessor.LineId.SPEC_LINE_ID : null);
    }


    /**
     * Values can't be set through this label; every call throws.
     */
    @Override
    protected void setValue(Object value)
    {
        throw new UnsupportedOperationException();
    }


    //--------------------------------------------------------------------------
    // Event Bindings & Handlers
    //--------------------------------------------------------------------------

    private void bindListeners()
    {
        // The lambdas below capture these two instances, so every handler works on the settings
        // and legend that exist at bind time.
        final OverlayLinesProcessor settings = getController().getProcessorSettings();
        final LegendModel legend = settings.getLegendModel();

        // Adds the spectrum line when a spectral axis exists and removes it when none does.
        m_spectrumListener = source ->
        {
            if (settings.getSpectralAxis() != null)
            {
                // a spectrum opened over another one keeps the line
                if (!legend.containsLine(OverlayLinesProcessor.LineId.SPEC_LINE_ID))
                legend.addLine(OverlayLinesProcessor.LineId.SPEC_LINE_ID, BaseGraphModel.SPECTRUM_GROUP,
                    ProcessorMessages.legendSpectrumLineLabelText$, "", Preferences.getColor("processor.color.spectrum"),
                    Preferences.getBoolean("processor.show.specline"));
            }
            else
                legend.removeLine(OverlayLinesProcessor.LineId.SPEC_LINE_ID);
            // The line is added with an empty description, so this refresh is what fills it in
            // from describe(axis) and applies the preference color.
            refreshLineColors();
        };

        settings.addListener(m_spectrumListener, GraphState.GraphProperty.SPECTRUM);

        m_magnetListener = (source, cause) -> refreshLineColors();
        // Changes to the spectrum's PH and MAGNET_FREQ properties re-run refreshLineColors, which
        // rewrites the spectrum line's description and colors.
        settings.getSpectrum().addListener(m_magnetListener, Spectrum.Property.PH, Spectrum.Property.MAGNET_FREQ);

        m_sublineListener = key ->
        {
            if (!key.equals("customizer.color.subline"))
                refreshLineColors();
            // Every watched key also reloads the cycler palette, since all four palette colors
            // come from these keys.
            refreshSublineLabels();
        };

        Preferences.addListener(m_sublineListener, "processor.color.csi", "processor.color.processingtools",
            "processor.color.spectrum", "processor.color.subline");

        m_lineListener = new ColorChangeAdapter()
        {
            @Override
            public void lineChanged(Object lineKey, Object groupKey)
            {
                // Group keys are compared by identity; any line change inside the spectrum group
                // re-applies preference colors and the description.
                if (groupKey == BaseGraphModel.SPECTRUM_GROUP)
                    refreshLineColors();
            }


            @Override
            public void colorChanged(Object lineKey, Object groupKey, Color color)
            {
                // The new color is read back from the legend rather than taken from the color
                // argument, then stored under the preference key matching the line.
                if (lineKey == OverlayLinesProcessor.LineId.SPEC_LINE_ID)
                    Preferences.setColor("processor.color.spectrum", legend.getColor(OverlayLinesProcessor.LineId.SPEC_LINE_ID));
                if (lineKey == OverlayLinesProcessor.LineId.CSI_LINE_ID)
                    Preferences.setColor("processor.color.csi", legend.getColor(OverlayLinesProcessor.LineId.CSI_LINE_ID));
                if (lineKey == OverlayLinesProcessor.LineId.PROC_TOOL_LINE_ID)
                    Preferences.setColor("processor.color.processingtools", legend.getColor(OverlayLinesProcessor.LineId.PROC_TOOL_LINE_ID));
            }
        };

        // One adapter serves all three lines; colorChanged tells them apart by lineKey.
        legend.addLineListener(OverlayLinesProcessor.LineId.SPEC_LINE_ID, m_lineListener);
        legend.addLineListener(OverlayLinesProcessor.LineId.CSI_LINE_ID, m_lineListener);
        legend.addLineListener(OverlayLinesProcessor.LineId.PROC_TOOL_LINE_ID, m_lineListener);

        // Whenever the spectrum group's contents change, its lines are sorted by LineOrder and
        // written back as the group order. Example: [PROC_TOOL, SPEC, CSI] ranks 3, 0, 2 and
        // becomes [SPEC, CSI, PROC_TOOL].
        m_sortListener = contents ->
        {
            if (legend.hasGroup(BaseGraphModel.SPECTRUM_GROUP))
            {
                final List<Object> lines = legend.getLines(BaseGraphModel.SPECTRUM_GROUP);
                // A line key outside the four ranked ones makes the sort throw
                // IllegalStateException.
                lines.sort(m_lineOrder);
                legend.setLineOrder(BaseGraphModel.SPECTRUM_GROUP, lines);
            }
        };

        legend.addContentsListener(BaseGraphModel.SPECTRUM_GROUP, m_sortListener);
    }


    /**
     * Each removal mirrors a registration in bindListeners().
     */
    private void unbindListeners()
    {
        getController().getProcessorSettings().removeListener(m_spectrumListener);
        getController().getProcessorSettings().getSpectrum().removeListener(m_magnetListener, new Object[]{null});
        Preferences.removeListener(m_sublineListener);
        getController().getProcessorSettings().getLegendModel().removeLineListener(m_lineListener);
        getController().getProcessorSettings().getLegendModel().removeContentsListener(m_sortListener);
    }


    /**
     * Called at construction and on each watched preference change, so the palette always carries
     * the latest values, in the order CSI, processing tools, sub-line, spectrum.
     */
    private void refreshSublineLabels()
    {
        getController().getProcessorSettings().getLegendModel().getColorCycler()
            .setPalette(Preferences.getColor("processor.color.csi"),
                Preferences.getColor("processor.color.processingtools"),
                Preferences.getColor("processor.color.subline"),
                Preferences.getColor("processor.color.spectrum"));
    }

    /**
     * Only lines already in the legend are updated; missing ones are skipped, never added.
     */
    private void refreshLineColors()
    {
        final OverlayLinesProcessor settings = getController().getProcessorSettings();
        final LegendModel legend = settings.getLegendModel();
        final SpectralAxis axis = settings.getSpectralAxis();
        if (legend.containsLine(OverlayLinesProcessor.LineId.SPEC_LINE_ID))
        {
            legend.setDescription(OverlayLinesProcessor.LineId.SPEC_LINE_ID, describe(axis));
            legend.setColor(OverlayLinesProcessor.LineId.SPEC_LINE_ID, Preferences.getColor("processor.color.spectrum"));
        }
        if (legend.containsLine(OverlayLinesProcessor.LineId.CSI_LINE_ID))
            legend.setColor(OverlayLinesProcessor.LineId.CSI_LINE_ID, Preferences.getColor("processor.color.csi"));
        if (legend.containsLine(OverlayLinesProcessor.LineId.PROC_TOOL_LINE_ID))
            legend.setColor(OverlayLinesProcessor.LineId.PROC_TOOL_LINE_ID, Preferences.getColor("processor.color.processingtools"));
    }

    //--------------------------------------------------------------------------
    // Private Classes
    //--------------------------------------------------------------------------

    /**
     * An implementation of Comparator which sorts lines in the following order:
     * <ul>
     * <li>Spectrum</li>
     * <li>SubLine</li>
     * <li>CSI line</li>
     * <li>Processing Tools</li>
     * </ul>
     */
    private static class LineOrder implements Comparator<Object>
    {
        @Override
        public int compare(Object line1, Object line2)
        {
            // Compares the boxed ranks, so SPEC (0) sorts before SUBLINE (1), CSI (2) and
            // PROC_TOOL (3).
            return rank(line1).compareTo(rank(line2));
        }

        /**
         * Keys are matched by identity; any other key throws IllegalStateException.
         */
        private Integer rank(Object lineKey)
        {
            if (lineKey == OverlayLinesProcessor.LineId.SPEC_LINE_ID)
                return 0;
            else if (lineKey == ObservableDocument.SUBLINE_ID)
                return 1;
            else if (lineKey == OverlayLinesProcessor.LineId.CSI_LINE_ID)
                return 2;
            else if (lineKey == OverlayLinesProcessor.LineId.PROC_TOOL_LINE_ID)
                return 3;
            else
                throw new IllegalStateException();
        }
    }

    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------

    private final LineOrder m_lineOrder = new LineOrder();
    /**
     * Kept so unbindListeners can remove the exact instances; they stay null until bindListeners
     * runs.
     */
    private StateListener m_spectrumListener;
    private Spectrum.Listener m_magnetListener;
    private PreferenceListener m_sublineListener;
    private ColorChangeListener m_lineListener;
    private ContentsListener m_sortListener;
}
