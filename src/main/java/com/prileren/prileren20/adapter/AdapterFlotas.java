/*
 * ArrayAdapter over the given FlotaVO list that draws each fleet's name in the platform's one-line
 * list row.
 */
package com.prileren.prileren20.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prileren.prileren20.model.FlotaVO;

import java.util.List;

/**
 * Fila de una flota: su nombre.
 */
public class AdapterFlotas extends ArrayAdapter<FlotaVO> {

    public AdapterFlotas(List<FlotaVO> flotas, Context context) {
        super(context, android.R.layout.simple_list_item_1, flotas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View fila = convertView;
        // A row is inflated only when the list offers no view to recycle. A recycled row keeps its
        // views and just has its text replaced.
        if (fila == null) {
            fila = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) fila.findViewById(android.R.id.text1)).setText(getItem(position).getNombre());
        return fila;
    }
}
