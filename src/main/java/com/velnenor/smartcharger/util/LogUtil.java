/*
 * Wraps android.util.Log so that each level is written only when the system allows that level for
 * the fixed tag "BatteryCare", and joins varargs message pieces into one string first. writeFile
 * separately writes a timestamped line to a private text file, either appending or replacing its
 * content.
 */
package com.velnenor.smartcharger.util;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;

public class LogUtil {
    public final static String LOG_TAG = "BatteryCare";
    private static final boolean IS_LOGGABLE = false;
    public final static String LOGFILENAME="smt_chg_testlog.txt";
    public static int v(String tag, String ...msg) {
        // The check uses LOG_TAG, not tag, so every call is gated by BatteryCare's level whatever
        // tag is passed. When suppressed, it returns 0 in place of the count Log.v would return.
        if (!Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            return 0;
        }
        String allmsg = concatenate(msg);
        return Log.v(tag, allmsg);
    }

    public static int d(String tag, String ...msg) {
        if (!Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            return 0;
        }
        String allmsg = concatenate(msg);
        return Log.d(tag, allmsg);
    }

    public static int i(String tag, String ...msg) {
        if (!Log.isLoggable(LOG_TAG, Log.INFO)) {
            return 0;
        }
        String allmsg = concatenate(msg);
        return Log.i(tag, allmsg);
    }

    public static int w(String tag, String ...msg) {
        if (!Log.isLoggable(LOG_TAG, Log.WARN)) {
            return 0;
        }
        String allmsg = concatenate(msg);
        return Log.w(tag, allmsg);
    }

    public static int e(String tag, String ...msg) {
        if (!Log.isLoggable(LOG_TAG, Log.ERROR)) {
            return 0;
        }
        String allmsg = concatenate(msg);
        return Log.e(tag, allmsg);
    }

    public static int e(String tag, Throwable tr, String ...msg) {
        if (!Log.isLoggable(LOG_TAG, Log.ERROR)) {
            return 0;
        }
        String allmsg = concatenate(msg);
        return Log.e(tag, allmsg, tr);
    }

    /**
     * Pieces are joined with no separator, so callers supply their own spacing: ("MiscUtil", ":
     * x") gives "MiscUtil: x". A null array gives an empty string.
     */
    private static String concatenate(String[] msg) {
        StringBuffer sb = new StringBuffer();
        if (msg != null) {
            for (String str : msg) {
                sb.append(str);
            }
        }
        return sb.toString();
    }

    /**
     * With memo true the line is appended, but only when the "testmode" preference is nonzero.
     * With memo false the file is always truncated and rewritten, whatever testmode holds. tag and
     * info are joined with no separator after the date, LOG_TAG and a colon.
     */
    public static void writeFile(Context context,String tag,String info, boolean memo){
        FileOutputStream out = null;
        int test=PrefUtil.getValue(context, "testmode", 0);
        if (memo && (0==test)) return;
        PrintWriter pw = null;
        Date d = new Date();
        info = d.toString() + " " + LOG_TAG +":" + tag + info ;
        try {
          if(memo){
            out=context.openFileOutput(LOGFILENAME,
                Context.MODE_PRIVATE|Context.MODE_APPEND);
          }else{
            out=context.openFileOutput(LOGFILENAME,
                Context.MODE_PRIVATE);
          }
          OutputStreamWriter ow = new OutputStreamWriter(out, "UTF-8");
          pw = new PrintWriter(ow);
          pw.append(info + "\n");
        } catch (IOException e) {
          d("BatteryCare", "LogUtil.writeFile",": writefail.");
        } finally{
        // Closing the PrintWriter also closes the wrapped writer and stream, which flushes the
        // line to the file.
        if(pw != null) pw.close();
        }
        return;
    }
}
