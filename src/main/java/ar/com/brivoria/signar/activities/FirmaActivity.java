/*
 * Signs a batch of documents with a certificate and uploads the signed PDFs. The activity takes a
 * Base64 link from the launching intent and decodes it into a template URL and a JSON map of link
 * data. It downloads the template, fills it with that data, then fetches the certificate and the
 * listed documents into the cache directory and shows them in a list. On Sign, one background
 * Runnable per document loads the certificate, signs the file, and hands the upload back to the UI
 * thread. The list filesDownloaded and the map linkData are shared by all of these callbacks and
 * threads, and linkData must be set before any download starts.
 */
package ar.com.brivoria.signar.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.brivoria.signar.R;
import ar.com.brivoria.signar.adapter.AdapterListDocument;
import ar.com.brivoria.signar.models.CertConfig;
import ar.com.brivoria.signar.models.CertLocation;
import ar.com.brivoria.signar.models.FileData;
import ar.com.brivoria.signar.models.Template;
import ar.com.brivoria.signar.models.TemplateData;
import ar.com.brivoria.signar.models.TipoEstado;
import ar.com.brivoria.signar.retrofit.ApiController;
import ar.com.brivoria.signar.retrofit.IRemoteRequest;
import ar.com.brivoria.signar.service.FirmaService;
import ar.com.brivoria.signar.util.Tools;
import ar.com.brivoria.signar.widget.LineItemDecoration;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The screen walks through a fixed set of document states. Downloaded documents start as
 * EN_ESPERA, become FIRMANDO when signing starts, FIRMADO after signing, SUBIENDO during upload
 * and SUBIDO when the server accepts the file. Once every document is SUBIDO, the app shows a
 * dialog and exits.
 */
public class FirmaActivity extends AppCompatActivity {

    /**
     * Holds the application context, set in onCreate and returned by getAppContext; it stays null
     * until the first onCreate runs.
     */
    private static Context context;
    /**
     * These request codes tell apart the three pickers whose results arrive in onActivityResult.
     */
    private final int ACTION_FOLDER_SELECTOR = 9999;
    private final int ACTION_FILE_SELECTOR = 9998;
    private final int ACTION_CERT_SELECTOR = 9000;
    /**
     * The editor is created once in onCreate and reused; the username, the token and both template
     * strings are written through it and then committed.
     */
    SharedPreferences mPrefs;
    SharedPreferences.Editor prefsEditor;
    private TextView txtTitleApp;
    private ImageView btnFolderSelector, btnAddDocuments;
    private Button btnSign, btnSeleccionarCertificado;
    private EditText inputCarpetaDestino;
    private AutoCompleteTextView inputRazonFirma, inputClaveAcceso;
    private LinearLayout lyt_progress;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView txtCertificadoCargado;
    private Spinner spUbicacionCertificado;

    private RecyclerView documentsListView;
    private AdapterListDocument documentsAdapter;

    /**
     * These two codes are passed with the separate storage permission requests made in abrirPDF.
     */
    private int REQUEST_CODE_PDF = 1000;

    private int REQUEST_CODE_PDF_READ = 1001;

    /**
     * The certificate always lives under this one name in the cache directory, so each new save
     * overwrites the previous one and signing reads from the same path.
     */
    private final String FILE_CERT_NAME = "cert";

    /**
     * Backs the document list adapter. descargarArchivos replaces it with a new list, so every
     * change is pushed to the adapter again through setItems.
     */
    private List<FileData> filesDownloaded = new ArrayList<>();

    /**
     * Each call on this service receives a complete URL, built from the template or from the link
     * data.
     */
    private IRemoteRequest remoteRequest = ApiController.createService(IRemoteRequest.class);

    /**
     * One instance is shared by every Firmador thread; each thread loads the certificate into it
     * before signing its own file.
     */
    private FirmaService firmaService = new FirmaService();

    /**
     * Backs the certificate location spinner. It starts with one empty entry, and
     * descargarCertificado appends entries depending on the template's locations.
     */
    private ArrayList<String> ubicaciones = new ArrayList<>();

    Gson gson = new Gson();

    private boolean hayTemplate = false;

    /**
     * Set by saveCertInTempFolder and reset to null when writing fails; signing builds the cache
     * path through returnCertFromTempFolder rather than reading this field.
     */
    private File certificateFile = null;

    /**
     * Raw map parsed by Gson from the link JSON, so numeric values such as ids and orders arrive
     * as Double and are cast before use.
     */
    private Map linkData;

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firma);
        context = getApplicationContext();
        // The default preferences are shared app-wide, so values stored here can be read from
        // other screens through the same preferences.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = mPrefs.edit();
        initToolbar();
        //Inicializacion de views
        this.txtTitleApp = findViewById(R.id.txtTitleApp);
        this.lyt_progress = findViewById(R.id.lyt_progress);
        this.btnFolderSelector = findViewById(R.id.btnFolderSelector);
        this.btnAddDocuments = findViewById(R.id.btnAddDocuments);
        this.btnSign = findViewById(R.id.btnSign);
        this.inputCarpetaDestino = findViewById(R.id.inputCarpetaDestino);
        this.progressBar = findViewById(R.id.progressBar);
        this.progressText = findViewById(R.id.progressText);
        this.inputRazonFirma = findViewById(R.id.inputRazonFirma);
        this.inputClaveAcceso = findViewById(R.id.inputClaveAcceso);
        this.btnSeleccionarCertificado = findViewById(R.id.btnSeleccionarCertificado);
        this.txtCertificadoCargado = findViewById(R.id.txtCertificadoCargado);
        this.spUbicacionCertificado = findViewById(R.id.spUbicacionCertificado);

        this.lyt_progress.setVisibility(View.GONE);
        documentsListView = findViewById(R.id.documentsListView);
        documentsListView.setLayoutManager(new LinearLayoutManager(this));
        documentsListView.addItemDecoration(new LineItemDecoration(this, LinearLayout.VERTICAL));
        documentsListView.setHasFixedSize(true);

        // The adapter gets the current list and this activity; later list replacements reach it
        // through setItems.
        documentsAdapter = new AdapterListDocument(this, filesDownloaded, this);
        documentsListView.setAdapter(documentsAdapter);

        txtCertificadoCargado.setText("Certificado no cargado");
        // The blank first entry means the spinner starts with no location chosen and the
        // certificate picker button hidden.
        ubicaciones.add("");
        ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ubicaciones);
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spUbicacionCertificado.setAdapter(spAdapter);
        // The picker button appears only for an entry whose text contains "dispositivo", which is
        // the "Elegir en dispositivo" entry added for the ask location.
        spUbicacionCertificado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner adapter wraps this same list, so the position indexes ubicaciones
                // directly.
                String certificateLocation = ubicaciones.get(position);
                if (certificateLocation.contains("dispositivo")) {
                    btnSeleccionarCertificado.setVisibility(View.VISIBLE);
                } else {
                    btnSeleccionarCertificado.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Storage permission is asked at startup through Tools, before any file is copied into or
        // read from storage.
        if (!Tools.checkPermission(this, getApplicationContext())) {
            Tools.requestPermission(this, getApplicationContext());
        }

        Intent intent = getIntent();
        // The data string is the full URI of the intent, including its scheme prefix.
        String data64 = intent.getDataString();

        // Enlace de prueba cuando la app se abre sin datos
        if (data64 == null || data64.isEmpty()) {
            data64 = "aHR0cHM6Ly93ZWJ0ZXN0cGxhbnRpbGxhLnNpZ25hci5jb20uYXIvdGVzdF9maXJtYVNpbXBsZV92Mi5qc29uO3siZG9jdW1lbnRvcyI6W3siaWQiOjU4LCJvcmRlciI6MH0seyJpZCI6NjQsIm9yZGVyIjoxfSx7ImlkIjo3MCwib3JkZXIiOjJ9LHsiaWQiOjYxLCJvcmRlciI6M30seyJpZCI6NjcsIm9yZGVyIjo0fSx7ImlkIjo3Mywib3JkZXIiOjV9XSwibnVtZXJvVHJhbWl0ZSI6MjI1NDEsIm5vbWJyZVVzdWFyaW8iOiJPbGl2aWEiLCJ1cmxCYXNlIjoiaHR0cHM6Ly93ZWJ0ZXN0cGxhbnRpbGxhLnNpZ25hci5jb20uYXIiLCJ0b2tlbiI6ImV5SjBlWEFpT2lKS1YxUWlMQ0poYkdjaU9pSlNVekkxTmlKOS5leUp6ZFdJaU9qRXdOaXdpYjNKbklqb3hOaXdpWVhKbFlYTWlPbHN4TVN3eE1sMHNJbkp2YkdWeklqcGJJbVZ0Y0d4bFlXUnZJaXdpWlcxd2JHVmhaRzl5SWwwc0ltbHpjeUk2SW14NWNtbHpJaXdpYVdGMElqb3hOVGd5TmpnM05EWTBMQ0p1WW1ZaU9qRTFPREkyT0RjME5qUXNJbVY0Y0NJNk1UVTRNamMzTXpnMk5IMC5IY2hycGtZaFVCc3p4VWtHVl85bXNmb01FazRqZ1dVWU5aVlRlX0xrcVNBWVNfam9scXBySWRRQ1k1WDRrUlJVQjdEem9rTE1OREdLaWVzSjJMdDB1NDlWdjVZdmwzd1J5WmhUQlJYQlE3NE5mdEVyVktZelZFd2k0Y0JFZ0NJSkFTY2ZZa1VpTGVXYnhMYkNpeTlLbHVDa3loQm12N0FWLUE5a3hOWnIzQWxTc3ZtbFU1X1BEVG5nZXlOZDZMQ2NFU2U5T3p6VVIwQ1F0QVNMeG0tQ2hBTTcyRFJZeGluWmhnd2EzSWF6dkpsdXZRRlV0S1hIYXRfVFNGNkNTenVrLWt1dzFTM014SXR2dHg5dS1xZ1VNVGJkQVJKZUpiOXFxSHdrU29ydVpRbXYxZnpVY2I3Rk1nWVdIeDluTVJ6NmNBUUtRX3ZFN3pmOVo1dDRrRmJqRFEifQ==";
        }

        if (data64 != null) {
            hayTemplate = true;
            String uriScheme = intent.getScheme();
            String link = data64.replace(uriScheme + "://", "");
            descargarTemplateFromData64(link);
            // In template mode the documents and the upload destination come from the template, so
            // manual adding, destination folder, reason and folder selection are hidden.
            this.btnAddDocuments.setVisibility(View.GONE);
            this.inputCarpetaDestino.setVisibility(View.GONE);
            this.inputRazonFirma.setVisibility(View.GONE);
            this.btnFolderSelector.setVisibility(View.GONE);
        } else {
            hayTemplate = false;
            this.btnAddDocuments.setVisibility(View.VISIBLE);
        }

        // Listeners are attached after visibility is set; this call also hides the certificate
        // button until the spinner selects a device location.
        setActionsAndButtons();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setActionsAndButtons() {

        this.btnAddDocuments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any MIME type is accepted; the chosen file is copied into the cache under
                // ACTION_FILE_SELECTOR in onActivityResult.
                Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                chooseFileIntent.setType("*/*");
                chooseFileIntent = Intent.createChooser(chooseFileIntent, "Seleccione un archivo");
                startActivityForResult(chooseFileIntent, ACTION_FILE_SELECTOR);
            }
        });

        this.btnSeleccionarCertificado.setVisibility(View.GONE);
        this.btnSeleccionarCertificado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                Intent chooseFile = Intent.createChooser(intent, "Seleccione el certificado");
                startActivityForResult(chooseFile, ACTION_CERT_SELECTOR);
                progressBar.setIndeterminate(false);
            }
        });

        // Sign starts dimmed and disabled; the password watcher below is the only thing that
        // enables it.
        this.btnSign.setAlpha(0.5f);
        this.btnSign.setEnabled(false);
        this.btnSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firmar();
            }
        });

        this.inputClaveAcceso.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Enabling depends only on a non-empty password; whether a certificate has been
                // loaded is not checked here.
                String clave = inputClaveAcceso.getText().toString();
                if (clave != null && !clave.isEmpty()) {
                    btnSign.setAlpha(1f);
                    btnSign.setEnabled(true);
                } else {
                    btnSign.setAlpha(0.5f);
                    btnSign.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The folder field is read-only for the user and is filled from the folder picker result.
        this.inputCarpetaDestino.setEnabled(false);

        this.btnFolderSelector.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                // ACTION_OPEN_DOCUMENT_TREE exists only from API 21, so on older devices the click
                // does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent selectedFolderIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    selectedFolderIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    selectedFolderIntent = Intent.createChooser(selectedFolderIntent, "Selecciona una carpeta");
                    startActivityForResult(selectedFolderIntent, ACTION_FOLDER_SELECTOR);
                }
            }
        });
    }

    /**
     * Starts one thread per document, and all of them run concurrently. Each thread reports back
     * through runOnUiThread, so progress messages can arrive in any order.
     */
    private void firmar() {

        progressText.setText("Firmando...");
        progressBar.setIndeterminate(true);

        // Downloads complete in arbitrary order, so the list is sorted by the link's order before
        // numbering. If either document has a null order, the comparator returns 0 and treats the
        // pair as equal.
        Collections.sort(filesDownloaded, (data1, data2) -> {
            if (data1.getOrder() != null && data2.getOrder() != null) {
                return data1.getOrder().compareTo(data2.getOrder());
            } else {
                return 0;
            }
        });

        // The counter is 1-based so messages read "Documento 1" for the first element; the element
        // itself is taken at i - 1.
        for (int i = 1; i <= filesDownloaded.size(); i++) {
            FileData fileData = filesDownloaded.get(i - 1);

            // The state is marked FIRMANDO and shown before the thread starts, so the list
            // reflects signing immediately.
            fileData.setEstado(TipoEstado.FIRMANDO);
            documentsAdapter.setItems(filesDownloaded);
            documentsAdapter.notifyDataSetChanged();
            Firmador firmador = new Firmador(i, fileData);

            Thread firmaThread = new Thread(firmador);
            firmaThread.start();
        }
    }

    public void abrirPDF(File file) {
        // Both read and write permissions are needed. If either is missing, the method asks for
        // each one separately and returns without opening the file, so the caller has to invoke it
        // again once permissions are granted.
        int writePermissionCheck = ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermissionCheck = ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (!(writePermissionCheck == PackageManager.PERMISSION_GRANTED
                && readPermissionCheck == PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_PDF);
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_CODE_PDF_READ);
        } else {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri pdfUri = FileProvider.getUriForFile(this.context, "ar.com.brivoria.signar.provider", file);
                viewIntent.setDataAndType(pdfUri, "application/pdf");
            } else {
                Uri uri = Uri.fromFile(file);
                viewIntent.setDataAndType(uri, "application/pdf");
            }
            startActivity(viewIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not inspected; a cancelled picker is detected only by missing data.
        switch (requestCode) {
            case ACTION_CERT_SELECTOR:
                if (data != null) {
                    Uri uriCert = data.getData();
                    // The certificate stream is copied into the fixed cache file, and
                    // try-with-resources closes the input afterwards.
                    try (InputStream input = getContentResolver().openInputStream(uriCert)) {
                        saveCertInTempFolder(input);
                        txtCertificadoCargado.setText("Certificado seleccionado");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case ACTION_FOLDER_SELECTOR:
                if (data != null && data.getData() != null) {
                    // Only the last path segment of the tree URI is shown; the URI itself is not
                    // kept.
                    inputCarpetaDestino.setText(data.getData().getLastPathSegment());
                }
                break;
            case ACTION_FILE_SELECTOR:
                if (data == null || data.getData() == null) {
                    break;
                }
                Uri uri = data.getData();
                String name = uri.getLastPathSegment();
                // new File(name).getName() keeps only the text after the last separator, so a
                // segment like "primary:Download/x.pdf" is saved as "x.pdf" directly inside the
                // cache directory.
                File file = new File(getCacheDir(), new File(name).getName());
                try (InputStream input = getContentResolver().openInputStream(uri);
                     OutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[4 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a copy error the loop exits with break, so the document is not added to
                    // the list.
                    break;
                }
                // Manually added files get only a name and a file: they have no id, order or
                // state.
                filesDownloaded.add(FileData.builder().name(name).file(file).build());
                documentsAdapter.setItems(filesDownloaded);
                documentsAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Signs one document off the UI thread; index is its 1-based position after sorting and is
     * used only in messages.
     */
    public class Firmador implements Runnable {
        int index;
        FileData fileData;

        public Firmador(Integer i, FileData fd) {
            this.index = i;
            this.fileData = fd;
        }

        @Override
        public void run() {
            // The password and the reason are read when the thread runs, not when Sign is pressed.
            String password = inputClaveAcceso.getText().toString();
            // Always points to the fixed cache file, whether or not a certificate was actually
            // saved there.
            String certificado = returnCertFromTempFolder().getAbsolutePath();
            try {
                firmaService.cargaCertificado(password, certificado);
                // An optional "estado" from the document's extra fields is appended to the reason,
                // so "Aprobado" with estado "FINAL" becomes "Aprobado - Estado: FINAL".
                String estado = fileData.getAdditionalFields() != null ? fileData.getAdditionalFields().get("estado") : null;
                String razonExterna = inputRazonFirma.getText().toString();
                if (estado != null && !estado.isEmpty()) {
                    razonExterna += " - Estado: " + estado;
                }
                // The signed output is stored on the FileData, and the null check below decides
                // the message.
                File fileFirmado = firmaService.firmarArchivo(razonExterna, fileData.getFile());
                fileData.setFileSigned(fileFirmado);
                // Las vistas y la subida, en el hilo de la UI
                runOnUiThread(() -> {
                if (fileData.getFileSigned() != null) {
                    progressText.setText("Documento " + index + " firmado correctamente");
                    fileData.setEstado(TipoEstado.FIRMADO);
                    documentsAdapter.setItems(filesDownloaded);
                    documentsAdapter.notifyDataSetChanged();
                } else {
                    progressText.setText("Documento " + index + " no firmado");
                }
                try {
                    // The upload is attempted whether or not signing produced a file; exceptions
                    // thrown synchronously while building the request become a failure message.
                    uploadSignFile(fileData, index);
                } catch (Exception e) {
                    progressText.setText("Fallo subida documento " + index);
                }
                // The upload is only enqueued above, so this runs before its response; a
                // successful response later overwrites the state with SUBIDO.
                fileData.setEstado(TipoEstado.FIRMADO);
                documentsAdapter.setItems(filesDownloaded);
                documentsAdapter.notifyDataSetChanged();
                progressBar.setIndeterminate(false);
                });
            } catch (Exception e) {
                System.out.println(e.getMessage());
                runOnUiThread(() -> {
                    progressText.setText("Documento " + index + " no firmado");
                    fileData.setEstado(TipoEstado.EN_ESPERA);
                    documentsAdapter.notifyDataSetChanged();
                    progressBar.setIndeterminate(false);
                });
            }
        }
    }

    /**
     * Runs on the UI thread from Firmador and sets SUBIENDO before building the request. It posts
     * the signed file as a multipart form whose URL, file field and extra fields all come from the
     * stored template.
     */
    private void uploadSignFile(FileData archivoParaSubir, int index) {
        archivoParaSubir.setEstado(TipoEstado.SUBIENDO);
        documentsAdapter.setItems(filesDownloaded);
        documentsAdapter.notifyDataSetChanged();
        // The count is captured now and only used in progress messages, as in "Documento 2/5
        // subido".
        int cantidadDocumentos = filesDownloaded.size();
        Template template = Tools.getTemplate();
        // Without a template or template data nothing is sent, and the caller then sets the state
        // back to FIRMADO.
        if (template == null || template.getData() == null) return;
        TemplateData templateData = template.getData();

        if (templateData.getFileDestination() != null) {
            String urlParametrizada = templateData.getFileDestination().getRemote().getURI();

            // The "{$FILE_ID}" placeholder becomes the document id, so ".../doc/{$FILE_ID}" with
            // id 42 gives ".../doc/42". A null id becomes the text "null".
            String uri = urlParametrizada.replace("{$FILE_ID}", "" + archivoParaSubir.getId());

            // The signed PDF goes under the template's file field name, using the document's
            // display name as the filename.
            RequestBody requestFile = RequestBody.create(MediaType.parse("application/pdf"), archivoParaSubir.getFileSigned());
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(templateData.getFileDestination().getRemote().getFileField(), archivoParaSubir.getName(), requestFile);

            // The template's extra form fields are added as plain text parts, and the map is cast
            // to String values.
            for (Map.Entry<String, String> entry : ((Map<String, String>) templateData.getFileDestination().getRemote().getFormFields()).entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }

            MultipartBody formBody = builder.build();

            // Retrofit on Android delivers callbacks on the main thread, so the callbacks below
            // update views directly.
            Call<ResponseBody> call = remoteRequest.uploadFileFromUrl(uri, formBody);
            call.enqueue(new Callback<ResponseBody>() {
                @SneakyThrows
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        progressText.setText("Documento " + index + "/" + cantidadDocumentos + " subido");
                        archivoParaSubir.setEstado(TipoEstado.SUBIDO);
                        documentsAdapter.setItems(filesDownloaded);
                        documentsAdapter.notifyDataSetChanged();
                        // Each successful upload checks whether the whole batch is now uploaded.
                        validarCierreApp();
                    } else {
                        progressText.setText("Fallo subida documento " + index + "/" + cantidadDocumentos);
                        // @SneakyThrows lets the IOException from reading the error body escape
                        // without a checked catch.
                        Log.e("Upload", response.errorBody() != null ? response.errorBody().string() : response.message());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    progressText.setText("Fallo subida documento " + index);
                    Log.e("Upload", t.getMessage());
                }
            });
        }
    }

    /**
     * Closes the app only when the batch is complete. An empty list also counts as complete.
     */
    private void validarCierreApp() {
        boolean filesUploaded = true;
        for (FileData fd : filesDownloaded) {
            // A single document not yet SUBIDO stops the check and leaves the app open.
            if (!fd.getEstado().equals(TipoEstado.SUBIDO)) {
                filesUploaded = false;
                break;
            }
        }

        // The Handler is created on the main thread, so the delayed close runs there. The close
        // happens 5000 ms later even if the dialog is still open, and the button and the timer
        // both go through cerrarApp.
        final Handler handler = new Handler();
        if (filesUploaded) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FirmaActivity.this);
            builder.setTitle("Documentos firmados");
            builder.setMessage("Todos los documentos se han firmado. La aplicaci\u00f3n se cerrar\u00e1 en breve.");

            builder.setPositiveButton("Cerrar ahora", (dialog, id) -> {
                cerrarApp();
                // User clicked OK button
            });
            AlertDialog dialog = builder.create();
            dialog.show();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cerrarApp();
                }
            }, 5000);
        }
    }

    /**
     * Deletes the cached certificate before finishing, then System.exit ends the whole process.
     */
    private void cerrarApp() {
        removeCertFromTempFolder();
        this.finish();
        System.exit(0);
    }

    /**
     * Both steps only enqueue network calls, so the certificate and the documents download in
     * parallel with no ordering between them.
     */
    private void parseTemplateView(Template template) {
        //1) si piden un certificado lo descargo (sino puede ser o que use del token o que lo suba desde el dispositivo)
        descargarCertificado(template);
        //2) descargar los archivos
        descargarArchivos(template);
    }

    /**
     * Turns the template's certificate locations into spinner entries or a download. It also
     * starts the indeterminate bar, which each location then stops or leaves running.
     */
    private void descargarCertificado(Template template) {
        progressText.setText("Descargando certificado");
        progressBar.setIndeterminate(true);
        if (template.getData() != null && template.getData().getCertConfig() != null) {
            CertConfig certConfig = template.getData().getCertConfig();
            // The location can arrive as a comma-separated string or as a JSON array, which Gson
            // gives as a List. For example "ask, path" splits into "ask" and " path", and each
            // name is trimmed in the loop.
            Object locations = certConfig.getCertificateLocation();
            List<String> locationNames = null;
            if (certConfig.getCertificateLocation() != null) {
                if (locations instanceof String) {
                    locationNames = Arrays.asList(((String) locations).split(","));
                } else if (locations instanceof List) {
                    locationNames = (List<String>) locations;
                }
            }

            if (locationNames != null && !locationNames.isEmpty()) {
                try {
                    for (int i = 0; i < locationNames.size(); i++) {
                        // valueOf throws for an unknown name; the catch below logs it and skips
                        // the remaining names.
                        CertLocation certLocation = CertLocation.valueOf(locationNames.get(i).trim());
                        switch (certLocation) {
                            // A hardware token adds no spinner entry; the toast appears only when
                            // it is the only location.
                            case hwtoken:
                                if (locationNames.size() == 1) {
                                    Toast.makeText(getApplicationContext(), "S\u00f3lo se puede firmar con token", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case ask:
                                // The text contains "dispositivo", which makes the spinner
                                // listener show the certificate picker when this entry is chosen.
                                ubicaciones.add("Elegir en dispositivo");
                                break;
                            case path:
                                String path = certConfig.getCustomPath();
                                if (path != null && !path.isEmpty()) {
                                    // idUsuario comes from Gson as Double and fills the
                                    // "${idUsuario}" placeholder, so 7.0 becomes "7" in the path.
                                    int idUsuario = ((Double) linkData.get("idUsuario")).intValue();
                                    path = path.replace("${idUsuario}", "" + idUsuario);
                                    remoteRequest.getFileFromUrl(path).enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            if (response.isSuccessful()) {
                                                // The index is taken before adding, so setSelection
                                                // points at the new entry.
                                                int idx = ubicaciones.size();
                                                ubicaciones.add("Descargar del servidor");
                                                spUbicacionCertificado.setSelection(idx);

                                                InputStream input = response.body().byteStream();
                                                // The downloaded certificate replaces any earlier
                                                // one in the cache file, and the body is closed
                                                // after copying.
                                                saveCertInTempFolder(input);
                                                response.body().close();

                                                progressBar.setIndeterminate(false);
                                                txtCertificadoCargado.setText("Certificado descargado del servidor");
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            progressBar.setIndeterminate(false);
                                        }
                                    });
                                }

                            // Reached by path as well, since that case has no break, so the bar
                            // stops being indeterminate while the certificate download is still in
                            // flight.
                            default:
                                progressBar.setIndeterminate(false);
                        }
                    }
                } catch (Exception ex) {
                    Log.e("Certificado", "No se puede leer la ubicaci\u00f3n del certificado: " + certConfig.getCertificateLocation());
                }
            }
        }
    }

    /**
     * Copies the stream into the fixed cache file, overwriting what was there. On failure it
     * clears certificateFile and logs the error, and closing the input is left to the caller.
     */
    private void saveCertInTempFolder(InputStream input) {
        this.certificateFile = new File(getCacheDir(), FILE_CERT_NAME);
        try (OutputStream output = new FileOutputStream(certificateFile)) {
            byte[] buffer = new byte[4 * 1024];
            int read;

            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

            output.flush();
        } catch (Exception ex) {
            this.certificateFile = null;
            Log.e("Certificado", ex.getMessage());
        }
    }

    /**
     * Called only when the app closes, so the certificate stays on disk for the whole session.
     */
    private void removeCertFromTempFolder() {
        File toDelete = new File(getCacheDir(), FILE_CERT_NAME);
        if (toDelete.exists()) {
            boolean success = toDelete.delete();
            if (success) {
                Log.i("Certificado", "Certificado eliminado");
            } else {
                Log.i("Certificado", "Certificado no eliminado");
            }
        }
    }

    /**
     * Returns the path even when no certificate has been saved; the existence check is left to the
     * caller.
     */
    private File returnCertFromTempFolder() {
        return new File(getCacheDir(), FILE_CERT_NAME);
    }

    /**
     * Replaces the document list and enqueues one download per document in the link data. All
     * requests are sent at once, and each response is handled by readFilesResponse.
     */
    private void descargarArchivos(Template template) {
        if (template.getData() == null) return;
        filesDownloaded = new ArrayList<>();
        progressText.setText("Preparando descarga de documentos");
        progressBar.setIndeterminate(false);

        String templateTitle = template.getData().getInterfaz().getTitle();
        txtTitleApp.setText(templateTitle);
        // "documentos" is a list of Gson maps, each with a numeric "id" and "order".
        ArrayList<LinkedTreeMap> documentos = (ArrayList<LinkedTreeMap>) linkData.get("documentos");
        Integer filesCount = documentos != null ? documentos.size() : 0;
        // The bar's maximum is the document count. Progress moves as requests are enqueued, so it
        // reaches the maximum before any download finishes.
        progressBar.setMax(filesCount);

        String urlParametrizada = template.getData().getFileOrigins().getRemote().getURI();
        if (documentos != null && !documentos.isEmpty()) {
            int i = 1;
            for (LinkedTreeMap documento : documentos) {
                lyt_progress.setVisibility(View.VISIBLE);
                progressText.setText("Descargando archivo " + i + "/" + filesCount);
                progressBar.setProgress(i);
                Integer fileId = ((Double) documento.get("id")).intValue();
                Double orderD = (Double) documento.get("order");
                Log.i("Download", "Descargando " + fileId);
                // The same "{$FILE_ID}" placeholder as for uploads is replaced with each document
                // id.
                String uri = urlParametrizada.replace("{$FILE_ID}", "" + fileId);
                remoteRequest.getFileFromUrl(uri).enqueue(new Callback<ResponseBody>() {
                    @SneakyThrows
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            // The order is converted only when the link provides one; otherwise it
                            // stays null and sorts as equal in firmar.
                            Integer order = orderD != null ? orderD.intValue() : null;
                            // No filename is passed, so the name comes from the response headers
                            // or from the id-based default.
                            readFilesResponse(response, null, fileId, order, filesCount);
                        } else {
                            String errorMsg = "Error al descargar archivo";
                            progressText.setText(errorMsg);
                            // A failed download hides the progress layout, and that document is
                            // simply missing from the list.
                            lyt_progress.setVisibility(View.GONE);
                            Log.e("Download", response.errorBody() != null ? response.errorBody().string() : response.message());
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        t.printStackTrace();
                        lyt_progress.setVisibility(View.GONE);
                        documentsAdapter.notifyDataSetChanged();
                        String errorMsg = "Error al descargar archivo";
                        progressText.setText(errorMsg);
                        Log.e("Download", t.getMessage());
                    }
                });
                i++;
            }
        }
    }

    /**
     * Writes one downloaded body into the cache and appends it to the list as EN_ESPERA. Responses
     * arrive in any order, which is why firmar sorts by order before signing.
     */
    private void readFilesResponse(Response<ResponseBody> response, String filename, Integer fileId, Integer order, int filesCount) throws IOException {
        try (InputStream input = response.body().byteStream()) {
            String nombre = filename;

            //Armo filename
            Headers headers = response.headers();
            // Takes the name from Content-Disposition. For example, attachment;
            // filename="informe.pdf" splits on ";" into " filename=\"informe.pdf\"", the text
            // after "=" is kept and the quotes are removed, giving informe.pdf. If several parts
            // match, the last one wins.
            String contentDisposition = headers.get("Content-Disposition");

            if (contentDisposition != null && !contentDisposition.isEmpty()) {
                String[] contentDispositionParts = contentDisposition.split(";");
                for (int i = 0; i < contentDispositionParts.length; i++) {
                    if (contentDispositionParts[i].contains("filename=")) {
                        int indexOfEqual = contentDispositionParts[i].indexOf("=");
                        String valor = contentDispositionParts[i].substring(indexOfEqual + 1);
                        nombre = valor.replaceAll("\"", "");
                    }
                }
            }

            // Without a header name, the file is named after the id, so id 42 becomes
            // "file_42.pdf".
            if (nombre == null) {
                if (filename == null) {
                    nombre = "file_" + fileId + ".pdf";
                } else {
                    nombre = filename;
                }
            }

            // Solo el nombre, sin rutas que salgan de la cache
            File file = new File(getCacheDir(), new File(nombre).getName());
            try (OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[4 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.flush();

                // The display name drops only the last extension, so "informe.final.pdf" becomes
                // "informe.final", and a name without a dot is kept whole.
                int lastDot = file.getName().lastIndexOf(".");
                String name = lastDot >= 0 ? file.getName().substring(0, lastDot) : file.getName();
                filesDownloaded.add(FileData.builder().id(fileId).file(file).nameAndExtension(file.getName()).name(name).order(order).estado(TipoEstado.EN_ESPERA).build());
                documentsAdapter.setItems(filesDownloaded);
                documentsAdapter.notifyDataSetChanged();

                lyt_progress.setVisibility(View.GONE);

                // The summary appears only when this response brings the list up to the expected
                // count.
                if (filesCount == filesDownloaded.size()) {
                    progressText.setText("Archivos descargados: " + filesDownloaded.size() + "/" + filesCount);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Decodes the link payload, stores the template URL, username and token, and then requests the
     * template.
     */
    private void descargarTemplateFromData64(String data64) {
        try {
            // The decoded bytes are turned into a String using the platform default charset.
            byte[] valueDecoded = Base64.decode(data64, Base64.DEFAULT);
            String decodedData = new String(valueDecoded);
            String[] data = decodedData.split(";");
            if (data.length >= 2) {
                // Formato: <url del template>;<json con los datos del enlace>
                int splitIndex = decodedData.indexOf(";");
                String linkDataJson = decodedData.substring(splitIndex + 1);
                linkData = gson.fromJson(linkDataJson, Map.class);
                String urlData = data[0];
                // Any http URL is rewritten to https before it is requested.
                urlData = urlData.replace("http://", "https://");
                // The URL is kept in linkData because descargarJsonTemplate reads it from there.
                linkData.put("urlTemplate", urlData);

                prefsEditor.putString("username", (String) linkData.get("nombreUsuario"));
                prefsEditor.putString("token", (String) linkData.get("token"));
                prefsEditor.commit();
                descargarJsonTemplate();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error al descargar el template", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the template, fills it with the link values and saves both versions before starting
     * the downloads.
     */
    private void descargarJsonTemplate() {
        remoteRequest.getTemplateFromUrl((String) linkData.get("urlTemplate")).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.isSuccessful()) {
                    JsonElement emptyTemplate = response.body();
                    // The unfilled template is stored as "templateEmpty", and the filled one,
                    // built by Tools from linkData, as "template"; a single commit saves both.
                    prefsEditor.putString("templateEmpty", emptyTemplate.toString());
                    String jsonTemplate = Tools.getStringTemplateWithValues(emptyTemplate, linkData);
                    Template template = gson.fromJson(jsonTemplate, Template.class);

                    prefsEditor.putString("template", jsonTemplate);
                    prefsEditor.commit();

                    // Only a successful response starts the certificate and document downloads;
                    // other status codes do nothing.
                    parseTemplateView(template);
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                Toast.makeText(getApplicationContext(), "Error: " + t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Gives static access to the application context; it returns null if this activity has not
     * been created yet.
     */
    public static Context getAppContext() {
        return FirmaActivity.context;
    }

    /**
     * Only the system bar color is set here, through Tools.
     */
    private void initToolbar() {
        Tools.setSystemBarColor(this, R.color.colorPrimary);
    }
}
