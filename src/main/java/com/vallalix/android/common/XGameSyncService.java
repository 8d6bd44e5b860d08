/*
 * Keeps one keychain file and one pasteboard file per device in step between the app's internal
 * files dir and shared external storage, copying whichever copy carries the newer timestamp over
 * the other. An ACTION_TRIGGER broadcast, optionally naming external paths in EXTRA_FILES, or a
 * media-mounted or scanner-finished broadcast, runs the sync. onReceive first stores its context
 * in ContextHolder, which the mapping and identifier helpers read. When internal data is pushed
 * out, ACTION_TRIGGER is broadcast again for that external path.
 */
package com.vallalix.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.vallalix.android.pgcommon.ContextHolder;
import com.vallalix.android.pgcommon.Identifiers;
import com.vallalix.android.pgcommon.PGLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Provides a central point for syncing cross game data. These files are the keychain and pasteboard data,
 * kept in both internal and external storage.
 */
public class XGameSyncService extends BroadcastReceiver {

	public static final String ACTION_TRIGGER = "com.vallalix.android.TriggerSyncService";
	public static final String EXTRA_FILES = "files";

	private static void log(final String fmt, final Object... args) {
		PGLog.logf("XGameSyncService", fmt, args);
	}

	private static List<SyncMapping> syncMappings;

	/**
	 * The intent names this class explicitly, so only this receiver gets it; EXTRA_FILES is left
	 * unset, which means every mapping is synced. A context must already be held by ContextHolder.
	 */
	public static void triggerSelf() {
		final Context context = getContext();
		final Intent intent = new Intent(ACTION_TRIGGER);
		intent.setClass(context, XGameSyncService.class);
		context.sendBroadcast(intent);
	}

	public static List<SyncMapping> getSyncMappings() {
		if (syncMappings == null) {
			syncMappings = new ArrayList<SyncMapping>();

			final String filename = String.format("%s@%s.bin", getAndroidId(),
					getAndroidSerial());
			final File internalDir_KC = new File(getContext().getFilesDir(),
					"keychain/");
			final File externalDir_KC = new File(Environment
					.getExternalStorageDirectory(), "vallalix/keychain/");
			final File internalDir_PB = new File(getContext().getFilesDir(),
					"pasteboard/");
			final File externalDir_PB = new File(Environment
					.getExternalStorageDirectory(), "vallalix/pasteboard/");

			syncMappings.add(new SyncMapping(new File(internalDir_KC, filename)
					.getAbsolutePath(), new File(externalDir_KC, filename)
					.getAbsolutePath(), "default"));

			syncMappings.add(new SyncMapping(new File(internalDir_PB, filename)
					.getAbsolutePath(), new File(externalDir_PB, filename)
					.getAbsolutePath(), "default"));

		}
		return syncMappings;
	}

	/**
	 * Matches externalPath only, by exact string, so callers must pass absolute external paths
	 * like those broadcastTrigger sends; any other name gives null.
	 */
	public static SyncMapping getSyncMapping(final String filename) {
		for (final SyncMapping mapping : getSyncMappings()) {
			if (mapping.externalPath.equals(filename)) {
				return mapping;
			}
		}
		return null;
	}

	public static Context getContext() {
		return ContextHolder.getContext();
	}

	public static String getAndroidId() {
		final String androidId = new Identifiers(getContext()).getAndroidID();
		return (androidId != null) ? androidId : "noid";
	}

	public static String getAndroidSerial() {
		final String androidSerial = new Identifiers(getContext())
				.getAndroidSerial();
		return (androidSerial != null) ? androidSerial : "noserial";
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {

		// Set first because getSyncMappings, the identifier helpers and broadcastTrigger all read
		// the context through getContext.
		ContextHolder.setContext(context);

		if (ACTION_TRIGGER.equals(intent.getAction())) {
			log("onReceive: %s", context.getPackageName());
			handleTrigger(intent.getStringArrayExtra(EXTRA_FILES));

		} else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())
				|| Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent
						.getAction())) {

			log("onReceive: %s", context.getPackageName());
			// Passing null makes handleTrigger sync every mapping.
			handleTrigger(null);

		}

	}

	/**
	 * A null array means every mapping; otherwise each name is looked up, and names without a
	 * mapping are logged and skipped.
	 */
	private void handleTrigger(final String[] files) {
		if (files == null) {
			log("TRIGGER sync all");
			for (final SyncMapping mapping : getSyncMappings()) {
				syncFile(mapping);
			}

		} else {
			log("TRIGGER sync selective");
			for (final String filename : files) {
				final SyncMapping mapping = getSyncMapping(filename);
				if (mapping == null) {
					log("No mapping exists for file %s", filename);
				} else {
					syncFile(mapping);
				}
			}
		}
	}

	/**
	 * When both sides load, the newer timestamp wins and equal timestamps leave both alone; when
	 * only one loads, it is copied to the other side. Only copies that write the external file are
	 * broadcast. A file that exists but fails to parse counts as absent and is overwritten.
	 */
	private void syncFile(final SyncMapping mapping) {
		log("Syncing file: internal=%s external=%s", mapping.internalPath,
				mapping.externalPath);

		final File internalFile = new File(mapping.internalPath);
		final File externalFile = new File(mapping.externalPath);
		final FileData internalData = loadFileData(internalFile,
				mapping.parseType);
		final FileData externalData = loadFileData(externalFile,
				mapping.parseType);

		if (internalData != null && externalData != null) {

			// Only timestamps are compared; the signature plays no part in choosing the winner.
			final int result = internalData.compareTo(externalData);
			if (result > 0) {
				log(" - copying internal (%d) to overwrite older external (%d)",
						internalData.timestamp, externalData.timestamp);
				if (copyFile(internalData.getFile(), externalData.getFile())) {
					broadcastTrigger(externalData.getFile());
				}
			} else if (result < 0) {
				log(" - copying external (%d) to overwrite older internal (%d)",
						externalData.timestamp, internalData.timestamp);
				copyFile(externalData.getFile(), internalData.getFile());
			} else {
				log(" - internal and external dates match (%d)",
						internalData.timestamp);
			}

		} else if (internalData != null) {
			log(" - external does not exist; copying internal (%d) to external",
					internalData.timestamp);
			if (copyFile(internalData.getFile(), externalFile)) {
				broadcastTrigger(externalFile);
			}

		} else if (externalData != null) {
			log(" - internal does not exist; copying external (%d) to internal",
					externalData.timestamp);
			copyFile(externalData.getFile(), internalFile);

		} else {
			log(" - neither internal nor external files exist");
		}

		log("DONE");
	}

	/**
	 * Unlike triggerSelf, no class is set, so the broadcast goes to every receiver registered for
	 * the action, carrying only that one external path.
	 */
	private void broadcastTrigger(final File externalFile) {
		getContext().sendBroadcast(
				new Intent(ACTION_TRIGGER).putExtra(EXTRA_FILES,
						new String[] { externalFile.getAbsolutePath() }));
	}

	/**
	 * The "default" format is one version byte that must be 1, then a timestamp string and a
	 * signature string, each a length byte followed by UTF-8 bytes: bytes 1, 3,'1','2','3',
	 * 2,'a','b' give timestamp 123 and signature "ab". Any read or parse error is logged and
	 * yields null, just like a missing file.
	 */
	private static FileData loadFileData(final File file,
			final String parseType) {

		FileData data = null;
		if ("default".equals(parseType)) {
			if (file.isFile()) {
				InputStream inputStream = null;
				try {
					inputStream = new FileInputStream(file);
					final int version = inputStream.read();
					if (version == 1) {
						final String timestampStr = readString(inputStream);
						final String signature = readString(inputStream);
						data = new FileData(file.getAbsolutePath(),
								Long.parseLong(timestampStr), signature);
					} else {
						log("File version was not 1");
					}

				} catch (final Exception ex) {
					log("Failed to load file data for " + file + " reason: "
							+ ex);
				} finally {
					IOUtils.closeQuietly(inputStream);
				}
			}
		} else {
			log("unrecognized parseType: %s", parseType);
		}

		return data;
	}

	private static String readString(final InputStream inputStream)
			throws IOException {
		// A single length byte limits each string to 255 bytes.
		final int length = inputStream.read();
		final byte[] bytes = new byte[length];
		// Loops because read may return fewer bytes than requested.
		for (int offset = 0; offset < length;) {
			final int readLen = inputStream.read(bytes, offset, length - offset);
			if (readLen == -1) {
				log("Unexpectedly reached end of stream");
				return null;
			}
			offset += readLen;
		}
		return new String(bytes, "UTF-8");
	}

	private static boolean copyFile(final File source, final File destination) {
		boolean didCopy = false;
		try {
			// Parent directories are created so that a first copy into a new location can succeed.
			destination.getParentFile().mkdirs();
			FileUtils.copyFile(source, destination);
			didCopy = true;
		} catch (final IOException ex) {
			log("File copy failed: " + ex);
		}
		return didCopy;
	}

	static class SyncMapping {

		public final String internalPath;
		public final String externalPath;
		public final String parseType;

		SyncMapping(final String internalPath, final String externalPath,
				final String parseType) {
			this.internalPath = internalPath;
			this.externalPath = externalPath;
			this.parseType = parseType;
		}
	}

	/**
	 * Ordered by timestamp alone, so two records with equal timestamps compare as 0 even when
	 * their paths or signatures differ.
	 */
	static class FileData implements Serializable, Comparable<FileData> {

		public final String path;
		public final long timestamp;
		public final String signature;

		File getFile() {
			return new File(path);
		}

		FileData(final String path, final long timestamp,
				final String signature) {
			this.path = path;
			this.timestamp = timestamp;
			this.signature = signature;
		}

		@Override
		public int compareTo(final FileData o2) {
			return (this.timestamp == o2.timestamp) ? 0
					: (this.timestamp > o2.timestamp) ? 1 : -1;
		}
	}

}
