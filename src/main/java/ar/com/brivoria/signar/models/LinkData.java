/*
 * Carries a list of file paths with user, token, URL and allowed-cert strings, plus two integer
 * coordinate lists.
 */
package ar.com.brivoria.signar.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class LinkData {
    private List<String> pathArchivos;
    private Integer numeroTramite;
    private Integer idUsuario;
    private String nombreUsuario;
    private String token;
    private String urlTemplate;
    private String urlBase;
    private String allowedCerts;
    /**
     * Snake_case names give Lombok accessors such as getCoordenadas_conformidad.
     */
    private List<Integer> coordenadas_conformidad;
    private List<Integer> coordenadas_disconformidad;
}
