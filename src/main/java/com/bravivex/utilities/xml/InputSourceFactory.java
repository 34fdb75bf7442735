package com.bravivex.utilities.xml;

import com.bravivex.utilities.io.InputStreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

/**
 * SAX input for XML resources, with compression detected as in {@link InputStreamFactory}. The
 * system id is set to the resource's URL, so that relative references resolve against it.
 */
public final class InputSourceFactory {

    private static final Pattern URL_SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]+:.*", Pattern.DOTALL);

    private InputSourceFactory() {
    }

    /**
     * @param url the location of the XML
     * @return the input source
     * @throws IOException if the resource cannot be opened
     */
    public static InputSource createAutoDetectCompressionInputSource(URL url) throws IOException {
        Properties props = new Properties();
        props.setProperty("url", url.toExternalForm());
        InputSource source = new InputSource(InputStreamFactory.createAutoDetectCompressionInputStream(props, "url"));
        source.setSystemId(url.toExternalForm());
        return source;
    }

    /**
     * @param props the properties holding the location and any HTTP settings
     * @param urlPropertyKey the key of the location property: a path or a URL
     * @return the input source
     * @throws IOException if the resource cannot be opened
     */
    public static InputSource createAutoDetectCompressionInputSource(Properties props, String urlPropertyKey)
            throws IOException {
        String location = props.getProperty(urlPropertyKey);
        if (location == null) {
            throw new FileNotFoundException("no location given in property \"" + urlPropertyKey + "\"");
        }
        InputSource source = new InputSource(InputStreamFactory.createAutoDetectCompressionInputStream(props, urlPropertyKey));
        location = location.trim();
        source.setSystemId(URL_SCHEME.matcher(location).matches() ? location : new File(location).toURI().toString());
        return source;
    }
}
