/*
 * Checks FirmaService without Android, using the example PKCS#12 certificate. It loads the
 * certificate with its password, signs a PDF twice, reads the output back with iText, and confirms
 * that a wrong password is refused.
 */
package ar.com.brivoria.signar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ar.com.brivoria.signar.service.FirmaService;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class FirmaServiceTest {

    private static final String CERT = "stubs/server/example/certificados/7.p12";

    @Test
    public void signsTwiceWithOneSignaturePage() throws Exception {
        FirmaService service = new FirmaService();
        // The certificate must be loaded before firmarArchivo can sign.
        service.cargaCertificado("clave1234", CERT);
        File once = service.firmarArchivo("Primera", new File("stubs/server/example/documentos/1.pdf"));
        // The second signature is applied to the already signed output, not to the original.
        File twice = service.firmarArchivo("Segunda", once);

        PdfReader first = new PdfReader(once.getPath());
        assertEquals(2, first.getNumberOfPages());
        assertEquals("1", first.getInfo().get("hoja-de-firmas_cantidad-de-firmas"));
        PdfReader second = new PdfReader(twice.getPath());
        // The page count stays at 2 while the info counter goes from "1" to "2", so the signature
        // page is reused rather than added again.
        assertEquals(2, second.getNumberOfPages());
        assertEquals("2", second.getInfo().get("hoja-de-firmas_cantidad-de-firmas"));
        AcroFields fields = second.getAcroFields();
        assertEquals(2, fields.getSignatureNames().size());
        for (String name : fields.getSignatureNames()) {
            // Both signatures must still verify, so the second signing keeps the first one intact.
            assertTrue(name, fields.verifySignature(name).verify());
        }
    }

    @Test(expected = IOException.class)
    public void refusesWrongPassword() throws Exception {
        // The wrong password "otra" must make loading fail with an IOException.
        new FirmaService().cargaCertificado("otra", CERT);
    }
}
