/*
 * Appends timestamped log lines to a text file in the app's files directory through one shared
 * instance. init must run before getInstance or writeLog; it builds the instance, whose
 * constructor queues the file setup on a single-thread executor. Each writeLog call queues one
 * formatted line on that same executor, so lines are written in call order after setup finishes.
 */
package com.belsatro.sdk.service.log;

import android.content.Context;

import com.belsatro.sdk.util.concurrency.NamedThreadFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/***
 * Application log service. Writes a log file that can be read and sent by the app.
 */
public class BelsatroDebugFileService extends BelsatroLogService {
    public static final String TAG = "DebugFileService";
    private static final String FILE_PATH = "BelsatroDebugLog.txt";
    private static final int TAG_SIZE = 20;
    /**
     * Decimal megabyte; the startup size check compares against twice this, 2,000,000 bytes.
     */
    private static final int MB_IN_BYTES = 1000000;

    //region PUBLIC

    public static BelsatroDebugFileService getInstance() {
        // Throws instead of returning null, so using the service before init shows up at the call
        // site.
        if(instance == null) {
            throw new IllegalStateException("DebugFileService not initialized");
        }
        return instance;
    }

    public static void init(Context context) {
        // Calls after the first keep the existing instance and ignore the new context.
        if(instance == null) {
            instance = new BelsatroDebugFileService(context);
        }
    }

    public static void writeLog(String tag, String message) {
        // Level 0 equals QLog.d.
        instance.internalWriteLogAsync(0, tag, message);
    }

    public static void writeLog(@QLog.LogLevel int level, String tag, String message) {
        instance.internalWriteLogAsync(level, tag, message);
    }
    //endregion PUBLIC

    //region PRIVATE

    public static BelsatroDebugFileService instance;

    private final ExecutorService threadPool;
    private final SimpleDateFormat dateFormat;

    private File file;
    private BufferedWriter buffer;

    public BelsatroDebugFileService(Context context) {
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // One worker thread runs tasks in submission order, so the setup task below completes
        // before any queued write uses buffer, and lines never interleave.
        this.threadPool = Executors.newSingleThreadExecutor(new NamedThreadFactory("DebugLogS"));

        this.threadPool.execute(() -> {
            try {
                // Operations on the file object
                file = new File(context.getFilesDir(), FILE_PATH);
                // Checked once per instance: a file over 2,000,000 bytes is deleted and restarted,
                // while a smaller one is kept and appended to.
                if(file.length() > MB_IN_BYTES * 2) {
                    // Prevent over-sized log files
                    if (file.delete()) {
                        QLog.d(TAG, "Deleted over 2MB log file");
                    }
                }
                // Append mode keeps lines from earlier sessions.
                buffer = new BufferedWriter(new FileWriter(file, true));
                internalWriteLogSync(0, TAG, "------ New log -----------------");
            } catch (IOException e) {
                // The failure goes to the inherited logger under this class's tag.
                w("Error initializing " + TAG);
            }
        });
    }

    private void internalWriteLogAsync(int level, String tag, String message) {
        threadPool.execute(() -> internalWriteLogSync(level, tag, message));
    }

    private void internalWriteLogSync(int level, String tag, String message) {

        try {
            // Each line is the timestamp, a space, the numeric level, a slash, the tag padded or
            // cut by QLog.formatTag, a colon, a tab and the message.
            String timeStamp = dateFormat.format(new Date());
            buffer.append(timeStamp)
                    .append(" ")
                    .append(Integer.toString(level))
                    .append("/")
                    .append(QLog.formatTag(tag))
                    .append(":")
                    .append("\t")
                    .append(message);
            buffer.newLine();
            // Flushing after each line puts it in the file at once, so the log can be read while
            // the app is still running.
            buffer.flush();

        } catch (IOException e) {
            w(e, "Error writing line to log file");
        }
    }

    public void clearLogFile() {
        try {
            // Operations on the file object
            if (file.delete()) {
                QLog.d(TAG, "Deleted over 2MB log file");
            }
            buffer = new BufferedWriter(new FileWriter(file, true));
        } catch (IOException e) {
            w("Error clearing log file");
        }
    }

    //endregion PRIVATE
}
