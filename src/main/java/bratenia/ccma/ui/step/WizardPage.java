package bratenia.ccma.ui.step;

import bratenia.ccma.app.ui.widgets.properties.ValidatedObjectProperty;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.EventBus;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Dimension2D;
import javafx.scene.layout.StackPane;

/**
 * A standard wizard page with methods to manage page visibility with its containing wizard.
 */
public abstract class WizardPage extends StackPane {
   /** Common page size. */
   private static final Dimension2D DEFAULT_SIZE = new Dimension2D(UiScale.scale(46), UiScale.scale(22));

   /** The title of the page. */
   private final StringProperty titleProperty;
   /** The containing wizard. */
   private final Wizard wizard;
   /** The name of the page. It may not be empty. */
   private final String pageName;
   /** Whether forward navigation is allowed currently. */
   private final BooleanProperty nextEnabledProperty;
   /** Whether the page's inputs are currently valid. */
   private final BooleanProperty validProperty;
   /** The current status message of the page. */
   private final ObjectProperty stepDataProperty;
   /** The step title used in the wizard header. */
   private final StringProperty stepTitleProperty;
   /** Whether the page is complete, in which case inputs are disabled. */
   private final BooleanProperty completeProperty;
   /** The listeners for page changes. */
   private final EventBus<Refreshable> listeners;

   /**
    * Creates a wizard page.
    * 
    * @param pageName
    *           The name of the page. It may not be empty.
    * @param wizard
    *           My containing wizard.
    * @param title
    *           The text to display as the page's title
    */
   public WizardPage(String pageName, Wizard wizard, String title) {
      Preconditions.checkArgument(!StringUtils2.isEmpty(pageName));
      Preconditions.checkNotNull(title);
      this.listeners = new EventBus<>();
      // The sentinel marks a step title that was never set; getStepTitle and resolveStepTitle
      // compare against it by reference, so only this exact instance counts as unset.
      this.stepTitleProperty = new SimpleStringProperty("***NOT_SET***") {
         @Override
         protected void invalidated() {
            // Each invalidated() hook publishes to the page's listeners, so any set that changes
            // the value notifies every subscriber synchronously on the calling thread.
            listeners.publish(listener -> listener.onStepTitleChanged(getPageName()));
         }
      };
      this.nextEnabledProperty = new SimpleBooleanProperty(true) {
         @Override
         protected void invalidated() {
            listeners.publish(listener -> listener.onNextEnabledChanged(getPageName()));
         }
      };
      this.completeProperty = new SimpleBooleanProperty(false) {
         @Override
         protected void invalidated() {
            listeners.publish(listener -> listener.onCompleteChanged());
         }
      };
      this.validProperty = new SimpleBooleanProperty(false) {

         @Override
         protected void invalidated() {
            listeners.publish(listener -> listener.onValidChanged(getPageName()));
         }
      };
      // Every set, including one with an unchanged value, goes through setMessage and publishes
      // the old and new message together.
      this.stepDataProperty = new ValidatedObjectProperty() {
         public void setMessage(StatusLabel.StatusMessage value) {
            // The old value is read before super.set so listeners receive the message being
            // replaced.
            StatusLabel.StatusMessage oldValue = (StatusLabel.StatusMessage) get();
            super.set(value);
            listeners.publish(listener -> listener.onStatusChanged(oldValue, value));
         }

         @Override
         public void set(Object val) {
            setMessage((StatusLabel.StatusMessage) val);
         }
      };

      // The title has no initial value and must never be null; setting it to null fails inside
      // invalidated() with a NullPointerException.
      this.titleProperty = new SimpleStringProperty() {
         @Override
         protected void invalidated() {
            Preconditions.checkNotNull(get());
            listeners.publish(listener -> listener.onTitleChanged());
         }
      };

      // The title is set after all properties exist, so the invalidation publish finds the
      // listener bus ready, though no subscriber is attached yet.
      this.titleProperty.set(title);
      this.pageName = pageName;
      this.wizard = wizard;

      // Min and max use the negative-infinity sentinel so the page is sized to exactly its
      // preferred size.
      setPrefSize(DEFAULT_SIZE.getWidth(), DEFAULT_SIZE.getHeight());
      setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
      setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
   }

   /** @return the wizard */
   public final Wizard getWizard() {
      return wizard;
   }

   /** @return the pageName */
   public final String getPageName() {
      return pageName;
   }

   /** @return whether the page is currently complete, if not, it is editable */
   public final boolean isComplete() {
      return completeProperty.get();
   }

   /**
    * Marks whether the page is complete and automatically sends appropriate notifications. While the page is complete,
    * the wizard disables its navigation buttons. The change is applied on the FX thread.
    * 
    * @param complete
    *           new state
    */
   protected final void setComplete(final boolean complete) {
      // The set is always posted to the FX thread, so isComplete may not reflect the new value
      // immediately after this call from a background thread.
      FxThreads.runOnFxThread(() -> completeProperty.set(complete));
   }

   /** @return whether the page is currently valid */
   public boolean isValid() {
      return validProperty.get();
   }

   /**
    * Set whether the page contents are valid.
    * 
    * @param valid
    *           whether inputs are OK/ready to continue on.
    */
   protected final void setValid(boolean valid) {
      validProperty.set(valid);
   }

   /** @return the page's status message */
   public final StatusLabel.StatusMessage getStepData() {
      return (StatusLabel.StatusMessage) stepDataProperty.get();
   }

   /**
    * Sets the status message.
    * 
    * @param stepData
    *           the status message to set
    */
   protected final void setStepData(StatusLabel.StatusMessage stepData) {
      stepDataProperty.set(stepData);
   }

   /**
    * Sets the status message.
    * 
    * @param text
    *           The text
    * @param level
    *           The status level
    */
   protected final void setStepState(String text, StatusLabel.StatusLevel level) {
      setStepData(new StatusLabel.StatusMessage(text, level));
   }

   /** @return the title */
   public final String getTitle() {
      return (String) titleProperty.get();
   }

   /** Sets the title of this wizard page. */
   protected final void setTitle(String title) {
      titleProperty.set(title);
   }

   /**
    * Adds a change listener to this page.
    * 
    * @param listener
    *           The listener to begin receiving events.
    */
   public final void addListener(Refreshable listener) {
      listeners.subscribe(listener);
   }

   /**
    * Removes a change listener from this page.
    * 
    * @param listener
    *           The listener to stop receiving events.
    */
   public final void removeListener(Refreshable listener) {
      // Unsubscribing a listener that was never added is passed through to the bus unchanged.
      listeners.unsubscribe(listener, new Object[0]);
   }

   /** Called for each page when the wizard is disposed. */
   protected void onWizardDisposed() {
      onDispose();
   }

   /** Called by {@link #onWizardDisposed()}, for the pages that release their listeners here. */
   protected void onDispose() {
      onExit();
   }

   /** Called by {@link #onDispose()}, for pages to override; by default clears the status. */
   protected void onExit() {
      setStepData(null);
   }

   /** Other names of {@link #setStepData}. */
   protected final void setStatus(StatusLabel.StatusMessage status) {
      setStepData(status);
   }

   protected final void setStatusMessage(StatusLabel.StatusMessage status) {
      setStepData(status);
   }

   /** Called when the page becomes the current page, before it is made visible. */
   protected void onShown() {}

   /** Called on the FX thread once the page is shown in the dialog. */
   protected void onDisplayed() {
      // Overrides must call this or keep running on the FX thread; the assertion rejects any other
      // thread.
      FxThreads.assertFxThread(true);
   }

   /** Called on the FX thread when the wizard leaves this page. */
   protected void onLeave() {
      FxThreads.assertFxThread(true);
   }

   /** @return whether forward navigation is currently allowed. */
   protected final boolean isNextEnabled() {
      return nextEnabledProperty.get();
   }

   /**
    * Sets whether forward navigation is currently allowed.
    * 
    * @param nextEnabled
    *           the boolean value to set
    */
   protected final void setNextEnabled(boolean nextEnabled) {
      nextEnabledProperty.set(nextEnabled);
   }

   /** @return the step title, or null if it was never set */
   protected final String getStepTitle() {
      // Reference comparison with the sentinel instance: only the untouched initial value reads as
      // null, while an equal string set later is returned as is.
      return stepTitleProperty.get() == "***NOT_SET***" ? null : (String) stepTitleProperty.get();
   }

   /** Sets the title of the wizard step on the wizard header. */
   protected final void setStepTitle(String stepTitle) {
      stepTitleProperty.set(stepTitle);
   }

   /** Resolves the current step title using the {@link WizardState}. */
   void resolveStepTitle() {
      // The title is looked up from the wizard state only once, while it still holds the sentinel;
      // an explicitly set title is never overwritten.
      if(stepTitleProperty.get() == "***NOT_SET***") {
         setStepTitle(wizard.getState().getStepTitle(pageName));
      }
   }
}
