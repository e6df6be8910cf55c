package bratenia.ccma.ui.step;

import bratenia.ccma.ui.scene.DialogStage;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

/**
 * A class for executing a task on the {@link Wizard}.
 */
public abstract class WizardStep extends AbstractTask {
   /** The page this step runs for. */
   private final WizardPage page;
   /** Whether the wizard is cancelled when the progress window times out. */
   private boolean autoClose;
   /** The close mode of the progress window. */
   private final DelayedWindow.CloseMode buttonType;
   /** Whether the progress window should remain open. */
   private final boolean keepOpen;
   /** The current progress window. */
   private DelayedWindow currentTask = DelayedWindow.EMPTY;

   /**
    * Creates a step.
    * 
    * @param page
    *           The page to execute the step for.
    * @param buttonType
    *           The close mode of the progress window.
    * @param autoClose
    *           Whether the wizard should be cancelled if a timeout occurs.
    * @param keepOpen
    *           Whether the progress window should remain open.
    */
   public WizardStep(WizardPage page, DelayedWindow.CloseMode buttonType, boolean autoClose, boolean keepOpen) {
      super(false, false);
      if(page == null || buttonType == null) {
         throw new IllegalArgumentException();
      }
      this.page = page;
      this.buttonType = buttonType;
      this.autoClose = autoClose;
      this.keepOpen = keepOpen;
   }

   /**
    * This will make sure the {@link #currentTask} is closed after completion.
    */
   @Override
   public void run() {
      // Runs off the FX thread; the page is marked complete for the whole step so its inputs and
      // the wizard navigation stay disabled.
      super.run();
      try {
         page.setComplete(true);
         /* Opens the progress window unless skipped. */
         if(!shouldSkip()) {
            openTask(getStepId(), buttonType, keepOpen);
         }
         prepare();
         // The progress window clock is read after prepare, so a step that outlasted its window
         // counts as cancelled.
         boolean timedOut = currentTask.getCancelToken().isExpired();
         setCancelled(isCancelled() || timedOut);

         // A timeout is only possible when the window has a close mode other than NONE.
         assert !timedOut || buttonType != DelayedWindow.CloseMode.NONE;

         Wizard wizard = page.getWizard();
         if(!wizard.isCancelled()) {
            // On a timeout with autoClose the window is released instead of closed, and the wizard
            // is then cancelled rather than completing the step.
            if(timedOut && autoClose) {
               releaseTask();
            } else {
               currentTask.close();
            }
            // complete() and cancel() always run on the FX thread, and not at all if the wizard
            // was cancelled during prepare.
            FxThreads.runOnFxThread(() -> {
               if(timedOut && autoClose) {
                  wizard.cancel();
               } else {
                  complete();
               }
            });
         }
      } finally {
         // Always releases the window and re-enables the page, even when prepare throws.
         releaseTask();
         page.setComplete(false);
      }
   }

   /** Closes the progress window if it is open. */
   protected final void releaseTask() {
      // Must not run on the FX thread; the assertion rejects it.
      FxThreads.assertFxThread(false);
      currentTask.close();
      currentTask = DelayedWindow.EMPTY;
   }

   /**
    * Opens the progress notifier for the step.
    * 
    * @param text
    *           The text to display
    * @param closeMode
    *           The close mode behavior
    * @param keepOpen
    *           Whether the progress window should remain open.
    */
   protected final void openTask(final String text, final DelayedWindow.CloseMode closeMode, boolean keepOpen) {
      FxThreads.assertFxThread(false);
      page.setComplete(true);
      DialogStage parent = page.getWizard().getStage();
      // Only one progress window exists per step; a previous one is closed before a new one is
      // opened.
      if(currentTask != DelayedWindow.EMPTY) {
         releaseTask();
         assert currentTask == DelayedWindow.EMPTY;
      }
      currentTask = DelayedWindow.create(text, parent, closeMode, keepOpen);
   }

   /** Does the work of the step off the FX thread. */
   protected abstract void prepare();

   /** Called on the FX thread after the step finished, unless the wizard was cancelled. */
   protected abstract void complete();

   /** @return the text shown in the progress window */
   protected abstract String getStepId();

   /** @return whether no progress window is opened for this step */
   protected boolean shouldSkip() {
      return false;
   }

   /** Sets whether the wizard is cancelled when the progress window times out. */
   protected final void setAutoClose(boolean autoClose) {
      this.autoClose = autoClose;
   }

   /** @return the page */
   protected WizardPage getPage() {
      return page;
   }

   /** @return the currentTask */
   protected final DelayedWindow getCurrentTask() {
      return currentTask;
   }
}
