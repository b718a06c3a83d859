/*
 * Makes file coordinators whose only behaviour is returning the path they were created with.
 */
package app.data.core;

/**
 * Creates file coordinators.
 */
public abstract class FileCoordinators {

    /**
     * @param filePath the path of the file
     * @return a coordinator for that file
     */
    public static FileCoordinator create(String filePath) {
        return () -> filePath;
    }
}
