package bratenia.ccma.ui.menu;

import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

/**
 * Class used for assigning mnemonics to menus. With a supplied
 * {@link MenuBar} or {@link MenuItem} object, this class recursively goes through 
 * all the {@link MenuItem} objects and assigns unique mnemonics.
 * Whenever a mnemonic is already marked in a menu's text it 
 * will be kept. Additionally, upper-case characters starting a word in the menu
 * item's text take precedence over the other characters in the string. 
 */

public final class MenuMnemonics extends MenuBar
{
    protected MenuMnemonics() {}
    
    /**
     * Automatically assign mnemonics to items in a menu bar.
     * 
     * @param menuBar The menu bar; nothing is done if this is null.
     */
    @SuppressWarnings("unchecked")
    public static void assignMnemonics(final MenuBar menuBar) {
        if (menuBar != null) {
            for (MenuItem ii : menuBar.getMenus()) {
                assignMnemonic(ii);
            }
        }
    }
    
    /**
     * Automatically assign mnemonics to a Menu and its subitems.
     *  
     * @param menu The menu item; nothing is done if this is null.
     */
    @SuppressWarnings("unchecked")
    public static void assignMnemonic(MenuItem menu)
    {
        if (menu != null)
            assignMnemonics(ImmutableList.of(menu));
    }
    
    /**
     * Private worker method to assign mnemonics to a collection of 
     * {@link MenuItem}s. This method is recursive, allowing it to follow the 
     * menus and menu items down the tree.
     * 
     * @param items
     *     A collection of {@code MenuItems}s.
     */
    @SuppressWarnings("unchecked")
    private static void assignMnemonics(Collection<MenuItem> items)
    {                
        // Construct and populate the lookup table.
        Set<Integer> lookupTable = Sets.newHashSet();
        if (items == null) {
            items = Collections.emptyList();
        }
        
        // Only items that parse mnemonics and have non-empty text take part; the others neither
        // reserve a letter nor get one, and they are not recursed into either.
        Collection<MenuItem> menuItems = Collections2.filter(items, (menuItem) -> { 
            return menuItem.isMnemonicParsing() && !StringUtils2.isEmpty(menuItem.getText());
        });
                
        List<MenuItem> noMnemonicMenus = Lists.newLinkedList();
        for (final MenuItem ii : menuItems) 
        {
            if (ii != null) 
            {
                // Find existing mnemonics
                int existingMnemonic = existingMnemonic(ii);
                // Existing markers are collected for the whole level before any new letter is
                // chosen, so a later item's hand-placed mnemonic is never taken by an earlier
                // item.
                if (existingMnemonic != -1)
                {
                    // Mnemonics are stored upper-cased so that 'f' and 'F' count as the same key;
                    // every lookup in chooseMnemonic upper-cases too.
                    lookupTable.add(Character.toUpperCase(existingMnemonic));
                }
                else
                {
                    // Ready to assign new mnemonic
                    noMnemonicMenus.add(ii);
                }
            }
        }
                
        // Assign mnemonic for menu items
        Collections.sort(noMnemonicMenus, new MnemonicLengthComparator());
        for (MenuItem ii : noMnemonicMenus) 
        {
            int menuMnemonic = chooseMnemonic(ii.getText(), lookupTable);
            // With -1 the item is left unmarked; it happens when every letter of its text is
            // already taken at this level.
            if (menuMnemonic != -1) 
            {
                lookupTable.add(Character.toUpperCase(menuMnemonic));
                insertMnemonicMarker(ii, (char)menuMnemonic);
            }
        }
        
        // Assign mnemonics for submenus
        for (MenuItem ii : menuItems) {
            // recurse down the tree
            if(ii instanceof Menu) {
                // Each submenu gets its own fresh lookup table, so a letter used at this level may
                // be reused inside a submenu.
                List<MenuItem> subItems = Lists.newLinkedList();
                subItems.addAll(((Menu)ii).getItems());
                if(subItems.size() > 0) {
                    assignMnemonics(subItems);
                }
            }
        }
    }
    
    /**
     * Chooses a mnemonic for a given string. It takes all the words in the 
     * input string and chooses a character for it.
     * 
     * @param input The input string we're going to choose a mnemonic for.
     * @param ignore Lookup table of the (upper-case) mnemonics we're not
     *     allowed to use.
     * 
     * @return An character which can be used as a mnemonic from the 
     *     supplied string. The character will be an alphanumeric character 
     *     not present in the ignore table. If no such mnemonic can be
     *     found, -1 is returned instead.
     * 
     * @throws NullPointerException If {@code input} or {@code ignore} is null.
     */
    private static int chooseMnemonic(final String input, final Set<Integer> ignore)
    {
        Preconditions.checkNotNull(input);
        Preconditions.checkNotNull(ignore);
                
        // Split input up into words.
        // Upper-case word starts are preferred over all other characters.
        StringBuffer interestingChars = new StringBuffer();
        StringBuffer possibleChars = new StringBuffer();
        // Splitting on runs of whitespace; a leading space yields an empty first word, which has
        // no characters and adds nothing.
        List<String> words = Arrays.asList(input.split("\\s+"));
    
        for (String word : words)
        {
            char[] chars = word.toCharArray();
            for (int i=0; i<chars.length; ++i)
            {
                boolean firstCharInWord = (i == 0);
                // Only the first character of a word counts as early for now; later characters
                // always go to the fallback list.
                boolean earlyCharInWord = firstCharInWord;
                boolean lowerCaseChar = Character.isLowerCase(chars[i]);
                char ch = chars[i];
                
                if (isMnemonicChar(ch))
                {
                    if (earlyCharInWord)
                    {
                        // The duplicate check looks only at possibleChars, not interestingChars,
                        // so a repeated upper-case word start can be listed twice; this does no
                        // harm because the first free character wins.
                        boolean charAlreadySeenOnStringStart = possibleChars.indexOf(Character.toString(ch)) >= 0;
                        // A lower-case word start is not preferred; e.g. "Save as" gives
                        // interesting "S" and possible "aveas".
                        if (!charAlreadySeenOnStringStart && !lowerCaseChar)
                        {
                            interestingChars.append(ch);
                        }
                        else
                        {
                            possibleChars.append(ch);
                        }
                    }
                    else
                    {
                        possibleChars.append(ch);
                    }
                }
            }   
        }
        
        // Preferred word starts come first, then every other candidate in text order, so the scan
        // below tries them in that priority.
        interestingChars.append(possibleChars);

        int mnemonic = -1;
        for (int i = 0; i < interestingChars.length(); ++i)
        {
            char ch = interestingChars.charAt(i);
            // The case of the character found is kept, so the marker is inserted before that exact
            // character in the text.
            boolean exists = ignore.contains(Character.toUpperCase((int) ch));
            if (!exists)
            {
                mnemonic = ch;
                break;
            }
        }
        return mnemonic;
    }
    
    /**
     * Helper method to check if a character can be used as a mnemonic.
     * 
     * @param ch Character to test.
     * @return Returns {@code true} if the input character can be used as a mnemonic 
     *     i.e. if it's alphanumeric. If not, returns {@code false}.
     */
    private static boolean isMnemonicChar(char ch) {
        // Only ASCII letters and digits qualify; accented letters and other Unicode characters are
        // never picked.
        return (ch >= '0' && ch <= '9') ||
               (ch >= 'A' && ch <= 'Z') ||
               (ch >= 'a' && ch <= 'z');       
    }
    
    /**
     * Checks if the supplied {@link MenuItem} already has a mnemonic. If the 
     * text of the menu item contains a appropriately placed '_' character, the 
     * method will succeed. 
     * 
     * @param item The {@link MenuItem} to check.
     * @return If the menu item does not contain a mnemonic, the method 
     *     returns {@code -1}. If it does have a mnemonic, that character 
     *     will be returned instead.
     */
    private static int existingMnemonic(MenuItem item) {
        int mnemonic = -1;
        final String menuText = item.getText();
        
        // A text of length 0 or 1 cannot hold "_" followed by a character.
        if (item.isMnemonicParsing() && menuText != null && menuText.length() > 1)
        {
            // Only the first underscore is checked; if the character after it is not alphanumeric,
            // the item is treated as having no mnemonic.
            int startpos = menuText.indexOf('_');
            if (startpos != -1 && startpos < (menuText.length() - 1))
            {
                char ch = menuText.charAt(startpos + 1);
                if (isMnemonicChar(ch))
                {
                    mnemonic = ch;
                }
            }
        }
        
        return mnemonic;
    }
    
    /**
     * Inserts the '_' marker before the first occurrence of the mnemonic
     * in the item's text.
     */
    private static void insertMnemonicMarker(MenuItem menu, char mnemonic)
    {
        if (menu.isMnemonicParsing()) {
            String text = menu.getText();
            assert(isMnemonicChar(mnemonic));
            // indexOf is case-sensitive, which matches because chooseMnemonic returns the
            // character in its original case.
            int idx = text.indexOf(mnemonic);
            assert((idx != -1));
            assert(!(text.indexOf('_') != -1));
            // The "_" goes before the first occurrence, e.g. "Save as" with 'a' becomes "S_ave
            // as".
            menu.setText(text.substring(0, idx) + "_" + text.substring(idx));
        }
    }
        
    /**
     * Raw Comparator of MenuItem; null items throw IllegalArgumentException, while null texts
     * count as length 0.
     */
    private static class MnemonicLengthComparator implements Comparator 
    {
        public int compareByTextLength(MenuItem obj1, MenuItem obj2)
        {
            if ((obj1 != null) && (obj2 != null))
            {
                int len1 = obj1.getText() == null ? 0 : obj1.getText().length();
                int len2 = obj2.getText() == null ? 0 : obj2.getText().length();
                // Subtraction cannot overflow because both lengths are non-negative.
                return len1 - len2;
            }
            else
            {
                throw new IllegalArgumentException();
            }
        }
        
        @Override
        public int compare(Object obj1, Object obj2)
        {
            return compareByTextLength((MenuItem) obj1, (MenuItem) obj2);
        }
    };    
}
