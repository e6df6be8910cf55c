/*
 * Wizard page with one checkbox that sets whether zeros are exported as unknown, which matters
 * only for area and concentration exports. It reads and writes the wizard's result, which must be
 * a BatchExportSettings. The page redraws on EXPORT_TYPE and ZERO_HANDLING changes, and a user
 * click writes back through setZeroHandling. The resulting ZERO_HANDLING event then brings
 * updateView back in line. Listeners are attached in the constructor and removed when the wizard
 * is disposed.
 */
package bratenia.ccma.export.batch;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.ui.step.Wizard;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.export.batch.BatchExportSettings.ChangeKey;
import bratenia.ccma.export.batch.BatchExportSettings.ExportType;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

final class ZeroHandlingStep extends WizardPage
{

    private final CheckBox zeroCheckBox = new CheckBox();
    
    /**
     * buildLayout runs before bindListeners, and its updateView call already reads the wizard
     * result, so that result must be set before this page is constructed.
     */
    public ZeroHandlingStep(Wizard wizard)
    {
        super("zeroHandlingStep", wizard, Messages.exportPDataWiz1aSummary$);
        buildLayout();
        bindListeners(); 
    }
    
    @Override
    protected void onWizardDisposed()
    {
        unbindListeners();     
    }

    
    private void buildLayout()
    {
        TextFlow textFlow = Markup.toTextFlow(Messages.exportPDataWiz1aDescText$);
        textFlow.setPrefWidth(UiScale.scale(34.0));
        
        GroupPane grpMessage = new GroupPane(Messages.exportPDataWiz1aDescLabelText$, textFlow);
        
        VBox vBox = new VBox(UiScale.scale(2.5), zeroCheckBox, grpMessage);
        vBox.setMaxWidth(Double.NEGATIVE_INFINITY);
        vBox.setAlignment(Pos.CENTER);
        getChildren().add(vBox);
        
        // Set initial view and state 
        updateView();
    }
    
    
    private void bindListeners()
    {
        BatchExportSettings settings = (BatchExportSettings) getWizard().getResult();
        
        // Kept in a field so unbindListeners can remove this exact listener instance.
        settingsListener = state -> updateView();
            
        settings.addListener(settingsListener, ChangeKey.EXPORT_TYPE, ChangeKey.ZERO_HANDLING);
        
        // Fires only on user action; the setSelected call in updateView changes the box without an
        // action event, so there is no write-back loop.
        zeroCheckBox.setOnAction(event -> settings.setZeroHandling(zeroCheckBox.isSelected()));
        
    }
    
    private void unbindListeners()
    {
        BatchExportSettings settings = (BatchExportSettings) getWizard().getResult();
        settings.removeListener(settingsListener);
        
        zeroCheckBox.setOnAction(null);
        
    }
    
    /**
     * Next is enabled only for area and concentration types; the label names areas for AREAS and
     * concentrations otherwise.
     */
    private void updateView()
    {
        // always valid
        setValid(true);
        BatchExportSettings settings = (BatchExportSettings) getWizard().getResult();
        ExportType exportType = settings.getExportType();
        setNextEnabled(exportType == ExportType.AREAS ||
                       exportType == ExportType.CONCENTRATIONS_MGDL ||
                       exportType == ExportType.CONCENTRATIONS_MM ||
                       exportType == ExportType.CONCENTRATIONS_UM);
        
        String checkBoxText = (exportType == ExportType.AREAS ? Messages.exportPDataWiz1aAreaText$ : 
            Messages.exportPDataWiz1aConcText$);
        zeroCheckBox.setText(Messages.printf(Messages.exportPDataWiz1aZeroCheckBoxText$, checkBoxText)); 
        zeroCheckBox.setSelected(settings.isZeroHandling());
        
    }
    
    private StateListener settingsListener; 
    
}
