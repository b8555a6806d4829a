package ice.scripters.js;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * Reports the warnings and errors of the scripts of a TheScripter on System.err. A runtime error
 * becomes the EvaluatorException that Rhino throws, and that TheScripter returns as the result
 * of the evaluation.
 */
class JS_ErrorReporter implements ErrorReporter {

    /**
     * The scripter is not kept.
     */
    JS_ErrorReporter(TheScripter scripter) {
    }

    public void warning(String message, String sourceName, int line, String lineSource,
                        int lineOffset) {
        System.err.println(format("JavaScript warning", message, sourceName, line));
    }

    public void error(String message, String sourceName, int line, String lineSource,
                      int lineOffset) {
        System.err.println(format("JavaScript error", message, sourceName, line));
    }

    /**
     * Returned, not thrown; Rhino throws it. Only the message is kept, without source or line.
     */
    public EvaluatorException runtimeError(String message, String sourceName, int line,
                                           String lineSource, int lineOffset) {
        return new EvaluatorException(message);
    }

    /**
     * "JavaScript error: msg (page.html#12)".
     */
    private static String format(String kind, String message, String sourceName, int line) {
        StringBuffer sb = new StringBuffer(kind).append(": ").append(message);
        // The location part is added only when there is a source name or a positive line number.
        if (sourceName != null || line > 0) {
            sb.append(" (").append(sourceName).append('#').append(line).append(')');
        }
        return sb.toString();
    }
}
