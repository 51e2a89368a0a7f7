package com.blogspot.dordenix.news.rss;

import android.net.Uri;

import com.blogspot.dordenix.news.commons.Strings;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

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

/**
 * Предоставляет средства, позволяющие загружать XML документы с RSS полботой и парсить их
 *
 */
public class RSSReader implements Closeable {
    /**
     * The reader owns this client: close() shuts down its connection manager, so a client passed
     * in cannot serve other callers afterwards.
     */
    private final DefaultHttpClient httpclient;
    private final RSSParserSPI parser;

    public RSSReader(DefaultHttpClient client, RSSParserSPI parser) {
        this.httpclient = client;
        this.parser = parser;
    }

    public RSSReader(DefaultHttpClient client, RSSConfig config) {
        this(client, new RSSParser(config));
    }

    public RSSReader(RSSConfig config) {
        this(new DefaultHttpClient(), new RSSParser(config));
    }

    public RSSReader() {
        this(new DefaultHttpClient(), new RSSParser(new RSSConfig()));
    }

    /**
     * Загружает RSS документ, находящийся по указанному адресу, а затем парсит
     *
     * @param uri адрес, по которому находится RSS документ
     * @return распарсенный RSS документ
     * @throws RSSReaderException если сервер ответил кодом, отличным от 200
     */
    public RSSFeed load(String uri) throws RSSReaderException {

        // Redirects are followed and Expect: 100-continue is turned off. This is set on both the
        // client params and the request params so that the two agree.
        HttpUriRequest request = new HttpGet(uri);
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

        Reader in = null;
        try {
            // Gzip is asked for only when no Accept-Encoding header is set yet. Decoding relies on
            // the Content-Encoding header passed on below. A reader that loads again keeps one
            // such interceptor, not one per load.
            final HttpRequestInterceptor gzipInterceptor = new HttpRequestInterceptor() {
                public void process(final HttpRequest request, final HttpContext context) {
                    if (!request.containsHeader("Accept-Encoding")) {
                        request.addHeader("Accept-Encoding", "gzip");
                    }
                }
            };
            httpclient.removeRequestInterceptorByClass(gzipInterceptor.getClass());
            httpclient.addRequestInterceptor(gzipInterceptor);

            HttpResponse response = httpclient.execute(request);
            final StatusLine statusLine = response.getStatusLine();
            final Header contentEncoding = response.getFirstHeader("Content-Encoding");
            final Header contentType = response.getFirstHeader("Content-Type");

            // Any status other than exactly 200 becomes a checked RSSReaderException. That
            // includes other 2xx codes and redirects that were not followed.
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                // The body is consumed so that the connection is given back to the client.
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
                throw new RSSReaderException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }
            HttpEntity entity = response.getEntity();
            // The whole body is read into a string before parsing.
            String body = Strings.httpEntityToString(entity, contentEncoding, contentType);
            in = new StringReader(body);
            final RSSFeed feed = parser.parse(in);
            // A feed without its own link gets the requested address as its link.
            if (feed.getLink() == null) {
                feed.setLink(Uri.parse(uri));
            }
            return feed;

        } catch (ClientProtocolException e) {
            throw new RSSRuntimeException(e);
        } catch (IOException e) {
            throw new RSSRuntimeException(e);
        } finally {
            // in is still null here if the request failed before parsing.
            Resources.closeQuietly(in);
        }
    }

    public void close() {
        httpclient.getConnectionManager().shutdown();
    }
}
