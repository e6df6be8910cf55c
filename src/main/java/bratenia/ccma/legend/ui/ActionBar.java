/*
 * Shows a right-aligned row of buttons that mirrors the observable list of actions. Any change to
 * the list schedules a rebuild task that reuses the existing button for each action still present,
 * creates buttons for new actions and releases buttons whose action was dropped. Each button
 * applies the icon hover effect to its graphic while hovered.
 */
package bratenia.ccma.legend.ui;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.widgets.ShortcutButton;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.effect.Effect;
import javafx.scene.layout.HBox;
import bratenia.utils.events.CoalescingTask;

final class ActionBar extends HBox
{
    // -- Fields ---------------------------------------------------------------

    private final ObservableList<MenuAction> actions = FXCollections.observableArrayList();


    // -- Constructors ---------------------------------------------------------

    ActionBar()
    {
        // Spacing between buttons is a quarter of a scaled unit.
        super(UiScale.scale(0.25));
        setAlignment(Pos.CENTER_RIGHT);
        CoalescingTask coalescer = new CoalescingTask()
        {
            @Override public void run()
            {
                List<LegendActionButton> newChildren = new ArrayList<>();
                for (MenuAction action : actions)
                {
                    // Reusing by action keeps button state; e.g. going from [A, B] to [B, C] keeps
                    // B's button, makes one for C and releases A's.
                    LegendActionButton button = findButton(action);
                    newChildren.add(button == null ? new LegendActionButton(action) : button);
                }
                // Computed before setAll so it holds exactly the old children not reused; the cast
                // below relies on every child being a LegendActionButton.
                Set<Node> removed = new HashSet<>(getChildren());
                removed.removeAll(newChildren);
                getChildren().setAll(newChildren);
                // Let all of the removed nodes know they need to tidy up their resources.
                for (Node legendActionButton : removed)
                {
                    ((LegendActionButton) legendActionButton).release();
                }
            }
        };
        // Any list change, including a reorder, triggers a full rebuild.
        actions.addListener((InvalidationListener) observable -> coalescer.schedule());
    }



    // -- Public ---------------------------------------------------------------

    @Override
    protected double computePrefHeight(double width)
    {
        double prefHeight = super.computePrefHeight(width);
        // An empty bar reports 0, so it falls back to 27 scaled units to keep its height stable.
        return prefHeight == 0? 27*UiScale.factor :prefHeight;//use 27 scaled units when prefHeight is not defined
    }


    /** Returns the list of actions. */
    final ObservableList<MenuAction> getActions()
    {
        return actions;
    }


    // -- Private --------------------------------------------------------------

    private LegendActionButton findButton(MenuAction action)
    {
        Preconditions.checkNotNull(action);

        for (Node node : getChildren())
        {
            // Children are only ever set by the rebuild, so any other node type means broken
            // state.
            if (!(node instanceof LegendActionButton)) throw new IllegalStateException();
            LegendActionButton button = (LegendActionButton) node;
            // Matches by identity, so two equal but distinct actions each get their own button.
            if (button.action == action) return button;
        }

        return null;
    }


    // -- Inner Classes --------------------------------------------------------

    private class LegendActionButton extends ShortcutButton
    {
        private final MenuAction action;

        private LegendActionButton(MenuAction action)
        {
            super(action);
            Preconditions.checkNotNull(action);
            this.action = action;
            // Negative infinity is Region.USE_PREF_SIZE, so the button never shrinks below its
            // preferred width.
            setMinWidth(Double.NEGATIVE_INFINITY);
            getStyleClass().addAll("legend-action-button", "icon-button");
            Effect effect = IconLoader.hoverEffect();
            hoverProperty().addListener((ChangeListener) (observable, oldValue, newValue) ->
                getGraphic().setEffect((((Boolean) newValue).booleanValue()) ? effect : null) );
        }


        private void release()
        {
            // Called only after the button leaves the bar, detaching it from its action.
            action.unbindTarget((Object) this);
        }
    }

}
