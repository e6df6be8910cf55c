package bratenia.ccma.filter;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.core.ui.widgets.handlers.KeyEventHandler;
import bratenia.ccma.ui.field.StringField;
import bratenia.ccma.markup.UiScale;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.EventBus;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * Text field that turns its contents into a {@link FilterTerm} using the selected {@link FilterFactory}.  Whenever the active term changes, the
 * registered {@link QuickFilterListener} objects are notified; it is up to these listeners to actually apply the filter.
 * <p>
 * The available {@link FilterFactory} objects are provided via the backing {@link #getStoredValue} method.  When more than one is available, a
 * drop-down menu allows the user to select the one used to generate the {@link FilterTerm}.
 *
 * @see FilterFactory
 * @see FilterTerm
 */
public abstract class QuickFilterField extends StringField
  {
    // Shared icons
    private static final Image filterMenuIcon =
        IconLoader.loadImage("/graphics/icons/common/16x16/quickfilter.menu.png");
    private static final Image filterNoMenuIcon = IconLoader.loadImage(
        "/graphics/icons/common/16x16/quickfilter.nomenu.png");
    private static final Image clearIcon =
        IconLoader.loadImage("/graphics/icons/common/16x16/clear.png");

    // Listener API
    private final EventBus listenerHelper = new EventBus();

    // Declarations
    private QuickFilterMenu menu;

    private FilterFactory selectedFilter = null;
    private FilterTerm activeTerm = null;

    private ActionHandler menuActionHandler;
    private ChangeListener<String> textListener;
    private KeyEventHandler keyFilterHandler;

    public QuickFilterField()
      {
        super("", true);
        getStyleClass().add("quick-filter");

        // Set default props
        setPrefWidth(UiScale.scale(18.0));
        setMinWidth(Double.NEGATIVE_INFINITY);
        setPromptText(CommonMessages.quickFilterFieldTitleText$);

        // Set up component
        menu = getStoredValue().size() > 1 ? new QuickFilterMenu(this) : null;

        // Customize component
        refreshControls();
        // Handlers go in before the default filter is selected, so the text set by that first
        // selection already runs through the text listener.
        installHandlers();

        // Set initial filter
        FilterFactory defaultFilter = getDefaultFilter();
        // The default is the first stored factory, so getStoredValue must return a non-empty list
        // before this constructor runs.
        selectFilter(defaultFilter);
      }

    private void installHandlers()
      {
        // Re-resolve the filter whenever the text changes
        textListener = (obs, ov, nv) ->
        {
          // The filter is re-resolved on every edit, so typed text can switch the selected factory
          // to one that accepts it.
          String term = getValue();
          applyFilter(resolveFilter(selectedFilter, term), term);
          updateClearButton();
        };

        this.textProperty().addListener(textListener);

        // Add listener to clear button to reset filter to default state, and commit
        setRightAction(e -> applyState(true, true));

        // Add key listener to field to commit value
        keyFilterHandler = e ->
        {
          // Escape clears the filter back to the default, reverts the field and moves focus away;
          // Enter and the arrow keys keep the current text and commit it.
          if (KeyCombination.valueOf("ESC").match(e))
            {
              applyState(true, true);
              revert();
              e.consume();
            }
          else if (
              KeyCombination.valueOf("ENTER").match(e) ||
              KeyCombination.valueOf("DOWN").match(e) ||
              KeyCombination.valueOf("UP").match(e))
            {
              applyState(false, true);
              commit();
              e.consume();
            }
        };
        // Added as an event filter, not a handler, so these keys are caught and consumed before
        // the text field itself reacts to them.
        this.addEventFilter(KeyEvent.KEY_PRESSED, keyFilterHandler);

        // Add listener to quickFilterMenu
        menuActionHandler = new ActionHandler()
          {
            public void handleAction(ActionEvent e)
              {
                MenuItem item = (MenuItem) e.getTarget();
                // Each menu item is expected to carry its factory as user data; the cast fails if
                // an item carries anything else.
                FilterFactory filter = (FilterFactory) item.getUserData();
                selectFilter(filter);
              }

            @Override
            public void handle(ActionEvent event)
              {
                handleAction(event);
              }
          };
        // Only access menu action handler if has functioning menu
        if (menu != null)
          {
            menu.setOnAction(menuActionHandler);
          }
      }

    private void removeHandlers()
      {
        this.textProperty().removeListener(textListener);
        setRightAction((EventHandler) null);
        this.removeEventFilter(KeyEvent.KEY_PRESSED, keyFilterHandler);
        if (menu != null)
          {
            menu.setOnAction(null);
          }
      }

    /**
     * Detaches the handlers, resets the field to the default filter with empty text and disposes the filter menu.
     */
    public void dispose()
      {
        // Handlers are removed first so the reset below does not fire the text listener back into
        // this field.
        removeHandlers();
        applyFilter(getDefaultFilter(), "");
        if (menu != null)
          {
            menu.dispose();
          }
      }

    public FilterTerm getActiveTerm()
      {
        return activeTerm;
      }

    /** Same as {@link #getActiveTerm()}. */
    public FilterTerm getFilterTerm()
      {
        return getActiveTerm();
      }

    public void applyState(boolean reset, boolean updateFocus)
      {
        if (reset)
          {
            applyFilter(getDefaultFilter(), "");
            commitOrRevert();
          }

        if (updateFocus)
          {
            // Focus goes to the scene root, so getScene must not be null when this is called.
            getScene().getRoot().requestFocus();
          }
      }

    public void selectFilter(FilterFactory newFilter)
      {
        Preconditions.checkNotNull(newFilter);
        // Only factories returned by getStoredValue can be selected.
        Preconditions.checkArgument(getStoredValue().contains(newFilter));

        if (!ObjectUtils.equal(selectedFilter, newFilter))
          {
            selectedFilter = newFilter;
            String normalized = getText().trim();
            // When the current text cannot form a term under the new factory, the field takes on
            // that factory's default text instead.
            FilterTerm term = newFilter.createTerm(this, normalized);
            if (term == null)
              {
                applyFilter(newFilter, newFilter.getDefaultText(this));
              }
            else
              {
                applyFilter(newFilter, normalized);
              }
          }
      }

    /** The listener is told when the filter changes. */
    public final void addRefilterListener(QuickFilterListener filterListener)
      {
        listenerHelper.subscribe(filterListener);
      }

    final public void removeRefilterListener(QuickFilterListener filterListener)
      {
        if (filterListener != null)
          {
            // This only unsubscribes the given listener; a null listener is ignored.
            listenerHelper.unsubscribe(filterListener, new Object[0]);
          }
      }

    protected List<FilterFactory> getStoredValue()
      {
        return getFilters();
      }

    /** The kinds of filter the field offers, the default first; the name some fields define. */
    protected List getFilters()
      {
        throw new IllegalStateException("quick filter field offers no filters");
      }

    /** Same as {@link #applyState(boolean, boolean)}. */
    public void reset(boolean resetFilter, boolean requestFocus)
      {
        applyState(resetFilter, requestFocus);
      }

    protected FilterFactory getDefaultFilter()
      {
        return getStoredValue().get(0);
      }

    protected final FilterFactory getSelectedFilter()
      {
        return selectedFilter;
      }

    /**
     * Signal listeners that a filter change has occurred.
     */
    protected final void notifyQuickFilterChanged()
      {
        listenerHelper.publish(quickFilterListener -> ((QuickFilterListener) quickFilterListener).quickFilterChanged());
      }

    private void applyFilter(FilterFactory filter, String term)
      {
        Preconditions.checkNotNull(term);
        Preconditions.checkNotNull(filter);

        // Parse term text
        FilterTerm newFilterTerm = null;
        if (!StringUtils2.isNullOrEmpty(term))
          {
            // A factory that returns null for non-empty text makes this throw, so callers pass
            // text that resolveFilter or selectFilter has already checked.
            newFilterTerm = filter.createTerm(this, term.trim());
            if (newFilterTerm == null)
              {
                throw new IllegalArgumentException();
              }
          }

        selectedFilter = filter;

        // Listeners and the "quick-filtered" style are only updated when the term really changes,
        // judged by term equality on normalized text.
        if (!ObjectUtils.equal(activeTerm, newFilterTerm))
          {
            activeTerm = newFilterTerm;
            pseudoClassStateChanged(PseudoClass.getPseudoClass(
                    "quick-filtered"),
                activeTerm != null);
            notifyQuickFilterChanged();
          }
        // The text is set last, after the term has been applied, which fires the text listener
        // again with the same value.
        setText(term);
      }

    private FilterFactory resolveFilter(
        final FilterFactory currentFilter, final String term)
      {
        // If the current filter does not accept the text, use the first filter that does
        FilterFactory filter = null;
        final String resolveText = term.trim();
        // The first pass picks the first factory in list order that accepts the trimmed text.
        // Empty text never switches the factory.
        if (!resolveText.isEmpty() && !currentFilter.accepts(resolveText))
          {
            for (FilterFactory f : getStoredValue())
              {
                if (f.accepts(resolveText))
                  {
                    filter = f;
                    break;
                  }
              }
          }

        // Else, if the current filter cannot create a term, use the first filter that can
        if (filter == null)
          {
            // The second pass runs only when no accepting factory was found, and picks the first
            // factory that can build a term. This keeps applyFilter from throwing.
            if (currentFilter.createTerm(this, resolveText) == null)
              {
                for (FilterFactory f : getStoredValue())
                  {
                    if (f.createTerm(this, resolveText) != null)
                      {
                        filter = f;
                        break;
                      }
                  }
              }
          }

        // Else keep the current filter
        if (filter == null)
          {
            filter = currentFilter;
          }
        return filter;
      }

    private void refreshControls()
      {
        setLeftIcon(menu == null ? filterNoMenuIcon : filterMenuIcon, null);
        setRightIcon(clearIcon, null);

        // Add menu component
        if (menu != null)
          {
            setLeftPopup(menu);
          }

        updateClearButton();
      }

    private void updateClearButton()
      {
        // The clear icon is shown only while a term is active.
        if (this.getActiveTerm() != null)
          {
            this.setRightIcon(clearIcon, null);
          }
        else
          {
            this.setRightIcon((Image) null, (Tooltip) null);
          }
      }
  }
