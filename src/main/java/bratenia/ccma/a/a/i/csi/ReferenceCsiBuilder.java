/*
 * Collects the fields of one reference CSI from setter calls, and on next() validates them, adds
 * the created CSI to a set and clears the fields for the next one. Each CSI needs its setters
 * called first and then exactly one next(). getCsis hands the gathered set to
 * ReferenceCsiSerializer after a parse with the CsiXml rules.
 */
package bratenia.ccma.a.a.i.csi;

import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.utils.expr.Expression;
import bratenia.utils.log.Log;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Instances are responsible for parsing reference CSI data
 */
public final class ReferenceCsiBuilder {
	
	
	// ---------------------------------------> PRIVATE
	
	private static final String UNSET_NAME = null;
	private static final Concentration UNSET_CONCENTRATION = null;
	private static final Expression UNSET_LOCATION = null;
	private static final Expression UNSET_HEIGHT = null;
	private static final Expression UNSET_WIDTH = null;
	
	private String name = UNSET_NAME;
	private Concentration concentration = UNSET_CONCENTRATION;
	private Expression locationPPM = UNSET_LOCATION;
	private Expression heightSi = UNSET_HEIGHT;
	private Expression widthSw = UNSET_WIDTH;
	private boolean imaginary = false;
	
	/**
	 * A HashSet, so the read CSIs do not keep their document order.
	 */
	private Set csis = Sets.newHashSet();

	
	// ---------------------------------------> PUBLIC
	
	public final void setName (final String name) {
		this.name = name;
	}
	
	public final void setConcMM (final String concentration) {
		try {
			// Catching Throwable covers both non-numeric text and a null string; "abc", "-2" and
			// "Infinity" all leave the concentration unset, which validate then reports.
			this.concentration = Concentration.of(Double.parseDouble(concentration));
			
			// validate value
			if (this.concentration.isNegative() || this.concentration.isInfinite()) {
				this.concentration = UNSET_CONCENTRATION;
			}
			
		} catch (Throwable eNotNumeric) {
			this.concentration = UNSET_CONCENTRATION;
		}
	}
	
	public final void setLocationPPM (final String locationPPM) {
		// A null parse result leaves the location unset, and validate catches that when next()
		// runs.
		this.locationPPM = Expression.parse(locationPPM);
		if (this.locationPPM == null) {
			this.locationPPM = UNSET_LOCATION;
		}
	}
	
	public final void setHeightSi (final String heightSi) {
		this.heightSi = Expression.parse(heightSi);
		if (this.heightSi == null) {
			this.heightSi = UNSET_HEIGHT;
		}
	}
	
	public final void setWidthSw (final String widthSw) {
		this.widthSw = Expression.parse(widthSw);
		if (this.widthSw == null) {
			this.widthSw = UNSET_WIDTH;
		}
	}
	
	public final void setImaginary () {
		this.imaginary = true;
	}
	
	/**
	 * After a successful add, every field returns to its unset value, and imaginary goes back to
	 * false because setImaginary can only set it to true. On failure it throws and clears nothing.
	 */
	public final void next () {
		if (validate()) {
			csis.add(CsiReferenceTypes.create(name, concentration, locationPPM, heightSi, widthSw, imaginary));
			
			// Erase cached values
			name = UNSET_NAME;
			concentration = UNSET_CONCENTRATION;
			locationPPM = UNSET_LOCATION;
			heightSi = UNSET_HEIGHT;
			widthSw = UNSET_WIDTH;
			imaginary = false;
		} else {
			throw new RuntimeException("Read invalid csi data");
		}
	}
	
	/**
	 * Every field is checked and logged before returning, so one bad CSI logs each of its missing
	 * values; imaginary is not checked.
	 */
	private boolean validate () {
		boolean isValid = true;

		if (name == UNSET_NAME) {
			Log.log(" * missing refcsi name");
			isValid = false;
		}
		
		if (concentration == UNSET_CONCENTRATION) {
			Log.log(" * bad refcsi defining conc");
			isValid = false;
		}
		
		if (locationPPM == UNSET_LOCATION) {
			Log.log(" * bad refcsi peak location");
			isValid = false;
		}
		
		if (heightSi == UNSET_HEIGHT) {
			Log.log(" * bad refcsi peak height");
			isValid = false;
		}
		
		if (widthSw == UNSET_WIDTH) {
			Log.log(" * bad refcsi peak width");
			isValid = false;
		}
		
		return isValid;
	}
	
	
	// ---------------------------------------> PACKAGE
	
	Set getCsis () {
		// The live set is returned, not a copy.
		return csis;
	}
}
