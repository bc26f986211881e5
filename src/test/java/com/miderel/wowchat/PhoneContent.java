package com.miderel.wowchat;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * For tests: the phone's storage, media store and contacts (the other apps' content that pickers
 * and the documents list read). Each row is a map kept under its content uri ("_uri"); a file row has its
 * path in "_data". Queries give the rows under a uri, narrowed by a "column = ?" selection.
 */
public class PhoneContent extends ContentProvider {
    /**
     * One list serves both the media and contacts authorities. It is static, so it outlives a test
     * until install clears it.
     */
    static final List<Map<String, Object>> rows = new ArrayList<>();

    /** Lays out the phone's storage and empties its content, with the providers in place as on a phone. */
    static void install() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // as on a phone, the app's own folders lie inside the external storage
        ShadowEnvironment.setExternalStorageDirectory(app.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile().toPath());
        // FileProvider keeps the folders it shares for the life of the process, but each test boots with new ones
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Reads the private static field "sCache" by name, so it depends on FileProvider keeping
        // that field.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Registers FileProvider from the manifest entry for "<package>.provider", so the paths it
        // shares come from the app's own configuration.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager().resolveContentProvider(app.getPackageName() + ".provider", 0));
        rows.clear();
        // This one class answers for both the media store and the contacts, each registered under
        // its authority.
        Robolectric.buildContentProvider(PhoneContent.class).create(MediaStore.AUTHORITY);
        Robolectric.buildContentProvider(PhoneContent.class).create(ContactsContract.AUTHORITY);
    }

    /** A file in the media store, as the gallery or a file manager lists it. */
    static Uri addFile(String name, String mime, String content) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        file.getParentFile().mkdirs();
        // ISO-8859-1 writes one byte per character (0–255), so "_size" equals the string's length.
        Files.write(file.toPath(), content.getBytes("ISO-8859-1"));
        // The id is one more than the count of all rows, contacts included. After one contact (two
        // rows), the next file gets id 3.
        Uri uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), rows.size() + 1);
        add(uri.toString(), "_id", rows.size() + 1, "_display_name", name, "mime_type", mime, "_size", file.length(),
                "date_modified", file.lastModified() / 1000, "_data", file.getAbsolutePath());
        return uri;
    }

    /** A contact with one phone number; returns the contact's uri. */
    static Uri addContact(int id, String name, String number) {
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        add(contact.toString(), "_id", id, "display_name", name, "has_phone_number", "1");
        // The phone row sits under Phone.CONTENT_URI/<id>, with contact_id as a string so it
        // equals the selection argument, and the number in "data1".
        add(ContactsContract.CommonDataKinds.Phone.CONTENT_URI + "/" + id, "contact_id", "" + id, "display_name", name, "data1", number);
        return contact;
    }

    static void add(String uri, Object... columns) {
        Map<String, Object> row = new HashMap<>();
        row.put("_uri", uri);
        // Columns come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < columns.length; i += 2) row.put((String) columns[i], columns[i + 1]);
        rows.add(row);
    }

    static List<Map<String, Object>> match(Uri uri, String selection, String[] args) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            // Appending "/" to both sides matches whole path segments. A query for files/1 gets
            // files/1 but not files/12, while a query for files gets both.
            if ((r.get("_uri") + "/").startsWith(uri + "/")
                    && (selection == null || args[0].equals(r.get(selection.replaceAll("[ =?]", ""))))) out.add(r);
        }
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<Map<String, Object>> found = match(uri, selection, args);
        // With no projection, the columns are the first match's keys in HashMap order. No match
        // gives a cursor with no columns and no rows.
        String[] columns = projection != null ? projection : found.isEmpty() ? new String[0] : found.get(0).keySet().toArray(new String[0]);
        MatrixCursor c = new MatrixCursor(columns);
        for (Map<String, Object> r : found) {
            Object[] values = new Object[columns.length];
            // A requested column that the row lacks is returned as null.
            for (int i = 0; i < values.length; i++) values[i] = r.get(columns[i]);
            c.addRow(values);
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<Map<String, Object>> found = match(uri, null, null);
        // FileNotFoundException is what ContentResolver callers expect for an unknown uri.
        if (found.isEmpty()) throw new FileNotFoundException(uri.toString());
        // Opens the first matching row's file read-only, whatever mode was asked for.
        return ParcelFileDescriptor.open(new File((String) found.get(0).get("_data")), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
