/*
 * Unit tests of the formats the app depends on, each calling the static or pure code directly
 * without starting an activity. The file-title test builds real folders in a temporary directory,
 * while the others work only on strings and numbers.
 */
package ru.pelrevel.full.hfpager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.pelrevel.full.hfpager.AppTestSupport.writeFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;

/** The rules the jobs rest on: GPS codes, coordinates, file names, number parsing, the CRC. */
@RunWith(AppTestSupport.Runner.class)
public class RulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gpsCodeRoundTripAndCorruption() {
        TGps64 g = new TGps64();
        // Encodes id, Unix time, latitude, longitude and accuracy into a 23-character code.
        String code = g.Encode(1234, 1765500000L, -55.001, -82.999, 3.6);
        assertEquals(23, code.length());
        TGpsPosition p = new TGpsPosition();
        assertEquals(0, g.Decode(code, p));
        assertEquals(1234, p.Id);
        assertEquals(1765500000L, p.Utime);
        assertEquals(-55.001, p.Lat, 1e-5);
        assertEquals(-82.999, p.Lon, 1e-5);
        // Accuracy is stored coarser than it is given: 3.6 decodes as 4.0.
        assertEquals(4.0, p.Accuracy, 0);

        // DecodeFirstRecord returns where the code starts in the text: "#(no) x " is 8 characters
        // long.
        assertEquals(8, g.DecodeFirstRecord("#(no) x " + code, p));
        char c = code.charAt(10);
        // Changing a single character at position 10 must make both decoders return a negative
        // value.
        String corrupted = code.substring(0, 10) + (c == 'A' ? 'B' : 'A') + code.substring(11);
        assertTrue(g.Decode(corrupted, p) < 0);
        assertTrue(g.DecodeFirstRecord("text " + corrupted, p) < 0);
        // A latitude of 91 is out of range, so Encode returns an empty string.
        assertEquals("", g.Encode(1, 0, 91.0, 0, 0));
    }

    @Test
    public void coordinatesInText() {
        double[] c = new double[2];
        // The result tells the marker case, 0 for =x and 1 for =X; each kind of error has its own
        // negative code.
        assertEquals(0, MainActivity.GetCoordinatesX("=x55.75,37.61,", c));
        assertArrayEquals(new double[]{55.75, 37.61}, c, 0);
        assertEquals(1, MainActivity.GetCoordinatesX("=X-33.9,151.2", c));
        // Latitude above 90 gives -8 and below -90 gives -7; longitude above 180 gives -10 and
        // below -180 gives -9.
        assertEquals(-8, MainActivity.GetCoordinatesX("=x91,0", c));
        assertEquals(-7, MainActivity.GetCoordinatesX("=x-91,0", c));
        assertEquals(-10, MainActivity.GetCoordinatesX("=x10,181", c));
        assertEquals(-9, MainActivity.GetCoordinatesX("=x10,-181", c));
        assertEquals(-5, MainActivity.GetCoordinatesX("=xA,1", c));
        assertEquals(-3, MainActivity.GetCoordinatesX("=x,1", c));
        // FindCoordinatesX skips the invalid first marker and fills in the next valid one; with no
        // marker at all it returns -100.
        assertEquals(0, MainActivity.FindCoordinatesX("see =x91,0 and =x1.5,2.5 here", c));
        assertArrayEquals(new double[]{1.5, 2.5}, c, 0);
        assertEquals(-100, MainActivity.FindCoordinatesX("no coordinates", c));
    }

    @Test
    public void fileTitlesAndIconsByNameShape() throws Exception {
        File root = tmp.getRoot();
        File wea = new File(root, "2026-12-10.IWX");
        writeFile(wea, "x.tmp", "hidden");
        // The folder title counts x.tmp, "(1)", yet getChilds lists none of it; an .IWX folder
        // uses the weather folder icon.
        FileItem weaDir = new FileItem(wea);
        assertEquals("10.12.2026 (1)", weaDir.getTitle());
        assertEquals(R.drawable.folder_wea, weaDir.getIconResource());
        assertEquals(0, weaDir.getChilds().size());
        FileItem other = new FileItem(new File(root, "other"));
        new File(root, "other").mkdirs();
        // A folder name that is not a date gets the placeholder title and the empty_folder icon.
        assertEquals("??.??.??", other.getTitle());
        assertEquals(R.drawable.empty_folder, other.getIconResource());

        File dir = new File(root, "2026-12-10.MSG");
        assertEquals("??:??:??\r\nshort", new FileItem(writeFile(dir, "a.TXT", "short")).getTitle());
        // The weather icon code, 10n, sits at a fixed offset in the name and selects wx10n; the
        // title then has no time part.
        String weather = "120000-WEA-0000000000000000000000000" + "10n" + "-WEA.TXT";
        FileItem w = new FileItem(writeFile(dir, weather, "Rain"));
        assertEquals("\r\nRain", w.getTitle());
        assertEquals(R.drawable.wx10n, w.getIconResource());
        assertEquals(R.drawable.file_err, new FileItem(writeFile(dir, "120000-RE-0-x.TXT", "")).getIconResource());
        assertEquals(R.drawable.file_bea_err, new FileItem(writeFile(dir, "120000-BE-0-x.TXT", "")).getIconResource());
        assertEquals(R.drawable.file_ok_gate, new FileItem(writeFile(dir, "120000-GO-0-x.TXT", "")).getIconResource());
        FileItem failed = new FileItem(writeFile(dir, "120000-S1-0N-x.TXT", "t"));
        // The -S1-0N- part shows as "(1,ERR)" with the error icon.
        assertEquals("12:00:00  (1,ERR)\r\nt", failed.getTitle());
        assertEquals(R.drawable.file_err, failed.getIconResource());

        // A GPS code found in the body is decoded and appended to the title; a time of 0 shows as
        // 01.01.1970 00:00:00 UTC.
        String code = new TGps64().Encode(77, 0, 10.5, 20.25, 9);
        FileItem withGps = new FileItem(writeFile(dir, "120100-RO-0-x.TXT", "pos " + code));
        assertTrue(withGps.getTitle(), withGps.getTitle().endsWith(
                "\r\n-+-\r\nID: 77 Time: 01.01.1970 00:00:00 UTC\r\nLat=10.50000  Lon=20.25000  Accuracy: 9 m"));
    }

    @Test
    public void numberParsing() {
        // atoi skips leading non-digits and keeps a sign; a lone "+" and an overflowing value both
        // give 0.
        assertEquals(-12, NativeLib.atoi("abc-12x"));
        assertEquals(0, NativeLib.atoi("+"));
        assertEquals(0, NativeLib.atoi("99999999999"));
        assertEquals(77, NativeLib.atoi("00077-x.TXT"));
        // atod stops at the comma but does not skip a leading letter, so "x1.5" gives 0; the
        // two-argument form returns its default for empty or malformed text.
        assertEquals(55.7558, NativeLib.atod("55.7558,37"), 0);
        assertEquals(0, NativeLib.atod("x1.5"), 0);
        assertEquals(400.0, NativeLib.atod("", 400.0), 0);
        assertEquals(400.0, NativeLib.atod("1.2.3", 400.0), 0);
        // atoi2 reads only the leading digits: "13:40" → 13.
        assertEquals(13, MainActivity.atoi2("13:40"));
        assertEquals(4, MainActivity.atoi2("4x"));
    }

    @Test
    public void crc16Ccitt() {
        int crc = 0xFFFF;
        // "123456789" from 0xFFFF yields 0x29B1, the standard check value for CRC-16/CCITT-FALSE.
        for (byte b : "123456789".getBytes())
            crc = HfpUtils.crc16ccit(b, crc);
        assertEquals(0x29B1, crc);
    }
}
