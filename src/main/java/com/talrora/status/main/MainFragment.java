/*
 * Inflates the shared list layout and keeps its RecyclerView and empty TextView in protected
 * fields for subclasses to fill.
 */
package com.talrora.status.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrora.status.R;

/**
 * Base of both lists: inflates the list layout and hands its RecyclerView and empty view to the
 * subclasses.
 */
public class MainFragment extends Fragment {

    protected RecyclerView recyclerView;
    protected TextView empty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        // Without a layout manager the RecyclerView lays out no rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        empty = view.findViewById(R.id.empty);
        return view;
    }
}
