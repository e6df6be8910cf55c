/*
 * A value field whose numeric limits, fraction digits and NumberFormat come from an
 * ExpressionValue spec held in an observable property. Each time the spec is set, the property's
 * invalidation hook resets a value the active converter rejects to the field's null value, then
 * sizes the preferred column count from the spec's bounds and fraction digits. The nested
 * SpecConverter reads the spec and its format from its owning field on each access and refetches
 * the format only when the owner's spec object differs by identity, so a spec replacement reaches
 * every converter without further calls.
 */
package bratenia.ccma.ui.field;

import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.app.ui.widgets.properties.ValidatedObjectProperty;

import com.google.common.base.Preconditions;

import java.text.NumberFormat;

import javafx.beans.property.ObjectProperty;

public abstract class AbstractSpecField extends ValueField {

    private final ObjectProperty<ExpressionValue> spec = new ValidatedObjectProperty<ExpressionValue>() {
        @Override
        protected void invalidated() {
            // Validity can only be judged once a converter is active; without one, only the column
            // count is updated.
            if (AbstractSpecField.this.getActiveConverter() != null && !AbstractSpecField.this.isValueValid()) {
                
                // If the value is invalid, reset it to the null value
                AbstractSpecField.this.setValue(AbstractSpecField.this.getNullValue());
            }
            
            AbstractSpecField.this.updateColumnCount();
        }
    };
    
    protected AbstractSpecField(ExpressionValue spec) {
        // A null spec is rejected before the property is set, because the column count and
        // SpecConverter both read the spec without null checks.
        Preconditions.checkNotNull(spec);
        
        this.spec.set(spec);
    }
    
    protected AbstractSpecField(ExpressionValue spec, Object initialValue) {
        this(spec);
        // The spec is already set, so the converter that parses or formats the initial value sees
        // its format and bounds.
        initializeField(initialValue);
    }

    public final ObjectProperty<ExpressionValue> specProperty() {
        return spec;
    }
    
    private void updateColumnCount() {
        ExpressionValue currentSpec = spec.get();
        if (currentSpec != null) {
            // The count covers a minus sign, the whole digits of the wider bound and the maximum
            // fraction digits, e.g. min -250, max 100 and 2 fraction digits give 1 + 3 + 2 = 6
            // columns.
            int columns = 1 // for the negative
                        + countDigits(currentSpec) // for wholes
                        + currentSpec.getMaxDigits(); // for fractional
            setPrefColumnCount(columns);
        }
    }
    
    private int countDigits(ExpressionValue spec) {
        // Bounds are truncated by intValue before taking magnitudes, so a bound of 0.5 counts as
        // 0; the zero-zero branch keeps log10 away from 0, which would give negative infinity.
        int min = Math.abs(spec.getMin().intValue());
        int max = Math.abs(spec.getMax().intValue());
        int digits;
        if (min == 0 && max == 0) {
            digits = 1;
        } else if (min > max) {
            // floor(log10(n)) + 1 is the digit count of n, e.g. 999 gives floor(2.9996) + 1 = 3
            // and 1000 gives 4.
            digits = (int) Math.floor(Math.log10(min)) + 1;
        } else {
            digits = (int) Math.floor(Math.log10(max)) + 1;
        }
        return digits;
    }
    
    public static abstract class SpecConverter extends ValueConverter {

        private ExpressionValue spec;
        private NumberFormat format;
        
        protected SpecConverter() {
        }
        
        protected final ExpressionValue getSpec() {
            refreshFormat();
            return spec;
        }
        
        protected final NumberFormat getFormat() {
            refreshFormat();
            return format;
        }
        
        private void refreshFormat() {
            // The owner must be an AbstractSpecField; comparing by identity means a replaced spec
            // that compares equal still refreshes the cached format.
            ExpressionValue ownerSpec = ((AbstractSpecField)getOwner()).spec.get();
            if (spec != ownerSpec) {
                spec = ownerSpec;
                format = ownerSpec.getFormat();
            }
        }
        
    }
}
