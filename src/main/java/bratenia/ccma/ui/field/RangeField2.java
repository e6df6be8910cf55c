/*
 * Edits a range as a Bounds2 through two inner ValueFields that a subclass supplies via setFields,
 * which wires bindings and listeners and lays the fields out in one row around the connector
 * label. The stored range lives in FieldValueProperty: setting it hands the value to the
 * subclass's applyValue, while reading it reparses the inner fields' text through getParsedValue.
 * Inner-field actions commit the parsed pair back into that property. FocusState tracks whether
 * either inner field has focus, so the pair can be settled once focus leaves both. The updating
 * flag is shared between the property and the action handler.
 */
package bratenia.ccma.ui.field;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.app.ui.widgets.field.status.FieldStatus;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.range.Bounds2;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

/**
 * Composite field showing a range as two ValueFields joined by a connector label; subclasses must
 * call setFields() before the field is placed in a scene.
 */
public abstract class RangeField2 extends StackPane {
   public static final String toConnectorText = CommonMessages.rangeFieldToConnectorText$;
   public static final String andConnectorText = CommonMessages.rangeFieldAndConnectorText$;
   /**
    * Stores the default value in place of null, but reads back null when the parsed input equals
    * that default, so the default never shows through getValue.
    */
   private final FieldValueProperty valueProperty = new FieldValueProperty();
   private final RangeField2.FocusState focusState = new RangeField2.FocusState();
   /**
    * Bound into both inner fields by setFields; emptyAllowedProperty and specProperty return this
    * same property.
    */
   private final BooleanProperty nullAllowed = new SimpleBooleanProperty(false);
   private ValueField primaryField;
   private final Label connector = new Label(toConnectorText);
   private ValueField secondaryField;
   private final ReadOnlyStringWrapper text = new ReadOnlyStringWrapper();
   /**
    * Each change installs the handler as this node's ACTION handler, so it receives the
    * ActionEvents fired when the range changes; setting null removes it.
    */
   private final ObjectProperty onAction = new SimpleObjectProperty() {
      protected void invalidated() {
         RangeField2.this.setEventHandler(ActionEvent.ACTION, (EventHandler)this.get());
      }
   };
   /**
    * True only while applyValue runs, so inner-field actions fired by that call do not feed a
    * half-applied pair back in as a new value.
    */
   private boolean updating = false;

   protected RangeField2() {
      // Fails as soon as the field joins a scene without setFields() having set the inner
      // fields.
      this.sceneProperty().addListener((e) -> {
         Preconditions.checkState(this.getScene() == null || this.getPrimaryField() != null, "forgot to call initialize()!");
      });
   }

   public final void setConnectorText(String s) {
      Preconditions.checkArgument(!StringUtils2.isBlank(s));
      this.connector.setText(s);
   }

   /**
    * Needs setFields to have run, since both inner fields are used directly.
    */
   public final void setColumnCount(int cols) {
      this.primaryField.setPrefColumnCount(cols);
      this.secondaryField.setPrefColumnCount(cols);
   }

   public final BooleanProperty nullAllowedProperty() {
      return this.nullAllowed;
   }

   public final ReadOnlyBooleanProperty childFocusedProperty() {
      return this.focusState.getReadOnlyProperty();
   }

   /**
    * Focus goes to the primary field; this node does not take focus itself.
    */
   public final void requestFocus() {
      this.primaryField.requestFocus();
   }

   public final boolean isValid() {
      return this.getValidation().isValid();
   }

   public abstract FieldStatus getValidation();

   public final void setValue(Bounds2 newValue) {
      this.valueProperty.setValue(newValue);
   }

   /**
    * Reads through FieldValueProperty.get, so it reflects what the inner fields parse to now, not
    * the object last stored.
    */
   public final Bounds2 getValue() {
      return (Bounds2)this.valueProperty.getValue();
   }

   public final ReadOnlyStringProperty textProperty() {
      return this.text.getReadOnlyProperty();
   }

   public final void setOnAction(EventHandler handler) {
      this.onAction.set(handler);
   }

   public ObservableList getChildren() {
      return super.getChildren();
   }

   protected abstract Bounds2 getInitialValue();

   protected abstract Bounds2 getDefaultValue();

   protected abstract boolean isCommitOnFocusLost();

   protected abstract Bounds2 getParsedValue();

   protected abstract void applyValue(Bounds2 value, boolean editing);

   /**
    * Call once, from the subclass, before the field enters a scene. The null-allowed bindings come
    * first because setting the initial value checks that flag, and the initial value is applied
    * before installListeners, so the inner-field actions it causes reach no handler yet.
    */
   protected final void setFields(ValueField primaryField, ValueField secondaryField) {
      Preconditions.checkNotNull(primaryField);
      Preconditions.checkNotNull(secondaryField);
      this.primaryField = primaryField;
      this.secondaryField = secondaryField;
      this.primaryField.nullAllowedProperty().bind(this.nullAllowed);
      this.secondaryField.nullAllowedProperty().bind(this.nullAllowed);
      // Hover ids are kept on the primary field and mirrored into the secondary one, so both inner
      // fields revert instead of committing when focus moves to a hovered node listed there.
      Bindings.bindContent(this.secondaryField.getHoverNodeIds(), this.primaryField.getHoverNodeIds());
      this.focusState.set(primaryField.isFocused() || secondaryField.isFocused());
      this.setValue(this.getInitialValue());
      this.installListeners();
      // Double.NEGATIVE_INFINITY is the Region USE_PREF_SIZE value, so the connector never shrinks
      // below its text while the two fields take the spare width.
      this.connector.setMinWidth(Double.NEGATIVE_INFINITY);
      HBox row = new HBox(UiScale.scale(0.5D), new Node[]{this.primaryField, this.connector, this.secondaryField});
      HBox.setHgrow(this.primaryField, Priority.ALWAYS);
      HBox.setHgrow(this.secondaryField, Priority.ALWAYS);
      row.setAlignment(Pos.BASELINE_CENTER);
      this.getChildren().add(row);
   }

   /**
    * Returns the primary field's list; the secondary field's list is bound to it, so edits here
    * reach both.
    */
   public final ObservableList getHoverNodeIds() {
      return this.primaryField.getHoverNodeIds();
   }

   protected final ValueField getPrimaryField() {
      return this.primaryField;
   }

   protected final ValueField getSecondaryField() {
      return this.secondaryField;
   }

   /** The status text of the current input; short for a narrow status line. */
   public abstract String getStatusText(boolean shortText);

   /**
    * Like the three methods after it, this only forwards to getStatusText.
    */
   public final String getDisplayText(boolean shortText) {
      return this.getStatusText(shortText);
   }

   public final String getErrorMessage(boolean shortText) {
      return this.getStatusText(shortText);
   }

   public final String getErrorText(boolean shortText) {
      return this.getStatusText(shortText);
   }

   public final String getValidationMessage(boolean shortText) {
      return this.getStatusText(shortText);
   }

   public final FieldStatus getStatus() {
      return this.getValidation();
   }

   public final boolean hasValue() {
      return this.getValue() != null;
   }

   public final boolean isValueSet() {
      return this.hasValue();
   }

   /** The value as a numeric range, or null. */
   public final Range getRange() {
      Bounds2 value = this.getValue();
      return value == null ? null : value.toRange();
   }

   public final void setRange(Range range) {
      // The Range is handed to setValue as a Bounds2, so null and the default are handled there as
      // for any other value.
      this.setValue(range);
   }

   public final void setBounds(Bounds2 bounds) {
      this.setValue(bounds);
   }

   public final ObjectProperty rangeProperty() {
      // Exposes the property itself: its set goes through applyNewValue and its get reparses the
      // inner fields.
      return this.valueProperty;
   }

   public final ReadOnlyStringProperty inputTextProperty() {
      return this.textProperty();
   }

   public final ReadOnlyStringProperty rangeTextProperty() {
      return this.textProperty();
   }

   public final ReadOnlyStringProperty valueTextProperty() {
      return this.textProperty();
   }

   public final BooleanProperty emptyAllowedProperty() {
      return this.nullAllowed;
   }

   /** The name the filter dialog uses for {@link #nullAllowedProperty()}. */
   public final BooleanProperty specProperty() {
      return this.nullAllowed;
   }

   public final void setActionHandler(EventHandler handler) {
      this.setOnAction(handler);
   }

   public final void setOnChange(EventHandler handler) {
      this.setOnAction(handler);
   }

   public final void setOnCommit(EventHandler handler) {
      this.setOnAction(handler);
   }

   public final ObservableList<String> styleClasses() {
      return this.getStyleClass();
   }

   /**
    * Checks each inner field's own text, unlike isValid, which asks the subclass's getValidation.
    */
   public final boolean areFieldsValid() {
      return this.primaryField.isValid() && this.secondaryField.isValid();
   }

   public final boolean isRangeValid() {
      return this.areFieldsValid();
   }

   // true when null is allowed and exactly one of the two fields holds a value
   protected final boolean isMismatched() {
      Object a = this.getPrimaryField().getValue();
      Object b = this.getSecondaryField().getValue();
      // Example: with null allowed, primary 5 and secondary empty give bothOrNeither false, so the
      // method returns true; with null not allowed the same pair returns false.
      boolean bothOrNeither = a != null && b != null || a == null && b == null;
      return this.nullAllowed.get() && !bothOrNeither;
   }

   private void installListeners() {
      // Rebuilds the combined text from both inner texts, so "3" and "7" give "3 - 7".
      ChangeListener updateField = (observable, oldValue, newValue) -> {
         this.text.set(this.getPrimaryField().getText() + " - " + this.getSecondaryField().getText());
      };
      this.getPrimaryField().textProperty().addListener(updateField);
      this.getSecondaryField().textProperty().addListener(updateField);
      // Runs on an inner field's action. A valid pair, or a half-filled one when null is allowed,
      // is read back and stored; otherwise, or while applyValue is running, the stored range is
      // written back into the fields, discarding the edit.
      ActionHandler actionHandler = (e) -> {
         if (!this.updating && (this.isValid() || this.isMismatched())) {
            this.setValue(this.getParsedValue());
         } else {
            this.valueProperty.reapply();
         }

      };
      this.getPrimaryField().setOnAction(actionHandler);
      this.getSecondaryField().setOnAction(actionHandler);
      // An invalidation listener is enough here because updateFocus reads both fields itself.
      InvalidationListener focusListener = (observableValue) -> {
         this.focusState.updateFocus();
      };
      this.primaryField.focusedProperty().addListener(focusListener);
      this.secondaryField.focusedProperty().addListener(focusListener);
   }

   private class FieldValueProperty extends SimpleObjectProperty {
      /**
       * Null is replaced by the default before comparing, so setting null while the default is
       * stored only reapplies it. A changed value is stored, pushed into the fields with editing
       * true only when one of them has focus and the subclass commits on focus loss, then checked
       * and announced by an ActionEvent unless the pair is mismatched.
       */
      public void applyNewValue(Bounds2 update) {
         Bounds2 newValue = update == null ? RangeField2.this.getDefaultValue() : update;
         if (!ObjectUtils.equal(newValue, super.get())) {
            super.set(newValue);
            RangeField2.this.updating = true;
            RangeField2.this.applyValue(newValue, RangeField2.this.focusState.get() && RangeField2.this.isCommitOnFocusLost());
            RangeField2.this.updating = false;
            // A half-filled pair passes when null is allowed; any other result that fails
            // validation after applyValue throws.
            Preconditions.checkState(RangeField2.this.isValid() || RangeField2.this.isMismatched(), "cannot set an invalid value!");
            if (!RangeField2.this.isMismatched()) {
               RangeField2.this.fireEvent(new ActionEvent(RangeField2.this, RangeField2.this));
            }
         } else {
            // An equal value still rewrites the fields, which drops any uncommitted text in them.
            this.reapply();
         }

      }

      private void reapply() {
         RangeField2.this.applyValue((Bounds2)super.get(), RangeField2.this.focusState.get() && RangeField2.this.isCommitOnFocusLost());
      }

      /**
       * Reads from the fields, not from the stored object: invalid input gives null, and a parse
       * equal to the default also gives null, matching how applyNewValue maps null to the default.
       */
      public Bounds2 computeValue() {
         if (RangeField2.this.isValid()) {
            Bounds2 parsed = RangeField2.this.getParsedValue();
            return parsed.equals(RangeField2.this.getDefaultValue()) ? null : parsed;
         } else {
            return null;
         }
      }

      /**
       * super.getValue() goes through the overridden get, so this checks the value read back from
       * the fields.
       */
      protected void invalidated() {
         Preconditions.checkState(RangeField2.this.nullAllowed.get() || super.getValue() != null, "cannot set null value when null is not allowed");
         super.invalidated();
      }

      /**
       * Every write through set or setValue is routed through applyNewValue.
       */
      public void set(Object t) {
         this.applyNewValue((Bounds2)t);
      }

      public Object get() {
         return this.computeValue();
      }
   }

   /**
    * Read-only focus flag for the pair, true while either inner field is focused.
    */
   private class FocusState extends ReadOnlyBooleanWrapper {
      private void updateFocus() {
         boolean old = this.get();
         boolean current = RangeField2.this.primaryField.isFocused() || RangeField2.this.secondaryField.isFocused();
         if (old != current) {
            this.set(current);
            if (!current) {
               // Deferred, and checked again when it runs: if focus has reached either inner field
               // by then, as when it moves from one field to the other, nothing is done.
               FxThreads.runLater(() -> {
                  if (RangeField2.this.primaryField.isFocused() || RangeField2.this.secondaryField.isFocused()) {
                     return;
                  }
                  // A half-filled pair is cleared in both fields; otherwise the parsed pair is
                  // applied with editing false, without changing the stored range.
                  if (RangeField2.this.isMismatched()) {
                     RangeField2.this.getPrimaryField().setValue(null);
                     RangeField2.this.getSecondaryField().setValue(null);
                  } else {
                     RangeField2.this.applyValue(RangeField2.this.getParsedValue(), false);
                  }

               });
            }
         }

      }
   }
}
