/*
 * Robolectric tests that drive FirmaActivity through signing links pointing at one stub server
 * process, which is started once for the class. Each test writes or picks a template in the served
 * folder and builds a link from it and LINK_DATA with the port filled in. It starts the activity
 * and then waits with AppHarness.settle for the asynchronous downloads and uploads to show on
 * screen. The server's request log is read back to check what the app sent, and cached files are
 * compared byte for byte with the example files. All tests share the server, its folder and its
 * log, so anything written there stays for later tests.
 */
package ar.com.brivoria.signar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ar.com.brivoria.signar.activities.FirmaActivity;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirmaActivityTest {

    /**
     * Documents are listed out of order (id 2 before id 1), and %s becomes urlBase. numeroTramite
     * and nombreUsuario produce the title "Trámite 22541 de Olivia", and the token is expected
     * back as the Authorization header.
     */
    private static final String LINK_DATA = "{\"documentos\":[{\"id\":2,\"order\":1},{\"id\":1,\"order\":0}],"
            + "\"numeroTramite\":22541,\"nombreUsuario\":\"Olivia\",\"idUsuario\":7,\"urlBase\":\"%s\",\"token\":\"tok-123\"}";
    /**
     * The pristine example folder, which is read for templates and for expected bytes; the server
     * serves a copy in folder.
     */
    private static final File EXAMPLE = new File("stubs/server/example");
    /**
     * Set once in startServer and shared by every test.
     */
    private static File folder;
    private static File serverLog;
    private static Process server;
    private static int port;

    /**
     * Runs once before all tests, so every test talks to the same server on the same port.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        File dir = Files.createTempDirectory("signar").toFile();
        folder = new File(dir, "served");
        serverLog = new File(dir, "server.log");
        // Binding port 0 lets the system pick a free port; the socket is closed before the server
        // binds that port.
        port = freePort();
        server = AppHarness.startServer(folder, port, serverLog);
    }

    @AfterClass
    public static void stopServer() {
        // Kills the server process so it does not outlive the test run.
        server.destroy();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Serves the example template, with each pair's first text replaced by its second, under its own name. */
    private static String template(String name, String... replacements) throws Exception {
        // For example, template("ask.json", "\"ask,path\"", "\"ask\"") replaces the quoted
        // "ask,path" with "ask". It writes the result to served/ask.json and returns "ask.json"
        // for the link path. The replacements come in pairs, so an odd count throws at
        // replacements[i + 1].
        String text = new String(Files.readAllBytes(new File(EXAMPLE, "template.json").toPath()), "UTF-8");
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(new File(folder, name).toPath(), text.getBytes("UTF-8"));
        return name;
    }

    private static FirmaActivity start(String template) {
        // The template is fetched over http, while urlBase points at https on the same port.
        return AppHarness.start(AppHarness.link("http://localhost:" + port + "/" + template,
                String.format(LINK_DATA, "https://localhost:" + port)));
    }

    private static FirmaActivity startDownloaded(String template) {
        FirmaActivity activity = start(template);
        // Fails the test if the progress text does not report finished downloads within settle's
        // limit of about 30 s.
        assertTrue(AppHarness.settle(() -> AppHarness.text(activity, R.id.progressText).startsWith("Archivos descargados")));
        return activity;
    }

    private static void type(TextView view, String text) {
        // Key events from the virtual keyboard map go through the view's key handling as hardware
        // keys would, unlike the commitText path used in passwordEnablesSignButton.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            view.dispatchKeyEvent(event);
        }
    }

    private static void erase(TextView view) {
        // Each DEL down/up pair removes one character until the field is empty.
        while (view.length() > 0) {
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        }
    }

    private static File cached(String name) {
        // The app keeps the certificate as "cert" and each document as "<name>.pdf" in its cache
        // directory.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    private static List<String> spinnerItems(FirmaActivity activity) {
        Spinner spinner = activity.findViewById(R.id.spUbicacionCertificado);
        List<String> items = new ArrayList<>();
        // Reads the entries from the adapter, so every option is listed and not only the selected
        // one.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add((String) spinner.getAdapter().getItem(i));
        }
        return items;
    }

    /**
     * Appends to whatever the field already holds, so a second attempt must erase the field first.
     */
    private static void signWith(FirmaActivity activity, String password) {
        type(activity.findViewById(R.id.inputClaveAcceso), password);
        activity.findViewById(R.id.btnSign).performClick();
    }

    @Test
    public void opensSigningLink() {
        FirmaActivity activity = start("template.json");
        assertTrue(AppHarness.settle(() -> AppHarness.text(activity, R.id.txtTitleApp).equals("Trámite 22541 de Olivia")));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Olivia", prefs.getString("username", null));
        assertEquals("tok-123", prefs.getString("token", null));
        // The raw template keeps its placeholders, while the filled one carries the number as
        // "22541" with no ".0".
        assertTrue(prefs.getString("templateEmpty", "").contains("${numeroTramite}"));
        assertTrue(prefs.getString("template", "").contains("\"X-Tramite\":\"22541\""));
    }

    @Test
    public void downloadsCertificateFromServer() throws Exception {
        FirmaActivity activity = start("template.json");
        // The default template's certificate location "ask,path" leads to an automatic download
        // from the server.
        assertTrue(AppHarness.settle(() -> AppHarness.text(activity, R.id.txtCertificadoCargado).equals("Certificado descargado del servidor")));
        assertEquals("Descargar del servidor", ((Spinner) activity.findViewById(R.id.spUbicacionCertificado)).getSelectedItem());
        // The cached certificate equals certificados/7.p12, matching idUsuario 7 in LINK_DATA.
        assertArrayEquals(bytes(new File(EXAMPLE, "certificados/7.p12")), bytes(cached("cert")));
    }

    @Test
    public void choosesCertificateOnDevice() throws Exception {
        // With "ask" alone, the spinner has a blank entry plus "Elegir en dispositivo", and the
        // choose button stays hidden until that entry is selected.
        FirmaActivity activity = startDownloaded(template("ask.json", "\"ask,path\"", "\"ask\""));
        assertEquals(List.of("", "Elegir en dispositivo"), spinnerItems(activity));
        Button choose = activity.findViewById(R.id.btnSeleccionarCertificado);
        assertEquals(View.GONE, choose.getVisibility());
        ((Spinner) activity.findViewById(R.id.spUbicacionCertificado)).setSelection(1, false);
        // Runs the looper once so that the spinner's selection listener fires before the
        // visibility check.
        AppHarness.settle(() -> true);
        assertEquals(View.VISIBLE, choose.getVisibility());

        choose.performClick();
        // The app starts a chooser whose EXTRA_INTENT holds the actual GET_CONTENT request.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File p12 = new File(EXAMPLE, "certificados/7.p12");
        // The chosen file's Uri is delivered as the result, and the app copies its bytes into the
        // cached "cert".
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(p12.getAbsoluteFile())));
        assertEquals("Certificado seleccionado", AppHarness.text(activity, R.id.txtCertificadoCargado));
        assertArrayEquals(bytes(p12), bytes(cached("cert")));
    }

    @Test
    public void downloadsLinkDocuments() throws Exception {
        FirmaActivity activity = startDownloaded("template.json");
        // 2/2 counts both documents in LINK_DATA.
        assertEquals("Archivos descargados: 2/2", AppHarness.text(activity, R.id.progressText));
        String rows = AppHarness.rows(activity);
        // Either row order is accepted at this point.
        assertTrue(rows, rows.equals("1: En espera\n2: En espera\n") || rows.equals("2: En espera\n1: En espera\n"));
        assertArrayEquals(bytes(new File(EXAMPLE, "documentos/2.pdf")), bytes(cached("2.pdf")));
    }

    @Test
    public void passwordEnablesSignButton() {
        FirmaActivity activity = start("template.json");
        Button sign = activity.findViewById(R.id.btnSign);
        TextView password = activity.findViewById(R.id.inputClaveAcceso);
        assertFalse(sign.isEnabled());
        // as a soft keyboard types: text committed through the input connection, no key events
        password.onCreateInputConnection(new EditorInfo()).commitText("clave1234", 1);
        assertTrue(sign.isEnabled());
        // Alpha is 1 while the button is enabled and 0.5 while it is disabled.
        assertEquals(1f, sign.getAlpha(), 0);
        erase(password);
        assertFalse(sign.isEnabled());
        assertEquals(0.5f, sign.getAlpha(), 0);
    }

    // Every request also carries Authorization and the template's sharedHeaders
    @Test
    public void signsUploadsAndCloses() throws Exception {
        FirmaActivity activity = startDownloaded("template.json");
        // Signing needs the downloaded certificate, so the test waits for it first.
        assertTrue(AppHarness.settle(() -> cached("cert").exists()));
        ((TextView) activity.findViewById(R.id.inputRazonFirma)).setText("Conforme");
        // The wrong password "otra" leaves both rows "En espera" and the progress text ending in "
        // no firmado". The bar is no longer indeterminate, and no POST reaches the server.
        signWith(activity, "otra");
        assertTrue(AppHarness.settle(() -> AppHarness.rows(activity).equals("1: En espera\n2: En espera\n")));
        assertTrue(AppHarness.text(activity, R.id.progressText).endsWith(" no firmado"));
        assertFalse(((ProgressBar) activity.findViewById(R.id.progressBar)).isIndeterminate());
        assertFalse(new String(bytes(serverLog)).contains("POST"));

        // signWith appends, so the wrong password is removed before retrying.
        erase(activity.findViewById(R.id.inputClaveAcceso));
        signWith(activity, "clave1234");
        // The dialog appears only once every document is uploaded.
        assertTrue(AppHarness.settle(() -> ShadowDialog.getLatestDialog() != null));
        assertEquals("1: Subido\n2: Subido\n", AppHarness.rows(activity));
        assertEquals("Documentos firmados", shadowOf(ShadowDialog.getLatestDialog()).getTitle());

        // Each upload holds the original page plus a signature page, with a valid signature whose
        // reason is the typed "Conforme".
        for (int id = 1; id <= 2; id++) {
            PdfReader signed = new PdfReader(new File(folder, "uploads/firmados_" + id + ".pdf").getPath());
            assertEquals(2, signed.getNumberOfPages());
            assertTrue(PdfTextExtractor.getTextFromPage(signed, 1).contains("Documento de ejemplo " + id));
            assertTrue(PdfTextExtractor.getTextFromPage(signed, 2).contains("Firmas del Documento"));
            AcroFields fields = signed.getAcroFields();
            String name = fields.getSignatureNames().get(0);
            assertTrue(fields.verifySignature(name).verify());
            assertEquals("Conforme", fields.getSignatureDictionary(name).getAsString(PdfName.REASON).toString());
        }
        String log = new String(bytes(serverLog));
        // The lookahead splits the log before each line that starts with an upper-case method and
        // " /", such as "GET /template.json", so each chunk is one request.
        for (String request : log.split("\n(?=[A-Z]+ /)")) {
            // Only requests from the app's OkHttp client are checked; the template's own .json
            // fetch is exempt from the X-tramite header.
            if (request.contains("okhttp")) {
                assertTrue(request, request.contains("Authorization: tok-123"));
                assertTrue(request, request.contains("X-tramite: 22541") || request.split("\n")[0].endsWith(".json"));
            }
        }
        // The upload goes to the template's firmados path and carries the user name as a form
        // field.
        assertTrue(log.contains("POST /firmados/1.pdf"));
        assertTrue(log.contains("field usuario=Olivia"));

        // A signed document's row opens its signed file
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((RecyclerView) activity.findViewById(R.id.documentsListView)).getChildAt(0).performClick();
        // After signing, the first row opens a file whose path contains "hojaDeFirma_".
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().getPath().contains("hojaDeFirma_"));

        // "Cerrar ahora" deletes the cached certificate and closes the app
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This manager allows every permission but turns System.exit into a SecurityException, so
        // the closing button can run without ending the JVM.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            AppHarness.settle(() -> true);
        } catch (SecurityException exit) {
            // If exit is reached, it must be with status 0; the previous manager is restored in
            // every case.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // The cached certificate is deleted before the app exits.
        assertFalse(cached("cert").exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowClickOpensDocument() {
        FirmaActivity activity = startDownloaded("template.json");
        RecyclerView list = activity.findViewById(R.id.documentsListView);
        list.getChildAt(0).performClick();
        // Without storage permission, the first tap only requests permission with code 1001; the
        // queue is then cleared so the next check sees only the second tap's intent.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).clearNextStartedActivities();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list.getChildAt(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The PDF is shared through the app's FileProvider authority, pointing at the cached copy
        // named after the row.
        assertEquals("ar.com.brivoria.signar.provider", view.getData().getAuthority());
        String name = ((TextView) list.getChildAt(0).findViewById(R.id.txtNombreDocumento)).getText().toString();
        assertTrue(view.getData().getPath().endsWith("/cache/" + name + ".pdf"));
    }

    @Test
    public void addsDocumentAndChoosesFolder() throws Exception {
        FirmaActivity activity = startDownloaded("template.json");
        activity.findViewById(R.id.btnAddDocuments).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The content Uri has no real provider; its bytes come from the stream registered with the
        // shadow content resolver.
        Uri chosen = Uri.parse("content://com.android.providers.downloads.documents/document/anexo.pdf");
        byte[] pdf = bytes(new File(EXAMPLE, "documentos/1.pdf"));
        shadowOf(activity.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(pdf));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(chosen));
        // An added document has no state, so the adapter shows an empty state after the colon.
        assertTrue(AppHarness.rows(activity).endsWith("anexo.pdf: \n"));
        assertArrayEquals(pdf, bytes(cached("anexo.pdf")));

        activity.findViewById(R.id.btnFolderSelector).performClick();
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The shown folder is the decoded tree id, so "primary%3AFirmados" appears as
        // "primary:Firmados".
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AFirmados")));
        assertEquals("primary:Firmados", AppHarness.text(activity, R.id.inputCarpetaDestino));
    }

    // A link that is not <url>;<json> does nothing; a failing template download (the built-in
    // link's host is not reachable here) ends in the toast "Error: …"; a template without data lists
    // nothing, and, stored, keeps no later request from going out
    @Test
    public void linkErrorPaths() throws Exception {
        // Nothing follows the ";", so no user data is stored and no toast appears.
        FirmaActivity activity = AppHarness.start(AppHarness.link("http://localhost:" + port + "/template.json", ""));
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("username", null));
        assertNull(ShadowToast.getTextOfLatestToast());

        // A null link gives the launcher's intent with no data.
        AppHarness.start(null);
        assertTrue(AppHarness.settle(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));

        // A template of "{}" is stored as is, and the full link started afterwards must still be
        // served and shown.
        Files.write(new File(folder, "nodata.json").toPath(), "{}".getBytes("UTF-8"));
        start("nodata.json");
        // Reads the app-wide default preferences, which the first activity shares with the others.
        assertTrue(AppHarness.settle(() -> "{}".equals(PreferenceManager.getDefaultSharedPreferences(activity).getString("template", ""))));
        FirmaActivity next = startDownloaded("template.json");
        assertEquals("Trámite 22541 de Olivia", AppHarness.text(next, R.id.txtTitleApp));
    }

    // certificateLocation as a JSON list; hwtoken alone asks for a token; an unknown one is logged and skipped
    @Test
    public void certificateLocations() throws Exception {
        // A JSON list of locations gives the same result as the comma-separated string.
        FirmaActivity list = start(template("list.json", "\"ask,path\"", "[\"path\", \"ask\"]"));
        assertTrue(AppHarness.settle(() -> AppHarness.text(list, R.id.txtCertificadoCargado).equals("Certificado descargado del servidor")));
        assertTrue(spinnerItems(list).contains("Elegir en dispositivo"));

        // With "hwtoken" alone, the app shows a toast instead of offering a certificate.
        start(template("token.json", "\"ask,path\"", "\"hwtoken\""));
        assertTrue(AppHarness.settle(() -> "Sólo se puede firmar con token".equals(ShadowToast.getTextOfLatestToast())));

        // An unknown location leaves only the blank spinner entry and writes a log line under the
        // tag "Certificado".
        FirmaActivity unknown = startDownloaded(template("unknown.json", "\"ask,path\"", "\"usb\""));
        assertEquals(List.of(""), spinnerItems(unknown));
        assertFalse(ShadowLog.getLogsForTag("Certificado").isEmpty());
    }

    // Without Content-Disposition a document is named file_<id>.pdf; a failing upload shows its
    // error, and the dialog waits for every document to be uploaded
    @Test
    public void unnamedDocumentsAndFailingUpload() throws Exception {
        byte[] pdf = bytes(new File(EXAMPLE, "documentos/1.pdf"));
        // Port 0 gives a free port. GET returns the PDF with no Content-Disposition, while POST
        // returns 200 only for paths ending in /1 and 500 otherwise, so document 1 uploads and
        // document 2 fails.
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", exchange -> {
            boolean get = exchange.getRequestMethod().equals("GET");
            // The request body is read fully before the response is sent.
            exchange.getRequestBody().readAllBytes();
            // A length of -1 tells HttpServer there is no response body.
            exchange.sendResponseHeaders(get || exchange.getRequestURI().getPath().endsWith("/1") ? 200 : 500, get ? pdf.length : -1);
            exchange.getResponseBody().write(get ? pdf : new byte[0]);
            exchange.close();
        });
        other.start();
        try {
            String url = "http://localhost:" + other.getAddress().getPort();
            // Redirects the download and upload URLs to this server and keeps the {$FILE_ID}
            // placeholder in both.
            FirmaActivity activity = startDownloaded(template("other.json", "${urlBase}/documentos/{$FILE_ID}.pdf", url + "/doc/{$FILE_ID}",
                    "${urlBase}/firmados/{$FILE_ID}.pdf", url + "/up/{$FILE_ID}"));
            // With no file name from the server, the document is listed as file_<id>.
            assertTrue(AppHarness.rows(activity).contains("file_1: En espera\n"));
            assertTrue(cached("file_2.pdf").exists());
            assertTrue(AppHarness.settle(() -> cached("cert").exists()));

            // Collects every progress text, since the failure message may be replaced before the
            // wait checks it.
            List<String> progress = new ArrayList<>();
            ((TextView) activity.findViewById(R.id.progressText)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    progress.add(s.toString());
                }

                public void afterTextChanged(Editable s) {
                }
            });
            signWith(activity, "clave1234");
            assertTrue(AppHarness.settle(() -> progress.contains("Fallo subida documento 2/2") && AppHarness.rows(activity).contains("file_1: Subido")));
            // Document 2 stays "Firmado" because only its upload failed, and no dialog is shown
            // since not every document was uploaded.
            assertTrue(AppHarness.rows(activity).contains("file_2: Firmado"));
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            // Stops the extra server even when an assertion fails.
            other.stop(0);
        }
    }
}
