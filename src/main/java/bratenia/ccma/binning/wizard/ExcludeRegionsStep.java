/*
 * Shows a text field where the user types excluded (dark) regions as comma-separated low-high
 * pairs, above a description built from sample region lists formatted by the same converter the
 * field uses. RegionsInput parses the text into Range values and tags each result with a
 * RegionValidity. Every text change reruns validateRegions, which marks the page invalid and shows
 * an error message when parsing fails. The field's action event writes the parsed ranges into
 * BinningConfig, and a config listener reloads the field whenever DARK_REGIONS changes; these
 * hooks are added in the constructor and removed on wizard disposal.
 */
package bratenia.ccma.binning.wizard;

import static bratenia.ccma.profiler.Messages.*;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.ui.field.ValueConverter;
import bratenia.ccma.ui.field.ValueField;
import bratenia.ccma.app.ui.widgets.field.status.FieldStatus;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.binning.wizard.BinningConfig.ConfigProperty;
import bratenia.utils.math.Interval;
import bratenia.utils.range.Range;

import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * "Exclude Regions" wizard page.
 */
final class ExcludeRegionsStep extends WizardPage {

    /**
     * Serves three roles: the field's initial value, its null value through getNullValue, and the
     * first sample list in the description.
     */
    static final Range[] defaultRegions = new Range[] {AppDefaults.DEFAULT_EXCLUDE_REGION};

    //============================================ Static Fields ===========================================

    /**
     * Sample exclude region shown in the description.
     */
    private static final Range[] darkRegion = new Range[] {new Range(5.3, 6.3)};

    /**
     * Sample list only; it is formatted into the description text and never written to the config.
     */
    private static final Range[] exampleRegions =
        new Range[] {new Range(2.89, 2.93), new Range(1.71, 1.79), new Range(0.59, 0.65), new Range(-0.01, 0.01)};

    //========================================== Non-Static Fields =========================================

    private final RegionsInput regionsInput = new RegionsInput();
    /**
     * Both listeners are kept in fields so unregisterListeners can remove the same instances it
     * added.
     */
    private StateListener darkRegionsListener;
    private ChangeListener textListener;

    //========================================== Constructors ==============================================

    ExcludeRegionsStep(BinningWizard wizard) {
        super("excludeRegionsStep", wizard, binningWiz4Summary$);
        buildLayout();
        registerListeners();
    }

    //============================================ Helpers =================================================

    @Override
    protected void onWizardDisposed() {
        unregisterListeners();
    }

    private void buildLayout() {
        VBox outerLayout;
        {
            final double rowHeight = UiScale.scale(0.5);
            final Label titleLabel = new Label(binningWiz4ExcRegionsLabelText$);

            outerLayout = new VBox(rowHeight, titleLabel, regionsInput);
        }

        final VBox innerLayout;
        {
            // The three formatted strings are passed to printf in this order: default regions,
            // dark region sample, example list.
            final List<Range[]> regionsValuesForExample = Lists.newArrayList(
                defaultRegions,
                darkRegion,
                exampleRegions
            );
            final List<String> stringRegionsValuesForExample = new ArrayList<>();

            for (final Range[] regionsValueForExample : regionsValuesForExample) {
                // Each sample goes through the field's own converter, so the description shows
                // text in the form the field parses back; in a locale with a period as decimal
                // separator, darkRegion becomes 5.3 - 6.3.
                stringRegionsValuesForExample.add(regionsInput.formatRegions(regionsValueForExample));
            }

            final String formattedExample = printf(
                binningWiz4ExampleLabelText$,
                stringRegionsValuesForExample.toArray()
            );
            final TextFlow bodyText = Markup.toTextFlow(formattedExample);

            bodyText.setMaxWidth(UiScale.scale(34));

            final double spacing = UiScale.scale(2.5);
            innerLayout = new VBox(
                spacing,
                outerLayout,
                new GroupPane(binningWizDescriptionLabelText$, bodyText)
            );
        }

        innerLayout.setMaxWidth(Double.NEGATIVE_INFINITY);
        innerLayout.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(innerLayout);

        // Loads the config's regions into the field first, then validates, so the initial page
        // validity matches the loaded text.
        refreshRegions();
        validateRegions();
    }

    private void refreshRegions() {
        final BinningConfig config = (BinningConfig) getWizard().getConfig();
        Range[] newDarkRegions = config.getDarkRegions();

        // A config with no dark regions is shown as an empty list rather than handing null to the
        // field.
        if (null == newDarkRegions) {
            newDarkRegions = new Range[] {};
        }

        regionsInput.setValue(newDarkRegions);
    }

    private void validateRegions() {
        boolean valid = true;

        // Every RegionValidity except VALID reports isValid false, so both bad syntax and
        // out-of-range limits block the page here, each with its own message from getDisplayText.
        if (!regionsInput.isValid()) { // error
            final String labelText = regionsInput.getDisplayText(false);

            setStepState(labelText, StatusLabel.StatusLevel.ERR);

            valid = false;
        } else { // valid or warning
            setStepData(null);
        }

        setValid(valid);
    }

    private void registerListeners() {
        final BinningConfig config = (BinningConfig) getWizard().getConfig();

        darkRegionsListener = new StateListener() {
            @Override
            public void stateChanged(Object p) {
                if (ConfigProperty.DARK_REGIONS.equals(p)) {
                    // Fires for any DARK_REGIONS change, including the one made by the action
                    // handler below, after which refreshRegions writes the stored ranges back into
                    // the field in formatted form.
                    validateRegions();
                    refreshRegions();
                }
            }
        };
        config.addListener(darkRegionsListener, ConfigProperty.DARK_REGIONS);

        textListener = new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                validateRegions();
            }
        };
        // Revalidates on every text change, so the error status follows typing before anything is
        // committed.
        regionsInput.textProperty().addListener(textListener);

        regionsInput.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // Only the field's action event commits the parsed value; typing alone never
                // changes the config.
                final Range[] regions = (Range[]) regionsInput.getValue();
                config.setDarkRegions(regions);
            }
        });
    }

    private void unregisterListeners() {
        ((BinningConfig) getWizard().getConfig()).removeListener(darkRegionsListener);
        regionsInput.textProperty().removeListener(textListener);
        regionsInput.setOnAction(null);
    }

    //============================================ Inner Type ==============================================

    private enum RegionValidity implements FieldStatus {
        VALID(true),
        INVALID(false),
        /**
         * OUT_OF_RANGE is separate from INVALID only so getDisplayText can name the allowed
         * bounds; both are invalid.
         */
        OUT_OF_RANGE(false);

        //
        // Instance data
        //
        private final boolean valid;

        RegionValidity(boolean isValid) {
            valid = isValid;
        }

        /**
         * If true field input is valid, false if warning or error.
         *
         * @return validity
         */
        @Override
        public boolean isValid() {
            return valid;
        }
    }

    /**
     * The field starts out holding defaultRegions.
     */
    private class RegionsInput extends ValueField {

        private RegionsInput() {
            super.initializeField(defaultRegions);
        }

        @Override
        protected ValueConverter buildConverter() {
            return new ValueConverter() {
                @Override
                public ConversionResult parseText(String text) {
                    List<Range> rangeList = Lists.newArrayList();
                    // Empty text skips parsing and yields an empty array with VALID status, so
                    // clearing the field means no excluded regions.
                    RegionValidity status = RegionValidity.VALID;
                    if (!text.isEmpty()) {
                        // Dropping spaces lets the formatter's own " - " and ",  " separators
                        // parse back.
                        text = text.replaceAll(" ", "");
                        // Deal with dash inputted as range separator and also as part of a negative number
                        text = text.replaceAll("--", Character.toString((char)0) + "-");
                        // A dash with a digit before it and a digit, comma or period after it is a
                        // range separator and becomes NUL, so minus signs survive. Trace for 1-2,
                        // -3--1: without spaces 1-2,-3--1; the double dash gives -3, NUL, -1; this
                        // line turns 1-2 into 1, NUL, 2; splitting on commas and then NUL yields
                        // the ranges 1..2 and -3..-1.
                        text = text.replaceAll("(\\d)-([\\d,\\.])", "$1" + Character.toString((char)0) + "$2");
                        // Use internal character to split as it shouldn't be in the text string
                        String[] rangeStrings = text.split(",");

                        // Text made only of commas splits into no pieces at all, which counts as
                        // INVALID rather than an empty list.
                        if (rangeStrings.length == 0) {
                            rangeList = null;
                            status = RegionValidity.INVALID;
                        }

                        for (String rangeStr : rangeStrings) {
                            String[] limitStrings = rangeStr.split(Character.toString((char)0));

                            // A piece without exactly one separator, such as 5, fails; the loop
                            // stops at the first bad piece and the whole result becomes null.
                            if (limitStrings.length != 2) {
                                rangeList = null;
                                status = RegionValidity.INVALID;
                                break;
                            } else {
                                try {
                                    final double low = Double.parseDouble(limitStrings[0]);
                                    final double hi = Double.parseDouble(limitStrings[1]);
                                    final Range range = new Range(low, hi);

                                    // Each range must lie inside BinningConfig.maxBinRange; the
                                    // first one outside it nulls the whole result with
                                    // OUT_OF_RANGE.
                                    if (!BinningConfig.maxBinRange.contains((Interval) range)) {
                                        rangeList = null;
                                        status = RegionValidity.OUT_OF_RANGE;
                                        break;
                                    } else {
                                        rangeList.add(new Range(low, hi));
                                    }
                                } catch (NumberFormatException ex) {
                                    rangeList = null;
                                    status = RegionValidity.INVALID;
                                    break;
                                }
                            }
                        }
                    }
                    // A null value stands for any parse failure; the status tells which kind.
                    Range[] regions = rangeList == null ? null : rangeList.toArray(new Range[rangeList.size()]);

                    return new ConversionResult(regions, status);
                }

                @Override
                public String formatValue(Object value) {

                    return formatRanges((Range[])value);
                }

                public String formatRanges(Range[] ranges) {
                    String valueString = new String();
                    DecimalFormat format = new DecimalFormat();
                    // Between one and five fraction digits, so a limit of 5 prints as 5.0 and
                    // longer fractions are rounded to five places.
                    format.setMinimumFractionDigits(1);
                    format.setMaximumFractionDigits(5);

                    if (ranges != null) {
                        for (Range r : ranges) {

                            valueString += format.format(r.getMin());
                            valueString += " - ";
                            valueString += format.format(r.getMax());

                            // Compares by reference with the array's last element, so no separator
                            // follows the final range.
                            if (ranges[ranges.length - 1] != r) {

                                valueString += ",  ";
                            }
                        }
                    }
                    return valueString;
                }
            };
        }

        private String formatRegions(Range[] regions) {
            // Formats through the field's active converter, which lets buildLayout render sample
            // lists without changing the field's value.
            final ValueConverter converter = getActiveConverter();
            return converter.formatValue(regions);
        }

        protected Range[] defaultRegionsValue() {
            return defaultRegions;
        }

        @Override
        public String getDisplayText(boolean showWarning) {
            final FieldStatus fieldStatus = getValidation();
            String text = null;

            // A status that is not a RegionValidity leaves text null and ends in the
            // IllegalStateException below; VALID yields an empty message.
            if (fieldStatus instanceof RegionValidity) {
                switch ((RegionValidity)fieldStatus) {
                    case OUT_OF_RANGE:
                        text = printf(
                            binningWiz4InvalidRegionsOutOfRangeText$,
                            BinningConfig.maxBinRange.getMin(),
                            BinningConfig.maxBinRange.getMax()
                        );
                        break;
                    case INVALID:
                        text = binningWiz4InvalidRegionsWarningText$;
                        break;
                    case VALID:
                        text = "";
                        break;
                    default:
                        break;
                }
            }

            if (text == null) {
                throw new IllegalStateException();
            }

            return text;
        }

        @Override
        protected Object getNullValue() {
            return defaultRegionsValue();
        }
    }
}
