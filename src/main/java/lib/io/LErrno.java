package lib.io;

import android.util.SparseArray;

/**
 * Numeric error codes matching the standard POSIX errno values, plus a lookup between codes and
 * readable messages.
 */
public final class LErrno {
	public static final int
		EUNKNOWN = -10000	// custom
		,EPERM = 1			/* Operation not permitted */
		,ENOENT = 2			/* No such file or directory */
		,ESRCH = 3			/* No such process */
		,EINTR = 4			/* Interrupted system call */
		,EIO = 5			/* I/O error */
		,ENXIO = 6			/* No such device or address */
		,E2BIG = 7			/* Arg list too long */
		,ENOEXEC = 8		/* Exec format error */
		,EBADF = 9			/* Bad file number */
		,ECHILD = 10		/* No child processes */
		,EAGAIN = 11		/* Try again */
		,ENOMEM = 12		/* Out of memory */
		,EACCES = 13		/* Permission denied */
		,EFAULT = 14		/* Bad address */
		,ENOTBLK = 15		/* Block device required */
		,EBUSY = 16			/* Device or resource busy */
		,EEXIST = 17		/* File exists */
		,EXDEV = 18			/* Cross-device link */
		,ENODEV = 19		/* No such device */
		,ENOTDIR = 20		/* Not a directory */
		,EISDIR = 21		/* Is a directory */
		,EINVAL = 22		/* Invalid argument */
		,ENFILE = 23		/* File table overflow */
		,EMFILE = 24		/* Too many open files */
		,ENOTTY = 25		/* Not a typewriter */
		,ETXTBSY = 26		/* Text file busy */
		,EFBIG = 27			/* File too large */
		,ENOSPC = 28		/* No space left on device */
		,ESPIPE = 29		/* Illegal seek */
		,EROFS = 30			/* Read-only file system */
		,EMLINK = 31		/* Too many links */
		,EPIPE = 32			/* Broken pipe */
		,EDOM = 33			/* Math argument out of domain of func */
		,ERANGE = 34		/* Math result not representable */
		;
	/**
	 * One errno's symbolic name and text; a message matches if it contains either one.
	 */
	private static class ErrorInfo {
		public final String name;
		public final String description;

		public ErrorInfo(String name, String description) {
			this.name = name;
			this.description = description;
		}

		/**
		 * This is a plain substring test, so a short name can match inside a longer word, and a
		 * null message throws.
		 */
		public boolean check(String message) {
			return (message.indexOf(name) >= 0) || (message.indexOf(description) >= 0);
		}

		public String getMessage() {
			return name + " (" + description + ")";
		}
	}
	/**
	 * Filled once in the static block and only read afterwards.
	 */
	private static SparseArray<ErrorInfo> mErrorInfoMap = new SparseArray<>();

	static {
		// The key must equal the matching constant above, or fromString and toString disagree.
		mErrorInfoMap.put(1, new ErrorInfo("EPERM", "Operation not permitted"));
		mErrorInfoMap.put(2, new ErrorInfo("ENOENT", "No such file or directory"));
		mErrorInfoMap.put(3, new ErrorInfo("ESRCH", "No such process"));
		mErrorInfoMap.put(4, new ErrorInfo("EINTR", "Interrupted system call"));
		mErrorInfoMap.put(5, new ErrorInfo("EIO", "I/O error"));
		mErrorInfoMap.put(6, new ErrorInfo("ENXIO", "No such device or address"));
		mErrorInfoMap.put(7, new ErrorInfo("E2BIG", "Argument list too long"));
		mErrorInfoMap.put(8, new ErrorInfo("ENOEXEC", "Exec format error"));
		mErrorInfoMap.put(9, new ErrorInfo("EBADF", "Bad file number"));
		mErrorInfoMap.put(10, new ErrorInfo("ECHILD", "No child processes"));
		mErrorInfoMap.put(11, new ErrorInfo("EAGAIN", "Try again"));
		mErrorInfoMap.put(12, new ErrorInfo("ENOMEM", "Out of memory"));
		mErrorInfoMap.put(13, new ErrorInfo("EACCES", "Permission denied"));
		mErrorInfoMap.put(14, new ErrorInfo("EFAULT", "Bad address"));
		mErrorInfoMap.put(15, new ErrorInfo("ENOTBLK", "Block device required"));
		mErrorInfoMap.put(16, new ErrorInfo("EBUSY", "Device or resource busy"));
		mErrorInfoMap.put(17, new ErrorInfo("EEXIST", "File exists"));
		mErrorInfoMap.put(18, new ErrorInfo("EXDEV", "Cross-device link"));
		mErrorInfoMap.put(19, new ErrorInfo("ENODEV", "No such device"));
		mErrorInfoMap.put(20, new ErrorInfo("ENOTDIR", "Not a directory"));
		mErrorInfoMap.put(21, new ErrorInfo("EISDIR", "Is a directory"));
		mErrorInfoMap.put(22, new ErrorInfo("EINVAL", "Invalid argument"));
		mErrorInfoMap.put(23, new ErrorInfo("ENFILE", "File table overflow"));
		mErrorInfoMap.put(24, new ErrorInfo("EMFILE", "Too many open files"));
		mErrorInfoMap.put(25, new ErrorInfo("ENOTTY", "Not a typewriter"));
		mErrorInfoMap.put(26, new ErrorInfo("ETXTBSY", "Text file busy"));
		mErrorInfoMap.put(27, new ErrorInfo("EFBIG", "File too large"));
		mErrorInfoMap.put(28, new ErrorInfo("ENOSPC", "No space left on device"));
		mErrorInfoMap.put(29, new ErrorInfo("ESPIPE", "Illegal seek"));
		mErrorInfoMap.put(30, new ErrorInfo("EROFS", "Read-only file system"));
		mErrorInfoMap.put(31, new ErrorInfo("EMLINK", "Too many links"));
		mErrorInfoMap.put(32, new ErrorInfo("EPIPE", "Broken pipe"));
		mErrorInfoMap.put(33, new ErrorInfo("EDOM", "Math argument out of domain of func"));
		mErrorInfoMap.put(34, new ErrorInfo("ERANGE", "Math result not representable"));
	}

	/**
	 * Entries are tried in ascending key order and the first match wins. "ENOENT: No such file"
	 * gives 2, while null or a message with no match gives EUNKNOWN.
	 */
	public static int fromString(final String message) {
		if (message == null) return EUNKNOWN;
		int iCode;
		for(int i = 0; i < mErrorInfoMap.size(); i++) {
			iCode = mErrorInfoMap.keyAt(i);
			if (mErrorInfoMap.get(iCode).check(message)) {
				return iCode;
			}
		}
		return EUNKNOWN;
	}

	/**
	 * Codes with no entry, such as EUNKNOWN, come back as "errno #-10000" instead of a name.
	 */
	public static String toString(final int errno) {
		ErrorInfo err = mErrorInfoMap.get(errno, null);
		return (err == null) ? "errno #" + errno : err.getMessage();
	}
}
