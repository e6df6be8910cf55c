/*
 * A form tab for editing a CCSI calibration's name, concentration, center, height and width. The
 * constructor builds the unit fields with ph and magnet frequency taken from the spectral axis,
 * lays out the controls, loads the current target and only then binds the listeners; finish
 * unbinds them. Each text change runs validate, which shows the first invalid field's error or
 * else an offscreen or imaginary warning. It enables the accept button only when every field is
 * valid and isAcceptable approves the calibration read from the inputs. Enter in any field, when
 * all fields are valid and no reload is in progress, pushes that calibration as an undo step.
 */
package bratenia.ccma.ui.ccsi.tab;

import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.calibration.Calibrations;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.field.ValueField;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.ui.field.ValueConverter;
import bratenia.ccma.ui.field.StringField;
import bratenia.ccma.core.fx.controls.input.UnitField;
import bratenia.ccma.core.fx.controls.input.validation.ValidationState;
import bratenia.ccma.core.fx.controls.input.validation.Validity;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.ui.FieldFormats;
import bratenia.ccma.ui.Messages;
import bratenia.ccma.ui.ccsi.CalibrationTab;
import bratenia.utils.values.UnitValue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 *  Tab where the user edits the name, concentration, center, height and width of a CCSI.
 */
final class CcsiTab extends CalibrationTab {
	/**
	 * A validity that is never true; it marks names that are too long as invalid.
	 */
	private static final Validity ALWAYS_FALSE = () -> false;

	private final StringField nameField;
    private final NumberField concField = new NumberField(FieldFormats.CONCENTRATION); 
	private final UnitField centerField;
	private final UnitField heightField;
    private final UnitField widthField;

	/**
	 * One listener instance is shared by all five text fields, so unbindListeners can remove it
	 * from each.
	 */
	private ChangeListener valueListener;
	/**
	 * True only while reload writes field values; the Enter handler ignores actions during that
	 * time.
	 */
	private boolean refreshing = false;
	
	public CcsiTab(CcsiModule cm) {
		super(cm);
		
		SpectralAxis axis = cm.getHost().getOverlayProcessor().getSpectralAxis();
		// The parameters are taken once, at construction, and the same map is shared by the three
		// unit fields, so a later change on the axis does not reach them.
		Map map = Maps.newTreeMap();
		map.put("ph", axis.getPh().getValue());
		map.put("freq", axis.getMagnetFreq());
		ImmutableMap params = ImmutableMap.copyOf(map);
		centerField = new UnitField(
				FieldFormats.CENTER, params);
		heightField = new UnitField(
                FieldFormats.HEIGHT, params);
		widthField = new UnitField(
                FieldFormats.WIDTH, params);
		nameField = new StringField(new StringField.StringConverter2(false) {
            @Override
            public ValueConverter.ConversionResult parseText(String s) {
                ValueConverter.ConversionResult r = super.parseText(s);
                // names longer than 30 characters are rejected
                if (r.validation.isValid() && ((String) r.value).length() > 30) {
                    r = new ValueConverter.ConversionResult(null, ALWAYS_FALSE);
                }
                return r;
            }
        }, ((Calibration)cm.getTarget()).getName());


		buildLayout();
		// The fields are loaded before the listeners are bound, so these initial writes do not
		// trigger validation; reload calls validate itself at the end.
		reload();
		bindListeners();
	}
	
	@Override
	public void finish() {
		// The listeners are removed before the base tab finishes.
		unbindListeners();
		super.finish();
	}

	private void buildLayout() {
		String[] aids = { "ccsi-line", "ccsi-width-triangles", "ccsi-axis-triangles" };
		centerField.getLinkedIds().addAll(aids);
		heightField.getLinkedIds().addAll(aids);
		widthField.getLinkedIds().addAll(aids);


		// Numeric fields share a preferred width scaled with the font size through UiScale.em.
		double width = UiScale.em(8d);            // preferred width of the numeric fields
		
		// CCSI name field
		HBox.setHgrow(nameField, Priority.ALWAYS);		
		HBox h2 = new HBox(UiScale.em(1), new Label(Messages.ccsiTabCcsiNameLabelText$), nameField);
		h2.setAlignment(Pos.BASELINE_LEFT);

		// CCSI conc field
		concField.setPrefWidth(width);
		HBox hb3 = new HBox(UiScale.em(1), new Label(Messages.ccsiTabCcsiConcLabelText$), concField);
		hb3.setAlignment(Pos.BASELINE_LEFT);

		// CCSI parameter fields
		GridPane gp2 = new GridPane();
		gp2.setHgap(UiScale.em(1));
		gp2.setVgap(UiScale.em(0.5));

		gp2.add(new Label(Messages.ccsiTabCcsiCenterLabelText$), 0, 0);
		centerField.setPrefWidth(width);
		gp2.add(centerField, 1, 0);

		gp2.add(new Label(Messages.ccsiTabCcsiHeightLabelText$),  0, 1);
		heightField.setPrefWidth(width);
		gp2.add(heightField, 1, 1);

        gp2.add(new Label(Messages.ccsiTabCcsiWidthLabelText$),  0, 2);
        widthField.setPrefWidth(width);
        gp2.add(widthField, 1, 2);


		// assemble input controls
		Pane sp2 = createSpacer();
		sp2.setMinWidth(UiScale.em(2));		
		// The growing spacers on both sides center the name and concentration column and the
		// parameter grid, and sp2's minimum width keeps at least 2 em between them.
		HBox h0 = new HBox(
				createSpacer(),
				new VBox(UiScale.em(.5), h2, hb3),
				sp2,
				gp2,
				createSpacer()
			);
		// In JavaFX, a max height of negative infinity means the preferred height is used, so the
		// row does not stretch vertically.
		h0.setMaxHeight(Double.NEGATIVE_INFINITY);
		
		// wrap input controls in group box
		GroupPane bx = new GroupPane(Messages.ccsiTabBorderLabelText$, h0);
		bx.setGroupPadding(new Insets(UiScale.em(1), 0, UiScale.em(1), 0));
		bx.setMaxWidth(Double.MAX_VALUE);
		// The empty panes on each side grow along with the group box and keep it centered.
		HBox h1 = new HBox(new Pane(), bx, new Pane());
		for (Node node : h1.getChildren()) {
			HBox.setHgrow(node, Priority.ALWAYS);
		}
		h1.setAlignment(Pos.CENTER);
		setContent(h1);
	}

	private Pane createSpacer() {
		Pane pane = new Pane();
		pane.setMinWidth(UiScale.em(1));
		HBox.setHgrow(pane, Priority.ALWAYS);
		
		return pane;
	}

	private void bindListeners() {
		valueListener = (observable, oldValue, newValue) -> {
			validate();
		};
		nameField.textProperty().addListener(valueListener);
		concField.textProperty().addListener(valueListener);
        centerField.textProperty().addListener(valueListener);
		heightField.textProperty().addListener(valueListener);
		widthField.textProperty().addListener(valueListener);

		ActionHandler enterPressed = event -> {
			// Nothing is pushed while a reload is running or while any field is invalid.
			if (refreshing || !nameField.isValid() || !concField.isValid() || !centerField.isValid()
					|| !heightField.isValid() || !widthField.isValid()) {
				return;
			}
			Calibration cp = readInputs();
			getModule().pushUndo(cp, true);
		};			
		nameField.setOnAction(enterPressed);
        concField.setOnAction(enterPressed);
		centerField.setOnAction(enterPressed);
		heightField.setOnAction(enterPressed);
		widthField.setOnAction(enterPressed);
	}
	
	private void unbindListeners() {
		nameField.textProperty().removeListener(valueListener);
        concField.textProperty().removeListener(valueListener);
		centerField.textProperty().removeListener(valueListener);
		heightField.textProperty().removeListener(valueListener);
        widthField.textProperty().removeListener(valueListener);

		nameField.setOnAction(null);
        concField.setOnAction(null);
		centerField.setOnAction(null);
        heightField.setOnAction(null);
		widthField.setOnAction(null);
	}

    private Calibration readInputs() {
        // The name is trimmed here, after the length check in parseText has already seen the
        // untrimmed text.
        final String name = nameField.getValue().trim();
        final Concentration conc = Concentration.of(concField.getValue().doubleValue());
        final UnitValue height = heightField.getNumericValue();
        final UnitValue width = widthField.getNumericValue();
        return Calibrations.create(name, conc, centerField.getNumericValue(), height, width);
	}

	/**
	 * Updates form inputs to reflect target
	 */
	void reload() {
		refreshing = true;
		// Without a spectral axis the fields keep their previous values but are still validated
		// below.
		if (getModule().getHost().getOverlayProcessor().getSpectralAxis() != null) {
			Calibration cp = (Calibration)getModule().getTarget();

            nameField.setValue(cp.getName());
            concField.setValue(Double.valueOf(cp.getConcentration().getValue()));
			centerField.setNumericValue(cp.getCenter());
			widthField.setNumericValue(cp.getWidth());
			heightField.setNumericValue(cp.getHeight());
		}

		refreshing = false;
		// validate runs after the flag is cleared, so its result reflects the reloaded values.
		validate();
	}


    private void validate() {
        boolean valid = true;

        // report the first invalid field
        ValueField[] fields = new ValueField[] {nameField,concField,heightField,widthField,centerField};
        for (ValueField field : fields) {
            if (!field.isValid()) {
                String msg = field.getDisplayText(false);
                if(field==nameField) {
                    // For the name field, the INVALID state is shown as a missing name; any other
                    // invalid state is shown as a name that is too long.
                    if(field.getValidation() == ValidationState.INVALID) {
                        msg = Messages.ccsiTabMissingNameErrorText$;
                    } else {
                        msg = Messages.ccsiTabNameTooLongErrorText$;
                    }
                }
                getStatusLabel().setStatus(msg, StatusLevel.ERR);
                valid = false;
                break;
            }
        }

        if (valid) {
            // if inputs are valid, see if they're acceptable
            boolean acceptable = true;
            
            boolean offscreen = false;
            boolean imaginary = false;
            final SpectralAxis axis = getModule().getHost().getOverlayProcessor().getSpectralAxis();
            if (axis != null) {
                // determine if the target is off the screen
                final Calibration cp = (Calibration)getModule().getTarget();
                // The target's position at the axis ph is converted from ppm to points and
                // truncated to an int, so 512.7 becomes 512 before the check against the frequency
                // index range.
                int targetPtsAtCenterPlus = (int)axis.convertAxisUnit(Unit.PPM, Unit.PTS, cp.positionFor(axis.getPh()));
                offscreen = ! axis.getFreqIndexRange().contains(targetPtsAtCenterPlus);
                // This reads the calibration of the displayed spectrum, not of the target.
                imaginary = axis.getSpectrum().getCalibration().isImaginary();
            }
            
            // The offscreen warning takes priority over the imaginary warning; neither warning
            // disables the accept button.
            if (offscreen) {
                getStatusLabel().setStatus(Messages.ccsiTabOffscreenWarningText$, StatusLevel.WARN);
            } else if (imaginary) {
                getStatusLabel().setStatus(Messages.ccsiImaginaryCSIWarningText$, StatusLevel.WARN);
            } else {
                clearStatus();
            }

            // if valid and acceptable, allow OK
            final Calibration cp = readInputs();
            acceptable = valid && isAcceptable(cp);
            getAcceptButton().setDisable(!valid || !acceptable);
        } else {
            // Any invalid field keeps the accept button disabled.
            getAcceptButton().setDisable(true);
        }
    }
}
