/*
 * Edits the advanced settings of the dialog's working compound: an optional numeric ID, a pH given
 * either as one value or as a range, a pulse sequence, and a UUID, plus a read-only last-save
 * time. Typing in a field only asks the dialog to re-evaluate its state. An action on a field, a
 * radio toggle or the generate button writes one value into the working copy and then reloads
 * every field from it. loadFromModel raises suppressEvents while it rewrites the fields, and the
 * field action handler ignores events while that flag is set. The constructor builds the layout
 * before binding listeners, and reset unbinds them before the base class clears its description
 * registrations.
 */
package bratenia.ccma.compound.details;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.field.IconTextField;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.ui.field.RangeField;
import bratenia.ccma.ui.field.StringField;
import bratenia.ccma.ui.field.ValueConverter;
import bratenia.ccma.ui.field.ValueField;
import bratenia.ccma.common.ui.widgets.field.validation.Validation;
import bratenia.ccma.customizer.Messages;
import bratenia.utils.ObjectUtils;
import bratenia.utils.range.Bounds2;
import bratenia.utils.range.Range;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javafx.beans.value.ChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

final class AdvancedDetailsTab extends DetailsTab {

	/**
	 * Pattern comes from the message bundle; used in loadFromModel to show the working copy's
	 * last-saved time.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat(Messages.compDetailsLastSaveDateFormat$);

	/**
	 * Empty is allowed here; an empty field stands for -1 in the model, in both saveToModel and
	 * the action handler.
	 */
	private final NumberField ccidField = new NumberField(AppDefaults.CCID_FORMAT);

	private final RadioButton rangeRadio = new RadioButton();

	private final RangeField rangePhField = new RangeField(AppDefaults.PH_FORMAT, 0d);

	private final RadioButton singleRadio = new RadioButton();

	private final NumberField singlePhField = new NumberField(AppDefaults.PH_FORMAT);

	private final StringField pulseSequenceField = new StringField(null, true);

	private final ValueField uuidField = new UuidField();

	private final Button generateButton = new ShortcutButton(Messages.compDetailsGenerateButtonText$);

	private final IconTextField lastSaveField = new IconTextField();

	/**
	 * True only for the duration of loadFromModel; the field action handler checks it so that
	 * events raised while fields are rewritten are not committed.
	 */
	private boolean suppressEvents = false;

	/**
	 * Kept in a field so unbindListeners can remove the same listener instance from every text
	 * property.
	 */
	private ChangeListener changeListener;

	/**
	 * A text field whose value is a UUID: text that UUID.fromString rejects gives an invalid
	 * result with a null value, and getNullValue supplies a newly generated random UUID instead of
	 * null.
	 */
	private static class UuidField extends ValueField {

		private UuidField() {
			initializeField(null);
		}

		@Override
		protected ValueConverter createConverter() {
			return new ValueConverter() {
				@Override
				public ConversionResult parseText(String text) {
					UUID result;
					// Any failure, including the NullPointerException UUID.fromString throws for
					// null text, becomes an INVALID result rather than propagating.
					try {
						result = UUID.fromString(text);
					} catch (Throwable e) {
						return new ConversionResult(null, Validation.INVALID);
					}
					return new ConversionResult(result, Validation.VALID);
				}

				@Override
				public String formatValue(Object value) {
					return toText((UUID) value);
				}

				public String toText(UUID value) {
					// A null UUID formats as an empty string.
					String s = "";
					if (value != null) {
						s = value.toString();
					}
					return s;
				}
			};
		}

		protected UUID generateValue() {
			return UUID.randomUUID();
		}

		@Override
		protected Object getNullValue() {
			return generateValue();
		}

		@Override
		public String getDisplayText(boolean addContext) {
			// Empty while valid; otherwise this message is what getStatus shows as the error.
			return isValid() ? "" : Messages.compDetailsBadUUIDText$;
		}

	}

	/**
	 * initLayout reads the working copy's pH range to choose a radio button, so the owner's
	 * working copy must already exist; listeners are bound only after every control is built.
	 */
	AdvancedDetailsTab(CompoundDialog owner) {
		super(owner);
		initLayout();
		bindListeners();
	}

	@Override
	protected String getTitle() {
		return Messages.compDetailsAdvancedTabTitleText$;
	}

	@SuppressWarnings("boxing")
	private void initLayout() {
		ccidField.setPrefColumnCount(20);
		ccidField.emptyAllowedProperty().set(true);
		pulseSequenceField.setPrefColumnCount(20);

		// Setup radio button toggle group
		ToggleGroup tg = new ToggleGroup();
		tg.getToggles().addAll(rangeRadio, singleRadio);

		// A stored range with zero span, such as the 7.0 to 7.0 range currentRange builds from a
		// single value, selects single mode; any other span selects range mode.
		boolean singleSelected = getCompoundDetails().getPhRange().getSpan() == 0d;
		singleRadio.setSelected(singleSelected);
		rangeRadio.setSelected(!singleSelected);

		// Initialize controls for PH ranges
		singlePhField.setPrefColumnCount(6);
		lastSaveField.setEditable(false);
		lastSaveField.setPrefColumnCount(18);
		uuidField.setPrefColumnCount(24);
		// Each pH field is disabled exactly while the other mode's radio is selected, so only the
		// active field takes input.
		singlePhField.disableProperty().bind(rangeRadio.selectedProperty());
		rangePhField.disableProperty().bind(singleRadio.selectedProperty());

		// Initialize layout
		//	Build top part of grid using a VBox
		Pane ccidSpring = new Pane();
		HBox.setHgrow(ccidSpring, Priority.ALWAYS);
		HBox ccidBox = new HBox(UiScale.scale(1), new Label(Messages.compDetailsCCIDLabelText$), ccidSpring, ccidField);
		ccidBox.setAlignment(Pos.CENTER_LEFT);

		Pane pulseSpring = new Pane();
		HBox.setHgrow(pulseSpring, Priority.ALWAYS);
		HBox pulseBox = new HBox(UiScale.scale(1), new Label(Messages.compDetailsPulseSequenceLabelText$), pulseSpring, pulseSequenceField);
		pulseBox.setAlignment(Pos.CENTER_LEFT);

		HBox singleBox = new HBox(UiScale.scale(0.5), singleRadio, singlePhField);
		HBox rangeBox = new HBox(UiScale.scale(0.5), rangeRadio, rangePhField);
		singleBox.setAlignment(Pos.BASELINE_LEFT);
		rangeBox.setAlignment(Pos.BASELINE_LEFT);

		Pane phSpring = new Pane();
		HBox.setHgrow(phSpring, Priority.ALWAYS);
		HBox phBox = new HBox(UiScale.scale(1), new Label(Messages.compDetailsPHRangeLabelText$), phSpring, new HBox(UiScale.scale(3), singleBox,
				rangeBox));
		phBox.setAlignment(Pos.CENTER_LEFT);

		// Mouse events on a disabled pH field select its radio button
		singleBox.addEventHandler(MouseEvent.ANY, e -> {
			if (singlePhField.isDisable()) {
				Event.fireEvent(singleRadio, e);
				if (!singlePhField.isDisable()) {
					singlePhField.requestFocus();
				}
			}
		});
		rangeBox.addEventHandler(MouseEvent.ANY, e -> {
			if (rangePhField.isDisable()) {
				Event.fireEvent(rangeRadio, e);
				if (!rangePhField.isDisable()) {
					rangePhField.requestFocus();
				}
			}
		});
		VBox topBox = new VBox(UiScale.scale(1), ccidBox, pulseBox, phBox);

		// Create second grid for lower part
		GridPane gp = new GridPane();
		gp.setHgap(UiScale.scale(1));
		gp.setVgap(UiScale.scale(1));
		gp.add(new Label(Messages.compDetailsLastSaveLabelText$), 0, 0);
		// Negative infinity is Region.USE_PREF_SIZE, so the last-save field keeps its preferred
		// width instead of stretching across the column.
		lastSaveField.setMaxWidth(Double.NEGATIVE_INFINITY);
		gp.add(lastSaveField, 1, 0);
		gp.add(new Label(Messages.compDetailsUUIDLabelText$), 0, 1);
		gp.add(uuidField, 1, 1);
		gp.add(generateButton, 1, 2);

		// Align uuid with PH ranges and ccid
		ColumnConstraints cc1 = new ColumnConstraints();
		cc1.setHalignment(HPos.RIGHT);
		cc1.setHgrow(Priority.ALWAYS);
		gp.getColumnConstraints().addAll(new ColumnConstraints(), cc1);

		// Combine the parts above and the description pane into a VBox
		Pane descriptionPane = getDescriptionPane();
		VBox.setVgrow(descriptionPane, Priority.ALWAYS);
		VBox box = new VBox(UiScale.scale(3), topBox, gp, descriptionPane);
		this.getChildren().add(box);

		// Register descriptions
		registerDescription(ccidField, Messages.compDetailsCCIDDescription$);
		// Both radios and both pH fields share one description, since they describe the same
		// setting.
		registerDescription(rangeRadio, Messages.compDetailsValidPHDescription$);
		registerDescription(rangePhField, Messages.compDetailsValidPHDescription$);
		registerDescription(singleRadio, Messages.compDetailsValidPHDescription$);
		registerDescription(singlePhField, Messages.compDetailsValidPHDescription$);
		registerDescription(pulseSequenceField, Messages.compDetailsPulseSequenceDescription$);
		registerDescription(lastSaveField, Messages.compDetailsLastSaveDescription$);
		registerDescription(uuidField, Messages.compDetailsUUIDDescription$);
		registerDescription(generateButton, Messages.compDetailsUUIDDescription$);

	}
	/**
	 * Returns the first problem in priority order: invalid ID, invalid UUID, then the pH field of
	 * the selected mode only. Otherwise a warning is returned when a non-built-in compound has an
	 * ID below 100000: 99999 warns, 100000 does not, and an empty ID skips the check. Null means
	 * no problem.
	 */
	@Override
	protected StatusMessage getStatus() {
		StatusMessage status = null;
		Number ccid = (Number) ccidField.getValue();
		if (!ccidField.isValid()) {
			status = new StatusMessage(ccidField.getDisplayText(false), StatusLevel.ERR);
		} else if (!uuidField.isValid()) {
			status = new StatusMessage(uuidField.getDisplayText(false), StatusLevel.ERR);
		} else if (singleRadio.isSelected() && !singlePhField.isValid()) {
			status = new StatusMessage(singlePhField.getDisplayText(false), StatusLevel.ERR);
		} else if (!singleRadio.isSelected() && !rangePhField.isValid()) {
			status = new StatusMessage(rangePhField.getDisplayText(false), StatusLevel.ERR);
		} else if (ccid != null && ccid.longValue() < 100000L && !getCompoundDetails().isBuiltIn()) {
			status = new StatusMessage(Messages.printf(Messages.compDetailsBrateniaIDStatus$, 100000L), StatusLevel.WARN);
		}
		return status;
	}

	/**
	 * An empty ID matches a compound ID of -1; for example, an empty field against ID 42 counts as
	 * a change. The pH range is compared only when currentRange is non-null, so a cleared pH field
	 * never counts as a change.
	 */
	@Override
	protected boolean hasChanges(Compound compound) {
		boolean modified = false;
		Long newCCID = (Long) ccidField.getValue();
		if (newCCID != null && compound.getCcid() != newCCID.longValue()) {
			modified = true;
		}
		if (newCCID == null && compound.getCcid() != -1) {
			modified = true;
		}
		Range r = currentRange();
		modified |= r != null && !compound.getPhRange().equals(r);
		modified |= !ObjectUtils.areEqual(pulseSequenceField.getValue(), compound.getPulseSequence());
		modified |= !ObjectUtils.areEqual(uuidField.getValue(), compound.getUuid());
		return modified;
	}

	@Override
	protected void saveToModel() {
		// An empty ID is stored as -1, matching how loadFromModel shows -1 as empty.
		Long value = (Long) ccidField.getValue();
		if (value == null) {
			value = -1L;
		}
		getCompoundDetails().setCcid(value);
		getCompoundDetails().setPhRange(currentRange());
		getCompoundDetails().setPulseSequence((String) pulseSequenceField.getValue());
		getCompoundDetails().setUuid((UUID) uuidField.getValue());
	}

	/**
	 * The order inside each branch makes empty allowed before a field is cleared, and disallows it
	 * only after the field has a value. This way neither field holds an empty value while empty is
	 * disallowed.
	 */
	@Override
	protected void loadFromModel() {
		suppressEvents = true;
		uuidField.setValue(getCompoundDetails().getUuid());
		lastSaveField.setText(dateFormat.format(new Date(getCompoundDetails().getLastSaved())));
		long l = getCompoundDetails().getCcid();
		if (l == -1) {
			ccidField.setValue(null);
		} else {
			ccidField.setValue(l);
		}
		// In single mode the single field shows the range minimum and the range field is cleared;
		// in range mode the single field is cleared and the range field shows the whole range.
		Range range = getCompoundDetails().getPhRange().toRange();
		if (singleRadio.isSelected()) {
			singlePhField.setValue(range.getMin());
			singlePhField.emptyAllowedProperty().set(false);
			rangePhField.emptyAllowedProperty().set(true);
			rangePhField.setValue((Bounds2) null);
		} else {
			singlePhField.emptyAllowedProperty().set(true);
			singlePhField.setValue(null);
			rangePhField.setValue(range);
			rangePhField.emptyAllowedProperty().set(false);
		}
		pulseSequenceField.setValue(getCompoundDetails().getPulseSequence());
		suppressEvents = false;
		// Runs after suppressEvents is cleared, so the dialog's status and OK button reflect the
		// reloaded values.
		getDialog().refreshState();
	}

	@SuppressWarnings("boxing")
	private Range currentRange() {
		Range r = null;
		if (singleRadio.isSelected() && singlePhField.getValue() != null) {
			double value = ((Number) singlePhField.getValue()).doubleValue();
			r = new Range(value, value);
		} else {
			r = (Range) rangePhField.getValue();
		}
		return r;
	}

	private final void bindListeners() {
		// Text changes only re-evaluate status and the OK button; nothing is written to the model
		// until an action fires.
		changeListener = (src, o, n) -> getDialog().refreshState();
		ccidField.textProperty().addListener(changeListener);
		singlePhField.textProperty().addListener(changeListener);
		rangePhField.valueTextProperty().addListener(changeListener);
		pulseSequenceField.textProperty().addListener(changeListener);
		uuidField.textProperty().addListener(changeListener);

		// Commits only the value of the field that fired, then reloads all fields so they show the
		// model's normalized form; for example, an empty ID is committed as -1 and shown empty
		// again.
		ActionHandler action = (e) -> {
			Object source = e.getSource();
			if (!suppressEvents) {
				if (source == rangePhField || source == singlePhField) {
					getCompoundDetails().setPhRange(currentRange());
				} else if (source == ccidField) {
					Long value = (Long) ccidField.getValue();
					if (value == null) {
						value = -1L;
					}
					getCompoundDetails().setCcid(value);
				} else if (source == pulseSequenceField) {
					getCompoundDetails().setPulseSequence((String) pulseSequenceField.getValue());
				} else if (source == uuidField) {
					getCompoundDetails().setUuid((UUID) uuidField.getValue());
				}
				loadFromModel();
			}
		};
		ccidField.setOnAction(action);
		singlePhField.setOnAction(action);
		rangePhField.setActionHandler(action);
		pulseSequenceField.setOnAction(action);
		uuidField.setOnAction(action);

		// On a mode switch, the active range is committed when non-null, then reloaded. Switching
		// from range 6.5 to 8.0 to single mode commits that range and shows 6.5. Switching back
		// finds the range field empty, commits nothing, and shows 6.5 to 6.5.
		action = e -> {
			Range r = currentRange();
			if (r != null) {
				getCompoundDetails().setPhRange(r);
			}
			loadFromModel();
		};
		rangeRadio.setOnAction(action);
		singleRadio.setOnAction(action);

		// Writes a new random UUID into the working copy; the reload then shows it in the UUID
		// field.
		generateButton.setOnAction(e -> {
			getCompoundDetails().setUuid(UUID.randomUUID());
			loadFromModel();
		});
	}

	/**
	 * Removes exactly the listeners and handlers that bindListeners installed, including the radio
	 * and button handlers.
	 */
	private final void unbindListeners() {
		ccidField.textProperty().removeListener(changeListener);
		singlePhField.textProperty().removeListener(changeListener);
		rangePhField.valueTextProperty().removeListener(changeListener);
		pulseSequenceField.textProperty().removeListener(changeListener);
		uuidField.textProperty().removeListener(changeListener);

		ccidField.setOnAction(null);
		singlePhField.setOnAction(null);
		rangePhField.setActionHandler((EventHandler) null);
		pulseSequenceField.setOnAction(null);
		uuidField.setOnAction(null);
		rangeRadio.setOnAction(null);
		singleRadio.setOnAction(null);
		generateButton.setOnAction(null);
	}

	@Override
	public void reset() {
		// Unbinds first; the base reset then removes the focus listeners and clears the registered
		// descriptions.
		unbindListeners();
		super.reset();
	}

}
