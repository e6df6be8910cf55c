/*
 * Builds the wizard pane where the user picks CSI options and keeps it in two-way sync with the
 * CsiSettings stored in BatchSettings. Any action on a control rebuilds a CsiSettings from all
 * checkboxes and fields through collectSettings and stores it; the CSI_SETTINGS listener then
 * calls refresh, which copies the stored settings back into the controls and runs validate to set
 * the status message and step validity. Typing in a number field only runs validate. Enablement of
 * dependent controls comes from bindings set once in buildLayout, and detach removes every
 * listener that bindListeners added.
 */
package bratenia.ccma.batch.wizard.summary;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.baseline.BaselineEstimator;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.Describable;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.processor.ProcessorMessages;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 *	Selection interface for the CSI step.
 *
 */
final class CsiStepPane extends ConvertWizardStep
{
	//----  Class Constants  ----//
	private static final String AUTO_ADJUST_CHOICE				= ProcessorMessages.batchProcessWizCSIAutoAdjustChoice$;
	private static final String MANUAL_ADJUST_CHOICE			= ProcessorMessages.batchProcessWizCSIManAdjustChoice$;

	//----  Instance Variables  ----//
	private final CheckBox typeCheckbox							= new CheckBox(ProcessorMessages.batchProcessWizCSITypeCheckbox$);
	private final ComboBox<Calibration> modelCombo				= new ComboBox<Calibration>(FXCollections.<Calibration> observableArrayList(
																	CsiReferenceTypes.getTypes()));
	private final CheckBox concCheckbox							= new CheckBox(ProcessorMessages.batchProcessWizCSIConcCheckbox$);
	private final NumberField concField							= new NumberField(AppDefaults.CONCENTRATION, Double.valueOf(0.5));
	private final CheckBox adjustCheckbox						= new CheckBox(ProcessorMessages.batchProcessWizCSIAdjustCheckbox$);
	private final ComboBox<String> adjustCombo					= new ComboBox<String>(FXCollections.<String> observableArrayList(new String[]{AUTO_ADJUST_CHOICE, MANUAL_ADJUST_CHOICE}));
	private final CheckBox locationCheckbox						= new CheckBox(ProcessorMessages.batchProcessWizCSILocationCheckbox$);
	private final NumberField locationField						= new NumberField(
																	ExpressionValue.of(1.0 / Math.pow(10.0, 5.0), 
																		AppDefaults.PPM.getMinimum().doubleValue(), AppDefaults.PPM.getMaximum(), AppDefaults.PPM.getPrecision()),
																	Double.valueOf(0.1));
	private final CheckBox heightCheckbox						= new CheckBox(ProcessorMessages.batchProcessWizCSIHeightCheckbox$);
	private final NumberField heightField						= new NumberField(AppDefaults.HEIGHT_SCALE, Double.valueOf(1.1));
	private final CheckBox widthCheckbox						= new CheckBox(ProcessorMessages.batchProcessWizCSIWidthCheckbox$);
	private final NumberField widthField						= new NumberField(AppDefaults.LINE_WIDTH, Integer.valueOf(1));
	private final CheckBox areaCheckbox							= new CheckBox(ProcessorMessages.batchProcessWizCSIAreaCheckbox$);
	/**
	 * True only while exactly one of height and width is selected; both on or both off give false.
	 */
	private final ObservableBooleanValue areaAvailable			= Bindings.and(
																	Bindings.not(Bindings.and(this.heightCheckbox.selectedProperty(), this.widthCheckbox.selectedProperty())),
																	Bindings.or(this.heightCheckbox.selectedProperty(), this.widthCheckbox.selectedProperty()));

	//----  Inherited Methods  ----//
	@Override
	protected void detach()
	{
		// Drops the settings listener, action handlers and text listeners so a detached pane no
		// longer reacts to settings or control events.
		clearListeners();
		return;
	}
	
	
	///////
	//	Construction
	//////
	
	CsiStepPane(BatchWizard id)
	{
		super("csiSettingsStep", id, ProcessorMessages.batchProcessWizCSISummary$);

		((BatchSettings)this.getWizard().getSettings()).setCsiSettings(new BatchSettings.CsiSettings(null, null, null, null, null, null, false));

		// buildLayout ends with refresh; bindListeners comes after it, so that first refresh fills
		// the controls without any action handler writing settings back.
		buildLayout();
		bindListeners();

		return;
	}
	
	///////
	//	Layout
	//////

	private void buildLayout()
	{
		this.modelCombo.setCellFactory((cell) -> { return new Describable.ListItemCell(); });
		this.modelCombo.setButtonCell(new Describable.ListItemCell());
		this.modelCombo.disableProperty().bind(Bindings.not(this.typeCheckbox.selectedProperty()));
		// True while the adjustment combo shows the manual choice; the location, height, width and
		// area controls need it together with the adjustment checkbox.
		BooleanBinding binding = Bindings.equal(MANUAL_ADJUST_CHOICE, this.adjustCombo.valueProperty());
		for(Node node : new Node[] {this.locationCheckbox, this.heightCheckbox, this.widthCheckbox})
		{
			node.disableProperty().bind(Bindings.not(Bindings.and(binding, this.adjustCheckbox.selectedProperty())));
		}
		// The area option also needs areaAvailable, so it is enabled only while exactly one of
		// height and width is selected.
		this.areaCheckbox.disableProperty().bind(Bindings.not(Bindings.and(Bindings.and(binding, this.adjustCheckbox.selectedProperty()), this.areaAvailable)));
		// Each field is enabled only when manual adjustment is active and its own checkbox is
		// selected.
		this.locationField.disableProperty().bind(Bindings.not(Bindings.and(Bindings.and(binding, this.locationCheckbox.selectedProperty()), this.adjustCheckbox.selectedProperty())));
		this.heightField.disableProperty().bind(Bindings.not(Bindings.and(Bindings.and(binding, this.heightCheckbox.selectedProperty()), this.adjustCheckbox.selectedProperty())));
		this.widthField.disableProperty().bind(Bindings.not(Bindings.and(Bindings.and(binding, this.widthCheckbox.selectedProperty()), this.adjustCheckbox.selectedProperty())));
		double SMALL_SPACE = UiScale.scale(0.5);
		double MED_SPACE = UiScale.scale(1.0);
		double BIG_SPACE = UiScale.scale(3.0);
		// The negative left margin pulls each unit label back toward its field.
		Insets SMALL_INSETS = new Insets(0,0,0,-SMALL_SPACE);

		// Type
		HBox typeBox = new HBox(MED_SPACE, this.typeCheckbox, this.modelCombo);
		typeBox.setAlignment(Pos.BASELINE_LEFT);

		// Concentration
		this.concField.setPrefColumnCount(6);
		this.concField.disableProperty().bind(Bindings.not(this.concCheckbox.selectedProperty()));
		HBox concBox = new HBox(MED_SPACE, this.concCheckbox, this.concField, new Label(
			ProcessorMessages.batchProcessWizCSIConcUnit$));
		HBox.setMargin(concBox.getChildren().get(2), SMALL_INSETS);
		concBox.setAlignment(Pos.BASELINE_LEFT);

		// Adjustment
		this.adjustCombo.setValue(this.adjustCombo.getItems().get(0));
		this.adjustCombo.disableProperty().bind(Bindings.not(this.adjustCheckbox.selectedProperty()));
		HBox adjustBox = new HBox(MED_SPACE, this.adjustCheckbox, this.adjustCombo);
		adjustBox.setAlignment(Pos.BASELINE_LEFT);

		// Adjustment location
		HBox locationBox = new HBox(MED_SPACE, this.locationCheckbox, this.locationField, new Label(
			ProcessorMessages.batchProcessWizCSILocationUnit$));
		HBox.setMargin(locationBox.getChildren().get(2), SMALL_INSETS);
		locationBox.setAlignment(Pos.BASELINE_LEFT);

		// Adjustment height
		HBox heightBox = new HBox(MED_SPACE, this.heightCheckbox, this.heightField);
		heightBox.setAlignment(Pos.BASELINE_LEFT);

		// Adjustment width
		HBox widthBox = new HBox(MED_SPACE, this.widthCheckbox, this.widthField, new Label(
			ProcessorMessages.batchProcessWizCSIWidthUnit$));
		HBox.setMargin(widthBox.getChildren().get(2), SMALL_INSETS);
		widthBox.setAlignment(Pos.BASELINE_LEFT);

		// Indent the manual adjustment options and the area option.
		VBox.setMargin(locationBox, new Insets(0, 0, 0, BIG_SPACE * 2.0));
		VBox.setMargin(heightBox, new Insets(0, 0, 0, BIG_SPACE * 2.0));
		VBox.setMargin(widthBox, new Insets(0, 0, 0, BIG_SPACE * 2.0));
		VBox.setMargin(this.areaCheckbox, new Insets(UiScale.scale(0.4), 0, 0, BIG_SPACE * 2.0));

		VBox content = new VBox(MED_SPACE, typeBox, concBox, adjustBox, locationBox, heightBox, widthBox, this.areaCheckbox);
		// NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the content box is capped at its preferred
		// size instead of stretching to fill the pane.
		content.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
		this.getChildren().add(content);

		this.refresh();

		return;
	}

	///////
	//	Event Handling
	//////

	private StateListener settingsListener;
	/**
	 * Both listeners are kept in fields so clearListeners can remove the exact instances that were
	 * added.
	 */
	private ChangeListener<String> valueListener;

	private void bindListeners()
	{
		BatchSettings settings = (BatchSettings)this.getWizard().getSettings();
		this.settingsListener = (model) -> { this.refresh(); };
		// Registered for CSI_SETTINGS only, so other settings, including the step list, do not
		// trigger a refresh here.
		settings.addListener(this.settingsListener, BatchSettings.ChangeKind.CSI_SETTINGS);

		// Every control shares this handler, and each action rebuilds the full settings from all
		// controls; setCsiSettings notifies only when the result differs from what is stored,
		// which in turn triggers refresh.
		ActionHandler actionHandler = (event) -> { settings.setCsiSettings(this.collectSettings()); };
		this.typeCheckbox.setOnAction(actionHandler);
		this.modelCombo.setOnAction(actionHandler);
		this.concCheckbox.setOnAction(actionHandler);
		this.concField.setOnAction(actionHandler);
		this.adjustCheckbox.setOnAction(actionHandler);
		this.adjustCombo.setOnAction(actionHandler);
		this.locationCheckbox.setOnAction(actionHandler);
		this.locationField.setOnAction(actionHandler);
		this.heightCheckbox.setOnAction(actionHandler);
		this.heightField.setOnAction(actionHandler);
		this.widthCheckbox.setOnAction(actionHandler );
		this.widthField.setOnAction(actionHandler);
		this.areaCheckbox.setOnAction(actionHandler);

		// Text edits only revalidate; nothing is stored until the field fires its action.
		this.valueListener = (observable, oldValue, newValue) -> { this.validate(); };
		this.concField.textProperty().addListener(this.valueListener);
		this.locationField.textProperty().addListener(this.valueListener);
		this.heightField.textProperty().addListener(this.valueListener);
		this.widthField.textProperty().addListener(this.valueListener);

		return;
	}

	private BatchSettings.CsiSettings collectSettings()
	{
		// Each value is null when its checkbox is unselected, whatever the control shows.
		Calibration model = this.typeCheckbox.isSelected() ? this.modelCombo.getValue() : null;
		Double conc = this.concCheckbox.isSelected() ? 
			Double.valueOf(this.concField.getValue().doubleValue()) : null;
		// null means no adjustment, true the automatic choice, false the manual one.
		Boolean auto = this.adjustCheckbox.isSelected() ? (this.adjustCombo.getValue() == AUTO_ADJUST_CHOICE ? true : false) : null;
		Double low = this.locationCheckbox.isSelected() ?
			Double.valueOf(this.locationField.getValue().doubleValue()) : null;
		Double high = this.heightCheckbox.isSelected() ?
			Double.valueOf(this.heightField.getValue().doubleValue()) : null;
		Double width = this.widthCheckbox.isSelected() ?
			Double.valueOf(this.widthField.getValue().doubleValue()) : null;
		// The area flag is kept only while exactly one of height and width is selected, matching
		// the CsiSettings precondition.
		boolean band = this.areaCheckbox.isSelected() && this.areaAvailable.get();

		return new BatchSettings.CsiSettings(model, conc, auto, low, high, width, band);
	}

	/**
	 * Undoes bindListeners one for one.
	 */
	private void clearListeners()
	{
		((BatchSettings)this.getWizard().getSettings()).removeListener(this.settingsListener);

		this.typeCheckbox.setOnAction(null);
		this.modelCombo.setOnAction(null);
		this.concCheckbox.setOnAction(null);
		this.concField.setOnAction(null);
		this.adjustCheckbox.setOnAction(null);
		this.adjustCombo.setOnAction(null);
		this.locationCheckbox.setOnAction(null);
		this.locationField.setOnAction(null);
		this.heightCheckbox.setOnAction(null);
		this.heightField.setOnAction(null);
		this.widthCheckbox.setOnAction(null);
		this.widthField.setOnAction(null);
		this.areaCheckbox.setOnAction(null);

		this.concField.textProperty().removeListener(this.valueListener);
		this.locationField.textProperty().removeListener(this.valueListener);
		this.heightField.textProperty().removeListener(this.valueListener);
		this.widthField.textProperty().removeListener(this.valueListener);
		
		return;
	}

	private void validate()
	{
		boolean isValid = true;
		StatusMessage message = null;
		
		// Fields are checked in this order, even when disabled, and the first invalid one supplies
		// the message.
		for(NumberField field : new NumberField[] {this.concField, this.locationField, this.heightField, this.widthField})
		{
			if(!field.isInputValid())
			{
				isValid = false;
				message = new StatusMessage(field.getDisplayText(false), StatusLevel.ERR);
				break;
			}
		}

		BatchSettings settings = (BatchSettings)this.getWizard().getSettings();
		BatchSettings.CsiSettings csiSettings = settings.getCsiSettings();

		// If height is specified, it needs to be different than the neutral scale value of 1.
		if (isValid && (csiSettings.high != null) && this.heightField.getValue().doubleValue() == 1.0)
		{
			isValid = false;
			message = new StatusMessage(ProcessorMessages.batchProcessWizCSINeutralScaleMsg$, StatusLevel.ERR);
		}

		// Require that the CSI settings are fittable if the CSI step is specified in the batch process list.
		boolean containsCSI = settings.getSteps().contains(BatchSettings.Step.CHANGE_CSI);
		// Checked only when CHANGE_CSI is in the step list and the stored settings use automatic
		// adjustment with a model; BaselineEstimator.isAcceptable decides whether that model can
		// be fitted.
		if (isValid && containsCSI &&
			csiSettings.model != null &&
			(csiSettings.automatic != null && csiSettings.automatic == true))
		{
			if (!BaselineEstimator.isAcceptable(csiSettings.model))
			{
				isValid = false;
				message = new StatusMessage(ProcessorMessages.batchProcessWizCSINotFittableMsg$, StatusLevel.ERR);
			}
		}

		// Status is set before the default check, so an all-default selection shows no message yet
		// still leaves the step invalid.
		this.setStatus(message);

		// Validate that CSI settings differ from the default.
		isValid = isValid && !this.collectSettings().isDefault();

		// Example: with every checkbox cleared, collectSettings yields all nulls, isDefault is
		// true and the step is marked invalid.
		this.setValid(isValid);
		
		return;
	}

	@Override
	protected void refresh()
	{
		super.refresh();

		BatchSettings settings = (BatchSettings)this.getWizard().getSettings();
		BatchSettings.CsiSettings csiSettings = settings.getCsiSettings();
		this.typeCheckbox.setSelected(csiSettings.model != null);
		// With no stored model the combo still shows CsiReferenceTypes.DEFAULT, ready for when the
		// type checkbox is ticked.
		this.modelCombo.setValue(csiSettings.model == null ? CsiReferenceTypes.DEFAULT : csiSettings.model);
		this.concCheckbox.setSelected(csiSettings.concentration != null);
		// Field values are overwritten only when a stored value exists, so a number entered
		// earlier stays in a field whose checkbox is cleared.
		if (csiSettings.concentration != null)
		{
			this.concField.setValue(csiSettings.concentration);
		}
		this.adjustCheckbox.setSelected(csiSettings.automatic != null);
		// With no adjustment stored, the combo keeps its last choice.
		if (csiSettings.automatic != null)
		{
			this.adjustCombo.setValue(csiSettings.automatic == true ? AUTO_ADJUST_CHOICE : MANUAL_ADJUST_CHOICE);
		}
		this.locationCheckbox.setSelected(csiSettings.low != null);
		if (csiSettings.low != null)
		{
			this.locationField.setValue(csiSettings.low);
		}
		this.heightCheckbox.setSelected(csiSettings.high != null);
		if (csiSettings.high != null)
		{
			this.heightField.setValue(csiSettings.high);
		}
		this.widthCheckbox.setSelected(csiSettings.width != null);
		if (csiSettings.width != null)
		{
			this.widthField.setValue(csiSettings.width);
		}
		// Set after the height and width checkboxes so areaAvailable reflects their new state; the
		// flag shows only while the option is available.
		this.areaCheckbox.setSelected(this.areaAvailable.get() && csiSettings.flag);

		// Revalidates against the stored settings just written into the controls.
		this.validate();

		return;
	}
}
