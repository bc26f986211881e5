/*
 * Documents_F builds its views and adapter first and then runs Get_Documents, because
 * Get_Documents toggles no_data_txt and notifies the adapter. Get_Documents reads matching rows
 * from the media store into datalist. The inner adapter reads the same datalist directly. A tapped
 * row goes to Select_Document, which passes the item to the callback (if there is one) and then
 * goes back.
 */
package com.miderel.wowchat.Chat.Documents;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miderel.wowchat.CodeClass.Fragment_Callback;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.R;

import java.util.ArrayList;

/**
 * Lists the PDF files of the device (media store, newest first). A tap hands the chosen one back
 * through the callback as bundle "data" (a Documents_Model) and closes this screen.
 */
public class Documents_F extends Fragment {

    View view;
    Context context;
    RecyclerView recyclerView;
    TextView no_data_txt;
    /**
     * This list is shared with the inner adapter, which reads it on every bind. Get_Documents
     * clears and refills it, then notifies the adapter.
     */
    ArrayList<Documents_Model> datalist = new ArrayList<>();
    Fragment_Callback fragment_callback;

    /**
     * With this constructor fragment_callback stays null, so a tap only goes back. Android also
     * uses the no-argument constructor when it recreates a fragment, and a fragment made that way
     * has no callback either.
     */
    public Documents_F() {
    }

    public Documents_F(Fragment_Callback fragment_callback) {
        this.fragment_callback = fragment_callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_documents, container, false);
        context = getContext();

        no_data_txt = view.findViewById(R.id.no_data_txt);
        recyclerView = view.findViewById(R.id.recylerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(new Documents_Adapter());

        view.findViewById(R.id.GoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // This must run last, because it needs context, no_data_txt and the adapter to be set
        // already.
        Get_Documents();
        return view;
    }

    public void Get_Documents() {
        // Clearing first means a repeated call does not add each file a second time.
        datalist.clear();
        Uri files_uri = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME};
        Cursor cursor = null;
        try {
            // Only rows whose mime type equals "application/pdf" are returned, as a selection
            // argument. They are sorted by modification date, newest first.
            cursor = context.getContentResolver().query(files_uri, projection,
                    MediaStore.Files.FileColumns.MIME_TYPE + "=?", new String[]{"application/pdf"},
                    MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Indexes 0 and 1 follow the order of the projection, so changing the
                    // projection means changing these too.
                    long id = cursor.getLong(0);
                    String name = cursor.getString(1);
                    // The row id is appended to the files URI (id 42 gives that URI plus "/42"). A
                    // row with no display name is shown as "42.pdf".
                    datalist.add(new Documents_Model(ContentUris.withAppendedId(files_uri, id),
                            name != null ? name : id + ".pdf"));
                }
            }
        } catch (Exception e) {
            // No media store, or no permission to read it: the list stays empty.
            Log.d(Variables.tag, "documents: " + e);
        } finally {
            // The cursor is closed in finally so it is released even when the query or a read
            // throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        // An empty list, including after a caught failure, shows the no-data text instead of the
        // list.
        no_data_txt.setVisibility(datalist.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Sends "yes" with the item under the key "data". The screen goes back after a tap whether or
     * not a callback was set.
     */
    public void Select_Document(Documents_Model item) {
        if (fragment_callback != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", item);
            fragment_callback.Fragment_callback("yes", bundle);
        }
        getActivity().onBackPressed();
    }

    class Documents_Adapter extends RecyclerView.Adapter<Documents_Adapter.CustomViewHolder> {

        @NonNull
        @Override
        public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View item_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_document_layout, parent, false);
            return new CustomViewHolder(item_view);
        }

        @Override
        public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
            // The item is made final for the click listener. The listener is set again on every
            // bind, so a recycled row reports its current item.
            final Documents_Model item = datalist.get(position);
            holder.name_txt.setText(item.name);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Select_Document(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }

        class CustomViewHolder extends RecyclerView.ViewHolder {
            TextView name_txt;

            CustomViewHolder(View item_view) {
                super(item_view);
                name_txt = item_view.findViewById(R.id.name_txt);
            }
        }
    }
}
