/*
 * Downloads latest.json from the CRM origin, parses it into a Release and keeps the release only
 * if its APK URL stays on the CRM origin. Network errors, a non-200 status, malformed JSON and a
 * foreign URL all come out as null, and isNewer treats null as no update. The open method is
 * shared with AppUpdater, so the APK download uses the same connection settings.
 */
package ru.pribevel.inbox;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

// Читает с сервера CRM описание последней версии приложения.
final class ReleaseSource {

    private ReleaseSource() {
    }

    static final String RELEASE_PATH = "/install/apk/latest.json";
    /**
     * The body is read in chunks until at least this many characters are collected. The last chunk
     * can push it past the limit by up to 4096 characters.
     */
    private static final int MAX_RELEASE_CHARS = 8192;

    static final class Release {
        /**
         * Compared with BuildConfig.VERSION_CODE, which is 11 here. A release with code 12 counts
         * as newer, and one with code 11 does not.
         */
        int versionCode;
        String versionName = "";
        String notes = "";
        // уже абсолютный URL
        String url = "";
    }

    static Release fetch() {
        HttpURLConnection connection = null;
        try {
            connection = open(BuildConfig.CRM_ORIGIN + RELEASE_PATH);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder body = new StringBuilder();
            try (InputStream in = connection.getInputStream()) {
                // декодируем потоком, чтобы символ UTF-8 не разрывался между кусками
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) > 0 && body.length() < MAX_RELEASE_CHARS) {
                    body.append(buffer, 0, read);
                }
            }
            JSONObject json = new JSONObject(body.toString());
            Release release = new Release();
            // version_code is required. If it is missing or not a number, getInt throws
            // JSONException and fetch returns null.
            release.versionCode = json.getInt("version_code");
            release.versionName = json.optString("version_name",
                    String.valueOf(release.versionCode));
            release.notes = json.optString("notes", "").trim();
            String url = json.optString("url", "").trim();
            // A relative path such as /install/apk/x.apk gets the CRM origin prepended. A URL
            // starting with http is kept as is and must pass the origin check below.
            release.url = url.startsWith("http") ? url : BuildConfig.CRM_ORIGIN + url;
            if (!release.url.startsWith(BuildConfig.CRM_ORIGIN + "/")) {
                // APK только с хоста CRM, иначе под видом обновления можно
                // подложить чужой файл
                return null;
            }
            return release;
        } catch (IOException | JSONException | RuntimeException error) {
            // нет связи или битый ответ - обновления просто нет
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static boolean isNewer(Release release) {
        return release != null && release.versionCode > BuildConfig.VERSION_CODE;
    }

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The connect and read timeouts are each 20 seconds.
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(true);
        // без сжатия: тело читается как есть
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }
}
