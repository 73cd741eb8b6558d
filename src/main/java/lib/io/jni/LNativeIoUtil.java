package lib.io.jni;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;

import java.io.IOException;

/**
 * The system calls LIoUtil is built on: each returns 0 or the positive errno of the failure, and
 * lseek returns the new offset or -1.
 */
public class LNativeIoUtil {

	public static int mkdir(String path, int mode) {
		try {
			// The mode is still reduced by the process umask, as with the mkdir system call.
			Os.mkdir(path, mode);
			return 0;
		} catch (ErrnoException e) {
			return e.errno;
		}
	}

	public static int rename(String oldPath, String newPath) {
		try {
			Os.rename(oldPath, newPath);
			return 0;
		} catch (ErrnoException e) {
			return e.errno;
		}
	}

	public static int chmod(String path, int mode) {
		try {
			Os.chmod(path, mode);
			return 0;
		} catch (ErrnoException e) {
			return e.errno;
		}
	}

	/**
	 * Seeks a duplicate of fd, which shares the file offset with fd itself.
	 */
	public static long lseek(int fd, long offset, int whence) {
		// fromFd duplicates fd, and try-with-resources closes only the duplicate, so the caller's
		// fd stays open. A failed dup and a failed seek both return -1.
		try (ParcelFileDescriptor dup = ParcelFileDescriptor.fromFd(fd)) {
			return Os.lseek(dup.getFileDescriptor(), offset, whence);
		} catch (ErrnoException | IOException e) {
			return -1;
		}
	}
}
