package com.callator.youyizhuan.util.emulator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * 用来执行shell命令的，生成的命令结果保存到StringBuilder中
 *
 */
public class ShellExecutor {

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization guards it across threads.
     */
    private static final class Holder {//单例
        private static final ShellExecutor instance = new ShellExecutor();
    }

    public static final ShellExecutor getInstance() {
        return Holder.instance;
    }

    private ShellExecutor() {
    }

    /**
     * Returns an empty string for a null stream. Reading stops at end of stream. On an exception,
     * the text read so far is returned.
     */
    private static String readStream(BufferedInputStream is) {
        if (is == null) {
            return "";
        }
        byte[] buf = new byte[512];
        StringBuilder sb = new StringBuilder();
        try {
            for (int readRet = 0; ; ) {
                readRet = is.read(buf);
                if (readRet > 0) {
                    sb.append(new String(buf, 0, readRet));
                }
                if (readRet < 0) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();

    }

    /**
     * Starts one "sh" process and writes cmd to its stdin, its error output sent to /dev/null.
     * Closing stdin ends the shell, which lets waitFor return. Returns stdout text only, or null
     * on any exception.
     */
    public String execute(String cmd) {
        Process process = null;
        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        try {
            process = Runtime.getRuntime().exec("sh");
            output = new BufferedOutputStream(process.getOutputStream());
            input = new BufferedInputStream(process.getInputStream());
            output.write("exec 2>/dev/null\n".getBytes());
            output.write(cmd.getBytes());
            output.write('\n');
            output.flush();
            output.close();
            // Reads the output to its end before waiting, so the shell never blocks on a full pipe.
            String result = readStream(input);
            process.waitFor();
            return result;
        } catch (Exception e) {
            // 执行失败时返回 null
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The process is destroyed after its output has been read or after a failure.
            if (process != null) {
                process.destroy();
            }
        }
        return null;
    }

    /**
     * Reads a system property by reflection on android.os.SystemProperties. Any Throwable,
     * including a blocked reflective call, gives null.
     */
    public String getProperty(String property) {
        String result = null;
        try {
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getMethod("get", String.class);
            Object value = method.invoke(null, property);
            if (value != null) {
                result = (String) value;
            }
        } catch (Throwable e) {
        }
        return result;
    }
}
