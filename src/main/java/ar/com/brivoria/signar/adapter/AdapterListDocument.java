/*
 * Binds a list of FileData to rows that show each document's name and state. A tap on a row passes
 * the signed file to FirmaActivity.abrirPDF when one exists, and the original file otherwise.
 * setItems only swaps the list reference, so the caller must ask the RecyclerView to refresh
 * afterwards.
 */
package ar.com.brivoria.signar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ar.com.brivoria.signar.R;
import ar.com.brivoria.signar.activities.FirmaActivity;
import ar.com.brivoria.signar.models.FileData;

import java.util.List;

public class AdapterListDocument extends RecyclerView.Adapter<AdapterListDocument.DocumentViewHolder> {

    private final Context context;
    private List<FileData> items;
    /**
     * The activity that receives row taps; the adapter never opens a file itself.
     */
    private final FirmaActivity firmaActivity;

    public AdapterListDocument(Context context, List<FileData> items, FirmaActivity firmaActivity) {
        this.context = context;
        this.items = items;
        this.firmaActivity = firmaActivity;
    }

    public void setItems(List<FileData> items) {
        this.items = items;
    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        return new DocumentViewHolder(LayoutInflater.from(context).inflate(R.layout.item_document, parent, false));
    }

    @Override
    public void onBindViewHolder(DocumentViewHolder holder, int position) {
        FileData fileData = items.get(position);
        holder.nombre.setText(fileData.getName());
        // A null state is shown as an empty string so that a recycled row never keeps the previous
        // document's state text.
        holder.estado.setText(fileData.getEstado() != null ? fileData.getEstado().getNombre() : "");
        // Abre el documento firmado si ya lo hay, si no el original
        holder.itemView.setOnClickListener(view -> firmaActivity.abrirPDF(
                fileData.getFileSigned() != null ? fileData.getFileSigned() : fileData.getFile()));
    }

    @Override
    public int getItemCount() {
        // The list must be non-null; a null list would throw here.
        return items.size();
    }

    public static class DocumentViewHolder extends RecyclerView.ViewHolder {
        /**
         * Both views are looked up once per holder, so binding a row does no findViewById.
         */
        final TextView nombre;
        final TextView estado;

        DocumentViewHolder(View itemView) {
            super(itemView);
            nombre = itemView.findViewById(R.id.txtNombreDocumento);
            estado = itemView.findViewById(R.id.txtEstadoDocumento);
        }
    }
}
