/*
 * Builds a pH panel that edits a PhModel's pH and uncertainty through a slider, two number fields,
 * a fine-tune checkbox and an auto-detect button, next to a legend of indicator pH ranges. Model
 * state reaches the controls through the modelListener coalescing task, which raises syncing so
 * that the control listeners do not write the same values back. User edits go the other way
 * through setState on the model. The constructor builds the layout, schedules a first refresh and
 * then attaches listeners, and dispose detaches them. updateStatus recomputes the status line and
 * the apply button's disabled state, and applyFineTune narrows the slider to a window around the
 * current pH that depends on the spectrum zoom.
 */
package bratenia.ccma.g.f.markers;

import static bratenia.ccma.processor.ProcessorMessages.*;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.baseline.PhFinder;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.core.units.PhReferences;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.markup.SliderKeyHandlers;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.core.ui.markup.format.TickLabelFormat;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.modulet.BroadeningView;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.utils.events.CoalescingTask;
import bratenia.utils.range.Range;
import bratenia.utils.task.AbstractTask;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.StringConverter;

/**
 * Tab view bound to a PhModel, whose controller supplies the spectrum, zoom, actions and status
 * bar used here.
 */
final class PhTab extends BroadeningView<PhModel>
{
    private final NumberField phField          = new NumberField(AppDefaults.PH_FORMAT);
    private final NumberField uncertaintyField = new NumberField(AppDefaults.UNCERTAINTY_FORMAT);
    /**
     * The slider starts at -1..0 and is reset by setSliderRange whenever applyFineTune runs.
     */
    private final Slider      phSlider         = new Slider(-1.0, 0.0, PH.DEFAULT.getValue());

    private final Button      autoButton       = new ShortcutButton(pHTabAutoButtonText$);
    private final CheckBox    fineTuneBox      = new CheckBox(pHTabFineTuneLabelText$);

    /**
     * Passed to setState with the first slider-driven change, then cleared; it is set again each
     * time the slider's valueChanging flag flips, so each drag start and drag end opens a new
     * first change.
     */
    private boolean           pendingFirstChange = true;
    /**
     * True only while modelListener copies model state into the controls; the slider, text and
     * action handlers check it to avoid feeding those values back into the model.
     */
    private boolean           syncing            = false;

    public PhTab(PhModel model)
    {
        super(model);
        buildLayout();
        // Refresh is scheduled before listeners are added, so the initial values pushed into the
        // controls are not mistaken for user edits.
        refreshFromModel();
        addListeners();
    }

    @Override
    public void dispose()
    {
        // Detaches the handlers, including those on controller-owned properties, before the base
        // class is disposed.
        removeListeners();
        super.dispose();
    }

    private void buildLayout()
    {
        final TickLabelFormat formatter = new TickLabelFormat();

        /******** SLIDER */
        phSlider.setLabelFormatter(new StringConverter()
        {
            public String format(Double value)    { return formatter.format(value); }
            public Double parse(String text)      { return null; }

            @Override public Object  fromString(String text)          { return parse(text); }
            @Override public String  toString(Object obj)             { return format((Double)obj); }
        });
        phSlider.setShowTickMarks(true);
        phSlider.setShowTickLabels(true);
        // Nine minor ticks split each major unit into ten steps, which matches the block increment
        // of a tenth of the tick unit set in setSliderRange.
        phSlider.setMinorTickCount(9);
        phSlider.setId("ph-slider");

        phField.getFieldStyleClass().add("ph-slider");

        /******** FIELD RACK */
        HBox fieldRack = new HBox(UiScale.scale(0.5), phField, new Label(phTabPhPlusMinusText$), uncertaintyField);
        fieldRack.setAlignment(Pos.BASELINE_CENTER);
        // Negative top margin pulls the fields up toward the slider's tick labels.
        VBox.setMargin(fieldRack, new Insets(-UiScale.scale(0.5), 0, 0, 0));

        /******** FINETUNE */
        fineTuneBox.setSelected(true); // This just determines the default state.

        /******** CONTROL BOX */
        HBox fineTuneBox = new HBox(UiScale.scale(1.5), this.fineTuneBox, autoButton);
        fineTuneBox.setAlignment(Pos.BASELINE_LEFT);

        /******** GROUP PANE */
        VBox box = new VBox(UiScale.scale(1.0), phSlider, fieldRack, fineTuneBox);

        GroupPane controlPanel = new GroupPane(pHTabPHLabelText$, box);
        controlPanel.setGroupPadding(new Insets(UiScale.scale(1.0), UiScale.scale(1.75), UiScale.scale(1.0), UiScale.scale(1.75)));

        /******* INDICATORS PANE */
        VBox indicatorPanel = new VBox(
                UiScale.scale(1.0),
                createIndicatorRow(PhReferences.IMIDAZOLE),
                createIndicatorRow(PhReferences.CREATININE),
                createIndicatorRow(PhReferences.DFTMP));

        indicatorPanel.setMaxHeight(Double.NEGATIVE_INFINITY); // Suppress growing vertically.
        indicatorPanel.setPadding(new Insets(0, 0, UiScale.scale(0.5), 0));

        GroupPane indicatorGroup = new GroupPane(pHTabPHIndicatorsText$, indicatorPanel);
        indicatorGroup.setAlignment(Pos.CENTER);
        indicatorGroup.setMaxHeight(Double.MAX_VALUE); // Allow growing vertically.

        /******** BUILD UI */
        HBox hBox = new HBox(createSpacer(), indicatorGroup, createSpacer(), controlPanel, createSpacer());
        hBox.setMaxHeight(Double.NEGATIVE_INFINITY); // Suppress growing vertically.
        hBox.setPadding(new Insets(UiScale.scale(0.75), 0, 0, 0));
        setContent(hBox);
    }

    private Node createSpacer()
    {
        Pane spacer = new Pane();
        spacer.setMinWidth(UiScale.scale(1.0));
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Builds one legend row: a colored square followed by the marker name and its pH range.
     */
    private Node createIndicatorRow(PhReferences marker)
    {
        // The message template is filled in twice: first with the name and description texts, then
        // the result is used as a format for the range minimum and maximum.
        String fmt = printf(pHTabPHIndicatorDesc$,
                marker.getName(),
                pHTabPHDescription$,
                pHTabPHDescription$);

        Range range = marker.getRange();
        Rectangle rect = new Rectangle(UiScale.scale(1.0), UiScale.scale(1.0));

        Color color = null;
        if (marker == PhReferences.IMIDAZOLE)       color = Preferences.getColor("processor.color.imidazole");
        else if (marker == PhReferences.CREATININE) color = Preferences.getColor("processor.color.creatinine");
        else if (marker == PhReferences.DFTMP)      color = Preferences.getColor("processor.color.dftmp");

        // Only the three listed markers have a color preference; any other marker, or a missing
        // preference, fails here.
        if (color == null) throw new IllegalStateException();
        rect.setFill(color);

        Label result = new Label(printf(fmt, range.getMin(), range.getMax()), rect);
        result.setGraphicTextGap(UiScale.scale(0.75));

        return result;
    }

    @SuppressWarnings("synthetic-access")
    void refreshFromModel()
    {
        modelListener.schedule();
    }

    @SuppressWarnings("hiding")
    private final CoalescingTask modelListener = new CoalescingTask()
    {
        @Override
        public void run()
        {
            syncing = true;
            PhModel.State state = getModel().getState();
            PH ph = state.getPh();

            phField.setValue(ph.getValue());
            uncertaintyField.setValue(state.getUncertainty());

            // Apply fine tune if necessary. Do this before setting the slider value.
            boolean pHOutOfRange = (ph.getValue() > phSlider.getMax()) || (ph.getValue() < phSlider.getMin());
            if (pHOutOfRange && fineTuneBox.isSelected()) applyFineTune();

            double phvalue = ph.getValue();
            phSlider.setValue(phvalue);

            // Runs while syncing is still true, so the status and apply button reflect the freshly
            // copied model values.
            updateStatus();
            syncing = false;
        }
    };

    private void addListeners()
    {
        phSlider.addEventFilter(KeyEvent.KEY_PRESSED, SliderKeyHandlers.keyHandler(phSlider, true, true));

        // Firing the checkbox toggles its selection and triggers its action, which is
        // applyFineTune, so the shared toggle action and the checkbox stay in step.
        autoListener = (v, o, n) -> fineTuneBox.fire();
        getModel().getController().getActions().fineTuneToggleProperty().addListener(autoListener);

        unitListener = (v, o, n) -> {
            // A unit change re-fits the slider range only while the processor settings are not
            // active.
            if (!getModel().getController().getProcessorSettings().isActive()) applyFineTune();
        };

        getModel().getController().getProcessingPanel().unitProperty().addListener(unitListener);

        sliderListener = (v, o, n) -> {
            if (!syncing)
            {
                PH value = new PH(phSlider.getValue());
                // Each slider move writes a new state at once; after the first change of a gesture
                // the flag passed to setState is false.
                getModel().setState(getModel().getState().withPh(value), pendingFirstChange);
                pendingFirstChange = false;
            }
        };
        phSlider.valueProperty().addListener(sliderListener);

        draggingListener = (v, o, n) -> { pendingFirstChange = true; };
        phSlider.valueChangingProperty().addListener(draggingListener);

        // Text edits do not touch the model; they only refresh validation and the apply button
        // state.
        textListener = (v, o, n) -> { if (!syncing) updateStatus(); };
        phField.textProperty().addListener(textListener);
        uncertaintyField.textProperty().addListener(textListener);

        // Enter in either field commits its value, and only when it differs from the model, so
        // pressing Enter again without changes does nothing.
        ActionHandler actionHandler = event -> {
            if (syncing) return;

            Object source = event.getSource();
            if (source == phField)
            {
                PH value = new PH(phField.getValue().doubleValue());
                if (!value.equals(getModel().getState().getPh())) getModel().setState(getModel().getState().withPh(value), true);
            }
            else if (source == uncertaintyField)
            {
                double value = uncertaintyField.getValue().doubleValue();
                if (getModel().getState().getUncertainty() != value) getModel().setState(getModel().getState().withUncertainty(value), true);
            }
        };
        phField.setOnAction(actionHandler);
        uncertaintyField.setOnAction(actionHandler);

        focusListener = (v, o, n) -> { updateStatus(); };
        phField.focusedProperty().addListener(focusListener);
        uncertaintyField.focusedProperty().addListener(focusListener);

        phSlider.setOnKeyPressed(kevent ->
        {
            // With fine tuning on, the step is temporarily 0.01 and restored afterward. UP calls
            // decrement and DOWN calls increment, and the event is consumed either way.
            if (kevent.getCode() == KeyCode.DOWN || kevent.getCode() == KeyCode.UP)
            {
                double saved = phSlider.getBlockIncrement();
                if (fineTuneBox.isSelected()) phSlider.setBlockIncrement(0.01);

                if (kevent.getCode() == KeyCode.UP)
                {
                    phSlider.decrement();
                    kevent.consume();
                }
                else
                {
                    phSlider.increment();
                    kevent.consume();
                }

                phSlider.setBlockIncrement(saved);
            }
        });

        phSlider.setOnScroll(sevent ->
        {
            // Wheel steps are ignored unless the slider has focus; a zero deltaY neither moves the
            // slider nor consumes the event.
            if (!phSlider.isFocused()) return; // Only scroll while the slider has focus.

            double saved = phSlider.getBlockIncrement();
            if (fineTuneBox.isSelected()) phSlider.setBlockIncrement(0.01);

            if (sevent.getDeltaY() > 0.0)
            {
                phSlider.increment();
                sevent.consume();
            }
            else if (sevent.getDeltaY() < 0.0)
            {
                phSlider.decrement();
                sevent.consume();
            }

            phSlider.setBlockIncrement(saved);
        });

        autoButton.setOnAction(aevent->
        {
            OverlayLinesProcessor lines = getModel().getController().getOverlayProcessor();
            // The spectrum's pH is captured before detection, so the model is updated only when
            // detection produces a different value.
            final PH originalPh = lines.getSpectrum().getPh();

            SpectralAxis axis = lines.getSpectrum();
            assert (axis != null);
            PH result = PhFinder.detectPh(axis);
            ProcessorController controller = getModel().getController();
            if (result != null)
            {
                controller.getStatusBar().setMessage(printf(determinePHSuccessStatusText$,
                        AppDefaults.PH_FORMAT.getFormat().format(result.getValue())));
            }
            else
            {
                // On failure the warning dialog is shown from a task run by the controller instead
                // of directly inside this handler.
                getModel().getController().execute(new AbstractTask(false, false)
                {
                    @Override
                    public void run()
                    {
                        super.run();
                        MessageDialog.showOk(controller.getWindow(),
                                determinePHErrorDialogText$,
                                determinePHErrorDialogTitle$,
                                MessageDialog.WARNING_ICON,
                                true);
                    }
                });
            }

            if (result != null && !result.equals(originalPh))
            {
                // A detected pH replaces the whole state and resets the uncertainty to 0.5.
                getModel().setState(new PhModel.State(result, 0.5), true);
            }
        });

        fineTuneBox.setOnAction( aevent -> applyFineTune() );
    }

    /**
     * Reverses addListeners, using the listener references kept in the fields below.
     */
    private void removeListeners()
    {
        getModel().getController().getActions().fineTuneToggleProperty().removeListener(autoListener);
        getModel().getController().getProcessingPanel().unitProperty().removeListener(unitListener);
        phSlider.valueProperty().removeListener(sliderListener);
        phSlider.valueChangingProperty().removeListener(draggingListener);
        phField.textProperty().removeListener(textListener);
        uncertaintyField.textProperty().removeListener(textListener);

        phField.setOnAction(null);
        uncertaintyField.setOnAction(null);

        phField.focusedProperty().removeListener(focusListener);
        uncertaintyField.focusedProperty().removeListener(focusListener);

        phSlider.setOnKeyPressed(null);
        phSlider.setOnScroll(null);
        autoButton.setOnAction(null);
        fineTuneBox.setOnAction(null);
    }

    /**
     * Kept as fields so the exact lambda instances can be passed to removeListener.
     */
    @SuppressWarnings("hiding")
    private ChangeListener<Boolean>            autoListener;
    private ChangeListener<Unit>           unitListener;
    private ChangeListener<Number>             sliderListener;
    private ChangeListener<Boolean>            draggingListener;
    private ChangeListener<String>             textListener;
    private ChangeListener<Boolean>            focusListener;

    /**
     * Picks one status message by priority: an invalid pH field, then an invalid uncertainty
     * field, then a pH outside every indicator range, then a hint for the focused field; otherwise
     * it clears the label.
     */
    private void updateStatus()
    {
        StatusLevel level = null;
        String status = null;

        if (!phField.isValid())
        {
            status = phField.getDisplayText(true);
            level = StatusLevel.ERR;
        }
        else if (!uncertaintyField.isValid())
        {
            status = uncertaintyField.getDisplayText(true);
            level = StatusLevel.ERR;
        }

        if (status == null)
        {
            boolean found = false;
            Number value = phField.getValue();
            for (PhReferences marker : PhReferences.ALL)
            {
                // The assignment inside the condition records the match and stops at the first
                // indicator range containing the pH.
                if (found = marker.getRange().contains(value.doubleValue())) break;
            }

            if (!found)
            {
                status = pHTabWarningText$;
                level = StatusLevel.WARN;
            }
        }

        if (status == null)
        {
            if (phField.isFocused())
            {
                status = phTabPhInfoText$;
                level = StatusLevel.INFO;
            }
            else if (uncertaintyField.isFocused())
            {
                status = phTabPhUncertaintryInfoText$;
                level = StatusLevel.INFO;
            }
        }

        if (status == null)
        {
            assert(level == null);
            getStatusLabel().clear();
        }
        else
        {
            getStatusLabel().setStatus(status, level);
        }

        /******** BUTTON DISABLE */
        PhModel.State state = getModel().getState();
        // A field counts as changed only when it holds a valid value that differs from the model
        // state.
        boolean valueDirty = phField.isValid() && !phField.getValue().equals(state.getPh().getValue());
        boolean uncertaintyDirty = uncertaintyField.isValid() && !uncertaintyField.getValue().equals(state.getUncertainty());
        boolean dirty  = valueDirty || uncertaintyDirty;
        boolean valid = level != StatusLevel.ERR;
        boolean applicable = canApply(getModel().getState());

        // Apply stays disabled on any error, and otherwise becomes enabled when the base class
        // reports the state applicable or a field has changed.
        getApplyButton().setDisable(!valid || !(applicable || dirty));
    }

    /**
     * Set the slider range. With fine tuning selected and a visible width
     * fraction of at most 0.8, the range is a window around the current pH;
     * otherwise it is the full pH range.
     */
    private void applyFineTune()
    {
        // The width is taken as the visible fraction of the spectrum; above 0.8 the slider keeps
        // the full pH range.
        double currentSpectralWidth = getModel().getController().getSpectrumView().getZoom().getZoom().getWidth();

        if (currentSpectralWidth > 0.8 || !fineTuneBox.isSelected())
        {
            setSliderRange(PH.FULL_RANGE);
        }
        else
        {
            // Enforce a minimum range.
            double minRange = 1.5;

            // Example: if the pH span were 14 and the width 0.05, the raw range would be 0.7,
            // raised to 1.5, giving a window from pH - 1.5 to pH + 1.5 clipped to PH.MIN and
            // PH.MAX.
            double unclampedRange = (PH.MAX.getValue() - PH.MIN.getValue()) * currentSpectralWidth;
            double range = Math.max(minRange, unclampedRange);
            PH currentPH = getModel().getState().getPh();
            double currentPHValue = currentPH.getValue();

            double priorMin = phSlider.getMin();
            double priorMax = phSlider.getMax();
            double min = Math.max(currentPHValue - range, PH.MIN.getValue());
            double max = Math.min(currentPHValue + range, PH.MAX.getValue());

            // Changing the range clamps the slider value, so only change it when the
            // range differs or the current value lies outside the prior range.
            if ((priorMax != max) || (priorMin != min) || (currentPHValue < priorMin) || (currentPHValue > priorMax))
            {
                setSliderRange(new Range(min, max));
            }
        }
    }

    /**
     * Sets the bounds and uses the range's tick unit for major ticks, with a block increment of a
     * tenth of it, so keyboard and scroll steps without fine tuning move one minor tick.
     */
    private void setSliderRange(Range range)
    {
        phSlider.setMin(range.getMin());
        phSlider.setMax(range.getMax());
        phSlider.setMajorTickUnit(range.getTickUnit());
        phSlider.setBlockIncrement(range.getTickUnit() / 10.0);
    }
}
