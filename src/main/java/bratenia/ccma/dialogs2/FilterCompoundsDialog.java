/*
 * Dialog for entering a ppm filter as a single value or a range, prefilled from the compound
 * table's quick filter when its text starts with "@". buildContent creates the controls, takes the
 * initial value from parseFilterValue and then attaches listeners; reset removes them again.
 * updateState enables OK only for a non-null value that differs from the initial one and shows the
 * active field's validation error. OK sets a Range result, a single value becoming a zero-width
 * range, and any other button sets null.
 */
package bratenia.ccma.dialogs2;

import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.ui.field.RangeField;
import bratenia.ccma.ui.field.RangeField2;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.filter.QuickFilterField;
import bratenia.utils.ObjectUtils;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

public final class FilterCompoundsDialog extends ButtonDialog
{
    private final ProfilerApplication mainWindow;

    private RadioButton singleRadio,
                        multiRadio;
    private NumberField singleField;
    private RangeField multiField;

    /**
     * Double, Range or null from parseFilterValue; updateState compares the entered value against
     * it to decide whether OK is enabled.
     */
    private Object initialValue = null;
    /**
     * Kept so removeListeners detaches the same instance from both text properties.
     */
    private ChangeListener valueListener;
    
    public FilterCompoundsDialog(ProfilerApplication mainWindow)
    {
        super (mainWindow.getWindow(), Messages.filterCompoundsDialogTitle$, null, true, true);

        Preconditions.checkNotNull (mainWindow);
        this.mainWindow = mainWindow;
    }

    @Override
    protected void reset()
    {
        removeListeners();
        super.reset();
    }

    /**
     * Adds the listeners. Called from {@link #buildContent()}.
     */
    private void addListeners()
    {
        // Refreshes OK and status first, then moves focus to the field the chosen radio enables.
        ActionHandler syncSelected = (ActionEvent evt) ->
        {
            updateState();

            if (multiRadio.isSelected())
                multiField.requestFocus();
            else
                singleField.requestFocus();
        };

        singleRadio.setOnAction (syncSelected);
        multiRadio.setOnAction (syncSelected);

        // Any text change in either field re-evaluates the OK button and status message.
        valueListener = (ov, oldValue, newValue) -> updateState();
        singleField.textProperty().addListener (valueListener);
        multiField.textProperty().addListener (valueListener);
    }

    /** Remove listeners created in {@link #addListeners()}. */
    private void removeListeners()
    {
        singleRadio.setOnAction (null);
        multiRadio.setOnAction (null);
        singleField.textProperty().removeListener (valueListener);
        multiField.textProperty().removeListener (valueListener);
    }

    /**
     * @return the container node for the dialog content
     */
    @Override
    protected Region buildContent()
    {
        singleRadio = new RadioButton (Messages.filterCompoundsDialogSingleLabel$);
        multiRadio = new RadioButton (Messages.filterCompoundsDialogMultiLabel$);
        singleField = new NumberField (AppDefaults.ppmFormat);
        multiField = new RangeField (AppDefaults.ppmFormat, .01);

        ToggleGroup tg = new ToggleGroup();
        singleRadio.setToggleGroup (tg);
        // Both radios share tg, so selecting one clears the other.
        multiRadio.setToggleGroup (singleRadio.getToggleGroup());

        // Each field is disabled while the other mode's radio is selected, following the radios
        // through the bindings.
        multiField.disableProperty().bind (singleRadio.selectedProperty());
        multiField.specProperty().set (true);
        multiField.setBounds (null);
        multiField.setConnectorText (RangeField2.andConnectorText);

        singleField.disableProperty().bind (multiRadio.selectedProperty());
        // The single field accepts null and starts empty, so OK stays disabled until a number is
        // entered.
        singleField.nullAllowedProperty().set (true);
        singleField.setValue (null);    // empty
        singleField.setMaxWidth (Double.NEGATIVE_INFINITY);

        GridPane gridPane = new GridPane();
        gridPane.setHgap (UiScale.scale (0.5));
        gridPane.setVgap (UiScale.scale (1.0));
        
        gridPane.add (multiRadio, 0, 0);
        gridPane.add (multiField, 1, 0);
        gridPane.add (new Label (Messages.filterCompoundsDialogPpmLabel$), 2, 0);
        gridPane.add (singleRadio, 0, 1);

        // The HBox spacing reuses the grid's hgap so both rows line up; spanning two columns puts
        // it under the range field and its unit label.
        HBox box = new HBox (gridPane.getHgap(), new Node[] { singleField, new Label (Messages.filterCompoundsDialogPpmLabel$) });
        box.setAlignment (Pos.BASELINE_LEFT);
        gridPane.add (box, 1, 1, 2, 1);
        
        gridPane.setMaxWidth (Double.NEGATIVE_INFINITY);
        
        TextFlow note = Markup.toTextFlow (Messages.filterCompoundsDialogText1$);
        note.setMaxWidth (UiScale.scale(33.0));

        Label tail = new Label (Messages.filterCompoundsDialogText2$);
        VBox.setMargin (tail, new Insets (UiScale.scale(1.0), 0.0, UiScale.scale(0.5), UiScale.scale(1.0)));
        tail.setMaxWidth (Double.MAX_VALUE);

        VBox.setMargin (gridPane, new Insets (0.0, 0.0, UiScale.scale(1.0), UiScale.scale(2.0)));
        
        VBox pane = new VBox (UiScale.scale(1.0), new Node[] { tail, gridPane, new GroupPane (note) });
        pane.setAlignment (Pos.CENTER);
        
        // Read after the fields exist and before addListeners, so filling the fields here triggers
        // no updateState.
        initialValue = parseFilterValue();   // value taken from the filter field, if any
        // A number selects single mode and an invalid one is set back to empty; a range selects
        // multi mode and clears the field's bounds if it fails validation; no usable filter
        // defaults to multi mode.
        if (initialValue instanceof Number)
        {
            singleRadio.setSelected (true);
            singleField.setValue ((Number) initialValue);

            if (!singleField.getValidation().isValid())
                singleField.setValue (null);
        }
        else if (initialValue instanceof Range)
        {
            multiRadio.setSelected (true);
            multiField.setRange ((Range) initialValue);

            if (!multiField.getValidation().isValid())
                multiField.setBounds (null);
        }
        else
            multiRadio.setSelected (true);

        // updateState is called once here because the initial values were set with no listeners
        // attached.
        addListeners();
        updateState();
        
        (singleRadio.isSelected() ? singleField : multiField).requestFocus();
        
        return pane;
    }
    
    /** Parses an "@value" or "@low high" filter text into a number or a range. */
    private Object parseFilterValue()
    {
        // Without a filter field or its text the method returns null.
        QuickFilterField filterField = mainWindow.getCompoundTableController().getFilterField();

        Object o = null;
        if (filterField != null)
        {
            String s = filterField.getText();
            if (s != null)
            {
                s = s.trim();
                if (s.startsWith ("@"))
                {
                    // remove @ and white space
                    s = s.replaceAll ("@", "");
                    s = s.trim();
                    // Collapsing whitespace turns "10   20" into "10 20", so the split below sees
                    // single spaces; the replaceAll above removes every "@", not only the leading
                    // one.
                    s = s.replaceAll ("\\s+", " ");

                    // find first and last white space

                    int first = s.indexOf (' '),
                        last = s.lastIndexOf (' ');

                    // No space means one token: "@12.5" parses to the Double 12.5, and anything
                    // unparseable is swallowed, leaving o null.
                    if (first == -1 || last == -1)
                    {
                        try
                        {
                            o = Double.valueOf (s);
                        }
                        catch (Throwable t)
                        {
                        }
                    }
                    else
                    {
                        try
                        {
                            // Only the first and last tokens are used: "10 20" gives Range(10,
                            // 20), and "1 2 3" gives Range(1, 3), ignoring the middle token.
                            String s1 = s.substring (0, first),
                                   s2 = s.substring (last + 1);
                            Range range = new Range (Double.valueOf (s1), Double.valueOf (s2));
                            // A zero-width range collapses to its lower bound, so "5 5" returns
                            // 5.0 and buildContent opens in single mode.
                            o = range.getWidth() == 0.0 ? range.getLowerBound() : range;
                        }
                        catch (Throwable t)
                        {
                        }
                    }
                }
            }
        }

        return o;
    }

    @Override
    protected void onButtonPressed (ButtonBase button)
    {
        if (button == getOkButton())
        {
            Range result;

            // Multi mode returns the field's range; single mode turns 12.5 into Range(12.5, 12.5).
            // updateState keeps OK disabled while the value is null, so getValue here is non-null.
            if (multiRadio.isSelected())
                result = (Range) multiField.getValue();
            else
            {
                double value = singleField.getValue().doubleValue();
                result = new Range (value, value);
            }

            assert result != null;
            setResult (result);
            close (false);
        }
        else
        {
            // Any other button sets a null result.
            setResult (null);
            close (true);
        }
    }

    private void updateState()
    {
        boolean multiMode = multiRadio.isSelected();
        Object newValue = (multiMode ? multiField.getValue() : singleField.getValue());
        // OK needs a value that differs from the initial one: a filter of "@12.5" left unchanged
        // keeps OK disabled until the number is edited.
        boolean modified = newValue != null && !ObjectUtils.areEqual (initialValue, newValue);

        getOkButton().setDisable (!modified);

        StatusLabel statusLabel = getMessagePane();

        // Only the active field's validation is shown; an invalid entry in the disabled field
        // leaves the status clear.
        if (multiMode)
        {
            if (multiField.isValid())
                statusLabel.clear();
            else
                statusLabel.setStatus (multiField.getStatusText (false), StatusLabel.StatusLevel.ERR);
        }
        else
        {
            if (singleField.isValid())
                statusLabel.clear();
            else
                statusLabel.setStatus (singleField.getStatusText (false), StatusLabel.StatusLevel.ERR);
        }
    }
}
