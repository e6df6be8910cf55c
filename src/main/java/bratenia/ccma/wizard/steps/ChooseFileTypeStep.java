/*
 * Lists the formats found among the source spectra, each cell giving the format's name and its
 * number of spectra, and writes the selected format into the model. Each change of the model's
 * source spectra map refills the list, enables the page only when more than one format is found,
 * and reselects the model's format if it is still present. The page is valid only while a format
 * is selected, and leaving it removes the model listener.
 */
package bratenia.ccma.wizard.steps;

import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;

import java.util.List;
import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

/**
 * Batch conversion page shown when the chosen files hold spectra of several formats: one format
 * is picked to convert, each listed with the number of its spectra.
 */
final class ChooseFileTypeStep extends WizardPage {

    private final ListView<ConversionFormat> formatList = new ListView<>();
    /**
     * Held in a field so onExit removes the same listener it added.
     */
    private final StateListener modelListener = what -> refresh();

    ChooseFileTypeStep(final ConversionWizard wizard) {
        super("ChooseFileTypeStep", wizard, ProcessorMessages.batchConvWiz2Summary$);
        final Label description = new Label(ProcessorMessages.batchConvWiz2Description$);
        description.setWrapText(true);
        formatList.setCellFactory(view -> new ListCell<ConversionFormat>() {
            @Override
            protected void updateItem(ConversionFormat format, boolean empty) {
                super.updateItem(format, empty);
                setText(empty || format == null ? null : format.getDisplayName() + " \u2013 "
                    + ProcessorMessages.printf(ProcessorMessages.batchConvWiz2NumSpectraText$, countOf(format)));
            }
        });
        // A cleared selection leaves the model's file type unchanged but still updates the status.
        formatList.getSelectionModel().selectedItemProperty().addListener((p, o, format) -> {
            if (format != null) {
                model().setFileType(format);
            }
            refreshStatus();
        });
        getChildren().add(new VBox(UiScale.scale(1), description, formatList));
        model().addListener(modelListener, ConversionModel.ModelProperty.SOURCE_SPECTRA_MAP);
        refresh();
    }

    private ConversionModel model() {
        return (ConversionModel) getWizard().getModel();
    }

    private int countOf(ConversionFormat format) {
        final Object files = model().getSourceSpectraMap().get(format);
        // A format with no list of spectra in the map counts as 0.
        return files instanceof List ? ((List) files).size() : 0;
    }

    @Override
    protected void onExit() {
        model().removeListener(modelListener);
        super.onExit();
    }

    private void refresh() {
        final Map found = model().getSourceSpectraMap();
        // the page is in the path only when there is a format to choose
        if (getWizard().getState().getPage(getPageName()) != null) {
            getWizard().getState().setStepEnabled(getPageName(), found.size() > 1);
        }
        formatList.getItems().setAll((java.util.Collection<ConversionFormat>) found.keySet());
        final ConversionFormat chosen = model().getFileType();
        // The model's format is reselected only while it is still among those found.
        if (found.containsKey(chosen)) {
            formatList.getSelectionModel().select(chosen);
        }
        refreshStatus();
    }

    private void refreshStatus() {
        final boolean chosen = formatList.getSelectionModel().getSelectedItem() != null;
        if (chosen) {
            // With a format chosen the status message is cleared; without one an info message
            // shows and the page is invalid.
            setStepData(null);
        } else {
            setStepState(ProcessorMessages.batchConvWiz2NoFileTypeText$, StatusLevel.INFO);
        }
        setValid(chosen);
    }
}
