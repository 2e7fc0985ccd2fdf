package es.caltafen.android.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import es.caltafen.android.R;
import es.caltafen.android.model.Receta;
import es.caltafen.android.repository.ImageUrl;

import java.util.List;

/**
 * Clase base. Puede usarse directamente o servir de
 * base para otros Adapter (ListAdapter, GridAdapter) de recetas modificando su {@link #getLayoutRes()}
 * y su {@link #getTipoFoto()}
 */
public class RecetaAdapterStandard extends BaseAdapter {
	
	LayoutInflater mInflater;
	List<Receta> mRecetas;
	Picasso mPicasso;
	private ImageUrl mImageUrl;

	/**
	 * Constructor inicial. Crea todo lo necesario.
	 */
	public RecetaAdapterStandard(Context context, ImageUrl imageUrl, List<Receta> recetas) {
		mImageUrl = imageUrl;
		mRecetas = recetas;
		mInflater = LayoutInflater.from(context);
		mPicasso = Picasso.with(context);
	}
	
	@Override
	public int getCount() {
		return mRecetas.size();
	}

	@Override
	public Receta getItem(int index) {
		return mRecetas.get(index);
	}

	@Override
	public long getItemId(int pos) {
		// Ids are positions, so they change whenever setRecetas replaces the list.
		return pos;
	}

	/**
	 * Vistas de cada elemento
	 */
	private static class ViewHolder {
		public TextView titulo;
		public TextView subtitulo;
		public ImageView foto;
	}
	
	/**
	 * Carga el layout de cada elemento y prepara el holder
	 */
	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		ViewHolder holder;
		
		// Recycled views already carry a ViewHolder in their tag, so only new views are inflated.
		if (view == null) {
			//Inflar el layout
			view = mInflater.inflate(getLayoutRes(), parent, false);
			
			holder = new ViewHolder();
			//Recuerda las vistas del layout
			holder.titulo = (TextView) view.findViewById(R.id.receta_titulo);
			// A layout may omit the subtitle view, in which case this is null and is checked
			// before use.
			holder.subtitulo = (TextView) view.findViewById(R.id.receta_subtitulo);
			holder.foto = (ImageView) view.findViewById(R.id.receta_imagen);
			
			//Guardar el holder en tag
			view.setTag(holder);
		}
		
		final Receta r = getItem(pos);

		holder = (ViewHolder) view.getTag();
		holder.titulo.setText(r.getNombre());

        //El subtítulo (opcional)
        if (holder.subtitulo != null) {
            holder.subtitulo.setText("Por " + r.getAutor() + ", en " + r.getTiempo());
        }
		
		String fotoUrl = mImageUrl.getFotoUrl(r.getMiniatura(), getTipoFoto());
        // The placeholder is set first so that a recycled row does not show the previous recipe's
        // photo while Picasso loads the new one into the same view.
        holder.foto.setImageResource(R.drawable.recetas_caltafen);
		mPicasso.load(fotoUrl).into(holder.foto);
		
		return view;
	}

    /**
     * Resource ID con el layout a usar para cada elemento
     */
    public int getLayoutRes() {
        return R.layout.view_card;
    }
	
	/**
	 * Tipo de foto a obtener
	 */
	public ImageUrl.TipoFoto getTipoFoto() {
		return ImageUrl.TipoFoto.TIPO_MINIATURA;
	}
	
	/**
	 * The list reference is stored as given, so the adapter reads the caller's list directly.
	 */
	public void setRecetas(List<Receta> recetas) {
		 mRecetas = recetas;
		 notifyDataSetChanged();
	}

}
