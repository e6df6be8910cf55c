/*
 * Maps each child element of a namespace-less compoundDetails element onto a setter of a
 * CompoundV1Builder. Digester creates the builder when the element opens, calls each setter with
 * the child's text, and hands the finished builder to the object below it on the stack.
 */
package bratenia.ccma.core.io.compound.xml.rules;

import bratenia.ccma.io.compound.CompoundV1Builder;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Rules of the legacy compound details layout: a {@code compoundDetails} element without a
 * namespace holding the same detail elements as the V1 layout, without clusters.
 */
public final class CompoundLegacyRuleSet extends RuleSetBase {
    @Override
    public void addRuleInstances(Digester d) {
        // A new builder is pushed for each compoundDetails element, so every compound read gets
        // its own builder.
        d.addObjectCreate("compoundDetails", CompoundV1Builder.class.getName());
        // A parameter count of 0 passes the element's body text as the only argument.
        d.addCallMethod("compoundDetails/name", "setDisplayName", 0);
        d.addCallMethod("compoundDetails/author", "setAuthor", 0);
        d.addCallMethod("compoundDetails/uuid", "setUUID", 0);
        d.addCallMethod("compoundDetails/fitStyle", "setFitStyle", 0);
        d.addCallMethod("compoundDetails/lastSaveDateMs", "setLastSaveDateMs", 0);
        d.addCallMethod("compoundDetails/magnetFreqMHz", "setMagnetFrequencyMHz", 0);
        d.addCallMethod("compoundDetails/pulseSequence", "setPulseSequence", 0);
        d.addCallMethod("compoundDetails/optimalPHLow", "setValidPHLow", 0);
        d.addCallMethod("compoundDetails/optimalPHHigh", "setValidPHHigh", 0);
        d.addCallMethod("compoundDetails/comment", "setComment", 0);
        d.addCallMethod("compoundDetails/compoundID", "setCCID", 0);
        d.addCallMethod("compoundDetails/calibrationConcMM", "setCalibrationConcMM", 0);
        // When compoundDetails closes, the builder is passed to add on the next object down the
        // stack, which the caller must push before parsing.
        d.addSetNext("compoundDetails", "add", CompoundV1Builder.class.getName());
    }
}
