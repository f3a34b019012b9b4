/*
 * Mutable record for one file: original and signed File objects, two name strings, a TipoEstado
 * state, extra string fields and an order.
 */
package ar.com.brivoria.signar.models;

import java.io.File;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class FileData {
    /**
     * Integer wrappers, so id and order stay null unless set.
     */
    private Integer id;
    private File file;
    private File fileSigned;
    private String name;
    private String nameAndExtension;
    private TipoEstado estado;
    private Map<String, String> additionalFields;
    private Integer order;
}
