/*
 * Dialog that lets the user edit preference override text in a text area and returns the edited
 * text when OK is pressed. buildContent() creates the area, attaches a text listener and sets the
 * first status. Each edit re-runs updateStatus(), which warns about the first unknown key and
 * enables OK only when the text differs from the starting text. reset() detaches the listener
 * before the base dialog resets.
 */
package bratenia.ccma.customizer2;

import bratenia.ccma.application.prefs.ExtraPreferences;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.ui.field.ActionTextArea;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.prefs.UiStrings;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class PrefOverrideDialog extends ButtonDialog
{
    private TextArea        textArea;
    private final String    prefText;
    private ChangeListener  textListener;

    public PrefOverrideDialog( DialogStage dialogStage, String prefText )
    {
        super( dialogStage, UiStrings.prefOverrideDialogTitle$, null, true, true );
        Preconditions.checkNotNull( prefText );

        this.prefText = prefText;
    }

    // ************************************************************** ButtonDialog
    @Override
    protected void reset()
    {
        removeListeners();
        super.reset();
    }

    @Override
    protected Region buildContent()
    {
        textArea = new ActionTextArea();
        textArea.setText( prefText );
        textArea.setPrefRowCount( 20 );
        textArea.setPrefColumnCount( 45 );

        addListeners();
        
        updateStatus();

        return new VBox(
            UiScale.scale( 0.5 ),
            new Label( UiStrings.prefOverrideDialogHeaderText$ ),
            textArea );
    }

    @Override
    protected void onButtonPressed( ButtonBase button )
    {
        // Only the OK button stores a result; every other button goes straight to the base
        // handling.
        if( button == getOkButton() )
            setResult( textArea.getText() );
        super.onButtonPressed( button );
    }

    @Override
    protected String getResultText()
    {
        String text = super.getResultText();
        String trunc = StringUtils2.truncate( text, 2000, false );
        // When truncate returns the very same string object, the text is returned untouched.
        // Otherwise "..." is appended to the truncated form.
        return text == trunc ? text : trunc + "...";
    }

    // ************************************************************** Private methods
    private void addListeners()
    {
        textListener = ( v, o, n ) -> updateStatus();
        textArea.textProperty().addListener( textListener );
    }

    private void removeListeners()
    {
        textArea.textProperty().removeListener( textListener );
    }

    private void updateStatus()
    {
        // Leading and trailing whitespace is ignored, so adding only a final blank line keeps OK
        // disabled.
        boolean dirty = !prefText.trim().equals( textArea.getText().trim() );
        String badPref = findBadPref();
        // A bad key takes precedence over the OK status, but OK stays enabled whenever the text is
        // dirty, even while a warning is shown.
        if( badPref != null )
        {
            getMessagePane().setStatus( UiStrings.printf( UiStrings.prefOverrideDialogBadPrefStatusText$, badPref ), StatusLevel.WARN );
        }
        else if( dirty )
        {
            getMessagePane().setStatus( UiStrings.prefOverrideDialogOkStatusText$, StatusLevel.OK );
        }
        else
            getMessagePane().clear();

        getOkButton().setDisable( !dirty );
    }

    private String findBadPref()
    {
        String badPref = null;

        Splitter splitter = Splitter.on( "\n" );
        for( String line : splitter.split( textArea.getText() ) )
        {
            line = line.trim();
            if( line.isEmpty() )
                continue;

            // Skip comment lines
            if( line.startsWith( "//" ) || line.startsWith( "#" ) )
                continue;
            
            // Parse 'key' and 'value' components
            int assign = line.indexOf( '=' );
            // The key is the trimmed text before the first '='. With no '=', or one at position 0,
            // the whole line is the key, so "a.b = 3" yields "a.b" and "=3" yields "=3".
            String pref = line.substring( 0, assign > 0 ? assign : line.length() ).trim();

            // Offending line detected
            if( !Preferences.hasKey( pref ) && !ExtraPreferences.hasKey( pref ) )
            {
                badPref = pref;
                break;
            }
        }

        return badPref;
    }
}
