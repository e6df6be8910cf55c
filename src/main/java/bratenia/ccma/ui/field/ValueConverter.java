/*
 * Parsing yields a ConversionResult holding the value, which may be null, and a status, which may
 * not be null.
 */
package bratenia.ccma.ui.field;

import bratenia.ccma.app.ui.widgets.field.status.FieldStatus;

import com.google.common.base.Preconditions;

/**
 * Turns text to values and back for exactly one owning ValueField, set once by initializeField().
 */
public abstract class ValueConverter {
   private ValueField owner;

   public abstract ValueConverter.ConversionResult parseText(String text);

   public abstract String formatValue(Object value);

   protected final ValueField getOwner() {
      return this.owner;
   }

   /**
    * Package-private and one-time: a second call, or a null owner, throws.
    */
   void setOwner(ValueField owner) {
      Preconditions.checkNotNull(owner);
      Preconditions.checkState(this.owner == null, "cannot reinstall");
      this.owner = owner;
   }

   public static final class ConversionResult {
      public final Object value;
      public final FieldStatus validation;

      public ConversionResult(Object value, FieldStatus validation) {
         super();
         Preconditions.checkNotNull(validation);
         this.value = value;
         this.validation = validation;
      }
   }
}
