package bratenia.ccma.application.preferences;

import bratenia.ccma.application.ProfilePaths;
import bratenia.utils.log.Log;
import bratenia.utils.files.FileUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.LineNumberReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Provides static utility methods to save and load property files.
 */
final class PropertyFiles {
    /** Header written to the top of property files. */
    private static final String HEADER =
        "// WARNING:  AUTOMATICALLY GENERATED FILE -- DO NOT EDIT!" + FileUtils.LINE_SEPARATOR +
        "//" + FileUtils.LINE_SEPARATOR + 
        "// If you want to manually override some preferences, copy the ones you want" + FileUtils.LINE_SEPARATOR +
        "// to change into a file called '" +
        FileUtils.getFileNameOrSelf(ProfilePaths.overridePrefsPath()) + "', and edit them there." +
        FileUtils.LINE_SEPARATOR + FileUtils.LINE_SEPARATOR;

    /** Writes the preferences to a file. */
    public static boolean save(Path path, SortedMap prefs, boolean insertPrefixSeparators) {
        Preconditions.checkNotNull(path);
        Preconditions.checkNotNull(prefs);

        boolean success = false;
        try(Writer w = Files.newBufferedWriter(path, StandardCharsets.UTF_8))
        {
            w.write(HEADER);
            
            String lastPrefix = "";
            for(String prefKey : (Set<String>)prefs.keySet())
            {
                String val = ((String)prefs.get(prefKey)).trim();
                String key = prefKey.trim();
                
                if( ! "".equals(key) && ! "".equals(val))
                {
                    if(insertPrefixSeparators)
                    {
                        int dot = key.indexOf('.');
                        if(dot > 0)
                        {
                            String prefix = key.substring(0, dot);
                            if( ! prefix.equals(lastPrefix))
                            {
                                w.write(FileUtils.LINE_SEPARATOR);
                                lastPrefix = prefix;
                            }
                        }
                    }
                     
                    w.write(key + "=" + val + FileUtils.LINE_SEPARATOR);
                }
            }
            success = true;
        }
        catch(Exception ex)
        {
            Log.logWithCause("ERROR saving property file: " + path, ex);
        }
        
        return success;
    }
    
    /** Reads the preferences from a file. */
    public static SortedMap load(Path path) {
        Preconditions.checkNotNull(path);

        SortedMap prefs = Maps.newTreeMap();
        try(Reader r = FileUtils.openReader(path, StandardCharsets.UTF_8))
        {
            prefs.putAll(parse(r));
        }
        catch(Exception ex)
        {
            Log.logWithCause("ERROR reading property file: " + path, ex);
        }

        return prefs;
    }

    /** Parses key=value lines from a reader, skipping blank lines and lines starting with "//".
     * If any {@link Exception} occurs during parsing, the result is cleared.
     */
    public static Map parse(Reader reader) {
        Map prefs = Maps.newHashMap();
        LineNumberReader in = new LineNumberReader(reader);
        try {
            String line = null;
            do {
                line = in.readLine();
                if(line != null) {
                    line = line.trim();
                    if( ! "".equals(line) && ! line.startsWith("//"))
                    {
                        int eq = line.indexOf('=');
                        int len = line.length();
                        if(eq > 0 && eq <= len - 2)
                        {
                            String key = line.substring(0, eq);
                            String val = line.substring(eq + 1, len);
                            prefs.put(key.trim(), val.trim());
                        }
                    }
                }
            }
            while(line != null);
        } catch(Exception e) {
            Log.logWithCause("ERROR parsing properties:", e);
            prefs.clear();
        }
        return prefs;
    }
}
