/*
 * Lets the user pick a compound set as the argument of the compound-set membership operators,
 * turning the combo box choice into a condition that holds the set's UUID. setValue loads a stored
 * UUID, each selection change calls notifyChanged, and dispose detaches that handler before
 * disposing the box.
 */
package bratenia.ccma.argpanes;

import static bratenia.ccma.a.b.compoundset.CompoundSetComboBox.UNKNOWN_SET;
import static java.lang.Double.MAX_VALUE;
import static javafx.scene.layout.Priority.ALWAYS;

import bratenia.ccma.a.b.compoundset.CompoundSetComboBox;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.core.model.compoundsets.filter.Condition2;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator.FilterValueType;

import java.util.UUID;

import javafx.scene.layout.HBox;

class CompoundSetArgPane extends ValueEditor {

  private final CompoundSetComboBox compoundSetBox = new CompoundSetComboBox();

  CompoundSetArgPane(final SmartCsDialog dialog) {
    // Keeps the rule set being edited out of the choices.
    compoundSetBox.getExcludedItems().add(dialog.getRuleSetId());
    compoundSetBox.setMaxWidth(MAX_VALUE);
    HBox.setHgrow(compoundSetBox, ALWAYS);
    
    getChildren().add(compoundSetBox);
    
    compoundSetBox.setOnAction(event -> notifyChanged());
  }

  @Override
  void dispose() {
    compoundSetBox.setOnAction(null);
    compoundSetBox.dispose();
    super.dispose();
  }

  @Override
  Condition2 getCondition() {
    final CompoundSet cs = (CompoundSet) compoundSetBox.getValue();
    // No selection gives no condition, and getErrorText never reports an error, so an empty choice
    // is not flagged here.
    if (cs == null) {
      return null;
    }

    return new Condition2(cs.getUuid(), FilterValueType.COMPOUND_SET);
  }

  @Override
  String getErrorText() {
    return null;
  }

  @Override
  void setValue(Object value) {
    if (value instanceof UUID) {
      final UUID csUuid = (UUID)value;
      
      // Linear search by UUID that skips null items; when nothing matches, the UNKNOWN_SET
      // placeholder is shown instead of clearing, so a stale reference stays visible.
      int index = -1;
      for(int i=0; i<compoundSetBox.getItems().size(); i++) {
        final CompoundSet cs = (CompoundSet) compoundSetBox.getItems().get(i);
        if (cs != null && cs.getUuid().equals(csUuid)) {
          index = i;
          break;
        }
      }

      if (index >= 0) {
        compoundSetBox.getSelectionModel().select(index);
      }
      else { // show that the UUID isn't in database
        compoundSetBox.setValue(UNKNOWN_SET);
      }
    }    
    else { // show no selection
      // Any value that is not a UUID, null included, clears the selection.
      compoundSetBox.setValue(null);
    }
  }
  
}
