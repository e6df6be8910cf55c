package bratenia.ccma.conversion;

import bratenia.ccma.core.processing.conversion.ConversionEntry;
import bratenia.ccma.core.processing.conversion.OutputStatus;
import bratenia.ccma.processor.ProcessorMessages;

import java.util.Set;

/**
 * The stages of a conversion that can fail. Only an unexpected failure ends the clean run, so no CNX
 * file is made from the source; after a failed CSI, pH or shim step the conversion goes on.
 */
public enum ConversionFailure implements ConversionEntry {
    AUTO_CSI_FAILED(ProcessorMessages.batchProcessErrorAutoCSIFailedDesc$),
    AUTO_PH_FAILED(ProcessorMessages.batchProcessErrorAutoPHFailedDesc$),
    AUTO_SHIM_FAILED(ProcessorMessages.batchProcessErrorAutoShimFailedDesc$),
    UNEXPECTED_FAILURE(ProcessorMessages.batchProcessErrorUnexpectedDesc$);

    private final String description;

    ConversionFailure(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isFatal() {
        return this == UNEXPECTED_FAILURE;
    }

    /** @return whether no fatal failure (nor load error) has been recorded */
    public static boolean isClean(Set failures) {
        return OutputStatus.isWritten(failures);
    }
}
