/*
 * Fills one list row with a Modelo's name and image. The row's child views are looked up once and
 * kept in a ViewHolder stored as the root view's tag, so recycled rows skip findViewById. Each
 * bind sets the alternating background, the padding, the name text and the image, replacing
 * whatever a reused row showed before.
 */
package com.quametia.maxxis.app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quametia.maxxis.app.R;
import com.quametia.maxxis.app.model.Modelo;
import com.quametia.maxxis.app.util.FileUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ModeloRowViewBinder {

	private static class ViewHolder {
		private LinearLayout linearLayoutItem;
		private ImageView imageViewModelo;
		private TextView textViewNombre;
	}
	
	public static void bindActivityView(View rootView, Modelo modelo, int position, int width) {

		// A null tag marks a row not yet bound; any other tag is taken to be a ViewHolder.
		ViewHolder tempViews = (ViewHolder) rootView.getTag();
		final ViewHolder views;
		if (tempViews != null) {
			views = tempViews;
		} else {
			views = new ViewHolder();
			rootView.setTag(views);
			views.linearLayoutItem = (LinearLayout) rootView.findViewById(R.id.linear_layout_item);
			views.imageViewModelo = (ImageView) rootView.findViewById(R.id.image_view_modelo);
			views.textViewNombre = (TextView) rootView.findViewById(R.id.text_view_nombre);

			// The image is width by width plus 100 px, e.g. 300 by 400. These params are set only
			// when the holder is created, so a recycled row keeps the width from its first bind.
			LinearLayout.LayoutParams layoutParamsImage = new LinearLayout.LayoutParams(width, (width + 100));
			layoutParamsImage.gravity = Gravity.CENTER;
			views.imageViewModelo.setLayoutParams(layoutParamsImage);
		}
		
		Context mContext = rootView.getContext();
		int pad = mContext.getResources().getDimensionPixelSize(R.dimen.item_horizontal_margin);
		
		// Even positions get one background and odd positions the other, striping the list.
		if (position % 2 == 0) {
			views.linearLayoutItem.setBackgroundResource(R.drawable.shape_str_white_uno);
		} else {
			views.linearLayoutItem.setBackgroundResource(R.drawable.shape_str_white_dos);
		}
		// Padding is set after the background because a background drawable can replace the view's
		// padding.
		views.linearLayoutItem.setPadding(pad, pad, pad, pad);

		// An empty name or image clears what a recycled view held before.
		if (!TextUtils.isEmpty(modelo.modelo_nombre)) {
			views.textViewNombre.setText(modelo.modelo_nombre);
		} else {
			views.textViewNombre.setText("");
		}

		// The image file is resolved from unpacked zip content.
		if (!TextUtils.isEmpty(modelo.modelo_imagen)) {
			
			File imageFile = FileUtils.getZipFile(mContext, modelo.modelo_imagen);
			Picasso.with(mContext).load(imageFile).fit().centerCrop().into(views.imageViewModelo);
		} else {
			// Cancelling first stops an earlier load still pending for this recycled view from
			// filling it after it has been cleared.
			Picasso.with(mContext).cancelRequest(views.imageViewModelo);
			views.imageViewModelo.setImageDrawable(null);
		}
	}

}
