package bratenia.utils.export;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.CharBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import bratenia.utils.log.Log;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSet;
import org.apache.commons.digester3.RulesBase;
import org.apache.commons.logging.impl.SimpleLog;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Base converter for importing XML into a set of object graphs and back to XML.
 */
public abstract class ParsingAgent {

    private final Digester digester;

    /**
     * Constructor.
     */
    public ParsingAgent() {
        this.digester = new Digester();

        // Every parser warning or error aborts the parse
        digester.setErrorHandler(new RethrowingErrorHandler());
        digester.setLogger(new QuietLog());
        digester.setNamespaceAware(true);
        digester.setUseContextClassLoader(false);

        // Do not resolve external entities
        try {
            digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
            digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            Log.logThrowable(e);
        }
    }

    /**
     * Converts and object into a graph node.
     *
     * @param input Input value.
     * @return Output value.
     */
    public abstract Object convert(Object input);

    /**
     * Writes an object/graph node to XML.
     *
     * @param o Input value.
     */
    public abstract void write(XmlWriter xmlWriter, Object o);

    /**
     * Convenience method to convert all inputs.
     *
     * @param inputList List of inputs.
     * @return an output list of each object or null if any one object was
     * missing.
     */
    public final List convertAll(List inputList) {
        if (inputList == null || inputList.isEmpty()) {
            throw new IllegalArgumentException("received null input!");
        }

        List outputList = new ArrayList(inputList.size());
        for (Object input : inputList) {
            Object output = convert(input);
            if (output == null) {
                outputList = null;
                break;
            }
            outputList.add(output);
        }

        return outputList;
    }

    /**
     * Convenience method to convert an arbitrary object into an xml entity.
     *
     * @param o Object to read.
     * @param context Context in which to get the node (mandatory).
     * @param ruleSets Zero or more rulesets to be parsed.
     * @return success.
     */
    protected final boolean parse(Object o, Object context, RuleSet... ruleSets) {
        boolean success = true;

        if (context == null) {
            throw new IllegalArgumentException();
        }

        digester.clear();
        assert digester.peek() == null;
        
        digester.push(context);
        digester.setRules(new RulesBase());

        if (ruleSets != null) {
            for (RuleSet rules : ruleSets) {
                digester.addRuleSet(rules);
            }
        }

        try {
            if (o != null) {
                if (o instanceof InputStream) {
                    NonClosingInputStream nonClosing = new NonClosingInputStream((InputStream) o);
                    digester.parse(nonClosing);
                } else if (o instanceof StringBuffer || o instanceof String) {
                    try (StringReader sr = new StringReader(o.toString())) {
                        digester.parse(sr);
                    }
                } else if (o instanceof Reader) {
                    NonClosingReader nonClosing = new NonClosingReader((Reader) o);
                    digester.parse(nonClosing);
                } else if (o instanceof File) {
                    File source = (File) o;
                    digester.parse(source);
                } else if (o instanceof Path) {
                    try (InputStream fin = Files.newInputStream((Path) o)) {
                        digester.parse(fin);
                    }
                } else if (o instanceof InputSource) {
                    InputSource source = (InputSource) o;
                    digester.parse(source);
                } else {
                    Log.log("ParsingAgent: invalid parsable object: " + o.getClass().toString());
                    success = false;
                }
            } else {
                success = false;
            }
        } catch (Exception e) {
            Log.log("**** Unexpected xml parsing error! **** ");
            Log.logThrowable(e);
            success = false;
        }

        return success;
    }

    /**
     * Want to control input stream closing so that we can have more control over
     * digester.
     */
    private static class NonClosingInputStream extends InputStream {

        private final InputStream delegate;

        public NonClosingInputStream(InputStream delegate) {
            checkNotNull(delegate);
            this.delegate = delegate;
        }

        @Override
        public void close() {
            // do nothing
        }

        @Override
        public int read() throws IOException {
            return delegate.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return delegate.read(b, off, len);
        }

        @Override
        public int read(byte[] b) throws IOException {
            return delegate.read(b);
        }

        @Override
        public long skip(long n) throws IOException {
            return delegate.skip(n);
        }

        @Override
        public int available() throws IOException {
            return delegate.available();
        }

        @Override
        public boolean markSupported() {
            return delegate.markSupported();
        }

        @Override
        public synchronized void mark(int readlimit) {
            delegate.mark(readlimit);
        }

        @Override
        public synchronized void reset() throws IOException {
            delegate.reset();
        }
    }

    /**
     * Want to control input stream closing so that we can have more control over
     * digester.
     */
    private static class NonClosingReader extends Reader {

        private final Reader delegate;

        public NonClosingReader(Reader delegate) {
            checkNotNull(delegate);
            this.delegate = delegate;
        }

        @Override
        public void close() {
            // do nothing
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            return delegate.read(cbuf, off, len);
        }

        @Override
        public int read() throws IOException {
            return delegate.read();
        }

        @Override
        public int read(char[] cbuf) throws IOException {
            return delegate.read(cbuf);
        }

        @Override
        public long skip(long n) throws IOException {
            return delegate.skip(n);
        }

        @Override
        public boolean markSupported() {
            return delegate.markSupported();
        }

        @Override
        public void mark(int readAheadLimit) throws IOException {
            delegate.mark(readAheadLimit);
        }

        @Override
        public void reset() throws IOException {
            delegate.reset();
        }

        @Override
        public boolean ready() throws IOException {
            return delegate.ready();
        }

        @Override
        public int read(CharBuffer target) throws IOException {
            return delegate.read(target);
        }
    }

    private static class QuietLog extends SimpleLog {

        QuietLog() {
            super("quietlog");
            setLevel(SimpleLog.LOG_LEVEL_OFF);
        }
    }

    /**
     * Rethrows every parse error and warning so that parsing stops.
     */
    private static class RethrowingErrorHandler implements ErrorHandler {

        public void error(SAXParseException spe) throws SAXParseException {
            throw spe;

        }

        public void fatalError(SAXParseException spe) throws SAXParseException {
            throw spe;
        }

        public void warning(SAXParseException spe) throws SAXParseException {
            throw spe;
        }
    }

}
