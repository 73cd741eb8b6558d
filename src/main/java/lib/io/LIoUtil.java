/*
 * Wraps native file-system calls that report failure as an errno integer. Any non-zero result
 * becomes a CodedException carrying the call name, path and code, and a missing native binding
 * becomes NativeException. mkdirs builds on mkdir by recursing to the parent on ENOENT, and delete
 * builds on rename followed by File.delete. The copyFile overloads stream bytes in 1 KB chunks,
 * and the descriptor overload reuses the stream overload's loop.
 */
package lib.io;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lib.error.CodedException;
import lib.error.NativeException;
import lib.io.jni.LNativeIoUtil;
import lib.log.Logger;

public class LIoUtil {

	public static void mkdir(String path_str) throws CodedException {
		if (path_str == null) {
			throw new CodedException("mkdir", null, LErrno.EINVAL);
		}

		File path = new File(path_str);
		if (path.exists()) {
			throw new CodedException("mkdir", path_str, LErrno.EEXIST);
		}

		int errno;
		// Octal 0700 parses to 448, the owner read, write and execute permission bits.
		int flags = Integer.parseInt("0700", 8);
		try {
			errno = LNativeIoUtil.mkdir(path_str, flags); 
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			throw new NativeException(e);
		}
		
		if (errno != 0) {
			throw new CodedException("mkdir", path_str, errno);
		}
	}

	public static void mkdirs(File path) throws CodedException {
		if (path == null) {
			throw new CodedException("mkdirs", null, LErrno.EINVAL);
		}

		if (path.exists()) {
			// Even an already existing directory fails here with EEXIST, and an existing file
			// fails with ENOTDIR.
			throw new CodedException("mkdirs", path.getAbsolutePath(), (!path.isDirectory()? LErrno.ENOTDIR : LErrno.EEXIST));
		}

		String path_str = path.getAbsolutePath();
		try {
			mkdir(path_str);
		} catch (CodedException e) {
			// Example: for /a/b/c where only /a exists, mkdir reports ENOENT, the recursion
			// creates /a/b, and mkdir on /a/b/c is retried once. EEXIST from the parent step is
			// ignored, so a parent created in between does not abort the call.
			if (e.matchesCode(LErrno.ENOENT)) {
				File parent = path.getParentFile();
				// A root path has no parent, so the original ENOENT is rethrown.
				if (parent == null) throw e;

				try {
					mkdirs(parent);
				} catch (CodedException e2) {
					if (!e2.matchesCode(LErrno.EEXIST)) throw e2;
				}
				mkdir(path_str);
			} else {
				throw e;
			}
		}
	}

	public static void rename(String old_path, String new_path) throws CodedException {
		if ((old_path == null) || (new_path == null)) {
			throw new CodedException("rename", null, LErrno.EINVAL);
		}

		int errno;
		try {
			errno = LNativeIoUtil.rename(old_path, new_path); 
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			throw new NativeException(e);
		}
		
		if (errno != 0) {
			throw new CodedException("rename", old_path, errno);
		}
	}

	public static void chmod(String path_str, int mode) throws CodedException {
		if (path_str == null) {
			throw new CodedException("chmod", null, LErrno.EINVAL);
		}

		int errno;
		try {
			errno = LNativeIoUtil.chmod(path_str, mode); 
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			throw new NativeException(e);
		}
		if (errno != 0) {
			throw new CodedException("chmod", path_str, errno);
		}
	}

	public static void seek(int fd, int offset) throws CodedException {
		try {
			// Whence 0 is SEEK_SET, so the offset is absolute from the file start; only -1 counts
			// as failure, and the thrown exception carries no errno.
			if (LNativeIoUtil.lseek(fd, offset, 0) == -1) {
				throw new CodedException("lseek failed: fd="+fd+",offset="+offset);
			}
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			throw new NativeException(e);
		}
	}

	public static void delete(File file) throws CodedException {
		delete(file.getAbsolutePath());
	}

	public static void delete(String path_str) throws CodedException {
		// Example: a.jpg becomes a.jpg.delete.<millis>. The rename frees the original path before
		// removal, so if File.delete then fails, the file stays under the new name.
		String trash_str = path_str + ".delete." + System.currentTimeMillis();
		rename(path_str, trash_str);
		if (!new File(trash_str).delete()) {
			Logger.error(LIoUtil.class, "Deleting "+path_str+" failed");
			throw new CodedException("delete", path_str, LErrno.EUNKNOWN);
		}
	}

	public static void copyFile(String src_url, String dst_url) throws CodedException {
		InputStream src = null;
		FileOutputStream dst = null;
		File src_file = new File(src_url);
		File dst_file = new File(dst_url);
		try {
			src = new FileInputStream(src_file);
			// FileOutputStream creates or truncates dst_file and is reached only after the source
			// opened, so a missing source leaves the destination untouched.
			dst = new FileOutputStream(dst_file);
			byte[] buf = new byte[1024];
			int n;
			while ((n = src.read(buf, 0, buf.length)) != -1) {
				// read may return fewer bytes than the buffer holds, so only n are written; a
				// 2500-byte file goes out as 1024, 1024 and 452.
				dst.write(buf, 0, n);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new CodedException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new CodedException(e);
		} finally {
			if (src != null) {
				try {
					src.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (dst != null) {
				try {
					dst.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void copyFile(String src_url, OutputStream dst) throws CodedException {
		InputStream src = null;
		File src_file = new File(src_url);
		try {
			src = new FileInputStream(src_file);
			byte[] buf = new byte[1024];
			int n;
			while ((n = src.read(buf, 0, buf.length)) != -1) {
				// The caller's stream is neither flushed nor closed here and stays owned by the
				// caller.
				dst.write(buf, 0, n);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new CodedException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new CodedException(e);
		} finally {
			if (src != null) {
				try {
					src.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void copyFile(String src_url, FileDescriptor dst) throws CodedException {
		OutputStream dst_stream = null;
		try {
			dst_stream = new FileOutputStream(dst);
			copyFile(src_url, dst_stream);
		} catch (Exception e) {
			// Every exception, including a CodedException from the inner copy, is wrapped again in
			// a new CodedException.
			throw new CodedException(e);
		} finally {
			if (dst_stream != null) {
				try {
					// Closing a stream built on a descriptor also closes the descriptor itself, so
					// dst cannot be written to afterwards.
					dst_stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
