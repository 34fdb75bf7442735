package com.bravivex.utilities.io;

import com.bravivex.utilities.io.http.HttpVerb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Writes text to a location named by a property: a file path or {@code file:} URL, or an
 * {@code http(s):} URL, which receives the text in an HTTP request. The method is the
 * {@code http-write-verb} property ({@link HttpVerb}, POST by default); authentication and headers
 * are those of {@link InputStreamFactory}.
 */
public final class AxiomaWriter {

    private static final Logger LOG = Logger.getLogger(AxiomaWriter.class);

    private AxiomaWriter() {
    }

    /**
     * Writes the text as UTF-8.
     *
     * @param props the properties holding the location and any HTTP settings
     * @param urlPropertyKey the key of the location property
     * @param content the text to write
     * @param overwrite true to replace an existing file; false fails if the file exists
     * @throws IOException if the location is missing or invalid, or the text cannot be written
     */
    public static void write(Properties props, String urlPropertyKey, String content, boolean overwrite)
            throws IOException {
        String location = props.getProperty(urlPropertyKey);
        if (location == null) {
            throw new FileNotFoundException("no location given in property \"" + urlPropertyKey + "\"");
        }
        location = location.trim();
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        if (!InputStreamFactory.isUrl(location)) {
            writeFile(new File(location), bytes, overwrite);
            return;
        }
        URL url = new URL(location);
        String protocol = url.getProtocol().toLowerCase();
        if (protocol.equals("file")) {
            try {
                writeFile(new File(url.toURI()), bytes, overwrite);
            } catch (URISyntaxException | IllegalArgumentException e) {
                throw new IOException("invalid file URL: " + location, e);
            }
        } else if (protocol.equals("http") || protocol.equals("https")) {
            String verb = props.getProperty("http-write-verb", HttpVerb.POST.toString()).trim().toUpperCase();
            if (!verb.equals(HttpVerb.POST.toString()) && !verb.equals(HttpVerb.PUT.toString())) {
                throw new IOException("unsupported http-write-verb: " + verb);
            }
            HttpURLConnection connection = InputStreamFactory.openHttpConnection(props, url, verb);
            if (connection.getRequestProperty("Content-Type") == null) {
                connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            }
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int code = connection.getResponseCode();
            String message = connection.getResponseMessage();
            connection.disconnect();
            if (code >= 400) {
                throw new IOException(location + ": HTTP " + verb + " failed with " + code + " " + message);
            }
            LOG.debug(verb + " " + location + ": HTTP " + code);
        } else {
            throw new IOException("cannot write to " + location);
        }
    }

    private static void writeFile(File file, byte[] bytes, boolean overwrite) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        if (overwrite) {
            Files.write(file.toPath(), bytes);
        } else {
            Files.write(file.toPath(), bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        }
    }
}
