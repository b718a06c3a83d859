package app.data.core;

/**
 * Coordinates access to one file.
 */
public interface FileCoordinator {

    /**
     * @return the path of the coordinated file
     */
    String getFilePath();
}
