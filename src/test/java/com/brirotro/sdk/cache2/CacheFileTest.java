/*
 * Checks CacheFile.Factory. create records an upstream source into a file while a reader drains
 * it, along with metadata. Once fully read, the recording is closed and hands out no more sources,
 * and open reads the metadata and body back from the file. A file whose upstream was never read
 * through cannot be opened and throws IOException.
 */
package com.brirotro.sdk.cache2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okio.Buffer;
import okio.ByteString;
import okio.Okio;
import okio.Source;

import org.junit.Test;

public class CacheFileTest {

    /**
     * Reads at most 8 bytes per call, so the 20-byte body takes three reads of 8, 8 and 4; -1
     * marks the end. Closing the source afterwards lets the recording finish.
     */
    private static String readAll(Source source) throws IOException {
        Buffer all = new Buffer();
        while (source.read(all, 8) != -1) { }
        source.close();
        return all.readUtf8();
    }

    @Test
    public void aStreamReadOnceIsKeptAndServedAgainFromTheFile() throws IOException {
        File file = Files.createTempFile("cache", ".bin").toFile();
        ByteString metadata = ByteString.encodeUtf8("GET /dataset");
        String body = "HR=72;SPO2=97;RR=14;";

        // The Buffer acts as the upstream. The body reaches the file only as newSource is drained.
        CacheFile recording = CacheFile.Factory.create(file, new Buffer().writeUtf8(body), metadata, 1024);
        assertEquals(body, readAll(recording.newSource()));
        assertTrue(recording.isClosed());
        // The recording closed when its one reader finished, so no further source is handed out.
        assertNull(recording.newSource());

        CacheFile reopened = CacheFile.Factory.open(file);
        assertEquals(metadata, reopened.getMetadata());
        assertEquals(body, readAll(reopened.newSource()));
    }

    @Test(expected = IOException.class)
    public void aCacheLeftHalfWrittenCannotBeOpened() throws IOException {
        File file = Files.createTempFile("cache", ".bin").toFile();
        // Nothing reads the upstream here, so the file is left half written and the open below
        // must throw.
        CacheFile.Factory.create(file, new Buffer().writeUtf8("partial"), ByteString.encodeUtf8("m"), 1024);
        CacheFile.Factory.open(file);
    }
}
