/*
 * Lazily builds one process-wide JobManager from a stored application context. The manager logs
 * through android Log under the tag "JOBS", checks connectivity via NetworkUtils and runs between
 * zero and five consumers. setAppContext has to be called before the first getJobManager, because
 * the configuration and manager are built from appContext at that moment and reused afterwards.
 */
package com.pelmera.util;

import android.content.Context;
import android.util.Log;

import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;
import com.path.android.jobqueue.network.NetworkUtil;
import com.pelmera.utils.NetworkUtils;

public class JobManagerHolder {

    private static Context appContext;

    private static JobManager jobManager;

    public static JobManager getJobManager() {
        if(jobManager == null){
            Configuration configuration = new Configuration.Builder(appContext)
                    .customLogger(new CustomLogger() {
                        @Override
                        public void d(String s, Object... objects) {
                            // The job queue passes a format string and arguments, which are joined
                            // with String.format before logging.
                            Log.d("JOBS" , String.format(s, objects));
                        }

                        @Override
                        public void e(Throwable t, String s, Object... objects) {
                            Log.e("JOBS" , String.format(s, objects) , t);
                        }

                        @Override
                        public void e(String s, Object... objects) {
                            Log.e("JOBS" , String.format(s, objects));
                        }

                        @Override
                        public boolean isDebugEnabled() {
                            // Always true, so the job queue's debug messages are always formatted
                            // and logged.
                            return true;
                        }
                    })
                    .networkUtil(new NetworkUtil() {
                        @Override
                        public boolean isConnected(Context context) {
                            return NetworkUtils.isConnected(context);
                        }
                    })
                    .minConsumerCount(0)
                    .maxConsumerCount(5)
                    .consumerKeepAlive(30)
                    .id("http_jm")
                    .build();

            jobManager = new JobManager(appContext , configuration);
        }
        return jobManager;
    }

    public static void setAppContext(Context context){
        appContext = context;
    }


}
