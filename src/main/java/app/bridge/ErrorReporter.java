/*
 * Sends error reports to a shared event logger. The constructor queues setup work on the context's
 * executor. logEvent waits on a shared condition variable, then builds a report from the package
 * name, size, description and stack trace, and hands it to the logger. Any exception raised while
 * reporting is swallowed, so callers never see reporting failures.
 */
package app.bridge;

import android.os.ConditionVariable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Random;

public final class ErrorReporter {

    public static volatile Random random = null;
    /**
     * logEvent blocks on this until it is opened. It is static, so one opening releases every
     * instance.
     */
    public static final ConditionVariable initialized = new ConditionVariable();
    public static volatile EventLogger logger = null;
    public volatile Boolean enabled;
    public final ClientContext clientContext;

    public ErrorReporter(ClientContext clientContext) {
        super();
        this.clientContext = clientContext;

        // Setup runs asynchronously through the task runnable, so the constructor returns before
        // reporting is ready.
        clientContext.executor.execute(new TaskRunnable(this, 27));
    }

    public final void logEvent(int source, int event, long maxCachedBytes, String description, Exception exception) {
        try {
            ErrorReporter.initialized.block();
            // enabled is a Boolean, so a null value fails when unboxed. The outer catch then turns
            // that into a silent return.
            if (!this.enabled) {
                return;
            }
            if (ErrorReporter.logger == null) {
                return;
            }

            MessageBuilder2 builder = ErrorReport.newBuilder();
            String packageName = this.clientContext.context.getPackageName();
            {
                // ensureMutable is called before each setter on builder.instance.
                builder.ensureMutable();
                ErrorReport.setPackageName((ErrorReport) builder.instance, packageName);
                builder.ensureMutable();
                ErrorReport.setMaxCachedBytes((ErrorReport) builder.instance, maxCachedBytes);
                if (description != null) {
                    builder.ensureMutable();
                    ErrorReport.setDescription((ErrorReport) builder.instance, description);
                }

                if (exception != null) {
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    exception.printStackTrace(printWriter);

                    String exceptionString = stringWriter.toString();
                    builder.ensureMutable();
                    ErrorReport.setStackTrace((ErrorReport) builder.instance, exceptionString);

                    // The fully qualified class name is recorded, for example
                    // java.lang.IllegalStateException.
                    String simpleClassName = exception.getClass().getName();
                    builder.ensureMutable();
                    ErrorReport.setExceptionClass((ErrorReport) builder.instance, simpleClassName);
                }
            }

            EventLogger eventLogger = ErrorReporter.logger;
            byte[] errorBytes = ((ErrorReport) builder.build()).toByteArray();
            EventLogRequest eventLogRequest = new EventLogRequest(eventLogger, errorBytes);
            eventLogRequest.source = source;

            // -1 means no event code, so the request keeps whatever event it already had.
            if (event != -1) {
                eventLogRequest.event = event;
            }

            eventLogRequest.log();
        } catch (Exception ignored) {
        }
    }
}
