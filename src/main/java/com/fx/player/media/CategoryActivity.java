/*
 * Lists saved QR entries, stored as one JSON string under the key "savedQRdata" in the private
 * preferences file of the same name. The list is read again on every resume, so entries added from
 * the screen behind the floating button appear on return. An empty list hides the recycler and
 * shows the empty-state view.
 */
package com.fx.player.media;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CategoryActivity extends AppCompatActivity {

    public RecyclerView recyclerView;
    public CategoryAdapter adapter;
    /**
     * Each load replaces this list with a new object, so the adapter must be pointed at the new
     * list every time.
     */
    public ArrayList savedItems = new ArrayList<>();
    public FloatingActionButton addButton;
    public TextView emptyView;
    public SharedPreferences prefs;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558443);

        Toolbar toolbar = findViewById(2131362479);
        setSupportActionBar(toolbar);

        recyclerView = findViewById(2131362332);
        addButton = findViewById(2131362090);
        emptyView = findViewById(2131362448);
        prefs = getSharedPreferences("savedQRdata", MODE_PRIVATE);

        // The adapter gets its items and click callback through fields before it is attached to
        // the recycler.
        CategoryCallback callback = new CategoryCallback(28, this);
        adapter = new CategoryAdapter();
        adapter.items = savedItems;
        adapter.clickListener = callback;

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        addButton.setOnClickListener(new FabClickListener(0, this));
    }

    @Override
    public final void onResume() {
        super.onResume();
        loadSavedItems();
    }

    public final void loadSavedItems() {
        // Null means nothing has been saved yet, and an empty list is used instead.
        String json = prefs.getString("savedQRdata", null);
        if (json != null) {
            Gson gson = new Gson();
            // QrTypeToken gives Gson the generic list type it needs to rebuild the saved entries.
            Type type = new QrTypeToken().getType();
            savedItems = gson.fromJson(json, type);
        } else {
            savedItems = new ArrayList<>();
        }

        if (savedItems.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        // Reassigned because loadSavedItems builds a new list each time. Calling
        // notifyDataSetChanged alone would leave the adapter showing the old list.
        adapter.items = savedItems;
        adapter.notifyDataSetChanged();
    }

}
