/*
 * Replaces the default uncaught-exception handler with one that prints the stack trace, opens
 * CrashReportActivity with it, and ends the process. install wraps the existing default handler
 * once. The wrapped handler is used only when LApplication has no context.
 */
package app.application;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;

public class CrashHandler implements UncaughtExceptionHandler {
	
	private UncaughtExceptionHandler defaultHandler;
	
	public static void install() {
		UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The type check keeps repeated install calls from wrapping a CrashHandler inside another.
		if(!(defaultHandler instanceof CrashHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(defaultHandler));
		}
	}
	
	protected CrashHandler(UncaughtExceptionHandler defaultHandler) {
		super();
		this.defaultHandler = defaultHandler;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Context context = LApplication.getContext();
		if(context == null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			report(context, ex);
		}
	}
	
	private void report(Context context, Throwable exception) {
		Throwable ex = exception;
		
		StringWriter stackTrace = new StringWriter();
		ex.printStackTrace(new PrintWriter(stackTrace));
		System.err.println(stackTrace);
		
		Intent intent = new Intent(context, CrashReportActivity.class);
		intent.putExtra("stacktrace", stackTrace.toString());
		// NEW_TASK is required because the context here may not be an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(intent);
		
		// The process is ended right after the report activity is started, so control never
		// returns to the crashed thread.
		Process.killProcess(Process.myPid());
		System.exit(10);
	}
	
}
