package bratenia.ccma.core.model.compound;

import java.util.HashMap;
import java.util.Map;

/**
 * The values a compound's expressions may use, by name (such as "freq", the magnet frequency in
 * MHz, or "pphz", points per hertz), as the compound's fields evaluate them.
 */
public final class Project extends HashMap<String, Double>
{
    private static final long serialVersionUID = 1L;

    public Project(final Map<String, Double> variables)
    {
        super(variables);
    }
}
