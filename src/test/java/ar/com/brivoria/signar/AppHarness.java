package ar.com.brivoria.signar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ar.com.brivoria.signar.activities.FirmaActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Starts FirmaActivity as Android does, with the host setup a device has anyway (HOST.md). */
public class AppHarness {

    /** A signing link: signar:// and Base64 of "<template URL>;<link data JSON>". */
    public static String link(String templateUrl, String linkData) {
        return "signar://" + Base64.getEncoder().encodeToString((templateUrl + ";" + linkData).getBytes(StandardCharsets.UTF_8));
    }

    /** Creates FirmaActivity by its VIEW intent (the launcher's, with no data, when link is null). */
    public static FirmaActivity start(String link) {
        // Retrofit picks its Android platform (callbacks on the main looper, as on a device) only on Dalvik.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            new retrofit2.Retrofit.Builder();
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(FirmaActivity.class, intent).setup().get();
    }

    /** Runs the main looper until done holds; false after about 30 s. */
    public static boolean settle(BooleanSupplier done) {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    public static String text(FirmaActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Each listed document as "name: state". */
    public static String rows(FirmaActivity activity) {
        RecyclerView list = activity.findViewById(R.id.documentsListView);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(((TextView) list.getChildAt(i).findViewById(R.id.txtNombreDocumento)).getText()).append(": ")
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.txtEstadoDocumento)).getText()).append("\n");
        }
        return rows.toString();
    }

    /** Starts the server replacement (stubs/server) on a copy of its example folder, printing to log. */
    public static Process startServer(File folder, int port, File log) throws Exception {
        copy(new File("stubs/server/example"), folder);
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/SignarServer.java",
                folder.getPath(), String.valueOf(port)).redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; i < 400 && !new String(Files.readAllBytes(log.toPath())).contains("serves"); i++) {
            Thread.sleep(50);
        }
        return server;
    }

    private static void copy(File from, File to) throws Exception {
        to.mkdirs();
        for (File file : from.listFiles()) {
            if (file.isDirectory()) {
                copy(file, new File(to, file.getName()));
            } else {
                Files.copy(file.toPath(), new File(to, file.getName()).toPath());
            }
        }
    }
}
