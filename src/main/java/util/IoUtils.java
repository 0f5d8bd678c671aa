/*
 * Closes streams from finally blocks without losing the first failure, as FileCleaner.readBytes
 * does. The caller records the exception it saw; closeFinally attaches any close failure to it,
 * or, when there was none, lets the close failure propagate. sneakyThrow lets that propagation
 * carry checked exceptions through a method that has no throws clause.
 */
package util;

import java.io.Closeable;

public abstract class IoUtils {
    /**
     * IO流统一关闭<br>
     * 已有异常时，关闭过程中出现的异常会附加到该异常上
     * @param closeable 流
     * @param cause 已发生的异常，可为null
     */
    public static final void closeFinally(Closeable closeable, Throwable cause) {
        // A null closeable is ignored. Without a cause, a close failure is rethrown as is; with a
        // cause, it is added to the cause as suppressed, and nothing is rethrown.
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                } else {
                    try {
                        closeable.close();
                    } catch (Throwable closeError) {
                        // The caller rethrows the cause itself, so the close error must not
                        // replace it.
                        cause.addSuppressed(closeError);
                    }
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original Throwable unchanged, checked ones such as IOException
            // included, without a throws clause on this method.
            throw sneakyThrow(thrown);
        }
    }

    // 不声明受检异常地重新抛出
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the call site infer T, so no checked exception is declared. This
        // method never returns normally.
        throw (T) thrown;
    }
}
