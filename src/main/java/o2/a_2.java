package o2;

public abstract class a_2 {
    /**
     * 将关闭时的异常附加到已发生的异常上
     */
    public static void a(Throwable cause, Throwable closeError) {
        cause.addSuppressed(closeError);
    }
}
