package bratenia.ccma.widgets;

import bratenia.utils.events.FxThreads;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.SplitPane;

/**
 * Implementation of the {@link SplitPane} that applies saved divider positions to itself whenever its size changes,
 * until 1.5 seconds have passed since it was first laid out.
 */
public final class RestoringSplitPane extends SplitPane
{
   /** Most recently set divider positions, for multiple, accommodating resizes within a short window. */
   private double[] dividerPositions = null;

   /** Time at which the pane was first laid out. */
   private long firstLayoutTime = -1L;


   /**
    * Sets the default positions and a change listener to adjust itself, according to those positions, which stays
    * registered until 1.5 seconds after the pane was first laid out.
    *
    * @param dividerPositions Desired divider positions or {@code null} to remove model
    */
   public RestoringSplitPane(double... dividerPositions)
   {
      setSavedDividerPositions(dividerPositions);
   }


   /**
    * Accepts new divider positions (or lack thereof).
    * <p>
    * Note:  Each call adds another size listener.
    *
    * @param dividerPositions positions, assumed to be sorted, or null if divider should not be affected
    */
   public void setSavedDividerPositions(double... dividerPositions)
   {
      // verify positions exist, or treat as none

      this.dividerPositions = (((dividerPositions == null) || (dividerPositions.length == 0)) ? null : dividerPositions.clone());

      // Raw types are used so one listener instance can be registered on both the width and height
      // properties.
      ChangeListener listener = new ChangeListener()
      {
         @Override
         public void changed(ObservableValue value, Object oldValue, Object newValue)
         {
            onSizeChanged(value, (Number) oldValue, (Number) newValue);
         }


         public void onSizeChanged(ObservableValue value, Number oldValue, Number newValue)
         {
            double[] positions    = RestoringSplitPane.this.dividerPositions;
            // This stays false until the first layout has happened, so resizes before that always
            // reapply the positions.
            boolean  safeToRemove = (RestoringSplitPane.this.firstLayoutTime > 0L) &&
                                    ((System.currentTimeMillis() - RestoringSplitPane.this.firstLayoutTime) > 1500L);

            // apply now and again later on the FX thread

            if ((positions != null) && (!safeToRemove))   // otherwise, too late
            {
               applyDividerPositions();
               // The positions are applied again on a later pulse, because layout done after this
               // resize can move the dividers.
               FxThreads.runLater(this::applyDividerPositions);
            }

            if (safeToRemove)
            {
               // Only this listener is removed. Listeners added by earlier calls to
               // setSavedDividerPositions remove themselves on their own next resize.
               RestoringSplitPane.this.widthProperty().removeListener(this);
               RestoringSplitPane.this.heightProperty().removeListener(this);
            }
         }

         private void applyDividerPositions()
         {
            double[] positions = RestoringSplitPane.this.dividerPositions;

            if (positions != null)
            {
               for (int i = 0; i < positions.length; i++)
               {
                  // Index i matches divider i. Extra positions beyond the number of dividers
                  // depend on SplitPane's own handling.
                  RestoringSplitPane.this.setDividerPosition(i, positions[i]);
               }
            }
         }
      };

      this.widthProperty().addListener(listener);
      this.heightProperty().addListener(listener);
   }


   @Override protected void layoutChildren()
   {
      super.layoutChildren();

      // Only the first layout is recorded, so the 1.5 second window is measured from that moment.
      if (this.firstLayoutTime <= 0L)
      {
         this.firstLayoutTime = System.currentTimeMillis();
      }
   }

   /** Restores the saved positions of both dividers (a split pane with both side bars). */
   public void restoreDividers(double leftPosition, double rightPosition)
   {
      setSavedDividerPositions(leftPosition, rightPosition);
   }

   /** Restores the saved position of the only divider. */
   public void restoreDivider(double position)
   {
      setSavedDividerPositions(position);
   }
}
