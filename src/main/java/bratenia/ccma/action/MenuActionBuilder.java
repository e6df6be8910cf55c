/*
 * Collects action settings in fields through chained methods that each return the builder, then
 * build() creates a MenuAction, copies the stored values into it, binds any stored menu item or
 * button and adds the stored handler. The String overloads turn text into objects first:
 * graphic(String) loads an image through IconLoader, tooltip(String) and actionIcon wrap text in
 * an ActionIcon, and accelerator(String) parses one or more key combinations. The alias methods at
 * the end only delegate to these.
 */
package bratenia.ccma.action;

import bratenia.ccma.common.IconLoader;
import bratenia.ccma.widgets.ActionIcon;
import bratenia.utils.StringUtils2;

import com.google.common.base.Splitter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.util.Builder;

public final class MenuActionBuilder implements Builder {

	private String text = null;
	private Image graphic = null;
	private Tooltip tooltip = null;
	private KeyCombination accelerator = null;
	private boolean disable = false;
	private EventHandler actionHandler = null;
	private MenuItem menuItem = null;
	private Button button = null;
	
	private MenuActionBuilder() {}
	
	public MenuActionBuilder text(String text) {
		this.text = text;
		return this;
	}

	public MenuActionBuilder graphic(Image graphic) {
		this.graphic = graphic;
		return this;
	}
	
	/**
	 * When StringUtils2.isEmpty reports the uri empty, IconLoader.DEFAULT_ICON is used instead of
	 * leaving the graphic unset.
	 */
	public MenuActionBuilder graphic(String uri) {
		Image i = IconLoader.DEFAULT_ICON;
		if(!StringUtils2.isEmpty(uri)) {
			i = IconLoader.loadImage(uri);
		}
		return graphic(i);
	}
	
	public MenuActionBuilder tooltip(Tooltip tooltip) {
		this.tooltip = tooltip;
		return this;
	}
	
	public MenuActionBuilder actionIcon(String glyph) {
		ActionIcon actionIcon = null;
		if(!StringUtils2.isEmpty(glyph)) {
			actionIcon = new ActionIcon(glyph);
		}
		// The glyph text becomes the tooltip; a null or empty glyph clears it.
		return tooltip(actionIcon);
	}

	public MenuActionBuilder accelerator(KeyCombination accelerator) {
		this.accelerator = accelerator;
		return this;
	}
	
	/**
	 * Example: "Ctrl+S | Shortcut+S | F2" gives primary Ctrl+S and alternatives Shortcut+S and F2;
	 * the separator needs its spaces, so "Ctrl+S|F2" is passed whole to KeyCombination.valueOf.
	 */
	public MenuActionBuilder accelerator(String combinations) {
		KeyCombination key = null;
		if(!StringUtils2.isEmpty(combinations)) {
			if(combinations.contains(" | ")) {
				// Copied into a LinkedList because Guava's splitToList result is immutable and
				// remove(0) must take the primary out.
				List<String> split = new LinkedList<>(Splitter.on(" | ").splitToList(combinations));
				KeyCombination primary = KeyCombination.valueOf((String)split.remove(0));
				// Collecting into a Set drops duplicate alternatives and their order.
				Set alternatives = (Set) split.stream().map(KeyCombination::valueOf).collect(Collectors.toSet());
				key = new AlternativeKeyCombination(primary, 
					(KeyCombination[]) alternatives.toArray(new KeyCombination[0]));
			}
			else {
				key = KeyCombination.valueOf(combinations);
			}
		}
		return accelerator(key);
	}

	public MenuActionBuilder actionHandler(EventHandler actionHandler) {
		this.actionHandler = actionHandler;
		return this;
	}
	
	/**
	 * Values are set before binding, so bindTarget's update calls push the current text, graphic,
	 * accelerator, tooltip and disable state onto the bound item or button.
	 */
	public MenuAction build() {
		MenuAction action = new MenuAction();
		action.setText (this.text);
		action.setGraphic (this.graphic);
		action.setTooltip (this.tooltip);
		action.setAccelerator (this.accelerator);
		action.setDisable (this.disable);
		
		if(menuItem != null) action.bindMenuItem(menuItem);
		if(button != null) action.bindButton(button);
		
		if(actionHandler != null) action.addActionHandler(actionHandler);
		
		return action;
		
	}
	
	public static final MenuActionBuilder builder() { 
		return new MenuActionBuilder();
	};

	/** Starts building an action; the same as {@link #builder()}. */
	public static MenuActionBuilder create() {
		return builder();
	}

	/** The names other code uses for text, graphic, accelerator, tooltip and handler. */
	public MenuActionBuilder name(String text) {
		return text(text);
	}

	public MenuActionBuilder icon(String uri) {
		return graphic(uri);
	}

	public MenuActionBuilder icon(Image graphic) {
		return graphic(graphic);
	}

	public MenuActionBuilder iconPath(String uri) {
		return graphic(uri);
	}

	public MenuActionBuilder hotKey(String combinations) {
		return accelerator(combinations);
	}

	/**
	 * An empty text clears the tooltip rather than creating an empty ActionIcon.
	 */
	public MenuActionBuilder tooltip(String text) {
		return tooltip(StringUtils2.isEmpty(text) ? null : new ActionIcon(text));
	}

	public MenuActionBuilder toolTip(String text) {
		return tooltip(text);
	}

	public MenuActionBuilder onAction(EventHandler<ActionEvent> actionHandler) {
		return actionHandler(actionHandler);
	}
	
	/**
	 * Implements {@link KeyCombination}s with alternative sequences of {@link KeyCombination}s
	 * that can be used.
	 */
	private class AlternativeKeyCombination extends KeyCombination {
	
		/** The primary key combination that is displayed when this key combination is shown. */
		private final KeyCombination primary;
		
		/** The key combination alternatives which all function as full alternatives for Primary. */
		private final Set alternatives = new HashSet<>();
		
		/**
		 * Create a new {@link AlternativeKeyCombination}.
		 * @param primary
		 * @param alternatives
		 */
		private AlternativeKeyCombination(KeyCombination primary, KeyCombination...alternatives) {
			// Passing the primary's modifier states means the modifier getters report the
			// primary's modifiers, not those of the alternatives.
			super(primary.getShift(), primary.getControl(), primary.getAlt(), primary.getMeta(), primary.getShortcut());
			this.primary = primary;
			if(alternatives != null) this.alternatives.addAll(Arrays.asList(alternatives));
		}
	
		/**
		 * Matches when the primary or any alternative matches; the loop stops at the first
		 * matching alternative.
		 */
		@Override public boolean match(KeyEvent event) { 
			boolean eventMatch = false;
			for(KeyCombination kc: (Set<KeyCombination>) alternatives) {
				if(kc.match(event)) {
					eventMatch = true;
					break;
				}
			}
			return primary.match(event) || eventMatch; 
		}
		/**
		 * Display text, name and toString come from the primary only, so a menu item shows just
		 * the primary combination.
		 */
		@Override public String getDisplayText() { return primary.getDisplayText(); }
		@Override public String toString() { return primary.toString(); }
		@Override public String getName() { return primary.getName(); }
		
		/**
		 * Summing the alternatives' hashes ignores their order, consistent with the Set equality
		 * in equals.
		 */
		@Override public int hashCode() { 
			int i = 0;
			for(KeyCombination kc: (Set<KeyCombination>) alternatives) {
				i += kc.hashCode();
			}
			return primary.hashCode() + i;
		}
		
		/**
		 * Only another AlternativeKeyCombination can be equal; a plain KeyCombination equal to the
		 * primary is not.
		 */
		@Override public boolean equals(Object o) { 
			if(o instanceof AlternativeKeyCombination) {
				AlternativeKeyCombination ak = (AlternativeKeyCombination) o;
				return primary.equals(ak.primary) && alternatives.equals(ak.alternatives);
			}
			return false;
		}
	}
	
}
