package app.io.path;

import app.data.core.FileCoordinator;
import app.data.core.FileCoordinators;

/**
 * Small helper which creates a file coordinator for an okio path.
 */
public abstract class PathConverter {

    /**
     * Creates a file coordinator from the string form of the given path.
     *
     * @param path the path of the file
     * @return the coordinator for that file
     */
    public static FileCoordinator toPath(okio.Path path) {
        // Passes the string form of path.normalized(), not of path itself, to create.
        return FileCoordinators.create(path.normalized().toString());
    }
}
