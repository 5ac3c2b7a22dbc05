/*
 * Checks two file helpers: back-to-back calls to getDateFileName must give distinct names,
 * Utils.copy must reproduce a file byte for byte, and AssetsUtils.copyFileSecurity must still
 * close its input when writing fails.
 */
package puzzles.engine.utils;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UtilsTest {
    @Test
    public void twoSavesInOneSecondGetDifferentNames() {
        assertNotEquals(Utils.getDateFileName(), Utils.getDateFileName());
    }

    @Test
    public void copyCopiesAFileAndAFailedCopyStillClosesItsInput() throws IOException {
        File file = File.createTempFile("utils", ".bin");
        byte[] data = new byte[20000];
        // A nonzero last byte means a copy of the right length that leaves its tail zero still
        // fails the comparison.
        data[19999] = 7;
        Files.write(file.toPath(), data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Utils.copy(file, out);
        assertArrayEquals(data, out.toByteArray());

        final boolean[] closed = {false};
        ByteArrayInputStream in = new ByteArrayInputStream(data) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // Every write throws, so the copy fails on its first byte and the test reaches the cleanup
        // path.
        OutputStream full = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        };
        try {
            com.wisesharksoftware.util.AssetsUtils.copyFileSecurity(in, full);
            // Reached only if no IOException escapes the copy.
            fail();
        } catch (IOException expected) {
            assertTrue(closed[0]);
        }
    }
}
