/*
 * ArrayAdapter over UnidadVO that fills the platform's two-line row with the unit's name and its
 * stored minute count.
 */
package com.prileren.prileren20.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prileren.prileren20.model.UnidadVO;

import java.util.List;

/**
 * Fila de una unidad: su nombre y los minutos desde su última transmisión.
 */
public class AdapterUnidades extends ArrayAdapter<UnidadVO> {

    public AdapterUnidades(List<UnidadVO> unidades, Context context) {
        super(context, android.R.layout.simple_list_item_2, unidades);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View fila = convertView;
        // Rows are inflated only when there is no recycled view to reuse.
        if (fila == null) {
            fila = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        UnidadVO unidad = getItem(position);
        ((TextView) fila.findViewById(android.R.id.text1)).setText(unidad.getNombre());
        ((TextView) fila.findViewById(android.R.id.text2)).setText("Hace " + unidad.getHace() + " min");
        return fila;
    }
}
