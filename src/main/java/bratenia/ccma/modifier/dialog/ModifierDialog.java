/*
 * Provides a dialog for adding or editing a modifier on one split index. A modifier is either
 * uncoupled, meaning a value plus a split count from 1 to 10, or coupled, meaning a value, a
 * target group and a "using" choice. buildContent creates the controls, loads the starting
 * modifier through loadUncoupled or loadCoupled and only then attaches listeners. Loading fills
 * the target list, caches the using choices per target and selects initial values. Afterwards
 * radio actions and combo changes go through updateValueField, and every path ends in validate,
 * which rebuilds the modifier, checks it against the add or edit command and enables OK. In the
 * using list, -1 means a value typed by hand and -2 means the edited coupled modifier's current
 * value.
 */
package bratenia.ccma.modifier.dialog;

import bratenia.ccma.base.model.split.Splitter;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.jcoupling.JFormats;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.jcoupling.command.modifier.CommandMessages;
import bratenia.ccma.jcoupling.uncouple.AddModifierCommand;
import bratenia.ccma.jcoupling.uncouple.EditModifierCommand;
import bratenia.ccma.jcoupling.data.SplitStore;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The controls are created in buildContent, not in the constructor, so every method that touches
 * them may run only after buildContent.
 */
public final class ModifierDialog extends ButtonDialog
{
    /**
     * The null modifier passed here makes the constructor substitute a default uncoupled modifier
     * with value 10.0 and split count 1.
     */
    public static ModifierDialog newAddDialog(SimulatorTool project, int splitIndex)
    {
        String title = Messages.printf(Messages.jModifierDialogAddTitle$, splitIndex);
        return new ModifierDialog(project, title, splitIndex, null, false);
    }

    /**
     * The given modifier is kept for comparison: validate disables OK while the dialog would
     * rebuild an equal modifier, and choicesFor offers the -2 current entry for its target.
     */
    public static ModifierDialog newEditDialog(SimulatorTool project, int splitIndex, Modifier2 modifier)
    {
        String title = Messages.printf(Messages.jModifierDialogEditTitle$, splitIndex);
        return new ModifierDialog(project, title, splitIndex, modifier, true);
    }

    private final SimulatorTool project;
    private final SplitStore settings;
    private final Splitter splitter;
    private final int maxSplits;
    private final int splitIndex;

    private final Modifier2 modifier;
    private NumberField valueField;
    private ComboBox splitCombo;
    private ComboBox toCombo;
    private ComboBox usingCombo;
    private RadioButton uncoupledRadio;
    private RadioButton coupledRadio;

    private ChangeListener valueListener;
    private ChangeListener comboListener;

    /**
     * Starts true so the first updateValueField repopulates the using list. A target change sets
     * it again, and populateTo clears it.
     */
    private boolean splitChanged = true;
    private boolean editing = false; // default to adding
    /**
     * Raised while updateValueField changes combo values itself, so comboListener ignores the
     * resulting events instead of re-entering updateValueField.
     */
    private boolean suppressUpdates = false;

    /**
     * Using choices per target group, filled by updateResizeCursors from sorted sets, so a
     * sentinel (-2 or -1) always comes before the group indices 0 and up.
     */
    private final Map<Integer, List> choicesBySplit;

    private ModifierDialog(SimulatorTool project, String title, int splitIndex, Modifier2 modifier, boolean editing)
    {
        super(project.getWindow(), title, null, true, true);

        if((project == null) || (title == null) || (splitIndex < 0)) {
            throw new IllegalArgumentException("received null/invalid argument");
        }

        // Only the two concrete modifier kinds are accepted, because buildContent,
        // selectInitialSplit and updateValueField cast the modifier to one of them.
        if((modifier != null) && !(modifier instanceof MergeEdit) && !(modifier instanceof CoupledModifier)) {
            throw new IllegalStateException("invalid JModifier");
        }

        this.project = project;
        this.settings = project.getStore();
        this.splitter = settings.getSplitter();
        this.maxSplits = settings.getMaxSplits();
        this.splitIndex = splitIndex;
        if(modifier == null) {
            this.modifier = new MergeEdit(10.0, 1);
        } else {
            this.modifier = modifier;
        }
        this.editing = editing;

        // A TreeMap keyed by target index; populateTo looks entries up with the Integer value of
        // toCombo.
        this.choicesBySplit = new TreeMap<>();
    }

    @Override
    protected void reset()
    {
        // Detaches every handler addListeners installed before the base reset runs.
        // removeListeners dereferences the controls, so buildContent must already have run.
        removeListeners();
        super.reset();
    }

    @Override
    protected Region buildContent()
    {
        valueField = new NumberField(JFormats.VALUE_FORMAT);
        splitCombo = new ComboBox();
        toCombo = new ComboBox();
        usingCombo = new ComboBox();

        uncoupledRadio = new RadioButton(Messages.jModifierDialogUncoupledRadioButtonText$);

        // The split count of this dialog's own split. It sets the coupled label (plural when above
        // 1), and choicesFor uses it to keep only using entries with the same count.
        int splitCount = splitter.getSplitCount(maxSplits, splitIndex);
        String coupledRadioText = Messages.pluralize(Messages.jModifierDialogCoupledRadioButtonText$, (splitCount > 1));
        coupledRadioText = Messages.printf(coupledRadioText, splitCount);
        coupledRadio = new RadioButton(coupledRadioText);

        ToggleGroup group = new ToggleGroup();
        group.getToggles().addAll(uncoupledRadio, coupledRadio);

        // Uncoupled split counts offered are 1 through 10; comboData[0] is 1 and comboData[9] is
        // 10.
        Integer[] comboData = new Integer[10];
        for(int i = 0; i < 10; ++i) {
            comboData[i] = i + 1;
        }
        splitCombo.getItems().setAll(comboData);

        toCombo.setCellFactory(view -> new SplitCell());
        toCombo.setButtonCell(new SplitCell());

        usingCombo.setCellFactory(view -> new UsingCell());
        usingCombo.setButtonCell(new UsingCell());

        // Loading runs before addListeners, so the setValue and setSelected calls made here fire
        // no handler.
        if(modifier instanceof MergeEdit) {
            loadUncoupled((MergeEdit) modifier);
        }
        else {
            loadCoupled((CoupledModifier) modifier);
        }

        Insets indent = new Insets(0, 0, 0, UiScale.scale(3));
        // Each combo is enabled only while its radio is selected, so buildModifier reads just the
        // combos of the selected mode.
        splitCombo.disableProperty().bind(Bindings.not(uncoupledRadio.selectedProperty()));
        toCombo.disableProperty().bind(Bindings.not(coupledRadio.selectedProperty()));
        usingCombo.disableProperty().bind(Bindings.not(coupledRadio.selectedProperty()));

        Label label;

        valueField.setPrefColumnCount(7);
        label = new Label(Messages.jModifierDialogJValueLabelText$);

        HBox lineOne = new HBox(UiScale.scale(1), label, valueField);
        lineOne.setAlignment(Pos.BASELINE_CENTER);

        label = new Label(Messages.jModifierDialogSplitCountLabelText$);
        HBox lineTwo = new HBox(UiScale.scale(1), label, splitCombo);
        lineTwo.setAlignment(Pos.BASELINE_LEFT);
        lineTwo.setPadding(indent);
        VBox coupledBox = new VBox(UiScale.scale(1), uncoupledRadio, lineTwo);

        GridPane lineThree = new GridPane();
        lineThree.setHgap(UiScale.scale(1));
        lineThree.setVgap(UiScale.scale(0.5));
        label = new Label(Messages.jModifierDialogToLabelText$);
        lineThree.add(label, 0, 0);
        lineThree.add(toCombo, 1, 0);
        label = new Label(Messages.jModifierDialogUsingLabelText$);
        lineThree.add(label, 0, 1);
        lineThree.add(usingCombo, 1, 1);
        lineThree.setPadding(indent);
        VBox uncoupledBox = new VBox(UiScale.scale(1), coupledRadio, lineThree);
        // The box holding the coupled radio and its two combos is disabled when fillToCombo found
        // no target group, which leaves only the uncoupled option.
        uncoupledBox.setDisable(toCombo.getItems().isEmpty());

        toCombo.setMinWidth(UiScale.scale(12));
        usingCombo.setMinWidth(UiScale.scale(18));

        VBox content = new VBox(UiScale.scale(2), lineOne, coupledBox, uncoupledBox);
        content.setPadding(new Insets(0, UiScale.scale(3), 0, UiScale.scale(3)));

        // The field state is set before the listeners are attached in addListeners, so loading does
        // not trigger them.
        updateValueField();
        addListeners();
        return content;
    }

    private void addListeners()
    {
        // Typing only revalidates. It never touches the combos, so a hand-entered value is not
        // overwritten.
        valueListener = (value, oldv, newv) -> {
            validate();
        };
        valueField.textProperty().addListener(valueListener);

        // Switching modes recomputes the value field, which changes both the field's enabled state
        // and the value shown.
        ActionHandler handler = event -> {
            updateValueField();
        };
        uncoupledRadio.setOnAction(handler);
        coupledRadio.setOnAction(handler);

        comboListener = (value, oldv, newv) -> {
            if(!suppressUpdates) {
                // Only a new target marks the using list stale. A change of using entry or of
                // split count keeps the current list and only refreshes the value.
                if(value == toCombo.valueProperty()) {
                    splitChanged = true;
                }
                updateValueField();
            }
        };
        splitCombo.valueProperty().addListener(comboListener);
        toCombo.valueProperty().addListener(comboListener);
        usingCombo.valueProperty().addListener(comboListener);
    }

    private void removeListeners()
    {
        valueField.textProperty().removeListener(valueListener);
        uncoupledRadio.setOnAction(null);
        coupledRadio.setOnAction(null);
        splitCombo.valueProperty().removeListener(comboListener);
        toCombo.valueProperty().removeListener(comboListener);
        usingCombo.valueProperty().removeListener(comboListener);
    }

    /**
     * The order matters: fillToCombo creates the targets, updateResizeCursors caches their using
     * choices, and selectInitialSplit reads that cache.
     */
    private void loadUncoupled(MergeEdit json)
    {
        valueField.setNumber(json.getValue());
        uncoupledRadio.setSelected(true);
        splitCombo.setValue(json.getSplitCount());
        fillToCombo();
        updateResizeCursors();
        selectInitialSplit();
    }

    private void loadCoupled(CoupledModifier json)
    {
        valueField.setNumber(json.getValue());
        // Presets the split combo to the target's split count, so switching to uncoupled starts
        // from the count the coupled target has.
        int splitCount = splitter.getSplitCount(maxSplits, json.getTarget());
        splitCombo.setValue(splitCount);
        coupledRadio.setSelected(true);
        fillToCombo();
        updateResizeCursors();
        selectInitialSplit();
    }

    private void fillToCombo()
    {
        // Shows every group except this split and the groups already coupled to it. The current
        // coupled target is the one exception that stays. For example, with count 4, splitIndex 1
        // and coupled groups {2}, a coupled modifier targeting 2 shows {0, 2, 3}, and an uncoupled
        // one shows {0, 3}.
        int count = splitter.getGroupCount(maxSplits);
        int[] filter = splitter.getCoupledGroups(maxSplits, splitIndex);
        List<Integer> filterList = Lists.newArrayList();
        for(int i : filter) {
            filterList.add(i);
        }
        SortedSet<Integer> show = Sets.newTreeSet();

        for(int i = 0; i < count; ++i) {
            if(i == splitIndex) {
                continue;
            }
            boolean flag = true;
            if(filterList.contains(i)) {
                flag = false;
                if(modifier instanceof CoupledModifier) {
                    CoupledModifier coupled = (CoupledModifier) modifier;
                    if(i == coupled.getTarget()) {
                        flag = true;
                    }
                }
            }
            if(flag) {
                show.add(i);
            }
        }
        toCombo.getItems().setAll(show);
    }

    /**
     * Caches the using choices for every target in toCombo; populateTo and selectInitialSplit read
     * only this map, so it must run after fillToCombo and before
     * selectInitialSplit.
     */
    private void updateResizeCursors()
    {
        for(int i = 0; i < toCombo.getItems().size(); ++i) {
            int source = (int) toCombo.getItems().get(i);
            SortedSet<Integer> resizeCursors = choicesFor(source);
            choicesBySplit.put(source, new ArrayList(resizeCursors));
        }
    }

    private SortedSet<Integer> choicesFor(int to)
    {
        int splits = splitter.getCouplingCount(maxSplits, to);
        SortedSet<Integer> fill = Sets.newTreeSet();
        // -2 is offered only when editing a coupled modifier and only for its own target. Every
        // other target gets -1 instead.
        if(editing && (modifier instanceof CoupledModifier) && (((CoupledModifier) modifier).getTarget() == to)) {
            fill.add(-2);
        }
        else {
            fill.add(-1);
        }
        int splitCount = splitter.getSplitCount(maxSplits, splitIndex);

        // Keeps each using index whose coupling split count equals this split's count. For
        // example, with three usings of counts {2, 4, 2} and splitCount 2, the result is {-1, 0,
        // 2}.
        for(int using = 0; using < splits; ++using) {
            int usingCount = splitter.getCouplingSplitCount(maxSplits, to, using);
            if(usingCount == splitCount) {
                fill.add(using);
            }
        }
        return fill;
    }

    private void selectInitialSplit()
    {
        if(!toCombo.getItems().isEmpty()) {
            if(editing) {
                // When an uncoupled modifier is edited, the dialog searches for an existing
                // coupling that yields the same value at the same split count. The search scans
                // targets and their usings in order and stops at the first exact match.
                if(!(modifier instanceof CoupledModifier)) {
                    MergeEdit json = (MergeEdit) modifier;
                    int splitCount = splitter.getSplitCount(maxSplits, splitIndex);

                    Integer selectedTo = 0;
                    Integer selectedUsing = 0;
                    boolean flag = false;

                    for(int i = 0; i < toCombo.getItems().size(); ++i) {
                        Integer candidate = (Integer) toCombo.getItems().get(i);
                        List using = choicesBySplit.get(candidate);
                        for(int j = 0; j < using.size(); ++j) {
                            Integer sub = (Integer) using.get(j);
                            // sub > -1 skips the sentinels, which have no coupling value. The
                            // value test uses exact double equality.
                            if((sub > -1) &&
                                    (splitter.getCouplingValue(maxSplits, candidate, sub) == json.getValue()) &&
                                    (splitCount == splitter.getCouplingSplitCount(maxSplits,candidate, sub))) {
                                selectedTo = candidate;
                                selectedUsing = sub;
                                flag = true;
                                break;
                            }
                        }
                        if(flag) {
                            break;
                        }
                    }

                    // A match selects that target and using, but the uncoupled radio stays
                    // selected. Without a match, the first target and its first entry, the -1
                    // sentinel, are selected.
                    if(flag) {
                        toCombo.setValue(selectedTo);
                        populateTo(selectedUsing);
                    } else {
                        toCombo.getSelectionModel().select(0);
                        populateTo((Integer)null);
                    }
                }
                else {
                    // A coupled modifier restores its own target and the -2 entry, so the field
                    // keeps its stored value.
                    CoupledModifier json = (CoupledModifier) modifier;
                    toCombo.setValue(json.getTarget());
                    populateTo(-2);
                }
            }
            else {
                // When adding, the first target is selected. Its first using entry is always the
                // -1 sentinel, because -2 is offered only when editing.
                toCombo.getSelectionModel().select(0);
                populateTo((Integer)null);
            }
        }
    }

    private void updateValueField()
    {
        // populateTo and the setNumber calls below change control values. This flag stops
        // comboListener from reacting to those changes.
        suppressUpdates = true;

        // After a target change, the using list is rebuilt for the new target and its first entry
        // is selected.
        if(!toCombo.getItems().isEmpty() && splitChanged) {
            populateTo((Integer)null);
        }

        Integer using = (Integer) usingCombo.getValue();
        if(coupledRadio.isSelected()) {
            Integer to = (Integer) toCombo.getValue();
            // -2 puts back the edited modifier's own value. Any index of 0 or more copies the
            // splitter's coupling value. -1 leaves whatever is typed.
            if(using == -2) {
                CoupledModifier json = (CoupledModifier) modifier;
                valueField.setNumber(json.getValue());
            }
            else if(using != -1) {
                double value = splitter.getCouplingValue(maxSplits, to, using);
                valueField.setNumber(value);
            }
        }

        // the value is only entered by hand for uncoupled modifiers or new/current splits
        boolean enable = (uncoupledRadio.isSelected()) ||
                (coupledRadio.isSelected() && ((using == -1) || (using == -2)));
        valueField.setDisable(!enable);

        suppressUpdates = false;

        validate();
    }

    private void validate()
    {
        // The number field's own input check comes first. Its error message replaces any earlier
        // status.
        boolean valid = valueField.isInputValid();
        if(valid) {
            getMessagePane().clear();
        } else {
            String msg = valueField.getErrorMessage(false);
            getMessagePane().setStatus(msg, StatusLabel.StatusLevel.ERR);
        }

        boolean undoable = valid;

        if(valid) {
            Modifier2 json = buildModifier();
            assert json != null;

            // Editing and adding ask different commands whether the built modifier can be applied.
            // A refusal shows the cannot-apply error and disables OK.
            if(editing) {
                undoable = EditModifierCommand.tryApply(project, json);
            }
            else {
                undoable = AddModifierCommand.canApply(project, json);
            }

            if(!undoable) {
                getMessagePane().setStatus(CommandMessages.getCannotApplyText(),
                        StatusLabel.StatusLevel.ERR);
            }
        }

        if(valid && undoable) {
            if(editing) {
                // The warning applies only when an uncoupled modifier is switched to a coupled
                // target whose split count differs from the modifier's. For example, split count 3
                // with a target count of 2 warns. The message is set only after both checks
                // passed, so it never hides an error.
                if(modifier instanceof MergeEdit) {
                    MergeEdit json = (MergeEdit) modifier;

                    if(coupledRadio.isSelected()) {
                        int to = (int) toCombo.getValue();
                        if(to >= 0) {
                            int mergeCount = splitter.getSplitCount(maxSplits, to);
                            if(json.getSplitCount() != mergeCount) {
                                getMessagePane().setStatus(Messages.jModifierDialogWarningText$, StatusLabel.StatusLevel.WARN);
                            }
                        }
                    }
                }
            }
        }

        // While editing, a rebuilt modifier equal to the original counts as unchanged and keeps OK
        // disabled. Adding is always treated as a change.
        boolean edited = true;
        if(valid && editing) {
            Modifier2 newJson = buildModifier();
            if(modifier.equals(newJson)) {
                edited = false;
            }
        }

        getOkButton().setDisable(!valid || !undoable || !edited);
    }

    private void populateTo(Integer select)
    {
        // Reads only the cache from updateResizeCursors, so a target missing from that map has no
        // using choices.
        usingCombo.getItems().setAll(choicesBySplit.get(toCombo.getValue()));
        if(usingCombo.getItems().size() > 0) {
            if(select != null) {
                usingCombo.setValue(select);
            }
            else {
                usingCombo.getSelectionModel().select(0);
            }
        }
        else {
            usingCombo.setValue(null);
        }
        splitChanged = false;
    }

    private Modifier2 buildModifier()
    {
        Modifier2 json = null;
        // A field with no number yields null. That is how buildModifier signals that nothing can
        // be built.
        Number value = (Number) valueField.getNumber();
        if(value != null) {
            if(uncoupledRadio.isSelected()) {
                int count = (Integer) splitCombo.getValue();
                json = new MergeEdit(value.doubleValue(), count);
            }
            else if(coupledRadio.isSelected()) {
                int to = (Integer) toCombo.getValue();
                int using = (Integer) usingCombo.getValue();
                // A sentinel using value of -1 or -2 is stored in the coupled modifier as is.
                json = new CoupledModifier(value.doubleValue(), to, using);
            }
            else {
                throw new IllegalStateException();
            }
        }
        return json;
    }

    @Override
    protected void onButtonPressed(ButtonBase button)
    {
        // OK stores a freshly built modifier as the result. Any other button stores null.
        if(button == getOkButton()) {
            Modifier2 json = buildModifier();
            setResult(json);
            close(false);
        }
        else {
            setResult(null);
            close(true);
        }
    }

    /**
     * Renders a target group index through the format text. Empty or null rows get an empty
     * string.
     */
    private class SplitCell extends ListCell
    {
        protected void updateSplitText(Integer item, boolean empty)
        {
            super.updateItem(item, empty);
            String text;
            if((item != null) && !empty) {
                text = Messages.printf(Messages.jModifierDialogToComboBoxRendererText$, item);
            } else {
                text = "";
            }
            setText(text);
        }

        @Override
        protected void updateItem(Object item, boolean empty) {
            updateSplitText((Integer) item, empty);
        }
    }

    private class UsingCell extends ListCell
    {
        protected void updateUsingText(Integer item, boolean empty)
        {
            super.updateItem(item, empty);
            // The text depends on the target selected at render time, not only on the item.
            // Without a target, every row is blank.
            Integer destination = (Integer) toCombo.getValue();
            String text;
            if((item != null) && !empty && (destination != null)) {
                // -2 describes the current coupling: the target's split count and the splitter's
                // value between this split and the target. Other indices show that coupling's
                // split count and value.
                if(item == -2) {
                    int splitCount = splitter.getSplitCount(maxSplits, destination);
                    double resizeFactor = splitter.getValueBetween(maxSplits, splitIndex, destination);
                    text = Messages.printf(Messages.jModifierDialogUsingComboBoxCurrentSplitText$, splitCount, resizeFactor);
                }
                else if (item == -1) {
                    text = Messages.jModifierDialogUsingComboBoxNewSplitText$;
                }
                else {
                    int srcWords = splitter.getCouplingSplitCount(maxSplits, destination, item);
                    double multiplier = splitter.getCouplingValue(maxSplits, destination, item);
                    text = Messages.printf(Messages.jModifierDialogUsingComboBoxSplitText$, srcWords, multiplier);
                }
            }
            else {
                text = "";
            }
            setText(text);
        }

        @Override
        protected void updateItem(Object item, boolean empty)
        {
            updateUsingText((Integer) item, empty);
        }
    }

    /**
     * Empty marker type shared by both modifier kinds. The dialog's modifier field,
     * buildModifier's result and setResult all use it.
     */
    public interface Modifier2
    {}
}
