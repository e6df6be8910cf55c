/*
 * Holds a typed value behind an editable text field, turning text to values and back with a
 * ValueConverter made once by initializeField. The stored value is kept raw in ValueProperty,
 * while getValue reads the current text, so an uncommitted valid edit already shows as the value
 * and invalid text reads as null. Enter or loss of focus commits valid text through setValue,
 * which stores it, reformats the text from the stored value and fires an ActionEvent on change.
 * Escape, invalid text or focus moving to a hovered node listed by id reverts the text. Subclasses
 * must call initializeField before the field is used.
 */
package bratenia.ccma.ui.field;

import bratenia.ccma.app.ui.widgets.field.status.FieldStatus;
import bratenia.utils.ObjectUtils;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

import java.util.Iterator;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public abstract class ValueField extends IconTextField {
   private final ValueField.ValueProperty valueProperty = new ValueField.ValueProperty();
   /**
    * Refuses to be switched off while the stored value is null, so a stored null is never left
    * with null disallowed.
    */
   private final BooleanProperty nullAllowed = new SimpleBooleanProperty(false) {
      protected void invalidated() {
         Preconditions.checkState(this.get() || ValueField.this.valueProperty.getRawValue() != null, "cannot set null not allowed when value is null!");
         super.invalidated();
      }
   };
   private ValueConverter converter;
   /**
    * Node ids looked up from the new focus owner when focus is lost; a hovered match makes the
    * edit revert instead of commit.
    */
   private final ObservableList hoverNodeIds = FXCollections.observableArrayList();

   protected ValueField() {
   }

   /**
    * Called once by initializeField; a null result makes that call throw.
    */
   protected ValueConverter createConverter() {
      return this.buildConverter();
   }

   /** The name some fields give {@link #createConverter()}; a field defines one of the two. */
   protected ValueConverter buildConverter() {
      throw new IllegalStateException(getClass().getName() + " defines no converter");
   }

   protected abstract Object getNullValue();

   protected ValueConverter getActiveConverter() {
      return this.converter;
   }

   protected final ValueConverter getConverter() {
      return this.converter;
   }

   /**
    * Call once, from the subclass constructor. The owner is set before the first setValue because
    * converters may ask it for the null-allowed flag while parsing; a null start value is replaced
    * by getNullValue unless null is allowed, so a StringField with no start value and null not
    * allowed stores ???.
    */
   protected final void initializeField(Object initialValue) {
      Preconditions.checkState(this.converter == null);
      this.converter = this.createConverter();
      if (this.converter == null) {
         throw new IllegalStateException();
      } else {
         this.converter.setOwner(this);
         this.setValue(initialValue == null && !this.nullAllowedProperty().get() ? this.getNullValue() : initialValue);
         this.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
               // lookup searches the focus owner and its descendants for each id; the first
               // hovered match reverts the edit and skips the commit.
               if (this.getScene() != null) {
                  Node focusedNode = this.getScene().getFocusOwner();
                  if (focusedNode != null) {
                     Iterator iterator = this.hoverNodeIds.iterator();

                     while(iterator.hasNext()) {
                        String hoverId = (String)iterator.next();
                        Node hoverNode = focusedNode.lookup("#" + hoverId);
                        if (hoverNode != null && hoverNode.isHover()) {
                           this.revert();
                           return;
                        }
                     }
                  }
               }

               this.commitOrRevert();
            }
         });
         // A filter sees keys before the text control handles them. Enter commits and Escape
         // reverts; both are consumed and focus moves to the scene root, whose focus change then
         // runs commitOrRevert on text that is already settled.
         this.addEventFilter(KeyEvent.KEY_PRESSED, (e) -> {
            boolean consumed = false;
            if (e.getCode() == KeyCode.ENTER) {
               this.commit();
               consumed = true;
            } else if (e.getCode() == KeyCode.ESCAPE) {
               this.revert();
               consumed = true;
            }

            if (consumed) {
               e.consume();
               Scene scene = this.getScene();
               if (scene != null) {
                  Parent parent = scene.getRoot();
                  if (parent != null) {
                     parent.requestFocus();
                  }
               }

            }
         });
      }
   }

   /**
    * Runs on the FX thread and acts only when the focus owner is itself a ValueField, either
    * reverting it or committing valid text.
    */
   public static void commitFocusedField(final Scene scene, final boolean revertToLastValid) {
      Preconditions.checkNotNull(scene);
      FxThreads.runOnFxThread(new Runnable() {
         public void run() {
            Node focusedNode = scene.getFocusOwner();
            if (focusedNode instanceof ValueField) {
               ValueField f = (ValueField)focusedNode;
               if (revertToLastValid) {
                  f.revert();
               } else {
                  f.commitOrRevert();
               }
            }

         }
      });
   }

   /**
    * Reflects the current text, not only the stored value; see ValueProperty.get.
    */
   public Object getValue() {
      return this.valueProperty.get();
   }

   public void setValue(Object newValue) {
      this.valueProperty.setValue(newValue);
   }

   public final BooleanProperty nullAllowedProperty() {
      return this.nullAllowed;
   }

   /**
    * Parses the current text on each call; nothing is cached.
    */
   public final FieldStatus getValidation() {
      ValueConverter.ConversionResult result = this.converter.parseText(this.getText());
      return result.validation;
   }

   public abstract String getDisplayText(boolean shortText);

   public final ObservableList getHoverNodeIds() {
      return this.hoverNodeIds;
   }

   public final boolean isValid() {
      return this.getValidation().isValid();
   }

   /** The licence pane's name for {@link #isValid()}; that pane is left as it is. */
   public final boolean isValid2() {
      return this.isValid();
   }

   public final boolean isValueValid() {
      return this.isValid();
   }

   public final boolean isInputValid() {
      return this.isValid();
   }

   public final BooleanProperty emptyAllowedProperty() {
      return this.nullAllowedProperty();
   }

   public final void commitText() {
      this.commitOrRevert();
   }

   /** The ids of the nodes linked to this field (see {@link #getHoverNodeIds()}). */
   public final ObservableList getLinkedIds() {
      return this.hoverNodeIds;
   }

   public final ObservableList getStyleIds() {
      return this.hoverNodeIds;
   }

   public final ObservableList<String> getFieldStyleClass() {
      return this.getStyleClass();
   }

   /** The status text of the current input (see {@link #getDisplayText(boolean)}). */
   public final String getStatusText(boolean shortText) {
      return this.getDisplayText(shortText);
   }

   public final String getErrorMessage(boolean shortText) {
      return this.getDisplayText(shortText);
   }

   public final String getValidationMessage(boolean shortText) {
      return this.getDisplayText(shortText);
   }

   public final void commitOrRevert() {
      if (this.getValidation().isValid()) {
         this.commit();
      } else {
         this.revert();
      }

   }

   /**
    * Invalid text is left as it is here. Text that matches the stored value after round-tripping
    * is only reformatted by revert, so no event fires; any other valid text is stored through
    * setValue.
    */
   public final void commit() {
      if (this.getValidation().isValid()) {
         if (this.isUnchanged()) {
            this.revert();
         } else {
            this.setValue(this.getTextValue());
         }
      }

   }

   /**
    * Rewrites the text from the stored value, dropping any edit.
    */
   protected void revert() {
      this.setText(this.converter.formatValue(this.getStoredValue()));
      this.end();
   }

   private boolean isUnchanged() {
      // Compares the normalized text value with the stored value passed once through format and
      // parse; a null stored value compares as null.
      Object parsedValue = this.getStoredValue() == null ? null : this.converter.parseText(this.converter.formatValue(this.getStoredValue())).value;
      return ObjectUtils.equal(this.getTextValue(), parsedValue);
   }

   private Object getTextValue() {
      // Parses, then formats and parses again, so texts that differ only in how a value is written
      // yield the same object for comparison.
      Object value = this.converter.parseText(this.getText()).value;
      if (value == null) {
         return null;
      } else {
         String formattedValue = this.converter.formatValue(value);
         return this.converter.parseText(formattedValue).value;
      }
   }

   private Object getStoredValue() {
      return this.valueProperty.getRawValue();
   }

   private class ValueProperty extends SimpleObjectProperty {
      private ValueProperty() {
         super(ValueField.this, "value");
      }

      /**
       * Stores only a different value, but always reverts the text so it shows the stored value in
       * formatted form. The event compares the old raw value with the value read after that
       * revert, so writing an equal value fires nothing.
       */
      public void set(Object newValue) {
         Object oldValue = this.getRawValue();
         if (!ObjectUtils.equal(newValue, this.getRawValue())) {
            super.set(newValue);
         }

         ValueField.this.revert();
         if (!ObjectUtils.equal(oldValue, this.get())) {
            ValueField.this.fireEvent(new ActionEvent(ValueField.this, ValueField.this));
         }

      }

      private Object getRawValue() {
         return super.get();
      }

      /**
       * Invalid text reads as null; text that matches the stored value returns the stored object
       * itself, and any other valid text returns its parsed value.
       */
      public Object get() {
         if (!ValueField.this.isValid()) {
            return null;
         } else {
            return ValueField.this.isUnchanged() ? super.get() : ValueField.this.getTextValue();
         }
      }

      /**
       * Runs on each stored change: the converter must exist, null needs null allowed, and the new
       * value must format to text the converter accepts as valid.
       */
      protected void invalidated() {
         Preconditions.checkState(ValueField.this.converter != null, "field is not initialized. must call initializeField()!");
         Preconditions.checkState(ValueField.this.nullAllowed.get() || this.getRawValue() != null, "cannot set null value when null is not allowed");
         ValueConverter.ConversionResult result = ValueField.this.converter.parseText(ValueField.this.converter.formatValue(this.getRawValue()));
         Preconditions.checkState(result.validation.isValid(), "cannot set an invalid value!");
         super.invalidated();
      }
   }
}
