/*
 * Modal dialog for editing the conversion settings of one import format. buildContent asks
 * ConversionOptionsView for the format's view, places its calibration and processing panes in two
 * groups and adds a reset button. Listeners on the view's result and options properties call
 * updateState, which enables OK only when the view can build settings, and enables reset only when
 * those settings differ from the format's defaults. On OK the built settings are saved through the
 * view's presenter and become the dialog result; any other closing button yields null.
 * buildContent must run before the other instance methods, because it sets the view and reset
 * button they use.
 */
package bratenia.ccma.conversion.view;

import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.ui.dialog.ButtonPosition;
import bratenia.ccma.ui.scene.BusyPane;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;

import com.google.common.base.Preconditions;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public final class ConverterPane extends ButtonDialog
{
  /**
   * Scaled base spacing; the two groups are spaced at three times this value.
   */
  private final static double margin = UiScale.scale(0.5);
  private final ConversionFormat converterType;
  private ConversionOptionsView settings;
  private Button resetButton;
  /**
   * Kept in a field so that removeListeners can detach the very instance that addListeners
   * attached.
   */
  private InvalidationListener refreshListener;

  /**
   * Create a new conversion dialog.
   *
   * @param parent (not null)
   * @param converterType (not null)
   */
  public ConverterPane(final Window parent, final ConversionFormat converterType)
  {
    // titleFor runs before the null check because the super call must come first, and it returns
    // null for a null format.
    super(parent, titleFor(converterType), null, true, true);
    Preconditions.checkArgument(converterType != null);
    this.converterType = converterType;
  }

  @Override
  protected void reset()
  {
    // removeListeners needs the view and listener set by buildContent, so reset is only valid
    // after buildContent has run.
    removeListeners();
    settings.dispose();
    super.reset();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Region buildContent()
  {
    settings = ConversionOptionsView.forFormat(converterType);
    resetButton = addButton(
        ConverterMessages.convViewResetButtonText$,
        ConverterMessages.convViewResetButtonTooltip$,
        ButtonPosition.CUSTOM_LEFT);
    addListeners();
    // Toggle the busy pane's disabled state once, on the first change only
    getStage().getBusyPane().busyProperty().addListener(new InvalidationListener() {
      @Override
      public void invalidated(final Observable observable)
      {
        // Setting disabled and then enabled leaves the pane enabled. Removal uses "this", the
        // anonymous instance, which a lambda could not refer to.
        final BusyPane b = getStage().getBusyPane();
        b.setDisable(true);
        b.setDisable(false);
        b.busyProperty().removeListener(this);
      }
    });

    final VBox box = new VBox(margin*3);
    final Pane calibrationContent = settings.getContent();
    final Pane processingContent = settings.getOptionsPane();
    calibrationContent.setPadding(new Insets(0, margin, 0, margin));
    processingContent.setPadding(new Insets(0, margin, 0, margin));
    final GroupPane calibrationGroup = new GroupPane(ConverterMessages.convViewCalibrationTitle$, calibrationContent);
    calibrationGroup.setAlignment(Pos.TOP_LEFT);
    calibrationGroup.setMaxWidth(Double.MAX_VALUE);
    box.getChildren().addAll(calibrationGroup,
        new GroupPane(ConverterMessages.convViewProcessingTitle$, processingContent));

    // This is called after resetButton exists, since updateState disables it, and it sets the
    // initial button and message state before any change event.
    updateState();

    return box;
  }

  @Override
  protected void onButtonPressed(final ButtonBase button)
  {
    final AbstractImportConverter converter = settings.getPresenter();

    if (button == getOkButton())
    {
      // checkState throws if buildOptions returns null at this point.
      final ConversionSettings options = settings.buildOptions();
      Preconditions.checkState(options != null);
      converter.saveSettings(options);
      setResult(options);
      close(false);
    }
    else if (button == resetButton)
    {
      // Reset loads the presenter's fresh defaults into the view and keeps the dialog open.
      settings.loadOptions(converter.createSettings());
    }
    else
    {
      // Any other button, including cancel or close, gives a null result.
      setResult((ConversionSettings)null);
      close(true);
    }
  }

  private void addListeners()
  {
    refreshListener = observable -> updateState();
    settings.resultProperty().addListener(refreshListener);
    settings.optionsProperty().addListener(refreshListener);
  }

  private void removeListeners()
  {
    settings.resultProperty().removeListener(refreshListener);
    settings.optionsProperty().removeListener(refreshListener);
  }

  private void updateState()
  {
    final ConversionSettings options = settings.buildOptions();
    final boolean validOptions = options != null;

    // The defaults are rebuilt on each update and compared with equals. A null options value never
    // equals them, so reset stays enabled while the input is invalid.
    final boolean settingsAreDefault = settings.getPresenter().createSettings().equals(options);
    final StatusMessage message = settings.getResult();

    if (message == null)
    {
      getMessagePane().clear();
    }
    else
    {
      getMessagePane().setStatus(message);
    }
    getOkButton().setDisable(!validOptions);
    resetButton.setDisable(settingsAreDefault);
  }

  // Static helper methods

  private static String titleFor(final ConversionFormat format)
  {
    String title = null;

    // Returns null for a null format or for any format without a case here.
    if (format != null) switch (format)
    {
      case AGILENT_FID:
        title = ConverterMessages.agilentFIDConverterDialogTitle$;
        break;
      case AGILENT_PHASEFILE:
        title = ConverterMessages.agilentPDConverterDialogTitle$;
        break;
      case BRUKER_FID:
        title = ConverterMessages.brukerFIDConverterDialogTitle$;
        break;
      case BRUKER_1R:
        title = ConverterMessages.bruker1rdConverterDialogTitle$;
        break;
      case JCAMP:
        title = ConverterMessages.jcampConverterDialogTitle$;
        break;
      case JCAMP_FID:
        title = ConverterMessages.jcampFIDConverterDialogTitle$;
        break;
      case JEOL_FID:
        title = ConverterMessages.jeolFIDConverterDialogTitle$;
        break;
      case JEOL_PROC:
        title = ConverterMessages.jeolProcConverterDialogTitle$;
        break;
      case MNOVA:
        title = ConverterMessages.mnovaConverterDialogTitle$;
        break;
      case NMRPIPE_FID:
        title = ConverterMessages.nmrPipeFIDConverterDialogTitle$;
        break;
      case NMRPIPE_FT2:
        title = ConverterMessages.nmrPipeFTConverterDialogTitle$;
        break;
      default:
        break;
    }

    return title;
  }
}
