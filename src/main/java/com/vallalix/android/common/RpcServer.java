/*
 * Answers RPC requests through hooks it overrides from BaseRpcServer: a sender is accepted when
 * its signature digest is in a fixed set or its signatures equal this app's own installed
 * signatures in order, and requests are dispatched by method name. "files.list" and "files.do"
 * work on paths that may start with a {internal}, {databases} or {external} shortcut, which
 * parseFile expands to app-specific roots. "kill" ends the process from the main looper, and
 * "sleep" blocks the calling thread. Replies are JSONObjects, and unknown methods throw.
 */
package com.vallalix.android.common;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RpcServer extends BaseRpcServer {

	/**
	 * Digests are compared as exact strings with the signatureDigest passed in; a sender whose
	 * digest is not listed can still pass the full signature comparison below.
	 */
	private static final Collection<String> APPROVED_SIGNATURES = Collections.unmodifiableCollection(Arrays
			.asList(
					"539aea03b278d7ba9e7ca092e08aaad6"));

	/**
	 * Returns true on a digest match; otherwise it compares the caller's signatures with this
	 * package's own element by element, so a different count or order is rejected.
	 */
	@Override
	protected boolean isApprovedSender(final Signature[] signatures,
			final String signatureDigest) {
		if (APPROVED_SIGNATURES.contains(signatureDigest)) {
			return true;
		} else {
			final Signature[] installedSignatures = getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			// Checking the lengths first lets the loop index both arrays with the same i.
			if (signatures.length != installedSignatures.length) {
				return false;
			} else {
				for (int i = 0; i < signatures.length; i++) {
					if (!signatures[i].equals(installedSignatures[i])) {
						return false;
					}
				}
				return true;
			}
		}
	}

	/**
	 * Dispatches on the exact method string; "sleep" needs a "millis" long, and getLong throws
	 * JSONException when it is absent.
	 */
	@Override
	protected JSONObject handleRequest(final String method,
			final JSONObject params) throws JSONException {
		final JSONObject result;
		if ("files.list".equals(method)) {
			result = filesList(params);

		} else if ("files.do".equals(method)) {
			result = filesDo(params);

		} else if ("kill".equals(method)) {
			//Delay the actual kill to the next loop of the main looper.
			Runnable runnable = new Runnable() {				
				@Override
				public void run() {
					Process.killProcess(Process.myPid());					
				}
			};
			// Posting instead of killing inline lets this call return its empty result before the
			// posted runnable ends the process.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(runnable);
			result = new JSONObject();
		} else if ("sleep".equals(method)){
			// Blocks the thread that called handleRequest; an interruption is rethrown unchecked.
			try {
				Thread.sleep(params.getLong("millis"));
			} catch (InterruptedException e) {
				throw new RuntimeException(e.toString(), e);
			}
			result =  new JSONObject().put("success", true);
		} else {
			// An unknown method throws instead of returning an error object.
			throw new RuntimeException("Unsupported RPC method: '" + method
					+ "'");
		}
		return result;

	}

	/**
	 * Runs each entry of "operations" through doFileOp in order and collects every per-op result.
	 * With stopOnFailure (default true), three ops where the second fails give a two-element array
	 * and success false; with it false, all three run and success is still false.
	 */
	private JSONObject filesDo(final JSONObject params) throws JSONException {
		final JSONArray json_result = new JSONArray();
		boolean outcome = true;

		final boolean stopOnFailure = params.optBoolean("stopOnFailure", true);
		final JSONArray operations = params.getJSONArray("operations");
		for (int i = 0; i < operations.length(); i++) {
			final JSONObject jsonResultSingle = doFileOp(operations
					.getJSONObject(i));
			json_result.put(jsonResultSingle);
			// Read back from the result object because doFileOp reports failure by value, not by
			// throwing.
			final boolean success = jsonResultSingle.optBoolean("success",
					false);
			if (!success) {
				outcome = false;
				if (stopOnFailure) {
					break;
				}
			}
		}
		return new JSONObject().put("operations", json_result).put("success",
				outcome);
	}

	/**
	 * Starts with success false, so an early return or exception leaves failure recorded; only a
	 * completed copy or move reaches the success line, while delete sets success from its own
	 * result. Any exception, including a missing "op" or "file" key, is stored as text under
	 * "exception".
	 */
	private JSONObject doFileOp(final JSONObject json) throws JSONException {

		final JSONObject json_result = new JSONObject().put("success", false);
		try {
			final String op = json.getString("op");
			json_result.put("op", op);

			final File file = parseFile(json.getString("file"));
			json_result.put("file", file.getPath());

			if ("copy".equals(op) || "move".equals(op)) {
				final File dst = parseFile(json.getString("dst"));
				json_result.put("dst",dst);
				// Recorded before the copy or move runs, so it tells whether dst existed
				// beforehand.
				json_result.put("overwriting", dst.exists());

				if ("copy".equals(op)) {

					// Files under /proc are copied through a stream instead of FileUtils.copyFile.
					if (file.getAbsolutePath().startsWith("/proc/")) {
						InputStream input = null;
						try {
							// The stream is closed in the finally block even when the copy throws.
							input = new FileInputStream(file);
							FileUtils.copyInputStreamToFile(input, dst);
						} finally {
							IOUtils.closeQuietly(input);
						}
					} else {
						FileUtils.copyFile(file, dst);
					}

				} else {
					// "move" must be in effect
					FileUtils.moveFile(file, dst);
				}
			} else if ("delete".equals(op)) {
				// With quiet true, File.delete is used, which removes only a file or an empty
				// directory; otherwise FileUtils.deleteQuietly removes directories recursively and
				// returns false instead of throwing.
				final boolean quiet = json.optBoolean("quiet", false);

				if (quiet) {
					json_result.put("success", file.delete());
				} else {
					json_result.put("success", FileUtils.deleteQuietly(file));
				}
				// Returns here so the success line below does not override the delete outcome.
				return json_result;
			} else {
				// An unknown op returns with success still false.
				json_result.put("exception", "Unknown Operator: " + op);
				return json_result;
			}
			json_result.put("success", true); // final result
			return json_result;

		} catch (final Exception ex) {
			json_result.put("exception", ex.toString());
		}
		return json_result;
	}

	/*
	 * From file path to a File object, expanding a leading {name} root shortcut.
	 */
	private File parseFile(final String filename) {
		// The pattern is a brace, lowercase letters, a closing brace, then the rest:
		// "{internal}a/b.txt" splits into "internal" and "a/b.txt". An unknown name such as
		// "{foo}x" falls through to a plain File with the braces kept.
		final boolean isShortcut = filename.matches("\\{[a-z]+\\}.*");
		if (isShortcut) {
			// The split limit of 2 keeps later braces in the relative part; "{internal}" alone
			// gives an empty parts[1] and so the root itself.
			final String[] parts = filename.substring(1).split("\\}", 2);
			final File rootdir = getNamedRootFile(parts[0]);
			if (rootdir != null) {
				return new File(rootdir, parts[1]);
			}
		}
		return new File(filename);
	}

	/**
	 * The listing is nested under the absolute path: {"result": {"/abs/path": {...}}}.
	 */
	private JSONObject filesList(final JSONObject json) throws JSONException {

		final boolean recursive = json.optBoolean("recursive", false);
		final File file = parseFile(json.getString("path"));

		JSONObject information = listDir(file, recursive);

		// Final result:
		return new JSONObject().put("result", new JSONObject().put(
				file.getAbsolutePath(), information));
	}

	/**
	 * Returns null for a null or unrecognised name, which parseFile treats as no shortcut.
	 */
	private File getNamedRootFile(final String prefix) {
		File rootdir = null;
		if (prefix != null) {
			if ("internal".equals(prefix)) {
				// /data/data/PROJECTNAME/
				rootdir = context.getFilesDir().getParentFile();				
			} else if ("databases".equals(prefix)){
				// The name only serves to obtain a database path; the directory holding it is the
				// result.
				rootdir = context.getDatabasePath("foo").getParentFile();
			} else if ("external".equals(prefix)) {
				// /sdcard/Android/data/PROJECTNAME/
				rootdir = context.getExternalCacheDir().getParentFile();
			}
		}
		return rootdir;
	}

	/**
	 * Maps each child name to an object for a directory (left empty unless recursive) or to JSON
	 * null for a file, so callers tell them apart by value type. listFiles gives null for a
	 * missing or non-directory path, which yields an empty object.
	 */
	private JSONObject listDir(final File dir, final boolean recursive)
			throws JSONException {
		final File[] files = dir.listFiles();
		final JSONObject information = new JSONObject();
		if (files != null) {
			for (final File f : files) {
				if (f.isDirectory()) {
					JSONObject recursiveInformation;
					if (recursive) {
						recursiveInformation = listDir(f, recursive);
					} else {
						recursiveInformation = new JSONObject();
					}
					information.put(f.getName(), recursiveInformation);
				} else {
					information.put(f.getName(), JSONObject.NULL);
				}
			}
		}
		return information;
	}

}
