/*
 * Lets the user pick one batch edit operation from five radio buttons and, for the color and scale
 * operations, a color or a scale factor, writing each choice into the wizard's shared BatchState.
 * Control events reach the state through handlers set in wireListeners, and state changes come
 * back through a state listener that calls refreshFromModel, which reselects the matching button
 * and reloads the color and scale. The scale value is validated on every text change and on each
 * refresh, and that check alone sets the page's validity. onWizardDisposed removes every handler
 * wired here.
 */
package bratenia.ccma.dialogs.batchedit;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.ui.colorpicker.ColorItemBase;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.ui.step.Wizard;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.profiler.Messages;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;

final class ChooseOperationStep
extends WizardPage
{

    /**
     * The five options are put in one ToggleGroup in the constructor, so selecting one deselects
     * the others.
     */
    private final RadioButton starOption = new RadioButton(Messages.batchEditWiz2starCheckbox$);
    private final RadioButton pinOption = new RadioButton(Messages.batchEditWiz2PinCheckbox$);
    private final RadioButton colorOption = new RadioButton(Messages.batchEditWiz2colorCheckbox$);
    private final RadioButton scaleConcOption = new RadioButton(Messages.batchEditWiz2scaleConcCheckbox$);
    private final RadioButton clearOption = new RadioButton(Messages.batchEditWiz2clearCheckbox$);

    private final ColorItemBase colorPicker = new ColorItemBase();
    private final NumberField scaleField = new NumberField(AppDefaults.DEFAULT_SCALE);

    /**
     * Both listeners are kept in fields so unwireListeners can remove the same instances that were
     * added.
     */
    private StateListener scaleListener;
    private ChangeListener textListener;

    /**
     * Creates a new ChooseOperationStep object.
     */
    public ChooseOperationStep(Wizard wizard)
    {
        super("chooseOperation", wizard, Messages.batchEditWiz2Summary$);

        ToggleGroup group = new ToggleGroup();
        group.getToggles().addAll(starOption, pinOption, colorOption, scaleConcOption, clearOption);

        addChildren();
        wireListeners();
        // Runs last so the controls open showing the operation, color and scale already held in
        // the state, with the scale checked once.
        refreshFromModel();
    }

    @Override
    protected void onWizardDisposed()
    {
        unwireListeners();
    }

    private void addChildren()
    {
        // Toggle custom color input when proper action is selected.
        colorPicker.disableProperty().bind(Bindings.not(colorOption.selectedProperty()));

        // Toggle scale field input when proper action is selected.
        scaleField.disableProperty().bind(Bindings.not(scaleConcOption.selectedProperty()));

        GridPane pane = new GridPane();
        pane.setHgap(UiScale.scale(3.0));
        pane.setVgap(UiScale.scale(2.0));
        // Three fixed rows of equal scaled height hold two columns: star, pin and the color box in
        // column 0, the scale box and clear in column 1.
        pane.getRowConstraints().addAll(new RowConstraints(UiScale.scale(2.0)),
                new RowConstraints(UiScale.scale(2.0)), new RowConstraints(UiScale.scale(2.0)));

        pane.add(starOption, 0, 0);

        HBox box = new HBox(UiScale.scale(1.0), colorOption, colorPicker);
        // Double.NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE value, so the box stays at its
        // preferred width instead of stretching.
        box.setMaxWidth(Double.NEGATIVE_INFINITY);
        box.setAlignment(Pos.CENTER_LEFT);

        pane.add(pinOption, 0, 1);
        pane.add(box, 0, 2);

        box = new HBox(UiScale.scale(1.0), scaleConcOption, scaleField);
        scaleField.setPrefColumnCount(5);
        box.setMaxWidth(Double.NEGATIVE_INFINITY);
        box.setAlignment(Pos.BASELINE_LEFT);

        pane.add(box, 1, 0);
        pane.add(clearOption, 1, 1);

        pane.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        pane.setPadding(new Insets(0, 0, 0, UiScale.scale(1.0)));

        getChildren().add(pane);
    }

    private void wireListeners()
    {
        BatchState state = (BatchState) getWizard().getResult();

        // Toggling between certain operations...
        ActionHandler action = (x) -> {
            // One handler serves all five buttons; the selected option is tested in a fixed order
            // and CLEAR is the fallback when none of the first four is selected.
            final BatchState.Operation o;
            if (starOption.isSelected())
            {
                o = BatchState.Operation.STAR;
            }
            else
                if (pinOption.isSelected())
                {
                    o = BatchState.Operation.PIN;
                }
                else
                    if (colorOption.isSelected())
                    {
                        o = BatchState.Operation.COLOR;
                    }
                    else
                        if (scaleConcOption.isSelected())
                        {
                            o = BatchState.Operation.SCALE_CONC;
                        }
                        else
                        {
                            o = BatchState.Operation.CLEAR;
                        }
            state.setOperation(o);
        };
        starOption.setOnAction(action);
        pinOption.setOnAction(action);
        colorOption.setOnAction(action);
        scaleConcOption.setOnAction(action);
        clearOption.setOnAction(action);

        // Update the colorpicker...
        colorPicker.getPicker().setOnAction((e) -> {
            state.setCustomColor(colorPicker.getPicker().getValue());
        });

        // The scale field has changed...
        textListener = (x, y, z) -> {
            // Validation runs on every text edit, while the state only receives the value when the
            // field's action fires.
            validateScale();
        };
        scaleField.textProperty().addListener(textListener);
        scaleField.setOnAction((e) -> {
            // A null value is left to validateScale, which reports it.
            final Number value = scaleField.getValue();
            if (value != null)
            {
                // The stored scale amount changes only when the action fires with a readable
                // value; a null keeps the previous amount in the state.
                state.setScaleAmount(value.doubleValue());
            }
        });

        // Changes to the operation, custom color or scale amount in the state re-run
        // refreshFromModel, so the controls follow the shared state.
        scaleListener = (delta) -> refreshFromModel();
        state.addStateListener(scaleListener, BatchState.Key.EDIT_OPERATION, BatchState.Key.CUSTOM_COLOR,
                BatchState.Key.SCALE_AMOUNT);
    }

    private void unwireListeners()
    {
        starOption.setOnAction(null);
        pinOption.setOnAction(null);
        colorOption.setOnAction(null);
        scaleConcOption.setOnAction(null);
        clearOption.setOnAction(null);

        colorPicker.getPicker().setOnAction(null);

        scaleField.textProperty().removeListener(textListener);
        scaleField.setOnAction(null);

        final BatchState state = (BatchState) getWizard().getResult();
        state.removeStateListener(scaleListener);
    }

    private void validateScale()
    {
        // Verify scale?
        final Number scale = scaleField.getValue();

        boolean valid = scale != null;
        if (valid)
        {
            // A factor of exactly 1 is rejected with the neutral-scale message; 0.5 or 2 passes,
            // clears the status and leaves the page valid.
            if (scale.doubleValue() == 1)
            {
                setStepState(Messages.batchEditWiz2NeutralScaleMsg$, StatusLevel.ERR);

                valid = false;
            }
            else
            {
                setStepData(null);
            }
        }
        else
        {
            // A null value is reported using the field's own display text as the error message.
            setStepState(scaleField.getDisplayText(false), StatusLevel.ERR);
        }
        setValid(valid);
    }

    private void refreshFromModel()
    {
        BatchState state = (BatchState) getWizard().getResult();

        Toggle target = null;
        // AUTO_FIT has no option on this page and throws; each other operation maps to one radio
        // button.
        switch (state.getOperation())
        {
            case AUTO_FIT:
                throw new UnsupportedOperationException();
            case STAR:
                target = starOption;
                break;
            case PIN:
                target = pinOption;
                break;
            case COLOR:
                target = colorOption;
                break;
            case SCALE_CONC:
                target = scaleConcOption;
                break;
            case CLEAR:
                target = clearOption;
                break;
        }
        // Selecting the toggle in code does not fire its action handler, so this refresh does not
        // write the operation back to the state.
        target.setSelected(true);
        colorPicker.getPicker().setValue(state.getCustomColor());
        scaleField.setValue(state.getScaleAmount());

        // Verify.
        validateScale();
    }
}
