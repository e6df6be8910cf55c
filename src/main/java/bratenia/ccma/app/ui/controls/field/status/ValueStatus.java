package bratenia.ccma.app.ui.controls.field.status;

/**
 * The statuses of a field's value as the number fields report them ({@link ParseStatus}).
 */
public interface ValueStatus {
    ParseStatus VALID = ParseStatus.VALID;
    ParseStatus NULL = ParseStatus.NULL;
    ParseStatus INVALID = ParseStatus.INVALID;
    ParseStatus TOO_LOW = ParseStatus.TOO_LOW;
    ParseStatus TOO_HIGH = ParseStatus.TOO_HIGH;
}
