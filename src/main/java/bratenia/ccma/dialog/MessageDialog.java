package bratenia.ccma.dialog;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.ccma.widgets.WrappingTextFlow;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.utils.Platform2;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Static helpers that show a message stage and return the name of the button the user pressed.
 */
public class MessageDialog
{
    public static final Image INFO_ICON = IconLoader.load("/graphics/icons/common/48x48/info.png");
    public static final Image WARNING_ICON = IconLoader.load("/graphics/icons/common/48x48/warning.png");
    public static final Image ERROR_ICON = IconLoader.load("/graphics/icons/common/48x48/error.png");
    public static final Image QUESTION_ICON = IconLoader.load("/graphics/icons/common/48x48/question.png");
    public static final String YES_BUTTON_NAME = CommonMessages.messageDialogYesButtonName$;
    public static final String NO_BUTTON_NAME = CommonMessages.messageDialogNoButtonName$;
    public static final String CANCEL_BUTTON_NAME = CommonMessages.messageDialogCancelButtonName$;
    public static final String OK_BUTTON_NAME = CommonMessages.messageDialogOKButtonName$;

    /**
     * Yes/No question shown with the question icon.
     */
    public static String askQuestion(final Window owner,
                                     final Object messageContent,
                                     final String title,
                                     final boolean modal)
    {
        return askYesNo(owner, messageContent, title, QUESTION_ICON, modal);
    }

    /**
     * Pops up a {@link MessageDialog}.  Returns the name of the button
     * the user pressed and does not return until the user has
     * selected/pressed a button.
     *
     * @param  aOwner           The owner stage used in hanging the dialog.
     *                          {@code null} is allowed (and would be typical
     *                          for an initial application warning), though
     *                          a non-{@code null} owner is preferred.
     * @param  aMessageContent  The message detail to show.  Can be a JavaFX
     *                          {@link Node} or any other {@link Object},
     *                          the latter of which will be {@linkplain
     *                          Object#toString stringified}, then wrapped
     *                          and possibly {@linkplain Markup marked
     *                          up}.  Can't be (or return) {@code null}.
     * @param  aTitle           The dialog's title.  Can't be (or return)
     *                          blank.
     * @param  aIcon            The dialog's header icon.  If {@code null},
     *                          the info icon is used.
     * @param  aModal           {@code true} if the dialog should be modal,
     *                          {@code false} if the dialog should be
     *                          application modal.
     * @param  aButtonNames     Names of the user-selectable buttons.
     *                          At least one button is required.  Button
     *                          names can't be {@code null} or blank.
     * @return  Name of the selected button.  Won't be {@code null} or
     *          blank.
     * @see  #askYesNo
     * @see  #askYesNoCancel
     * @see  #askOK
     * @see  #showInfo
     */
    public static String showDialog(final Window aOwner,
                                    final Object aMessageContent,
                                    final String aTitle,
                                    final Image aIcon,
                                    final boolean aModal,
                                    final String ... aButtonNames)
    {
        Preconditions.checkNotNull(aMessageContent);
        Preconditions.checkArgument(!StringUtils2.isBlank(aTitle));

        FxThreads.setEnabled(false);

        // The stage is created inside a BackgroundTask's compute, and the returned object is cast
        // to MessageStage.
        final MessageStage messageStage = (MessageStage) new BackgroundTask()
        {
            protected MessageStage createStage()
            {
                // Modality is requested only when an owner exists. MessageStage rejects a modal
                // stage without an owner, so a null owner never throws here.
                return(new MessageStage(aOwner, aMessageContent, aTitle, aIcon,
                                        aModal && (aOwner != null), aButtonNames));
            }

            @Override
            protected MessageStage compute()
            {
                return createStage();
            }
        }.execute();

        // Blocks until the stage is hidden. Close requests are consumed, so hiding comes from a
        // button action.
        messageStage.showAndWait();

        // After the stage is hidden, a second task logs the dialog and reads the selected button
        // name.
        return (String) new BackgroundTask()
        {
            protected String readResult()
            {
                messageStage.logDialog();
                return messageStage.selectedButton;
            }

            @Override
            protected String compute()
            {
                return readResult();
            }
        }.execute();
    }

    /**
     * Pops up a {@link MessageDialog}.  Returns the name of the button
     * the user pressed.  Buttons provided are {@link #YES_BUTTON_NAME}
     * and {@link #NO_BUTTON_NAME}.
     *
     * @param  aOwner           The owner stage used in hanging the dialog.
     *                          {@code null} is allowed (and would be typical
     *                          for an initial application warning), though
     *                          a non-{@code null} owner is preferred.
     * @param  aMessageContent  The message detail to show.  Can be a JavaFX
     *                          {@link Node} or any other {@link Object},
     *                          the latter of which will be {@linkplain
     *                          Object#toString stringified}, then wrapped
     *                          and possibly {@linkplain Markup marked
     *                          up}.  Can't be (or return) {@code null}.
     * @param  aTitle           The dialog's title.  Can't be (or return)
     *                          blank.
     * @param  aIcon            The dialog's header icon.  If {@code null},
     *                          the info icon is used.
     * @param  aModal           {@code true} if the dialog should be modal,
     *                          {@code false} if the dialog should be
     *                          application modal.
     */
    public static String askYesNo(final Window aOwner,
                                final Object aMessageContent,
                                final String aTitle,
                                final Image aIcon,
                                final boolean aModal)
    {
        return showDialog(aOwner, aMessageContent, aTitle, aIcon, aModal,
                           YES_BUTTON_NAME, NO_BUTTON_NAME);

    }

    /**
     * Pops up a {@link MessageDialog}.  Returns the name of the button
     * the user pressed and does not return until the user has
     * selected/pressed a button.  Buttons provided are {@link #YES_BUTTON_NAME},
     * {@link #NO_BUTTON_NAME}, and {@link #CANCEL_BUTTON_NAME}.
     *
     * @param  aOwner           The owner stage used in hanging the dialog.
     *                          {@code null} is allowed (and would be typical
     *                          for an initial application warning), though
     *                          a non-{@code null} owner is preferred.
     * @param  aMessageContent  The message detail to show.  Can be a JavaFX
     *                          {@link Node} or any other {@link Object},
     *                          the latter of which will be {@linkplain
     *                          Object#toString stringified}, then wrapped
     *                          and possibly {@linkplain Markup marked
     *                          up}.  Can't be (or return) {@code null}.
     * @param  aTitle           The dialog's title.  Can't be (or return)
     *                          blank.
     * @param  aIcon            The dialog's header icon.  If {@code null},
     *                          the info icon is used.
     * @param  aModal           {@code true} if the dialog should be modal,
     *                          {@code false} if the dialog should be
     *                          application modal.
     * @return name of the selected button.  Won't be {@code null} or
     *          blank.
     */
    public static String askYesNoCancel(final Window aOwner,
                                      final Object aMessageContent,
                                      final String aTitle,
                                      final Image aIcon,
                                      final boolean aModal)
    {
        return showDialog(aOwner, aMessageContent, aTitle, aIcon, aModal,
                          YES_BUTTON_NAME, NO_BUTTON_NAME, CANCEL_BUTTON_NAME);
    }

    /**
     * Pops up a {@link MessageDialog}.  Does not return until the user has
     * pressed the "OK" button.
     *
     * @param  aOwner           The owner stage used in hanging the dialog.
     *                          {@code null} is allowed (and would be typical
     *                          for an initial application warning), though
     *                          a non-{@code null} owner is preferred.
     * @param  aMessageContent  The message detail to show.  Can be a JavaFX
     *                          {@link Node} or any other {@link Object},
     *                          the latter of which will be {@linkplain
     *                          Object#toString stringified}, then wrapped
     *                          and possibly {@linkplain Markup marked
     *                          up}.  Can't be (or return) {@code null}.
     * @param  aTitle           The dialog's title.  Can't be (or return)
     *                          blank.
     * @param  aModal           {@code true} if the dialog should be modal,
     *                          {@code false} if the dialog should be
     *                          application modal.
     * @see  #showDialog
     */
    public static void showInfo(final Window aOwner,
                                final Object aMessageContent,
                                final String aTitle,
                                final boolean aModal)
    {
        showOk(aOwner, aMessageContent, aTitle, INFO_ICON, aModal);
    }

    /**
     * Pops up a {@link MessageDialog}.  Does not return until the user has
     * pressed the "OK" button.
     *
     * @param  aOwner           The owner stage used in hanging the dialog.
     *                          {@code null} is allowed (and would be typical
     *                          for an initial application warning), though
     *                          a non-{@code null} owner is preferred.
     * @param  aMessageContent  The message detail to show.  Can be a JavaFX
     *                          {@link Node} or any other {@link Object},
     *                          the latter of which will be {@linkplain
     *                          Object#toString stringified}, then wrapped
     *                          and possibly {@linkplain Markup marked
     *                          up}.  Can't be (or return) {@code null}.
     * @param  aTitle           The dialog's title.  Can't be (or return)
     *                          blank.
     * @param  aIcon            The dialog's header icon.  If {@code null},
     *                          the info icon is used.
     * @param  aModal           {@code true} if the dialog should be modal,
     *                          {@code false} if the dialog should be
     *                          application modal.
     * @see  #showDialog
     */
    public static void showOk(final Window aOwner,
                              final Object aMessageContent,
                              final String aTitle,
                              final Image aIcon,
                              final boolean aModal)
    {
        showDialog(aOwner, aMessageContent, aTitle, aIcon, aModal, OK_BUTTON_NAME);
    }


    /**
     * JavaFX Stage containing {@link MessageDialog} functionality.
     */
    private static class MessageStage extends DialogStage
    {
        /** Name of the button selected by the user.  Can be {@code null}. */
        private String selectedButton = null;

        private String title = "Message Dialog";

        private Object content = null;

        /**
         * Creates and configures a stage appropriately.  The stage must be
         * shown separately.
         *
         * <p>An {@link IllegalArgumentException} will be thrown whenever:
         * <ul>
         *   <li>No button names are given.</li>
         *   <li>The stage is modal but has no owner.</li>
         * </ul>
         * A {@link NullPointerException} will be thrown whenever:
         * <ul>
         *   <li>The array of button names is {@code null}.</li>
         * </ul>
         *
         * @param  aOwner           The owner window used in hanging the
         *                          stage.  {@code null} is allowed (and
         *                          would be typical for an initial
         *                          application warning), though a
         *                          non-{@code null} owner is preferred.
         * @param  aMessageContent  The message detail to show.  Can be a JavaFX
         *                          {@link Node} or any other {@link Object},
         *                          the latter of which will be {@linkplain
         *                          Object#toString stringified}, then wrapped
         *                          and possibly {@linkplain Markup
         *                          marked up}.  Can't be (or return) {@code null}.
         * @param  aTitle           The dialog's title.  Can't be (or return)
         *                          blank.
         * @param  aIcon            The dialog's header icon.  If {@code null},
         *                          the info icon is used.
         * @param  aModal           {@code true} if the dialog should be
         *                          modal, {@code false} if the dialog
         *                          should be application modal.
         * @param  aButtonNames     Names of the user-selectable buttons.
         *                          At least one button is required.  Button
         *                          names can't be {@code null} or blank.
         */
        private MessageStage(final Window aOwner,
                             final Object aMessageContent,
                             final String aTitle,
                             final Image aIcon,
                             final boolean aModal,
                             final String ... aButtonNames)
        {
            // Transparent style lets the rounded dialog frame show. The scene fill is made
            // transparent in buildContent to match.
            super(StageStyle.TRANSPARENT);
            Preconditions.checkNotNull(aButtonNames);
            Preconditions.checkArgument(aButtonNames.length > 0);

            // An owned stage inherits its context from the owner. An unparented one gets its own
            // title and window icon, and may not be modal.
            if (aOwner != null)
                initOwner(aOwner);
            else
            {
                Preconditions.checkArgument(!aModal, "Cannot have an unparented window modal dialog!");
                setTitle(BuildInfo.getMarketingName());
                getIcons().add(IconLoader.loadWindowIcon(null));
            }

            // aModal true maps to WINDOW_MODAL, which blocks only the owner. false maps to
            // APPLICATION_MODAL, which blocks all windows.
            initModality(aModal ? Modality.WINDOW_MODAL : Modality.APPLICATION_MODAL);
            setResizable(false);

            final Image icon = aIcon != null ? aIcon : INFO_ICON;
            // Window close requests are ignored, so the user has to choose one of the buttons to
            // dismiss the dialog.
            setOnCloseRequest(event->event.consume());

            buildContent(aMessageContent, aTitle, icon, aButtonNames);
        }

        /**
         * Helper to build a dialog's contents given a message node and buttons.
         *
         * @param  aMessageContent  The message detail to show.  Can't be nor
         *                          return {@code null}.
         * @param  aTitle           The dialog's title.  Can't be nor return
         *                          blank.
         * @param  aIcon            The dialog's header icon.  Can't be {@code null}.
         * @param  aButtonNames     Names of the user-selectable buttons.
         */
        private void buildContent(final Object aMessageContent,
                                  final String aTitle,
                                  final Image aIcon,
                                  final String ... aButtonNames)
        {
            final DialogHeader header = new DialogHeader(aTitle, aIcon);
            setHeader(header);
            // The title is read back from the header and is used when logging the dialog.
            title = header.getTitle();

            final double margin = UiScale.scale(1.3);
            final Node messageNode = buildMessageNode(aMessageContent);
            final Pane buttons = buildButtons(aButtonNames);

            final VBox content = new VBox(margin);
            // The message gets extra horizontal inset beyond the content margin.
            VBox.setMargin(messageNode, new Insets(UiScale.scale(0.5), margin, UiScale.scale(0.5), margin));
            content.getChildren().addAll(messageNode, buttons);

            final VBox frameComponents = new VBox();
            VBox.setMargin(content, new Insets(margin));
            frameComponents.getStyleClass().addAll("dialog-root", "dialog-rounded-top");
            frameComponents.getChildren().addAll(header, content);

            getFrame().setContent(frameComponents);
            getScene().setFill(Color.TRANSPARENT);
        }

        /**
         * Helper to construct the button components
         *
         * @param  aButtonNames  Non-blank names of the buttons to create
         */
        private Pane buildButtons(final String[] aButtonNames)
        {
            final HBox buttons = new HBox(UiScale.scale(1.0));
            buttons.setAlignment(Pos.CENTER_RIGHT);

            final List<Button> buttonList = new ArrayList<>();

            for (final String buttonName : aButtonNames)
            {
                final Button button = new ShortcutButton(buttonName);

                button.setOnAction(event ->
                {
                    // The pressed button's text becomes the result. Hiding is deferred with
                    // runLater so the action handler finishes first.
                    selectedButton = button.getText();
                    FxThreads.runLater(this::hide);
                });


                // Inserting at the front reverses the order. Yes, No, Cancel is laid out as
                // Cancel, No, Yes.
                if (Platform2.isRightToLeft())
                    buttonList.add(0, button); // Reorder in a left-to-right fashion
                else
                    buttonList.add(button);
            }

            // In both directions the default is the first name given and the cancel button is the
            // last. With a single button, that button is both.
            final int defaultIndex = Platform2.isRightToLeft() ? buttonList.size() - 1 : 0;
            final int cancelIndex = Platform2.isRightToLeft() ? 0 : buttonList.size() - 1;
            buttonList.get(defaultIndex).setDefaultButton(true);
            buttonList.get(cancelIndex).setCancelButton(true);

            setOnShowing(event ->
            {
                // Focus the default button on first showing only.
                buttonList.get(defaultIndex).requestFocus();
                // The handler removes itself so later showings don't move focus again.
                setOnShowing(null);
            });
            buttons.getChildren().addAll(buttonList);

            return buttons;
        }

        /**
         * Helper method to prepare the main message node.
         *
         * @param  aMessageContent  The message detail to show.  Can't be (or return) {@code null}.
         */
        private Node buildMessageNode(final Object aMessageContent)
        {
            final StackPane holder = new StackPane();

            // Bounds are in UI scale units. The text clip below uses the same 40 by 28 size.
            holder.setMaxWidth(UiScale.scale(40));
            holder.setMinWidth(UiScale.scale(15));
            holder.setMaxHeight(UiScale.scale(28));

            // A Node is shown as given. It is kept as content so logDialog prints its toString.
            if (aMessageContent instanceof Node)
            {
                holder.getChildren().add((Node)aMessageContent);
                content = aMessageContent;
            }
            else
            {
                final WrappingTextFlow flow = new WrappingTextFlow()
                {
                    @Override
                    protected double computePrefHeight(final double width)
                    {
                        // Preferred height is capped at the holder's maximum, so long text is
                        // clipped instead of growing the dialog.
                        final double height = super.computePrefHeight(width);
                        final double maxHeight = holder.getMaxHeight();
                        return height < maxHeight ? height : maxHeight;
                    }
                };

                flow.getChildren().addAll(Markup.toTextNodes(aMessageContent.toString()));
                flow.setClip(new Rectangle(UiScale.scale(40), UiScale.scale(28)));
                holder.getChildren().add(flow);
                content = aMessageContent.toString();
            }

            return holder;
        }

        /**
         * Helper method to log a text representation of the dialog.
         */
        private void logDialog()
        {
            Log.log(StringUtils2.formatLine(" " + title + " "));
            if (content != null)
            {
                // Text is wrapped at 76 columns with a two-space indent. Continuation lines get
                // the same indent below.
                final String text = StringUtils2.wrapText("  " + content, 76, 1000);
                Log.log(text.replaceAll("\\n", "\n  "));
            }
            // The selection line is omitted when no button name was recorded.
            if (selectedButton != null)
                Log.log("  [User selected '" + selectedButton + "']");
            Log.log(StringUtils2.formatLine(null));
        }
    }
}
