package bratenia.ccma.application;

import bratenia.utils.log.Log;

import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Set;

/** This is the central point of control for all support website links for all modules.
 *
 * <p>The URLs here are tied to the release version and must be updated every release;
 * {@link #isSupportUrlCurrent()} reports when they are out of date.
 */
public final class SupportUrls {
	
	/** All known support URLs: the legacy base URL plus the values of every public
	 * static String field of this class.
	 */
	private static final Set supportUrls;
	
	static {
		// Gathers the values of all public static String fields by reflection, so any such
		// constant added to this class is included automatically. The tree set keeps them sorted
		// and drops duplicates.
		Set list = Sets.newTreeSet();
		for (Field f : SupportUrls.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && String.class.equals(f.getType())) {
                try { 
                	list.add((String)f.get(null)); 
                }
                catch (IllegalAccessException iae) {Log.logThrowable(iae);}
            }
        }
		// The older base URL is kept in the set alongside the reflected values. The set is
		// read-only after class initialization.
		supportUrls = Collections.unmodifiableSet(Sets.union(Sets.newHashSet(
				"https://www.vendor.example/support/nmrsuite/8.4"), list));
	}

	/** Returns the appropriate support site page for the supplied module id. Custom "sub" sites
	 * are provided for some modules, but some others rely solely on the core support page.
	 */
	public static String supportUrlFor(ModuleId forModule) {
		// Returns null for null input and for modules with no page of their own; callers must
		// handle null.
		String result = null;
		if (forModule != null) {
			switch (forModule) {
				case PROFILER:
					result = "https://www.vendor.example/support/nmrsuite/8.5/profiler";
					break;
				case PROCESSOR:
					result = "https://www.vendor.example/support/nmrsuite/8.5/processor";
					break;
				case LIBMAN:
					result = "https://www.vendor.example/support/nmrsuite/8.5/librarymanager";
					break;
				case CUSTOMIZER:
					result = "https://www.vendor.example/support/nmrsuite/8.5/compoundbuilder";
					break;
				case SIMULATOR:
					result = "https://www.vendor.example/support/nmrsuite/8.5/spinsimulator";
					break;
				case REFEDITOR:
					result = "https://www.vendor.example/support/nmrsuite/8.5/#?libman.refeditor";
					break;
				case LAUNCHER:
				case LICMAN:
				case PREFMAN:
					break;
			}
		}
		return result;
	}

	/** No, this is not a catchall for all problems, just potential URL discrepancies. */
	public static boolean isSupportUrlCurrent() {
		// Builds the expected profiler URL from the build: milestone builds use the version name,
		// others the marketing number, lowercased. For example, marketing number "8.5" gives
		// ".../nmrsuite/8.5/profiler".
		String URL = "https://www.vendor.example/support/nmrsuite/";
		URL += (BuildInfo.getReleaseType() == BuildInfo.ReleaseType.MILESTONE ? 
				BuildInfo.formatVersionName(true) : BuildInfo.formatMarketingNumber(true) )
				.toLowerCase() + "/profiler";

		// The literal must match the profiler URL in supportUrlFor; both change together each
		// release.
		if (!URL.equals("https://www.vendor.example/support/nmrsuite/8.5/profiler")) {
			Log.log("\nERROR: application URLs are out of date and must be updated in " +
					SupportUrls.class.getSimpleName() + ".java.\n" +
					"For example, 'https://www.vendor.example/support/nmrsuite/8.5/profiler' \nshould now be '" +
					URL + "', etc, etc.\n");
			return false;
		}
		return true;
	}

	private SupportUrls() {throw new UnsupportedOperationException();}
}
