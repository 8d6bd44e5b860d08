/*
 * Tests syncing of paired internal and external files. A file holds one version byte, then the
 * timestamp and a signature as length-prefixed strings. The side with the newer valid file is
 * copied over the other. The cases cover the native-triggered sync with its outgoing trigger, a
 * media-mounted broadcast, named-file triggers, equal timestamps, unknown names and a version
 * other than 1.
 */
package com.vallalix.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.drarovex.activity.VerdeActivity;
import com.vallalix.android.pgcommon.PGDJavaUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XGameSyncServiceTest {

    private Application app;
    private XGameSyncService.SyncMapping keychain;
    private XGameSyncService.SyncMapping pasteboard;

    @Before
    public void setUp() {
        Robolectric.buildActivity(VerdeActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        // The first two entries of getSyncMappings are used as the two pairs under test, so their
        // order matters.
        keychain = XGameSyncService.getSyncMappings().get(0);
        pasteboard = XGameSyncService.getSyncMappings().get(1);
        // Clears both sides of every mapping so each test starts with no files. Failed deletes are
        // ignored.
        for (XGameSyncService.SyncMapping mapping : XGameSyncService.getSyncMappings()) {
            new File(mapping.internalPath).delete();
            new File(mapping.externalPath).delete();
        }
    }

    /** Writes a file in the sync format: version, then timestamp and signature as length-prefixed strings. */
    private static byte[] write(String path, int version, long timestamp, String signature) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each byte written here is one byte: the version, then per field a one-byte length and
        // its UTF-8 bytes. For example, timestamp 2000 becomes 4 followed by "2000". Fields of 256
        // bytes or more don't fit the length byte.
        out.write(version);
        for (String field : new String[] { Long.toString(timestamp), signature }) {
            byte[] bytes = field.getBytes("UTF-8");
            out.write(bytes.length);
            out.write(bytes);
        }
        FileUtils.writeByteArrayToFile(new File(path), out.toByteArray());
        // Returns the exact bytes so a copy can be checked byte for byte.
        return out.toByteArray();
    }

    private static byte[] read(String path) throws Exception {
        return FileUtils.readFileToByteArray(new File(path));
    }

    /**
     * Idling the main looper lets manifest receivers run before the assertions.
     */
    private void deliver(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent triggerFor(String... files) {
        // The files to sync travel as a string array extra.
        return new Intent(XGameSyncService.ACTION_TRIGGER).putExtra(XGameSyncService.EXTRA_FILES, files);
    }

    @Test
    public void syncFilesCopiesNewerInternalOutAndBroadcastsItsTrigger() throws Exception {
        byte[] internal = write(keychain.internalPath, 1, 2000, "new");
        // Internal 2000 is newer than external 1000, so internal is copied out.
        write(keychain.externalPath, 1, 1000, "old");

        // The native entry point. It should also broadcast a trigger naming only the external path
        // it wrote.
        PGDJavaUtility.syncFiles();
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(internal, read(keychain.externalPath));
        boolean broadcast = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String[] files = intent.getStringArrayExtra(XGameSyncService.EXTRA_FILES);
            broadcast |= XGameSyncService.ACTION_TRIGGER.equals(intent.getAction()) && files != null
                    && files.length == 1 && files[0].equals(keychain.externalPath);
        }
        assertTrue(broadcast);
    }

    @Test
    public void aMediaBroadcastCopiesAnExternalOnlyFileIn() throws Exception {
        // Only the external side exists, so mounting media copies it in.
        byte[] external = write(pasteboard.externalPath, 1, 1000, "ext");

        // Robolectric registers manifest filters by their actions alone, so the file: data that
        // Android adds is left out here.
        deliver(new Intent(Intent.ACTION_MEDIA_MOUNTED));

        assertArrayEquals(external, read(pasteboard.internalPath));
    }

    @Test
    public void namedFilesSyncAloneAndEqualTimestampsOrUnmappedNamesCopyNothing() throws Exception {
        byte[] internal = write(keychain.internalPath, 1, 1000, "mine");
        byte[] external = write(keychain.externalPath, 1, 1000, "theirs");
        // A newer pasteboard file that the trigger doesn't name must stay put.
        write(pasteboard.internalPath, 1, 3000, "not named");

        // The unknown path is ignored. Both keychain files have timestamp 1000, so neither side is
        // overwritten.
        deliver(triggerFor("/sdcard/vallalix/unknown.bin", keychain.externalPath));

        assertArrayEquals(internal, read(keychain.internalPath));
        assertArrayEquals(external, read(keychain.externalPath));
        assertFalse(new File(pasteboard.externalPath).exists());
    }

    @Test
    public void aFileWhoseVersionIsNotOneCountsAsAbsent() throws Exception {
        byte[] internal = write(keychain.internalPath, 1, 1000, "v1");
        // Version 2 counts as absent despite its later timestamp 5000. The version-1 internal file
        // therefore overwrites it.
        write(keychain.externalPath, 2, 5000, "v2");

        deliver(triggerFor(keychain.externalPath));

        assertArrayEquals(internal, read(keychain.externalPath));
    }
}
