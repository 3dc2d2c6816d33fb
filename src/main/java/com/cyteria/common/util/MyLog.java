package com.cyteria.common.util;

import android.util.Log;

import com.cyteria.common.DefaultData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyLog {

    private static final boolean MYLOG_SWITCH = true; // 日志文件总开关

    private static final boolean MYLOG_WRITE_TO_FILE = true;// 日志写入文件开关    

    private static final char MYLOG_TYPE = 'v'; // 输入日志类型，w代表只输出告警信息等，v代表输出所有信息

    private static final SimpleDateFormat LOG_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 日志的输出格式
    private static final SimpleDateFormat LOG_DIR = new SimpleDateFormat("yyyy-MM-dd");
    private static String lastCheckDate = "";

    /**
     * The Object overloads turn null into the text "null", while the String overloads end up
     * logging "".
     */
    public static void d(String tag, Object msg) {
        String message = String.valueOf(msg);
        // 输出单条日志
        MyLog.log(tag, message, 'd');
    }

    public static void e(String tag, Object msg) {
        String message = String.valueOf(msg);
        // 输出单条日志
        MyLog.log(tag, message, 'e');
    }

    public static void i(String tag, Object msg) {
        String message = String.valueOf(msg);
        // 输出单条日志
        MyLog.log(tag, message, 'i');
    }

    public static void v(String tag, Object msg) {
        String message = String.valueOf(msg);
        // 输出单条日志
        MyLog.log(tag, message, 'v');
    }

    public static void w(String tag, Object msg) {
        String message = String.valueOf(msg);
        // 输出单条日志
        MyLog.log(tag, message, 'w');
    }

    private static synchronized void writeLogtoFile(String mylogtype, String tag, String text) { // 新建或打开日志文件
        Date nowtime = new Date();
        String needWriteDate = LOG_DIR.format(nowtime);
        // Cleanup runs on the first write after start (lastCheckDate begins as "") and then on the
        // first write of each new day.
        if (!needWriteDate.equals(lastCheckDate)) {
            lastCheckDate = needWriteDate;
            deleteOldLogFiles(3);
        }
        String needWriteTime = LOG_TIME.format(nowtime);
        String needWriteMessage = needWriteTime + "    " + mylogtype + "    " + tag + "    " + text + "\n";
        // There is one folder per day and one file per tag inside it, named date + tag + ".txt"
        // with no separator.
        File dir = new File(DefaultData.LOG_PATH + File.separator + needWriteDate);
        if (!dir.exists()) {
            // If the folder or file cannot be created, the line is dropped without any logcat
            // output.
            if (!dir.mkdirs()) {
                return;
            }
        }
        File file = new File(dir, needWriteDate.concat(tag).concat(".txt"));
        try {
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    return;
                }
            }
            FileOutputStream fos = null;
            // The file is opened in append mode and closed for every line, so each call reopens
            // it.
            fos = new FileOutputStream(file, true);
            try {
                OutputStreamWriter os = new OutputStreamWriter(fos, "utf-8");
                os.append(needWriteMessage);
                os.close();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            Log.e("MyLog", "writeLogtoFile failed", e);
        }
    }

    public static void d(String tag, String msg) {
        // 输出单条日志
        MyLog.log(tag, msg, 'd');
    }

    public static void e(String tag, String msg) {
        // 输出单条日志
        MyLog.log(tag, msg, 'e');
    }

    public static void i(String tag, String msg) {
        // 输出单条日志
        MyLog.log(tag, msg, 'i');
    }

    public static void v(String tag, String msg) {
        // 输出单条日志
        MyLog.log(tag, msg, 'v');
    }

    public static void w(String tag, String msg) {
        // 输出单条日志
        MyLog.log(tag, msg, 'w');
    }

    public static void e(String tag, String msg, Throwable throwable) {
        // A null msg becomes "", and a null throwable adds nothing, leaving "msg:".
        String errMsg = (msg == null ? "" : msg) + ":" + getErrorMsg(throwable);
        MyLog.log(tag, errMsg, 'e');
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has entries.
     */
    private static void deleteDirectory(File dir) {
        if (dir == null) return;
        if (!dir.exists()) return;
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File item : files) {
                    deleteDirectory(item);
                }
            }
        }

        dir.delete();
    }

    private static void deleteOldLogFiles(int lastDayCount) {
        File baseDir = null;
        try {
            baseDir = new File(DefaultData.LOG_PATH);
            if (!baseDir.exists() || !baseDir.isDirectory()) return;
            long currentTime = System.currentTimeMillis();
            // The cutoff is now minus N×24h, compared with each folder's midnight. For N=3 at
            // 10:00, the folder from three days back is 82h old and deleted, while the one from
            // two days back is 58h old and kept.
            long lastTime = currentTime - 86400000L * (long) lastDayCount;
            File[] files = baseDir.listFiles();
            if (files == null) return;
            for (File tmp : files) {
                if (tmp.isDirectory()) {
                    try {
                        // Plain files and folders whose names fail to parse as yyyy-MM-dd are
                        // skipped.
                        Date tmpDate = LOG_DIR.parse(tmp.getName());
                        if (tmpDate != null && tmpDate.getTime() < lastTime) {
                            deleteDirectory(tmp);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        } catch (Exception ex) {
            Log.e("MyLog", "deleteOldLogFiles failed", ex);
        }
    }

    public static void diag(String tag, String msg) {
        try {
            // get the stack info of the 3 caller methods, mainly to see the caller line number

            StackTraceElement sta[] = new Throwable().getStackTrace();
            StringBuilder sb = new StringBuilder();
            // Frame 0 is diag itself, so frames 1..3 are the callers. Taking the minimum stops the
            // loop from reading past a short stack.
            for (int i = 1, learnt = Math.min(3, sta.length - 1); i <= learnt; i++) {
                String clazz = sta[i].getClassName();
                sb.append(" <- ")
                        .append(clazz.substring(clazz.lastIndexOf('.') + 1)).append('.')
                        .append(sta[i].getMethodName()).append(':')
                        .append(sta[i].getLineNumber());
            }
            // Appends caller frames such as " <- Class.method:line". On any failure, the message
            // is logged without them.
            MyLog.log(tag, msg + sb, 'd');
        } catch (Throwable t) {
            MyLog.log(tag, msg, 'd');
        }
    }

    /**
     * getMessage() may be null and is then appended as "null". Only this throwable's own frames
     * are listed, not its causes.
     */
    private static String getErrorMsg(Throwable e) {
        if (e == null) return "";
        StringBuilder sb = new StringBuilder();
        sb.append(e.getClass().getName());
        sb.append(":");
        sb.append(e.getMessage());
        sb.append("\n");
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            sb.append("at ");
            sb.append(stackTraceElement.getClassName());
            sb.append(".");
            sb.append(stackTraceElement.getMethodName());
            sb.append("(");
            sb.append(stackTraceElement.getFileName());
            sb.append(":");
            sb.append(stackTraceElement.getLineNumber());
            sb.append(")");
            sb.append("\n");
        }
        return sb.toString();
    }

    private static void log(String tag, String msg, char level) {
        if (tag == null) tag = "MyLog";
        if (msg == null) msg = "";

        // Only 'e' and 'w' reach logcat. Every level, including d, i and v, is written to the
        // file.
        if ('e' == level) { // 输出错误信息
            Log.e(tag, msg);
        } else if ('w' == level) {
            Log.w(tag, msg);
        }

        MyLog.writeLogtoFile(String.valueOf(level), tag, msg);
    }

}
