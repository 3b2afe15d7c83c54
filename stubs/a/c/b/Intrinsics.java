// Stand-in for the app's shrunk copy of Kotlin's null checks: hands on to kotlin.jvm.internal.Intrinsics.
package a.c.b;

public final class Intrinsics {
    private Intrinsics() {
    }

    public static void a(Object value, String expression) {
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(value, expression);
    }

    public static void b(Object value, String paramName) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(value, paramName);
    }

    public static void a() {
        kotlin.jvm.internal.Intrinsics.throwNpe();
    }
}
