package bratenia.ccma.compsetimport;

import static bratenia.ccma.markup.UiScale.scale;
import static bratenia.ccma.libman.LibManResources.*;
import static bratenia.utils.ObjectUtils.equal;

import bratenia.ccma.legacyuuid.LegacyUuidInfo;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.ui.field.StringField;
import bratenia.ccma.ui.step.Wizard;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.compsetimport.ImportState.Field;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Wizard Page for Confirming various aspects of a proposed import
 */
class ConfirmImportStep extends WizardPage {

  private final Label summaryLabel = new Label();
  private final CheckBox nameSetCheckBox = new CheckBox(addCompsWiz2bAddCompSetCheckbox$);
  private final StringField setNameField = new StringField();
 
  /** Set when the source files change; onShown consumes it, then flips it back to false */
  private boolean sourceChanged = false;
  
  private final DateFormat timestampFormat = new SimpleDateFormat(addCompsWiz2bCompSetNameTimestamp$);
  
  ConfirmImportStep(final Wizard wizard) {
    super("confirmImportStep", wizard, addCompsWiz2bSummary$);
    buildLayout();
    bindListeners();
    refreshSummary();
  }

  @Override
  protected void onWizardDisposed() {
    unbindListeners();
  }

  private void buildLayout() {
    // Set to autogen name so this initial step remains valid
    // Make it so user still has to check the guy
    final ImportState state = (ImportState)getWizard().getResult();
    state.setCompSetName((String)null);
    
    // Setup default formatting properties of child components
    setNameField.setPrefColumnCount(23);
    setNameField.disableProperty().bind(Bindings.not(nameSetCheckBox.selectedProperty()));
    setNameField.setMaxWidth(Double.NEGATIVE_INFINITY);

    // Set flow margins
    VBox.setMargin(summaryLabel, new Insets(0, 0, scale(1), scale(3)));
    VBox.setMargin(setNameField, new Insets(0, 0, 0, scale(3)));

    // Build the layout
    final VBox topBox = new VBox(scale(1),
        new Label(addCompsWiz2bDescripText$),
        summaryLabel,
        new VBox(scale(.5), nameSetCheckBox, setNameField));
    
    // block centering beyond this container
    topBox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    getChildren().add(topBox);
  }

  @Override
  public void onShown() {
    // Runs only after a SOURCE_FILES change, so a name the user typed survives returning to this
    // page when the sources are unchanged.
    if (sourceChanged) {
      final ImportState state = (ImportState)getWizard().getResult();

      final Set<UUID> uuids = state.getSetUuids();
      final Set<String> packNames = state.getPackFileNames();
      // True only when exactly one set UUID is present and LegacyUuidInfo does not recognise it;
      // zero or several UUIDs give false.
      final boolean singleUnrecognizedUuid = (uuids.size() == 1) ? (LegacyUuidInfo.fromUuid(uuids.iterator().next()) == null) : false;
      final boolean onlyUnknownPackFile = (uuids.isEmpty() && (packNames.size() == 1)) ? true : false;
      
      // Replace custom name with generated name if applicable
      if ((singleUnrecognizedUuid && !packNames.isEmpty()) || onlyUnknownPackFile) {
        // packNames is non-empty here; with one unrecognised UUID but no pack names,
        // the name is cleared instead.
        state.setCompSetName(packNames.iterator().next());
      }
      else {
        state.setCompSetName((String)null);
      }

      // Cleared so later visits keep the current name until the sources change again.
      sourceChanged = false;
    }
    refreshSummary();
  }

  /**
   * Updates displayed summary list of intended import,
   * reflecting numbers and relatedness of files to be imported.
   */
  private void refreshSummary() {
    // Build summary
    final ImportState state = (ImportState)getWizard().getResult();
    final int numCompPacks = state.getNumCompPacks();
    final int numLooseXCPDs = state.getNumLooseXcpd();
    final int numLegacySources = state.getNumLegacySources();
    final String autoGenName = state.getCompSetName();
    final String[] packFileNames = state.getPackFileNames().toArray(new String[0]);

    // Special override text.  Useful for seeing the base comp pack names and is clutter free.
    final boolean showPackFileNames =
        numLegacySources == 0 &&
        numLooseXCPDs   == 0 &&
        packFileNames.length > 0 &&
        packFileNames.length <  4;

    if (showPackFileNames) {
      String summary = printf(addCompsWiz2bCompPackNameTxt$, packFileNames[0]);
      for(int i=1; i<packFileNames.length; i++) {
        summary += ("\n\n" + printf(addCompsWiz2bCompPackNameTxt$, packFileNames[i]));
      }
      summaryLabel.setText(summary);
    }

    // regular summary label
    else 
    {
      String summary = "";
      if (numCompPacks > 0) {
        // Example: 3 packs selects the plural text and formats the count 3; 1 pack selects the
        // singular text.
        summary += printf(pluralize(addCompsWiz2bCompPackTxt$, numCompPacks > 1), numCompPacks);
      }
      if (numLooseXCPDs > 0) {
        // A blank line separates sections only when an earlier section was already added, so the
        // text never starts with a separator.
        summary += ((summary.isEmpty()) ? "" : "\n\n") + printf(pluralize(addCompsWiz2bLooseXCPDFilesTxt$, numLooseXCPDs > 1), numLooseXCPDs);
      }
      if (numLegacySources > 0) {
        summary += ((summary.isEmpty()) ? "" : "\n\n") + printf(pluralize(addCompsWiz2bLegacySourcesTxt$, numLegacySources > 1), numLegacySources);
      }
      summaryLabel.setText(summary);
    }

    //SpecBox maint
    nameSetCheckBox.setSelected(autoGenName != null);
    if (autoGenName == null) {
      // With no name in state, the field shows a timestamped default; the box stays unticked so
      // the user must still opt in.
      setNameField.setValue(printf(addCompsWiz2bCompSetName$, timestampFormat.format(new Date())));
    }
    else if (!equal(setNameField.getText(), autoGenName)) {
      setNameField.setValue(autoGenName);
    }

    validateInput();
  }

  private void validateInput() {
    boolean stepData = true;

    // An invalid field matters only while the box is ticked; an unticked box leaves the step
    // valid.
    if (nameSetCheckBox.isSelected() && !setNameField.isValid()) {
      setStepState(addCompsWiz2bMissingSetNameTxt$, StatusLevel.ERR);
      stepData = false;
    }
    else {
      setStepData((StatusMessage)null);
    }
    setValid(stepData);
  }

  private ChangeListener textListener;

  private StateListener stateListener;

  private void bindListeners() {
    final ImportState state = (ImportState)getWizard().getResult();

    // Checkbox changes
    nameSetCheckBox.setOnAction(event -> {
      if (nameSetCheckBox.isSelected()) {
        state.setCompSetName((String)setNameField.getValue());
      }
      else {
        state.setCompSetName((String)null);
      }
    });

    // Textfield changes to state dictionary
    textListener = (ov, oldVal, newVal) -> {
      // Invalid text is not pushed into state, but the step is still revalidated so the error
      // shows.
      if (nameSetCheckBox.isSelected() && setNameField.isValid()) {
        state.setCompSetName((String)setNameField.getValue());
      }
      validateInput();
    };
    setNameField.textProperty().addListener(textListener);

    // State dictionary changes
    stateListener = field -> {
      // Only SOURCE_FILES marks the name for regeneration; other fields just refresh the summary.
      if (field.equals(ImportState.Field.SOURCE_FILES)) {
        sourceChanged = true;
      }
      refreshSummary();
    };
    state.addListener(stateListener, 
        Field.SOURCE_FILES,
        Field.PACKFILE_NAMES,
        Field.PACK_PRINTS,
        Field.NUM_COMP_PACKS,
        Field.NUM_LEGACY_SOURCES,
        Field.NUM_LOOSE_XCPD,
        Field.COMP_SET_NAME,
        Field.REPLACE_REF_COMPS);
  }

  /**
   * Needs the same listener instances stored by bindListeners; onWizardDisposed calls this to
   * detach them.
   */
  private void unbindListeners() {
    nameSetCheckBox.setOnAction(null);
    setNameField.textProperty().removeListener(textListener);
    ((ImportState)getWizard().getResult()).removeListener(stateListener);
  }

}
