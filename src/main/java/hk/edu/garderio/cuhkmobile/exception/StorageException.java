/*
 * Checked exception with no data of its own; the web browser screen catches it and shows a storage
 * error dialog.
 */
package hk.edu.garderio.cuhkmobile.exception;

public class StorageException extends Exception {
	private static final long serialVersionUID = -6352249642412721098L;
}
