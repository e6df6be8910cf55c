/*
 * Edits plain strings, keeping text as entered once blank input has been dealt with: blank text
 * becomes null when null is allowed, is invalid unless blanks are allowed, and is otherwise kept.
 * The converter is stored before initializeField runs, since that call asks createConverter for
 * it.
 */
package bratenia.ccma.ui.field;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.app.ui.widgets.field.status.ValidationKind;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

public class StringField extends ValueField {
   private final ValueConverter converter;

   public StringField() {
      this(null);
   }

   public StringField(String initialValue) {
      this(initialValue, false);
   }

   /**
    * Blank text is rejected unless allowBlank is true; the one-argument and no-argument forms pass
    * false.
    */
   public StringField(String initialValue, boolean allowBlank) {
      this(new StringField.StringConverter2(allowBlank), initialValue);
   }

   public StringField(ValueConverter converter, String initialValue) {
      this.converter = converter;
      this.initializeField(initialValue);
   }

   @Override
   public String getValue() {
      return (String) super.getValue();
   }

   protected final ValueConverter createConverter() {
      return this.converter;
   }

   /**
    * Used as the stored value for null when null is not allowed; with null allowed it is empty
    * text.
    */
   protected String getDefaultText() {
      return this.nullAllowedProperty().get() ? "" : "???";
   }

   public String getDisplayText(boolean shortText) {
      return this.isValid() ? "" : CommonMessages.stringFieldIsNullStatusText$;
   }

   protected Object getNullValue() {
      return this.getDefaultText();
   }

   public static class StringConverter2 extends ValueConverter {
      private final boolean allowBlank;

      public StringConverter2(boolean allowBlank) {
         this.allowBlank = allowBlank;
      }

      public String nullToEmpty(String input) {
         return input == null ? "" : input;
      }

      /**
       * The null-allowed check comes first, so blank text with null allowed gives NULL whatever
       * allowBlank says. Example: with null not allowed and allowBlank false, blank text gives
       * INVALID; with allowBlank true the same text is kept as VALID.
       */
      public ConversionResult parseText(String text) {
         Preconditions.checkNotNull(text);
         if (StringUtils2.isBlank(text) && this.getOwner().nullAllowedProperty().get()) {
            return new ConversionResult(null, ValidationKind.NULL);
         } else if (!this.allowBlank && StringUtils2.isBlank(text)) {
            return new ConversionResult(null, ValidationKind.INVALID);
         } else {
            return new ConversionResult(text, ValidationKind.VALID);
         }
      }

      /**
       * A null value is shown as empty text.
       */
      public String formatValue(Object object) {
         return this.nullToEmpty((String)object);
      }
   }
}
