package bratenia.ccma.cnxreader;

import bratenia.utils.events.FxThreads;
import bratenia.utils.export.ParsingAgent;
import bratenia.utils.export.XmlWriter;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSet;

/**
 * Utility class reading a deprecated file format with Digester rules. This
 * class does not support writing.
 */
final class DigesterReader extends ParsingAgent
{

	// ---- private-public interfaces --------------------------------------

	/**
	 * Reads all items. The list is emptied if any item is invalid; null is
	 * returned if there is no header, otherwise the header is moved to the
	 * front.
	 */
	public static final List readAll(final Object in)
	{
		// This must not run on the FX thread, since parsing can block.
		FxThreads.checkFxThread(false);

		// Combines the namespace rules and the record rules.
		final RuleSet top = new RuleSet()
		{
			public String getNamespaceURI()
			{
				return new CnxNamespaceRules().getNamespaceURI();
			}

			public void addRuleInstances(final Digester digester)
			{
				digester.addRuleSet(new CnxNamespaceRules());
				digester.addRuleSet(new CnxDigesterRules());
			}
		};

		final DigesterReader driver = new DigesterReader();
		List items = Lists.newLinkedList();
		if ( driver.parse( in, items, top) )
		{
			final Iterator iter = items.iterator();
			while ( iter.hasNext() )
			{
				final Object item = iter.next();
				if ( item instanceof Header )
				{
					// A single invalid item of any known kind empties the whole list, so callers
					// get either every item or none.
					if ( !((Header)item).isValid() )
					{
						items.clear();
						break;
					}
				}
				else if ( item instanceof Record )
				{
					if ( !((Record)item).isValid() )
					{
						items.clear();
						break;
					}
				}
				else if ( item instanceof Block )
				{
					if ( !((Block)item).isValid() )
					{
						items.clear();
						break;
					}
				}
				else if ( item instanceof Note )
				{
					if ( !((Note)item).isValid() )
					{
						items.clear();
						break;
					}
				}
			}
		}
		else
		{
			items.clear();
		}

		int index = -1;
		// Scans backwards, so index ends as the first header in list order.
		for ( int i = items.size() - 1; i>=0; i--)
		{
			if ( items.get(i) instanceof Header )
			{
				index = i;
			}
		}

		if ( index == -1 )
		{
			// A list with no header, including one emptied by validation, comes back as null
			// rather than empty.
			items = null;
		}
		else
		{
			// Only the first header moves to the front; any later headers keep their places.
			items.add( 0, items.remove( index ) );
		}

		return items;
	}

	
	public static final Header readFirst( final Object in )
	{
		Header header = null;
		
		final RuleSet	digesterRules = new CnxDigesterRules();
		final List list = Lists.newLinkedList();
		final DigesterReader reader = new DigesterReader();
		// Only the record rules are used here, and the first parsed item is cast to Header without
		// a type check.
		if ( reader.parse( in, list, digesterRules) && list.size() > 0)
		{
			header = (Header) list.get(0);
			if ( header.isValid() == false )
			{
				header = null;
			}
		}
		else
		{
			list.clear();
		}
		return header;
	}

	
	/**
	 * Read strict, a list returned by this method holds only valid items or
	 * is empty.
	 */
	public static final List readStrict( final Object in )
	{
		final RuleSet	nameRules = new CnxNamespaceRules();
		
		List list = Lists.newLinkedList();
		final DigesterReader reader = new DigesterReader();
		// Only the namespace rules are used; headers are validated as in readAll.
		if ( reader.parse(in, list, nameRules) )
		{
			final Iterator iter = list.iterator();
			while ( iter.hasNext() )
			{
				final Object item = iter.next();
				if ( item instanceof Header )
				{
					if ( !((Header)item).isValid() )
					{
						list.clear();
						break;
					}
				}
				else if ( item instanceof Record )
				{
					if ( !((Record)item).isValid() )
					{
						list.clear();
						break;
					}
				}
				else if ( item instanceof Block )
				{
					if ( !((Block)item).isValid() )
					{
						list.clear();
						break;
					}
				}
				else if ( item instanceof Note )
				{
					if ( !((Note)item).isValid() )
					{
						list.clear();
						break;
					}
				}
			}
		}
		else
		{
			list.clear();
		}
		return list;
	}


	public List readUnsupported(final Object in){
		throw new UnsupportedOperationException( "Unsupported method. See static read methods in this deprecated file format instead");
	}
	
	public void writeList( XmlWriter out, List list)
	{
		throw new UnsupportedOperationException( "Writing is no longer supported" +
				"for this decprecated file format");
	}

	@Override
	public void write(XmlWriter out, Object in) {
		writeList(out, (List) in);
	}

	@Override
	public Object convert(Object in) {
		return	readUnsupported(in);
	}
}
