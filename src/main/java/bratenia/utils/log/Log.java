package bratenia.utils.log;

import bratenia.utils.StringUtils2;
import bratenia.utils.files.FileUtils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

public final class Log {
	private static boolean suppressOriginal = true;
	private static final Set recorders=Sets.newHashSet();

	/**
	 * Explicitly construct Log related infrastructure and hooks.
	 */
	public synchronized static void install(boolean suppressOriginal) {
		// Installing twice would wrap an already wrapped stream, and uninstall would then only
		// peel off one layer.
		if(isInstalled())throw new RuntimeException("must uninstall before you can reinstall!");
		// Each stream wraps the current one, so bytes written after install reach the recorders
		// and, unless suppressed, the stream it replaced.
		System.setOut(new LogPrintStream(System.out));
		System.setErr(new LogPrintStream(System.err));
		Log.suppressOriginal=suppressOriginal;
		if(!isInstalled())throw new IllegalStateException("install failed!");
	}
	
	/** Uninstall the log and restore the original System.out and System.err streams. */
	public synchronized static void uninstall() {
		if(isInstalled()) {
			// Restores the stream captured at install; the casts hold only because isInstalled()
			// checked both streams first.
			System.setOut(((LogPrintStream)System.out).target);
			System.setErr(((LogPrintStream)System.err).target);
			if(isInstalled())throw new IllegalStateException("uninstall failed!");
		} else {
			throw new RuntimeException("must install before you can uninstall!");
		}
	}
	
	/** Return true if our custom log mechanism is already installed. See install(). */
	public synchronized static boolean isInstalled() {
		// Both streams must be wrapped; if other code replaces only one of them, the log counts as
		// not installed.
		return System.out instanceof LogPrintStream && System.err instanceof LogPrintStream;
	}
	
	/**
	 * Add a new specific recorder to receive information written to the general log.
	 */
	public static void addRecorder(OutputStream recorder) {
		if(recorder==null)return;
		// Recorders are guarded by the set itself, because broadcast iterates it under the same
		// lock from any printing thread.
		synchronized(recorders) {
			recorders.add(recorder);
		}
	}
	
	/** Remove a recorder added earlier with addRecorder(), if it is present. */
	public static void removeRecorder(OutputStream recorder) {
		if(recorder == null)return;
		synchronized(recorders) {
			recorders.remove(recorder);
		}
	}
	
	/** Remove all recorders from the Log. */
	public static void clearRecorders() {
		synchronized(recorders) {
			recorders.clear();
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//LOGGING METHODS:

	/** A very simple helper method to log an empty line. */
	public static void blankLine() {
		log("");
	}
	
	/** A block of code which handles the debug tasks common in try-catch code blocks. */
	public static void logWithCause(Object message, Throwable cause) {
		log(message);
		if(cause!=null)log(cause);
	}

	/**
	 * Log a single message each time this method is called.
	 * <p>
	 * For throwables, the stack trace is written to the log.
	 */
	public static void log(Object message) {
		if(message instanceof SAXException) {
			SAXException e=(SAXException)message;
			logThrowable(e);
			// The embedded exception has a separate stack trace that printStackTrace on the
			// wrapper may not show, so it is logged on its own.
			Exception embedded=e.getException();
			if(embedded!=null) {
				writeText("SaxException had embedded exception:",false,null,true);
				logThrowable(embedded);
			}
		} else if(message instanceof Throwable) {
			logThrowable((Throwable)message);
		} else {
			writeText(message==null ? "null" : message.toString(),false,null,true);
		}
	}
	
	/** Log a given message if NOT satisfied with the given condition. */
	public static void logUnless(boolean condition, Object message) {
		if(!condition) log(message);
	}
	
	/**
	 * Log a formatted message inline, without a trailing line break.
	 */
	public static void logFormat(String format, Object... args) {
		if(format==null)format="null";
		// No newline is added, so several calls can build a single line of output.
		writeText(format,true,args,false);
	}
	
	/** Log formatted string with tokens, but only if a given condition is NOT satisfied. */
	public static void logUnlessFormat(boolean condition, String format, Object... args) {
		if(!condition)logFormat(format, args);
	}
	
	/**
	 * Log the current method call stack.
	 * <p>
	 * We omit the several stack elements not directly associated with the initial user's
	 * call to this helper method, in the process.
	 */
	public static void logStackTrace() {
		Thread thread=Thread.currentThread();
		log("DebugStackTrace for Thread: "+thread.getName());
		StackTraceElement[] stackTrace=thread.getStackTrace();
		// The first two elements are the stack-walking frame and this helper itself; at two
		// or fewer, nothing of the caller remains.
		if(stackTrace==null || stackTrace.length<=2) {
			log("\tNO STACK TRACE INFORMATION AVAILABLE");
		} else {
			for(int i=2;i<stackTrace.length;i++) {
				log("\tat "+stackTrace[i]); //NON-NLS
			}
		}
	}

	public static void log(Object message, Throwable cause) {
		logWithCause(message, cause);
	}

	/** Logs the message and then the throwable. */
	public static void error(String message, Throwable cause) {
		logWithCause(message, cause);
	}

	public static void warn(String message) {
		log("WARNING: " + message); //NON-NLS
	}

	public static void print(String message) {
		log(message);
	}

	public static void logThrowable(Throwable innerThrowable) {
		if(innerThrowable!=null) {
			StringWriter sw=new StringWriter();
			try(PrintWriter pw=new PrintWriter(sw)) {
				innerThrowable.printStackTrace(pw);
				writeText(sw.toString(),false,null,true);
			}
		}
	}

	private static void writeText(String text, boolean merge, Object[] args,boolean newline) {
		// Only the install check holds the Log class lock: printing below takes the stream's lock,
		// which a thread printing directly holds when a broken recorder is reported through here.
		synchronized(Log.class) {
			if(!isInstalled()) {
				//since the system is not explicitly installed, we will install it now and log this fact
				install(false);
				log("WARNING: Log was not explicitly installed."); //NON-NLS
				assert isInstalled();
			}
		}
		if(text==null)return;
		// Normalising to "\n" and back turns every separator into the platform one, and keeps
		// "\r\n" from becoming "\r\r\n".
		text=text.replaceAll(FileUtils.LINE_SEPARATOR,"\n");
		text=text.replaceAll("\n",FileUtils.LINE_SEPARATOR);
		String sum;
		if(merge) {
			sum=StringUtils2.format(text,args);
		} else {
			sum=text;
		}
		if(newline) {
			// Output goes through System.out, so it reaches the recorders only through the
			// LogPrintStream installed above.
			System.out.println(sum);
		} else {
			System.out.print(sum);
		}
	}

	private static class LogPrintStream extends PrintStream {
		private final PrintStream target;
		
		public LogPrintStream(PrintStream target) {
			// The buffer only satisfies the PrintStream constructor; both write overloads are
			// overridden, so nothing is stored in it.
			super(new ByteArrayOutputStream(1024));
			if(target==null)throw new IllegalArgumentException();
			this.target=target;
		}
		
		@Override
		public void write(byte[] buf, int off, int len){
			// This flag is static, so it applies to the out and err wrappers alike.
			if(!suppressOriginal)target.write(buf,off,len);
			broadcast(-1,buf,off,len,false);
		}
		
		@Override
		public void write(int b) {
			if(!suppressOriginal)target.write(b);
			broadcast(b,null,-1,-1,true);
		}
		
		/**
		 * A throwing recorder is collected and removed after the loop, because removing it during
		 * iteration would break the loop.
		 */
		private void broadcast(int b, byte[] buf, int off, int len, boolean write) {
			Map<OutputStream,Throwable> errors=null;
			synchronized(recorders) {
				for(OutputStream stream : (Set<OutputStream>)recorders) {
					try {
						if(write){
							stream.write(b);
						}else{
							stream.write(buf,off,len);
						}
					} catch(Throwable t) {
						if(errors==null)errors=Maps.newHashMap();
						errors.put(stream,t);
					}
				}
			}
				//handle broken recorders
				if(errors!=null) {
					//remove from listeners list
					for(OutputStream key:errors.keySet()) {
						// removeRecorder takes the lock on recorders itself, since it is not
						// held here.
						removeRecorder(key);
					}
					//log information
					for(OutputStream key:errors.keySet()) {
						// These messages are broadcast again; the broken recorders were removed
						// first, so they cannot fail again and recurse.
						log("ERROR: removing broken Log recorder:");
						log("   ---> "+key);
						log(errors.get(key));
					}
				}
		}
	}
}
