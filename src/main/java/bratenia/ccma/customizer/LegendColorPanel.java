/*
 * Provides the legend label for the customizer's compound, selection and sub lines, and keeps the
 * lines customizer's legend model in step with the compound and the selection. A state listener
 * adds or removes the compound and selection lines as the compound and the selected peaks or
 * clusters change. A compound listener, a preference listener and a legend color listener refresh
 * line descriptions and colors from preferences. Colors the user picks in the legend are written
 * back to preferences, and a contents listener re-sorts the line group into the fixed order
 * compound, sub line, selection. Every listener is kept in a field so dispose can remove it.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.application.format.DecimalFormats;
import bratenia.ccma.application.format.MassFormats;
import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.event.CompoundListener;
import bratenia.ccma.core.data.compound.event.PeakDataAdapter;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.legend.ColorChangeAdapter;
import bratenia.ccma.legend.ColorChangeListener;
import bratenia.ccma.legend.ContentsListener;
import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.overlay.OverlayContext;
import bratenia.ccma.app.sublinecache.SubLineContext;
import bratenia.ccma.core.ui.subline.SubLineIds;
import bratenia.ccma.app.sublinecache.SubLineLabel;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

import java.text.Format;
import java.util.Comparator;
import java.util.List;

import javafx.scene.paint.Color;

final class LegendColorPanel extends SubLineLabel
{
    /**
     * Shared formatters for the mass and intensity in the compound line's description.
     */
    private static final Format intensityFormat = DecimalFormats.intensity();
    private static final Format massFormat = MassFormats.mass();
    /**
     * One comparator instance is reused for every re-sort of the line group.
     */
    private LegendOrderComparator legendOrder = new LegendOrderComparator();
    private StateListener lineVisibilityListener;
    private CompoundListener compoundListener;
    private PreferenceListener preferenceListener;
    private ColorChangeListener legendListener;
    private ContentsListener legendSortListener;

    public LegendColorPanel(MainWindow window)
    {
        super(window,
              "customizer.color.overlaylines",
              "customizer.show.subline",
              "customizer.color.subline");

        // Listeners are wired before the color cycler is seeded; both read the lines customizer
        // through the window returned by getMainWindow.
        registerListeners();
        updateColorOptions();
    }

    /**************************************************************************
     *
     * Unsubscribe from all event sources.
     *
     *
     *************************************************************************/
    @Override public void dispose()
    {
        unregisterListeners();
        super.dispose();
    }

    /**
     * Casts the base class's getSubLineContext result to MainWindow; a ClassCastException follows if the
     * base returns another type.
     */
    protected MainWindow getMainWindow()
    {
        // Calls the base version explicitly, because this class's own getSubLineContext returns
        // getMainWindow and calling it here would recurse.
        return (MainWindow)super.getSubLineContext();
    }

    @Override
    protected void setActive(boolean status)
    {
        // Activating the label makes the compound line the lines customizer's overlay line, and
        // deactivating it clears that line with null.
        getMainWindow().getLinesCustomizer().setOverlayLine(status ? OverlayLinesCustomizer.LineId.COMP_LINE_ID :
                                                                                      null);
    }

    @Override
    protected void setValue(Object value)
    {
        // The value is passed through unchanged, and a null value stays null, which clears the
        // sub-line key.
        getMainWindow().getLinesCustomizer().setSubLineKey(value == null ? null :
                                                                             value);
    }

    /**************************************************************************
     *
     * Start tracking changes.
     *
     *
     *************************************************************************/
    private void registerListeners()
    {
        OverlayLinesCustomizer manager = getMainWindow().getLinesCustomizer();
        LegendModel legendModel = manager.getLegendModel();

        // Runs on compound and selection changes. The containsLine checks stop a line from being
        // added twice or removed when it is absent.
        lineVisibilityListener = (change) -> {
            boolean hasCompound = manager.getCompound() != null;
            if (hasCompound) {
                if (!legendModel.containsLine(OverlayLinesCustomizer.LineId.COMP_LINE_ID)) {
                    // When the compound line is first added, it takes its color and its visibility
                    // from preferences.
                    legendModel.addLine(OverlayLinesCustomizer.LineId.COMP_LINE_ID,
                                        BaseGraphModel.LINE_GROUP,
                                        Messages.legendCompoundLineLabel$,
                                        "",
                                        Preferences.getColor("customizer.color.compline"),
                                        Preferences.getBoolean("customizer.show.compline"));
                }
                // The selection line is shown when at least one peak or one cluster is selected;
                // for example, zero peaks with two clusters still shows it.
                boolean hasPeakSelection = manager.getSelectedPeaks().size() > 0 || manager.getSelectedClusters().size() > 0;
                if (hasPeakSelection) {
                    if (!legendModel.containsLine(OverlayLinesCustomizer.LineId.SEL_LINE_ID)) {
                        legendModel.addLine(OverlayLinesCustomizer.LineId.SEL_LINE_ID,
                                            BaseGraphModel.LINE_GROUP,
                                            Messages.legendSelectionLineLabel$,
                                            "",
                                            Preferences.getColor("customizer.color.selectline"),
                                            null);
                    }
                }
                else {
                    if (legendModel.containsLine(OverlayLinesCustomizer.LineId.SEL_LINE_ID)) {
                        legendModel.removeLine(OverlayLinesCustomizer.LineId.SEL_LINE_ID);
                    }
                }
            }
            else {
                // Without a compound, both lines are removed whatever the selection.
                if (legendModel.containsLine(OverlayLinesCustomizer.LineId.COMP_LINE_ID)) {
                    legendModel.removeLine(OverlayLinesCustomizer.LineId.COMP_LINE_ID);
                }
                if (legendModel.containsLine(OverlayLinesCustomizer.LineId.SEL_LINE_ID)) {
                    legendModel.removeLine(OverlayLinesCustomizer.LineId.SEL_LINE_ID);
                }
            }
            // Descriptions are refreshed after every change so the line texts match the new
            // compound and the new selection counts.
            updateLegendTexts();
        };
        manager.addListener(lineVisibilityListener,
                            OverlayLinesCustomizer.ChangeType.SELECTED_CLUSTERS_CS,
                            OverlayLinesCustomizer.ChangeType.SELECTED_PEAKS_CS,
                            OverlayLinesCustomizer.ChangeType.COMPOUND);

        // Compound edits and resets can change mass, intensity and counts, so both refresh the
        // legend texts.
        compoundListener = new PeakDataAdapter()
        {
            @Override
            public void onCompoundChanged()
            {
                updateLegendTexts();
            }

            @Override
            public void onCompoundReset()
            {
                updateLegendTexts();
            }
        };
        manager.getOverlay().addListener(false, compoundListener);

        // A sub-line color change only reseeds the color cycler. A compound or selection color
        // change also reapplies the line colors through updateLegendTexts; for example, a new
        // compound-line color is set on that legend line and then passed to the cycler.
        preferenceListener = (key) -> {
            if (!key.equals("customizer.color.subline")) {
                updateLegendTexts();
            }
            updateColorOptions();
        };
        Preferences.addListener(preferenceListener,
                                "customizer.color.compline",
                                "customizer.color.selectline",
                                "customizer.color.subline");

        legendListener = new ColorChangeAdapter()
        {
            @Override
            public void onGroupChanged(Object line, Object toGroup)
            {
                // Texts are refreshed only when a line moves into the line group, which is where
                // updateLegendTexts looks for the lines.
                if (toGroup == BaseGraphModel.LINE_GROUP) {
                    updateLegendTexts();
                }
            }

            @Override
            public void onColorChanged(Object line, Object group, Color color)
            {
                // A color picked in the legend is stored under the matching preference key, which
                // the state listener reads when it adds the line again.
                if (line == OverlayLinesCustomizer.LineId.COMP_LINE_ID) {
                    Preferences.setColor("customizer.color.compline", legendModel.getColor(OverlayLinesCustomizer.LineId.COMP_LINE_ID));
                }
                if (line == OverlayLinesCustomizer.LineId.SEL_LINE_ID) {
                    Preferences.setColor("customizer.color.selectline", legendModel.getColor(OverlayLinesCustomizer.LineId.SEL_LINE_ID));
                }
            }
        };
        // The listener is registered per line, for the compound and selection lines only.
        legendModel.addColorListener(OverlayLinesCustomizer.LineId.COMP_LINE_ID, legendListener);
        legendModel.addColorListener(OverlayLinesCustomizer.LineId.SEL_LINE_ID, legendListener);

        // Keep the legend lines in a fixed order: compound, sub line, selection.
        //
        legendSortListener = (key) -> {
            // The group may not exist yet; when it does, its lines are sorted and written back as
            // the new order.
            if (legendModel.hasGroup(BaseGraphModel.LINE_GROUP)) {
                List<Object> lines = legendModel.getLines(BaseGraphModel.LINE_GROUP);
                lines.sort(legendOrder);
                legendModel.setLineOrder(BaseGraphModel.LINE_GROUP, lines);
            }
        };
        legendModel.addContentsListener(BaseGraphModel.LINE_GROUP, legendSortListener);
    }

    /**************************************************************************
     *
     * Stop tracking changes.
     *
     *
     *************************************************************************/
    private void unregisterListeners()
    {
        getMainWindow().getLinesCustomizer().removeListener(lineVisibilityListener);
        getMainWindow().getLinesCustomizer().getOverlay().removeListener(compoundListener);
        Preferences.removeListener(preferenceListener);
        getMainWindow().getLinesCustomizer().getLegendModel().removeColorListener(legendListener);
        getMainWindow().getLinesCustomizer().getLegendModel().removeContentsListener(legendSortListener);
    }

    /**************************************************************************
     *
     * User color options.
     *
     *
     *************************************************************************/
    private void updateColorOptions()
    {
        // The cycler receives the three colors in the order compound, selection, sub line.
        getMainWindow().getLinesCustomizer().getLegendModel().getColorCycler().
                setColors(Preferences.getColor("customizer.color.compline"),
                          Preferences.getColor("customizer.color.selectline"),
                          Preferences.getColor("customizer.color.subline"));
    }

    /**************************************************************************
     *
     * Refresh the legend descriptions and colors.
     *
     *
     *************************************************************************/
    private void updateLegendTexts()
    {
        OverlayLinesCustomizer manager = getMainWindow().getLinesCustomizer();
        LegendModel legendModel = manager.getLegendModel();
        Compound compound = manager.getCompound();

        // Compound Line
        if (legendModel.containsLine(OverlayLinesCustomizer.LineId.COMP_LINE_ID)) {
            // The description combines the compound's formatted mass and intensity, and the line's
            // color is reapplied from preferences on each refresh.
            String desc = Messages.printf(Messages.legendCompoundLineDescText$,
                                          massFormat.format(compound.getMass().getValue()),
                                          intensityFormat.format(compound.getIntensity()));
            legendModel.setDescription(OverlayLinesCustomizer.LineId.COMP_LINE_ID, desc);
            legendModel.setColor(OverlayLinesCustomizer.LineId.COMP_LINE_ID, Preferences.getColor("customizer.color.compline"));
        }

        // Selection Line
        if (legendModel.containsLine(OverlayLinesCustomizer.LineId.SEL_LINE_ID)) {
            int numPeaks = manager.getSelectedPeaks().size();
            int numClusters = manager.getSelectedClusters().size();

            String desc;
            // Exactly one cluster selects the singular text, which gets only the peak count; any
            // other count uses the plural text with peaks and clusters. For example, 3 peaks in 2
            // clusters gives plural with (3, 2), and 4 peaks in 1 cluster gives singular with 4.
            if (numClusters == 1) {
                desc = Messages.printf(Messages.singular(Messages.legendSelectionLineDescText$), numPeaks);
            }
            else {
                desc = Messages.printf(Messages.plural(Messages.legendSelectionLineDescText$), numPeaks, numClusters);
            }
            legendModel.setDescription(OverlayLinesCustomizer.LineId.SEL_LINE_ID, desc);
            legendModel.setColor(OverlayLinesCustomizer.LineId.SEL_LINE_ID, Preferences.getColor("customizer.color.selectline"));
        }
    }

    /**
     * Both getSubLineContext and getModel hand the base class the main window, which serves as both
     * contexts.
     */
    @Override
    protected SubLineContext getSubLineContext()
    {
        return getMainWindow();
    }

    @Override
    protected OverlayContext getModel()
    {
        return getMainWindow();
    }

    /**************************************************************************
     *
     * Orders the legend lines: compound, sub line, selection.
     *
     *
     *************************************************************************/
    private static class LegendOrderComparator implements Comparator
    {
        /**
         * Lines compare by their fixed rank alone; for example, [selection, compound, sub line]
         * sorts to [compound, sub line, selection].
         */
        @Override public int compare(Object o1, Object o2)
        {
            Integer gi1 = rank(o1);
            Integer gi2 = rank(o2);
            return gi1.compareTo(gi2);
        }

        @SuppressWarnings("ReuseOfLocalVariable")
        private Integer rank(Object lineId)
        {
            int gi;
            // Any line id other than these three throws IllegalStateException, so the line group
            // must hold only these lines whenever it is sorted.
            if (lineId == OverlayLinesCustomizer.LineId.COMP_LINE_ID) {
                gi = 0;
            }
            else if (lineId == SubLineIds.SUB_LINE_ID) {
                gi = 1;
            }
            else if (lineId == OverlayLinesCustomizer.LineId.SEL_LINE_ID) {
                gi = 2;
            }
            else {
                throw new IllegalStateException();
            }
            return gi;
        }
    }
}
