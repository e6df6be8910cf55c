/*
 * Shows the wizard's back, next, finish and cancel buttons in a row and keeps them in step with
 * the wizard's state. The constructor builds the layout, then attach registers a step listener on
 * the WizardState and a page listener that is moved to each new current page; both call
 * updateButtons to recompute visibility and disabled flags. Button clicks go through one handler
 * that calls previous, next, close or cancel on the wizard. dispose undoes attach and should be
 * called once, when the dialog closes.
 */
package bratenia.ccma.ui.step;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.markup.UiScale;
import bratenia.utils.Platform2;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Polygon;

final class WizardButtonBar extends HBox {
   /** The width of the arrow graphics. */
   private static final double ARROW_WIDTH = UiScale.scale(0.5);

   /** The height of the arrow graphics. */
   private static final double ARROW_HEIGHT = UiScale.scale(0.8333);

   /** The spacing and padding unit. */
   private static final double PADDING = UiScale.scale(0.4167);

   /**
    * Source of every navigation flag and the target of all button actions.
    */
   private final Wizard wizard;

   private final Button nextButton = new ShortcutButton(CommonMessages.wizardNextButtonText$);
   private final Button previousButton = new ShortcutButton(CommonMessages.wizardPreviousButtonText$);
   private final Button finishButton = new ShortcutButton(CommonMessages.wizardFinishButtonText$);
   private final Button cancelButton = new ShortcutButton(CommonMessages.wizardCancelButtonText$);
   /**
    * Both listeners are kept so that detach can remove the exact instances that attach added.
    */
   private StepListener stepListener;
   private Refreshable wizardListener;

   WizardButtonBar(Wizard wizard) {
      super(PADDING);
      Preconditions.checkNotNull(wizard);
      this.wizard = wizard;

      // Binding managed to visible means a hidden button also gives up its space, so the row
      // closes up instead of leaving a gap.
      nextButton.managedProperty().bind(nextButton.visibleProperty());
      finishButton.managedProperty().bind(finishButton.visibleProperty());
      previousButton.managedProperty().bind(previousButton.visibleProperty());

      buildLayout();
      attach();
   }

   /** Detaches the listeners and button handlers. */
   void dispose() {
      detach();
   }

   private void buildLayout() {
      setPadding(new Insets(PADDING * 2));
      setAlignment(Pos.CENTER_RIGHT);

      cancelButton.setCancelButton(true);

      // The triangle's tip sits at x = 0 and its base at x = ARROW_WIDTH, so it points left, which
      // suits the back button.
      Polygon left = new Polygon(0, 0, ARROW_WIDTH, ARROW_HEIGHT / 2, ARROW_WIDTH, -ARROW_HEIGHT / 2);
      left.setStyle("-fx-fill: linear-gradient(from 25% 25% to 100% 100%, derive(-fx-color, -20%), black);");
      previousButton.setGraphic(left);

      Polygon right = new Polygon();
      // The next arrow copies the same points and is mirrored by the right-to-left orientation, so
      // it points right.
      right.getPoints().addAll(left.getPoints());
      right.setStyle(left.getStyle());
      right.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
      nextButton.setGraphic(right);

      // Places the arrow after the label text on the next button.
      nextButton.setStyle("-fx-content-display: right;");

      // On Mac, cancel comes first with a gap on its right; elsewhere it comes last with a gap on
      // its left.
      if(Platform2.isMac()) {
         HBox.setMargin(cancelButton, new Insets(0, PADDING, 0, 0));
         getChildren().addAll(cancelButton, previousButton, nextButton, finishButton);
      } else {
         HBox.setMargin(cancelButton, new Insets(0, 0, 0, PADDING));
         getChildren().addAll(previousButton, nextButton, finishButton, cancelButton);
      }
   }

   private void attach() {
      final WizardState state = wizard.getState();
      stepListener = new StepListener() {
         @Override
         public void onStepChanged(String oldPage, String newPage) {
            WizardPage page = wizard.getCurrentPage();

            // oldPage is null on the first step change, when no page has been listened to yet.
            if(oldPage != null) {
               /* Stop listening to the page being left. */
               state.getPage(oldPage).removeListener(wizardListener);
            }
            page.addListener(wizardListener);

            updateButtons();

            // Runs later on the FX thread and then focuses the first button that is visible and
            // enabled, checked in the order next, finish, previous, cancel.
            FxThreads.runLater(() -> {
               Button defaultButton = null;
               if(nextButton.isVisible() && !nextButton.isDisabled()) {
                  nextButton.requestFocus();
                  defaultButton = nextButton;
               } else if(finishButton.isVisible() && !finishButton.isDisabled()) {
                  finishButton.requestFocus();
                  defaultButton = finishButton;
               } else if(previousButton.isVisible() && !previousButton.isDisabled()) {
                  previousButton.requestFocus();
               } else {
                  cancelButton.requestFocus();
               }

               // All three flags are cleared first, so at most one button is default. Only next or
               // finish can take Enter; previous may get focus but never becomes default.
               previousButton.setDefaultButton(false);
               nextButton.setDefaultButton(false);
               finishButton.setDefaultButton(false);

               if(defaultButton != null) {
                  defaultButton.setDefaultButton(true);
               }
            });
         }

         @Override
         public void onBusyChanged() {
            updateButtons();
         }

         @Override
         public void onPageAdded() {
            updateButtons();
         }

         @Override
         public void onPageRemoved() {
            updateButtons();
         }

         @Override
         public void onPathChanged() {
            updateButtons();
         }
      };
      state.addStepListener(stepListener);

      // One handler serves all four buttons and picks the wizard call by comparing the event
      // source by identity.
      ActionHandler handler = event -> {
         Object source = event.getSource();
         if(source == previousButton) {
            wizard.previous();
         } else if(source == nextButton) {
            wizard.next();
         } else if(source == finishButton) {
            // Finish closes without setting the cancelled flag, so showAndGetResult returns the
            // settings rather than null.
            wizard.close();
         } else if(source == cancelButton) {
            wizard.cancel();
         }
      };
      previousButton.setOnAction(handler);
      nextButton.setOnAction(handler);
      finishButton.setOnAction(handler);
      cancelButton.setOnAction(handler);

      wizardListener = new ChangeListener2() {
         @Override
         public void onCompleteChanged() {
            updateButtons();
         }

         /** The page's validity and next state decide the buttons too. */
         @Override
         public void onChange() {
            updateButtons();
         }
      };
   }

   /**
    * Removes the listener from the page that is current at dispose time, which is the page
    * onStepChanged last subscribed it to.
    */
   private void detach() {
      wizard.getState().removeStepListener(stepListener);
      previousButton.setOnAction(null);
      nextButton.setOnAction(null);
      finishButton.setOnAction(null);
      cancelButton.setOnAction(null);
      wizard.getCurrentPage().removeListener(wizardListener);
   }

   /**
    * Does nothing until the wizard has a current page.
    */
   private void updateButtons() {
      WizardPage current = wizard.getCurrentPage();
      if(current != null) {
         boolean pageComplete = current.isComplete();
         boolean isBusy = wizard.isBusy();
         previousButton.setVisible(!wizard.isFirstStep());
         // While busy, next and finish are both shown. When not busy, a last step shows only
         // finish and any other step shows only next.
         nextButton.setVisible(isBusy || !wizard.isLastStep());
         finishButton.setVisible(isBusy || wizard.isLastStep());

         /* Page state. */
         nextButton.setDisable(pageComplete || !wizard.isNextEnabled());
         // While the page is complete, which WizardStep sets for the length of its run, every
         // button is disabled, cancel included.
         previousButton.setDisable(pageComplete || !wizard.isBackEnabled());
         finishButton.setDisable(pageComplete || !wizard.isFinishEnabled());

         /* Always enabled if the current page is not complete. */
         cancelButton.setDisable(pageComplete);
      }
   }

}
