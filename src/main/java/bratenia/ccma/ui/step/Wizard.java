package bratenia.ccma.ui.step;

import bratenia.ccma.messages.ExceptionReporter;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.common.MessagesBase;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.tasks.TaskExecutor;

import com.google.common.base.Preconditions;

import javafx.scene.image.Image;

/**
 * A stage-like wizard dialog.
 */
public class Wizard {
   /** The settings returned by the wizard. */
   private final BaseSettings result;
   /** The current state of the wizard. */
   private final WizardState state;
   /** The task executor. */
   private final TaskExecutor executor;
   /** The wizard dialog stage. */
   private final DialogStage stage;
   /** Whether the dialog was cancelled by the user. */
   private boolean cancelled = false;

   /**
    * Constructs a wizard whose graphical title and modality are specified. The default icon is used for the window.
    * 
    * @param result
    *           The settings returned from the wizard. If the wizard results in the window being cancelled, null is
    *           returned instead.
    * @param title
    *           The graphical title of the dialog.
    * @param windowModal
    *           Whether the wizard is window or application modal.
    * @param parent
    *           The dialog's parent.
    */
   public Wizard(BaseSettings result, String title, boolean windowModal, DialogStage parent) {
      this(result, title, windowModal, parent, IconLoader.getIcon(parent));
   }

   /**
    * Constructs a wizard whose graphical title, modality and icon are specified.
    * 
    * @param result
    *           The settings returned from the wizard. If the wizard results in the window being cancelled, null is
    *           returned instead.
    * @param title
    *           The graphical title of the dialog.
    * @param windowModal
    *           Whether the wizard is window or application modal.
    * @param parent
    *           The dialog's parent. This cannot be null.
    * @param icon
    *           The icon to display over the wizard dialog.
    */
   public Wizard(final BaseSettings result, final String title, final boolean windowModal, final DialogStage parent,
      final Image icon) {
      Preconditions.checkNotNull(parent);

      this.result = result;
      this.state = new WizardState();
      // The dialog is built through a background task that waits for the result, so the
      // constructor blocks until the stage exists.
      this.stage = new BackgroundTask<DialogStage>() {
         @Override
         protected DialogStage call() {
            return new WizardDialog(Wizard.this, title, windowModal, parent, icon);
         }
      }.invokeAndWait();

      // Step exceptions are reported in the dialog and then cancel the wizard.
      this.executor = new TaskExecutor(getClass().getSimpleName(), new Canceller(stage));
   }

   /** Shuts down the executor and disposes the dialog, the state, the pages and the result. */
   public void dispose() {
      // Shutdown is queued as a task so steps already submitted run before the executor stops.
      executor.submit(new AbstractTask(false, false) {
         @Override
         public void run() {
            super.run();
            executor.shutdown();
         }
      });
      // The pages are notified after the state is disposed, each through onWizardDisposed.
      stage.onClose();
      state.dispose();
      state.getPages().forEach(page -> page.onWizardDisposed());
      result.dispose();
   }

   /**
    * Adds a page to the wizard.
    * 
    * @param page
    *           the page
    */
   public final void addPage(WizardPage page) {
      state.addPage(page);
   }

   /** @return whether backward navigation is currently possible. */
   public boolean isBackEnabled() {
      return state.isBackEnabled();
   }

   /** @return whether forward navigation is currently possible. */
   public boolean isNextEnabled() {
      return state.isNextEnabled();
   }

   /** @return whether the back button should be hidden currently. */
   public boolean isFirstStep() {
      return state.isFirstStep();
   }

   /** @return whether the finish button rather than the next button should be displayed currently. */
   public boolean isLastStep() {
      return state.isLastStep();
   }

   /** @return whether the wizard is in its last step to finish. */
   public boolean isFinishEnabled() {
      return state.isFinishEnabled();
   }

   /** @return whether the wizard is currently busy. */
   public boolean isBusy() {
      return state.isBusy();
   }

   /**
    * Sets whether the wizard is currently busy.
    * 
    * @param busy
    *           state to set
    */
   public void setBusy(boolean busy) {
      state.setBusy(busy);
   }

   /** Go forward a page or set of pages . */
   public void next() {
      state.next();
   }

   /** Go backward a page or set of pages. */
   public void previous() {
      state.previous();
   }

   /** @return the currentPage */
   public WizardPage getCurrentPage() {
      return state.getCurrentPage();
   }

   /** Gets the current step index in the wizard. */
   public int getCurrentIndex() {
      return state.getCurrentIndex();
   }

   /**
    * Sets the current step by id.
    * 
    * @param id
    *           the new current page, otherwise this method has no effect
    * @return whether the current step was found and set
    */
   public boolean goToStep(String id) {
      return state.goToStep(id);
   }

   /** Shows the dialog and waits for it to hide. */
   public BaseSettings showAndGetResult() {
      // Starting the state on the FX thread fires the first step change before the dialog is
      // shown.
      FxThreads.runOnFx(() -> {
         state.start();
         Log.log(StringUtils2.banner(MessagesBase.printf(" DISPLAYING WIZARD: \"%s\" ", stage.getTitle()), '='));
      });

      // Blocks until the dialog hides, either by finish or cancel.
      stage.showAndWait();

      return new BackgroundTask<BaseSettings>() {
         @Override
         protected BaseSettings call() {
            if(cancelled) {
               Log.log(StringUtils2.banner(MessagesBase.printf(" WIZARD CANCELLED: \"%s\" ", stage.getTitle()), '='));
            } else {
               Log.log(StringUtils2.headerLine(MessagesBase.printf(" \"%s\" Wizard Details ", stage.getTitle())));
               Log.log(result.getDetails());

               Log.log(StringUtils2.headerLine(null));
               Log.log(StringUtils2.banner(MessagesBase.printf(" WIZARD FINISHED: \"%s\" ", stage.getTitle()), '='));
            }

            // A cancelled wizard returns null instead of the settings.
            return cancelled ? null : result;
         }
      }.invokeAndWait();
   }

   /** @return whether the wizard was cancelled. */
   public boolean isCancelled() {
      return cancelled;
   }

   /** Cancels the dialog. */
   public void cancel() {
      // The flag is set before closing so showAndGetResult sees the cancellation once the dialog
      // hides.
      cancelled = true;
      close();
   }

   /** Closes the dialog. */
   public void close() {
      // Closing also disposes the wizard, so a wizard can be shown only once.
      stage.close();
      dispose();
   }

   /** @return the result */
   public final BaseSettings getResult() {
      return result;
   }

   /** @return the executor */
   public final TaskExecutor getExecutor() {
      return executor;
   }

   /** Names the pages use for the result, the executor, the state and the cancel flag. */
   public final BaseSettings getModel() {
      return result;
   }

   /** The result settings, typed as the caller's settings class. */
   @SuppressWarnings("unchecked")
   public final <T extends BaseSettings> T getConfig() {
      return (T) result;
   }

   public final BaseSettings getSettings() {
      return result;
   }

   public final TaskExecutor getTaskQueue() {
      return executor;
   }

   public final TaskExecutor getTaskRunner() {
      return executor;
   }

   public final WizardState getNavigator() {
      return state;
   }

   public final WizardPage getCurrentStep() {
      return getCurrentPage();
   }

   public final boolean isCanceled() {
      return cancelled;
   }

   /** Whether a step is in the path through the wizard. */
   public final boolean isStepEnabled(String pageName) {
      return state.isStepEnabled(pageName);
   }

   /** Puts a step into the path through the wizard or takes it out. */
   public final void setStepEnabled(String pageName, boolean enabled) {
      state.setStepEnabled(pageName, enabled);
   }

   /** Puts the current step into the path through the wizard or takes it out. */
   public final void setStepEnabled(boolean enabled) {
      state.setStepEnabled(getCurrentPage().getPageName(), enabled);
   }

   public final void closeWizard() {
      close();
   }

   public final DialogStage getWindow() {
      return stage;
   }

   /** @return the state */
   public final WizardState getState() {
      return state;
   }

   /** @return the stage */
   public final DialogStage getStage() {
      return stage;
   }

   /** An exception reporter that cancels the wizard. */
   private class Canceller extends ExceptionReporter {

      /**
       * Construct a reporter in the specified window.
       * 
       * @param owner
       *           The stage this reporter is associated with.
       */
      public Canceller(DialogStage owner) {
         super(owner);
      }

      /**
       * Cancels the wizard on the FX thread.
       */
      @Override
      public void run() {
         super.run();
         // The cancellation always runs on the FX thread, whichever thread reported the exception.
         FxThreads.runOnFxThread(() -> cancel());
      }

   }

}
