package bratenia.ccma.compound.details;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.ui.field.StringField;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.utils.ObjectUtils;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The tab of the compound details with the chemistry and notes of the compound: its formula,
 * molecular weight and free notes.
 */
final class OtherDetailsTab extends DetailsTab
{
    private final StringField formulaField = new StringField(null, true);
    private final NumberField weightField = new NumberField(AppDefaults.WEIGHT_FORMAT);
    private final TextArea notesArea = new TextArea();
    private final ChangeListener<Object> changeListener = (s, o, n) -> getDialog().refreshState();

    OtherDetailsTab(final CompoundDialog dialog)
    {
        super(dialog);
        formulaField.setPrefColumnCount(20);
        weightField.setPrefColumnCount(10);
        notesArea.setPrefRowCount(6);
        notesArea.setWrapText(true);

        final GridPane grid = new GridPane();
        grid.setHgap(UiScale.scale(1));
        grid.setVgap(UiScale.scale(1));
        grid.add(new Label(Messages.compDetailsFormulaLabelText$), 0, 0);
        grid.add(formulaField, 1, 0);
        grid.add(new Label(Messages.compDetailsWeightLabelText$), 0, 1);
        grid.add(weightField, 1, 1);

        final Pane descriptionPane = getDescriptionPane();
        VBox.setVgrow(descriptionPane, Priority.ALWAYS);
        getChildren().add(new VBox(UiScale.scale(1), grid, new Label(Messages.compDetailsNotesLabelText$), notesArea,
            descriptionPane));

        registerDescription(formulaField, Messages.compDetailsFormulaDescription$);
        registerDescription(weightField, Messages.compDetailsWeightDescription$);
        registerDescription(notesArea, Messages.compDetailsNotesDescription$);

        formulaField.textProperty().addListener(changeListener);
        weightField.textProperty().addListener(changeListener);
        notesArea.textProperty().addListener(changeListener);
    }

    @Override
    protected String getTitle()
    {
        return Messages.compDetailsOtherTabTitleText$;
    }

    @Override
    public void reset()
    {
        formulaField.textProperty().removeListener(changeListener);
        weightField.textProperty().removeListener(changeListener);
        notesArea.textProperty().removeListener(changeListener);
        super.reset();
    }

    @Override
    protected boolean hasChanges(final Compound compound)
    {
        final Number weight = (Number) weightField.getValue();
        return !ObjectUtils.equal(formulaField.getValue(), compound.getFormula())
            || (weight != null && weight.doubleValue() != compound.getMolecularWeight())
            || !ObjectUtils.equal(notesArea.getText(), compound.getNotes());
    }

    @Override
    protected StatusMessage getStatus()
    {
        return weightField.isValid() ? null : new StatusMessage(weightField.getDisplayText(false), StatusLevel.ERR);
    }

    @Override
    protected void saveToModel()
    {
        final Compound compound = getCompoundDetails();
        compound.setFormula(formulaField.getValue() == null ? "" : formulaField.getValue());
        final Number weight = (Number) weightField.getValue();
        if (weight != null)
        {
            compound.setMolecularWeight(weight.doubleValue());
        }
        compound.setNotes(notesArea.getText() == null ? "" : notesArea.getText());
    }

    @Override
    protected void loadFromModel()
    {
        final Compound compound = getCompoundDetails();
        formulaField.setValue(compound.getFormula());
        weightField.setValue(compound.getMolecularWeight());
        notesArea.setText(compound.getNotes());
    }
}
