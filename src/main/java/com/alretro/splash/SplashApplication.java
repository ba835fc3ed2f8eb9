/*
 * At startup, installs a crash handler that turns an uncaught exception into a report with the
 * time, the app version, the thread and the stack trace. It writes the report to a log file in the
 * app's external files directory and opens a send-mail chooser with the report text and that file
 * attached. Finally, it hands the exception to the handler that was installed before it. Also
 * offers an OS version check and a simple dialog helper.
 */
package com.alretro.splash;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public class SplashApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler captures the existing default in its constructor, which runs before this
        // call replaces it, so the chain is kept.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
    }

    /**
     * True on API level 11 or newer.
     */
    public boolean isHighVersionOs(){
        return  Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Any exception while building or showing the dialog is logged and swallowed.
     */
    public void ShowMessage(Context context, String message){
        try {
            AlertDialog.Builder adb = new AlertDialog.Builder(context);
            adb.setTitle(R.string.app_name);
            adb.setMessage(message);
            adb.setPositiveButton("OK", null);
            adb.show();
        }
        catch (Exception ex){
            Log.e("Error", ex.toString());
        }
    }

    /**
     * Appended to the external files directory path to form the log file path.
     */
    public static final String LOG_PATH = "/exceptions.log";

    private class ExceptionHandler implements Thread.UncaughtExceptionHandler{

        private final Thread.UncaughtExceptionHandler defaultHandler;

        public ExceptionHandler() {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

            try {
                File f = new File(getApplicationContext().getExternalFilesDir( null ) + LOG_PATH);
                final StringBuilder builder = new StringBuilder();
                builder.append(DateFormat.format("dd.MM.yyyy hh:mm:ss", new Date()))
                        .append("\n");
                try{
                    // If the package info cannot be read, the version line is simply left out.
                    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                    if( pi != null){
                        builder.append("Version: ").append(pi.versionName).append(", version code:").append(pi.versionCode).append("\n");
                    }
                }
                catch (PackageManager.NameNotFoundException e){}

                builder.append("\n").append("Thread: ").append(thread.toString()).append(":\n");
                // The stack trace is printed into an in-memory buffer so it can go into both the
                // file and the mail text.
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                PrintWriter printWriter = new PrintWriter(result);
                ex.printStackTrace(printWriter);
                printWriter.close();
                builder.append(new String(result.toByteArray()));
                // The file is written only when its directory is writable, and FileWriter
                // overwrites any earlier log. The mail still attaches the file's URI either way.
                if( f.getParentFile().canWrite()){
                    BufferedWriter writer = new BufferedWriter(new FileWriter(f));
                    writer.write(builder.toString());
                    writer.close();
                }
                Intent forMail = new Intent(Intent.ACTION_SEND);
                forMail.setType("plain/text");
                forMail.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                forMail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                forMail.putExtra(Intent.EXTRA_TEXT, builder.toString());
                forMail.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                // Needed because the activity is started from the application context, not from an
                // activity.
                forMail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(forMail);
            }
            catch (Exception fe){
                // Any failure while building or sending the report ends in a long toast instead.
                Toast.makeText(getApplicationContext(),"Не настроена почта", Toast.LENGTH_LONG).show();
            }
            finally {
                // Runs even when the report failed, so the process still ends.
                defaultHandler.uncaughtException(thread,ex);
            }
        }
    }
}
