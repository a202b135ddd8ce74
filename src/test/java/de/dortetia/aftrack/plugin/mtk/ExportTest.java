/*
 * Export tests against the test base's simulated logger and screen. They cover a download over
 * Bluetooth, the parsing of hand-built dump files through the screen's exportLogFile, and
 * GpxWriter's segment split. Dumps come from the Dump builder, whose sectors, points, markers and
 * raw records let each test choose the fields and the record layout. The GPX text the host would
 * get is read back from the file named in the screen's result intent and checked by counting tags.
 */
package de.dortetia.aftrack.plugin.mtk;

import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.Host;
import logger.Dump;
import usb.GpxWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExportTest extends LoggerTestBase {

    /**
     * split with limit -1 keeps trailing empty pieces, so the count stays exact even when the text
     * ends with part; for example, "a<b<b" split on "<b" gives three pieces, so the count is 2.
     * part is a regular expression, and the tags used here match literally.
     */
    public static int occurrences(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    /**
     * Runs an export from the screen and returns the GPX file that the host gets.
     */
    public String exportFromLogger() throws InterruptedException, IOException {
        screen.exportButton.performClick();
        // The export counts as finished once the message ends with "Points"; the wait gives up
        // after 60000 ms.
        Host.idleUntil(() -> screen.messageView.getText().toString().endsWith("Points"), 60000);
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("route", false));
        return resultGpx();
    }

    /**
     * The GPX file that the screen's result names; empty when it names none.
     */
    public String resultGpx() throws IOException {
        final Intent result = shadowOf(screen).getResultIntent();
        // The path comes from the result intent's data URI; when there is no data the test sees an
        // empty string.
        return result.getData() == null ? "" : new String(Files.readAllBytes(new File(result.getData().getPath()).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Parses a dump as the screen parses a download; empty when no point came out.
     */
    public String parse(byte[] dump) throws IOException {
        final File file = new File(PluginMTK.exportPath, "dump.bin");
        Files.write(file.toPath(), dump);
        // Clearing the data first means a parse that writes no file returns "" instead of the file
        // from an earlier parse.
        shadowOf(screen).getResultIntent().setData(null);
        screen.exportLogFile(file.getPath());
        return resultGpx();
    }

    @Test
    public void exportDownloadsTheMemoryAndHandsTheGpxToTheHost() throws Exception {
        logger.load(threePoints(), 3);
        connectBluetooth();
        final String gpx = exportFromLogger();
        assertEquals(app.getString(R.string.end_export) + " 3 Points", screen.messageView.getText().toString());
        assertEquals(3, occurrences(gpx, "<trkpt"));
        assertEquals(1, occurrences(gpx, "<trkseg>"));
        assertTrue(gpx.contains("<trkpt lat=\"48.100000\" lon=\"11.500000\"><ele>520.0</ele><time>2023-11-14T22:13:20Z</time>"));
        // With reads of 0x800 bytes, the download takes two chunks, at 0 and at 0x800, and reads
        // each exactly once.
        assertEquals(1, count("PMTK182,7,00000000,00000800"));
        assertEquals(1, count("PMTK182,7,00000800,00000800"));
        // a logger that logs is paused for the download and resumed after it
        assertTrue(logger.received.indexOf("PMTK182,5") < logger.received.indexOf("PMTK182,7,00000000,00000800"));
        assertEquals(1, count("PMTK182,4"));
        // The progress dialog is closed by the time the export ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void chunkAndTimeLimitSettingsChangeTheExport() throws Exception {
        // A chunk of "4096" makes each read 0x1000 bytes long, as the first assertions below
        // check.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("chunk", "4096").putString("timelimit", "1").commit();
        logger.load(new Dump().sector(3, Dump.POINT_FORMAT)
                .point(T0, 2, 48.1, 11.5, 520f)
                .point(T0 + 30, 2, 48.2, 11.6, 530f)
                .point(T0 + 100, 2, 48.3, 11.7, 540f).bytes(), 3);
        connectBluetooth();
        final String gpx = exportFromLogger();
        assertEquals(1, count("PMTK182,7,00000000,00001000"));
        assertEquals(0, count("PMTK182,7,00000000,00000800"));
        // With a time limit of "1", three points spread over 100 seconds are split into two
        // segments.
        assertEquals(2, occurrences(gpx, "<trkseg>"));
        assertEquals(3, occurrences(gpx, "<trkpt"));
    }

    @Test
    public void invalidFixesBadChecksumsAndErasedSpaceAreSkipped() throws IOException {
        open();
        final byte[] dump = new Dump().sector(0xFFFF, Dump.POINT_FORMAT)
                .point(T0, 2, 48.1, 11.5, 520f)
                .point(T0 + 10, 1, 48.1, 11.5, 520f)
                .point(T0 + 20, 2, 48.1, 11.5, 520f)
                .sector(1, Dump.POINT_FORMAT)
                .point(T0 + 30, 4, 48.2, 11.6, 530f).bytes();
        // the third record's checksum no longer matches
        dump[512 + 28 * 3 - 1] ^= 1;
        final String gpx = parse(dump);
        // Of the four records, the one with fix value 1 and the one with the broken checksum drop
        // out. The T0 point stays, and so does the point 30 s later in the next sector, whose time
        // shows as 22:13:50.
        assertEquals(2, occurrences(gpx, "<trkpt"));
        assertTrue(gpx.contains("<time>2023-11-14T22:13:50Z</time>"));
        assertEquals(app.getString(R.string.end_export) + " 2 Points", screen.messageView.getText().toString());

        // A dump whose only point has fix value 3 yields no point, so no file is written and parse
        // returns an empty string.
        assertEquals("", parse(new Dump().sector(1, Dump.POINT_FORMAT).point(T0, 3, 48.1, 11.5, 520f).bytes()));
    }

    @Test
    public void markerPacketsAndTheWaypointFieldChangeTheRecords() throws IOException {
        open();
        final int timeLatLon = 0x0D;
        final int withWaypointField = Dump.POINT_FORMAT | (1 << 17);
        // After the first marker, records carry only time, latitude and longitude. After the
        // second, each record carries time, a two-byte value, latitude, longitude, altitude and
        // the waypoint field, built field by field below.
        final String gpx = parse(new Dump().sector(3, Dump.POINT_FORMAT)
                .point(T0, 2, 48.1, 11.5, 520f)
                .marker(2, timeLatLon)
                .record().le(T0 + 60, 4).f64(48.2).f64(11.6).end()
                .marker(2, withWaypointField)
                .record().le(T0 + 120, 4).le(2, 2).f64(48.3).f64(11.7).f32(540f).le(8, 2).end()
                .record().le(T0 + 180, 4).le(2, 2).f64(48.4).f64(11.8).f32(550f).le(9, 2).end().bytes());
        assertEquals(3, occurrences(gpx, "<trkpt"));
        // The record without an altitude field gets an elevation of 0.0.
        assertTrue(gpx.contains("lat=\"48.200000\" lon=\"11.600000\"><ele>0.0</ele>"));
        // the waypoint is kept as waypoint and as track point; a value above 8 is no record
        assertEquals(1, occurrences(gpx, "<wpt"));
        assertTrue(gpx.contains("<wpt lat=\"48.300000\" lon=\"11.700000\">"));
    }

    @Test
    public void holuxLayoutReadsCompactRecordsAndWaypoints() throws IOException {
        open();
        final int timeLatLonAlt = 0x1D;
        final Dump dump = new Dump().sector(3, timeLatLonAlt).holux("GR245 LOGGER");
        // The altitude is written as the upper three bytes of the float's bits; 512, 513 and 514
        // all have a zero lowest byte, so they come back exact.
        dump.record().le(T0, 4).f32(48.5f).f32(11.25f).le(Float.floatToIntBits(512f) >> 8, 3).holuxEnd();
        dump.holux("WAYPNT");
        dump.record().le(T0 + 60, 4).f32(48.75f).f32(11.5f).le(Float.floatToIntBits(513f) >> 8, 3).holuxEnd();
        dump.record().le(T0 + 120, 4).f32(49f).f32(11.75f).le(Float.floatToIntBits(514f) >> 8, 3).holuxEnd();
        final String gpx = parse(dump.bytes());
        assertEquals(2, occurrences(gpx, "<trkpt"));
        assertTrue(gpx.contains("<trkpt lat=\"48.500000\" lon=\"11.250000\"><ele>512.0</ele>"));
        assertEquals(1, occurrences(gpx, "<wpt"));
        assertTrue(gpx.contains("<wpt lat=\"48.750000\" lon=\"11.500000\"><ele>513.0</ele>"));

        final Dump waypointOnly = new Dump().sector(1, timeLatLonAlt).holux("WAYPNT");
        waypointOnly.record().le(T0, 4).f32(48.5f).f32(11.25f).le(Float.floatToIntBits(512f) >> 8, 3).holuxEnd();
        final String waypoints = parse(waypointOnly.bytes());
        assertEquals(1, occurrences(waypoints, "<wpt"));
        // A dump holding only waypoints writes no <trk> element at all.
        assertEquals(0, occurrences(waypoints, "<trk>"));
    }

    @Test
    public void gpxWriterStartsASegmentOnlyAfterAGapLongerThanTheLimit() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final GpxWriter writer = new GpxWriter(app);
        writer.open(out);
        final Location first = new Location("pt");
        first.setTime(T0 * 1000);
        writer.writeGpxHeader();
        writer.writeTrackStart(first);
        writer.writeTrackSegStart(first);
        // Points at 0, 15, 31 and 32 minutes give gaps of 15, 16 and 1 minutes.
        for (long minutes : new long[] {0, 15, 31, 32}) {
            final Location l = new Location("pt");
            l.setTime((T0 + minutes * 60) * 1000);
            writer.writeTrackPoint(l);
        }
        writer.writeTrackSegEnd();
        writer.writeTrackEnd(first);
        writer.writeGpxEnd();
        writer.close();
        final String gpx = out.toString();
        assertEquals(2, occurrences(gpx, "<trkseg>"));
        assertEquals(2, occurrences(gpx, "</trkseg>"));
        // The second segment starts after the 15-minute point at 22:28:20, so the 16-minute gap
        // split the track and the 15-minute gap did not.
        assertTrue(gpx.indexOf("<trkseg>", gpx.indexOf("<trkseg>") + 1) > gpx.indexOf("2023-11-14T22:28:20Z"));
        assertTrue(gpx.endsWith("</gpx>\n"));
    }
}
