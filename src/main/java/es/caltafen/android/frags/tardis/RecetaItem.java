/*
 * Card for one Receta inside an ItemsRow. createView inflates an empty card, and bindView fills a
 * new or recycled card with the title and photo. ItemsRow sets the item as the card's click
 * listener, so onClick starts RecetaActivity with the recipe's id. The photo URL comes from
 * ImageUrl at thumbnail size, and Picasso loads it into the ImageView asynchronously.
 */
package es.caltafen.android.frags.tardis;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import es.caltafen.android.R;
import es.caltafen.android.activities.RecetaActivity;
import es.caltafen.android.model.Receta;
import es.caltafen.android.repository.ImageUrl;

/**
 * One recipe's card: title and photo; a click opens the recipe.
 */
public class RecetaItem extends Item
{
    private Activity mActivity;
    private ImageUrl mImageUrl;
    private Receta mReceta;

    public RecetaItem(Activity activity, ImageUrl imageUrl, Receta receta) {
        mActivity = activity;
        mImageUrl = imageUrl;
        mReceta = receta;
    }

    @Override
    public View createView(ViewGroup container) {
        // The false argument keeps the card out of the container; ItemsRow adds it itself with its
        // own weighted layout params.
        return LayoutInflater.from(mActivity).inflate(R.layout.view_gridcard, container, false);
    }

    @Override
    protected View bindView(View view) {
        ((TextView) view.findViewById(R.id.receta_titulo)).setText(mReceta.getNombre());
        ImageView foto = (ImageView) view.findViewById(R.id.receta_imagen);
        // Placeholder first, so a recycled card doesn't show another recipe's photo while loading.
        foto.setImageResource(R.drawable.recetas_caltafen);
        Picasso.with(mActivity)
                .load(mImageUrl.getFotoUrl(mReceta.getMiniatura(), ImageUrl.TipoFoto.TIPO_MINIATURA))
                .into(foto);
        return view;
    }

    @Override
    public void onClick(View v) {
        mActivity.startActivity(new RecetaActivity.IntentReceta(mActivity, mReceta.getId()));
    }
}
