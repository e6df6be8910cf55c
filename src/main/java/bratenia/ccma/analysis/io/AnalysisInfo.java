/*
 * Loads metadata for one analysis from the zip archive of a CnxFile, reading entries under the
 * analysis-0/ folder: software version and build, analysis time and comment from info.xml, the
 * compound library from the compound database entry, and the backend output text. The constructor
 * runs loadArchive once. loadArchive first writes default values into the property store and then
 * overwrites them from whichever entries exist. info.xml is parsed with SAX through the inner
 * handler, and the library stream is handed to AnalysisDataReader. A malformed info.xml aborts
 * construction with a SAXException, and dispose drops the loaded values.
 */
package bratenia.ccma.analysis.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.zip.ZipEntry;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import bratenia.ccma.cnxreader.AnalysisData;
import bratenia.ccma.analysis.io.library.AnalysisDataReader;
import bratenia.utils.export.SimpleXmlHandler;
import bratenia.utils.export.ZipArchive;
import bratenia.utils.log.Log;
import lombok.SneakyThrows;

// --------------------------------------------------------------------------------------------
final class AnalysisInfo implements CnxFile.Disposable
{
   // -----------------------------------------------------------------------------------------

   /*
        Member Variables
    */
   // -----------------------------------------------------------------------------------------
   private final CnxFile archive;

   /**
    * Folder prefix for every entry this class reads; the constructor fixes it to analysis-0/.
    */
   private final String dirPrefix;

   /**
    * Parsed properties keyed by their element name; the backend text is stored under its file name
    * instead.
    */
   private PropertyMap store = new PropertyMap();

   /**
    * Library parsed from the compound database entry; stays null when that entry is missing or
    * reports no bytes, and getLibrary passes that null on.
    */
   private AnalysisData library = null;

   // -----------------------------------------------------------------------------------------

   /**
    * Constructor with file reference
    * @param anArchive
    */
   protected AnalysisInfo(final CnxFile anArchive) throws SAXException
   {
      // Checked first because the constructor immediately asks the archive for its reader.
      if (anArchive == null)
      {
         throw new IllegalArgumentException("AnalysisInfo constructor got null argument");
      }

      this.archive = anArchive;

      dirPrefix = "analysis-0/";

      loadArchive(archive.getReader());
   }


   /*
    * Release the loaded analysis data
    * @see bratenia.ccma.analysis.io.CnxFile.Disposable#dispose()
    */
   @Override
   public void dispose()
   {
      // Clears both the property store and the library reference, so getLibrary returns null
      // afterwards.
      store.clear();
      this.library = null;
   }


   /*
        Property methods
    */
   // -----------------------------------------------------------------------------------------

   private void setSoftwareVersion(final String value)
   {
      store.put("softwareVersion", value);
   }


   //------------------------------------------------------------------------------------------

   private void setSoftwareBuild(final long value)
   {
      store.put("softwareBuild", value);
   }


   //------------------------------------------------------------------------------------------

   private void setAnalysisTime(final String value)
   {
      store.put("analysisTime", value);
   }


   //------------------------------------------------------------------------------------------

   private void setAnalysisComment(final String value)
   {
      store.put("analysisComment", value);
   }


   //------------------------------------------------------------------------------------------

   public AnalysisData getLibrary()
   {
      if (this.library == null)
         return null;

      // Hands out a new AnalysisData constructed from the stored one rather than the stored
      // instance itself.
      return new AnalysisData(this.library);
   }


   /*
        Reader methods
    */
   //------------------------------------------------------------------------------------------

   private InputStream openCompoundDb()
   {
      // Uses the reader of the archive field rather than the one loadArchive received. Returns an
      // open stream only when the entry exists and reports available bytes, and the caller must
      // close it.
      InputStream lib = null;
      int len = 0;

      ZipArchive reader = archive.getReader();
      if (reader == null)
         return lib;

      String entryName = dirPrefix + "compoundDB.xml";
      ZipEntry entry = reader.findEntry(entryName);

      if (entry != null)
      {
         try
         {
            lib = reader.openEntry(entry);
            len = lib.available();
         }
         catch (IOException e)
         {
            Log.logWithCause("Couldn't find expected library data file", e);
         }
      }

      // A zero or negative available() count is handled like a missing entry: the stream is closed
      // and null is returned, so loadArchive leaves the library null.
      if (len <= 0)
      {
         try
         {
            if (lib != null)
               lib.close();
         }
         catch (IOException e)
         {
            Log.logThrowable(e);
         }

         lib = null;
      }

      return lib;
   }


   //------------------------------------------------------------------------------------------

   private void setBackendOutput(final String value)
   {
      // Null is stored as an empty string so this key always holds a String.
      store.put("backend-output.txt", (value != null) ? value : "");
   }


   //------------------------------------------------------------------------------------------

   private void loadArchive(final ZipArchive archive)
   {
      // Defaults go in first so every property has a value even when info.xml is absent or lacks
      // an element; parseInfo then overwrites only the elements it finds.
      store.clear();

      setSoftwareVersion("Unknown");
      setSoftwareBuild(0);
      setAnalysisTime("Unknown");
      setAnalysisComment("");
      setBackendOutput("");

      if (archive != null)
      {
         String infoPath = dirPrefix + "info.xml";
         String backPath = dirPrefix + "backend-output.txt";

         ZipEntry infoEntry = archive.findEntry(infoPath);
         ZipEntry backEntry = archive.findEntry(backPath);

         if (infoEntry != null)
         {
            // A failure in info.xml propagates as a SAXException, so the library and backend
            // output are not read and the constructor fails.
            parseInfo(infoEntry, archive);
         }

         InputStream libEntry = openCompoundDb();

         if (libEntry != null)
         {
            this.library = AnalysisDataReader.read(libEntry);
         }

         // The library stream is closed after reading; a failed close is only logged, so the
         // backend output is still read.
         try
         {
            if (libEntry != null)
            {
               libEntry.close();
            }
         }
         catch (IOException e)
         {
            Log.logWithCause("Error closing library reader", e);
            // continue to read other data
         }

         if (backEntry != null)
         {
            Reader reader = null;

            try
            {
               InputStream input = archive.openEntry(backEntry);
               reader = new InputStreamReader(input);
               // readToString closes the reader itself; the finally below closes it a second time.
               setBackendOutput(readToString(reader));
            }
            catch (IOException e)
            {
               Log.logWithCause("Couldn't read backend-output file", e);
            }
            finally
            {
               try
               {
                  if (reader != null)
                     reader.close();
               }
               catch (IOException ignored)
               {
                  Log.logThrowable(ignored);
               }
            }
         }
      }

      store.flush();
   }


   //------------------------------------------------------------------------------------------

   private String readToString(final Reader reader) throws IOException
   {
      // Starts empty so that a null reader or an I/O error mid-read yields an empty string rather
      // than partial text.
      String out = "";
      StringWriter writer = new StringWriter();

      if (reader != null)
      {
         try
         {
            int charactersRead = 0;
            char[] buffer = new char[100];
            // read returns -1 at end of stream, which ends the loop; the 100-char buffer is reused
            // for each chunk.
            while ((charactersRead = reader.read(buffer)) > 0)
            {
               writer.write(buffer, 0, charactersRead);
            }

            out = writer.toString();
         }
         catch (IOException e)
         {
            Log.logWithCause("Problem converting BufferedReader to String", e);
         }
         finally
         {
            try
            {
               reader.close();
               writer.close();
            }
            catch (Throwable ignored)
            {
               Log.logThrowable(ignored);
            }
         }
      }

      return out;
   }


   //------------------------------------------------------------------------------------------

   @SneakyThrows
   private void parseInfo(final ZipEntry entry, final ZipArchive archive)
   {
      // try-with-resources closes the entry stream whether parsing succeeds or fails.
      try (InputStream input = archive.openEntry(entry))
      {

         AnalysisInfoHandler handler = new AnalysisInfoHandler();
         SAXParserFactory factory = SAXParserFactory.newInstance();
         // archive XML must not pull in external entities or DTDs
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         SAXParser parser = factory.newSAXParser();
         parser.parse(input, handler);
      }
      catch (Exception e)
      {
         // Every failure leaves as a SAXException, including a NumberFormatException thrown from
         // the handler. @SneakyThrows lets this checked exception pass through a method that
         // declares none, up to the constructor's throws clause.
         throw (e instanceof SAXException ? (SAXException)e : new SAXException(e));
      }
   }


   // -----------------------------------------------------------------------------------------

   /*
        Parser definition
    */
   private class AnalysisInfoHandler extends SimpleXmlHandler
   {
      /**
       * Only end events are used, because the element text is available there.
       */
      @Override
      public void onStartElement(String name)
      {
         // treat all the same -- check again in EndElement
      }


      @Override
      public void onEndElement(String name, String content)
      {
         if ("softwareVersion".equals(name))
            setSoftwareVersion(content);
         else if ("softwareBuild".equals(name))
         {
            // Parsed as a double and then truncated, so content 12.0 and 12.9 both give build 12;
            // non-numeric content throws and ends the parse.
            Double strData = Double.valueOf(content);
            setSoftwareBuild(strData.longValue());
         }
         else if ("analysisTime".equals(name))
            setAnalysisTime(content);
         else if ("analysisComment".equals(name))
            setAnalysisComment(content);
         else if ("analysisInfo".equals(name) || "concentrations".equals(name))
         {
            // ignore and continue
         }
      }


      /**
       * Attributes carry nothing this handler stores.
       */
      @Override
      public void onAttribute(String element, String key, String value)
      {
      }
   }
}
