/*
 * Streams a GPX 1.0 document to an OutputStream through a PrintWriter. A caller opens it, writes
 * the header, a track start and a segment start, then points and waypoints, and closes the
 * segment, track and document before close(). writeTrackPoint starts new segments by itself when
 * the time between points exceeds segmentGap, measured from lastPointDate, which waypoints also
 * update. Most writes do nothing while no writer is open.
 */
package usb;

import android.content.Context;
import android.location.Location;

import de.dortetia.aftrack.plugin.mtk.Prefs;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GpxWriter {

    /**
     * UTC timestamps, so the literal 'Z' in the pattern holds for every point.
     */
    public static final SimpleDateFormat timeFormat;

    public static final SimpleDateFormat nameFormat;

    public static DecimalFormat altitudeFormat;

    public PrintWriter writer;

    public long segmentGap;

    /**
     * Time of the last point or waypoint written. It stays null until the first one, so the first
     * point never opens a new segment.
     */
    public Date lastPointDate;

    public String description;

    static {
        timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        nameFormat = new SimpleDateFormat("yyMMdd'_'HHmm");
        nameFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A fixed '.' separator and no grouping keep altitudes independent of the locale, so
        // 1234.56 becomes "1234.6".
        altitudeFormat = new DecimalFormat("0.0");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        altitudeFormat.setGroupingUsed(false);
        altitudeFormat.setDecimalFormatSymbols(symbols);
    }

    public GpxWriter(Context context) {
        this.segmentGap = 3600000L;
        this.writer = null;
        // The preference value is multiplied by 60,000, as minutes to milliseconds, and overwrites
        // the default above. A value of 60 gives 3,600,000.
        this.segmentGap = Prefs.getTimeLimit(context) * 60 * 1000;
    }

    public static String buildTrackName(long time) {
        return "MTK" + nameFormat.format(time);
    }

    public void close() {
        if (this.writer != null) {
            // Closing the PrintWriter also closes the wrapped stream. Nulling the field makes a
            // second close, and the later guarded writes, do nothing.
            this.writer.close();
            this.writer = null;
        }
    }

    public void open(OutputStream out) {
        // The PrintWriter encodes with the platform default charset, the same one writeGpxHeader
        // names in the XML declaration. Output is buffered until flushed or closed.
        this.writer = new PrintWriter(out);
    }

    public void setDescription(String text) {
        this.description = text;
    }

    public void writeTrackStart(Location l) {
        if (this.writer != null) {
            this.writer.println("<trk>");
            this.writer.println("<name>MTK" + nameFormat.format(l.getTime()) + "</name>");
            this.writer.println("<desc><![CDATA[MTK Export " + this.description + "]]></desc>");
        }
    }

    public void writeTrackSegEnd() {
        this.writer.println("</trkseg>");
    }

    public void writeTrackEnd(Location l) {
        if (this.writer != null) {
            this.writer.println("</trk>");
        }
    }

    public void writeGpxEnd() {
        if (this.writer != null) {
            this.writer.println("</gpx>");
        }
    }

    public void writeGpxHeader() {
        if (this.writer != null) {
            this.writer.format("<?xml version=\"1.0\" encoding=\"%s\" standalone=\"yes\"?>\n", Charset.defaultCharset().name());
            this.writer.print("<gpx");
            this.writer.print(" version=\"1.0\"");
            this.writer.print(" creator=\"AFTrack\"");
            this.writer.print(" xmlns=\"http://www.topografix.com/GPX/1/0\"");
            this.writer.println(">");
        }
    }

    public void writeTrackPoint(Location l) {
        if (this.writer != null) {
            Date date = new Date(l.getTime());
            // a time gap larger than the configured limit starts a new segment
            if (this.lastPointDate != null && date.getTime() - this.lastPointDate.getTime() > this.segmentGap) {
                // With a 60-minute gap, points at 10:00:00 and 11:01:00 differ by 3,660,000 ms, so
                // a new segment starts before this point. Exactly 60 minutes apart stays in one
                // segment.
                writeTrackSegEnd();
                writeTrackSegStart(l);
            }
            // Locale.US forces '.' in the coordinates, and six decimals turn 52.5 into
            // "52.500000".
            this.writer.print(String.format(Locale.US, "<trkpt lat=\"%7.6f\" lon=\"%7.6f\">", l.getLatitude(), l.getLongitude()));
            this.writer.print("<ele>" + altitudeFormat.format(l.getAltitude()) + "</ele>");
            this.writer.print("<time>" + timeFormat.format(date) + "</time>");
            this.writer.println("</trkpt>");
            this.lastPointDate = date;
        }
    }

    /**
     * GPX 1.0 allows only track points in a segment; the name and description stay with the track.
     */
    public void writeTrackSegStart(Location l) {
        this.writer.println("<trkseg>");
    }

    public void writeWaypoint(Location l, int wpCount) {
        if (this.writer != null) {
            Date date = new Date(l.getTime());
            this.writer.print(String.format(Locale.US, "<wpt lat=\"%7.6f\" lon=\"%7.6f\">", l.getLatitude(), l.getLongitude()));
            this.writer.print("<ele>" + altitudeFormat.format(l.getAltitude()) + "</ele>");
            this.writer.print("<time>" + timeFormat.format(date) + "</time>");
            // wpCount is taken as zero-based, so 0 gives the name "Wpt00001".
            this.writer.print("<name>" + String.format("Wpt%05d", wpCount + 1) + "</name>");
            this.writer.println("</wpt>");
            // Waypoints also reset the gap clock, so a waypoint between two distant points can
            // prevent a segment split.
            this.lastPointDate = date;
        }
    }
}
