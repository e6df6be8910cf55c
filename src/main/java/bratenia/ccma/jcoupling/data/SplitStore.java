package bratenia.ccma.jcoupling.data;

import bratenia.ccma.base.model.split.Splitter;

/** Where the J-modifier dialog finds the simulation it edits. */
public interface SplitStore
{
    /** @return the splitter of the current simulation */
    Splitter getSplitter();

    /** @return the spin system the dialog works in: the selected one */
    int getMaxSplits();
}
