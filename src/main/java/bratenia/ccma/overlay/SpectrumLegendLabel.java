package bratenia.ccma.overlay;

import bratenia.ccma.application.format.DecimalFormats;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.legend.ColorCycler;
import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.messages.CommonMessages;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.text.Format;
import java.util.List;

import javafx.scene.paint.Color;

/**
 * Class used to show an overlay name and set up a listener to add/remove it to/from the legend.
 *
 */
public class SpectrumLegendLabel {
    /**
     * Shared static formatter; java.text.Format is not thread-safe, so it must be used only from
     * one thread.
     */
    private static final Format valueFormat = DecimalFormats.getValueFormat();

    private final OverlayContext model;
    private ColorCycler colorSource;
    private final String colorName;
    private OverlayListener listener;

    /**
     * Constructor for a new legend label
     *
     * @param model     the layout model
     * @param colorName optional name of the default overlay color as a value in {@link
     *                  Preferences}.
     */
    public SpectrumLegendLabel(OverlayContext model, String colorName) {
        Preconditions.checkNotNull(model);

        // cache members
        this.colorName = colorName;
        this.model = model;

        // use the legend's color cycler for automatic colors
        colorSource = model.getState().getLegend().getColorCycler();

        // register to remain current
        registerListener();
    }

    protected OverlayContext getModel() {
        return model;
    }

    /**
     * Format the specified spectrum's description for the legend
     *
     * @param spectrum the spectrum to describe
     * @return the description
     */
    protected static final String describe(SpectralAxis spectrum) {
        if (spectrum == null)
            return "";
        else
            return CommonMessages.printf(CommonMessages.legendSpectrumDescriptionText$, valueFormat.format(spectrum.getFrequency()),
                    spectrum.getUnits().getName());
    }

    /** Same as {@link #describe}. */
    protected static final String describeSpectrum(SpectralAxis spectrum) {
        return describe(spectrum);
    }

    /** Same as {@link #dispose()}. */
    public void release() {
        dispose();
    }

    public void dispose() {
        unregisterListener();
    }

    private Color getColor() {
        // Black is used when no color preference name is given.
        Color bg = Color.BLACK; // default color just in case

        if (!StringUtils2.isBlank(colorName)) {
            bg = Preferences.getColor(colorName);
        }

        return bg;
    }

    private void registerListener() {
        final OverlayState state = getModel().getState();
        final LegendModel legend = state.getLegend();
        listener = new OverlayListener() {
            @Override
            public void onOverlayLoaded(Overlay range, String name, SpectralAxis spectrum, Path filePath) {
                // create auto color if necessary!
                final Color color = state.isAutoColor() ? colorSource.nextColor() : getColor();

                // add line to legend
                legend.addLine(range, OverlayState.COLOR_KEY, name, describe(spectrum), color, true);

                // sort the lines in the legend by label
                final List lines = legend.getLines(OverlayState.COLOR_KEY);
                // Blank labels are handled by StringUtils2.compare; the sort reorders the list,
                // which is then pushed back as the legend's order.
                lines.sort((o, o1) -> StringUtils2.compare(legend.getLabel(o), legend.getLabel(o1)));

                legend.setLineOrder(OverlayState.COLOR_KEY, lines);
            }

            @Override
            public void onOverlayRemoved(Overlay range) {
                // Removes by overlay key alone, without naming the group.
                legend.removeLine(range);
            }
        };
        // The listener is stored so dispose can remove the same instance.
        state.getOverlays().addListener(listener);
    }

    private void unregisterListener() {
        getModel().getState().getOverlays().removeListener(listener);
    }
}
