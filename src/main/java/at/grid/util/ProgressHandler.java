package at.grid.util;

/**
 * Receives the progress of a long running task, for example the initialisation of an application.
 */
public interface ProgressHandler {

	/**
	 * Reports the current stage of a task.
	 * @param message Text of the stage
	 * @param step Number of the stage
	 */
	public void progress(String message, int step);

}
