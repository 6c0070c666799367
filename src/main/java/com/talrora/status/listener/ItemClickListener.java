package com.talrora.status.listener;

import android.net.Uri;

import com.talrora.status.model.Whatsapp;

import java.util.List;

/**
 * What a list's fragment does when a row, its download or remove button, or its share button is
 * tapped.
 */
public interface ItemClickListener {

    /**
     * item is the adapter's whole list and adapterPosition indexes the tapped row in it.
     */
    void onItemClick(List<Whatsapp> item, int adapterPosition);

    void onDownloadRemoveClick(List<Whatsapp> item, int adapterPosition);

    void onShareClick(Uri uri);
}
