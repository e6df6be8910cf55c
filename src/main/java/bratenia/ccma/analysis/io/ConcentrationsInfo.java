/*
 * Reads an analysis's concentrations from analysis-0/concentrations.xml in the archive and keeps
 * two copies: the loaded values and a baseline snapshot of them. The constructor parses the entry
 * with a SAX handler that collects one compound at a time from element attributes. Only after the
 * whole document parses are the results moved into the concentrations field with replaceWith, and
 * then the baseline is set to match. A parse error clears the values and aborts construction with
 * a SAXException.
 */
package bratenia.ccma.analysis.io;

import java.io.InputStream;
import java.util.zip.ZipEntry;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import bratenia.utils.export.SimpleXmlHandler;
import bratenia.utils.export.ZipArchive;
import bratenia.utils.log.Log;
import lombok.SneakyThrows;

// --------------------------------------------------------------------------------------------

/**
 * Contains Concentrations objects used within an analysis file
 */
final class ConcentrationsInfo implements CnxFile.Disposable
{
   // -----------------------------------------------------------------------------------------

   /*
        Member Variables
    */
   // -----------------------------------------------------------------------------------------
   private final CnxFile archive;

   /**
    * Folder prefix for the entry read below; fixed to analysis-0/.
    */
   private final String dirPrefix;

   private final Concentrations concentrations = new Concentrations();

   /**
    * Snapshot of the values as loaded, set at the end of loadConcentrations.
    */
   private final Concentrations baseline = new Concentrations();


   // -----------------------------------------------------------------------------------------

   /*
        Constructor
    */
   /**
    * Constructor with file reference
    * @param anArchive
    */
   protected ConcentrationsInfo(final CnxFile anArchive) throws SAXException
   {
      if (anArchive == null)
      {
         throw new IllegalArgumentException("ConcentrationsInfo constructor got null argument");
      }

      this.archive = anArchive;

      dirPrefix = "analysis-0/";

      loadConcentrations(archive.getReader());
   }


   /*
    * Clear the loaded concentrations
    * @see bratenia.ccma.analysis.io.CnxFile.Disposable#dispose()
    */
   @Override
   public void dispose()
   {
      concentrations.clear();
      baseline.clear();
   }


   /*
        Methods
    */
   // -----------------------------------------------------------------------------------------

   public Concentrations getConcentrations()
   {
      // Returns a fresh Concentrations built from the stored one, so changes made by the caller do
      // not alter this object's values.
      return new Concentrations(this.concentrations);
   }


   private void loadConcentrations(final ZipArchive reader)
   {
      if (reader != null)
      {
         String entryName = dirPrefix + "concentrations.xml";
         ZipEntry entry = reader.findEntry(entryName);

         if (entry != null)
         {
            parseConcentrations(entry, reader);
         }
      }

      // Runs even when the reader or entry is missing, which leaves an empty baseline; it is not
      // reached when parsing throws.
      this.baseline.replaceWith(concentrations);
   }


   //------------------------------------------------------------------------------------------

   @SneakyThrows
   private void parseConcentrations(final ZipEntry entry, final ZipArchive archive)
   {
      try
      {
         InputStream input = archive.openEntry(entry);

         SAXParserFactory factory = SAXParserFactory.newInstance();
         // archive XML must not pull in external entities or DTDs
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         SAXParser parser = factory.newSAXParser();
         ConcentrationsHandler handler = new ConcentrationsHandler();
         parser.parse(input, handler);

         input.close();

         // The parsed values are applied only after parse returns, so the field and its listeners
         // never see a half-read document.
         this.concentrations.replaceWith(handler.getConcentrations());
      }
      catch (Exception e)
      {
         // Clearing after a failure ensures no values from a file that failed part-way remain.
         concentrations.clear(); // don't allow partial results

         // @SneakyThrows carries this checked SAXException out to the constructor's throws clause.
         throw (e instanceof SAXException ? (SAXException)e : new SAXException(e));
      }
   }

   // -----------------------------------------------------------------------------------------

   /*
        Parser definition
    */
   private class ConcentrationsHandler extends SimpleXmlHandler
   {
      /**
       * -1 marks an unset id or concentration; Long.MIN_VALUE marks a compound given by name.
       */
      private long currentId = -1;

      private double currentConcentration = -1;

      Concentrations parsedConcentrations = new Concentrations();

      /**
       * True once userConcentration has been seen for the current compound, so a later
       * machineConcentration cannot replace it.
       */
      private boolean userSet = false;


      //------------------------------------------------------------------------------------------

      public Concentrations getConcentrations()
      {
         return this.parsedConcentrations;
      }


      @Override
      public void onStartElement(String name)
      {
         // treat element the same -- options are handled in onAttribute
      }


      @Override
      public void onEndElement(String name, String content)
      {
         if ("compound".equals(name))
         {
            // Example: uniqueID="7" concentration="2.5" stores 2.5 for compound 7. A missing id, a
            // concentration of exactly -1, or a name attribute skips the compound with a warning.
            // Other values still pass through setConcentration, so -2.5 stores nothing and 9000
            // becomes 5000.
            boolean valid = currentId != -1 && //
                  currentConcentration != -1 && //
                  currentId != Long.MIN_VALUE;

            if (valid)
               parsedConcentrations.setConcentration(currentId, currentConcentration);
            else
               Log.log("Warning: ignoring compound " + currentId
                     + " while reading in concentrations.xml");

            // Reset after each compound so no values carry over into the next compound element.
            currentId = -1;
            currentConcentration = -1;
            userSet = false;
         }
      }


      @Override
      public void onAttribute(String element, String attribute, String value)
      {
         if ("compound".equals(element))
         {
            if ("uniqueID".equals(attribute))
            {
               // A non-numeric id throws NumberFormatException, which parseConcentrations turns
               // into a SAXException.
               currentId = Long.parseLong(value);
            }
            else if ("concentration".equals(attribute))
            {
               // A plain concentration attribute overwrites any value set earlier for this
               // compound, a user value included.
               currentConcentration = Double.parseDouble(value);
            }
            else if ("machineConcentration".equals(attribute))
            {
               // if user concentration is set, ignore this value (it's just historical)
               if (!userSet)
               {
                  currentConcentration = Double.parseDouble(value);
               }
            }
            else if ("userConcentration".equals(attribute))
            {
               // Gives the user value priority in either order: it overwrites an earlier
               // machineConcentration, and the flag blocks a later one.
               userSet = true;
               currentConcentration = Double.parseDouble(value);
            }
            else if ("name".equals(attribute))
            {
               // compounds identified by name are skipped
               currentId = Long.MIN_VALUE;
            }
            else
            {
               Log.log("Warning: found an unknown attribute: " + attribute);
            }
         }
         else
         {
            // Attributes on any element other than compound are logged and ignored.
            Log.log("Malformed tag in concentrations.xml: " + element);
         }
      }
   }
}
