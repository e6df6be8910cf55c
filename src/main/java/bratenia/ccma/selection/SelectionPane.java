package bratenia.ccma.selection;

import bratenia.ccma.core.document.state.ProjectAdapter;
import bratenia.ccma.core.document.state.ProjectListener;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.a.b.quickfilter.CommentFilter;
import bratenia.ccma.a.b.quickfilter.CompositeFilter;
import bratenia.ccma.a.b.quickfilter.IdFilter;
import bratenia.ccma.a.b.quickfilter.NameColumnFilter;
import bratenia.ccma.filter.QuickFilterField;
import bratenia.ccma.table.view.ColumnTableBase;
import bratenia.ccma.filter.FilterTerm;
import bratenia.ccma.filter.QuickFilterListener;
import bratenia.ccma.core.ui.widgets.handlers.KeyEventHandler;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.cache.SelectionListener;
import bratenia.ccma.cache.SelectionObserver;
import bratenia.ccma.compoundset.PredefinedSetItem;
import bratenia.ccma.overlaylines.OverlayLines;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventTarget;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * Selection pane that allows analytes to be filtered by either name or by regions of interest.
 */
public final class SelectionPane extends QuickFilterField {
	
	/**
	 * The system context.
	 */
	private final ProfilerApplication context;
	
	/**
	 * Filter combining all of the other filters.
	 */
	public static final CompositeFilter combinedFilter;
	
	public static final NameColumnFilter fallbackFilter = new NameColumnFilter();
	
	private static final IdFilter spectrumFilter;
	
	private static final CommentFilter compoundFilter = new CommentFilter();
	
	private static final PeakRegionFilter peakFilter;
	
	/**
	 * The filters available to the user.
	 */
	private static final List filterList;
	
	//	Initializes the filters:
	static {
		spectrumFilter = new IdFilter();
		
		peakFilter = new PeakRegionFilter();
		
		//	Collate all of the filters into one place:
		List fList = Lists.newArrayList();
		fList.add(fallbackFilter);
		fList.add(compoundFilter);
		fList.add(spectrumFilter);
		fList.add(peakFilter);
		combinedFilter = new CompositeFilter(fList);
		
		//	Now add the combined filter itself to the list:
		fList.add(0, combinedFilter);
		
		//	Ensure that the filters can't be removed later:
		filterList = Collections.unmodifiableList(fList);
	}
	
	/**
	 * IDs of the active compound sets, excluding predefined ones.
	 */
	private final Set activeSetIds = new HashSet();

	/**
	 * Constructor.
	 * @param context The system context.
	 */
	public SelectionPane(ProfilerApplication context) {
		Preconditions.checkNotNull(context);

		this.context = context;
		
		//	Install the handlers:
		installHandlers();
	}
	
	private StateListener m_activeCsetHandler;
	private SelectionObserver m_compoundSelectionHandler;
	private QuickFilterListener m_refilteringHandler;
	private KeyEventHandler m_keyReleaseHandler;
	private ProjectListener m_projectChangeHandler;
	private ChangeListener<Scene> m_sceneHandler;
	private Parent m_keyFilterRoot;
	
	private void installHandlers() {
		//	For active sets:
		final OverlayLines lines = context.getOverlayLines();
		m_activeCsetHandler = changed -> {
			Set detectedIds = new HashSet();
			for (CompoundSet s : 
					lines.getActiveCsets()) {
				if (s instanceof PredefinedSetItem) {
					continue;
				}
				detectedIds.add(s.getUuid());
			}
			
			//	No changes?
			if (detectedIds.equals(activeSetIds)) {
				return;
			}
			
			//	Otherwise need to record the changes:
			activeSetIds.clear();
			activeSetIds.addAll(detectedIds);
			
			// The filter is reset but focus is left where it is, because this change is not driven
			// by the user.
			reset(true, false);
		};
		lines.addListener(m_activeCsetHandler, OverlayLines.ChangeEvent.ACTIVE_CSET_UUIDS);
		
		//	For project changes, reset the filter:
		m_projectChangeHandler = new ProjectAdapter() {
			@Override
			public void documentChanged(DocumentFile file) {
				projectChanged();
			}
			@Override
			public void projectChanged() {
				SelectionPane.this.reset(true, true);
			}
		};
		context.addProjectListener(m_projectChangeHandler);
		
		//	For compound loading:
		m_compoundSelectionHandler = new SelectionListener() {
			@Override
			public void loadingFinished() {
				// The compound table is only refreshed when peak filtering is active, alone or in the
				// combined filter, because only that filter depends on loaded compound data. Setting
				// null first forces a re-filter even when the term is unchanged.
				if (SelectionPane.this.getSelectedFilter() == peakFilter
						|| SelectionPane.this.getSelectedFilter() == combinedFilter) {
					/* Force the compound table to be updated */
					((ColumnTableBase)context.getCompoundsPane()).setFilter((FilterTerm) null);
					((ColumnTableBase)context.getCompoundsPane()).setFilter(SelectionPane.this.getFilterTerm());
				}
			}
		};
		lines.getCompoundSelection().addListener(m_compoundSelectionHandler);

		//	For re-filtering when triggered:
		m_refilteringHandler = () -> ((ColumnTableBase)context.getCompoundsPane()).setFilter(getFilterTerm());
		addRefilterListener(m_refilteringHandler);
		
		//	For escape key resetting:
		m_keyReleaseHandler = event -> {
			KeyEvent ke = (KeyEvent)event;
			EventTarget target = ke.getTarget();
			// Escape only acts when a filter term is active, and only when the key targets one of
			// the listed controls. Otherwise the event passes on unconsumed.
			if (getFilterTerm() == null) {
				return;
			} else if (!KeyCombination.valueOf("ESC").match(ke)) {
				return;
			} else if (target == context.getCompoundsPane() || 
					target == context.getCompoundsSelector() || 
					target == context.getProfilerView()) {
				reset(true, true);
				ke.consume();
			}
		};
		m_sceneHandler = new ChangeListener<Scene>() {
			@Override
			public void changed(ObservableValue<? extends Scene> observable, Scene oldValue, Scene newValue) {
				// A scene without a root is skipped, and the listener stays installed until a
				// usable scene appears. After that it removes itself, so the key filter is added
				// only once.
				if (newValue == null || newValue.getRoot() == null) {
					return;
				}
				m_keyFilterRoot = newValue.getRoot();
				m_keyFilterRoot.addEventFilter(KeyEvent.KEY_PRESSED,
						m_keyReleaseHandler);
				sceneProperty().removeListener(this);
			}
		};
		sceneProperty().addListener(m_sceneHandler);
	}
	
	private void removeHandlers() {
		OverlayLines lines = context.getOverlayLines();
		lines.removeListener(m_activeCsetHandler);
		context.removeProjectListener(m_projectChangeHandler);
		lines.getCompoundSelection().removeListener(m_compoundSelectionHandler);
		removeRefilterListener(m_refilteringHandler);
		// The key filter is attached to the scene root it was installed on, which is detached
		// even if the pane has since left its scene.
		sceneProperty().removeListener(m_sceneHandler);
		if (m_keyFilterRoot != null) {
			m_keyFilterRoot.removeEventFilter(KeyEvent.KEY_PRESSED, m_keyReleaseHandler);
			m_keyFilterRoot = null;
		}
	}
	
	@Override
	public void dispose() {
		//	Remove handlers:
		removeHandlers();
		
		//	Clear any data we were tracking for comparison:
		activeSetIds.clear();
		
		super.dispose();
	}
	
	@Override
	protected List getFilters() {
		return filterList;
	}

	@Override
	public void reset(boolean resetFilter, boolean requestFocus) {
		super.reset(resetFilter, requestFocus);
		if (requestFocus) {
			context.getCompoundsPane().requestFocus();
		}
	}
	
	/**
	 * Gets the system context.
	 * @return The system context.
	 */
	final ProfilerApplication getContext() {
		return context;
	}
}
