/*
 * Signs PDFs with a key loaded from a PKCS#12 store and adds a signatures page at the end of the
 * document, where each signature gets its own visible box. cargaCertificado must run first to fill
 * the private key and certificate chain fields. firmarArchivo then stores the source, destination
 * and reason in fields and calls signPdf. signPdf opens an incremental-update stamper, has
 * drawSignatureHojaDeFirmas lay out the page and box, and makes a detached CMS signature. A
 * counter kept in the PDF's Info dictionary records how many signatures the page already holds, so
 * each later signing places its box below the earlier ones.
 */
package ar.com.brivoria.signar.service;

import android.os.Environment;

import ar.com.brivoria.signar.models.CertificateData;
import ar.com.brivoria.signar.models.FileData;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class FirmaService {

    static {
        // Puts the Spongy Castle provider first in the provider list. signPdf looks it up by the
        // name SC when it builds the signer.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * With one signature per row, column is always 0 and each box spans the full content width.
     */
    private int SIGNATURES_PER_ROW = 1;
    /**
     * Layout sizes in PDF points (1/72 inch), used to place the title and the signature boxes on
     * the A4 signatures page.
     */
    private float
            PADDING_X = 3,
            PADDING_Y = 3,
            MARGIN = 10,
            ROW_HEIGHT = 48,
            TITLE_HEIGHT = 20;


    private String
            origen, destino,
            razon, cert;
    private File archivoPDF;
    private File file,destinoF;
    private Rectangle rectangle;
    /**
     * Filled by cargaCertificado. Both stay null until a key entry is found, and signPdf passes
     * them straight to the signer.
     */
    private Certificate[] chainAux = null;
    private PrivateKey pk = null;

    public FirmaService() {
    }

    public FileData firmar(FileData fileData, CertificateData selectedCert) {
        fileData.setFileSigned(fileData.getFile());
        return fileData;
    }

    /**
     * Only builds paths under the public Downloads folder. Neither file is opened or checked for
     * existence here.
     */
    public void cargarParametros() throws IOException {
        File envDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        File fileCert = new File(envDir.getAbsolutePath() + "/cert.p12");
        this.cert = fileCert.getAbsolutePath();
        this.file = new File(envDir.getAbsolutePath() + "/file.pdf");
    }

    public void cargaCertificado(String certPassword, String certPathFile) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream fis = new FileInputStream(certPathFile)) {
            // A wrong password makes load throw before any field is touched, so the previous key
            // and chain stay in place.
            ks.load(fis, certPassword.toCharArray());
        }

        // Each alias that holds a key overwrites pk and chainAux, so with several key entries the
        // last one enumerated wins. getKey returns null for aliases that hold only certificates,
        // so those are skipped.
        Enumeration aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            System.out.println(alias + " es keyEntry: " + ks.isKeyEntry(alias));
            if (ks.getKey(alias, certPassword.toCharArray()) != null) {
                this.pk = (PrivateKey) ks.getKey(alias, certPassword.toCharArray());
                this.chainAux = ks.getCertificateChain(alias);
            }
        }
    }
    /**
     * Writes to a new temp file on each call; the input file is only read. Synchronized: signPdf
     * reads the source, destination and reason from fields, so one document is signed at a time.
     */
    public synchronized File firmarArchivo(String razon, File file) throws Exception {
        this.origen = file.getAbsolutePath();
        this.razon = razon;
            // Runs once, with i = 0. Setting origen to the file just written lets any further pass
            // sign the previous output.
            for (int i = 0; i < 1; i++) {
                // Creates a temp file named like hojaDeFirma_0<random>.pdf in the default temp
                // directory. Nothing here deletes it.
                this.destinoF = File.createTempFile("hojaDeFirma_" + i, ".pdf");
                this.destino = this.destinoF.getAbsolutePath();
                this.signPdf();
                this.origen = this.destino;
            }
            System.out.println("listo!");
            return this.destinoF;
    }

    public void signPdf() throws Exception {
        PdfReader.unethicalreading = true;
        PdfReader reader = new PdfReader(this.origen);
        FileOutputStream os = new FileOutputStream(this.destino);
        // Append mode (last argument true) writes the signature as an incremental update, so
        // earlier signatures in the source stay valid. A null temp file keeps the work in memory,
        // and '\0' keeps the PDF version.
        PdfStamper stp = PdfStamper.createSignature(reader, os, '\0',null, true);
        PdfSignatureAppearance sap = stp.getSignatureAppearance();

        // Must run before the dictionary below is built, because it sets the reason, contact and
        // sign date that the dictionary copies from sap.
        this.drawSignatureHojaDeFirmas(stp, sap, this.rectangle, reader, this.chainAux);

        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("adbe.pkcs7.detached"));
        dic.setReason(sap.getReason());
        dic.setContact(sap.getContact());
        dic.setDate(new PdfDate(sap.getSignDate()));
        sap.setCryptoDictionary(dic);

        // This resets the date after the dictionary has copied the earlier one, so the two can
        // differ by the time between the calls.
        Calendar signingDate = Calendar.getInstance(TimeZone.getDefault());
        sap.setSignDate(signingDate);

        // Needs pk and chainAux from cargaCertificado. An estimated size of 0 lets iText reserve
        // its default space, and no CRL, OCSP or timestamp client is used.
        MakeSignature.signDetached(sap, new BouncyCastleDigest(), new PrivateKeySignature(this.pk, "SHA-256", Security.getProvider("SC").getName()), chainAux, null, null, null, 0, MakeSignature.CryptoStandard.CMS);
    }


    /* Agregado de hoja de firmas */

    public void drawSignatureHojaDeFirmas(PdfStamper stp, PdfSignatureAppearance sap, Rectangle rect, PdfReader reader, Certificate[] chainAux) throws Exception{
        try{
            int numberPages = reader.getNumberOfPages();

            Font normalFont = FontFactory.getFont(FontFactory.HELVETICA);
            Map<String, String> mappedMoreInfo;

            
            // Reuses the document's own Info map so its existing keys survive. The tool entries
            // are added on top.
            if (reader.getInfo() != null) {
                mappedMoreInfo = reader.getInfo();
            } else {
                mappedMoreInfo = new HashMap<String, String>();
            }
            mappedMoreInfo.put("SigningToolName", "SignarStandalone");
            mappedMoreInfo.put("SigningToolVersion", "2.7.7");
            stp.setMoreInfo(mappedMoreInfo);


            Map<String, String> moreInfo = stp.getMoreInfo();

            int signatureQuantity = 0;
            // The counter is stored in the Info dictionary as a string. If it is absent, the
            // signatures page has not been added yet. A non-numeric value makes parseInt throw,
            // and the catch below wraps that error.
            boolean hasSignatures = moreInfo.get("hoja-de-firmas_cantidad-de-firmas") != null;
            if (hasSignatures) {
                signatureQuantity = Integer.parseInt(moreInfo.get("hoja-de-firmas_cantidad-de-firmas"));
            }


            float PAGE_HEIGHT_A = PageSize.A4.getHeight();
            float PAGE_WIDTH_A = PageSize.A4.getWidth();
            float contentWidth = PAGE_WIDTH_A - (2 * MARGIN);
            // On A4 (595 x 842 points), contentWidth = 595 - 20 = 575, and with one column
            // ROW_WIDTH = 575.
            float ROW_WIDTH = (contentWidth - (PADDING_X * (SIGNATURES_PER_ROW - 1))) / SIGNATURES_PER_ROW;
            // Equals 842 - 10 - 20 = 812, the y just under the 20-point title.
            float relativeY = PAGE_HEIGHT_A - MARGIN - TITLE_HEIGHT;
            int row = signatureQuantity / SIGNATURES_PER_ROW;
            int column = signatureQuantity % SIGNATURES_PER_ROW;
            // Traced for signatureQuantity = 2: row 2, column 0, x from 10 to 585, and y from 812
            // - 6 - 96 = 710 down to 812 - 6 - 144 = 662. Each row steps down 51 points.
            Rectangle rectangleSign = new Rectangle(MARGIN + (column * PADDING_X) + (column * ROW_WIDTH),
                    relativeY - (PADDING_Y * row) - (row * ROW_HEIGHT),
                    MARGIN + (column * PADDING_X) + (column * ROW_WIDTH) + ROW_WIDTH,
                    relativeY - (PADDING_Y * row) - (ROW_HEIGHT * (row + 1)));
            rectangleSign.setBorder(Rectangle.TOP | Rectangle.BOTTOM | Rectangle.LEFT | Rectangle.RIGHT);
            rectangleSign.setBorderWidth(2);
            rectangleSign.setBorderColor(BaseColor.BLUE);
            rectangleSign.setBackgroundColor(BaseColor.YELLOW);

            sap.setReason(this.razon);
            sap.setLocation("Santa Fe - Argentina");
            sap.setContact("Empresa Ejemplo - Servicios");
            Calendar signingDate = Calendar.getInstance(TimeZone.getDefault());
            sap.setSignDate(signingDate);

            // Only on the first signature, append a blank A4 page after the last page and draw the
            // title on it. numberPages then points at the new page, and later signings use the
            // document's last page as the signatures page.
            if (!hasSignatures) {
                numberPages += 1;
                stp.insertPage(numberPages, PageSize.A4);
                stp.getOverContent(1);
                sap.setLayer2Font(normalFont);


                PdfContentByte over = stp.getOverContent(numberPages);
                PdfPTable hojaDeFirma = new PdfPTable(1);
                hojaDeFirma.setWidthPercentage(100);
                hojaDeFirma.setTotalWidth(PageSize.A4.getWidth() - (MARGIN * 2));
                hojaDeFirma.setHeaderRows(1);
                hojaDeFirma.getDefaultCell().setBorder(PdfPCell.TOP | PdfPCell.BOTTOM | PdfPCell.LEFT | PdfPCell.RIGHT);
                hojaDeFirma.getDefaultCell().setBorderWidth(2);
                hojaDeFirma.getDefaultCell().setHorizontalAlignment(PdfPCell.ALIGN_JUSTIFIED);

                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.TOP);
                cell.setFixedHeight(TITLE_HEIGHT);
                cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                Paragraph pr = new Paragraph();
                pr.setFont(normalFont);
                pr.add("Firmas del Documento");
                pr.setAlignment(Element.ALIGN_CENTER);
                cell.addElement(pr);
                hojaDeFirma.addCell(cell);
                // Rows are written from y = 832 (page top minus margin), so the 20-point title
                // ends at 812, where the first box begins.
                hojaDeFirma.writeSelectedRows(0, -1, MARGIN, PAGE_HEIGHT_A - MARGIN, over);
            }
            // The counter grows even when no box is shown, so row numbers keep rising.
            signatureQuantity += 1;
            moreInfo.put("hoja-de-firmas_cantidad-de-firmas", String.valueOf(signatureQuantity));
            stp.setMoreInfo(moreInfo);
            // Only counter values 1 to 16 get a visible box. A 17th box (row 16) would start at y
            // = -4, below the page, so later signatures get no visible box.
            if (signatureQuantity <= 16) {
                sap.setVisibleSignature(rectangleSign, numberPages, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Ocurri\u00f3 un error firmando el archivo.");
        }
    }

}
