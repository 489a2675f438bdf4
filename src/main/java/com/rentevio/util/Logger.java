/*
 * Routes log calls to java.util.logging, to log4j, or to an in-memory ring of 512 text entries
 * that getHTMLLog renders as HTML. The back end is one process-wide choice, made once: either by
 * setLoggerType, or implicitly as java logging the first time any Logger is built. After that,
 * setLoggerType throws. Each instance holds the underlying logger for one class name and switches
 * on the shared type at every call. In HTML mode, trace and debug messages are dropped.
 */
package com.rentevio.util;

/**
 * <p>A wrapper around various other types of logging, switching between
 * the java logger, the log4j logger and an in-memory HTML log.</p>
 * 
 * <p>In it basic form this is a wrapper around either the java logger,
 * or the log4j logger.</p>
 *   
 */
public class Logger {

    public final static String JAVA_LOGGING_STR = "java";
    public final static String LOG4J_LOGGING_STR = "log4j";
    public final static String HTML_LOGGING_STR = "html";
    
    public static final int JAVA_LOGGING = 1;
    public static final int LOG4J_LOGGING = 2;
    public static final int HTML_LOGGING = 3;
    
    /**
     * Set by setLoggerType or by the first constructor; once true, the type never changes.
     */
    private static boolean loggerTypeDefined = false;
    /**
     * Zero until it is defined, which matches no back end.
     */
    private static int loggerType;

    /**
     * Ring buffer shared by every logger in HTML mode, allocated by the first getLogger call in
     * that mode.
     */
    private static String[] htmlLogger;
    /**
     * Next slot to write. Once the ring has wrapped, this is also the oldest entry.
     */
    private static int linesLogged;
    
    private java.util.logging.Logger javaLogger;
    private org.apache.log4j.Logger log4jLogger;
    
    private Logger() {
        // Falls back to java logging when nothing has chosen a type yet.
        if (!Logger.loggerTypeDefined) {
            Logger.loggerTypeDefined = true;
            // The default logger type if not defined
            Logger.loggerType= Logger.JAVA_LOGGING;
        }
    }
    
    /**
     * Must run before any class creates its Logger, which for static logger fields means before
     * those classes are initialised; after that it throws. Unknown names and null select java
     * logging.
     */
    public static void setLoggerType(String type) throws Exception {

        if (Logger.loggerTypeDefined) {
            throw new Exception("Logger type may only be set once.");
        }
        
        Logger.loggerTypeDefined = true;
        if (type != null && type.equals(JAVA_LOGGING_STR)) {
            Logger.loggerType = Logger.JAVA_LOGGING;
        }
        else if (type != null && type.equals(LOG4J_LOGGING_STR)) {
            Logger.loggerType = Logger.LOG4J_LOGGING;
        }
        else if (type != null && type.equals(HTML_LOGGING_STR)) {
            Logger.loggerType = Logger.HTML_LOGGING;
        }
        else {
            Logger.loggerType= Logger.JAVA_LOGGING;
        }
    }
    
    public static Logger getLogger(Class clazz) {
        return Logger.getLogger(clazz.getName());
    }
    
    public static Logger getLogger(String className) {
        // The instance is built before the switch, so a type that was never chosen is defaulted
        // before it is read.
        Logger log = new Logger();
        switch (loggerType) {
            case JAVA_LOGGING:
                log.makeJavaLogger(className);
                break;
            case LOG4J_LOGGING:
                log.makeLog4JLogger(className);
                break;
            case HTML_LOGGING:
                    // Later getLogger calls in HTML mode keep the existing buffer and its write
                    // position.
                    if (htmlLogger == null) {
                        htmlLogger = new String[512];
                        linesLogged = 0;
                    }
                    break;
        }
        return log; 
    }
    
    private void makeJavaLogger(String className) {
        javaLogger = java.util.logging.Logger.getLogger(className);
    }

    private void makeLog4JLogger(String className) {
        log4jLogger = org.apache.log4j.Logger.getLogger(className);
    }

    private String throwableToString(Throwable throwable) {
        StringBuffer buf = new StringBuffer();
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        buf.append(throwable.toString() + "\n");
        for (int i = 0; i < stackTrace.length; i++) {
            buf.append(stackTrace[i].toString() + "\n");
        }
        return buf.toString();
    }
    
    public void trace (Object message) {
        trace(message, null);
    }
    
    /**
     * Maps to FINEST in java logging. A throwable, if given, goes out as a second FINEST record
     * holding its stack trace. HTML mode has no case here, so the message is dropped.
     */
    public void trace (Object message, Throwable throwable) {
        switch (loggerType) {
            case JAVA_LOGGING:
                javaLogger.finest(message.toString());
                if (throwable != null) {
                    javaLogger.finest(throwableToString(throwable));
                }
                break;
            case LOG4J_LOGGING:
                log4jLogger.trace(message, throwable);
                break;
        }
    }
    
    public void debug (Object message) {
        debug(message, null);
    }

    /**
     * Same pattern at FINE; nothing is recorded in HTML mode.
     */
    public void debug (Object message, Throwable throwable) {
        switch (loggerType) {
            case JAVA_LOGGING:
                javaLogger.fine(message.toString());
                if (throwable != null) {
                    javaLogger.fine(throwableToString(throwable));
                }
                break;
            case LOG4J_LOGGING:
                log4jLogger.debug(message, throwable);
                break;
        }
    }
    
    public void info (Object message) {
        info(message, null);
    }
    
    public void info (Object message, Throwable throwable) {
        switch (loggerType) {
            case JAVA_LOGGING:
                javaLogger.info(message.toString());
                if (throwable != null) {
                    javaLogger.info(throwableToString(throwable));
                }
                break;
            case LOG4J_LOGGING:
                log4jLogger.info(message, throwable);
                break;
            case HTML_LOGGING:
                htmlLog(message, throwable);
                break;
        }
    }
    
    public void warn (Object message) {
        warn(message, null);
    }
    
    public void warn (Object message, Throwable throwable) {
        switch (loggerType) {
            case JAVA_LOGGING:
                javaLogger.warning(message.toString());
                if (throwable != null) {
                    javaLogger.warning(throwableToString(throwable));
                }
                break;
            case LOG4J_LOGGING:
                log4jLogger.warn(message, throwable);
                break;
            case HTML_LOGGING:
                htmlLog(message, throwable);
                break;
        }
    }
    
    public void error (Object message) {
        error(message, null);
    }
    
    public void error (Object message, Throwable throwable) {
        switch (loggerType) {
            case JAVA_LOGGING:
                javaLogger.severe(message.toString());
                if (throwable != null) {
                    javaLogger.severe(throwableToString(throwable));
                }
                break;
            case LOG4J_LOGGING:
                log4jLogger.error(message, throwable);
                break;
            case HTML_LOGGING:
                htmlLog(message, throwable);
                break;
        }
    }
    
    public void fatal (Object message) {
        fatal(message, null);
    }
    
    /**
     * Like error, this maps to SEVERE in java logging; log4j keeps the two levels apart.
     */
    public void fatal (Object message, Throwable throwable) {
        switch (loggerType) {
            case JAVA_LOGGING:
                javaLogger.severe(message.toString());
                if (throwable != null) {
                    javaLogger.severe(throwableToString(throwable));
                }
                break;
            case LOG4J_LOGGING:
                log4jLogger.fatal(message, throwable);
                break;
            case HTML_LOGGING:
                htmlLog(message, throwable);
                break;
        }
    }
    
    /**
     * Each call takes one slot, or two when there is a throwable. The index wraps modulo the array
     * length, so the 513th entry overwrites the first.
     */
    private void htmlLog (Object message, Throwable throwable) {
        // the log is shared by every logger, so the class is the lock
        synchronized (Logger.class) {
            htmlLogger[linesLogged] = message.toString();
            linesLogged = (linesLogged + 1) % htmlLogger.length;
            if (throwable != null) {
                htmlLogger[linesLogged] = throwableToString(throwable);
                linesLogged = (linesLogged + 1) % htmlLogger.length;
            }
        }
    }
    
    // The logged text is shown as text, not read as markup.
    private static String escapeHTML (String text) {
        // Ampersands are replaced first, so that the entities added after them are not escaped a
        // second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    
    /**
     * As a static synchronized method this holds the same Logger.class monitor as htmlLog, so the
     * ring is never read in the middle of a write.
     */
    public static synchronized String getHTMLLog () {
        if (htmlLogger == null) {
            return "HTML Logging is not being performed.";
        }
        
        StringBuffer buf = new StringBuffer();
        // Reads from oldest to newest: from the write position to the end, then from zero up to
        // it. Before the ring wraps, the upper slots are null and are skipped. After 514 entries
        // the index is 2, so slots 2 to 511 print first and slots 0 and 1 last.
        for (int i = linesLogged; i < htmlLogger.length; i++) {
            if (htmlLogger[i] != null) {
                // Escaping happens before newlines become <br>, so the inserted tags are not
                // escaped themselves.
                buf.append(escapeHTML(htmlLogger[i]).replaceAll("\\n", "<br>") + "<br>");
            }
        }
        for (int i = 0; i < linesLogged; i++) {
            if (htmlLogger[i] != null) {
                buf.append(escapeHTML(htmlLogger[i]).replaceAll("\\n", "<br>") + "<br>");
            }
        }
        return buf.toString();
    }
}
