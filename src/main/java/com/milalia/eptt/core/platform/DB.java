package com.milalia.eptt.core.platform;

/**
 * File storage for the list cache. Loads and stores may finish on another thread; results go to
 * the registered Observer.
 */
public interface DB {
	interface Observer {
		void loadFileComplete(byte[] data);
		void storeFileComplete();
		void error(int code, String message);
	}

	void registerObserver(Observer observer);

	void loadFile(String filename);

	// Returns false if the store could not be started.
	boolean storeFile(String filename, byte[] data);

	void deleteFile(String filename);

	void deleteAllFilesWithPrefix(String prefix);
}
