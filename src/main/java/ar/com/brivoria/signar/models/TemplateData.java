/*
 * Holds one template's settings as a Lombok bean with a builder. ApiController reads sharedHeaders
 * from this data and copies each entry onto every outgoing request.
 */
package ar.com.brivoria.signar.models;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@AllArgsConstructor
@Getter
@Setter
public class TemplateData {
    private String signatureType;
    private PDFSignatureConfig pdfSignatureConfig;
    private CertConfig certConfig;
    private FileConfig fileOrigins;
    private FileConfig fileDestination;
    private InterfazConfig interfaz;
    /**
     * Maps header name to value. The request interceptor skips a null map, and a header here
     * replaces any earlier header with the same name.
     */
    private Map<String, String> sharedHeaders;
    private TemplateConfig template;
    private List<AdditionalField> additionalFields;
}
