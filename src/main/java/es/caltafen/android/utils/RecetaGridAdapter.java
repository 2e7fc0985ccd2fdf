/*
 * Grid variant of the recipe adapter: the base adapter does all view binding, inflating the layout
 * chosen here and loading thumbnails into it.
 */
package es.caltafen.android.utils;

import android.content.Context;

import es.caltafen.android.R;
import es.caltafen.android.model.Receta;
import es.caltafen.android.repository.ImageUrl;

import java.util.List;

public class RecetaGridAdapter extends RecetaAdapterStandard {

	/**
	 * Constructor inicial. Delega todo a {@link RecetaAdapterStandard}
	 */
	public RecetaGridAdapter(Context context, ImageUrl imageUrl, List<Receta> recetas) {
		super(context, imageUrl, recetas);
	}

    @Override
    public int getLayoutRes() {
        // This layout must hold receta_titulo and receta_imagen, which the base getView uses
        // without a null check; receta_subtitulo may be absent.
        return R.layout.view_gridcard;
    }

    @Override
	public ImageUrl.TipoFoto getTipoFoto() {
		return ImageUrl.TipoFoto.TIPO_MINIATURA;
	}

}
