package bratenia.ccma.compound;

import bratenia.ccma.core.units.PH;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.core.model.compound.event.CompoundListener;
import bratenia.ccma.analysis.compound.model.identity.Compound;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.EventBus;
import bratenia.utils.range.Bounds2;
import bratenia.utils.range.Range;
import bratenia.utils.expr.Expression;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.UUID;

/**
 * Contains all the values of a compound.
 * 
 * Access to the values is synchronized on the instance.
 */
public abstract class AbstractCompound implements CompoundProperties
{

	/** default precision value */
	private static final Expression	defaultPrecision = Expression.of(Double.valueOf(5.0));
	
	/** compound type */
	private AnalysisMethod				type = DEFAULT_TYPE;

	/** compound name */
	private String					name = DEFAULT_NAME;

	/** compound notes */
	private String					notes = "";

	/** set once the compound is marked read-only */
	private boolean					readOnly = false;

	/** default molecular weight of a new compound */
	private double					molecularWeight = 800;

	/** compound formula */
	private String					formula = "";

	/** compound represenation */
	private Range					representation =
		PH.DEFAULT_REPRESENTATION;

	/** compound label */
	private String					label = "";

	/** compound sequence number, -1 indicates no sequence number assigned */
	private long					sequenceNumber = -1;

	/** compound precision */
	private Expression			precision = defaultPrecision;
	
	/** 
	 * The compound identity: UUID, creation time and name.
	 */
	private Compound		identity = null;

	/** compound listeners */
	private EventBus		dispatcher = null;

	
	// ---- private-public interfaces ---------------------------------------

	/**
	 * Create a Compound with a random UUID, the current time and the
	 * identity name "Unknown".
	 */
	protected AbstractCompound()
	{
		// Every new compound gets a fresh identity, so no two default-built instances are equal.
		identity = new Compound( UUID.randomUUID(),
				System.currentTimeMillis(), "Unknown"); 
	}


	/**
	 * Copies the argument's identity and values. Neither the readOnly field
	 * nor the compound listeners are copied.
	 */
	protected AbstractCompound( AbstractCompound clone )
	{
		Preconditions.checkNotNull(clone);
		// Shares the clone's identity object, so the setUuid, setCreationTime and setName calls
		// below find equal values and leave it alone.
		identity = clone.getIdentity();
		
		setUuid(clone.getUuid());
		setCreationTime(clone.getCreationTime());
		// Each setter calls checkWritable, which passes because a new instance is never read-only.
		setType( clone.getType() );
		setSequenceNumber( clone.getSequenceNumber() );
		setName( clone.getName() );
		setNotes( clone.getNotes() );
		setMolecularWeight( clone.getMolecularWeight() );
		setFormula( clone.getFormula() );
		setRepresentation( clone.getRepresentation() );
		setLabel( clone.getLabel() );
		// The readOnly flag stays false, so a clone of a read-only compound can still be written.
		setPrecision( clone.getPrecision() );
	}


	/**
	 * Returns the compound identity.
	 * @return	a compound ValueType identity
	 */
	@Override
	public Compound getIdentity()
	{
		synchronized ( this )
		{
			return identity;
		}
	}
	
	
	@Override
	public UUID getUuid()
	{
		synchronized( this )
		{
			assert ( identity.getUuid() != null);
			return identity.getUuid();
		}
	}

	
	/**
	 * Listeners are notified only if the value changes.
	 * 
	 * @param	uuid is the new unique id
	 * @throws	UnsupportedOperationException if this class is marked readonly.
	 */
	public void setUuid( UUID uuid )
	{
		checkWritable();
		Preconditions.checkNotNull(uuid);
		
		boolean sendEvent = false;
		
		synchronized ( this )
		{
			if ( !uuid.equals(identity.getUuid()) )
			{
				sendEvent = true;
				// Compound is a value type, so a change means building a new identity rather than
				// mutating the old one.
				identity = new Compound( uuid, identity.getCreationTime(),
					identity.getName() );
			}
		}
		
		if ( sendEvent )
		{
			// Dispatch happens outside the lock, so listeners that call back into this compound
			// cannot deadlock on it.
			getDispatcher().publish( 
				listener -> ((CompoundListener) listener).uuidChanged());
		}
	}

	
	/**
	 * @return	the compound type, never null
	 */
	@Override
	public AnalysisMethod getType()
	{
		assert ( type != null);
		return type;
	}

	
	/**
	 * Set the type of this compound.
	 * @param newType
	 * @throws IllegalArgumentException if newType is null
	 * @throws UnsupportedOperationException if this class is marked readonly.
	 */
	public void setType( AnalysisMethod newType )
	{
		// Unlike the other setters, the null check runs before the read-only check, so a null type
		// on a read-only compound gives IllegalArgumentException.
		Preconditions.checkArgument( newType != null );
		
		boolean sendEvent = false;
		checkWritable();
		synchronized ( this )
		{
			if ( newType != this.type)
			{
				sendEvent = true;
			}

			this.type = newType;
		}
		
		if ( sendEvent )
		{
			getDispatcher().publish( 
				listener -> ((CompoundListener) listener).typeChanged());
		}
	}



	
	@Override
	public long getCreationTime()
	{
		synchronized (this)
		{
			assert ( identity.getCreationTime() >= 0 );
			return identity.getCreationTime();
		}
	}


	
	/**
	 * @param newVal the new creation time for the compound.
	 * @throws	UnsupportedOperationException if this class is marked readonly.
	 */
	public void setCreationTime( long newVal )
	{
		checkWritable();
		Preconditions.checkArgument( newVal >= 0 );
		
		boolean sendEvent = false;
		
		synchronized( this )
		{
			if ( newVal != identity.getCreationTime() )
			{
				sendEvent = true;
				
				identity = new Compound( identity.getUuid(), 
					newVal, identity.getName());
			}
		}
		
		if ( sendEvent )
		{
			getDispatcher().publish( 
				listener -> ((CompoundListener) listener).creationTimeChanged());
		}
	}

	
	@Override
	public long getSequenceNumber()
	{
		synchronized (this)
		{
			assert ( sequenceNumber > 0 || sequenceNumber == -1L);
			return sequenceNumber;
		}
	}
	
	
	/**
	 * @param newVal the new sequence number.
	 * @throws UnsupportedOperationException if this class is marked readonly.
	 * @throws IllegalArgumentException if newVal is <= 0 and not == -1.
	 */
	public void setSequenceNumber( long newVal )
	{
		checkWritable();
		// -1 means no sequence number; zero and other negative values are rejected.
		Preconditions.checkArgument( newVal > 0 || newVal == -1L );
		
		boolean	sendEvent = false;
		
		synchronized( this )
		{
			if ( newVal != sequenceNumber )
			{
				sendEvent = true;
				
				sequenceNumber = newVal;
			}
		}
		
		if ( sendEvent )
		{
			getDispatcher().publish( 
				listener -> ((CompoundListener) listener).sequenceNumberChanged());
		}
	}


	@Override
	public String getName()
	{
		synchronized ( this)
		{
			assert ( name != null );
			return name;
		}
	}


	/**
	 * Listeners are notified only if the value changes.
	 * 
	 * If the string is longer than 1000, then it will be truncated
	 * 
	 * @param newval the new name
	 * @throws	UnsupportedOperationException if this class is marked readonly.
	 * @throws	IllegalArgumentException if the given name is empty
	 */
	public void setName( final String newval )
	{
		checkWritable();
		Preconditions.checkArgument( StringUtils2.isBlank( newval ) == false );
		
		// Truncation happens before the comparison, so two long names that differ only past 1000
		// characters count as equal.
		String processed =
			StringUtils2.truncate( newval, 1000, false);
		
		boolean sendEvent = false;
		
		synchronized ( this)
		{
			if ( !processed.equals( name ) )
			{
				sendEvent = true;
				// The name is kept in two places, the field and the identity, so both are updated
				// together.
				name = processed.intern();
				identity = new Compound( identity.getUuid(), identity.getCreationTime(),
					name );	
			}
		}

		if ( sendEvent )
		{
			getDispatcher().publish( 
				listener -> ((CompoundListener) listener).nameChanged());
		}
	}

	/**
	 * NEVER returns null.
	 */
	@Override
	public String getNotes()
	{
		synchronized ( this )
		{
			assert (notes != null);
			return notes;
		}
	}

	
	/**
	 * @return the result of {@link AppResources#hasText(String)} for the notes
	 */
	public boolean hasNotes()
	{
		synchronized ( this )
		{
			return AppResources.hasText( getNotes() );
		}
	}
	
	
	/**
	 * @param newval the new notes. never null.
	 * @throws	NullPointerException if newval is null
	 * @throws	UnsupportedOperationException if this class is marked readonly.
	 */
	public void setNotes( final String newval )
	{
		checkWritable();
		Preconditions.checkNotNull(newval);

		boolean sendEvent = false;
		
		synchronized( this )
		{
			if ( !newval.equals(notes) )
			{
				sendEvent = true;
				notes = newval.intern();
			}
		}

		if ( sendEvent )
		{
			getDispatcher().publish( 
				listener -> ((CompoundListener) listener).notesChanged());
		}
	}

	
	@Override
	public double getMolecularWeight()
	{
			synchronized ( this)
			{
				assert ( molecularWeight > 0.0 );
				return molecularWeight;			
			}
	}

	
	/**
	 * This method will silently not notify listeners when the set value is
	 * identical to the last set value.
	 * 
	 * @param newVal the new molecular weight
	 * @throws IllegalArgumentException if <code>newVal</code> is not a
	 *           real number or is negative or zero.
	 * @throws UnsupportedOperationException if this class is marked readonly.
	 */
	public void setMolecularWeight(final double newVal)
	{
		checkWritable();
	
		// NaN fails the first check already; the explicit checks also reject positive infinity.
		Preconditions.checkArgument( newVal > 0.0 );
		Preconditions.checkArgument( !Double.isInfinite( newVal ) );
		Preconditions.checkArgument( !Double.isNaN( newVal ) );

		boolean sendEvent = false;
		
		synchronized ( this)
		{
			if ( newVal != molecularWeight )
			{
				sendEvent = true;
				molecularWeight = newVal;
			}
		}

		if ( sendEvent )
		{
			getDispatcher().publish( 
				listener -> ((CompoundListener) listener).molecularWeightChanged());
		}
	}

	
	@Override
	public String getFormula()
	{
		synchronized ( this )
		{
			assert ( formula != null );
			return formula;
		}
	}

	
	/**
	 * @param newval the new chemical formula; it is trimmed
	 * @throws NullPointerException if newval is null
	 * @throws UnsupportedOperationException if this class is marked readonly.
	 */
	public void setFormula( final String newval )
	{
		checkWritable();
		Preconditions.checkNotNull(newval);
		
		boolean sendEvent = false;
		
		synchronized ( this )
		{
			// Values are compared after trimming, so "H2O " and "H2O" count as the same formula.
			String compMolFormula = newval.trim();
			
			if ( !compMolFormula.equals(formula) )
			{
				sendEvent = true;
				formula = compMolFormula.intern();
			}
		}

		if ( sendEvent )
		{
			getDispatcher().publish( 
				listener -> ((CompoundListener) listener).formulaChanged());
		}
	}
	
	
	/**
	 * @return the compound representation range.
	 */
	@Override
	public Range getRepresentation()
	{
		synchronized (this)
		{
			assert ( representation != null &&
				PH.DEFAULT_REPRESENTATION.contains((Bounds2) representation) );
			return representation;
		}
	}

	
	/**
	 * @param newVal the new representation range.
	 * @throws NullPointerException if newVal is null
	 * @throws IllegalArgumentException if newVal (range) is invalid
	 * @throws UnsupportedOperationException if this class is marked readonly.
	 */
	public void setRepresentation( final Range newVal )
	{
		checkWritable();
		Preconditions.checkNotNull(newVal);
		// The range has to lie inside the default representation; the cast throws
		// ClassCastException if the Range is not a Bounds2.
		Preconditions.checkArgument( PH.DEFAULT_REPRESENTATION.contains((Bounds2) newVal) );
		
		boolean sendEvent = false;
		
		synchronized (this)
		{
			if ( !newVal.equals(representation) )
			{
				sendEvent = true;
				representation = newVal;
			}			
		}
		
		if ( sendEvent )
		{
			getDispatcher().publish( 
				listener ->
					((CompoundListener) listener).representationChanged());
		}
	}
	
	
	/**
	 * @return the Label, which is never null.
	 */
	@Override
	public String getLabel()
	{
		synchronized ( this )
		{
			assert ( label != null );
			return label;
		}
	}


	/**
	 * If newval is the same (as computed by String.equals), listeners are
	 * not notified.
	 * 
	 * @param newval the new label value
	 * @throws NullPointerException if newval is null
	 * @throws UnsupportedOperationException if this class is marked readonly.
	 */
	public void setLabel( final String newval )
	{
		checkWritable();
		Preconditions.checkNotNull(newval);

		boolean sendEvent = false;
		
		synchronized ( this )
		{
			if ( !newval.equals( label ) )
			{
				sendEvent = true;
				label = newval.intern();
			}
		}

		if ( sendEvent )
		{
			getDispatcher().publish( 
				listener -> ((CompoundListener) listener).labelChanged());
		}
	}


	/**
	 * @return the compound precision value, never null
	 */
	public Expression getPrecision()
	{
		synchronized( this)
		{
			assert ( precision != null );
			return precision;
		}
	}

	
	/**
	 * @param newVal the new precision
	 * @throws NullPointerException if newVal is null
	 * @throws IllegalArgumentException if newVal is {@link Expression#EMPTY}
	 * @throws UnsupportedOperationException if this class is marked readonly.
	 */
	public void setPrecision( final Expression newVal )
	{
		Preconditions.checkNotNull(newVal);
		// This is an identity comparison, so only the EMPTY instance itself is rejected, not
		// another expression equal to it.
		Preconditions.checkArgument( newVal != Expression.EMPTY );
		checkWritable();

		boolean sendEvent = false;

		synchronized ( this )
		{
			if ( !newVal.equals( precision ) )
			{
				sendEvent = true;
				precision = newVal;
			}
		}

		if ( sendEvent )
		{
			getDispatcher().publish( 
				listener -> ((CompoundListener) listener).precisionChanged());
		}
	}
	
	// ---- ReadOnly mode managment ---------------------------------------
	
	/**
	 * Marks this Compound readonly, so that any attempt to set a value will
	 * result in a runtime exception.
	 */
	public void markReadOnly()
	{
		synchronized( this )
		{
			readOnly = true;
		}
	}


	
	/**
	 * Helper method that throws an UnsupportedOperationException if this
	 * compound has been marked readonly.
	 */
	protected void checkWritable()
	{
		synchronized( this )
		{
			if ( readOnly )
			{
				throw new UnsupportedOperationException(
					"Cannot perform this action on a read-only compound" );
			}
		}
	}



	// ---- event handling interface ---------------------------------------

	/**
	 * Returns the Compound event dispatcher, creating it on first use.
	 * 
	 * @return					the dispatcher
	 */
	public final synchronized EventBus getDispatcher()
	{
		// Creation is lazy and synchronized on the instance, so only one dispatcher is created.
		if (dispatcher == null )
		{
			//A new dispatcher does not have listeners.
			dispatcher = new EventBus(); 
		}
		return dispatcher;
	}
	
	
	/**
	 * Registers a listener to receive change events of this Compound.
	 * 
	 * @param passive	flag passed on to the dispatcher
	 * @param listener the listener to register
	 */
	public void addCompoundListener( boolean passive, CompoundListener listener )
	{
		getDispatcher().subscribeWithFlag( passive, listener, new Object[0] );
	}


	/**
	 * Unregisters a listener from the event dispatch system for this
	 * compound.
	 * 
	 * @param compoundListener the listener to remove
	 */
	public void removeCompoundListener( CompoundListener compoundListener )
	{
		getDispatcher().unsubscribe( compoundListener, new Object[0] );
	}

	
	//=========================  Comparisons  =================================

	/**  
	 * True if both objects have identical values, including date and UUID.
	 */
	@Override
	public boolean equals(final Object rhs)
	{
		// Each instance's values are read under its own lock, one lock at a time.
		if ( !( rhs instanceof AbstractCompound ) )
		{
			return false;
		}
		return Arrays.equals( values(), ((AbstractCompound) rhs).values() );
	}


	/**
	 * Returns a consistent copy of the compared values, read under this instance's lock.
	 */
	private Object[] values()
	{
		synchronized ( this )
		{
			return new Object[] { identity, sequenceNumber, name, molecularWeight, formula,
				type, representation, notes, label, readOnly, precision };
		}
	}


	// ---- java.lang.Object support ---------------------------------------
	
	/** 
	 * Hashes the identity only.
	 */
	@Override
	public int hashCode()
	{
		synchronized ( this )
		{
			// Identity alone is hashed; equal compounds share an identity, so this stays
			// consistent with equals.
			return identity.hashCode();
		}
	}

}
