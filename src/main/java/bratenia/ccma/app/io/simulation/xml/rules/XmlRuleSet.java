package bratenia.ccma.app.io.simulation.xml.rules;

import org.apache.commons.digester3.Rule;
import org.apache.commons.digester3.RuleSetBase;
import org.apache.commons.digester3.Digester;
import org.xml.sax.Attributes;

/**
 * Checks the root element of a simulation file: it must be a simulation of the simulation
 * namespace (any version), or the parse fails.
 */
public final class XmlRuleSet extends RuleSetBase
{
    static final String NAMESPACE_PREFIX = "bratenia:oddjob:simulation:";

    @Override
    public void addRuleInstances(final Digester digester)
    {
        digester.addRule("simulation", new Rule()
        {
            @Override
            public void begin(final String namespace, final String name, final Attributes attributes)
            {
                if (namespace == null || !namespace.startsWith(NAMESPACE_PREFIX))
                    throw new IllegalArgumentException("not a simulation file: namespace " + namespace);
            }
        });
    }
}
