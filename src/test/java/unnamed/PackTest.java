/*
 * Builds a ResourcePack from raw bytes (a short string, an int, the entry count, the entry names,
 * then each entry's length and bytes) and checks lookups by name.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class PackTest {
    @Test
    public void entriesAreFoundBySlashName() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        MapTest.shortString(out, "pack");
        out.writeInt(1);
        out.writeShort(2);
        MapTest.shortString(out, "a.png");
        MapTest.shortString(out, "b.dat");
        out.writeInt(2);
        out.write(new byte[] { 1, 2 });
        out.writeInt(1);
        out.write(new byte[] { 3 });
        ResourcePack pack = new ResourcePack(bytes.toByteArray());
        assertArrayEquals(new byte[] { 1, 2 }, pack.getEntry("/a.png"));
        assertArrayEquals(new byte[] { 3 }, pack.getEntry("/b.dat"));
        // Only names with a leading slash match: an unknown name and a stored name without the
        // slash both give null.
        assertNull(pack.getEntry("/c.png"));
        assertNull(pack.getEntry("a.png"));
    }
}
