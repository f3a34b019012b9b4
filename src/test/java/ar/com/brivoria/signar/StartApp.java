package ar.com.brivoria.signar;

import ar.com.brivoria.signar.activities.FirmaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would: FirmaActivity created by its VIEW intent with the signing link
 * given as -Dlink (default: the example on the local server replacement), then prints the screen.
 * Not a test: run it with mvn test -Dtest=StartApp (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String link = System.getProperty("link", AppHarness.link("http://localhost:8443/template.json",
                "{\"documentos\":[{\"id\":1,\"order\":0},{\"id\":2,\"order\":1}],\"numeroTramite\":22541,"
                        + "\"nombreUsuario\":\"Olivia\",\"idUsuario\":7,\"urlBase\":\"https://localhost:8443\",\"token\":\"token-de-ejemplo\"}"));
        FirmaActivity activity = AppHarness.start(link);
        String[] screen = {""};
        int[] quiet = {0};
        // The downloads have settled once the screen stays the same for 3 s.
        AppHarness.settle(() -> {
            String now = screen(activity);
            quiet[0] = now.equals(screen[0]) ? quiet[0] + 1 : 0;
            screen[0] = now;
            return quiet[0] >= 60;
        });
        System.out.println("\n" + screen[0]);
    }

    private static String screen(FirmaActivity activity) {
        return "Title: " + AppHarness.text(activity, R.id.txtTitleApp)
                + "\nCertificate: " + AppHarness.text(activity, R.id.txtCertificadoCargado)
                + "\nProgress: " + AppHarness.text(activity, R.id.progressText)
                + "\nToast: " + ShadowToast.getTextOfLatestToast()
                + "\nDocuments:\n" + AppHarness.rows(activity);
    }
}
