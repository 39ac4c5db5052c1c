package org.midaza.launch.zipjar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 *  Handler for the zipjar protocol: zipjar:<zip file URL>?/<entry> reads
 *  that entry of the zip file, such as a jar file nested in a zip module.
 */
public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URLConnection(url) {
            public void connect() {
            }

            @Override
            public InputStream getInputStream() throws IOException {
                //  the path is the zip file URL, the query the entry name behind a '/'
                String entryName = url.getQuery();
                if (entryName == null || !entryName.startsWith("/"))
                    throw new MalformedURLException("No zip entry in " + url);
                final ZipFile zip;
                try {
                    zip = new ZipFile(new File(new URI(url.getPath())));
                } catch (IllegalArgumentException | URISyntaxException e) {
                    throw new MalformedURLException("Incorrect zip file URL in " + url + ": " + e);
                }
                ZipEntry entry = zip.getEntry(entryName.substring(1));
                if (entry == null) {
                    zip.close();
                    throw new FileNotFoundException("Entry not found: " + url);
                }

                //  close the zip file with the entry's stream
                return new FilterInputStream(zip.getInputStream(entry)) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        zip.close();
                    }
                };
            }
        };
    }
}
