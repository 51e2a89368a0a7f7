/*
 * Caches news pages and thumbnail images on external storage so they can be shown offline. Each
 * URL maps to its own folder under a base app directory, named from the host plus the URL string's
 * hash; page text goes into index.html and the processed image into image.raw. Download methods
 * first check the cache, then recreate the base folder, its .nomedia marker and the per-URL
 * folder, fetch over HTTP with a fresh client, and write the result. Every path helper returns
 * null when external storage is not mounted. Cache size is capped by wiping the whole base folder.
 */
package com.blogspot.dordenix.news.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.blogspot.dordenix.news.commons.Images;
import com.blogspot.dordenix.news.commons.Strings;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Инструменты для загрузки/кэширования данных для оффлайн пользователей
 *
 */
public final class OfflineLoader {

    /**
     * Marker file name; on Android a .nomedia file keeps the media scanner from indexing images in
     * that folder.
     */
    public static final String NO_MEDIA = ".nomedia";
    /**
     * File name of the cached page text inside each per-URL folder.
     */
    public static final String INDEX_HTML = "index.html";
    /**
     * File name inside each per-URL folder that holds the PNG bytes produced by downloadBitmap.
     */
    public static final String NEWS_IMG = "image.raw";
    /**
     * Base folder name on external storage; the leading dot hides it in ordinary file listings.
     */
    public static final String APP_DIR_ON_SD = ".news24";
    // 50 MB
    private static final long MAX_APP_FOLDER_SIZE = 50 * 1024 * 1024;

    /**
     * Only static helpers, so no instances are made.
     */
    private OfflineLoader() {
    }

    /**
     * Deletes a file or directory tree depth first and reports success. Children go before their
     * parent, since a directory must be empty to be deleted. The first failure stops the walk and
     * returns false, leaving later children in place. A path that does not exist ends at
     * d.delete(), which returns false.
     */
    public static boolean isDeleted(File d) {
        if (d.exists() && d.isDirectory()) {
            File[] children = d.listFiles();
            // listFiles returns null if d is unreadable; the directory itself is then still
            // attempted.
            if (children != null) {
                for (File child : children) {
                    boolean done = false;
                    if (child.isDirectory()) {
                        done = isDeleted(child);
                    } else {
                        done = child.delete();
                    }
                    if (!done) {
                        return false;
                    }
                }
            }
        }

        return d.delete();
    }

    /**
     * Удаляет все папки в КЭШе, если их общий размер превышает MAX_APP_FOLDER_SIZE (или если force = true)
     * После очистки воссоздает базовые папки для работы
     *
     * @return true - если очистка удалась и воссоздание базовых папок завершилось успехом, иначе false
     */
    public static boolean isClearedPagesCache(boolean force) {
        String path = getAppBaseDir();
        if (path != null) {
            File d = new File(path);
            if (d.exists()) {
                // Starts at Long.MAX_VALUE, so if sizeOfDirectory throws, the folder counts as
                // oversized and is wiped.
                long size = Long.MAX_VALUE;
                try {
                    size = FileUtils.sizeOfDirectory(d);
                } catch (Exception ignore) {
                }
                // Example: a 60 MB folder exceeds the 50 MB cap and is cleared; at 40 MB nothing
                // is deleted and false is returned unless force is set.
                if (force || size > MAX_APP_FOLDER_SIZE) {
                    // The delete result is ignored; success is judged only by whether the base
                    // folder and marker can be recreated afterwards.
                    isDeleted(d);
                    return isInitedBaseDir();
                }
            }
        }
        // False covers unmounted storage, a missing base folder, and a folder under the cap
        // without force.
        return false;
    }

    /**
     * Воссоздает базовые папки нужные для организации эффективной работы оффлайн-пользователей
     *
     * @return true - если создание базовых папок завершилось успехом, иначе false
     */
    private static boolean isInitedBaseDir() {
        // mkdir creates only the last path segment, so this depends on the external storage root
        // already existing.
        String path = getAppBaseDir();
        if (path != null) {
            File d = new File(path);
            if (!d.exists()) {
                if (!d.mkdir()) {
                    return false;
                }
            }
            // The marker is created after the folder, because createNewFile needs its parent to
            // exist.
            path = getNoMediaPath();
            if (path != null) {
                File f = new File(path);
                if (!f.exists()) {
                    try {
                        if (!f.createNewFile()) {
                            return false;
                        }
                    } catch (IOException ignore) {
                        return false;
                    }
                }
                // An existing marker counts as success and is left untouched.
                return true;
            }
        }
        return false;
    }

    /**
     * Воссоздает папку, в которой должны быть страница для оффлайн пользователей
     *
     * @param url адрес страницы
     * @return true - если папка существует или была создана, иначе false
     */
    private static boolean isRecreatedMyDir(URL url) {
        // The base folder and marker are ensured first, so the per-URL folder has a parent and
        // sits under the .nomedia marker.
        if (isInitedBaseDir()) {
            String path = convertUrlToPath(url);
            if (path != null) {
                File d = new File(path);
                // mkdirs also creates any missing parents; an existing folder counts as success.
                return d.exists() || d.mkdirs();
            }
        }
        return false;
    }

    /**
     * Joins the base dir, a separator, the host and then the decimal hashCode of the full URL
     * string, with no separator between host and hash. For host example.org and a hash of -1234,
     * the result is the base dir followed by /example.org-1234.
     */
    private static String convertUrlToPath(URL url) {
        String path = getAppBaseDir();
        if (path != null) {
            if (url != null) {
                String host = url.getHost();
                String urlHash = String.valueOf(url.toString().hashCode());

                return (path + File.separator + host + urlHash);
            }
            // A null URL gives null even when storage is mounted.
            return null;
        }

        // Reached only when path is null, so this always returns null.
        return path;
    }

    public static String getAppBaseDir() {
        // Unmounted storage yields null, which every path helper passes on to its caller.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }

        return (Environment.getExternalStorageDirectory().toString() + File.separator + APP_DIR_ON_SD);
    }

    /**
     * Path of the cached page file, or null when storage is unavailable or url is null; the file
     * may not exist yet.
     */
    private static String getIndexHtmlPath(URL url) {
        String path = convertUrlToPath(url);
        if (path == null) {
            return null;
        }
        return path + File.separator + INDEX_HTML;
    }

    /**
     * Same scheme as getIndexHtmlPath, pointing at the image file instead.
     */
    private static String getImgPath(URL url) {
        String path = convertUrlToPath(url);
        if (path == null) {
            return null;
        }
        return path + File.separator + NEWS_IMG;
    }

    private static String getNoMediaPath() {
        String path = getAppBaseDir();
        if (path == null) {
            return null;
        }
        return path + File.separator + NO_MEDIA;
    }

    /**
     * Returns true at once if index.html already exists for the URL; otherwise creates the folder,
     * fetches the page text and saves it. Any failure in those steps gives false, and nothing is
     * thrown.
     */
    public static boolean isDownloadedPageToCache(URL url) {
        String path = getCachedPagePath(url);
        if (path == null) {
            if (!isRecreatedMyDir(url)) {
                return false;
            }
            String txt = downloadOfflineText(url);
            return (txt != null && isSavedIndexHtml(url, txt));
        }
        return true;
    }

    /**
     * Returns the cached bytes if image.raw exists; otherwise downloads, processes and stores
     * them. A cached file is returned as is, so roundCorners and bw only take effect on the first
     * download for each URL.
     */
    public static byte[] downloadImgToCache(URL url, boolean roundCorners, boolean bw) throws IOException, URISyntaxException {
        String path = getCachedImagePath(url);
        if (path != null) {
            // loadFileAsBytes returns null on read errors, so a cached but unreadable file yields
            // null.
            return loadFileAsBytes(path);
        }
        if (!isRecreatedMyDir(url)) {
            return null;
        }
        byte[] img = downloadBitmap(url, roundCorners, bw);
        // downloadBitmap returns null for short or undecodable data, and isSavedRawImg then
        // refuses to save, so null comes back. A non-200 status instead arrives as an IOException
        // thrown from downloadBitmap.
        if (!isSavedRawImg(url, img)) {
            return null;
        }
        return img;
    }

    /**
     * Returns the path only if the file exists; null means the page is not cached or storage is
     * unavailable.
     */
    public static String getCachedPagePath(URL url) {
        String path = getIndexHtmlPath(url);
        if (path == null) {
            return null;
        }

        File f = new File(path);
        if (f.exists()) {
            return path;
        }
        return null;
    }

    /**
     * Returns the path only if the image file exists; null means it is not cached or storage is
     * unavailable.
     */
    public static String getCachedImagePath(URL url) {
        String path = getImgPath(url);
        if (path == null) {
            return null;
        }

        File f = new File(path);
        if (f.exists()) {
            return path;
        }
        return null;
    }

    /**
     * Fetches the page through an external conversion service, passing the target URL
     * percent-encoded as a query parameter. Returns null on a null URL, a failed request, a
     * non-200 status, or an I/O error while reading. The body is decoded by
     * Strings.httpEntityToString using the response's Content-Encoding and Content-Type headers.
     */
    public static String downloadOfflineText(URL url) {
        String html = null;
        if (url == null) {
            return html;
        }

        String offlineUrl = "http://www.google.com/gwt/x?u=" + Uri.encode(url.toString()) + "&noimg=0&btnGo=%D0%9F%D1%83%D1%81%D0%BA&source=wax&ie=UTF-8&oe=UTF-8";

        // A new client per call, shut down in finally, so the interceptor below is registered once
        // per client and no connection is kept between calls.
        DefaultHttpClient httpclient = new DefaultHttpClient();

        try {
            HttpUriRequest request = new HttpGet(offlineUrl);
            HttpParams clientParams = httpclient.getParams();
            // Redirects are followed and Expect: 100-continue is off, set on both the client and
            // the request parameters.
            if (clientParams != null) {
                HttpClientParams.setRedirecting(clientParams, true);
                HttpProtocolParams.setUseExpectContinue(clientParams, false);
            }
            HttpParams requestParams = request.getParams();
            if (requestParams != null) {
                HttpClientParams.setRedirecting(requestParams, true);
                HttpProtocolParams.setUseExpectContinue(requestParams, false);
            }

            HttpResponse response;
            try {
                // Adds gzip to Accept-Encoding only when the header is absent, so an explicit
                // choice is kept. A compressed body is handled by passing Content-Encoding on to
                // httpEntityToString.
                httpclient.addRequestInterceptor(new HttpRequestInterceptor() {
                    public void process(final HttpRequest request, final HttpContext context) {
                        if (!request.containsHeader("Accept-Encoding")) {
                            request.addHeader("Accept-Encoding", "gzip");
                        }
                    }
                });

                response = httpclient.execute(request);
            } catch (Exception ignore) {
                // any failure of the request itself means no text
                return html;
            }
            final StatusLine statusLine = response.getStatusLine();
            final Header contentEncoding = response.getFirstHeader("Content-Encoding");
            final Header contentType = response.getFirstHeader("Content-Type");

            // A missing status line maps to -1, so it fails the 200 check like any other code.
            int resp = (statusLine == null) ? -1 : statusLine.getStatusCode();
            if (resp != HttpStatus.SC_OK) {
                return html;
            }

            HttpEntity entity = response.getEntity();

            html = Strings.httpEntityToString(entity, contentEncoding, contentType);

        } catch (ClientProtocolException e) {
            // no text on failure
        } catch (IOException e) {
            // no text on failure
        } finally {
            // Runs on every exit, including the early returns, and releases the client's
            // connections.
            httpclient.getConnectionManager().shutdown();
        }

        return html;
    }

    /**
     * Writes the text plus a trailing line separator to index.html, overwriting any earlier
     * content because append is false. Returns false on null input, unavailable storage or any I/O
     * error.
     */
    private static boolean isSavedIndexHtml(URL url, String txt) {
        if (url == null || txt == null) {
            return false;
        }
        String path = getIndexHtmlPath(url);
        if (path != null) {
            File f = new File(path);
            // An I/O failure here, such as a missing per-URL folder, returns false before anything
            // is written.
            if (!f.exists()) {
                try {
                    if (!f.createNewFile()) {
                        return false;
                    }
                } catch (IOException ignore) {
                    return false;
                }
            }
            BufferedWriter buf = null;
            try {
                buf = new BufferedWriter(new FileWriter(f, false));
                buf.write(txt);
                buf.newLine();
                buf.close();
            } catch (IOException ignore) {
                return false;
            } finally {
                if (buf != null) {
                    try {
                        buf.close();
                    } catch (IOException e) {
                    }
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Stores the bytes in image.raw, overwriting earlier content; arrays shorter than 10 bytes are
     * rejected and nothing is written.
     */
    private static boolean isSavedRawImg(URL url, byte[] img) {
        if (url == null || img == null || img.length < 10) {
            return false;
        }
        String path = getImgPath(url);
        if (path != null) {
            File f = new File(path);
            if (!f.exists()) {
                try {
                    if (!f.createNewFile()) {
                        return false;
                    }
                } catch (IOException ignore) {
                    return false;
                }
            }
            BufferedOutputStream fos = null;
            try {
                fos = new BufferedOutputStream(new FileOutputStream(f, false));
                fos.write(img, 0, img.length);
                // flush pushes the buffered bytes out before close; a failure here returns false.
                fos.flush();
            } catch (FileNotFoundException ignore) {
                return false;
            } catch (IOException ignore) {
                return false;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignore) {
                    }
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Reads a whole file as text in 4096-char chunks through FileReader, so the platform default
     * charset applies. Returns null if the file is missing, a read fails, or closing fails.
     */
    public static String loadFileAsString(String filename) {
        File f = new File(filename);
        StringBuilder buf = new StringBuilder();
        FileReader fr = null;
        try {
            fr = new FileReader(f);
            char[] chars = new char[4096];
            int cnt = 0;
            while ((cnt = fr.read(chars)) > 0) {
                buf.append(chars, 0, cnt);
            }

        } catch (FileNotFoundException ignore) {
            return null;
        } catch (IOException ignore) {
            return null;
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException ignore) {
                    // A return inside finally replaces the normal result, so a close failure
                    // discards text that was already read.
                    return null;
                }
            }
        }
        return buf.toString();
    }

    /**
     * Reads a whole file into a byte array in 1024-byte chunks. Returns null if the file is
     * missing or reading fails, and a failure while closing also turns the result into null.
     */
    public static byte[] loadFileAsBytes(String filename) {
        File f = new File(filename);
        byte[] data = null;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(f);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int cnt = fin.read(buf, 0, buf.length);
            // read returns -1 at end of stream, which ends the loop.
            while (cnt > 0) {
                bout.write(buf, 0, cnt);
                cnt = fin.read(buf, 0, buf.length);
            }
            data = bout.toByteArray();
            bout.reset();
            bout.close();
        } catch (FileNotFoundException ignore) {
            return null;
        } catch (IOException ignore) {
            return null;
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ignore) {
                    data = null;
                }
            }
        }
        return data;
    }

    /**
     * Downloads an image and returns it as PNG bytes no larger than 96 pixels per side, optionally
     * with rounded corners and in greyscale. A failed request gives null, while a non-200 status
     * throws IOException. The client is shut down on every exit.
     */
    public static byte[] downloadBitmap(URL url, boolean roundCorners, boolean bw) throws IOException, URISyntaxException {
        // toURI throws URISyntaxException for a URL that is not a valid URI, and that exception
        // reaches the caller.
        HttpUriRequest request = new HttpGet(url.toURI());

        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpParams clientParams = httpclient.getParams();
        if (clientParams != null) {
            HttpClientParams.setRedirecting(clientParams, true);
            HttpProtocolParams.setUseExpectContinue(clientParams, false);
        }
        HttpParams requestParams = request.getParams();
        if (requestParams != null) {
            HttpClientParams.setRedirecting(requestParams, true);
            HttpProtocolParams.setUseExpectContinue(requestParams, false);
        }
        try {
            HttpResponse response;
            try {
                httpclient.addRequestInterceptor(new HttpRequestInterceptor() {
                    public void process(final HttpRequest request, final HttpContext context) {
                        if (!request.containsHeader("Accept-Encoding")) {
                            request.addHeader("Accept-Encoding", "gzip");
                        }
                    }
                });

                response = httpclient.execute(request);
            } catch (Exception e) {
                // a failed request yields no image
                return null;
            }
            final StatusLine statusLine = response.getStatusLine();

            int httpStatusCode = (statusLine == null) ? -1 : statusLine.getStatusCode();
            if (httpStatusCode != HttpStatus.SC_OK) {
                throw new IOException("Download failed, HTTP response code "
                        + httpStatusCode + " - " + (statusLine == null ? "null" : statusLine.getReasonPhrase()));
            }
            HttpEntity entity = response.getEntity();
            final byte[] data = EntityUtils.toByteArray(entity);

            // Bodies shorter than 100 bytes are treated as no image.
            if (data == null || data.length < 100) {
                return null;
            }
            // decodeByteArray returns null when the bytes are not a decodable image.
            Bitmap originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (originalBitmap == null) {
                return null;
            }
            // Images fitting within 96 by 96 keep their size: 80x60 stays 80x60, while 200x100
            // falls through to scaling.
            if (originalBitmap.getHeight() <= 96 && originalBitmap.getWidth() <= 96) {
                if (roundCorners) {
                    // Corners are rounded with radius 7 and a white fill, and this happens before
                    // the greyscale step.
                    originalBitmap = Images.getRoundedCornerBitmap(originalBitmap, 7, Color.WHITE);
                }
                if (bw) {
                    originalBitmap = Images.toGreyScale(originalBitmap);
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] array = baos.toByteArray();
                baos.flush();
                baos.close();
                // The bitmap is recycled only after compress has copied its pixels into the
                // stream.
                originalBitmap.recycle();
                return array;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Scales to exactly 96x96 whatever the aspect ratio, so 200x100 becomes 96x96 and
            // loses its 2:1 proportions.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, 96, 96, true);
            if (roundCorners) {
                scaledBitmap = Images.getRoundedCornerBitmap(scaledBitmap, 7, Color.WHITE);
            }
            if (bw) {
                scaledBitmap = Images.toGreyScale(scaledBitmap);
            }
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] byteArray = baos.toByteArray();
            baos.flush();
            baos.close();

            // Both bitmaps are freed once the PNG bytes have been taken.
            originalBitmap.recycle();
            scaledBitmap.recycle();

            return byteArray;
        } finally {
            // Shuts down the per-call client even when an exception or an early return leaves the
            // try block.
            httpclient.getConnectionManager().shutdown();
        }
    }

}
