package bratenia.ccma.analysis.io;

import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.analysis.io.cnx.CnxDetails;
import bratenia.utils.export.SimpleXmlHandler;
import bratenia.utils.export.ZipArchive;
import bratenia.utils.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the version information and the spectrum log of a CNX file archive.
 */
final class CnxFileLoader implements CnxFile.Disposable
{
	// ---- instance data ---------------------------------------------------

	/** our source archive */
	private final CnxFile	cnxFile;

	/** our version information, filled in by the constructor */
	private CnxDetails	versionInfo = new CnxDetails();

	// ---- constructors ----------------------------------------------------

	/**
	 * Create then load from a CNX file archive.
	 * 
	 * @param archive
	 *            the archive file to read from
	 * 
	 * @throws	IOException if the archive cannot be read
	 */
	protected CnxFileLoader(final CnxFile archive) throws IOException
	{
		if (archive == null)
		{
			throw new IllegalArgumentException(
					"VersionInfo constructor got null aurgument");
		}
		cnxFile = archive;
		// Parsing happens inside the constructor, so a successfully built loader already holds its
		// version information.
		final ZipArchive zipArchive = cnxFile.getReader();
		// A null reader counts as success, which leaves the default, empty CnxDetails in place.
		if ( !readArchive(zipArchive) )
		{
			throw new IOException("Couldn't read bad CNXFile");
		}
	}

	// ---- public methods -------------------------------------------------
	
	@Override
	public void dispose()
	{
		// Resets to an empty CnxDetails rather than null, so getVersionInfo still works after
		// dispose.
		versionInfo = new CnxDetails();
	}

	/** remember, this is a value object */
	public CnxDetails getVersionInfo()
	{
		return new CnxDetails(versionInfo);
	}

	/**
	 * Attempt to read the zip file.
	 * 
	 * @param export
	 *            the zip file to read
	 * 
	 * @return true if the archive is null; false if version.xml is missing
	 *         or cannot be parsed or spectrum.log is missing
	 */
	private boolean readArchive(final ZipArchive export)
	{
		boolean retval = true;

		if ( export == null )
		{
			// A null archive is accepted and returns before any entry lookup.
			return true;
		}
		
		ZipEntry entry = null;
		
		if (retval)
		{
			entry = export.findEntry("version.xml");
			if (entry == null)
			{
				Log.log("Couldn't find XML file version.xml");
				retval = false;
			}
		}

		if (retval)
		{
			try (InputStream stream = export.openEntry(entry))
			{
				// external entities and DTDs are not loaded
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// These three features turn off external entity and DTD loading, so parsing
				// version.xml reads nothing outside the archive.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// The handler only writes versionInfo in endDocument, and only when every field
				// was found, so a document with missing attributes still returns true here.
				factory.newSAXParser().parse(stream,
					new VersionHandler());
			}
			catch (Exception exc)
			{
				Log.log("Couldn't parse version.xml");
				retval = false;
			}
		}

		if (retval)
		{
			entry = export.findEntry( "spectrum.log" );
			if (entry == null)
			{
				Log.log("ERROR: couldn't find stream:  spectrum.log");
				retval = false;
			}
		}
		
		if (retval)
		{
			try
			{
				InputStream stream = export.openEntry(entry);
				InputStreamReader	streamReader = new InputStreamReader(stream);
				Reader bufReader = new BufferedReader(streamReader);
				String logString = readText(bufReader);
				// Builds on the details from version.xml, so this step has to run after the XML
				// parse.
				versionInfo = new CnxDetails(versionInfo, logString);
				bufReader.close();
				stream.close();
			}
			catch (IOException exc)
			{
				// A read failure here is logged but does not clear retval, so the archive still
				// counts as read.
				Log.log("ERROR: couldn't find CNXFile file spectrum.log");
			}
		}

		return retval;
	} 
	
	
	/**
	 * Utility method to get a String object from a Reader object.
	 * 
	 * @param reader the reader to read; it is closed afterwards
	 * @return the text read, or "" if the reader is null
	 */
	private String readText(final Reader reader)
	{
		String retval = "";
		final int buffSize = 100;
		final StringWriter stringWriter = new StringWriter();

		if (reader != null)
		{
			try
			{
				char[] buff = new char[buffSize];
				int nRead = 0;
				// The loop stops on -1 at end of stream; a read of zero characters would also end
				// it.
				while ((nRead = reader.read(buff)) > 0)
				{
					stringWriter.write(buff, 0, nRead);
				}
				retval = stringWriter.toString();
			}
			catch (IOException exc)
			{
				Log.logWithCause(
					"Problem converting BufferedReader to String", exc);
			}
			finally
			{
				try
				{
					reader.close();
					stringWriter.close();
				}
				catch (Throwable t)
				{
					Log.logThrowable(t);
				}
			}

		}
		return retval;
	}

	/**
	 * A Simple SAX handler to extract the attributes of the cmxfile element
	 * in "version.xml" of a CNX archive.
	 */
	private class VersionHandler extends SimpleXmlHandler
	{
		/** working variables */
		private Integer						fileVersion = null;
		private String						fileCreator = null;
		private Long						creationDate = null;
		private ConversionFormat fidSource = ConversionFormat.UNKNOWN;

		@Override
		public void onStartElement(String tag)
		{
			// empty section
		}
		
		
		@Override
		public void onAttribute(final String tag, final String name,
				final String value)
		{
			if ("cmxfile".equals(tag))
			{
				if ("fileVersion".equals(name))
				{
					if (value != null)
					{
						final int dotindex = value.indexOf(".");
						String valueToUse = value;
						// For example, a value of "1.7" yields 7; a value with a second dot leaves
						// an unparseable remainder, and Integer.valueOf then throws
						// NumberFormatException.
						if (dotindex != -1)	// keep only the part after the first dot
						{
							valueToUse = value.substring(dotindex+1);
						}
						fileVersion = Integer.valueOf(valueToUse);
					}
				}
				else if ("fileCreator".equals(name))
				{
					fileCreator = value;
				}
				else if ("creationDate".equals(name))
				{
					try
					{
						// First tries the date text format, then falls back to a plain number of
						// milliseconds.
						final String spec = "EEE MMM d HH:mm:ss z yyyy";
						final SimpleDateFormat formatter = new SimpleDateFormat(
								spec);
						creationDate = formatter.parse(value).getTime();
					}
					catch (final ParseException exc)
					{
						try
						{
							creationDate = Long.valueOf(value);
						}
						catch (final NumberFormatException nfe)
						{
							Log
									.log("WARNING: couldn't read cnxfile creation date!");
							// Gives a non-null value when neither form parses, so endDocument can
							// still build the details.
							creationDate = 1L;
						}
					}
				}
				else if ("fidSourceID".equals(name))
				{
					fidSource = ConversionFormat.parse(value);
				}
				else if (!KnownAttributes.isKnown(name))
				{
					Log.log("Warning: found an unknown attribute: " + name);
				}
			}
			else
			{
				Log.log("Warning: found an unknown tag: " + tag);
			}
		}

		@Override
		public void onEndElement(final String tag, final String name)
		{
			// Empty section.
		}


		/**
		 * Called at the end of the XML document, after the cmxfile is read
		 */
		@Override
		public void endDocument()
		{
			// fidSource starts as UNKNOWN, so it is null only if ConversionFormat.parse returned
			// null.
			if (fileVersion != null && fileCreator != null &&
					creationDate != null && fidSource != null)
			{
				versionInfo = new CnxDetails(fileVersion,
						fileCreator, creationDate,
						fidSource, null);
			}
			// else we were not able to parse the xml file
		}
	}

}
