/*
 * Pairs two DateFields as the start and end of a millisecond range. Validation combines both
 * fields' statuses. The parsed range and applyValue translate between the fields and a LongRange,
 * with the ends of LongRange.EMPTY standing for an empty side.
 */
package bratenia.ccma.ui.field;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.app.ui.widgets.field.status.FieldStatus;
import bratenia.ccma.app.ui.controls.field.status.ParseStatus;
import bratenia.ccma.app.ui.controls.field.status.RangeStatus;
import bratenia.utils.range.Bounds;
import bratenia.utils.range.Bounds2;
import bratenia.utils.range.LongRange;

import com.google.common.base.Preconditions;

public class DateRangeField extends RangeField2 {

	public DateRangeField() {
		setFields(new DateField(), new DateField());
	}

	@Override
	public final FieldStatus getValidation() {
		RangeStatus result = RangeStatus.VALID;
		DateField df1 = (DateField) getPrimaryField();
		DateField df2 = (DateField) getSecondaryField();
		FieldStatus s1 = df1.getValidation();
		FieldStatus s2 = df2.getValidation();
		// Checked in order: an invalid side makes the range INVALID, two NULL sides make it NULL,
		// and only then is isMismatched consulted for HALF_FILLED.
		if (!(s1.isValid() && s2.isValid())) {
			result = RangeStatus.INVALID;
		}
		else if (s1 == ParseStatus.NULL && s2 == ParseStatus.NULL) {
			result = RangeStatus.NULL;
		}
		else if (isMismatched()) {
			result = RangeStatus.HALF_FILLED;
		}
		return result;
	}

	public String getStatusText(boolean shortText)
	{
		String result = null;
		FieldStatus status = getValidation();
		if (status instanceof RangeStatus) {
			switch ((RangeStatus) status) {
			case INVALID:
				result = CommonMessages.dateFieldInvalidStatusText$;
				break;

			case HALF_FILLED:
				result = CommonMessages.drangeFieldHalfFilledStatusText$;
				break;

			case VALID:
			case NULL:
				result = "";
				break;
			}
		}
		assert(result != null);
		return result;
	}

	// When nulls are allowed, an empty field takes the matching end of the empty range
	protected LongRange getParsedRange() {
		Preconditions.checkState(isRangeValid() || isMismatched());
		Long v1 = (Long) getPrimaryField().getValue();
		Long v2 = (Long) getSecondaryField().getValue();
		if (nullAllowedProperty().get()) {
			if (v1 == null) {
				v1 = getEmptyRange().getStart();
			}
			if (v2 == null) {
				v2 = getEmptyRange().getEnd();
			}
		}
		return new LongRange(v1, v2);
	}
	
	protected LongRange getOneDayRange()
	{
		// This is 86,400,000 ms, so the initial range spans one day from the primary field's
		// current time.
		final long ONE_DAY_MSEC = 1000L * 60 * 60 * 24;		
		long v1 = ((DateField) getPrimaryField()).currentTime();	
		return new LongRange(v1, v1 + ONE_DAY_MSEC);
	}
	
	protected LongRange getEmptyRange() {
		return LongRange.EMPTY;
	}
	
	@Override
	protected boolean isCommitOnFocusLost() {
		boolean result = false;
		if (isRangeValid() && getValidation() != RangeStatus.NULL) {
			Long v1 = (Long) getPrimaryField().getValue();
			Long v2 = (Long) getSecondaryField().getValue();
			// Reached only for a valid, non-NULL range; the result is true when the start value is
			// later than the end value.
			result = v1 > v2;
		}
		return result;
	}
	
	@Override
	protected void applyValue(Bounds2 bounds, boolean reverse) { LongRange range = (LongRange) bounds;
		Long v1 = range.getStart();
		Long v2 = range.getEnd(); 
		// Inverse of getParsedRange: an end equal to the empty range's matching bound goes back to
		// being an empty field.
		if (v1.equals(getEmptyRange().getStart())) {
			v1 = null;
		}
		if (v2.equals(getEmptyRange().getEnd())) {
			v2 = null;
		}
		// With reverse set, the end value goes to the primary field and the start value to the
		// secondary.
		getPrimaryField().setValue(reverse ? v2 : v1);
		getSecondaryField().setValue(reverse ? v1 : v2);
	}

	@Override
	protected Bounds getParsedValue() {
		return getParsedRange();
	}

	@Override
	protected Bounds getDefaultValue() {
		// The default is the empty range, whose ends applyValue turns into empty fields; the
		// initial value comes from getOneDayRange instead.
		return getEmptyRange();
	}
	
	@Override
	protected Bounds getInitialValue() {
		return getOneDayRange();
	}
	
}
