package bratenia.ccma.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** Manages all the spins and couplings, etc. that combine to give a spectrum */
final class SpinSystem {

	// ------------------------------------------------------------------------
	// Private Data
	// ------------------------------------------------------------------------

	/** Scale factor */
	private double scale;

	/** Spin definitions in the system */
	private final List<SpinDef> spinDefs;

	/** J coupling constants */
	private final Set<Coupling> couplings;

	// ------------------------------------------------------------------------
	// Public Methods
	// ------------------------------------------------------------------------

	/** Constructs a new, empty spin system */
	SpinSystem() {
		this.scale = 1;
		this.spinDefs = Lists.newArrayList();
		this.couplings = Sets.newHashSet();
	}

	/**
	 * Copy constructor
	 */
	SpinSystem(SpinSystem that) {
		// Runs the no-arg constructor first so the lists exist and scale starts at 1 before
		// anything is copied.
		this();
		setScale(that.getScale());
		// copy the spin defs
		for (SpinDef thatSpinDef : that.spinDefs) {
			// Each spin def is duplicated, so the copy shares no SpinDef objects with the source;
			// couplings must therefore be re-pointed at the new defs.
			SpinDef thisSpinDef = new SpinDef(thatSpinDef);
			this.spinDefs.add(thisSpinDef);
		}
		// copy the couplings
		for (Coupling thatCoupling : that.couplings) {
			SpinDef thatFirst = thatCoupling.first;
			SpinDef thatSecond = thatCoupling.second;
			// Couplings hold references into the source system, so they are mapped by position:
			// the def at index k in the source becomes the def at index k in the copy.
			int firstIndex = that.spinDefs.indexOf(thatFirst);
			int secondIndex = that.spinDefs.indexOf(thatSecond);
			// Going through addCoupling re-checks the no-duplicate and no-self-coupling rules,
			// which the source already satisfied.
			addCoupling(spinDefs.get(firstIndex), spinDefs.get(secondIndex), thatCoupling.couplingHz);
		}
	}

	/** Returns the scale */
	double getScale() {
		return this.scale;
	}

	/** Sets the scale. Must be finite and non-negative. */
	void setScale(double scale) {
		// NaN, both infinities and any negative value are rejected; zero is allowed.
		if (Double.isNaN(scale) || Double.isInfinite(scale) || scale < 0) {
			throw new IllegalArgumentException();
		}
		if (this.scale != scale) {
			this.scale = scale;
		}
	}

	/** Returns the number of spin defs in this system */
	int getSpinDefCount() {
		return spinDefs.size();
	}

	/** Returns the total number of spins. */
	int getDimension() {
		int dimension = 0;
		for (SpinDef spinDef : spinDefs) {
			dimension += spinDef.getSpinCount();
		}
		return dimension;
	}

	/** Adds a spin definition */
	void addSpinDef(SpinDef spinDef, int index) {
		if (spinDef == null) {
			throw new IllegalArgumentException();
		}
		if (!(index >= 0 && index <= spinDefs.size())) {
			throw new IndexOutOfBoundsException("bad index " + index);
		}
		// A def may appear only once, since couplings and indices are looked up by identity or
		// indexOf.
		if (spinDefs.contains(spinDef)) {
			throw new IllegalArgumentException("already exists");
		}
		spinDefs.add(index, spinDef);
	}

	/**
	 * Removes a spin definition.
	 * The spin def must not participate in a coupling.
	 */
	void removeSpinDef(SpinDef spinDef) {
		if (spinDef == null) {
			throw new IllegalArgumentException();
		}
		// Checked before membership, so a def that is not in the system but still named in a
		// coupling reports couplings rather than absence.
		if (getCoupledIndices(spinDef).length != 0) {
			throw new IllegalArgumentException("still has couplings");
		}
		if (!spinDefs.contains(spinDef)) {
			throw new IllegalArgumentException("no such definition");
		}
		spinDefs.remove(spinDef);
	}

	/**
	 * Returns the spin definition at the specified index.
	 * 
	 * @param index
	 * @return SpinDefinition
	 * @throws IllegalArgumentException if the index is out of range
	 */
	SpinDef getSpinDef(int index) {
		if (!(index >= 0 && index < spinDefs.size())) {
			throw new IllegalArgumentException("bad index " + index);
		}
		SpinDef spinDef = spinDefs.get(index);
		return spinDef;
	}

	/** Adds a coupling. The couplingHz must be non-negative. */
	void addCoupling(SpinDef aSpinDef, SpinDef bSpinDef, double couplingHz) {
		if (aSpinDef == null || bSpinDef == null) {
			throw new IllegalArgumentException();
		}
		// At most one coupling exists per unordered pair; findCoupling matches the pair in either
		// order.
		Coupling existingCoupling = findCoupling(aSpinDef, bSpinDef);
		if (existingCoupling != null) {
			throw new IllegalArgumentException("coupling already" + "exists");
		}
		Coupling coupling = new Coupling(aSpinDef, bSpinDef, couplingHz);
		couplings.add(coupling);
	}

	/** Removes a coupling. */
	void removeCoupling(SpinDef aSpinDef, SpinDef bSpinDef) {
		if (aSpinDef == null || bSpinDef == null) {
			throw new IllegalArgumentException();
		}
		Coupling coupling = findCoupling(aSpinDef, bSpinDef);
		if (coupling == null) {
			throw new IllegalArgumentException("no such coupling");
		}
		couplings.remove(coupling);
	}

	/** Returns the couplingHz between defs. */
	double getCoupling(SpinDef aSpinDef, SpinDef bSpinDef) {
		Coupling coupling = findCoupling(aSpinDef, bSpinDef);
		double couplingHz = 0.0d;
		if (coupling != null) {
			couplingHz = coupling.couplingHz;
		}
		return couplingHz;
	}

	/** Sets the couplingHz between defs. */
	void setCoupling(SpinDef a, SpinDef b, double coupling) {
		Coupling existingCoupling = findCoupling(a, b);
		if (existingCoupling != null) {
			couplings.remove(existingCoupling);
		}
		Coupling newCoupling = new Coupling(a, b, coupling);
		couplings.add(newCoupling);
	}

	/**
	 * Returns the sorted indices of the spin definitions coupled
	 * to the given spin def. The returned set will not contain the given
	 * spin def. The list may be empty. The argument spin def must already
	 * be in the spin system.
	 */
	int[] getCoupledIndices(SpinDef spinDef) {
		if (spinDef == null) {
			throw new IllegalArgumentException("received null argument");
		}
		List list = Lists.newArrayList();
		for (Iterator itr = couplings.iterator(); itr.hasNext();) {
			Coupling coupling = (Coupling) itr.next();
			if (!coupling.involves(spinDef)) {
				continue;
			}
			// Whichever end is not the given def is the partner; self couplings cannot exist, so
			// the result never holds the def itself.
			SpinDef other = coupling.first;
			if (other == spinDef) {
				other = coupling.second;
			}
			list.add(other);
		}
		int[] result;
		int resultSize = list.size();
		if (resultSize > 0) {
			result = new int[resultSize];
			int i = 0;
			for (Iterator itr = list.iterator(); itr.hasNext();) {
				SpinDef definition = (SpinDef) itr.next();
				// A partner that is not in spinDefs gives -1 here, which sorts to the front.
				result[i] = spinDefs.indexOf(definition);
				++i;
			}
			Arrays.sort(result);
		} else {
			// Always returns an array, never null, so callers can test length directly.
			result = new int[0];
		}
		return result;
	}

	// ------------------------------------------------------------------------
	// Private Methods
	// ------------------------------------------------------------------------

	/** Finds the coupling between two spin definitions. */
	private Coupling findCoupling(SpinDef a, SpinDef b) {
		if (a == null || b == null) {
			throw new IllegalArgumentException();
		}
		// Linear scan over all couplings, since the set is hashed by identity and cannot be probed
		// by an unordered pair.
		for (Iterator itr = couplings.iterator(); itr.hasNext();) {
			Coupling coupling = (Coupling) itr.next();
			if (coupling.connects(a, b)) {
				return coupling;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------------
	// Overriden Object Methods
	// ------------------------------------------------------------------------

	@Override
	public String toString() {
		return "[SpinSystem: " + getSpinDefCount() + " spindefs]";
	}

	// ------------------------------------------------------------------------
	// Inner Classes
	// ------------------------------------------------------------------------

	/** Couplings involve two spin definitions, but no self couplings exist */
	private static final class Coupling {

		// ------------------------------------------------------------
		// Private Data
		// ------------------------------------------------------------

		/** First of a pair of spin definitions. */
		private final SpinDef first;

		/** Second of a pair of spin definitions. */
		private final SpinDef second;

		/**
		 * Coupling constant J, as corresponding to an oscillation frequency.
		 */
		private final double couplingHz;

		// ------------------------------------------------------------
		// Private Methods
		// ------------------------------------------------------------

		/** Constructor. Non-negative couplingHz is required. */
		private Coupling(SpinDef first, SpinDef second, double couplingHz) {
			if (first == null || second == null) {
				throw new IllegalArgumentException("received " + "null argument");
			}
			// NaN and negatives are refused, but positive infinity passes this check.
			if (Double.isNaN(couplingHz) || couplingHz < 0) {
				throw new IllegalArgumentException("invalid " + "couplingHz");
			}
			if (first == second) {
				throw new IllegalArgumentException("no self coupling");
			}
			this.first = first;
			this.second = second;
			this.couplingHz = couplingHz;
		}

		/**
		 * Return true if the given spin def is an operand of this coupling.
		 */
		private boolean involves(SpinDef spinDef) {
			boolean result = false;
			// Identity comparison, not equals, so only the very SpinDef instances count.
			if (first == spinDef || second == spinDef) {
				result = true;
			}
			return result;
		}

		/**
		 * Determines whether this couples spin d2 to d3, in either order.
		 */
		private boolean connects(SpinDef d2, SpinDef d3) {
			boolean result = false;
			if ((first == d2 && second == d3) || (second == d2 && first == d3)) {
				result = true;
			}
			return result;
		}
	}

	// ------------------------------------------------------------------------
	// Package Utility Methods
	// ------------------------------------------------------------------------

	/**
	 * Returns the index of the spin definition containing the given flat
	 * spin index, or -1 if there is none.
	 */
	int spinDefIndexOf(int flatIndex) {
		int spinDefIndex = -1;
		int x = 0;
		for (int i = 0; i < spinDefs.size() && spinDefIndex == -1; ++i) {
			SpinDef spinDef = spinDefs.get(i);
			int dimension = spinDef.getSpinCount();
			// The running offset x grows only when the index is not found, and the loop stops at
			// the first match.
			if (flatIndex >= x && flatIndex < x + dimension) {
				spinDefIndex = i;
			} else {
				x += dimension;
			}
		}

		return spinDefIndex;
	}

	/**
	 * For each of the requested spin definitions, return all the flat
	 * spin indices of spins comprising the spin definition.
	 */
	int[] flatIndicesOf(int... spinDefIndices) {
		// A null varargs array is treated as no defs requested, giving an empty result.
		if (spinDefIndices == null) {
			spinDefIndices = new int[0];
		}

		/**
		 * initIndices[i] = index of 1st spin of spin definition i,
		 * in concatenated array of flat spin indices
		 */
		int[] initIndices = new int[spinDefs.size()];
		int s = 0;
		for (int i = 0; i < spinDefs.size(); ++i) {
			initIndices[i] = s;
			SpinDef setSpinDef;
			setSpinDef = getSpinDef(i);
			s += setSpinDef.getSpinCount();
		}

		int size = 0;
		// First pass only sizes the result; an out-of-range def index throws from getSpinDef
		// before anything is allocated.
		for (int spinDefIndex : spinDefIndices) {
			SpinDef getSpinDef;
			getSpinDef = getSpinDef(spinDefIndex);
			size += getSpinDef.getSpinCount();
		}

		int[] flatIndices = new int[size];
		int i = 0;
		// Output follows the order of the requested defs, not list order; with counts 3, 2, 1,
		// requesting defs 2 and 0 gives 5, 0, 1, 2.
		for (int spinDefIndex : spinDefIndices) {
			SpinDef getSpinDef;
			getSpinDef = getSpinDef(spinDefIndex);
			int spinCount = getSpinDef.getSpinCount();
			for (int j = 0; j < spinCount; ++j) {
				flatIndices[i++] = initIndices[spinDefIndex] + j;
			}
		}
		assert i == size;
		return flatIndices;
	}
}
