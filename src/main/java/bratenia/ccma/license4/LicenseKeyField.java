/*
 * Text field for entering a licence activation key, laid out as five groups of five upper-case
 * characters joined by dashes, 29 characters in all. A text listener rewrites whatever was typed
 * or pasted into that form. The converter then reports any non-empty value as invalid unless
 * AppContext.isValid accepts it.
 */
package bratenia.ccma.license4;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.ui.field.StringField;
import bratenia.ccma.ui.field.ValueConverter;
import bratenia.ccma.app.ui.widgets.field.status.ValidationKind;
import bratenia.ccma.markup.UiScale;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FxThreads;

import javafx.scene.text.Font;

final class LicenseKeyField extends StringField
{
    //=========================================================================
    //  Types
    //=========================================================================
    private static class LicenseKeyConverter extends ValueConverter
    {
        public String identity( String value )
        {
            return value;
        }

        @Override
        public ConversionResult parseText( String text )
        {
            // Empty text counts as valid and yields the empty value; any other text must pass
            // AppContext.isValid, or it yields a null value marked INVALID.
            if( ! StringUtils2.isEmpty( text ) && ! AppContext.isValid( text ) )
            {
                return new ConversionResult( null, ValidationKind.INVALID );
            }

            return new ConversionResult( text, ValidationKind.VALID );
        }

        @Override
        public String formatValue( Object object )
        {
            // Assumes the field value is a String, which is what parseText produces.
            return identity( (String) object );
        }
    }


    //=========================================================================
    //  Methods
    //=========================================================================
    LicenseKeyField()
    {
        // Starts with the empty string, which parseText treats as valid.
        super( new LicenseKeyConverter(), "" );


        setFont( Font.font("monospace",
            Font.getDefault().getSize() * UiScale.FONT_SCALE ) );

        setPrefColumnCount( 31 );

        textProperty().addListener
        ( ( prop, oldValue, newValue ) ->
        {
            // The old and new values are ignored; the whole current text is rebuilt one character
            // at a time, and pos is the length just after each character is appended.
            String rawText = getText();
            String text = "";

            for( int index=0; index<rawText.length(); index++ )
            {
                text += rawText.substring( index, index + 1 );
                int pos = text.length();

                // Positions 6, 12, 18 and 24 are the dash slots; 29 is five groups of five plus
                // four dashes.
                if( pos > 0 && pos <= 29 )
                {
                    char ch = text.charAt( pos - 1 );

                    // Whitespace is dropped wherever it appears.
                    if ( Character.isWhitespace( ch ) )
                    {
                        text = text.substring( 0, pos - 1 );
                    }

                    else if ( ch != '-' )
                    {
                        // At a dash slot, a dash is inserted before the typed character. For
                        // example, typing abcdef gives ABCDE at pos 5, then f lands at pos 6 and
                        // becomes ABCDE-F.
                        if ( ( pos % 6 ) != 0 )
                        {
                            if ( ! Character.isUpperCase( ch ) )
                            {
                                text = text.substring( 0, pos - 1 )
                                    + Character.toUpperCase( ch );
                            }

                        }
                        else
                        {
                            text = text.substring( 0, pos - 1 )
                                + "-" + Character.toUpperCase( ch );
                        }
                    }

                    else if ( ( pos % 6 ) != 0 )
                    {
                        // A dash outside a dash slot is removed; one that lands on a dash slot is
                        // kept.
                        text = text.substring( 0, pos - 1 );
                    }

                }
                else if ( pos > 29 )
                {
                    // Anything past character 29 is cut off.
                    text = text.substring( 0, 29 );
                }
            }

            // setText fires this listener again, but the rewritten text is already in form, so the
            // second pass leaves it unchanged and the recursion stops.
            if ( ( text != null ) && ! rawText.equals( text ) )
            {
                setText( text );

                // step the caret past a separator at its position
                FxThreads.runLaterOnFx( () ->
                {
                    // Deferred so the caret is read after setText has taken effect; position 0 is
                    // excluded because 0 % 6 is also 0.
                    boolean forward =
                        ( getCaretPosition() != 0 )
                     && ( getCaretPosition() % 6 ) == 0;

                    if ( forward )
                    {
                        forward();
                    }
                } );

            }

        } );
    }


}
