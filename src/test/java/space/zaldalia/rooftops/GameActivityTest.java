/*
 * Drives GameActivity under Robolectric through its static entry points (pickFile, pickedFile,
 * saveToDownloads, restart, displayRotation) and its SDL surface callbacks, and checks the
 * outcomes through log messages, toasts, started intents, shadow process state and files on disk.
 * FilesProvider, registered under the "docs" or "media" authority, serves picked documents and
 * receives saved files, keeping each row's bytes in a file named by the row id. Within a test the
 * order of steps matters, because the toast count spans every activity that test builds.
 */
package space.zaldalia.rooftops;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static android.provider.MediaStore.MediaColumns.DISPLAY_NAME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLSurface;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Gives each test a fresh root that JUnit deletes afterward, so the empty listing checked
     * after a failed pick reflects only that test's files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The host's part of a content provider: rows of values, each with a file for its bytes. */
    public static class FilesProvider extends ContentProvider {
        /**
         * A row's id is its list index; deleted rows become null instead of being removed, so
         * later ids still index correctly and the duplicate check in insert has to skip nulls.
         */
        final List<ContentValues> rows = new ArrayList<>();

        /**
         * Inserts a row holding only a display name, which may be null, then writes the text to
         * that row's backing file; with null text no file is made, so reading the document later
         * yields no stream.
         */
        Uri add(String name, String text) throws IOException {
            ContentValues values = new ContentValues();
            values.put(DISPLAY_NAME, name);
            Uri uri = insert(Uri.parse("content://docs"), values);
            if (text != null) Files.writeString(file(uri).toPath(), text);
            return uri;
        }

        /**
         * The backing file is "row" plus the id in the app's files dir, so id 0 maps to row0; any
         * Uri ending in the id maps the same way, which lets the save test build one from
         * Uri.EMPTY.
         */
        File file(Uri uri) {
            return new File(getContext().getFilesDir(), "row" + ContentUris.parseId(uri));
        }

        @Override public boolean onCreate() { return true; }

        /** Keeps a name taken already as "name (1).ext", as MediaStore does. */
        @Override public Uri insert(Uri uri, ContentValues values) {
            String name = values.getAsString(DISPLAY_NAME);
            // For example, a second "save.dat" is stored as "save (1).dat" while the first keeps
            // its name.
            if (name != null && rows.stream().anyMatch(r -> r != null && name.equals(r.getAsString(DISPLAY_NAME))))
                values.put(DISPLAY_NAME, name.replace(".", " (1)."));
            rows.add(values);
            // The id is the new row's index, so the first insert returns .../0 and the second
            // .../1.
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            // Returns a one-row cursor holding only the first requested column of the row the id
            // names.
            c.addRow(new Object[] { rows.get((int) ContentUris.parseId(uri)).getAsString(projection[0]) });
            return c;
        }

        /** A document added with no bytes gives no stream, as some providers do. */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Write modes go on to ParcelFileDescriptor.open, which creates the file as needed;
            // only a read of a row that was never written returns null.
            if (mode.equals("r") && !file(uri).exists()) return null;
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public int delete(Uri uri, String s, String[] a) {
            // Nulling the slot keeps later ids valid; the save test relies on this to see that a
            // failed save's row was removed.
            rows.set((int) ContentUris.parseId(uri), null);
            return 1;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static GameActivity start() {
        // setup runs the activity through create, start and resume, so the SDL surface is attached
        // and the start-up log lines exist before any test reads them.
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private static SDLSurface surface(Activity activity) {
        // SDLActivity.onCreate passes the surface to setContentView, which makes it the content
        // frame's only child.
        return (SDLSurface) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> logs() {
        return ShadowLog.getLogs().stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** Answers the picker that pickFile opened with the document, or cancels it, and waits for the copy. */
    private static String pick(GameActivity activity, File dir, Uri doc) throws InterruptedException {
        // pickFile is static and acts on the running activity; the activity parameter here only
        // serves to read the intent it started and to deliver the result.
        GameActivity.pickFile(dir.getPath(), "*/*");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, doc == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().setData(doc));
        // The copy completes off the main thread, so this polls every 10 ms for up to 500 tries,
        // about five seconds; an empty string means pending, and on timeout the empty result is
        // returned for the caller's assertion to reject.
        for (int i = 0; i < 500 && GameActivity.pickedFile().isEmpty(); i++) Thread.sleep(10);
        return GameActivity.pickedFile();
    }

    /** Runs the call, which must end in Runtime.exit(0); a SecurityManager turns the exit into an exception. */
    private static void assertExits(Runnable call) {
        // checkPermission does nothing, so installing the manager and all other operations stay
        // allowed; only checkExit throws, carrying the status, so exit(1) would fail with "exit
        // 1".
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            call.run();
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Cleared in finally so a failed assertion cannot leave exits blocked for later tests.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void startShowsSurfaceAndToastOnceFocused() {
        // Built without the launcher intent, this activity is expected to show no toast even after
        // 5.8 s, focus and a further second.
        ActivityController<GameActivity> late = Robolectric.buildActivity(GameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5800));
        late.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(ShadowToast.getLatestToast());

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("space.zaldalia.rooftops");
        // Started from the launcher intent, the activity is expected to log SDL arguments
        // containing "--no-update" and to log that the update check could not run.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, launch).setup();
        assertTrue(surface(controller.get()) != null);
        assertTrue(logs().contains("main [--no-update]"));
        assertTrue(logs().contains("Update check unavailable"));
        controller.windowFocusChanged(true);
        // 700 ms of main-looper time after focus is expected to be enough for the toast and the
        // "ready" log line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("PORTDESK.EXAMPLE", ShadowToast.getTextOfLatestToast());
        assertTrue(logs().contains("ready"));

        // A third activity, focused and idled the same way, must not add a toast; the count over
        // the whole test stays 1.
        Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** Orientation and letterbox: the freed orientation lasts for the process, so they run in this order. */
    @Test
    public void orientationIsSensorLandscapeUntilLetterboxFreesIt() {
        GameActivity activity = start();
        SDLSurface surface = surface(activity);
        // 640x480 is wider than tall, and with no letterbox seen yet the request is sensor
        // landscape.
        activity.setOrientationBis(640, 480, false, "");
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // Neither a surface change in multi-window mode nor a 400x200 one in landscape is expected
        // to free the orientation.
        shadowOf(activity).setInMultiWindowMode(true);
        surface.surfaceChanged(surface.getHolder(), 0, 320, 200);
        shadowOf(activity).setInMultiWindowMode(false);
        RuntimeEnvironment.setQualifiers("land");
        surface.surfaceChanged(surface.getHolder(), 0, 400, 200);
        activity.setOrientationBis(640, 480, false, "");
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // Only a 320x200 surface in a portrait configuration is expected to free it, after which
        // setOrientationBis leaves the orientation unspecified.
        RuntimeEnvironment.setQualifiers("port");
        surface.surfaceChanged(surface.getHolder(), 0, 320, 200);
        activity.setOrientationBis(640, 480, false, "");
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void surfaceDestroyedTellsNativeSideBeforeSdlTeardown() {
        SDLSurface surface = surface(start());
        surface.surfaceDestroyed(surface.getHolder());
        // indexOf returns -1 when a message is missing, so this first check makes the ordering
        // check below meaningful; "surfaceDestroyed" comes from the base SDLSurface.
        assertTrue(logs().indexOf("nativeSurfaceDestroying") >= 0);
        assertTrue(logs().indexOf("nativeSurfaceDestroying") < logs().indexOf("surfaceDestroyed"));
    }

    @Test
    public void pickFileCopiesChosenDocumentIntoDir() throws Exception {
        GameActivity activity = start();
        FilesProvider docs = Robolectric.setupContentProvider(FilesProvider.class, "docs");
        File dir = new File(tmp.getRoot(), "games");

        GameActivity.pickFile(dir.getPath(), "application/octet-stream");
        // Before any picker result arrives, an empty string is expected, meaning the pick is still
        // pending.
        assertEquals("", GameActivity.pickedFile());
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("application/octet-stream", picker.getType());

        // The name "a/b.ipa" is expected to be stored as "a_b.ipa" inside dir, which did not exist
        // beforehand.
        assertEquals(new File(dir, "a_b.ipa").getAbsolutePath(), pick(activity, dir, docs.add("a/b.ipa", "ipa")));
        Files.writeString(new File(dir, "game.ipa").toPath(), "old");
        // A document with no display name is expected to become game.ipa and replace its "old"
        // bytes, while the earlier copy stays unchanged.
        assertEquals(new File(dir, "game.ipa").getAbsolutePath(), pick(activity, dir, docs.add(null, "new")));
        assertEquals("ipa", Files.readString(new File(dir, "a_b.ipa").toPath()));
        assertEquals("new", Files.readString(new File(dir, "game.ipa").toPath()));
    }

    @Test
    public void pickFileFailsOnCancelAndFailedCopyLeavingNoPart() throws Exception {
        GameActivity activity = start();
        FilesProvider docs = Robolectric.setupContentProvider(FilesProvider.class, "docs");
        // "-" is the expected result for both a cancelled picker and a document with no stream;
        // the empty listing afterwards shows no partial file remains.
        assertEquals("-", pick(activity, tmp.getRoot(), null));
        assertEquals("-", pick(activity, tmp.getRoot(), docs.add("c.ipa", null)));
        assertArrayEquals(new String[0], tmp.getRoot().list());
    }

    @Test
    public void displayRotationIsTheDisplays() {
        start();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(Surface.ROTATION_90, GameActivity.displayRotation());
    }

    @Test
    public void restartRelaunchesGameInNewTaskAfterKillingOldProcess() {
        GameActivity activity = start();
        // A fixed pid lets the test confirm later that RestartActivity killed exactly this
        // process.
        ShadowProcess.setPid(4321);
        assertExits(GameActivity::restart);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        // Compared by equality, so no other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());

        ActivityController<RestartActivity> controller = Robolectric.buildActivity(RestartActivity.class, restart);
        // RestartActivity's creation is expected to kill the old pid, start GameActivity in a
        // cleared task, finish, and then exit with status 0.
        assertExits(controller::create);
        assertTrue(ShadowProcess.wasKilled(4321));
        Intent relaunch = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.getFlags());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void saveToDownloadsWritesBytesUnderZaldaLia() throws Exception {
        start();
        FilesProvider media = Robolectric.setupContentProvider(FilesProvider.class, "media");
        File save = tmp.newFile("save.dat");
        Files.writeString(save.toPath(), "progress");

        // The second save of the same name is renamed by the provider, and the returned path is
        // expected to use the name the provider stored.
        assertEquals("Download/ZaldaLia/save.dat", GameActivity.saveToDownloads(save.getPath(), "save.dat", "x/save"));
        assertEquals("Download/ZaldaLia/save (1).dat", GameActivity.saveToDownloads(save.getPath(), "save.dat", "x/save"));
        assertEquals("Download/ZaldaLia", media.rows.get(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("x/save", media.rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Appending id 0 to Uri.EMPTY parses back to id 0, so this reads row 0's backing file.
        assertEquals("progress", Files.readString(media.file(ContentUris.withAppendedId(Uri.EMPTY, 0)).toPath()));

        // A missing source is expected to return null, and the row inserted for it, index 2 after
        // the two saves, is expected to be deleted.
        assertNull(GameActivity.saveToDownloads(new File(tmp.getRoot(), "none").getPath(), "x.dat", "x/save"));
        assertNull(media.rows.get(2));
    }

    @Test
    public void withNoActivityTheStaticsDoNothing() {
        // With the only activity destroyed, each static call is expected to fall back to its
        // default: "-", rotation 0, no exit from restart (no SecurityManager is set here, so an
        // exit would end the test run) and null from the save.
        Robolectric.buildActivity(GameActivity.class).setup().destroy();
        GameActivity.pickFile(tmp.getRoot().getPath(), "*/*");
        assertEquals("-", GameActivity.pickedFile());
        assertEquals(0, GameActivity.displayRotation());
        GameActivity.restart();
        assertNull(GameActivity.saveToDownloads("/none", "x.dat", "x/save"));
    }
}
