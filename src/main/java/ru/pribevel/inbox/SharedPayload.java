/*
 * Turns a share intent into one JSON string for the CRM page, or null when there is nothing to
 * hand over. read accepts only ACTION_SEND and ACTION_SEND_MULTIPLE and collects their stream
 * URIs. It copies each stream through readBytes, which enforces the size ceiling, and asks
 * displayName for the file name. Each readable file becomes a base64 entry, and unreadable ones
 * are dropped. The class keeps no state, so every call reads the resolver afresh.
 */
package ru.pribevel.inbox;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Собирает то, чем поделились из другого приложения, в JSON для страницы CRM:
// {"text", "subject", "files": [{"name", "type", "data" (base64)}]}.
final class SharedPayload {

    private SharedPayload() {
    }

    // потолок размера одного файла: больший в JSON не кладётся
    static final int MAX_FILE_BYTES = 10 * 1024 * 1024;

    /**
     * putOpt skips null values, so "text", "subject", "name" and "type" appear only when known,
     * and "files" is added only when at least one stream was read. Example: ACTION_SEND_MULTIPLE
     * with text "a" and one unreadable stream gives {"text":"a"}.
     */
    static String read(ContentResolver resolver, Intent intent) {
        if (intent == null) {
            return null;
        }
        // A plain launch or an update tap is no share.
        List<Uri> streams = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // The stream is optional here: a text-only share leaves the list empty and still
            // yields text and subject.
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                streams.add(stream);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            // The extra may be missing, in which case the call returns null and no files are read.
            List<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) {
                streams.addAll(list);
            }
        } else {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.putOpt("text", intent.getStringExtra(Intent.EXTRA_TEXT));
            json.putOpt("subject", intent.getStringExtra(Intent.EXTRA_SUBJECT));
            JSONArray files = new JSONArray();
            for (Uri uri : streams) {
                // A stream that cannot be opened or is over the ceiling is skipped rather than
                // failing the whole share.
                byte[] data = readBytes(resolver, uri);
                if (data == null) {
                    continue;
                }
                String type = resolver.getType(uri);
                files.put(new JSONObject()
                        .putOpt("name", displayName(resolver, uri))
                        .putOpt("type", type != null ? type : intent.getType())
                        .put("data", Base64.encodeToString(data, Base64.NO_WRAP)));
            }
            if (files.length() > 0) {
                json.put("files", files);
            }
            // json.length() counts keys, so a share with no text, no subject and no readable file
            // becomes null instead of "{}".
            return json.length() > 0 ? json.toString() : null;
        } catch (JSONException error) {
            return null;
        }
    }

    /**
     * Asks only for DISPLAY_NAME and returns null when there is no cursor, no row or a null value,
     * or when the query throws a RuntimeException. The entry then simply lacks "name".
     */
    private static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException error) {
            // имени нет - файл всё равно отдаём
        }
        return null;
    }

    // null, если поток не читается или он больше MAX_FILE_BYTES
    private static byte[] readBytes(ContentResolver resolver, Uri uri) {
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int read;
            // Copies in 64 KiB chunks until read returns -1 at end of stream.
            while ((read = in.read(buffer)) > 0) {
                // The check comes before the write, so a stream of exactly MAX_FILE_BYTES passes
                // and a larger one is dropped as soon as the chunk that crosses the limit arrives,
                // without buffering the rest. Example with full chunks: after 160 chunks the size
                // is 10485760, and one more byte gives 10485761 > 10485760, so the result is null.
                if (out.size() + read > MAX_FILE_BYTES) {
                    return null;
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException | RuntimeException error) {
            return null;
        }
    }
}
