package bratenia.ccma.ui.step;

import bratenia.ccma.common.IconLoader;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

/**
 * A simple wizard dialog.
 */
final class WizardDialog extends DialogStage {
   /** The wizard used by this dialog to run the pages. */
   private final Wizard wizard;
   /** The pane to hold the wizard contents. */
   private final Pane contentPane;
   /** The dialog header. */
   private final WizardHeader header;
   /** The dialog buttons. */
   private final WizardButtonBar buttonBar;
   /** The status indicator in the wizard footer. */
   private final StatusLabel footer;
   /** Called when the current step changes on the wizard. */
   private StepListener stepChangedListener;
   /** Called when the current page's status or completion changes. */
   private Refreshable stateListener;
   /** Called when the dialog is attempting to close. */
   private EventHandler closeHandler;

   /**
    * Creates a wizard dialog.
    * 
    * @param wizard
    *           The wizard to display in the dialog. This cannot be null.
    * @param title
    *           The title of the dialog.
    * @param windowModal
    *           Whether the dialog is window modal rather than application modal.
    * @param parent
    *           The parent for this dialog.
    * @param icon
    *           The icon to display over the wizard dialog. If null, the parent icon is displayed instead.
    */
   WizardDialog(Wizard wizard, String title, final boolean windowModal, final DialogStage parent, Image icon) {
      // A transparent style with a decorator supplying the frame, header dragging and busy state.
      super(StageStyle.TRANSPARENT);
      Preconditions.checkNotNull(wizard);

      /* Initialize the stage. */
      this.wizard = wizard;
      this.contentPane = new StackPane();
      this.footer = new StatusLabel();
      initOwner(parent);
      initModality(windowModal ? Modality.WINDOW_MODAL : Modality.APPLICATION_MODAL);
      setResizable(false);
      setTitle(title);
      // A null icon falls back to the parent's icon.
      Image wizardIcon = (icon == null) ? IconLoader.getIcon(parent) : icon;
      getIcons().add(wizardIcon);

      header = new WizardHeader(wizard);
      buttonBar = new WizardButtonBar(wizard);

      buildLayout();
      bindListeners();
   }

   @Override
   public void onClose() {
      buttonBar.dispose();
      header.dispose();
      unbindListeners();
      super.onClose();
   }

   /** Creates the dialog layout. */
   private void buildLayout() {
      BorderPane root = new BorderPane();
      root.getStyleClass().addAll("dialog-root", "dialog-rounded-top");

      /* Setup the header. */
      setDragHandle(header);
      double padding = UiScale.scale(0.6667);
      root.setTop(header);

      /* The content pane. */
      BorderPane.setMargin(contentPane, new Insets(padding, padding, 0, padding));
      BorderPane.setMargin(footer, new Insets(UiScale.scale(0.4167), padding, padding, padding));
      BorderPane.setAlignment(footer, Pos.CENTER_RIGHT);
      root.setCenter(new BorderPane(contentPane, null, null, footer, null));

      /* The button bar. */
      root.setBottom(new BorderPane(buttonBar, new Separator(), null, null, null));

      getDecorator().setContent(root);
   }

   /** Listens for content changes from the {@link #wizard}. */
   private void bindListeners() {
      final WizardState state = wizard.getState();

      /* Prevent closing the wizard with the X button. */
      closeHandler = event -> event.consume();
      addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, closeHandler);

      stateListener = new ChangeListener2() {
         @Override
         public void onStatusChanged(StatusLabel.StatusMessage oldValue, StatusLabel.StatusMessage newValue) {
            refreshStatus();
         }

         @Override
         public void onCompleteChanged() {
            // The decorator busy indicator mirrors the current page's completion.
            getDecorator().setBusy("wizard", state.getCurrentPage().isComplete());
         }
      };

      stepChangedListener = new StepAdapter() {
         @Override
         public void onStepChanged(final String oldPage, String newPage) {
            /* Initialize the pages if they are not already. */
            if(contentPane.getChildren().isEmpty()) {
               state.getPages().forEach(page -> {
                  page.setVisible(false);
                  contentPane.getChildren().add(page);
               });
            }

            /* The page that is about to be shown. */
            final WizardPage current = wizard.getCurrentPage();

            /* Detaches the page being left. */
            if(oldPage != null) {
               WizardPage previousPage = state.getPage(oldPage);
               previousPage.removeListener(stateListener);
               // The page being left receives onLeave whether the wizard moved forward or
               // backward.
               previousPage.onLeave();
            }

            /* Initializes the page. */
            current.onShown();
            current.addListener(stateListener);
            refreshStatus();
            for(Node node : contentPane.getChildren()) {
               // Only the current page is visible; the others stay in the pane hidden.
               node.setVisible(node == current);
            }

            // Before the dialog is shown the WINDOW_SHOWN handler delivers onDisplayed instead,
            // so the first page gets it only once.
            if(isShowing()) {
               FxThreads.runLater(current::onDisplayed);
            }
         }
      };

      state.addStepListener(stepChangedListener);

      /* Notifies the current page once the dialog is shown. */
      addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {

         @Override
         public void handle(WindowEvent event) {
            wizard.getCurrentPage().onDisplayed();
            // The handler removes itself after the first show.
            removeEventHandler(WindowEvent.WINDOW_SHOWN, this);
         }
      });
   }

   /** Detaches the listeners. */
   private void unbindListeners() {
      removeEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, closeHandler);
      wizard.getCurrentPage().removeListener(stateListener);
      wizard.getState().removeStepListener(stepChangedListener);
   }

   /**
    * Shows the current page's status message in the footer.
    */
   private void refreshStatus() {
      StatusLabel.StatusMessage statusMessage = wizard.getCurrentPage().getStepData();
      // A null status message clears the footer.
      if(statusMessage == null) {
         footer.clear();
      } else {
         footer.setStatus(statusMessage);
      }
   }
}
