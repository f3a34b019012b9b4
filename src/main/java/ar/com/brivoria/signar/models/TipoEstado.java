/*
 * Lists the processing states a file goes through. Each state carries a Spanish display label,
 * which getNombre returns instead of the constant's name.
 */
package ar.com.brivoria.signar.models;

public enum TipoEstado {
    DESCARGANDO("Descargando"),
    EN_ESPERA("En espera"),
    FIRMANDO("Firmando"),
    FIRMADO("Firmado"),
    INVALIDO("Invalido"),
    CARGADO("Cargado"),
    SUBIENDO("Subiendo"),
    SUBIDO("Subido");

    private String nombre;


    TipoEstado(String nombre) {
        this.nombre = nombre;
    }

    public String getNombre() {
        return nombre;
    }

}
