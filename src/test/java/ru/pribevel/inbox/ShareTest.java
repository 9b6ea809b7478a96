/*
 * Tests how shared content travels from an intent to the page. The fake Sender provider,
 * registered as "sender" before each test, names each file by the URI's last segment and fills it
 * from bytes(name). Names starting with "gone" fail to open, and names starting with "big" are one
 * byte over MAX_FILE_BYTES. The activity tests expect crmNativeShareReady to be evaluated once a
 * CRM start page finishes. They also expect CrmNative.takeShare to return the JSON once and an
 * empty string afterwards. The last test calls SharedPayload.read directly.
 */
package ru.pribevel.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    // Другое приложение, которое делится файлами: имя - из пути, байты - bytes(имя).
    public static final class Sender extends ContentProvider {
        @Override
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs,
                String sortOrder) {
            // Whatever columns are asked for, the cursor has one DISPLAY_NAME row holding the last
            // path segment.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only ".pdf" names get a type, so other files test the fallback to the intent's type.
            return uri.getLastPathSegment().endsWith(".pdf") ? "application/pdf" : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A "gone" name makes openInputStream fail, so SharedPayload.readBytes returns null
            // for it.
            if (uri.getLastPathSegment().startsWith("gone")) {
                throw new FileNotFoundException(uri.toString());
            }
            try {
                // openFile must return a file descriptor, so each open writes bytes(name) to a
                // fresh temp file that is deleted when the JVM exits.
                File file = File.createTempFile("share", null);
                file.deleteOnExit();
                Files.write(file.toPath(), bytes(uri.getLastPathSegment()));
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException error) {
                throw new FileNotFoundException(error.getMessage());
            }
        }

        // другому приложению сюда не пишут
        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override
        public int update(Uri uri, ContentValues values, String selection,
                String[] selectionArgs) { return 0; }
    }

    @Before
    public void registerSender() {
        // Registers the authority that file() builds URIs for; as a @Before it runs ahead of every
        // test.
        Robolectric.setupContentProvider(Sender.class, "sender");
    }

    @Test
    public void coldShareOfTextAndTwoFilesReachesThePageOnce() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/*")
                .putExtra(Intent.EXTRA_TEXT, "Счёт во вложении")
                .putExtra(Intent.EXTRA_SUBJECT, "Счёт")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        new ArrayList<>(List.of(file("invoice.pdf"), file("photo.png"))));
        // фильтры манифеста принимают шеринг
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(share, 0).activityInfo.name);
        WebView webView = MainActivityTest.webView(MainActivityTest.launch(share).get());

        // A cold share waits for START to finish. The page is then told through a call guarded by
        // a check that crmNativeShareReady exists.
        MainActivityTest.finish(webView, MainActivityTest.START);
        assertEquals("window.crmNativeShareReady && window.crmNativeShareReady();",
                shadowOf(webView).getLastEvaluatedJavascript());
        // takeShare is called the way page JavaScript would call the registered CrmNative object.
        JSONObject json = new JSONObject(takeShare(webView));
        assertEquals("Счёт во вложении", json.getString("text"));
        assertEquals("Счёт", json.getString("subject"));
        JSONArray files = json.getJSONArray("files");
        assertEquals(2, files.length());
        // Files keep the order of the EXTRA_STREAM list.
        assertFile(files.getJSONObject(0), "invoice.pdf", "application/pdf");
        // провайдер типа не знает - берётся тип из intent
        assertFile(files.getJSONObject(1), "photo.png", "image/*");
        // A second takeShare returns an empty string, so the page receives the share only once.
        assertEquals("", takeShare(webView));
    }

    @Test
    public void shareWhileOpenWaitsForACrmPageAndReplacesTheLastOne() throws Exception {
        ActivityController<MainActivity> controller = MainActivityTest.launch();
        WebView webView = MainActivityTest.webView(controller.get());
        // On a plain launch there is nothing pending once START finishes.
        MainActivityTest.finish(webView, MainActivityTest.START);
        // обычный запуск - не шеринг
        assertEquals("", takeShare(webView));

        // /inbox уже открыта: страницу зовут сразу
        controller.newIntent(text("первое"));
        // START has already finished, so the page is told straight away, without waiting for
        // another load.
        assertEquals("window.crmNativeShareReady && window.crmNativeShareReady();",
                shadowOf(webView).getLastEvaluatedJavascript());
        // A second share before the page takes the first replaces it.
        controller.newIntent(text("второе"));
        MainActivityTest.finish(webView, "https://crm.example.org/");
        // After a page outside the CRM origin finishes, takeShare returns an empty string even
        // though a share is pending.
        assertEquals("", takeShare(webView));
        MainActivityTest.finish(webView, MainActivityTest.START);
        // Once START finishes again, only the second share's text is handed over.
        assertEquals("второе", new JSONObject(takeShare(webView)).getString("text"));
        assertEquals("", takeShare(webView));
    }

    @Test
    public void payloadKeepsOnlyWhatCanBeRead() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A null intent, a non-share action and a single unreadable stream with no text all give
        // null, the last because the JSON object stays empty.
        assertNull(SharedPayload.read(resolver, null));
        assertNull(SharedPayload.read(resolver, new Intent(Intent.ACTION_VIEW, file("a.pdf"))));
        Intent unreadable = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("gone.pdf"));
        assertNull(SharedPayload.read(resolver, unreadable));

        // нечитаемый и слишком большой файлы пропускаются
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_TEXT, "текст")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        new ArrayList<>(List.of(file("gone.pdf"), file("big.bin"))));
        // gone.pdf cannot be opened and big.bin is over the ceiling, so both are skipped. Only
        // "text" remains and "files" is absent, which makes the key count 1.
        JSONObject json = new JSONObject(SharedPayload.read(resolver, share));
        assertEquals("текст", json.getString("text"));
        assertEquals(1, json.length());
    }

    private static String takeShare(WebView webView) {
        // Calls takeShare by reflection on the object the activity registered under the name
        // CrmNative.
        return ReflectionHelpers.callInstanceMethod(
                shadowOf(webView).getJavascriptInterface("CrmNative"), "takeShare");
    }

    private static Intent text(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private static Uri file(String name) {
        // URIs under the authority registered in registerSender, so the resolver routes them to
        // Sender.
        return Uri.parse("content://sender/" + name);
    }

    private static byte[] bytes(String name) {
        if (name.startsWith("big")) {
            // MAX_FILE_BYTES + 1 zero bytes: the smallest size readBytes rejects.
            return new byte[SharedPayload.MAX_FILE_BYTES + 1];
        }
        // Example: "invoice.pdf" becomes the UTF-8 text "bytes of invoice.pdf".
        return ("bytes of " + name).getBytes(StandardCharsets.UTF_8);
    }

    private static void assertFile(JSONObject file, String name, String type) throws Exception {
        assertEquals(name, file.getString("name"));
        assertEquals(type, file.getString("type"));
        // Decodes the base64 "data" and compares it with bytes(name) as text.
        assertEquals(new String(bytes(name), StandardCharsets.UTF_8),
                new String(Base64.decode(file.getString("data"), Base64.DEFAULT), StandardCharsets.UTF_8));
    }
}
