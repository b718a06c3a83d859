package app.ipc;

public abstract class ReflectionInvoker {

    private static Object invokeStaticMethod(
            Class classObject,
            String name,
            Object additionalArg,
            boolean isAdditionalArgPrimitive,
            ReflectionArgument... args
    ) {
        try {
            var parameterTypes = new Class[args.length];
            var values = new Object[args.length];

            // Arguments are not supported; any argument ends in a NullPointerException.
            if (args.length != 0) {
                throw new NullPointerException();
            }

            // With no arguments, this looks up a parameterless method. The null receiver means it
            // must be static.
            return classObject.getDeclaredMethod(name, parameterTypes).invoke(null, values);
        } catch (Throwable throwable) {
            // Every failure is rethrown unchecked, including InvocationTargetException wrapping
            // the target's own exception.
            throw sneakyThrow(throwable);
        }
    }

    public static Object invokeIsIsolated(Class classObject, String name, ReflectionArgument ... args){
        // Always calls the method isIsolated, whatever name is passed.
        return invokeStaticMethod(classObject, "isIsolated", null, false, args);
    }

    // Rethrows the throwable without declaring it, even if it is a checked one.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
