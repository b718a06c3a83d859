package app.ipc;

/**
 * An argument for a method called through {@link ReflectionInvoker}.
 */
public final class ReflectionArgument {
}
