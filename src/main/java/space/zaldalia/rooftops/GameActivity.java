package space.zaldalia.rooftops;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.lorvolin.port135308.Entry;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/**
 * Activity principale du port Rooftops, basée sur le runtime SDL2 :
 * orientation, sélecteur de fichiers SAF, export vers Téléchargements,
 * redémarrage et rotation d'écran pour le code natif.
 */
public class GameActivity extends SDLActivity {
    private static final int PICK_GAME = 4801;

    /** Dossier de destination du prochain choix de jeu. */
    private static volatile String sPickDir;
    /**
     * "" while a pick is pending, "-" on failure, otherwise the absolute path. It is written from
     * the UI thread and the copy thread, hence volatile.
     */
    private static volatile String sPicked;

    /** Passe à vrai dès qu'une surface paysage réduite apparaît sur un écran
     *  portrait ; l'orientation est alors libérée. */
    private static volatile boolean sTurned;

    @Override
    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    /** Ignore la demande de SDL : paysage capteur, ou libre si l'orientation a été libérée. */
    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        setRequestedOrientation(sTurned ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /** Surface qui vérifie le letterbox à chaque changement et prévient le
     *  code natif avant la destruction. */
    @Override
    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context) {
            @Override
            public void surfaceChanged(android.view.SurfaceHolder holder, int format, int w, int h) {
                checkLetterbox(w, h);
                super.surfaceChanged(holder, format, w, h);
            }

            @Override
            public void surfaceDestroyed(android.view.SurfaceHolder holder) {
                // The native side is told before SDL tears the surface down, so it can stop using
                // it while it is still valid.
                nativeSurfaceDestroying();
                super.surfaceDestroyed(holder);
            }
        };
    }

    /** Écran réel portrait et surface paysage plus petite que l'écran :
     *  on libère l'orientation. */
    private void checkLetterbox(int w, int h) {
        // Once set, the flag stays for the whole process. Multi-window is skipped because a
        // surface smaller than the screen is expected there.
        if (sTurned || isInMultiWindowMode()) return;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        boolean naturallyPortrait = dm.heightPixels > dm.widthPixels;
        // Example: real screen 1080x2400 with a 1080x608 surface gives w > h and h < 2400, so it
        // counts as letterboxed.
        boolean letterboxed = w > h && (w < dm.widthPixels || h < dm.heightPixels);
        if (naturallyPortrait && letterboxed) {
            sTurned = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    // ---- file picker ----------------------------------------------------

    /** Démarre le file picker SAF ; pickedFile() vaut "" tant qu'en cours,
     *  "-" si échec, chemin final sinon. */
    public static void pickFile(String dir, String mime) {
        // Reset to pending first, and set the directory before the intent starts, so copy() uses
        // this call's directory.
        sPicked = "";
        sPickDir = dir;
        SDLActivity a = GameActivity.mSingleton;
        if (a == null) {
            sPicked = "-";
            return;
        }
        // If no app can handle the intent, or the start throws for another reason, the result
        // becomes "-" instead of staying pending.
        a.runOnUiThread(() -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(mime);
            try {
                a.startActivityForResult(i, PICK_GAME);
            } catch (Exception e) {
                sPicked = "-";
            }
        });
    }

    /** Rotation courante de l'écran, 0 sans activité ou écran. */
    public static int displayRotation() {
        SDLActivity a = GameActivity.mSingleton;
        if (a == null) return 0;
        Display d;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) d = a.getDisplay();
        else d = a.getWindowManager().getDefaultDisplay();
        return (d == null) ? 0 : d.getRotation();
    }

    // ---- redémarrage ----------------------------------------------------

    /** Lance RestartActivity avec le PID courant puis quitte le process. */
    public static void restart() {
        SDLActivity a = GameActivity.mSingleton;
        if (a == null) return;
        Intent relancer = new Intent(a, RestartActivity.class);
        // The PID lets RestartActivity kill this process if it is still alive.
        relancer.putExtra(RestartActivity.PID, android.os.Process.myPid());
        relancer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        a.startActivity(relancer);
        // The process exits right after the start request; the new task is launched by
        // RestartActivity.
        Runtime.getRuntime().exit(0);
    }

    // ---- export vers Téléchargements ------------------------------------

    /** Copie un fichier dans Téléchargements via MediaStore (API 29+) ;
     *  renvoie le chemin relatif, ou null si échec. */
    public static String saveToDownloads(String path, String name, String mime) {
        SDLActivity a = GameActivity.mSingleton;
        // RELATIVE_PATH and MediaStore.Downloads need API 29, so older versions return null.
        if (a == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;

        String rel = Environment.DIRECTORY_DOWNLOADS + "/ZaldaLia";
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);

        ContentResolver cr = a.getContentResolver();
        Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
        if (uri == null) return null;
        try (InputStream in = new FileInputStream(path);
             OutputStream out = cr.openOutputStream(uri)) {
            if (out == null) throw new IOException("no stream");
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (IOException | SecurityException e) {
            // The inserted entry is removed so no empty or partial file is left in Downloads.
            cr.delete(uri, null, null);
            return null;
        }
        // Le nom peut avoir été changé par MediaStore en cas de doublon.
        try (android.database.Cursor c =
                 cr.query(uri, new String[] { MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
        } catch (Exception ignored) {}
        // Example: "Download/ZaldaLia/save.dat".
        return rel + "/" + name;
    }

    // ---- file picker ----------------------------------------------------

    /** Résultat du file picker. "-" si échec. */
    public static String pickedFile() { return sPicked == null ? "-" : sPicked; }

    private static native void nativeSurfaceDestroying();

    @Override
    protected String[] getArguments() {
        return new String[] { "--no-update" };
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Entry.show(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_GAME) return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            final Uri uri = data.getData();
            // Copie dans un thread dédié, hors du thread UI.
            new Thread(() -> sPicked = copy(uri), "medecomp-copy-game").start();
        } else {
            sPicked = "-";   // annulé ou échec
        }
    }

    /** Copie le fichier choisi vers sPickDir :
     *  écriture dans un .part puis rename. */
    private String copy(Uri uri) {
        // Used when the provider gives no display name.
        String name = "game.ipa";
        try (android.database.Cursor c = getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
        } catch (Exception ignored) {}
        // Example: "a/b.ipa" becomes "a_b.ipa", so the file always lands directly in dir.
        name = name.replace('/', '_').replace('\\', '_');   // pas de séparateur de chemin
        File dir = new File(sPickDir);
        if (dir.isDirectory() || dir.mkdirs()) {
            // Writing to ".part" means a partial copy never carries the final name.
            File part = new File(dir, name + ".part");
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(part)) {
                if (in == null) throw new IOException("no stream");
                byte[] buf = new byte[1 << 20];   // tampon de 1 Mo
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } catch (IOException | SecurityException e) {
                part.delete();
                return "-";
            }
            File done = new File(dir, name);
            // An existing file with the final name is removed first so renameTo can take its
            // place.
            done.delete();
            if (part.renameTo(done)) return done.getAbsolutePath();
        }
        return "-";
    }

}
