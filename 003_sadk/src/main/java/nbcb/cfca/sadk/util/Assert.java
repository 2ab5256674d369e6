/*
 * Argument checks that throw IllegalArgumentException when a value is null, a byte array is null
 * or empty, or a path does not name an existing, non-empty regular file.
 */
package nbcb.cfca.sadk.util;

import java.io.File;

/**
 * @Description: 断言工具类
 */
public abstract class Assert {

    public static void notNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("[Assertion failed] - this argument is required; it must not be null");
        }
    }

    /**
     * @Desciption 如果byteArg空，则抛出异常。
     */
    public static void notEmpty(byte[] byteArg, String message) {
        // A null array and a zero-length array both fail with the caller's message.
        if (byteArg != null && byteArg.length != 0) {

        } else {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Checks run in a fixed order: null path, existence, regular file, then length. So a directory
     * reports "not file" and never reaches the length check.
     */
    public static void hasFileLength(String filepath) {
        notNull(filepath);
        File file = new File(filepath);
        if (!file.exists()) {
            throw new IllegalArgumentException("checkFileExist failure: not found " + file.getAbsolutePath());
        } else if (!file.isFile()) {
            throw new IllegalArgumentException("checkFileExist failure: not file " + file.getAbsolutePath());
        } else if (file.length() <= 0L) {
            throw new IllegalArgumentException("file length is 0L");
        }

    }
}
