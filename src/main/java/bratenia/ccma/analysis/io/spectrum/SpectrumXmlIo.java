package bratenia.ccma.analysis.io.spectrum;

import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.parse.effect.SpectrumCodec;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.log.Log;

/**
 * Reads and writes the spectrum.xml part of a CNX file.
 */
public final class SpectrumXmlIo {
    private final SpectrumCodec codec = new SpectrumCodec();

    /** @return the spectrum read from the source, or null if it can't be parsed */
    public Object read(Object source) {
        return codec.readSpectrum(source);
    }

    /** @return true if the spectrum was written */
    public boolean write(Object spectrum, XmlWriter writer) {
        if (!(spectrum instanceof Spectrum) || writer == null) {
            return false;
        }
        try {
            codec.writeSpectrum(writer, (Spectrum) spectrum);
            return true;
        } catch (RuntimeException e) {
            Log.logThrowable(e);
            return false;
        }
    }
}
