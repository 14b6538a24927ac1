/*
 * Copies error-level logcat output into a text file at the root of external storage. startLog
 * makes the file if it is missing and starts a logcat child process that writes to it. stopLog
 * ends that process. The shared process field links the two calls.
 */
package com.melrerio.qg.automaticwificonnection.utilityclasses;

import android.os.Environment;
import android.util.Log;

import com.melrerio.qg.automaticwificonnection.activities.MainActivity;

import java.io.File;
import java.io.IOException;

public class PrintLogMessages {

    private Process process = null;

    public void startLog()
    {
        final String fName = "AutoWiFiConnectionLogFile.txt";
        File logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), fName);

        if(!logFile.exists()){
            try
            {
                logFile.createNewFile();
            }
            catch (IOException e)
            {
                Log.e(MainActivity.class.getSimpleName(), "IOException" + e.getMessage());
            }
        }

        // The "*:E" filter keeps only error priority and above for every tag, and -f makes logcat
        // write to the file rather than stdout.
        ProcessBuilder processBuilder = new ProcessBuilder("logcat", "-f", logFile.toString(), "*:E");
        try
        {
            process = processBuilder.start();
            log("startLog");
        }
        catch (IOException e)
        {
            log("Process exception: " + e.getMessage());
        }
    }

    public void stopLog()
    {
        log("stopLog");
        // The field is still null if startLog never ran or its process failed to start, so stopLog
        // then does nothing.
        if(process != null) {
            log("Process Log destroyed");
            process.destroy();
        }
    }

    private void log(String val)
    {
    }
}
