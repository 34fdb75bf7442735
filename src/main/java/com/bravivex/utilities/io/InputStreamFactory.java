package com.bravivex.utilities.io;

import com.bravivex.utilities.io.http.HttpAuthenticationType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Opens resources named by a property: a file path, a {@code file:} URL or an {@code http(s):} URL.
 * HTTP requests use the properties {@code http-authentication} (a {@link HttpAuthenticationType}
 * description), {@code http-username}, {@code http-password} and {@code http-headers}
 * ({@code Name: value} pairs separated by ';' or line breaks). Compressed content is detected
 * from its first bytes: gzip is unpacked, and a zip archive gives its first file entry.
 */
public final class InputStreamFactory {

    /** Property key used when no key is given. */
    static final String DEFAULT_URL_KEY = "url";

    /** A URL scheme of two or more characters, so that "C:\..." stays a file path. */
    private static final Pattern URL_SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]+:.*", Pattern.DOTALL);

    private InputStreamFactory() {
    }

    /**
     * Opens the resource named by the property {@code url}.
     *
     * @param props the properties holding the location and any HTTP settings
     * @return the content, uncompressed
     * @throws IOException if the resource cannot be opened
     */
    public static InputStream createAutoDetectCompressionInputStream(Properties props) throws IOException {
        return createAutoDetectCompressionInputStream(props, DEFAULT_URL_KEY);
    }

    /**
     * Opens the resource named by a property.
     *
     * @param props the properties holding the location and any HTTP settings
     * @param urlPropertyKey the key of the location property
     * @return the content, uncompressed
     * @throws java.net.MalformedURLException if the location is an invalid URL
     * @throws FileNotFoundException if the property is missing or nothing is found at the location
     * @throws IOException if the resource cannot be read
     */
    public static InputStream createAutoDetectCompressionInputStream(Properties props, String urlPropertyKey)
            throws IOException {
        String location = props.getProperty(urlPropertyKey);
        if (location == null) {
            throw new FileNotFoundException("no location given in property \"" + urlPropertyKey + "\"");
        }
        return uncompress(open(props, location.trim()));
    }

    /**
     * Tells whether the resource named by a property can be opened.
     *
     * @param props the properties holding the location and any HTTP settings
     * @param urlPropertyKey the key of the location property
     * @return true if the resource exists and can be read
     */
    public static boolean fileExistsAtUrl(Properties props, String urlPropertyKey) {
        String location = props.getProperty(urlPropertyKey);
        if (location == null) {
            return false;
        }
        try {
            open(props, location.trim()).close();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Opens one entry of a zip archive, such as a jar file. Closing the stream closes the archive.
     *
     * @param archivePath the path of the archive
     * @param entryName the name of the entry
     * @return the content of the entry, or null if the archive has no such entry
     * @throws FileNotFoundException if there is no archive at the path
     * @throws IOException if the archive cannot be read
     */
    public static InputStream createZipFileStream(String archivePath, String entryName) throws IOException {
        File file = new File(archivePath);
        if (!file.isFile()) {
            throw new FileNotFoundException(archivePath);
        }
        final ZipFile zip = new ZipFile(file);
        ZipEntry entry = zip.getEntry(entryName);
        if (entry == null) {
            zip.close();
            return null;
        }
        return new FilterInputStream(zip.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    zip.close();
                }
            }
        };
    }

    /**
     * Wraps a stream in a reader whose encoding is taken from a byte order mark (UTF-8, UTF-16BE or
     * UTF-16LE), UTF-8 when there is none. The mark itself is not part of the text.
     *
     * @param in the encoded text
     * @return the text
     * @throws IOException if the first bytes cannot be read
     */
    public static Reader createAutodetectEncodingInputStreamReader(InputStream in) throws IOException {
        BufferedInputStream bin = new BufferedInputStream(in);
        byte[] head = peek(bin, 3);
        Charset charset = StandardCharsets.UTF_8;
        int skip = 0;
        if (head.length >= 3 && (head[0] & 0xff) == 0xef && (head[1] & 0xff) == 0xbb && (head[2] & 0xff) == 0xbf) {
            skip = 3;
        } else if (head.length >= 2 && (head[0] & 0xff) == 0xfe && (head[1] & 0xff) == 0xff) {
            charset = StandardCharsets.UTF_16BE;
            skip = 2;
        } else if (head.length >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xfe) {
            charset = StandardCharsets.UTF_16LE;
            skip = 2;
        }
        bin.skipNBytes(skip);
        return new InputStreamReader(bin, charset);
    }

    /**
     * Tells whether a location is a URL rather than a file path.
     */
    static boolean isUrl(String location) {
        return URL_SCHEME.matcher(location).matches();
    }

    /**
     * Opens a location as it is, without looking at compression.
     */
    static InputStream open(Properties props, String location) throws IOException {
        if (!isUrl(location)) {
            return new FileInputStream(location);
        }
        URL url = new URL(location);
        String protocol = url.getProtocol().toLowerCase();
        if (!protocol.equals("http") && !protocol.equals("https")) {
            return url.openStream();
        }
        HttpURLConnection connection = openHttpConnection(props, url, "GET");
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
                throw new FileNotFoundException(location + " (HTTP " + code + ")");
            }
            throw new IOException(location + ": HTTP " + code + " " + connection.getResponseMessage());
        }
        return connection.getInputStream();
    }

    /**
     * Opens an HTTP connection with the method, authentication and headers given by the
     * properties. Nothing is sent yet.
     */
    static HttpURLConnection openHttpConnection(Properties props, URL url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        String auth = props.getProperty("http-authentication");
        if (auth != null && auth.trim().equalsIgnoreCase(HttpAuthenticationType.BASIC.toString())) {
            String user = props.getProperty("http-username", "");
            String password = props.getProperty("http-password", "");
            String token = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            connection.setRequestProperty("Authorization", "Basic " + token);
        } else if (auth != null && !auth.trim().isEmpty()
                && !auth.trim().equalsIgnoreCase(HttpAuthenticationType.NONE.toString())) {
            throw new IOException("unsupported http-authentication: " + auth);
        }
        String headers = props.getProperty("http-headers");
        if (headers != null) {
            for (String header : headers.split("[;\\r\\n]+")) {
                int colon = header.indexOf(':');
                if (colon > 0) {
                    connection.setRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                }
            }
        }
        return connection;
    }

    /**
     * Unpacks gzip content, or gives the first file entry of zip content. Other content is
     * returned as it is.
     */
    private static InputStream uncompress(InputStream raw) throws IOException {
        BufferedInputStream in = new BufferedInputStream(raw);
        byte[] head = peek(in, 4);
        if (head.length >= 2 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b) {
            return new GZIPInputStream(in);
        }
        if (head.length == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
            ZipInputStream zip = new ZipInputStream(in);
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null && entry.isDirectory()) {
                // skip directories
            }
            if (entry == null) {
                zip.close();
                throw new IOException("zip archive without a file entry");
            }
            return zip;
        }
        return in;
    }

    /**
     * Reads up to n bytes and resets the stream to before them.
     */
    private static byte[] peek(BufferedInputStream in, int n) throws IOException {
        in.mark(n);
        byte[] head = in.readNBytes(n);
        in.reset();
        return head;
    }
}
