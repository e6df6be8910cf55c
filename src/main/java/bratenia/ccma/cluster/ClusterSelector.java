/*
 * Highlights clusters on a structure shown in a web view and lets the user pick them with the
 * mouse. When the structure property changes to a non-empty string, the load listener asks the
 * page script for every cluster id and clears the selection. The page reports mouse activity
 * through the exposed ClusterCallback object, which updates the hovered flag and the selected id
 * set. Each change to the selection or stroke colour, and each hover change, calls
 * updateStructure, which sends the fill, stroke, hover flag and selected ids back to the page's
 * updateStructure function. installCallback puts the callback on the window, and unload removes it
 * along with the listeners.
 */
package bratenia.ccma.cluster;

import bratenia.ccma.common.AppResources;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.app.ui.widgets.properties.ValidatedObjectProperty;
import bratenia.utils.ColorUtil;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;

import netscape.javascript.JSObject;

/**
 * {@link CompoundRefPane} that uses explicit callback bindings to set internal states based on mouse events.
 */
public class ClusterSelector extends CompoundRefPane
  {
    // Components & Declarations
    private final ObjectProperty selectedIds = new ValidatedObjectProperty(
        new HashSet())
      {
        // Null becomes an empty set, so selectedIds.set(null) clears the selection; the stored set
        // is an unmodifiable view, so callers replace it instead of changing it.
        public void setValidated(Set clusterIds)
          {
            super.set(Collections.unmodifiableSet(clusterIds == null ? new HashSet<>() :
                clusterIds));
          }

        // Every change redraws, so setting the selection is enough to update the page.
        @Override
        protected void invalidated()
          {
            updateStructure();
          }

        // The generic set routes through setValidated, so the null handling applies to every
        // caller.
        @Override
        public void set(Object newValue)
          {
            setValidated((Set) newValue);
          }
      };

    private final ObjectProperty strokeColor = new ValidatedObjectProperty(
        Color.BLACK)
      {
        // Rejects null and forces full opacity, e.g. a colour with opacity 0.5 is stored with
        // opacity 1; this keeps the 0.2 fill alpha in updateStructure exact.
        public void setValidated(Color clusterColor)
          {
            Preconditions.checkNotNull(clusterColor);
            super.set(new Color(clusterColor.getRed(), clusterColor.getGreen(),
                clusterColor.getBlue(), 1));
          }

        @Override
        protected void invalidated()
          {
            updateStructure();
          }

        @Override
        public void set(Object newValue)
          {
            setValidated((Color) newValue);
          }
      };

    /**
     * One instance is exposed to the page as the window member clusterCallback for the pane's
     * lifetime.
     */
    private final ClusterCallback callbackHandler = new ClusterCallback();
    /**
     * Set and cleared only by the enter, move and exit callbacks; reset to false on each structure
     * load.
     */
    private boolean hovered = false;
    /**
     * Ids reported by getAllClusterIds for the current structure; while empty, updateStructure
     * sends nothing.
     */
    private final Set allClusterIds = new HashSet();
    // Kludge to allow creation of new clusters from highlighted regions of interest - in debug mode, holding modifier while clicking anywhere will
    // copy new "cluster" SVG entry to clipboard
    private boolean modifierDown = false;

    // Bound views
    private ChangeListener loadListener;
    /**
     * Records whether shortcut or shift was down, and mouseClicked reads that flag to choose
     * between toggling and replacing the selection.
     */
    private DialogEventFilter mouseListener;

    /** The ids of the clusters highlighted on the structure. */
    public final ObjectProperty selectedIdsProperty()
      {
        return selectedIds;
      }

    /** The colour the highlighted clusters are drawn in. */
    public final ObjectProperty strokeColorProperty()
      {
        return strokeColor;
      }

    public ClusterSelector()
      {
        // This registers the load and mouse listeners; removeListeners removes them again in
        // unload.
        addListeners();
      }

    /**
     * The window member is removed before the listeners and the superclass unload, so the page can
     * no longer call into this pane.
     */
    @Override
    public void unload()
      {
        // Unregister callback on external window object
        JSObject window = getWindow();
        if (window != null)
          {
            window.removeMember("clusterCallback");
          }

        removeListeners();
        super.unload();
      }

    protected final ObjectProperty getSelectedIdsProperty()
      {
        return selectedIds;
      }

    protected final ObjectProperty getStrokeColorProperty()
      {
        return strokeColor;
      }

    @Override
    protected void installCallback()
      {
        // After the superclass has installed its own callback, the handler is exposed and the
        // current state is pushed, so a selection made earlier reaches the new page.
        super.installCallback();
        JSObject window = getWindow();
        if (window != null)
          {
            window.setMember("clusterCallback", callbackHandler);
          }
        else
          {
            Log.log("Warning: unable to set callback on window!");
          }
        updateStructure();
      }

    /**
     * Update the javascript underlying this reflection pane using the currently-selected IDs, and current temporary mouseover state.
     */
    private void updateStructure()
      {
        // Nothing is sent while no ids are known or a load is running; the stored selection and
        // colour are sent by a later call.
        if (!allClusterIds.isEmpty() && !isLoading())
          {
            Color outline = (Color) strokeColor.get();
            // deriveColor multiplies opacity by 0.2, and since the stroke is always opaque the
            // fill has alpha 0.2 in the same hue.
            Color fill = ((Color) strokeColor.get()).deriveColor(0, 1, 1,
                .2);
            JsonObject structureObj = new JsonObject()
                .add("fill", ColorUtil.toWebColor(fill))
                .add("stroke", ColorUtil.toWebColor(outline))
                .add("hovered", hovered)
                .add("selected", new JsonArray());

            for (Integer clusterId : (Set<Integer>) selectedIds.get())
              {
                structureObj.get("selected").asArray().add(clusterId.intValue());
              }

            JSObject window = getWindow();
            if (window != null)
              {
                window.call("updateStructure", structureObj);
              }
          }
      }

    /**
     * Read the integer cluster IDs contained in a javascript array.
     */
    private Set readClusterIds(Object value)
      {
        // Reads the array's length and keeps only Integer slots; e.g. [3, "a", 5] gives {3, 5},
        // and any value that is not a JSObject gives an empty set.
        Set clusterIds = new HashSet();
        JSObject clsObject = null;
        if (value instanceof JSObject)
          {
            clsObject = (JSObject) value;
            for (int i = 0; i < ((Integer) clsObject.getMember("length")).intValue(); i++)
              {
                if (clsObject.getSlot(i) instanceof Integer)
                  {
                    clusterIds.add(((Integer) clsObject.getSlot(i)).intValue());
                  }
              }
          }
        return clusterIds;
      }

    /**
     * Keeps only Double slots, in order; mouseClicked uses the three values as cx, cy and r of the
     * circle it writes.
     */
    private List parseRgbValues(Object value)
      {
        List rgb = new ArrayList();
        JSObject clsObject = null;
        if (value instanceof JSObject)
          {
            clsObject = (JSObject) value;
            for (int i = 0; i < ((Integer) clsObject.getMember("length")).intValue(); i++)
              {
                if (clsObject.getSlot(i) instanceof Double)
                  {
                    rgb.add(((Double) clsObject.getSlot(i)).doubleValue());
                  }
              }
          }

        // Checked only when assertions are enabled; otherwise a short list fails later at rgb.get.
        assert (rgb.size() == 3);

        return rgb;
      }

    private void addListeners()
      {
        // Reload the cluster IDs whenever the structure changes
        loadListener = (obs, prev, cur) ->
        {
          // Clear state
          hovered = false;
          // State is cleared first, so an empty or non-string structure leaves no ids and
          // updateStructure stays idle.
          allClusterIds.clear();

          // If the new value is a non-empty string, a structure has been loaded
          if (cur instanceof String && !StringUtils2.isNullOrEmpty(((String) cur)))
            {
              WebEngine engine = getWebView().getEngine();
              Object structures = engine.executeScript("getAllClusterIds()");
              Set clusterIds = readClusterIds(structures);
              allClusterIds.addAll(clusterIds);
            }

          // Set state
          selectedIds.set(null);
        };
        // Listener instances are kept in fields so removeListeners can detach the same objects.
        getStructureProperty().addListener(loadListener);

        mouseListener = event ->
        {
          modifierDown = ((MouseEvent) event).isShortcutDown() ||
              ((MouseEvent) event).isShiftDown();
        };

        // Both press and release update the flag, so it reflects the modifier state at the moment
        // the click callback arrives.
        getWebView().addEventHandler(MouseEvent.MOUSE_PRESSED, mouseListener);
        getWebView().addEventHandler(MouseEvent.MOUSE_RELEASED, mouseListener);
      }

    private void removeListeners()
      {
        getStructureProperty().removeListener(loadListener);
        getWebView().removeEventHandler(MouseEvent.MOUSE_PRESSED, mouseListener);
        getWebView().removeEventHandler(MouseEvent.MOUSE_RELEASED, mouseListener);
      }

    /**
     * The callback handler that updates javascript highlighting.
     */
    public class ClusterCallback
      {
        /**
         * Errors thrown while handling a call from the page are logged and passed to the current
         * thread's uncaught exception handler instead of propagating back into the script.
         */
        private void runSafely(Runnable task)
          {
            try
              {
                task.run();
              } catch (Throwable t)
                  {
                    Log.log("Error encountered handling mouse event:");
                    Thread.UncaughtExceptionHandler exceptionHandler =
                        Thread.currentThread().getUncaughtExceptionHandler();
                    exceptionHandler.uncaughtException(Thread.currentThread(), t);
                  }
          }

        public void mouseMoved()
          {
            runSafely(() ->
            {
              // Redraws only on the change from not hovered, so a stream of moves sends a single
              // update.
              if (!hovered)
                {
                  hovered = true;
                  updateStructure();
                }
            });
          }

        public void mouseEntered()
          {
            runSafely(() ->
            {
              if (!hovered)
                {
                  hovered = true;
                  updateStructure();
                }
            });
          }

        public void mouseExited()
          {
            runSafely(() ->
            {
              // Only a change back to not hovered triggers a redraw.
              if (hovered)
                {
                  hovered = false;
                  updateStructure();
                }
            });
          }

        public void mouseClicked(Object value)
          {
            runSafely(() ->
            {
              // An empty id set means the click hit no cluster.
              Set ids = readClusterIds(value);

              if (ids.isEmpty())
                {
                  // Check if debug mode - if so, and if modifier key held, that means we add an SVG shape
                  if (AppResources.isDebugMode() && modifierDown)
                    {
                      List rgb = parseRgbValues(value);
                      // "??" is written when nothing is selected; otherwise the selected ids are
                      // joined with commas, e.g. "4,7".
                      String cid = "??";
                      if (!((Set) selectedIds.get()).isEmpty())
                        {
                          cid = Joiner.on(',').join((Iterable) selectedIds.get());
                        }
                      String svg = StringUtils2.format(
                          "<circle cx=\"%.1f\" cy=\"%.1f\" r=\"%.1f\" clid=\""
                              + "%s"
                              + "\" style=\"fill:none;stroke:none\"/>",
                          rgb.get(0), rgb.get(1), rgb.get(2), cid);
                      Log.log("Added to clipboard: " + svg);
                      ClipboardContent content = new ClipboardContent();
                      content.putString(svg);
                      Clipboard.getSystemClipboard().setContent(content);
                    }
                  else
                    {
                      // A plain click outside any cluster clears the selection.
                      selectedIds.set(null);

                    }
                }
              else
                {
                  if (modifierDown)
                    {
                      // With a modifier the clicked ids are toggled as a group: with {1, 2}
                      // selected, clicking {2} gives {1}, and clicking {3} gives {1, 2, 3}.
                      if (((Set) selectedIds.get()).containsAll(ids))
                        {
                          selectedIds.set(Sets.difference((Set) selectedIds.get(), ids));
                        }
                      else
                        {
                          selectedIds.set(Sets.union((Set) selectedIds.get(), ids));
                        }
                    }
                  else
                    {
                      // Copied because the stored set only wraps what it is given.
                      selectedIds.set(new HashSet(ids));
                    }
                }
            });
          }

        public void mouseDblClicked(Object value)
          {
            runSafely(() ->
            {
              Set ids = readClusterIds(value);

              // Select all clusters when a cluster is double-clicked, unless all of them are already selected
              if (!ids.isEmpty() && !allClusterIds.equals(selectedIds.get()))
                {
                  // A copy is needed because the stored selection wraps the given set, and the
                  // next load clears allClusterIds in place.
                  selectedIds.set(new HashSet(allClusterIds));
                }
            });
          }
      }
  }
