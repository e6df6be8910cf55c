/*
 * Shows zero- and first-order phase as two angle sliders with matching number fields, in degrees,
 * while the model stores radians. Each user action (slider drag, key or wheel step, field entry,
 * reset, pivot toggle, autophase) builds a new Phasing and writes it to the model. refresh() goes
 * the other way: it copies the model value into the controls with the updating flag set, so the
 * listeners do not write it back. The constructor must run buildLayout, then refresh, then
 * bindListeners. Listeners are kept in fields so dispose() can remove the same instances.
 */
package bratenia.ccma.phase;

import bratenia.ccma.baseline.Autophaser;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.Phasing;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.core.ui.markup.AxisConfig;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.widgets.ActionIcon;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.core.ui.widgets.handlers.KeyEventHandler;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorLimits;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.modulet.ConstantPane;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.util.StringConverter;

/**
 * Controller for the phasing tab UI.  
 */
final class PhaseTab extends ConstantPane<PivotPhasingModel> {
    /** Factor converting degrees to radians. */
    private static final double DEGREE_TO_RADIAN = 0.017453292519943295;

    /**
     * Slider for the zero-order angle in degrees; updateZeroOrderRange keeps its window 360
     * degrees wide, or 30 in fine mode, around the current value.
     */
    private final Slider zeroOrderSlider = new AngleSlider();
    /**
     * Slider for the first-order angle in degrees; its window is 720 degrees wide, or 60 in fine
     * mode.
     */
    private final Slider firstOrderSlider = new AngleSlider();
    /**
     * Typed entry for the zero-order angle in degrees; getValue() is null while the text is
     * invalid, which updateStatus reports as an error.
     */
    private final NumberField zeroOrderField = new NumberField(ProcessorLimits.ZERO_ORDER_PHASE_VALUE);
    private final NumberField firstOrderField = new NumberField(ProcessorLimits.FIRST_ORDER_PHASE_VALUE);
    /**
     * Writes an all-zero phasing that keeps the current pivot setting; refresh disables it when
     * the model phasing is already the default.
     */
    private final Button resetButton = new ShortcutButton(ProcessorMessages.phaseTabResetButtonText$);
    private final Button autoButton = new ShortcutButton(ProcessorMessages.phaseTabAutoButtonText$);
    /**
     * Selects the narrow slider windows and the small block increment of 0.01 degrees, against
     * 0.15 otherwise.
     */
    private final CheckBox fineCheckBox = new CheckBox(ProcessorMessages.phaseTabFineCheckBoxText$);
    /**
     * When selected, first-order changes are offset in zero order so the phase at the pivot point
     * stays fixed.
     */
    private final CheckBox pivotCheckBox = new CheckBox(ProcessorMessages.phaseTabUsePivotCheckBoxText$);
    
    /** The phasing resulting from the last 'auto'; used to disable the auto button
     * while that result is still current. */
    private Phasing autoResult = null;
    /**
     * True while refresh() pushes model values into the controls; listeners check it and ignore
     * those programmatic changes.
     */
    private boolean updating = false;
    /**
     * Passed as the merge argument of the next slider-driven setValue, then cleared;
     * valueChangingListener sets it again whenever a drag starts or ends.
     */
    private boolean mergeNext = true;
    /**
     * The listener fields let unbindListeners remove the exact instances added in bindListeners.
     */
    private ChangeListener<Number> sliderListener;
    private ChangeListener<Boolean> valueChangingListener;
    private ChangeListener<String> textListener;
    private ChangeListener<Boolean> fineModeListener;
    private ChangeListener<Boolean> pivotListener;
    
    /**
     * Initializes our tab view.
     * 
     * @param model The phasing model; not null
     */
    public PhaseTab(PivotPhasingModel model) {
        // The model must be set before buildLayout and refresh, which both read it.
        super(model);
        
        // Controls must exist before refresh sets their values and before listeners are attached
        // to them.
        buildLayout();

        // Initial refresh before the listeners are bound.
        refresh();
        
        // Bound last, so the initial slider and field values set above do not reach the model.
        bindListeners();
    }

    @Override
    public void dispose() {
        // Listeners come off first so no handler runs against a pane being disposed.
        unbindListeners();
        super.dispose();
    }
    
    /**
     * Builds the grid holding the sliders, value fields and buttons.
     */
    private void buildLayout() {
        // Columns 0 and 4 hold spacers, columns 1 to 3 hold label, slider and field, and row 2
        // spans all four for the buttons.
        GridPane grid = new GridPane();
        grid.setAlignment(Pos.CENTER);
        grid.setHgap(UiScale.scale(1));
        grid.setVgap(UiScale.scale(1));
        
        zeroOrderSlider.setId("zero-order-slider");
        // The field takes its slider's id as a style id, so both can be styled by the same
        // selector.
        zeroOrderField.getStyleIds().add(zeroOrderSlider.getId());
        firstOrderSlider.setId("first-order-slider");
        firstOrderField.getStyleIds().add(firstOrderSlider.getId());
        
        grid.add(new Label(ProcessorMessages.phaseTabZeroOrderSliderText$), 1, 0);
        // Only the slider columns and the two spacers grow, so extra width goes there and the
        // labels and fields keep their preferred size.
        GridPane.setHgrow(zeroOrderSlider, Priority.ALWAYS);
        grid.add(zeroOrderSlider, 2, 0);
        // Six columns of preferred width for the degree value.
        zeroOrderField.setPrefColumnCount(6);
        zeroOrderField.setAlignment(Pos.CENTER);
        grid.add(zeroOrderField, 3, 0);

        grid.add(new Label(ProcessorMessages.phaseTabFirstOrderSliderText$), 1, 1);
        GridPane.setHgrow(firstOrderSlider, Priority.ALWAYS);
        grid.add(firstOrderSlider, 2, 1);
        firstOrderField.setPrefColumnCount(6);
        firstOrderField.setAlignment(Pos.CENTER);
        grid.add(firstOrderField, 3, 1);

        // Fine mode starts off, so the first refresh uses the 360 and 720 degree windows.
        fineCheckBox.setSelected(false);
        
        HBox.setMargin(autoButton, new Insets(0, 0, 0, UiScale.scale(1.5)));
        HBox.setMargin(fineCheckBox, new Insets(0, 0, 0, UiScale.scale(1.5)));
        
        autoButton.setTooltip(new ActionIcon(ProcessorMessages.phaseTabAutoButtonToolTip$));
        resetButton.setTooltip(new ActionIcon(ProcessorMessages.phaseTabResetButtonToolTip$));
        
        HBox buttonBox = new HBox(UiScale.scale(0.5),
                pivotCheckBox,
                fineCheckBox,
                autoButton,
                resetButton);
        
        buttonBox.setAlignment(Pos.BASELINE_RIGHT);
        buttonBox.setMaxHeight(Region.USE_PREF_SIZE);
        buttonBox.setPadding(new Insets(UiScale.scale(0.75), 0, 0, 0));
        // The button row starts in column 0 and spans 4 columns, right-aligned under the sliders.
        grid.add(buttonBox, 0, 2, 4, 1);
        
        grid.setMaxWidth(Double.MAX_VALUE);
        
        // Make two "invisible" panes that flex and stretch to center
        // our sliders.
        Pane rightSpacer = new Pane();
        GridPane.setHgrow(rightSpacer, Priority.ALWAYS);
        grid.add(rightSpacer, 4, 0);
        
        Pane leftSpacer = new Pane();
        GridPane.setHgrow(leftSpacer, Priority.ALWAYS);
        grid.add(leftSpacer, 0, 0);

        setContent(grid);
    }
    
    /**
     * Pulls the current model phasing into every control. Runs from the constructor and from
     * fineHandler, and is package-visible for other callers; the updating flag stays set
     * throughout so slider and pivot listeners ignore these writes.
     */
    void refresh() {
        updating = true;
        
        // Update slider bounds before setting initial value;
        updateZeroOrderRange();
        // Ranges are set before the values so a value outside the old window is not clamped by the
        // slider.
        updateFirstOrderRange();
        
        // Make sure text and slider represents stored value...
        Phasing phasing = (Phasing) getModel().getValue();
        double zeroOrder = phasing.getZeroOrder();
        // Dividing by DEGREE_TO_RADIAN converts to degrees; a stored π/2 becomes 90.
        zeroOrderSlider.setValue(zeroOrder / DEGREE_TO_RADIAN);
        zeroOrderField.setValue(zeroOrder / DEGREE_TO_RADIAN);
        double firstOrder = phasing.getFirstOrder();
        firstOrderSlider.setValue(firstOrder / DEGREE_TO_RADIAN);
        firstOrderField.setValue(firstOrder / DEGREE_TO_RADIAN);

        // With updating set, pivotListener returns early and does not post a new value for this
        // change.
        pivotCheckBox.setSelected(phasing.isPivotEnabled());
        
        // Disable reset button if we're already at initial settings...
        resetButton.setDisable(phasing.isDefault());
        
        // Autophase is disabled while the model still holds the phasing it last produced; any
        // later edit gives a different value and enables it again.
        autoButton.setDisable(phasing.equals(autoResult));
        
        // Recomputes the status line and apply button from the field values just set.
        updateStatus();
        
        updating = false;
    }

    private void bindListeners() {
        // Used by listeners that need the spectrum, status bar or task execution.
        ProcessorController controller = getModel().getController();
        
        // Filter arrow key presses on the sliders; the key handler below moves
        // the slider thumbs.
        zeroOrderSlider.addEventFilter(KeyEvent.KEY_PRESSED, AxisConfig.arrowKeyFilter(zeroOrderSlider, true, true));
        firstOrderSlider.addEventFilter(KeyEvent.KEY_PRESSED, AxisConfig.arrowKeyFilter(firstOrderSlider, true, true));
        
        // When fine mode is toggled on the main window, we treat that as though
        // the user clicked this fine mode checkbox...
        fineModeListener = (obs, oldValue, newValue) -> { fineCheckBox.fire(); };
        // Every change of the control-down state, press or release, toggles the fine checkbox
        // through fire(), which also runs fineHandler and so refresh().
        getModel().getController().getModifierTracker().controlDownProperty().addListener(fineModeListener);
        
        // Shared by both sliders; the observable tells which one moved. The comparison is made in
        // degrees so a value set by refresh does not count as a change.
        sliderListener = (obs, oldValue, newValue) -> {
            if (!updating && obs == zeroOrderSlider.valueProperty()) {
                Phasing phasing = (Phasing) getModel().getValue();
                double sliderValue = zeroOrderSlider.getValue();
                boolean isDifferent = (phasing.getZeroOrder() / DEGREE_TO_RADIAN != sliderValue);
                if (isDifferent) { 
                    double offsetRadians = sliderValue * DEGREE_TO_RADIAN;
                    double pivot = ((Phasing) getModel().getValue()).getPivot();
                    // Only zero order changes; first order and pivot position come from the
                    // current model value, and the pivot flag from the checkbox.
                    Phasing updatedParams = new Phasing(offsetRadians, phasing.getFirstOrder(),
                            pivotCheckBox.isSelected(), pivot);
                    getModel().setValue(updatedParams, mergeNext);
                    
                    // Clear merge flag so now subsequent change events get added to 
                    // undo stack...
                    mergeNext = false;
                }
            } else if (!updating) {
                Phasing phasing = (Phasing) getModel().getValue();
                double sliderValue = firstOrderSlider.getValue();
                double phaseInDegrees = phasing.getFirstOrder() / DEGREE_TO_RADIAN;
                boolean isDifferent = (phaseInDegrees != sliderValue);
                if (isDifferent) { 
                    double pivot = ((Phasing) getModel().getValue()).getPivot();
                    double zeroOrder;
                    
                    // With a pivot, zero order moves by (N - 1 - pivot) * change / N. Example: N =
                    // 1000 points, pivot 250, slider from 10 to 20 degrees: 749 * 10 / 1000 gives
                    // a zero-order drop of 7.49 degrees.
                    if (phasing.isPivotEnabled()) {
                        double change = (sliderValue - phaseInDegrees) * DEGREE_TO_RADIAN;
                        int rightPoint = controller.getLineModel().getSpectrum().getPointCount();
                        zeroOrder = phasing.getZeroOrder() - (rightPoint - 1 - pivot) * change / rightPoint;
                    } else {
                        // Without a pivot only the first order changes.
                        zeroOrder = phasing.getZeroOrder();
                    }

                    double phaseInRadians = sliderValue * DEGREE_TO_RADIAN;
                    Phasing updatedParams = new Phasing(zeroOrder, phaseInRadians,
                            pivotCheckBox.isSelected(), pivot);
                    
                    getModel().setValue(updatedParams, mergeNext);
                    
                    // Clear merge flag so now subsequent change events get added to 
                    // undo stack...
                    mergeNext = false;
                }
            }
        };
        // Both sliders write to the model only through this listener.
        zeroOrderSlider.valueProperty().addListener(sliderListener);
        firstOrderSlider.valueProperty().addListener(sliderListener);

        // Handle key presses to move the slider thumb...
        KeyEventHandler keyHandler = event -> {
            // Only events from a Slider are handled; other keys are left unconsumed for normal
            // processing.
            Object source = event.getSource();
            if (source instanceof Slider) {
                Slider slider = (Slider) source;
                if (event.getCode() == KeyCode.DOWN || event.getCode() == KeyCode.UP) {
                    if (event.getCode() == KeyCode.UP) {
                      slider.decrement();
                      event.consume();
                    } else {
                      slider.increment();
                      event.consume();
                    }
                }
            }
        };
        // Same handler for both sliders; it steps by the slider's block increment, which fine mode
        // sets.
        zeroOrderSlider.setOnKeyPressed(keyHandler);
        firstOrderSlider.setOnKeyPressed(keyHandler);

        // Increment a focused slider when the mouse wheel is scrolled up and
        // decrement it when scrolled down.
        EventHandler<ScrollEvent> scrollHandler = (ScrollEvent event) -> {
            // A slider reacts only if it has focus, so scrolling over an unfocused slider leaves
            // the event to its parents.
            if (event.getSource() == zeroOrderSlider && zeroOrderSlider.isFocused()) {
                // Zero deltaY matches neither branch and the event is not consumed.
                if (event.getDeltaY() > 0) {
                    zeroOrderSlider.increment();
                    event.consume();
                } else if (event.getDeltaY() < 0) {
                    zeroOrderSlider.decrement();
                    event.consume();
                }
            } else if (event.getSource() == firstOrderSlider && firstOrderSlider.isFocused()) {
                if (event.getDeltaY() > 0) {
                    firstOrderSlider.increment();
                    event.consume();
                } else if (event.getDeltaY() < 0) {
                    firstOrderSlider.decrement();
                    event.consume();
                }
            }
        };
        zeroOrderSlider.setOnScroll(scrollHandler);
        firstOrderSlider.setOnScroll(scrollHandler);
        
        // Fires at both start and end of a drag, so the first value change of each drag, and the
        // first after it ends, is posted with merge set.
        valueChangingListener = (obs, oldValue, newValue) -> {
            // Drag state changed; the next slider change is passed with the merge flag set.
            mergeNext = true;
        };
        zeroOrderSlider.valueChangingProperty().addListener(valueChangingListener);
        firstOrderSlider.valueChangingProperty().addListener(valueChangingListener);
        
        // Runs on every keystroke, so the status and apply button follow the text before the user
        // commits it.
        textListener = (obs, oldValue, newValue) -> {
            updateStatus();
        };
        zeroOrderField.textProperty().addListener(textListener);
        firstOrderField.textProperty().addListener(textListener);
        
        // Runs when a field is committed. Unlike slider edits, each field commit is posted with
        // merge set to true.
        ActionHandler fieldHandler = event -> {
            Object source = event.getSource();
            if (!updating && source == zeroOrderField) {
                Phasing phasing = (Phasing) getModel().getValue();
                
                // As we have already run the user-entered data through the validator, we
                // know this field is valid...
                assert(zeroOrderField.isValid());
                
                double offsetRadians = ((Number) zeroOrderField.getValue()).doubleValue() * DEGREE_TO_RADIAN;
                // Compared in radians, so re-entering the value already stored does not post a
                // change.
                boolean isDifferent = (phasing.getZeroOrder() != offsetRadians);
                
                if (isDifferent) {
                    double pivot = ((Phasing) getModel().getValue()).getPivot();
                    Phasing updatedParams = new Phasing(offsetRadians, phasing.getFirstOrder(),
                            pivotCheckBox.isSelected(), pivot);
                    // Merge is fixed to true for field entries; mergeNext is not read or changed
                    // here.
                    getModel().setValue(updatedParams, true);
                }
            } else if (!updating && source == firstOrderField) {
                Phasing phasing = (Phasing) getModel().getValue();
                
                // As we have already run the user-entered data through the validator, we
                // know this field is valid...
                assert(firstOrderField.isValid());
                
                Number dialogValue = (Number) firstOrderField.getValue();
                double offsetRadians = dialogValue.doubleValue() * DEGREE_TO_RADIAN;
                double pivot = ((Phasing) getModel().getValue()).getPivot();
                double zeroOrder;
                
                // Same pivot compensation as the slider path, computed from the typed degrees
                // instead of the slider value.
                if (phasing.isPivotEnabled()) {
                    double phaseInDegrees = phasing.getFirstOrder() / DEGREE_TO_RADIAN;
                    double change = (dialogValue.doubleValue() - phaseInDegrees) * DEGREE_TO_RADIAN;
                    int rightPoint = controller.getLineModel().getSpectrum().getPointCount();
                    zeroOrder = phasing.getZeroOrder() - (rightPoint - 1 - pivot) * change / rightPoint;
                } else {
                    zeroOrder = phasing.getZeroOrder();
                }

                // The zero order above is computed first but only used if the first order really
                // changed.
                boolean isDifferent = (phasing.getFirstOrder() != offsetRadians);
                
                if (isDifferent) {
                    Phasing updatedParams = new Phasing(zeroOrder, offsetRadians,
                            pivotCheckBox.isSelected(), pivot);
                    getModel().setValue(updatedParams, true);
                }
            }
        };
        zeroOrderField.setOnAction(fieldHandler);
        firstOrderField.setOnAction(fieldHandler);
        
        // Toggling fine mode only needs refresh(), which recomputes both slider windows and block
        // increments from the checkbox.
        ActionHandler fineHandler = event -> { refresh(); };
        fineCheckBox.setOnAction(fineHandler);
        
        autoButton.setOnAction(event -> {
            // Holding control while clicking runs the coarse autophase; otherwise the fine one is
            // requested.
            boolean fineAdjust = !getModel().getController().getModifierTracker().isControlDown();
            controller.execute(new AutoPhaseTask(fineAdjust));
        });
        
        // Keeps the pivot flag from the checkbox and the pivot position from the model, so reset
        // clears only the two angles.
        resetButton.setOnAction(event -> {
            // Put the resetting phasing on undo stack so user can return to it if they
            // wish.
            getModel().setValue(new Phasing(0, 0, pivotCheckBox.isSelected(),
                    ((Phasing) getModel().getValue()).getPivot()), true);
            
            // Post status message...
            controller.getStatusBar().showMessage(
                    ProcessorMessages.phaseTabResetButtonStatusText$);
        });
        
        pivotListener = (observable, oldValue, newValue) -> {
            // refresh() sets the box from the model, as on undo and redo; only a user toggle
            // posts a new value.
            if (updating) {
                return;
            }
            Phasing phasing = (Phasing) getModel().getValue();
            // Enabling takes the spectrum's reference point position as the pivot; disabling
            // stores 0.
            double pivot = newValue
                    ? controller.getLineModel().getSpectrum().getReferencePoint().getPosition()
                    : 0;
            
            // Both angles are kept, so toggling the pivot does not change the displayed phase
            // values.
            getModel().setValue(
                    new Phasing(phasing.getZeroOrder(), phasing.getFirstOrder(), newValue, pivot), true);
        };
        
        pivotCheckBox.selectedProperty().addListener(pivotListener);
    }
    
    /**
     * Mirrors bindListeners; handlers set with setOnX are cleared by setting null.
     */
    private void unbindListeners() {
        getModel().getController().getModifierTracker().controlDownProperty().removeListener(fineModeListener);
        zeroOrderSlider.valueProperty().removeListener(sliderListener);
        firstOrderSlider.valueProperty().removeListener(sliderListener);
        zeroOrderSlider.setOnKeyPressed(null);
        firstOrderSlider.setOnKeyPressed(null);
        zeroOrderSlider.setOnScroll(null);
        firstOrderSlider.setOnScroll(null);
        zeroOrderSlider.valueChangingProperty().removeListener(valueChangingListener);
        firstOrderSlider.valueChangingProperty().removeListener(valueChangingListener);
        zeroOrderField.textProperty().removeListener(textListener);
        firstOrderField.textProperty().removeListener(textListener);
        zeroOrderField.setOnAction(null);
        firstOrderField.setOnAction(null);
        fineCheckBox.setOnAction(null);
        autoButton.setOnAction(null);
        resetButton.setOnAction(null);
        pivotCheckBox.selectedProperty().removeListener(pivotListener);
    }
    
    /**
     * Check our text fields to see if they are valid so we can communicate
     * additional status to user.
     */
    private void updateStatus() {
        // A null value means the field text failed validation.
        Number zeroOrderValue = (Number) zeroOrderField.getValue();
        Number firstOrderValue = (Number) firstOrderField.getValue();
        boolean zeroOrderOk = (zeroOrderValue != null);
        boolean firstOrderOk = (firstOrderValue != null);
        SpectralAxis axis = getModel().getController().getLineModel().getSpectrum();
        Phasing phasing = (Phasing) getModel().getValue();
        
        // The zero-order error takes priority; only one message is shown at a time.
        if (!zeroOrderOk) {
            String errMsg = zeroOrderField.getDisplayText(false);
            getStatusLabel().setMessage(errMsg, StatusLabel.StatusLevel.ERR);
        } else if (!firstOrderOk) {
            String errMsg = firstOrderField.getDisplayText(false);
            getStatusLabel().setMessage(errMsg, StatusLabel.StatusLevel.ERR);
        } else {
            if (pivotCheckBox.isSelected()) {
                // The stored pivot is in points and is shown converted to ppm on the spectrum
                // axis.
                double pivotPpm = axis.convert(Unit.PTS, Unit.PPM,
                        phasing.getPivot());
                getStatusLabel().setMessage(ProcessorMessages.printf(
                        ProcessorMessages.phaseTabPivotStatusMsg$, pivotPpm), 
                        StatusLabel.StatusLevel.INFO);
            } else {
                clearStatus();
            }
            
            // Update our Phasing based on the latest field values...
            double offsetRadians = zeroOrderValue.doubleValue() * DEGREE_TO_RADIAN;
            double scaleRadians = firstOrderValue.doubleValue() * DEGREE_TO_RADIAN;
            // Built from the typed values without pivot data, so the apply check below sees what
            // the fields currently hold rather than the last committed model value.
            phasing = new Phasing(offsetRadians, scaleRadians);
        }
        
        // Disable apply button if either text field is invalid or the phasing
        // cannot be applied.
        getApplyButton().setDisable(!zeroOrderOk || !firstOrderOk || !isApplicable(phasing));        
    }
    
    /**
     * Adjust zero order angle slider limits to include the current angle value.
     * If the current angle value already falls inside, then this call is
     * effectively a no-op.
     */
    private void updateZeroOrderRange() {
        // Called only from refresh, so the model value is the one about to be shown.
        Phasing phasing = (Phasing) getModel().getValue();
        double phaseInRadians = phasing.getZeroOrder();
        double min = zeroOrderSlider.getMin();
        double max = zeroOrderSlider.getMax();
        double phaseInDegrees = phaseInRadians / DEGREE_TO_RADIAN;
        double range = max - min;
        boolean rangeIncorrect = false;
        boolean fineTuning = fineCheckBox.isSelected();
        
        // A zero angle always forces the slider range to be resized.
        if (phasing.getZeroOrder() == 0) {
            // A zero angle re-centers the window on 0 even if the width is already right, giving
            // -180 to 180, or -15 to 15 in fine mode.
            rangeIncorrect = true;
        } else if (fineTuning) { // Fine-tuning...
            // A width other than 30 means the window was built for coarse mode and must be rebuilt
            // after a mode switch.
            if (range != 30) {
                rangeIncorrect = true;
            }
        } else if (range != 360) { // large sliding range...
            rangeIncorrect = true;
        }
        
        // Do all the calculations required to set new slider bounds.
        if (phaseInDegrees < min || phaseInDegrees > max || rangeIncorrect) {
            phaseInRadians = phaseInDegrees;
            phaseInDegrees = phaseInDegrees;
            
            // Half-width in degrees: the window becomes value ± 180, or ± 15 in fine mode.
            // Example: 100 degrees coarse gives -80 to 280.
            final double ajustRange = (fineCheckBox.isSelected() ? 15 : 180);
            min = phaseInDegrees - ajustRange;
            max = phaseInDegrees + ajustRange;
            Number lowerBound = ProcessorLimits.ZERO_ORDER_PHASE_VALUE.getLowerBound();
            if (lowerBound != null) {
                double lowerDbl = lowerBound.doubleValue();
                // Below the lower limit, the window is moved up to start at the limit and keeps
                // its full width.
                if (min < lowerDbl) {
                    min = lowerDbl;
                    max = min + 2 * ajustRange;
                }
            }
            Number upperBound = ProcessorLimits.ZERO_ORDER_PHASE_VALUE.getUpperBound();
            if (upperBound != null) {
                double upperDbl = upperBound.doubleValue();
                // Above the upper limit, the window is moved down to end at the limit; this runs
                // after the lower check, so if both fire the upper limit wins.
                if (max > upperDbl) {
                    max = upperDbl;
                    min = max - 2 * ajustRange;
                }
            }
            
            zeroOrderSlider.setMin(min);
            zeroOrderSlider.setMax(max);
            // Half the width puts one major tick at each end and one in the middle.
            zeroOrderSlider.setMajorTickUnit((max - min) / 2);
            zeroOrderSlider.setBlockIncrement(fineTuning ? 0.01 : 0.15);
        }
    }
    
    /**
     * Adjust first order angle slider limits to include the current angle value.
     * If the current angle value already falls inside, then this call is
     * effectively a no-op.
     */
    private void updateFirstOrderRange() {
        // Same windowing as updateZeroOrderRange, with widths 720 and 60 degrees.
        Phasing phasing = (Phasing) getModel().getValue();
        double phaseInRadians = phasing.getFirstOrder();
        double min = firstOrderSlider.getMin();
        double max = firstOrderSlider.getMax();
        double phaseInDegrees = phaseInRadians / DEGREE_TO_RADIAN;
        double range = max - min;
        boolean rangeIncorrect = false;
        boolean fineTuning = fineCheckBox.isSelected();
        
        // A zero angle always forces the slider range to be resized.
        if (phasing.getFirstOrder() == 0) {    
            // Forces re-centering on 0, giving -360 to 360, or -30 to 30 in fine mode.
            rangeIncorrect = true;
        } else if (fineTuning) { // Fine-tuning...
            if (range != 60) {
                rangeIncorrect = true;
            }
        } else if (range != 720) { // large sliding range.. 
            rangeIncorrect = true;
        }
        
        // Do all the calculations required to set new slider bounds.
        if (phaseInDegrees < min || phaseInDegrees > max || rangeIncorrect) {
            phaseInRadians = phaseInDegrees;
            phaseInDegrees = phaseInDegrees;
            // Half-width in degrees: value ± 360, or ± 30 in fine mode. Example: 45 degrees fine
            // gives 15 to 75.
            final double adjustRange = (fineCheckBox.isSelected() ? 30 : 360);
            min = phaseInDegrees - adjustRange;
            max = phaseInDegrees + adjustRange;
            Number lowerBound = ProcessorLimits.FIRST_ORDER_PHASE_VALUE.getLowerBound();
            if (lowerBound != null) {
                double lowerDbl = lowerBound.doubleValue();
                // Shifting rather than clipping keeps the window at 2 * adjustRange, so the width
                // test above passes next time.
                if (min < lowerDbl) {
                    min = lowerDbl;
                    max = min + 2 * adjustRange;
                }
            }
            Number upperBound = ProcessorLimits.FIRST_ORDER_PHASE_VALUE.getUpperBound();
            if (upperBound != null) {
                double upperDbl = upperBound.doubleValue();
                if (max > upperDbl) {
                    max = upperDbl;
                    min = max - 2 * adjustRange;
                }
            }

            firstOrderSlider.setMin(min);
            firstOrderSlider.setMax(max);
            firstOrderSlider.setMajorTickUnit((max - min) / 2);
            firstOrderSlider.setBlockIncrement(fineTuning ? 0.01 : 0.15);
        }
    }

    /**
     * Slider with tick labels printed as whole degrees through the message format.
     */
    private class AngleSlider extends Slider {
        
        private AngleSlider() {
            setLabelFormatter(new StringConverter<Double>() {

                @Override
                public String toString(Double value) {
                    return ProcessorMessages.printf(
                            ProcessorMessages.phaseTabSliderValueLabelText$,
                            value.intValue());
                }

                @Override
                public Double fromString(String str) {
                    // Labels are only displayed, never parsed, so no reverse conversion is given.
                    return null;
                }
            });
            setShowTickLabels(true);
            setPrefWidth(UiScale.scale(15));
            setMaxWidth(Double.MAX_VALUE);
            setPadding(new Insets(0, UiScale.scale(0.5), 0, 0));
        }
    }

    /**
     * Runs autophasing as a background task and applies the result on the FX
     * thread.  A delay dialog is shown while the task runs.
     */
    private final class AutoPhaseTask extends AbstractTask {
        /**
         * True for the fine autophase; set by the auto button from the control-key state.
         */
        private final boolean fineAdjust;
        
        private AutoPhaseTask(boolean fineAdjust) {
            // The two flags go to AbstractTask unchanged.
            super(false, false);
            this.fineAdjust = fineAdjust;
        }
        
        @Override
        public void run() {
            super.run();
            
            ProcessorController controller = getModel().getController();
            SpectralAxis axis = controller.getLineModel().getSpectrum();
            
            // Without a spectrum nothing is locked or shown and the model is left unchanged.
            if (axis == null) {
                Log.log("ERROR: no spectrum available to autophase!");
            } else {
                // Starts as EMPTY so the close() in finally has a window to close even if create()
                // throws.
                DelayedWindow delayDialog = DelayedWindow.EMPTY;
                
                try {
                    // The line model stays locked under this class's name until the finally block,
                    // even if autophasing throws.
                    controller.getLineModel().lock(getClass().getName());
              
                    // Show a delay dialog while the autophasing runs.
                    delayDialog = DelayedWindow.create(ProcessorMessages.phaseTabDelayDialogText$, 
                            controller.getWindow());
                    
                    // A null result means autophasing failed and is only logged in the queued
                    // block.
                    Phasing result = Autophaser.autophase(axis, fineAdjust);
                    // Model, status bar and autoResult are changed only inside this block, which
                    // FxThreads.runLater queues for the FX thread.
                    FxThreads.runLater(() -> {
                        if (result != null) {
                            // Store result so refresh() can disable the auto button
                            // while it is still current.
                            autoResult = result;
                            // Merge is true, as for other single-step edits; the refresh that
                            // follows then disables the auto button because the values are equal.
                            getModel().setValue(autoResult, true);
                            
                            // Post status message...
                            controller.getStatusBar().showMessage(
                                    ProcessorMessages.phaseTabAutoButtonStatusText$);
                        } else {
                            Log.log("WARNING: couldn't perform autophase");
                        }
                    });
                } catch (Throwable ex) {
                    // Any failure, including errors, is logged and not rethrown; the finally block
                    // still unlocks and closes the dialog.
                    Log.logWithCause("unexpected error in autophasing:", ex);
                } finally {
                    // Released with the same name used to lock.
                    controller.getLineModel().unlock(getClass().getName());
                    delayDialog.close();
                }
            }
        }
    }
}
