package bratenia.ccma.widgets;

import bratenia.ccma.markup.UiScale;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.ui.menu.MenuActionLogger;

import java.lang.ref.WeakReference;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;

/**
 * Configures a button to work with hotkey and menu delegation.
 * It is meant for buttons that "shadow" an action from a menu or hotkey.
 */
public class ShortcutButton extends Button
{
   /**
    * UiScale is applied once, when the class is loaded, and shared by every button.
    */
   protected static final double minWidth = UiScale.scale(6.0);

   private WeakReference<MenuAction> ownerRef = null;


   public ShortcutButton()
   {
      super();
      init();
   }


   public ShortcutButton(String text)
   {
      super(text);
      init();
   }


   public ShortcutButton(String text, Node graphic)
   {
      super(text, graphic);
      init();
   }


   /**
    * The simplest way to keep a Button in sync with a MenuAction is
    * to pass in the MenuAction in the constructor.
    */
   public ShortcutButton(MenuAction owner)
   {
      super();
      owner.bindButton(this);
      // A weak reference lets the action be garbage-collected even while this button is still
      // referenced, so getOwner may later return null.
      ownerRef = new WeakReference<>(owner);
      init();
   }


   protected void init()
   {

      this.setMinWidth(minWidth);
      // Text set later, including text pushed by a bound action, also has its mnemonic underscores
      // removed.
      this.textProperty().addListener((ChangeListener<String>) (obs, oldValue, newValue) -> stripUnderscores());
      stripUnderscores();


      // arm the button when it is pressed with exactly one of the shortcut, alt or shift modifiers

      this.addEventHandler(MouseEvent.MOUSE_PRESSED, event ->
      {

         // Each flag requires exactly one of shortcut, alt or shift and no middle or secondary
         // button. Combined modifiers do not arm the button.
         boolean useShortcut = event.isShortcutDown() && !event.isMiddleButtonDown() && !event.isSecondaryButtonDown() &&
                               !event.isShiftDown() && !event.isAltDown();
         boolean useAlt      = event.isAltDown() && !event.isMiddleButtonDown() && !event.isSecondaryButtonDown() &&
                               !event.isShiftDown() && !event.isShortcutDown();
         boolean useShift    = event.isShiftDown() && !event.isMiddleButtonDown() && !event.isSecondaryButtonDown() &&
                               !event.isShortcutDown() && !event.isAltDown();

         if (useShortcut || useShift || useAlt)
         {
            arm();
         }
      });
   }


   /**
    * When a MenuAction delegates its behavior to a button (or vice versa),
    * use this method to determine the owning action
    */
   protected final MenuAction getOwner()
   {
      return ownerRef == null ? null : ownerRef.get();
   }


   private void stripUnderscores()
   {
      // removes all underscores from the button text

      if ((this.getText() != null) && this.getText().contains("_"))
      {
         // Setting the text fires the listener again, which then finds no underscore and stops.
         this.setText(this.getText().replaceAll("_", ""));
      }
   }

   /**
    * fire is the buttons default action
    */
   @Override
   public void fire()
   {
      // Logging happens on every fire, whether from a mouse click or a keyboard activation.
      MenuActionLogger.logToolbarAction(this);
      super.fire();
   }
}
