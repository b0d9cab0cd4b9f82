package it.ralvanex.ca.utils;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.function.Consumer;

/**
 * One running instance: a file lock held while the program runs. A later start finds the lock
 * taken and writes its serialized String[] arguments to the "ipc" file beside it, which the
 * running instance watches.
 */
public final class LockApplication {

	private static final long POLL_MS = 500;

	private LockApplication() {
	}

	/** Takes the lock; false when another instance holds it. */
	public static boolean lockInstance(String lockFile) {
		try {
			RandomAccessFile file = new RandomAccessFile(new File(lockFile), "rw");
			// tryLock returns null at once, without waiting, when another process holds the lock.
			final FileLock lock = file.getChannel().tryLock();
			if (lock == null) {
				file.close();
				return false;
			}
			// The file stays open until exit, because closing it would release the lock.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					lock.release();
					file.close();
				} catch (Exception ex) {
					PellaVelLogger.get().error("Rilascio del lock non riuscito", ex);
				}
			}));
			return true;
		} catch (Exception ex) {
			PellaVelLogger.get().error("Lock dell'istanza non riuscito: " + lockFile, ex);
			return false;
		}
	}

	/**
	 * Takes the lock and, when it is taken, hands the arguments later starts write to the ipc
	 * file to callback.
	 */
	public static boolean lockInstanceSocket(String lockFile, final Consumer<String[]> callback) {
		if (!lockInstance(lockFile)) {
			return false;
		}
		// The ipc file sits beside the lock file. A lockFile with no parent folder puts it in the
		// working directory.
		final File ipc = new File(new File(lockFile).getParentFile(), "ipc");
		// Arguments left from before this start are dropped.
		ipc.delete();
		Thread watcher = new Thread(() -> {
			while (true) {
				try {
					// Polls every 500 ms. The thread is a daemon, so it never keeps the program
					// alive.
					Thread.sleep(POLL_MS);
					String[] args = readArguments(ipc);
					if (args != null) {
						callback.accept(args);
					}
				} catch (InterruptedException ex) {
					return;
				} catch (Exception ex) {
					PellaVelLogger.get().error("Lettura degli argomenti di un nuovo avvio non riuscita", ex);
				}
			}
		}, "ipc-watcher");
		watcher.setDaemon(true);
		watcher.start();
		return true;
	}

	/** The arguments waiting in the ipc file, emptied after reading; null when there are none. */
	private static String[] readArguments(File ipc) throws Exception {
		if (!ipc.exists() || ipc.length() == 0) {
			return null;
		}
		try (RandomAccessFile file = new RandomAccessFile(ipc, "rw")) {
			FileChannel channel = file.getChannel();
			FileLock lock = channel.tryLock();
			if (lock == null) {
				// While another process holds the file, the read waits for the next poll.
				return null;
			}
			try {
				byte[] data = new byte[(int) file.length()];
				file.readFully(data);
				// The file is emptied before decoding, so unreadable content is dropped and not
				// retried at every poll.
				file.setLength(0);
				try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
					return (String[]) in.readObject();
				}
			} finally {
				lock.release();
			}
		}
	}
}
