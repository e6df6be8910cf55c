package bratenia.ccma.conversion.view;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.a.g.a.a.phasefile.PhaseFileReader;
import bratenia.ccma.a.g.a.a.phasefile.VarianFidReader;
import bratenia.ccma.a.g.a.a.bruker1r.Bruker1rReader;
import bratenia.ccma.core.io.conversion.converter.bruker1r.BrukerFidReader;
import bratenia.ccma.converter.jcamp.JcampSpectrum;
import bratenia.ccma.a.g.a.a.jeol.JeolData;
import bratenia.ccma.a.g.a.a.mnova.MnovaSpectrumFile;
import bratenia.ccma.nmrpipe.NmrPipeFidFile;
import bratenia.ccma.nmrpipe.NmrPipeFt2File;
import bratenia.ccma.baseline.BaselineEstimator;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.widgets.ActionIcon;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.ui.field.StringField;
import bratenia.ccma.app.ui.widgets.properties.ValidatedObjectProperty;
import bratenia.ccma.ui.widgets.Describable.ListItemCell;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.settings.LambdaSettingsMenu;
import bratenia.utils.math.ArrayStats;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Abstract view to configure conversion options.
 * Holds the editable option controls and keeps them in step with the
 * presenter's stored options.
 */
public abstract class ConversionOptionsView
{
    /**
     * Options selectable for the zero-fill size
     *
     */
    public enum ZeroFillMode
    {
        /** automatic determination of zero-fill size */
        AUTO(ConverterMessages.convViewZeroFillAuto$, -1),

        /** explicit selection of zero-fill size */
        SIXTEENK(ConverterMessages.convViewZeroFill16K$, 16384),
        THIRTYTWOK(ConverterMessages.convViewZeroFill32K$, 32768),
        SIXTYFOURK(ConverterMessages.convViewZeroFill64K$, 65536),
        ONETWENTYEIGHTK(ConverterMessages.convViewZeroFill128K$, 131072),
        TWOFIFTYSIXK(ConverterMessages.convViewZeroFill256K$, 262144);

        private final String label;
        private final int size;

        ZeroFillMode(String label, int size)
        {
            this.label = label;
            this.size = size;
            // The sizes must be powers of two; AUTO uses -1, which fromSize also accepts.
            assert size == -1 || ArrayStats.isPowerOfTwo(this.size);
        }

        @Override
        public String toString()
        {
            return label;
        }

        public int getSize()
        {
            return size;
        }

        /**
         * Returns null when no mode has this size, for example any size not in the list.
         */
        public static ZeroFillMode fromSize(int size)
        {
            for(ZeroFillMode mode : EnumSet.allOf(ZeroFillMode.class))
            {
                if(mode.size == size)
                    return mode;
            }
            return null;
        }
    }

    // spacing constants
    /** unit spacing between components and labels */
    protected static final double unitSpacing = UiScale.scale(0.5);

    /** indentation of nested controls */
    protected static final double indentSpacing = unitSpacing * 4;

    // widgets for CSI
    /** Whether an internal reference is present */
    private final CheckBox csiPresentCheckBox = new CheckBox(ConverterMessages.convViewCsiPresentText$);

    /** Internal reference selector; enabled only when CSI Present is checked */
    private final ComboBox csiComboBox = new ComboBox(FXCollections.observableArrayList(
        Sets.filter(Sets.newLinkedHashSet(CsiReferenceTypes.getAll()),
            calibration -> !((Calibration)calibration).isNone())));

    /** Internal reference concentration; enabled only when CSI Present is checked */
    private final NumberField concentrationField = new NumberField(AppDefaults.CSI_CONCENTRATION);

    // widgets for PH and Setting PH
    /** Whether the sample has an independent PH scale; enabled only when CSI Present is checked */
    private final CheckBox phIndependentCheckBox = new CheckBox(ConverterMessages.convViewPhIndPresentText$);

    /** The sample PH value; shown only when PH Independent checkbox is unchecked */
    private final NumberField phField = new NumberField(AppDefaults.SAMPLE_PH);

    /** Indication that the sample pH will automatically be determined; shown when PH Independent is checked */
    private final StringField samplePhAutoField = new StringField(ConverterMessages.convViewSamplePhAutoText$);

    /** The uncertainty of the sample PH; disabled when PH Independent checkbox is checked */
    private final NumberField phUncertField = new NumberField(AppDefaults.SAMPLE_PH_UNCERTAINTY);

    // Line broadening widget
    /** Whether line broadening is being applied */
    private final CheckBox lineBroadeningCheckBox = new CheckBox(ConverterMessages.convViewLineBroadeningText$);

    /** Additional line broadening */
    private final NumberField lineBroadeningField = new NumberField(AppDefaults.LINE_BROADENING);

    // input widgets for Auto-Baseline Correction
    /** Whether automatic baseline correction is enabled. */
    private final CheckBox autoBaselineCheckBox = new CheckBox(ConverterMessages.convViewAutoBCText$);

    /** widget to choose type of baseline correction. This widget is enabled only when the autoBaselineCheckBox is checked. */
    private final ComboBox baselineComboBox = new ComboBox(FXCollections.observableArrayList(
        EnumSet.complementOf(EnumSet.of(BaselineType.NONE))));

    /** widget to choose the settings for the selected baseline correction type */
    private final LambdaSettingsMenu baselinePopup = new LambdaSettingsMenu(baselineComboBox.valueProperty());

    // input widget for automatic water signal removal
    /** whether the signal due to water should be deleted */
    private final CheckBox waterDeleteCheckBox = new CheckBox(ConverterMessages.convViewWaterDeleteText$);

    /** whether to perform shim autocorrection; may be disabled if not applicable */
    private final CheckBox shimCorrCheckBox = new CheckBox(ConverterMessages.convViewShimCorrText$);

    /** whether to perform shim correction to a specific target; disabled if not applicable */
    private final CheckBox shimCorrTargetCheckBox = new CheckBox(ConverterMessages.convViewShimCorrTargetText$);

    /** width to which shim should be corrected */
    private final NumberField shimTargetField = new NumberField(AppDefaults.SHIM_TARGET, Double.valueOf(1.2));

    /** selector for FID zero-fill size */
    private final ComboBox zeroFillComboBox = new ComboBox(FXCollections.observableArrayList(ZeroFillMode.values()));

    /** whether auto-phase-correction is enabled */
    private final CheckBox autoPhaseCheckBox = new CheckBox(ConverterMessages.convViewAutoPhaseText$);

    /** contains the CSI and pH rows */
    private final Pane contentPane = new StackPane();

    /** processing options layout */
    private final GridPane gridPane = new GridPane();

    /** messages describing the parsed state (i.e. whether or not it's valid and what's wrong if it isn't) */
    private final ObjectProperty resultProperty = new ValidatedObjectProperty();

    /** whether the present settings are acceptable */
    private boolean ready = true;

    /** the options being selected */
    private ObjectProperty optionsProperty = new ValidatedObjectProperty();

    // listener to be installed for internal reference editing
    private InvalidationListener csiListListener;

    private InvalidationListener changeListener;

    /** presenter handling changes relating to this view */
    private final AbstractImportConverter presenter;

    /**
     * Construct the generic part of this view and do other common
     * initialization.
     *
     * @param presenter is the presenter owning this view
     */
    public ConversionOptionsView(AbstractImportConverter presenter)
    {
        // The presenter is required because initView and apply call it without a null check.
        Preconditions.checkNotNull(presenter);

        this.presenter = presenter;

        // The CSI and pH rows are built first so that bindListeners can attach to controls that
        // already exist; the format-specific rows come later in initView.
        this.buildCsiRows(); // constructs at least the common rows
        this.bindListeners();
    }

    /**
     * Instantiate a conversion options view for the given file format.
     * Note the view is not initialized when returned; only the generic part
     * is initialized. {@link #initView} must be called to complete
     * initialization.
     *
     * @param format type of file for which to create the view
     * @return a configured instance
     */
    public static ConversionOptionsView forFormat(ConversionFormat format)
    {
        Preconditions.checkNotNull(format);
        Preconditions.checkArgument(format != ConversionFormat.UNKNOWN);

        ConversionOptionsView options = null;
        switch(format)
        {
            case AGILENT_FID:
                options = VarianFidReader.createOptionsView();
                break;
            case AGILENT_PHASEFILE:
                options = PhaseFileReader.createOptionsView();
                break;
            case BRUKER_FID:
                options = BrukerFidReader.createReader();
                break;
            case BRUKER_1R:
                options = Bruker1rReader.createOptionsView();
                break;
            case JCAMP:
                options = JcampSpectrum.newSpectrumLoader();
                break;
            case JCAMP_FID:
                options = JcampSpectrum.newFidLoader();
                break;
            case JEOL_FID:
                options = JeolData.createFidOptionsView();
                break;
            case JEOL_PROC:
                options = JeolData.createProcessedOptionsView();
                break;
            case MNOVA:
                options = MnovaSpectrumFile.createOptionsView();
                break;
            case NMRPIPE_FID:
                options = NmrPipeFidFile.createLoader();
                break;
            case NMRPIPE_FT2:
                options = NmrPipeFt2File.createLoader();
                break;
            default:
                break;
        }
        // the above switch should be exhaustive
        Preconditions.checkNotNull(options);
        return options;
    }

    /**
     * Second half of initialization. This is called by the subclass when it is
     * ready to build its options view; it calls that initialization and loads the
     * presenter's options into the newly-created options UI.
     */
    protected final void initView()
    {
        gridPane.setHgap(unitSpacing * 5);
        gridPane.setVgap(unitSpacing * 3);
        gridPane.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

        // Format rows must be added before the options are loaded, since buildOptions uses whether
        // each control has a parent to decide if it applies.
        this.buildFormatOptions();
        this.loadOptions(this.presenter.getOptions());
    }

    /**
     * Build the specific rows required for a given file format.
     *
     * @see #addRow to add a given region to the existing layout
     */
    protected abstract void buildFormatOptions();

    /**
     * Remove the listeners installed by this view.
     *
     */
    public void dispose()
    {
        removeListeners();
    }

    /**
     * @return the pane containing the content of this view
     */
    public Pane getContent()
    {
        return contentPane;
    }

    /**
     * Return the pane containing the conversion options for this view only; this
     * does not include the CSI or pH controls; they are part of the top-level
     * pane (see {@link #getContent()}). But this does contain the content
     * required by the file format handler for this view.
     *
     * @return a grid pane containing the specific file setting views
     * @pre initView() has been called
     */
    public Pane getOptionsPane()
    {
        // The grid is empty until buildFormatOptions adds at least one row.
        Preconditions.checkState(!gridPane.getChildren().isEmpty(),
            "forgot to call initializeView or add any processing options");
        return gridPane;
    }

    /**
     * Build the result. If not all fields are valid then the result will be null.
     *
     * @return an immutable ConversionSettings naming the selections specified by
     *         the user
     */
    public ConversionSettings buildOptions()
    {
        ConversionSettings opt = null;
        if(concentrationField.getValidation().isValid()
            && phField.getValidation().isValid()
            && phUncertField.getValidation().isValid()
            && lineBroadeningField.getValidation().isValid()
            && shimTargetField.getValidation().isValid())
        {
            // all fields are valid, so number parsing can be done
            Calibration csi = (Calibration)csiComboBox.getValue();
            // An unchecked CSI box overrides the combo selection.
            if(csi == null || !csiPresentCheckBox.isSelected())
                csi = CsiReferenceTypes.NONE;
            Concentration concentration = csi.isNone() ? // if no CSI...
                CsiReferenceTypes.NOT_APPLICABLE : // ... then conc. is N/A
                Concentration.of(((Number)concentrationField.getValue()).doubleValue());

            PH ph = null;
            if(!phIndependentCheckBox.isSelected())
                ph = new PH(((Number)phField.getValue()).doubleValue());

            double phUncertainty = ((Number)phUncertField.getValue()).doubleValue();

            // an independent pH always uses an uncertainty of 0.5
            assert phIndependentCheckBox.isSelected()
                ? phUncertainty == 0.5
                : true;

            boolean deleteWater = false;
            // A control with no parent was never added by the format's buildFormatOptions, so its
            // stored selection is ignored and the default is used.
            if(waterDeleteCheckBox.getParent() != null) // if is present / can be used
                deleteWater = waterDeleteCheckBox.isSelected(); // user choice counts

            boolean broadeningPresent = lineBroadeningCheckBox.getParent() != null;
            Number lineBroadening = (Number)lineBroadeningField.getValue();
            // Broadening is sent as 0.0 when it is off or has no value; loadOptions reads 0 back
            // as "off", so 0 can never be a real enabled setting.
            if(lineBroadening == null || !lineBroadeningCheckBox.isSelected() || !broadeningPresent)
                lineBroadening = 0.0; // ensure Double default of 0.0
            double lineBroadeningValue = lineBroadening.doubleValue();

            // auto baseline correction settings; the controls are absent if not applicable
            BaselineType baselineSelection;
            boolean autoBaselineControlsPresent = autoBaselineCheckBox.getParent() != null;
            Map baselineSettings = new HashMap();
            if(autoBaselineControlsPresent && autoBaselineCheckBox.isSelected())
            {
                baselineSelection = (BaselineType)baselineComboBox.getValue();
                assert baselineSelection != BaselineType.NONE; // cannot select "none"

                // Only the spline types have lambda settings from the popup; any other type keeps
                // an empty map.
                switch(baselineSelection)
                {
                    // for these types, the settings were recorded by baselinePopup
                    case CMX_SPLINE:
                    case WHITTAKER_SPLINE:
                        baselineSettings = baselinePopup.getFilteredSettings();
                        break;
                    default:
                        break;
                }
            }
            else
            {
                baselineSelection = BaselineType.NONE;
            }
            BaselineSettings baselineOptions = new BaselineSettings(baselineSelection, baselineSettings);

            // the auto-phase control is absent if not applicable
            boolean autoPhase = false;
            if(autoPhaseCheckBox.getParent() != null) // if is present / can be used
                autoPhase = autoPhaseCheckBox.isSelected(); // user choice counts

            // shim correction
            double shimWidth = -1.0;
            boolean shimShown = shimCorrCheckBox.getParent() != null;
            if(shimShown && shimCorrCheckBox.isSelected())
            {
                Number shimTargetWidth = (Number)shimTargetField.getValue();
                if(shimCorrTargetCheckBox.isSelected() && shimTargetWidth != null)
                {
                    // specified a target width, so get it:
                    shimWidth = AppDefaults.SHIM_WIDTH_UNITS.parse(shimTargetWidth.doubleValue());
                }
                else
                {
                    // specified that the existing width is enough
                    shimWidth = 0.0;
                }
            }

            // With no zero-fill control on the form, the size is AUTO's -1.
            int zeroFillTarget = ZeroFillMode.AUTO.getSize();
            boolean zeroFillPresent = zeroFillComboBox.getParent() != null;
            if(zeroFillPresent)
                zeroFillTarget = ((ZeroFillMode)zeroFillComboBox.getValue()).getSize();

            opt = new ConversionSettings(csi, concentration, ph, phUncertainty, zeroFillTarget, autoPhase,
                baselineOptions, shimWidth, lineBroadeningValue, deleteWater, null);
        }

        return opt;
    }

    /**
     * @return the property holding the present status message
     */
    public ObjectProperty resultProperty()
    {
        return resultProperty;
    }

    /**
     * @return the property used by this to communicate options from the UI
     */
    public ObjectProperty optionsProperty()
    {
        return optionsProperty;
    }

    /**
     * @return the message describing the present result of the options
     */
    public final StatusMessage getResult()
    {
        return (StatusMessage)resultProperty.get();
    }

    /**
     * @return whether the present state of the UI indicates user settings are
     *         acceptable
     */
    public final boolean isReady()
    {
        return ready;
    }

    /**
     * Pass the user's selections to the presenter immediately.
     *
     * @pre used only when the options are valid
     */
    public void apply()
    {
        // buildOptions runs twice here; both calls read the same controls, so they give equal
        // results unless the UI changes in between.
        Preconditions.checkState(this.buildOptions() != null);

        this.presenter.setOptions(this.buildOptions());
    }

    /**
     * @return the presenter connected to this view
     */
    protected AbstractImportConverter getPresenter()
    {
        return this.presenter;
    }

    /**
     * Refresh the dependent controls, the ready status and the status message,
     * and publish the present options.
     */
    protected void updateStatus()
    {
        // a shim target requires shim correction
        if(!shimCorrCheckBox.isSelected() && shimCorrTargetCheckBox.isSelected())
            shimCorrTargetCheckBox.fire();

        // an independent pH requires a CSI
        if(!csiPresentCheckBox.isSelected() && phIndependentCheckBox.isSelected())
            phIndependentCheckBox.fire();

        Calibration csi = (Calibration)csiComboBox.getValue();
        // Shim correction needs a CSI the baseline estimator accepts; when disabled it is also
        // unchecked, so buildOptions never sees a stale choice.
        boolean shouldDisableShim = !csiPresentCheckBox.isSelected()
            || csi == null || !BaselineEstimator.isAcceptable(csi);
        shimCorrCheckBox.setDisable(shouldDisableShim);
        if(shouldDisableShim)
            shimCorrCheckBox.setSelected(false);

        // gather state of UI as known so far; may be null (if invalid)
        ConversionSettings newOptions = this.buildOptions();

        boolean newReady;
        StatusMessage status = null;
        if(newOptions != null)
        {
            newReady = true; // all fields are valid; OK to go
            if(!csiPresentCheckBox.isSelected())
                status = new StatusMessage(ConverterMessages.convViewNoCsiStatusText$, StatusLevel.WARN);
        }
        else
        {
            // report the first invalid field
            String message;
            // The order of these checks decides which message is shown; only the first invalid
            // field is reported. No invalid field counts as ready.
            if(!concentrationField.isValid())
            {
                newReady = false;
                message = concentrationField.getDisplayText(false);
            }
            else if(!phField.isValid())
            {
                newReady = false;
                message = phField.getDisplayText(true);
            }
            else if(!phUncertField.isValid())
            {
                newReady = false;
                message = phUncertField.getDisplayText(true);
            }
            else if(!lineBroadeningField.isValid())
            {
                // the entered value is not valid
                newReady = false;
                message = lineBroadeningField.getDisplayText(false);
            }
            else if(!shimTargetField.isValid())
            {
                // the entered value is not valid
                newReady = false;
                message = shimTargetField.getDisplayText(false);
            }
            else
            {
                // This branch is reached only if buildOptions returned null while every field
                // claims to be valid, meaning the two validity checks disagree.
                throw new IllegalStateException("invalid status with no message!");
            }
            status = new StatusMessage(message, StatusLevel.ERR);
        }

        // this forces the binding to re-evaluate:
        if(this.ready != newReady)
            this.resultProperty.set(null);

        this.ready = newReady;
        this.resultProperty.set(status);

        // real options
        this.optionsProperty.set(newOptions);
    }

    /**
     * Load stored user options into the form.
     *
     * @param options to load
     */
    protected void loadOptions(ConversionSettings options)
    {
        Preconditions.checkNotNull(options);

        // The concentration field is always filled from the stored value, even when no CSI is
        // stored, so turning CSI on shows the last value.
        concentrationField.setValue(Double.valueOf(options.getShape().getValue()));

        if(options.getNucleus().isNone())
        {
            // no CSI was stored
            csiComboBox.getSelectionModel().select(0);
            csiPresentCheckBox.setSelected(false);
        }
        else
        {
            // for a previous CSI selection, explicitly set the CSI choice.
            csiComboBox.setValue(options.getNucleus());
            csiPresentCheckBox.setSelected(true);
        }

        // check for null pH stored in the options; if found then report "no pH"
        PH ph = options.getPh();
        if(ph == null)
        {
            // An independent pH is stored as a null PH; its uncertainty is always 0.5, the same
            // value the action handler and buildOptions' assert expect.
            phUncertField.setValue(Double.valueOf(0.5));
            phIndependentCheckBox.setSelected(true);
            phField.setValue(Double.valueOf(PH.DEFAULT.getValue()));
        }
        else
        {
            // for a previous pH value, explicitly set the pH choice.
            phIndependentCheckBox.setSelected(false);
            phField.setValue(Double.valueOf(ph.getValue()));
            phUncertField.setValue(Double.valueOf(options.getPhUncertainty()));
        }

        // zero fill option
        zeroFillComboBox.setValue(ZeroFillMode.fromSize(options.getZeroFillTarget()));

        // line broadening option; box is checked if broadening is enabled
        double lineBroadening = options.getLineBroadening();
        boolean broadeningOff = lineBroadening == 0;
        lineBroadeningCheckBox.setSelected(!broadeningOff);
        // When broadening is off, the field shows 0.5 so that checking the box starts from a
        // usable value instead of 0.
        lineBroadeningField.setValue(Double.valueOf(broadeningOff ? 0.5d : lineBroadening));

        // baseline correction selection
        BaselineType baselineId = options.getBaselineCorrection().getType();
        autoBaselineCheckBox.setSelected(baselineId != BaselineType.NONE);
        // "None" is not in the combo, so an unset baseline shows CMX_SPLINE with the checkbox
        // unchecked.
        baselineComboBox.setValue(baselineId == BaselineType.NONE // the type loaded
            ? BaselineType.CMX_SPLINE : baselineId);

        // saved baseline-specific settings
        Map bcOptions = options.getBaselineCorrection().getOptions();
        baselinePopup.getSettings().putAll(bcOptions);

        // shim correction settings
        if(options.getShimWidth() < 0)
        {
            // no shim correction:
            shimCorrCheckBox.setSelected(false);
            shimCorrTargetCheckBox.setSelected(false);
        }
        else if(options.getShimWidth() == 0)
        {
            shimCorrCheckBox.setSelected(true);
            shimCorrTargetCheckBox.setSelected(false);
        }
        else
        {
            shimCorrCheckBox.setSelected(true);
            shimCorrTargetCheckBox.setSelected(true);
            // The stored width is converted to display units before being shown; buildOptions
            // converts the field value back.
            shimTargetField.setValue(AppDefaults.SHIM_WIDTH_UNITS.convert(options.getShimWidth()));
        }

        // water delete selection
        waterDeleteCheckBox.setSelected(options.isDeleteWater());

        // auto-phase correction selection
        autoPhaseCheckBox.setSelected(options.isPhaseCorrection());

        // refresh widget status
        this.updateStatus();
    }

    /**
     * Add a single region to the options form. Regions fill the form two to a
     * row: the region goes to the left column of a new row when the form holds
     * an even number of regions, otherwise to the right column of the last row.
     *
     * @param region to add to the form
     */
    protected void addRow(Region region)
    {
        region.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

        // Each call adds one child, so the child count gives the slot: with 5 children the region
        // goes to column 1, row 2. Adding other children to gridPane directly would shift this
        // layout.
        int nChildren = gridPane.getChildren().size();
        int nColumn = nChildren % 2 == 0 ? 0 : 1;
        int nRow = nChildren / 2;
        if(nColumn == 0)
        {
            // align the contents of the new row on their baselines
            RowConstraints rowConstraints = new RowConstraints();
            // A row constraint is added only when a row starts, so the number of constraints stays
            // equal to the number of rows.
            rowConstraints.setValignment(VPos.BASELINE);
            gridPane.getRowConstraints().add(rowConstraints);
        }

        gridPane.add(region, nColumn, nRow);
    }

    /**
     * Add the zero-fill control row to the form.
     */
    protected final void addZeroFillRow()
    {
        Label zeroFillLabel = new Label(ConverterMessages.convViewZeroFillText$);
        ActionIcon zeroFillTooltip = new ActionIcon(ConverterMessages.convViewZeroFillToolTip$);
        zeroFillLabel.setTooltip(zeroFillTooltip);
        zeroFillComboBox.setTooltip(zeroFillTooltip);
        HBox row = new HBox(unitSpacing, zeroFillLabel, zeroFillComboBox);
        row.setAlignment(Pos.BASELINE_LEFT);
        // AUTO is the value shown until loadOptions replaces it with the stored size.
        zeroFillComboBox.setValue(ZeroFillMode.AUTO);

        this.addRow(row);
    }

    /**
     * Add a checkbox to enable auto-phase correction.
     */
    protected final void addAutoPhaseRow()
    {
        autoPhaseCheckBox.setTooltip(new ActionIcon(ConverterMessages.convViewAutoPhaseTooltip$));
        this.addRow(autoPhaseCheckBox);
    }

    /**
     * Add controls to select the autobaseline correction method and its parameters.
     */
    protected final void addBaselineRow()
    {
        Button settingsButton = new ShortcutButton("",
            IconLoader.loadGraphic("/graphics/icons/processor/16x16/effect.settings.png"));
        settingsButton.setMinWidth(Region.USE_COMPUTED_SIZE);
        // The settings button is usable only when auto baseline is on, the selected type has
        // lambda settings, and the popup is closed; this stops the popup from being opened twice.
        settingsButton.disableProperty().bind(new ObjectBinding()
        {
            {
                super.bind(baselinePopup.showingProperty(), baselineComboBox.valueProperty(),
                    autoBaselineCheckBox.selectedProperty());
            }

            protected Boolean computeDisabled()
            {
                BaselineType type = (BaselineType)baselineComboBox.getValue();
                // This set must match the types that buildOptions reads popup settings for.
                EnumSet hasLambda = EnumSet.of(
                    BaselineType.CMX_SPLINE, BaselineType.WHITTAKER_SPLINE);
                return !autoBaselineCheckBox.isSelected() || !hasLambda.contains(type)
                    || baselinePopup.isShowing();
            }

            @Override
            protected Object computeValue()
            {
                return computeDisabled();
            }
        });
        settingsButton.setOnAction(event ->
        {
            if(baselinePopup.isShowing())
                baselinePopup.hide();
            else
                baselinePopup.show(settingsButton,
                    Side.BOTTOM,
                    0,
                    0);
        });
        baselineComboBox.setCellFactory(view ->
        {
            return new ListItemCell();
        });
        baselineComboBox.setButtonCell(new ListItemCell());

        ActionIcon abcTooltip = new ActionIcon(ConverterMessages.convViewAutoBCToolTip$);
        autoBaselineCheckBox.setTooltip(abcTooltip);
        baselineComboBox.setTooltip(abcTooltip);
        VBox contents = new VBox(unitSpacing * 1.5);
        HBox baselineControls = new HBox(unitSpacing / 2, baselineComboBox, settingsButton);
        baselineComboBox.disableProperty().bind(Bindings.not(autoBaselineCheckBox.selectedProperty()));
        // indent:
        VBox.setMargin(baselineControls, new Insets(0, 0, 0, indentSpacing));
        contents.getChildren().addAll(autoBaselineCheckBox, baselineControls);

        this.addRow(contents);
    }

    /**
     * Add controls related to deleting the region of the spectrum due to water.
     */
    protected final void addWaterDeleteRow()
    {
        waterDeleteCheckBox.setTooltip(new ActionIcon(ConverterMessages.convViewWaterDeleteToolTip$));
        this.addRow(waterDeleteCheckBox);
    }

    /**
     * Add controls for line-broadening to the form.
     */
    protected final void addLineBroadeningRow()
    {
        ActionIcon toolTip = new ActionIcon(ConverterMessages.convViewLineBroadeningToolTip$);
        lineBroadeningCheckBox.setTooltip(toolTip);
        lineBroadeningField.setTooltip(toolTip);

        HBox autoRow = new HBox(unitSpacing);
        autoRow.setAlignment(Pos.BASELINE_LEFT);

        lineBroadeningField.setPrefColumnCount(5);
        lineBroadeningField.disableProperty().bind(Bindings.not(lineBroadeningCheckBox.selectedProperty()));
        autoRow.getChildren().addAll(lineBroadeningCheckBox, lineBroadeningField);
        this.addRow(autoRow);
    }

    /**
     * Add the shim correction controls to the form.
     */
    protected final void addShimRow()
    {
        shimCorrCheckBox.setTooltip(new ActionIcon(ConverterMessages.convViewShimCorrToolTip$));
        shimCorrTargetCheckBox.setTooltip(new ActionIcon(ConverterMessages.convViewShimCorrTargetToolTip$));
        shimTargetField.setTooltip(new ActionIcon(ConverterMessages.convViewShimCorrTargetToolTip$));

        // you can only correct shim to a target if you're correcting shim at all
        shimCorrTargetCheckBox.disableProperty()
            .bind(shimCorrCheckBox.selectedProperty().not()
                .or(shimCorrCheckBox.disabledProperty()));

        shimTargetField.setPrefColumnCount(5);
        shimTargetField.disableProperty()
            // disable if: shim not being corrected, OR...
            .bind(shimCorrCheckBox.selectedProperty().not()
                // ... shim is correcting but not to a target, OR...
                .or(shimCorrTargetCheckBox.selectedProperty().not())
                // ... more broadly, shim correction itself is inapplicable
                .or(shimCorrCheckBox.disabledProperty()));

        HBox shimRow = new HBox(unitSpacing, shimCorrTargetCheckBox, shimTargetField);
        shimRow.setAlignment(Pos.BASELINE_LEFT);
        VBox.setMargin(shimRow, new Insets(0, 0, 0, indentSpacing));
        VBox shimBox = new VBox(unitSpacing * 1.5);
        shimBox.getChildren().addAll(shimCorrCheckBox, shimRow);
        this.addRow(shimBox);
    }

    /**
     * Install action listeners on user-interactive widgets to track
     * presentation logic binding.
     */
    private void bindListeners()
    {
        // resets the pH uncertainty when the pH becomes independent, then refreshes the status
        ActionHandler acHandler = (ActionEvent event) ->
        {
            // Checking the independent pH box forces the uncertainty to 0.5, which the disabled
            // uncertainty field then keeps.
            if(event.getTarget() == phIndependentCheckBox
                && phIndependentCheckBox.isSelected())
                phUncertField.setValue(0.5);
            updateStatus();
        };

        csiPresentCheckBox.setOnAction(acHandler);
        phIndependentCheckBox.setOnAction(acHandler);
        waterDeleteCheckBox.setOnAction(acHandler);
        autoBaselineCheckBox.setOnAction(acHandler);
        baselineComboBox.setOnAction(acHandler);
        autoPhaseCheckBox.setOnAction(acHandler);
        lineBroadeningCheckBox.setOnAction(acHandler);
        shimCorrCheckBox.setOnAction(acHandler);
        shimCorrTargetCheckBox.setOnAction(acHandler);

        // one listener to do all status updating
        this.changeListener = invalidationEvent -> this.updateStatus();
        // Both the action handler and this listener react to the CSI checkbox, so one click can
        // call updateStatus more than once. updateStatus gives the same result for the same state,
        // so the extra calls are harmless.
        csiPresentCheckBox.selectedProperty().addListener(changeListener);
        csiComboBox.valueProperty().addListener(changeListener);
        zeroFillComboBox.valueProperty().addListener(changeListener);

        // Number Field text changes trigger above Listener,
        concentrationField.textProperty().addListener(changeListener);
        phField.textProperty().addListener(changeListener);
        lineBroadeningField.textProperty().addListener(changeListener);
        phUncertField.textProperty().addListener(changeListener);
        shimTargetField.textProperty().addListener(changeListener);

        this.csiListListener = invalidationEvent ->
        {
            // refresh the list, keeping the present selection if still available
            Calibration csi = (Calibration)csiComboBox.getValue();
            // If the previous choice is gone, or nothing was chosen, the selection falls back to
            // the default reference.
            Calibration selectedCsi = CsiReferenceTypes.DEFAULT;

            // Clearing the list also clears the value and fires changeListener, so updateStatus
            // runs while the list is empty, and again below once the list is refilled.
            csiComboBox.getItems().clear();
            for(Calibration calibration : (List<Calibration>)CsiReferenceTypes.getAll())
            {
                if(!calibration.isNone())
                {
                    csiComboBox.getItems().add(calibration);
                    if(calibration.equals(csi))
                        selectedCsi = calibration;
                }
            }
            // restore present selection if now defined
            csiComboBox.setValue(selectedCsi);

            // get updated status correctly
            this.updateStatus();
        };
        // This listener is static-scoped on CsiReferenceTypes, so dispose() must be called or the
        // view stays reachable.
        CsiReferenceTypes.addListener(this.csiListListener);

        // popup listener
        this.baselinePopup.getSettings().addListener(changeListener);
    }

    /**
     * Remove the listeners installed by {@link #bindListeners()}.
     *
     */
    private void removeListeners()
    {
        // The selectedProperty and popup-settings listeners added in bindListeners are not removed
        // here.
        csiPresentCheckBox.setOnAction(null);
        phIndependentCheckBox.setOnAction(null);
        waterDeleteCheckBox.setOnAction(null);
        autoBaselineCheckBox.setOnAction(null);
        baselineComboBox.setOnAction(null);
        autoPhaseCheckBox.setOnAction(null);
        lineBroadeningCheckBox.setOnAction(null);
        shimCorrCheckBox.setOnAction(null);
        shimCorrTargetCheckBox.setOnAction(null);
        csiComboBox.valueProperty().removeListener(changeListener);
        zeroFillComboBox.valueProperty().removeListener(changeListener);
        concentrationField.textProperty().removeListener(changeListener);
        phField.textProperty().removeListener(changeListener);
        lineBroadeningField.textProperty().removeListener(changeListener);
        phUncertField.textProperty().removeListener(changeListener);
        shimTargetField.textProperty().removeListener(changeListener);
        CsiReferenceTypes.removeListener(this.csiListListener);
    }

    /**
     * Layout for calibration/concentration rows to be above the format-specific
     * rows:
     * --- csiRow (CSI checkbox, reference selector and concentration field)
     * --- phRow (independent pH checkbox, pH field and uncertainty field)
     */
    private void buildCsiRows()
    {
        // csiRow
        VBox csiRow = new VBox(unitSpacing * 1.5);
        csiComboBox.setCellFactory(view ->
        {
            return new ListItemCell();
        });
        csiComboBox.setButtonCell(new ListItemCell());
        csiComboBox.setTooltip(new ActionIcon(ConverterMessages.convViewCsiComboBoxToolTip$));

        Label concLabel = new Label(ConverterMessages.convViewCsiConcText$);
        concLabel.setTooltip(new ActionIcon(ConverterMessages.convViewCsiConcToolTip$));
        concentrationField.setTooltip(new ActionIcon(ConverterMessages.convViewCsiConcToolTip$));
        csiPresentCheckBox.setTooltip(new ActionIcon(ConverterMessages.convViewCsiPresentToolTip$));

        // enable dependent controls only when a CSI is present
        csiComboBox.disableProperty().bind(Bindings.not(csiPresentCheckBox.selectedProperty()));
        concLabel.disableProperty().bind(Bindings.not(csiPresentCheckBox.selectedProperty()));
        concentrationField.disableProperty().bind(Bindings.not(csiPresentCheckBox.selectedProperty()));
        phIndependentCheckBox.disableProperty().bind(Bindings.not(csiPresentCheckBox.selectedProperty()));

        // assemble rows into panes
        concentrationField.setPrefColumnCount(5);
        HBox compRow = new HBox(unitSpacing, csiComboBox, concLabel, concentrationField);
        HBox.setMargin(csiComboBox, new Insets(0, unitSpacing * 2, 0, indentSpacing));
        compRow.setAlignment(Pos.BASELINE_LEFT);
        csiRow.getChildren().addAll(csiPresentCheckBox, compRow);

        // phRow
        VBox phRow = new VBox(unitSpacing * 1.5);
        phRow.setAlignment(Pos.BASELINE_LEFT);
        phField.setPrefColumnCount(5);
        // Visibility and managed state are bound together, so the pH field and the automatic-pH
        // indicator take turns holding the same space in the layout.
        phField.visibleProperty().bind(Bindings.not(phIndependentCheckBox.selectedProperty()));
        phField.managedProperty().bind(Bindings.not(phIndependentCheckBox.selectedProperty()));
        phField.setTooltip(new ActionIcon(ConverterMessages.convViewSetPhChoiceTooltip$));
        samplePhAutoField.setPrefColumnCount(phField.getPrefColumnCount());
        samplePhAutoField.setDisable(true);
        samplePhAutoField.visibleProperty().bind(phIndependentCheckBox.selectedProperty());
        samplePhAutoField.managedProperty().bind(phIndependentCheckBox.selectedProperty());
        phUncertField.disableProperty().bind(phIndependentCheckBox.selectedProperty());
        // The field is just created here and the checkbox is unchecked, so this branch does not
        // run during construction.
        if(phIndependentCheckBox.isSelected())
            phUncertField.setValue(0.5);
        phUncertField.setTooltip(new ActionIcon(ConverterMessages.convViewSamplePhUncertToolTip$));

        Label phValueLabel = new Label(ConverterMessages.convViewSamplePhText$);
        HBox.setMargin(phValueLabel, new Insets(0, 0, 0, indentSpacing));
        Label phUncertLabel = new Label(ConverterMessages.convViewSamplePhUncertText$);
        HBox phRowSub = new HBox(unitSpacing, phValueLabel, phField, samplePhAutoField,
            phUncertLabel, phUncertField);
        phRowSub.setAlignment(Pos.BASELINE_LEFT);
        phIndependentCheckBox.setTooltip(new ActionIcon(ConverterMessages.convViewPhIndPresentToolTip$));
        phRow.getChildren().addAll(phIndependentCheckBox, phRowSub);

        // assemble everything into contentPane
        VBox top = new VBox(unitSpacing * 4, csiRow, phRow);
        StackPane.setMargin(top, new Insets(unitSpacing, 0, unitSpacing, 0));
        contentPane.getChildren().addAll(top);
        // keep the pane at its preferred size
        contentPane.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
    }

    // The same values under the names the conversion wizard uses.

    /** Same as {@link #getContent()}. */
    public Pane getNode()
    {
        return getContent();
    }

    /** @return the settings the options give, or null while they are not valid */
    public ConversionSettings getSettings()
    {
        return (ConversionSettings)optionsProperty().get();
    }

    /** Same as {@link #optionsProperty()}. */
    public ObjectProperty settingsProperty()
    {
        return optionsProperty();
    }

    /** Same as {@link #resultProperty()}. */
    public ObjectProperty statusProperty()
    {
        return resultProperty();
    }

    /** @return true if there is a status message for the present options */
    public boolean hasStatus()
    {
        return getResult() != null;
    }

    /** Stores the present options as the presenter's settings; same as {@link #apply()}. */
    public void storeSettings()
    {
        apply();
    }
}
