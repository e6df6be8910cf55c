package bratenia.ccma.analysis.io.metaprofile;

import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.metaprofile.io.MetaProfileBinding;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.log.Log;

/**
 * Reads and writes the metaprofile.xml part of a CNX file.
 */
public final class MetaprofileXmlIo {
    private final MetaProfileBinding binding = new MetaProfileBinding();

    /** @return the metaprofile read from the source, or null if it can't be parsed */
    public Object read(Object source) {
        return binding.parse(source);
    }

    /** @return true if the metaprofile was written; a null metaprofile is written empty */
    public boolean write(Object metaprofile, XmlWriter writer) {
        if (!(metaprofile == null || metaprofile instanceof ChannelMap) || writer == null) {
            return false;
        }
        try {
            binding.write(writer, metaprofile == null ? new ChannelMap() : (ChannelMap) metaprofile);
            return true;
        } catch (RuntimeException e) {
            Log.logThrowable(e);
            return false;
        }
    }
}
