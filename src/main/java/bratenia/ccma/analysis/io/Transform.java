package bratenia.ccma.analysis.io;

import bratenia.ccma.cnxreader.Analyte;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Holds amounts per analyte and notifies listeners whenever an amount
 * changes.
 */
final class Transform
{

	// ---- instance data ------------------------------------------------

	/**
	 * private map holds amounts, as analyte/amount pairs. Zero amounts are
	 * not stored.
	 */
	private final Map		amounts		= Maps.newTreeMap();

	/** listeners, call them when the data changes */
	private final Set		listeners	= Sets.newHashSet();

	// ---- public methods ------------------------------------------------

	public Transform()
	{
	}

	public Transform(final Transform transform)
	{
		if (transform != null)
		{
			amounts.putAll(transform.amounts);
		}
	}

	/**
	 * Replace the data in this object with a copy of data from the argument
	 * object's data.
	 * 
	 * @param autoBinsTransform
	 *            the object to be copied, or null which will reset this
	 *            object to a newly constructed empty state and notify
	 *            listeners.
	 */
	public void replaceWith(Transform autoBinsTransform)
	{
		if (autoBinsTransform == null)
		{
			autoBinsTransform = new Transform();
		}

		final Map otherAmounts = autoBinsTransform.getAmounts();

		final Set keys = getAmounts().keySet();
		// getAmounts returns a copy, so removing keys here leaves the stored map untouched; what
		// remains are analytes absent from the argument.
		keys.removeAll(otherAmounts.keySet());
		for (final Iterator it = keys.iterator(); it.hasNext();)
		{
			final Analyte ratioName = (Analyte) it.next();
			// Setting to zero removes the entry and notifies listeners, so analytes dropped by the
			// replacement are reported as going to zero.
			setAmount(ratioName, 0);
		}

		// Runs after the removals; analytes whose amount is unchanged produce no notification.
		setAmounts(otherAmounts);
	}

	/**
	 * Notifies Listeners about a changed amount.
	 * 
	 * @throws NullPointerException
	 *             if analyte is null
	 * @throws IllegalArgumentException
	 *             if analyte or ratio is not valid
	 */
	private void notifyListeners(
			final Analyte analyte, final int ratio,
			final double newAmount, final double oldAmount)
	{
		Preconditions.checkNotNull(analyte);
		Preconditions.checkArgument(analyte.isValid());
		// Only the equivalent-amount kind is ever sent, so any other ratio value is a caller
		// error.
		Preconditions.checkArgument(ratio == Listener.EQUIV_AMOUNT);

		for (final Iterator i = listeners.iterator(); i.hasNext();)
		{
			final Listener l = (Listener) i.next();
			// The listener signature names its parameters newAmount then oldAmount, and they are
			// passed in that order here.
			l.onAmountChanged(analyte, ratio, newAmount, oldAmount);
		}
	}

	/**
	 * Sets the amount of an analyte. A null analyte or an infinite or NaN
	 * amount is ignored; amounts close to zero remove the entry.
	 * 
	 * @throws IllegalArgumentException
	 *             if the analyte is not valid
	 */
	public void setAmount(Analyte analyte, final double amount)
	{
		// Non-finite amounts are dropped silently rather than stored or reported.
		if (analyte == null || Double.isInfinite(amount)
				|| Double.isNaN(amount))
		{
			return;
		}
		if (!analyte.isValid())
		{
			throw new IllegalArgumentException();
		}

		// A missing entry counts as zero, so setting zero on an absent analyte changes nothing and
		// notifies no one.
		Double oldAmount = (Double) amounts.get(analyte);
		if (oldAmount == null)
		{
			oldAmount = 0.0;
		}

		// Double.equals treats -0.0 and 0.0 as different, so setting -0.0 on an absent analyte
		// still removes nothing and notifies once.
		if (!Double.valueOf(amount).equals(oldAmount))
		{
			// Magnitudes below one millionth count as zero; for example 5e-7 removes the entry,
			// yet listeners receive 5e-7 as the new amount.
			if (Math.abs(amount) < 1. / 1000000)
			{
				amounts.remove(analyte);
			}
			else
			{
				amounts.put(analyte, amount);
			}
			notifyListeners(analyte, Listener.EQUIV_AMOUNT, amount, oldAmount);
		}
	}

	/**
	 * Sets the amount of every analyte in the map.
	 */
	public void setAmounts(final Map amountsMap)
	{
		if (amountsMap == null)
		{
			return;
		}

		for (final Iterator i = amountsMap.keySet().iterator(); i.hasNext();)
		{
			final Analyte analyte = (Analyte) i.next();
			final Double amount = (Double) amountsMap.get(analyte);
			// Entries before the null are already applied when this throws, so a failing map
			// leaves a partial update.
			if (analyte == null || amount == null)
			{
				throw new IllegalArgumentException(
						"map contains null values");
			}
			setAmount(analyte, amount.doubleValue());
		}
	}

	public SortedMap getAmounts() 
	{
		return new TreeMap(amounts);
	}

	/**
	 * Reset the container by setting every amount in a copy of the internal
	 * {@link #amounts} map to zero.
	 */
	public void clear()
	{
		// Iterates over a copy because setAmount removes entries from the map being walked.
		final Map amountsCopy = new HashMap(amounts);
		for (final Iterator i = amountsCopy.keySet().iterator(); i.hasNext();)
		{
			final Analyte analyte = (Analyte) i.next();
			setAmount(analyte, 0);
		}
		assert(amounts.size() == 0);
	}

	/**
	 * Compare two transforms, true iff one is in the same state.
	 */
	@Override
	public boolean equals(final Object lhs)
	{
		boolean retval = false;
		if (lhs instanceof Transform)
		{
			final Transform rhs = (Transform) lhs;

			// Zero amounts are never stored, so two transforms that differ only in zero entries
			// compare equal.
			retval = amounts.equals(rhs.amounts);

		}
		return retval;
	}

	@Override
	public int hashCode()
	{
		return amounts.hashCode();
	}

	/**
	 * The number of different compounds for which we have amounts.
	 */
	public int countCompounds()
	{
		final Set analytes = Sets.newHashSet();

		final Iterator i = amounts.keySet().iterator();
		while (i.hasNext())
		{
			final Analyte analyte = (Analyte) i.next();
			// Several analytes can share one compound, so this counts distinct compounds, not
			// entries.
			analytes.add(analyte.getCompound());
		}
		return analytes.size();
	}

	@Override
	public String toString()
	{
		return StringUtils2.format("[Transform: %d compounds]", countCompounds());
	}

	// ---- nested interface Listener ----------------------------------

	/**
	 * Callback for notifying that the amount of an analyte has changed.
	 */
	public interface Listener
	{
		public static final int	EQUIV_AMOUNT	= 10;

		/**
		 * Callback when the amount of an analyte has changed.
		 */
		public abstract void onAmountChanged(
							final Analyte analyte,
							final int ratio, final double newAmount,
							final double oldAmount);
	}
}
