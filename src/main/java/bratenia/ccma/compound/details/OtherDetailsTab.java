/*
 * Edits a compound's free notes in a wrapped text area inside the compound dialog. loadFromModel
 * fills the area from the compound's notes, and saveToModel writes them back. hasChanges compares
 * the area with the stored notes. Every text edit makes the dialog refresh its state until reset
 * detaches that listener.
 */
package bratenia.ccma.compound.details;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.utils.ObjectUtils;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The tab of the compound details with the free notes of the compound, which its file keeps as
 * its comment.
 */
final class OtherDetailsTab extends DetailsTab
{
    private final TextArea notesArea = new TextArea();
    /**
     * Kept as a field so that reset can remove this same listener instance.
     */
    private final ChangeListener<Object> changeListener = (s, o, n) -> getDialog().refreshState();

    OtherDetailsTab(final CompoundDialog dialog)
    {
        super(dialog);
        notesArea.setPrefRowCount(6);
        notesArea.setWrapText(true);

        final Pane descriptionPane = getDescriptionPane();
        // Lets the description pane take the vertical space left below the notes area.
        VBox.setVgrow(descriptionPane, Priority.ALWAYS);
        getChildren().add(new VBox(UiScale.scale(1), new Label(Messages.compDetailsNotesLabelText$), notesArea,
            descriptionPane));

        registerDescription(notesArea, Messages.compDetailsNotesDescription$);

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
        // Detached before the base reset, so later edits to the area no longer make the dialog
        // refresh.
        notesArea.textProperty().removeListener(changeListener);
        super.reset();
    }

    @Override
    protected boolean hasChanges(final Compound compound)
    {
        // No trimming is done, so notes "a" against text "a " counts as a change.
        return !ObjectUtils.equal(notesArea.getText(), compound.getNotes());
    }

    @Override
    protected StatusMessage getStatus()
    {
        return null;
    }

    @Override
    protected void saveToModel()
    {
        final Compound compound = getCompoundDetails();
        // A null text is stored as an empty string.
        compound.setNotes(notesArea.getText() == null ? "" : notesArea.getText());
    }

    @Override
    protected void loadFromModel()
    {
        final Compound compound = getCompoundDetails();
        notesArea.setText(compound.getNotes());
    }
}
