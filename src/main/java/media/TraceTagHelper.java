/*
 * Sets a trace tag string on a JobInfo.Builder, passing it through unchanged.
 */
package media;

import android.app.job.JobInfo;

public abstract class TraceTagHelper {
    public static void applyTraceTag(JobInfo.Builder builder, String traceTag) {
        builder.setTraceTag(traceTag);
    }
}
