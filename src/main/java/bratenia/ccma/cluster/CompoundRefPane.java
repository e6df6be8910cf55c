package bratenia.ccma.cluster;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.common.DesktopUtils;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.metacompound.Compound;
import bratenia.ccma.metacompound.DatabaseId;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.sidebar.SidebarItem;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.core.ui.widgets.handlers.KeyEventHandler;
import bratenia.ccma.app.ui.widgets.properties.ValidatedObjectProperty;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;
import bratenia.utils.log.Log;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

/**
 * A pane showing compound information (references) using HTML pages.
 */
public class CompoundRefPane extends Region
{
	public static final SidebarItem SIDEBAR_ENTRY = new SidebarItem(CommonMessages.refPaneSideBarName$,
		"refpane", IconLoader.load("/graphics/icons/common/refpane/24x24/reference.pane.png"), 20);
	private static final String REFERENCE_PAGE_URL =
		AppResources.getResourceUrl("/html/reference.html").toExternalForm();
/**
 * The bridge object for some WebView <-> Java communication.
 */
	private final JsBridge jsBridge = new JsBridge();
/**
 * See {@link #getCompoundProperty()}.
 */
	@SuppressWarnings("serial")
	private final ObjectProperty compoundProperty = new ValidatedObjectProperty(Compound.EMPTY)
	{
		// Compound values are only accepted through this method, so the property never holds null
		// and getCompound() can cast without a null check.
		public void setCheckedCompound(Compound compound)
		{
			Preconditions.checkNotNull(compound);
			super.set(compound);
		}
		@Override
		protected void invalidated() { updateCompound(); }
		// Every set(Object) is routed through the null check; a value that is not a Compound fails
		// with ClassCastException before it is stored.
		@Override
		public void set(Object compoundObj) { setCheckedCompound((Compound)compoundObj); }
	};
/**
 * The compound structure. A {@link String} is interpreted as SVG code; a {@code byte[]} is interpreted as another
 * image type like GIF or PNG.
 */
	private final ObjectProperty structureProperty = new SimpleObjectProperty("")
	{
		// Each new structure value is pushed to the page at once, so the structure must only be
		// set on the FX thread.
		@Override
		protected void invalidated() { pushStructure(get()); }
	};
/**
 * Serializes the structure loading threads.
 */
	private final Object structureLock = new Object();
/**
 * Contains the WebView container instance that displays the native reference page html.
 */
	private final WebView webView = new WebView();
/**
 * Provides a single listener reference so that it can also be used to remove the listener.
 */
	private ChangeListener loadStateListener;
/**
 * Provides a reference to the key handler so it can also be used to remove the handler.
 */
	private KeyEventHandler keyHandler;
/**
 * Creates a new instance.
 */
	public CompoundRefPane()
	{
		// Preferred width follows the UI scale factor, so the pane grows on scaled displays.
		setPrefWidth(UiScale.scale(21));

		initView();
		bindListeners();
		// Loading starts after the listeners are bound, so the SUCCEEDED transition of this first
		// load reaches installCallback().
		webView.getEngine().load(REFERENCE_PAGE_URL);
	}	// end of constructor
/**
 * Called from the application when this pane needs to give up its resources.
 */
	public void unload()
	{
		WebEngine engine = webView.getEngine();

		// The callback member is removed before the page is blanked, while the old document is
		// still there to reach it.
		JSObject window = getWindow();
		if (window != null) window.removeMember("refPaneCallback");
		unbindListeners();
		// Loading empty content stops scripts and frees page resources; listeners are already
		// gone, so this load does not install the callback again.
		engine.loadContent(""); // unload any active resources on the currently loaded page
	}	// end of unload()
/**
 * Provides an abstract property for the {@link Compound} being displayed.
 *
 * @return
 * The {@code ObjectProperty} containing a {@code Compound} the reference is for. Never {@code null}.
 */
	public final ObjectProperty getCompoundProperty()
	{
		return compoundProperty;
	}
/**
 * Convenience method to obtain and cast the current {@link Compound}.
 *
 * @return
 * The current reference Compound. Never {@code null}.
 */
	public final Compound getCompound()
	{
		return (Compound)getCompoundProperty().get();
	}
/**
 * Convenience method to assign a {@link Compound}.
 *
 * @param compound
 * The compound {@link #getCompound()} will return afterwards.
 */
	public final void setCompound(Compound compound)
	{
		// A null argument is mapped to Compound.EMPTY, which the page shows as no compound.
		getCompoundProperty().set(compound == null ? Compound.EMPTY : compound);
	}
/**
 * Convenience method to get the {@link #structureProperty} containing the structure picture of the current
 * compound that can be of different type.
 *
 * @return
 * Contains the structure picture as SVG or "other format", depending on data retrieval from the database.
 */
	protected final ObjectProperty getStructureProperty()
	{
		return structureProperty;
	}
/**
 * Retrieves the webview instance for use in subclasses.
 *
 * @return
 * The {@link #webView} instance. Never {@code null}.
 */
	protected final WebView getWebView()
	{
		return webView;
	}
/**
 * Retrieves the structure of the compound.
 * <br>
 * Called in its own thread. The default implementation obtains it from the compound registry.
 *
 * @param compoundId
 * The compound's id.
 *
 * @return
 * The structure. Either a String for SVG or a byte[] for some other format.
 */
	protected Object
		loadStructure(long compoundId)
	{
		return MetaCompoundRegistry.getStructure(compoundId);
	}	// end of loadStructure()
/**
 * Installs the callback listener to receive JavaScript calls from the reference.html.
 * <br>
 * Subclasses can override to set up callbacks of their own, but they must always call the super-implementation (this).
 */
	protected void
		installCallback()
	{
		JSObject window = getWindow();
		if (window != null)
		{
			// fire off the callback used later
			window.setMember("refPaneCallback", jsBridge);
			// Page console output is redirected to the application log through the bridge; this
			// needs refPaneCallback to be set just before.
			webView.getEngine().executeScript(
				"console.log = function(message)\n" +
				"{\n" +
				"    refPaneCallback.log(message);\n" +
				"};"
			);
		}
		else
			Log.log("Warning: unable to set callback on window!");
		// The page may have finished loading after the compound changed, and updateCompound()
		// skips pushing while loading, so the current compound is pushed again here.
		updateCompound(); // refresh the page content now that the callback is installed
	}	// end of installCallback()
/**
 * Centers the child nodes.
 */
	@Override
	protected void layoutChildren()
	{
		List<Node> children = getManagedChildren();

		double width = getWidth();
		double height = getHeight();
		double topInset = getInsets().getTop();
		double rightInset = getInsets().getRight();
		double leftInset = getInsets().getLeft();
		double bottomInset = getInsets().getBottom();

		for (int i = 0, max = children.size(); i < max; i++)
		{
			Node n = children.get(i);
			// The baseline offset is half the height, and the whole inset-reduced area is given to
			// each child, so the single WebView fills the pane.
			layoutInArea(n, leftInset, topInset, width - leftInset - rightInset, height - topInset - bottomInset,
				height / 2.0d, HPos.CENTER, VPos.CENTER);
		}
	}	// end of layoutChildren()
/**
 * Gives the implementation a way to access the JavaScript 'window' object.
 *
 * @return
 * The 'window' object, or {@code null} if the engine has no document.
 */
	protected final JSObject getWindow()
	{
		JSObject window = null;
		JSObject document = (JSObject)webView.getEngine().getDocument();
		if (document != null)
		{
			window = (JSObject)document.eval("window");
			// A loaded document always has a window object; only the document itself can be
			// missing.
			assert window != null;
		}
		return window;
	}
/**
 * Tells whether the web engine is currently loading a page. While loading, there is nothing to update.
 *
 * @return
 * {@code true} if the load worker is running.
 */
	protected final boolean isLoading()
	{
		// The load worker state is read on the FX thread, so the caller waits for FX rather than
		// running ahead.
		FxThreads.setWaitForFx(true);
		return webView.getEngine().getLoadWorker().getState() == Worker.State.RUNNING;
	}
/**
 * Initializes the view.
 */
	private void
		initView()
	{
// set up the browser
		webView.setFontScale(Font.getDefault().getSize() / 16.0d * UiScale.factor);
		webView.setContextMenuEnabled(false);
// set up this component
		getChildren().addAll(webView);
	}	// end of initView()
/**
 * Reloads the reference page if another page is shown and, unless a page is loading, passes the
 * {@link #compoundProperty} to the HTML page and starts loading its structure.
 */
	private void
		updateCompound()
	{
		WebEngine engine = webView.getEngine();
		// If a different page is showing, for example after following a link, the reference page
		// is loaded again. Its SUCCEEDED state then calls installCallback(), which calls this
		// method again.
		if (engine.getDocument() != null && !engine.getDocument().getDocumentURI().endsWith("/html/reference.html"))
			engine.load(REFERENCE_PAGE_URL);
		// While a page is loading there is no script to call. The compound is pushed again after
		// the load succeeds.
		if (!isLoading())
		{
			Compound compound = (Compound)compoundProperty.get();
			pushMetaCompound(); // the structure follows asynchronously
			// Compound.EMPTY is compared by identity; an empty string clears the structure without
			// starting a loader thread.
			if (compound != Compound.EMPTY)
				new StructureLoader(compound.getId()).start();
			else
				structureProperty.set("");
		}
	}	// end of updateCompound()
/**
 * Prepares management of the {@link #webView} state, key input, and JavaScript alerts.
 *
 * @see #unbindListeners()
 */
	private void
		bindListeners()
	{
		WebEngine engine = webView.getEngine();
		loadStateListener = (observable, oldValue, newValue) ->
		{
			// on load success set up some JavaScript interface elements
			if (newValue == Worker.State.SUCCEEDED)
				installCallback();
		};
		engine.getLoadWorker().stateProperty().addListener(loadStateListener);

		keyHandler = event -> {
			KeyEvent keyEvent = (KeyEvent)event;
			// F5 reloads the page, and the callback is installed again after the reload succeeds.
			if (keyEvent.getCode() == KeyCode.F5)
				engine.reload();
			else
			if (AppResources.isDebugMode() && keyEvent.getCode() == KeyCode.F4)
				engine.executeScript("printSource()"); // dump the page source to log, assuming it contains such a function
		};
		addEventHandler(KeyEvent.KEY_PRESSED, keyHandler);

		engine.setOnAlert(event -> {
			WebEvent we = (WebEvent)event;
			Log.log("WebView Alert: " + we.getData());
		});
	}	// end of bindListeners()
/**
 * Removes the listeners installed by {@link #bindListeners()}.
 */
	private void
		unbindListeners()
	{
		webView.getEngine().getLoadWorker().stateProperty().removeListener(loadStateListener);
		removeEventHandler(KeyEvent.KEY_PRESSED, keyHandler);

		webView.getEngine().setOnAlert(null);
	}	// end of unbindListeners()
/**
 * Pushes ALL {@link #compoundProperty} data to the reference page browser.
 * <br>
 * Does NOT include the structure, that comes separately and asynchronous (it may take long to be received).
 */
	private void
		pushMetaCompound()
	{
		Compound compound = (Compound)compoundProperty.get();
		JsonObject mc = null;
		if (compound != Compound.EMPTY)
		{
			// When the compound is EMPTY, mc stays null and the page receives null as the
			// compound. The list fields start empty and are filled in below.
			mc = new JsonObject().add("commonName", compound.getCommonName()).
				add("iupacName", compound.getIupacName()).add("alternateNames", new JsonArray()).
				add("molecularFormula", compound.getMolecularFormula()).
				add("molecularWeight", compound.getMolecularWeight().isEmpty() ? JsonValue.NULL : JsonValue.valueOf(compound.getMolecularWeight().getValue())).
				add("primaryCasNumber", compound.getPrimaryCasNumber()).
				add("alternateCasNumbers", new JsonArray()).add("inchiKey", compound.getInchiKey()).
				add("inchiString", compound.getInchiString()).add("smilesCode", compound.getSmilesCode()).
				add("additionalInfo", new JsonArray()).add("externalDBRefs", new JsonArray());
			for (String alternateName : compound.getAlternateNames())
				 mc.get("alternateNames").asArray().add(alternateName);
			for (String alternateCas : compound.getAlternateCasNumbers())
				mc.get("alternateCasNumbers").asArray().add(alternateCas);
// need to sort to keep an invariant order
			for (Map.Entry<String, String> addinfo : new TreeMap<>(compound.getAdditionalInfo()).entrySet())
				mc.get("additionalInfo").asArray().add(new JsonObject().add("name", addinfo.getKey()).add("info", addinfo.getValue()));
			// External references keep the map's own iteration order and are not sorted.
			for (Map.Entry<DatabaseId, String> extref : compound.getExternalDbRefs().entrySet())
			{
				DatabaseId key = extref.getKey();
				String linkName = null;
				switch (key)
				{
					case KEGG:
						linkName = CommonMessages.refPaneExtRefKeggLinkName$;
						break;

					case CHEBI:
						linkName = CommonMessages.refPaneExtRefChebiLinkName$;
						break;

					case PUBCHEM:
						linkName = CommonMessages.refPaneExtRefPubchemLinkName$;
						break;

					case HMDB:
						linkName = CommonMessages.refPaneExtRefHmdbLinkName$;
						break;

					default:
						break;

				}	// end of switch()
				// A DatabaseId not listed in the switch leaves linkName null before it is
				// formatted.
				linkName = CommonMessages.printf(linkName, extref.getKey().getId());
				String linkUrl = CommonMessages.printf(key.getUrlTemplate(), extref.getValue());
				mc.get("externalDBRefs").asArray().add(new JsonObject().add("linkName", linkName).add("linkUrl", linkUrl));
			}	// end of for (all external db refs)
		}	// end of if (compound is available)

		JSObject window = getWindow();
		if (window != null)
			window.call("setMetaCompound", mc);
		else
			Log.log("Warning: window not available to set the MetaCompound on.");
	}	// end of pushMetaCompound()
/**
 * Pushes the structure to the reference page: either no structure (empty string), an SVG graphic (inline)
 * or a bitmap (base64 encoded).
 */
	private void
		pushStructure(Object structure)
	{
		Preconditions.checkNotNull(structure);

		Object structureObject = null;
		JsonObject so;
		if (structure instanceof String)
		{
			// Only the empty literal is matched, by reference. It becomes a null "svg" value,
			// meaning no structure.
			if (structure == "")
				structure = null;
			so = new JsonObject().add("svg", (String)structure);
		}
		else
		if (structure instanceof byte[])
		{
			// The byte array is sent as a data URI with the generic image type, so both GIF and
			// PNG data can be shown.
			String png64 = "data:image;base64," + Base64.getEncoder().encodeToString((byte[])structure);
			so = new JsonObject().add("img", png64);
		}
		else
			throw new UnsupportedOperationException();

		JSObject window = getWindow();
		if (window != null)
			window.call("setStructure", so);
		else
			Log.log("Warning: window not available to set structure on.");
	}	// end of pushStructure()
/**
 * Callback object exposed to the page's JavaScript as {@code refPaneCallback}.
 */
	public static class JsBridge
	{
		public void
			browse(String url)
		{
			try
			{
				DesktopUtils.browseUrl(URI.create(url));
			}
			catch (Throwable t)
			{
				Log.log("Error encountered opening link:");
				// A failure to open the link is passed to the current thread's uncaught exception
				// handler instead of being thrown back into the page's JavaScript.
				Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
			}
		}	// end of browse()

		public void
			log(String message)
		{
			Log.log(message);
		}	// end of log()

	}	// end of inner class JsBridge
/**
 * Separate thread to retrieve a {@link CompoundRefPane}'s structure that can be a different type
 * than what was previously shown.
 *
 * @see CompoundRefPane#loadStructure(long)
 * Structure in this case can be a String for SVG or some other image type as returned by the DB.
 *
 */
	private class StructureLoader extends NamedThread
	{
		private final long compoundId;

/**
 * Creates a new instance.
 *
 * @param compoundId
 * Id of the compound to load the structure from the database.
 */
		public
			StructureLoader(long compoundId)
		{
			super("RefPaneStructureLoadingThread");
			this.compoundId = compoundId;
		}	// end of constructor

		@Override
		public void
			run()
		{
			// super.run() is called first so the NamedThread setup runs before the structure is
			// loaded.
			super.run();
			// Loaders run one at a time, so a slow database load holds back later loaders instead
			// of racing them.
			synchronized (structureLock)
			{
				Object structure;
				// The compound is checked again after waiting for the lock; a loader for a
				// compound that is no longer shown skips the database call.
				boolean anyObjects = compoundId == ((Compound)compoundProperty.get()).getId();
				if (anyObjects)
					structure = loadStructure(compoundId);
				else
					structure = "";
				FxThreads.runOnFx(() ->
				{
					// The compound may have changed or a page load may have started while the
					// structure was loading. Stale results are dropped, and the newer loader or
					// installCallback() supplies the current structure.
					if (anyObjects && compoundId == ((Compound)compoundProperty.get()).getId() && !isLoading()) // if so, change stuff and update display. Else, must have been flipping between compounds ...
						structureProperty.set(structure); // send it on...
				});
			}	// end of synchronized(structureLock)
		}	// end of run()

	}	// end of class StructureLoader
}	// end of class CompoundRefPane
