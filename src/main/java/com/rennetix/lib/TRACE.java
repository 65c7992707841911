/*
 * Writes diagnostic messages to logcat under the tag Rennetix and, for i, to a daily text file on
 * external storage. The static isTesting flag gates logcat output: while it is false, w, e, d and
 * a do nothing, while i still appends to the file. Each i call opens, appends to and closes that
 * day's log file.
 */
package com.rennetix.lib;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TRACE
{
    private static String AppName = "Rennetix";

    /**
     * Package-visible and mutable; every logging method checks it on each call.
     */
    static Boolean isTesting = false; // enables logcat output

    public static void i(String s)
    {
        if (isTesting)
        {
            writeJunoLog("--------: " + s);
            Log.i(AppName, s);
        }else{
        	writeJunoLog("--------: " + s);
        }
    }

    public static void w(String s)
    {
        if (isTesting)
        {
            // Warnings are written at error level.
            Log.e(AppName, s);
        }
    }

    public static void e(Exception e)
    {
        if (isTesting)
        {
            Log.e(AppName, e.toString());
        }
    }

    public static void d(String s)
    {
        if (isTesting)
        {
            Log.d(AppName, s);
        }
    }

    public static void a(int temp)
    {
        if (isTesting)
        {
            Log.d(AppName, Integer.toString(temp));
        }
    }

    public static void writeJunoLog(String mssg)
    {
     // Without mounted external storage, the message is dropped silently.
     Boolean isSDPresent    = android.os.Environment.getExternalStorageState().equals(
                                 android.os.Environment.MEDIA_MOUNTED);
   
    if (!isSDPresent)
    {
        return;
    }
    
    Date date           = new Date();
    SimpleDateFormat sdf= new SimpleDateFormat("dd-MM-yyyy");
    String filePath     = Environment.getExternalStorageDirectory().toString()
                              + "/" + "RennetixJar/";
    File file           = new File(filePath);
    file.mkdirs();           // create the log directory if missing

    // One file per day, named by day-month-year, so all entries from the same day collect in one
    // file.
    File logFile = new File(filePath,
            "MosTraceLog_" + sdf.format(date) + ".txt");

    try
    {
        if (!logFile.exists())
        {
            logFile.createNewFile();
        }

        // FileWriter in append mode keeps earlier entries; each entry starts on a new line with
        // Date's default text, then the message.
        PrintWriter myOutWriter = new PrintWriter(new FileWriter(logFile,
                true));

        myOutWriter.append("\n" + date + "\n" + mssg);

        myOutWriter.close();
    }

    catch (IOException e)
    {
         // IOExceptions are printed and not passed to the caller.
         e.printStackTrace();
    }
  }
}
