/*
 * Adds a saved link on the CategoryActivity screen. A click inflates a two-field form into a
 * dialog. The save button checks the fields, rewrites the whole savedQRdata list in the activity's
 * preferences with the new entry appended, then closes the dialog and reloads the list.
 */
package com.fx.player.media;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Kind 0: the add button of the saved links. A dialog asks for a name and a link, appends the
 * entry to "savedQRdata" and reloads the list. An empty link is refused and the dialog stays.
 */
public final class FabClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public FabClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            default:
                CategoryActivity activity = (CategoryActivity) target;
                // Inflated without a parent because the dialog takes ownership of the view.
                View form = LayoutInflater.from(activity).inflate(R.layout.dialog_add_entry, null);
                EditText nameInput = form.findViewById(R.id.entry_name_input);
                EditText urlInput = form.findViewById(R.id.entry_url_input);
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.add_entry)
                        .setView(form)
                        .setPositiveButton(R.string.save_entry, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                // Set after show() so that a refused entry does not close the dialog.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    // Only the link is required; both fields are trimmed, and the name may be
                    // empty.
                    String url = urlInput.getText().toString().trim();
                    if (url.isEmpty()) {
                        Toast.makeText(activity, R.string.entry_link_required, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Gson gson = new Gson();
                    // Read at save time, so any entries saved since the dialog opened are kept.
                    String json = activity.prefs.getString("savedQRdata", null);
                    ArrayList<QrEntry> entries = json != null
                            ? gson.fromJson(json, new QrTypeToken().getType()) : new ArrayList<>();
                    entries.add(new QrEntry(nameInput.getText().toString().trim(), url));
                    // apply writes to disk in the background, but the in-memory preferences
                    // already hold the new list, so the reload below sees it.
                    activity.prefs.edit().putString("savedQRdata", gson.toJson(entries)).apply();
                    dialog.dismiss();
                    // Reloaded after the dialog closes, so the list shows the new entry at the
                    // end.
                    activity.loadSavedItems();
                });
                return;
        }
    }
}
