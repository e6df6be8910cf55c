/*
 * A JavaFX pane for viewing and editing the license held by a LicmanModule: the activation key,
 * licensee, level, expiry, edition and feature set. refreshFromLicense copies the module's
 * LicenseData into the controls while the updating flag is set, so the controls' action handlers
 * ignore those programmatic changes. User actions build edit commands (SetActivationKeyCommand,
 * SetFeaturesCommand and so on) and hand them to the module, whose license change listener and
 * document observer then call refreshFromLicense again. updateStatusMessage checks the inputs,
 * shows the first problem or a status note, and reports overall validity back to the license. The
 * constructor lays out the controls before attaching listeners, and dispose detaches every
 * listener that registerListeners attached.
 */
package bratenia.ccma.license4;

import bratenia.ccma.document.state.ChangeEvent;
import bratenia.ccma.document.state.ChangeListener2;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.license2.License;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.license2.LicenseLevel;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.widgets.ActionIcon;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.field.DateField;
import bratenia.ccma.ui.field.StringField;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.ui.widgets.Describable;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.licman.FeatureGroup;
import bratenia.ccma.licman.LicmanModule;
import bratenia.ccma.licman.document.edit.license.ApplyFeatureGroupCommand;
import bratenia.ccma.licman.document.edit.license.SetActivationKeyCommand;
import bratenia.ccma.licman.document.edit.license.SetEditionCommand;
import bratenia.ccma.licman.document.edit.license.SetExpiryDateCommand;
import bratenia.ccma.licman.document.edit.license.SetFeaturesCommand;
import bratenia.ccma.licman.document.edit.license.SetLicenseLevelCommand;
import bratenia.ccma.licman.document.edit.license.SetLicenseeCommand;
import bratenia.ccma.license3.LicenseData;
import bratenia.utils.DateParser;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

import static bratenia.ccma.licman.Messages.*;

/**
 * A pane can only be built around a non-null module, and it stays registered with that module
 * until dispose is called.
 */
public final class LicensePane extends VBox {

    // UI components
    private final StringField activationKeyField = new LicenseKeyField();
    private final StringField licenseeField = new StringField("", true);
    /**
     * Offers every LicenseLevel, in reverse declaration order, built from a copied list of the
     * enum values.
     */
    private final ComboBox<LicenseLevel> versionBox = new ComboBox<>(FXCollections.observableArrayList(
        Lists.reverse(Lists.newArrayList(LicenseLevel.values()))));
    private final RadioButton expiresRadio = new RadioButton();
    private final DateField expiryField = new DateField();
    /**
     * These three quick-pick actions are attached to expiryField in createKeyPane; each asks
     * DateParser.fromNow for a time a given calendar amount ahead of now and puts it in the field.
     */
    private final MenuAction thirtyDaysLink = MenuActionBuilder.create()
        .name(licensePaneExpiry30DaysLinkName$)
        .tooltip(licensePaneExpiry30DaysLinkTooltip$)
        .onAction((EventHandler<ActionEvent>)((ActionEvent t) -> {
            // Set text to 30 days from today
            long timestamp = DateParser.fromNow(java.util.GregorianCalendar.DAY_OF_YEAR, 30);
            expiryField.setValue(timestamp);
        }))
        .build();
    private final MenuAction sixMonthsLink = MenuActionBuilder.create()
        .name(licensePaneExpiry6MonthsLinkName$)
        .tooltip(licensePaneExpiry6MonthsLinkTooltip$)
        .onAction((EventHandler<ActionEvent>)((ActionEvent t) -> {
            // Set text to 6 months from today
            long timestamp = DateParser.fromNow(java.util.GregorianCalendar.MONTH, 6);
            expiryField.setValue(timestamp);
        }))
        .build();
    private final MenuAction oneYearLink = MenuActionBuilder.create()
        .name(licensePaneExpiry1YearLinkName$)
        .tooltip(licensePaneExpiry1YearLinkTooltip$)
        .onAction((EventHandler<ActionEvent>)((ActionEvent t) -> {
            // Set text to 12 months from today
            long timestamp = DateParser.fromNow(java.util.GregorianCalendar.YEAR, 1);
            expiryField.setValue(timestamp);
        }))
        .build();
    private final RadioButton neverExpiresRadio = new RadioButton(licensePaneNeverExpiresRadioText$);
    private final RadioButton predefinedRadio = new RadioButton();
    private final ComboBox<FeatureGroup> predefinedCombo = new ComboBox<>();
    private final RadioButton customConfigRadio = new RadioButton(licensePaneCustomConfigRadioText$);
    private final StringField editionField = new StringField();
    /**
     * Indexed by LicenseFeature ordinal: createFeaturePane adds one checkbox per enum value in
     * declaration order, and the code later looks up boxes with get(feature.ordinal()) and maps
     * them back with values()[index].
     */
    private final List<CheckBox> featureChecks = new ArrayList<>(LicenseFeature.values().length);
    private final TilePane featureTiles = new TilePane(UiScale.em(2.0), UiScale.em(1.0));
    private final StatusLabel statusBox = new StatusLabel();

    // State
    private boolean customConfigSelected = false;
    /**
     * Set by refreshFromLicense while it writes license values into the controls. Handlers that
     * check it skip sending commands, so a refresh does not echo back into the license as edits.
     * customConfigSelected, just above, keeps the user's choice of custom configuration even when
     * the current features happen to match a predefined group.
     */
    private boolean updating = false;

    // Utilities
    private static final DateFormat dateFormat = new SimpleDateFormat("MMMM d yyyy, h:mm a");
    /**
     * Source of the LicenseData that is shown and target of every edit command the pane issues.
     */
    private final LicmanModule licenseSession;
    /**
     * These listeners are kept in fields so that unregisterListeners can remove the same instances
     * that registerListeners added.
     */
    private StateListener licenseListener;
    private ChangeListener textListener;
    private ChangeListener focusListener;
    private ChangeEvent licenseObserver;

    /**
     * Creates a new license pane.
     * @param licenseSession the module that owns the license
     */
    public LicensePane(LicmanModule licenseSession) {
        // Passes the vertical spacing between the pane's children to VBox.
        super(UiScale.em(1.0));
        Preconditions.checkNotNull(licenseSession);
        this.licenseSession = licenseSession;
        // Layout must come first: registerListeners attaches handlers to the feature checkboxes,
        // which only exist once createFeaturePane has filled featureChecks.
        buildLayout();
        registerListeners();
    }

    /**
     * Detaches the pane from the module and its controls; nothing re-registers the listeners
     * afterwards.
     */
    public void dispose() {
        unregisterListeners();
    }

    private void buildLayout() {
        setPadding(new Insets(UiScale.em(1.0)));
        setAlignment(Pos.CENTER_RIGHT);
        // The child order matters: the feature pane must stay at index 2 for the grow setting
        // below.
        getChildren().addAll(createKeyPane(),
            createConfigPane(),
            createFeaturePane(),
            statusBox);
        // Lets the feature pane take up any extra vertical space.
        VBox.setVgrow(getChildren().get(2), Priority.ALWAYS);
        setStyle("-fx-border-width: 0 0 1px 0;"
            + "-fx-border-color: -fx-box-border;"
            + "-fx-background-color: -fx-background;");
        // Fills the controls once before any handler is attached. The pane is not yet in a scene,
        // so updateStatusMessage sees no focus owner at this point.
        refreshFromLicense();
    }

    private Node createKeyPane() {
        activationKeyField.setTooltip(new ActionIcon(licensePaneActivationKeyTooltip$));
        licenseeField.setTooltip(new ActionIcon(licensePaneLicenseeTooltip$));
        versionBox.setTooltip(new ActionIcon(licensePaneVersionTooltip$));
        ActionIcon expiresTooltip = new ActionIcon(licensePaneExpiresTooltip$);
        expiresRadio.setTooltip(expiresTooltip);
        expiryField.setTooltip(expiresTooltip);
        neverExpiresRadio.setTooltip(new ActionIcon(licensePaneNeverExpiresTooltip$));

        GridPane pane = new GridPane();
        pane.setHgap(UiScale.em(0.5));
        pane.setVgap(UiScale.em(1.0));
        pane.add(new Label(licensePaneActivationKeyLabelText$), 0, 0);
        pane.add(activationKeyField, 1, 0);
        pane.add(new Label(licensePaneLicenseeLabelText$), 0, 1);
        pane.add(licenseeField, 1, 1);

        // Each list row and the closed combo's button use Describable.ListItemCell to render the
        // levels.
        versionBox.setCellFactory((param) -> new Describable.ListItemCell());
        versionBox.setButtonCell(new Describable.ListItemCell());
        Label versionLabel = new Label(licensePaneVersionLabelText$);
        Label expiresLabel = new Label(licensePaneExpiresRadioText$);
        ToggleGroup toggleGroup = new ToggleGroup();
        expiresRadio.setToggleGroup(toggleGroup);
        neverExpiresRadio.setToggleGroup(toggleGroup);
        // The date field is greyed out whenever "never expires" is chosen.
        expiryField.disableProperty().bind(neverExpiresRadio.selectedProperty());
        // Fills the list returned by the field's isUnchanged with the three quick-date actions.
        expiryField.isUnchanged().setAll(Arrays.asList(
            thirtyDaysLink, sixMonthsLink, oneYearLink));
        HBox expiryBox = new HBox(UiScale.em(0.5), expiresRadio, expiryField);
        expiryBox.setAlignment(Pos.BASELINE_LEFT);
        // While the date field is disabled, mouse events anywhere in the box are passed to the
        // expires radio button, so clicking in that area acts on the radio.
        expiryBox.addEventHandler(MouseEvent.ANY, e -> {
            if (expiryField.isDisable()) {
                Event.fireEvent(expiresRadio, e);
            }
        });
        HBox versionBox2 = new HBox(UiScale.em(0.5), versionLabel, versionBox, expiresLabel, expiryBox, neverExpiresRadio);
        // Adds right-hand gaps so the version, expiry and never-expires groups sit apart on one
        // baseline row.
        HBox.setMargin(versionBox, new Insets(0, UiScale.em(2.0), 0, 0));
        HBox.setMargin(expiryBox, new Insets(0, UiScale.em(1.0), 0, 0));
        versionBox2.setAlignment(Pos.BASELINE_LEFT);
        VBox contents = new VBox(UiScale.em(1.0), pane, versionBox2);
        // Stops the group from shrinking below its preferred width.
        contents.setMinWidth(Control.USE_PREF_SIZE);
        return new GroupPane(contents);
    }

    private Node createConfigPane() {
        ActionIcon predefinedTooltip = new ActionIcon(licensePanePredefinedConfigTooltip$);
        predefinedRadio.setTooltip(predefinedTooltip);
        predefinedCombo.setTooltip(predefinedTooltip);
        customConfigRadio.setTooltip(new ActionIcon(licensePaneCustomConfigTooltip$));

        predefinedCombo.setCellFactory((param) -> new Describable.ListItemCell());
        predefinedCombo.setButtonCell(new Describable.ListItemCell());
        // Group choice is disabled while custom configuration is selected.
        predefinedCombo.disableProperty().bind(customConfigRadio.selectedProperty());
        ToggleGroup toggleGroup = new ToggleGroup();
        predefinedRadio.setToggleGroup(toggleGroup);
        customConfigRadio.setToggleGroup(toggleGroup);
        HBox predefinedBox = new HBox(UiScale.em(0.5), predefinedRadio, predefinedCombo);
        predefinedBox.setAlignment(Pos.BASELINE_LEFT);
        HBox.setMargin(predefinedBox, new Insets(0, UiScale.em(2.0), 0, 0));
        // Same forwarding as in the expiry box: clicks over the disabled combo act on the
        // predefined radio button.
        predefinedBox.addEventHandler(MouseEvent.ANY, e -> {
            if (predefinedCombo.isDisable()) {
                Event.fireEvent(predefinedRadio, e);
            }
        });
        HBox box = new HBox(UiScale.em(0.5), predefinedBox, customConfigRadio);
        box.setAlignment(Pos.BASELINE_LEFT);
        box.setPadding(new Insets(UiScale.em(1.0), 0, 0, UiScale.em(1.0)));
        return box;
    }

    private Node createFeaturePane() {
        editionField.setTooltip(new ActionIcon(licensePaneEditionTooltip$));
        // The edition and the feature boxes can only be edited in custom mode. In predefined mode
        // those values come from the chosen FeatureGroup.
        editionField.disableProperty().bind(predefinedRadio.selectedProperty());
        HBox editionHBox = new HBox(UiScale.em(0.5),
            new Label(licensePaneEditionLabelText$),
            editionField);
        editionHBox.setAlignment(Pos.BASELINE_CENTER);

        for (LicenseFeature feature : LicenseFeature.values()) {
            CheckBox checkbox = new CheckBox(feature.getDescription());
            String tooltipString = null;
            // Chooses a tooltip per feature. A feature with no case here keeps a null string,
            // which is still handed to ActionIcon.
            switch (feature) {
                case DEBUG_ALLOWED:
                    tooltipString = licensePaneFeatureDebugTooltip$;
                    break;
                case PROFILER:
                    tooltipString = licensePaneFeatureProfilerTooltip$;
                    break;
                case CUSTOMIZER:
                    tooltipString = licensePaneFeatureCustomizerTooltip$;
                    break;
                case SIMULATOR:
                    tooltipString = licensePaneFeatureSimulatorTooltip$;
                    break;
                case LIBMAN:
                    tooltipString = licensePaneFeatureLibmanTooltip$;
                    break;
                case PROCESSOR:
                    tooltipString = licensePaneFeatureProcessorTooltip$;
                    break;
                case CMX_AUTHORING:
                    tooltipString = licensePaneFeatureCMXAuthoringTooltip$;
                    break;
                case LICMAN:
                    tooltipString = licensePaneFeatureLicmanTooltip$;
                    break;
                case BETA:
                    tooltipString = licensePaneFeatureBetaTooltip$;
                    break;
                case PROFILER_SAVE:
                    tooltipString = licensePaneFeatureProfilerSaveTooltip$;
                    break;
                case CUSTOMIZER_SAVE:
                    tooltipString = licensePaneFeatureCustomizerTooltip$;
                    break;
                case SIMULATOR_SAVE:
                    tooltipString = licensePaneFeatureSimulatorSaveTooltip$;
                    break;
                case PROCESSOR_SAVE:
                    tooltipString = licensePaneFeatureProcessorSaveTooltip$;
                    break;
                case INTERNAL_UPDATER:
                    tooltipString = licensePaneFeatureInternalUpdaterTooltip$;
                    break;
                case PROCESSOR_BATCH_IMPORT:
                    tooltipString = licensePaneFeatureProcBatchImportTooltip$;
                    break;
                case PROCESSOR_BATCH_PROCESS:
                    tooltipString = licensePaneFeatureProcBatchProcessTooltip$;
                    break;
                case PROFILER_SPECTRAL_BINNING:
                    tooltipString = licensePaneFeatureProfSpecBinningTooltip$;
                    break;
                case PROFILER_BATCH_EDIT:
                    tooltipString = licensePaneFeatureProfBatchEditTooltip$;
                    break;
                case PROFILER_DM_EXPORT:
                    tooltipString = licensePaneFeatureProfDMExportTooltip$;
                    break;
                case PROFILER_EVAL_FITTING:
                    // This tooltip text is formatted with printf using the argument 5.
                    tooltipString = printf(licensePaneFeatureProfEvalFittingTooltip$, 5);
                    break;
            }
            checkbox.setTooltip(new ActionIcon(tooltipString));
            checkbox.disableProperty().bind(predefinedRadio.selectedProperty());
            featureChecks.add(checkbox);
            // Checks the ordinal-to-index rule that featureChecks relies on. It only runs when
            // assertions are enabled.
            assert feature.ordinal() == featureChecks.indexOf(checkbox);
        }

        // Set up features tile pane
        LicenseLevel bestLicense = null;
        // Finds the level with the most features, so the first layout has room for the largest
        // set. On a tie the earlier level wins. If every level has an empty set, bestLicense stays
        // null and updateFeatureLayout rejects it.
        int largestFeatureCount = 0;
        for (LicenseLevel level : LicenseLevel.values()) {
            EnumSet features = LicenseFeature.featuresFor(level);
            if (features.size() > largestFeatureCount) {
                largestFeatureCount = features.size();
                bestLicense = level;
            }
        }
        // Two preferred columns match the pairing that updateFeatureLayout produces.
        featureTiles.setPrefColumns(2);
        featureTiles.setTileAlignment(Pos.BASELINE_LEFT);
        updateFeatureLayout(bestLicense);

        // Assemble pane
        VBox pane = new VBox(UiScale.em(1.5), editionHBox, featureTiles);
        // The inner column keeps its preferred width while the group fills the available space and
        // centres it.
        pane.setMaxWidth(Control.USE_PREF_SIZE);
        GroupPane box = new GroupPane(pane);
        box.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        box.setAlignment(Pos.CENTER);
        return box;
    }

    /**
     * Builds the tile order for one level. Each licensed feature in featureOrder takes a left
     * slot, followed by the next licensed feature outside featureOrder (in EnumSet order), or an
     * empty Region when none is left. Any leftovers are appended at the end. For example, if the
     * licensed set is PROCESSOR, PROFILER and one feature X not in the list, the result is
     * PROCESSOR, X, PROFILER, Region. Checkboxes of unlicensed features are left out of the pane.
     */
    private void updateFeatureLayout(LicenseLevel licensePrivilege) {
        Preconditions.checkNotNull(licensePrivilege);

        // Features listed first, each one paired with one of the remaining licensed features
        LicenseFeature[] featureOrder = new LicenseFeature[]{
            LicenseFeature.PROCESSOR,
            LicenseFeature.PROFILER,
            LicenseFeature.LIBMAN,
            LicenseFeature.CUSTOMIZER,
            LicenseFeature.SIMULATOR,
            LicenseFeature.PROCESSOR_SAVE,
            LicenseFeature.PROFILER_SAVE,
            LicenseFeature.CUSTOMIZER_SAVE,
            LicenseFeature.SIMULATOR_SAVE,
            LicenseFeature.PROCESSOR_BATCH_IMPORT,
            LicenseFeature.PROCESSOR_BATCH_PROCESS,
            LicenseFeature.PROFILER_SPECTRAL_BINNING,
            LicenseFeature.PROFILER_BATCH_EDIT,
            LicenseFeature.PROFILER_DM_EXPORT,
        };
        List features = new ArrayList<>();
        EnumSet licensedFeatures = LicenseFeature.featuresFor(licensePrivilege);
        // The clone keeps removeAll from changing the licensed set that the loop below tests
        // against.
        EnumSet extraFeatures = licensedFeatures.clone();
        extraFeatures.removeAll(Arrays.asList(featureOrder));
        Iterator extraFeatureIterator = extraFeatures.iterator();
        for (LicenseFeature item : featureOrder) {
            if (licensedFeatures.contains(item)) {
                features.add(featureChecks.get(item.ordinal()));
                if (extraFeatureIterator.hasNext()) {
                    LicenseFeature otherItem = (LicenseFeature) extraFeatureIterator.next();
                    features.add(featureChecks.get(otherItem.ordinal()));
                } else {
                    // A blank Region keeps the pairing aligned, so the next ordered feature starts
                    // a new row in the two-column layout.
                    features.add(new Region());
                }
            }
        }
        while (extraFeatureIterator.hasNext()) {
            LicenseFeature otherItem = (LicenseFeature) extraFeatureIterator.next();
            features.add(featureChecks.get(otherItem.ordinal()));
        }
        // Replaces all tiles. A checkbox that was already shown is moved into its new position
        // rather than duplicated.
        featureTiles.getChildren().setAll(features);
    }

    private void registerListeners() {
        final LicenseData licenseData = licenseSession.getLicenseData();

        // Any change to the listed license properties, or to the document's save-needed state,
        // causes a full refresh.
        licenseListener = (t) -> {
            refreshFromLicense();
        };
        licenseData.addListener(licenseListener,
            LicenseData.Property.LICENSEE,
            LicenseData.Property.EDITION_STRING,
            LicenseData.Property.ACTIVATION_KEY,
            LicenseData.Property.EXPIRY_DATE,
            LicenseData.Property.LAST_SAVE_DATE,
            LicenseData.Property.LICENSE_KEY,
            LicenseData.Property.LICENSE_FEATURES,
            DocumentState.StateKey.DOCUMENT_SAVE_NEEDED);

        // A document change works out whether the current level, edition and features still match
        // a predefined group and selects custom mode when they do not. A reset clears custom mode.
        // Both then refresh.
        licenseObserver = new ChangeListener2() {
            @Override
            public void documentChanged(DocumentState.DocumentFile document) {
                // Update custom config state
                FeatureGroup match = findMatchingConfig(
                    licenseData.getLicenseKey(),
                    licenseData.getEditionString(),
                    licenseData.getFeatures());
                customConfigSelected = match == null;
                refreshFromLicense();
            }

            @Override
            public void documentReset() {
                customConfigSelected = false;
                refreshFromLicense();
            }
        };
        licenseSession.addObserver(licenseObserver);

        activationKeyField.setOnAction((event) -> {
            if (!updating) {
                // Surrounding whitespace is trimmed before the key is sent; the licensee below is
                // handled the same way.
                licenseSession.execute(new SetActivationKeyCommand(licenseSession, ((String) (activationKeyField.getValue())).trim()));
            }
        });
        licenseeField.setOnAction((event) -> {
            if (!updating) {
                licenseSession.execute(new SetLicenseeCommand(licenseSession, ((String) (licenseeField.getValue())).trim()));
            }
        });
        versionBox.setOnAction((event) -> {
            if (!updating) {
                LicenseLevel privilege = versionBox.getValue();
                licenseSession.execute(new SetLicenseLevelCommand(licenseSession, privilege));
            }
        });
        // Shared by both expiry radios. "Never" is sent as Long.MAX_VALUE, the value
        // refreshFromLicense reads back as no expiry. Otherwise the field's time is used if it is
        // valid, else the current time.
        ActionHandler expiresAction = (ActionEvent event) -> {
            if (!updating) {
                Long newExpiry;
                if (neverExpiresRadio.isSelected()) {
                    newExpiry = Long.MAX_VALUE;
                } else if (expiryField.isValid2()) {
                    newExpiry = (Long) expiryField.getValue();
                } else {
                    newExpiry = System.currentTimeMillis();
                }
                licenseSession.execute(new SetExpiryDateCommand(licenseSession, newExpiry));
            }
        };
        expiresRadio.setOnAction(expiresAction);
        neverExpiresRadio.setOnAction(expiresAction);
        expiryField.setOnAction((event) -> {
            if (!updating) {
                licenseSession.execute(new SetExpiryDateCommand(licenseSession, expiryField.getValue()));
            }
        });
        // Choosing a group in the combo applies it, which in predefined mode sets the edition and
        // features together.
        predefinedCombo.setOnAction((event) -> {
            if (!updating) {
                assert predefinedRadio.isSelected();
                licenseSession.apply(new ApplyFeatureGroupCommand(licenseSession, predefinedCombo.getValue()));
            }
        });
        // Switching to predefined applies the group currently shown in the combo. Switching to
        // custom only records the choice and leaves the license's features unchanged.
        ActionHandler configAction = (event) -> {
            if (!updating) {
                customConfigSelected = customConfigRadio.isSelected();
                if (!customConfigSelected) {
                    licenseSession.execute(new ApplyFeatureGroupCommand(licenseSession, predefinedCombo.getValue()));
                }
            }
        };
        predefinedRadio.setOnAction(configAction);
        customConfigRadio.setOnAction(configAction);
        editionField.setOnAction((event) -> {
            if (!updating) {
                // The edition is normalised to lower case and trimmed before it is stored.
                String newEdition = ((String) (editionField.getValue())).toLowerCase().trim();
                licenseSession.execute(new SetEditionCommand(licenseSession, newEdition));
            }
        });
        // Finds the feature from the checkbox's position in featureChecks, adds or removes it in
        // the feature set from licenseData, and sends that set through SetFeaturesCommand.
        ActionHandler featureAction = (event) -> {
            CheckBox featureBox = (CheckBox) event.getSource();
            int index = featureChecks.indexOf(featureBox);
            EnumSet features = licenseData.getFeatures();
            LicenseFeature feature = LicenseFeature.values()[index];
            if (featureBox.isSelected()) {
                features.add(feature);
            } else {
                features.remove(feature);
            }
            licenseSession.execute(new SetFeaturesCommand(licenseSession, features));
        };
        for (CheckBox featureCheck : featureChecks) {
            featureCheck.setOnAction(featureAction);
        }

        // Status is recomputed on every keystroke and on every focus change in the four text
        // fields, so messages follow the field being edited.
        textListener = (obs, old, val) -> {
            updateStatusMessage();
        };
        activationKeyField.textProperty().addListener(textListener);
        licenseeField.textProperty().addListener(textListener);
        expiryField.textProperty().addListener(textListener);
        editionField.textProperty().addListener(textListener);
        focusListener = (obs, old, val) -> {
            updateStatusMessage();
        };
        activationKeyField.focusedProperty().addListener(focusListener);
        licenseeField.focusedProperty().addListener(focusListener);
        expiryField.focusedProperty().addListener(focusListener);
        editionField.focusedProperty().addListener(focusListener);
    }

    /**
     * Removes exactly what registerListeners added and clears every action handler it set.
     */
    private void unregisterListeners() {
        licenseSession.getLicenseData().removeListener(licenseListener);
        licenseSession.removeObserver(licenseObserver);
        activationKeyField.setOnAction(null);
        licenseeField.setOnAction(null);
        versionBox.setOnAction(null);
        expiresRadio.setOnAction(null);
        neverExpiresRadio.setOnAction(null);
        expiryField.setOnAction(null);
        predefinedCombo.setOnAction(null);
        predefinedRadio.setOnAction(null);
        customConfigRadio.setOnAction(null);
        editionField.setOnAction(null);
        for (CheckBox featureCheck : featureChecks) {
            featureCheck.setOnAction(null);
        }
        activationKeyField.textProperty().removeListener(textListener);
        licenseeField.textProperty().removeListener(textListener);
        expiryField.textProperty().removeListener(textListener);
        editionField.textProperty().removeListener(textListener);
        activationKeyField.focusedProperty().removeListener(focusListener);
        licenseeField.focusedProperty().removeListener(focusListener);
        expiryField.focusedProperty().removeListener(focusListener);
        editionField.focusedProperty().removeListener(focusListener);
    }

    /**
     * Returns the FeatureGroup, if any, that matches the given parameters.
     * @param level the license level
     * @param edition the edition string
     * @param features the license features
     * @return the matching FeatureGroup, or null if none can be found.
     */
    private FeatureGroup findMatchingConfig(LicenseLevel level, String edition, EnumSet features) {
        // Searches the groups for the level and returns the first whose edition and feature set
        // both equal the arguments, or null. A null edition never matches, because it is passed to
        // equals.
        FeatureGroup match = null;
        Iterable<FeatureGroup> featureGroups = FeatureGroup.groupsForLevel(level);
        for (FeatureGroup group : featureGroups) {
            if (group.getEdition().equals(edition)
                && group.getFeatures().equals(features)) {
                match = group;
                break;
            }
        }
        return match;
    }

    private void updateStatusMessage() {
        LicenseData license = licenseSession.getLicenseData();
        // A text input counts as valid only if the field reports it valid and it is not blank; the
        // key and edition checks below follow the same rule.
        boolean validLicensee = licenseeField.isValid2()
            && !StringUtils2.isBlank(licenseeField.getValue());
        boolean validKey = activationKeyField.isValid2()
            && !StringUtils2.isBlank(activationKeyField.getValue());
        boolean validEdition = editionField.isValid2()
            && !StringUtils2.isBlank(editionField.getValue());
        // Expiry is acceptable when "never" is chosen or the date parses. It counts as expired
        // only when a dated expiry is chosen and the current time is past License.expiryCutoff for
        // that date.
        boolean validExpiry = neverExpiresRadio.isSelected() || expiryField.isValid2();
        boolean expired = validExpiry
            && expiresRadio.isSelected()
            && System.currentTimeMillis() > License.expiryCutoff((long) expiryField.getValue());
        boolean featureSelected = false;
        // Stops at the first checked box; stays false when no box is checked.
        for (CheckBox featureCheck : featureChecks) {
            featureSelected = featureCheck.isSelected();
            if (featureSelected) {
                break;
            }
        }

        // If the tooltip should appear, then only display fields with active tooltips
        // Start with invalid items
        Node currFocus = getScene() == null ? null : getScene().getFocusOwner();
        // True when the focused field itself holds an invalid value. In that case only that
        // field's error may be shown, so the message matches what the user is typing.
        boolean tooltipActive = currFocus == licenseeField && !validLicensee
            || currFocus == activationKeyField && !validKey
            || currFocus == expiryField && (!validExpiry || expired)
            || currFocus == editionField && !validEdition;

        // Now highlight the first error, in the order: key, licensee, expiry, edition, features
        StatusLabel.StatusMessage statusTxt = null;
        // For example, with both the key and the licensee invalid and focus in the licensee field,
        // tooltipActive is true. The key branch is then skipped because focus is not on the key,
        // and the licensee message is shown instead.
        if (!validKey && (!tooltipActive || activationKeyField == currFocus)) {
            // Keys shorter than 29 characters are reported as incomplete
            if (activationKeyField.getText().length() < 29) {
                statusTxt = new StatusLabel.StatusMessage(licensePaneIncompleteActKeyMsg$, StatusLabel.StatusLevel.INFO);
            } else {
                statusTxt = new StatusLabel.StatusMessage(licensePaneInvalidActKeyMsg$, StatusLabel.StatusLevel.ERR);
            }
        } else if (!validLicensee && (!tooltipActive || licenseeField == currFocus)) {
            statusTxt = new StatusLabel.StatusMessage(licensePaneInvalidLicenseeMsg$, StatusLabel.StatusLevel.INFO);
        } else if ((!validExpiry || expired) && (!tooltipActive || expiryField == currFocus)) {
            if (expired) {
                statusTxt = new StatusLabel.StatusMessage(licensePanePastExpiryMsg$, StatusLabel.StatusLevel.WARN);
            } else {
                statusTxt = new StatusLabel.StatusMessage(licensePaneInvalidExpiryMsg$, StatusLabel.StatusLevel.ERR);
            }
        } else if (!validEdition && (!tooltipActive || editionField == currFocus)) {
            statusTxt = new StatusLabel.StatusMessage(licensePaneInvalidEditionMsg$, StatusLabel.StatusLevel.ERR);
        } else if (!featureSelected) {
            statusTxt = new StatusLabel.StatusMessage(licensePaneInvalidFeaturesMsg$, StatusLabel.StatusLevel.ERR);
        }

        // If there's no error, then display the days until license expiration if the expiry field has focus
        if (statusTxt == null && currFocus == expiryField) {
            // Counts whole days between the start of the expiry day and the start of today. For
            // example, a date anywhere tomorrow gives 1, and the singular message is chosen
            // because days != 1 is false.
            long days = (DateParser.startOfDay(expiryField.getValue()) - DateParser.startOfDay(System.currentTimeMillis())) / 1000L / 60L / 60L / 24L;
            statusTxt = new StatusLabel.StatusMessage(printf(pluralize(licensePaneExpiresInMsg$, days != 1), days), StatusLabel.StatusLevel.OK);
        }

        // Show the last save date if no other message applies and the license isn't modified
        boolean saveDate = statusTxt == null && license.getLastSaveDate() != null && !license.isModified();
        if (saveDate) {
            Date date = new Date(license.getLastSaveDate());
            statusTxt = new StatusLabel.StatusMessage(printf(licensePaneSaveDateMsg$, dateFormat.format(date)), StatusLabel.StatusLevel.OK);
        }
        // Messages appear only for an active license; otherwise the label is cleared.
        if (statusTxt != null && license.isActive()) {
            statusBox.setStatus(statusTxt);
        } else {
            statusBox.clear();
        }

        // The same validity rules set the license's invalid flag, passing this class's simple name
        // as the second argument.
        boolean isValid = validLicensee && validKey && validExpiry && validEdition && featureSelected;
        license.setInvalid(!isValid, getClass().getSimpleName());
    }

    private void refreshFromLicense() {
        LicenseData license = licenseSession.getLicenseData();
        // The license key value is used here as the license level.
        LicenseLevel privilege = license.getLicenseKey();
        // Controls are written in order; set before the first write so handlers fired by these
        // writes do nothing.
        updating = true;
        activationKeyField.setValue(license.getActivationKey());
        licenseeField.setValue(license.getLicensee());
        versionBox.setValue(privilege);

        // Look for preconfigured item that matches this one
        EnumSet<FeatureGroup> configs = FeatureGroup.groupsForLevel(privilege);
        // The combo offers the groups for the current level, so a level change also changes its
        // choices.
        if (!predefinedCombo.getItems().equals(configs)) {
            predefinedCombo.getItems().setAll(configs);
        }
        FeatureGroup config = findMatchingConfig(
            privilege, license.getEditionString(), license.getFeatures());
        // Custom mode wins when the user chose it or when no group matches the current values.
        // Only a matching group is put into the combo.
        boolean isCustomConfig = customConfigSelected || config == null;
        if (!isCustomConfig) {
            predefinedCombo.setValue(config);
        }
        predefinedRadio.setSelected(!isCustomConfig);
        customConfigRadio.setSelected(isCustomConfig);

        // Set the correct radio button for expiration
        long expiryDate = license.getExpiryDate();
        // Long.MAX_VALUE marks a license that never expires. In that case the date field keeps
        // whatever value it held before.
        if (expiryDate < Long.MAX_VALUE) {
            expiresRadio.setSelected(true);
            expiryField.setValue(expiryDate);
        } else {
            neverExpiresRadio.setSelected(true);
        }

        editionField.setValue(license.getEditionString());
        // The tiles are laid out for the level before the checkboxes are set from the license's
        // features.
        updateFeatureLayout(privilege);
        EnumSet licenseFeatures = license.getFeatures();
        for (LicenseFeature feature : LicenseFeature.values()) {
            featureChecks.get(feature.ordinal()).setSelected(licenseFeatures.contains(feature));
        }
        // The flag is cleared before the status update, so validation runs against the values just
        // loaded.
        updating = false;
        updateStatusMessage();
    }
}
