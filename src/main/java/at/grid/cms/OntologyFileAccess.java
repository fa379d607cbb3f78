package at.grid.cms;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

/**
 * File-system operations the application needs. Failures come back as false or as a message string
 * rather than as exceptions; only outputStream throws.
 */
public interface OntologyFileAccess {
	
	/**
	 * Get Path to Data directory
	 * @return data directory
	 */
	File getApplicationDataFolder();
	
	/**
	 * Copy File or Directory (recursive).
	 * Has to return True if copied data is successful, False if it's failed.
	 * @param fromFile
	 * @param toFile
	 * @return true on success
	 */
	boolean copy(File fromFile, File toFile);

	/**
	 * Rename File or Directory.
	 * @param fromFile
	 * @param toFile
	 * @return true if renamed
	 */
	boolean rename(File fromFile, File toFile);
	
	/**
	 * Move File or Directory.
	 * @param fromFile
	 * @param toFile
	 * @return true if moved
	 */
	boolean move(File fromFile, File toFile);
	
	
	/**
	 * Delete File or Directory
	 * Returns if deleted
	 * @param f
	 * @return true if deleted
	 */
	boolean delete(File f);
	
	/**
	 * Create Folders
	 * @param f
	 * @return true if the folder exists afterwards
	 */
	boolean mkdirs(File f);
	
	/**
	 * Create output stream for this file.
	 * @param f
	 * @return stream writing to the file
	 */
	OutputStream outputStream(File f) throws FileNotFoundException;
	
	/**
	 * Zip File to Zip file
	 * 
	 * @param fromFile
	 * @param toZipFile
	 * @return null on success, otherwise an error message
	 */
	String zipFile(File fromFile, File toZipFile);

	/**
	 * Set or unset this file to becoming hidden.
	 * 
	 * @param file
	 * @param hidden
	 */
	void setHidden(File file, boolean hidden);
	
	/**
	 * Check Write Acces for this file or folder
	 * @param f
	 * @return true if writable
	 */
	boolean checkWriteAccess(File f);

	/**
	 * Widens write access on the given file or folder. Nothing is returned, so callers cannot tell
	 * whether it took effect.
	 */
	void setWritePermission(File f);
}
