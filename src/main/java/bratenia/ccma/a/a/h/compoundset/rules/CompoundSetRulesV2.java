package bratenia.ccma.a.a.h.compoundset.rules;

/**
 * Reads compound sets of the second layout, which kept the elements of the first.
 */
public final class CompoundSetRulesV2 extends CompoundSetRulesV1 {
    @Override
    public String getNamespaceURI() {
        return "bratenia:oddjob:compoundsets:2";
    }
}
