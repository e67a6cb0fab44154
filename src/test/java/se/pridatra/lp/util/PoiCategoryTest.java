package se.pridatra.lp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class PoiCategoryTest {

    private static void address(DataOutputStream out, String city, String street, String title, int lat, int lon)
            throws IOException {
        String[] fields = { "FR", "", city, "", "75001", street, "" };
        for (int i = 0; i < fields.length; i++) {
            StringIo.writeByteString(out, fields[i]);
        }
        StringIo.writeByteString(out, title);
        StringIo.writeByteString(out, city);
        out.writeInt(lat);
        out.writeInt(lon);
    }

    @Test
    public void addressHitsAreReadSortedByNameWithTheServersChoiceSelected() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeShort(1);
        out.writeShort(0);
        StringIo.writeShortString(out, "2 adresses");
        address(out, "Paris", "Rue de Rivoli", "Rue de Rivoli, Paris", 4886000, 233000);
        address(out, "Paris", "Avenue de l'Opéra", "Avenue de l'Opéra, Paris", 4886800, 233400);

        PoiCategory hits = new PoiCategory(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals(2, hits.size());
        // Read with the Rivoli address first, the hits come back sorted, so the Opéra address is
        // item 0.
        assertEquals("Avenue de l'Opéra, Paris", hits.getItem(0).getName());
        assertEquals("Rue de Rivoli", hits.getItem(1).info.city);
        assertSame(hits.getItem(1), hits.selectedItem);
        assertEquals("2 adresses", hits.subtitle);
        BoundingBox area = hits.getBounds();
        // The bounds span the hits: 4886000 E5 is the lowest latitude, 48.86, and 233400 the
        // greatest longitude, 2.334.
        assertEquals(48.86f, area.minX, 1e-5f);
        assertEquals(2.334f, area.maxY, 1e-5f);
    }
}
