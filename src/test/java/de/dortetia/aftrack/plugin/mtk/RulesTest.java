/*
 * Checks, without a running logger, the rules PluginMTK follows for single messages. These cover
 * checksums, hex decoding, which answers handleResponse accepts and what they set, how queued
 * commands advance and are resent, and how dump lines are appended to the export file. It also
 * checks the TrackLog texts and the time-limit preference. Commands go to a RecordingLink set as
 * the screen's connection, so the written lines can be compared in order.
 */
package de.dortetia.aftrack.plugin.mtk;

import android.preference.PreferenceManager;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import usb.TrackLog;
import usb.UsbServiceBase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class RulesTest extends LoggerTestBase {

    /**
     * A link that keeps what is written to it.
     */
    public static class RecordingLink extends UsbServiceBase {
        /**
         * Keeps every written line in order, so index n holds the (n+1)-th line sent.
         */
        public final List<String> written = new ArrayList<>();

        /**
         * The connection calls do nothing, so the screen can send without any device.
         */
        @Override
        public void connect(String deviceName) {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public void restart() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void write(String data) {
            written.add(data);
        }

        @Override
        public void onCommandTimeout() {
        }
    }

    @Test
    public void checksumIsLowercaseHexAndPadded() {
        assertEquals("32", PluginMTK.computeChecksum("$PMTK101"));
        assertEquals("3c", PluginMTK.computeChecksum("$PMTK182,2,7"));
        // "0a" shows that a single-digit checksum gets a leading zero.
        assertEquals("0a", PluginMTK.computeChecksum("$PMTK182,2,10"));
    }

    @Test
    public void hexToBytesTakesPairsAndRejectsOddOrNonHexText() {
        open();
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, screen.hexToBytes("0AFF"));
        // Three characters give an odd count and are rejected. "ZZ" has an even length and fails
        // in the number parse instead.
        assertThrows(IllegalArgumentException.class, () -> screen.hexToBytes("ABC"));
        assertThrows(NumberFormatException.class, () -> screen.hexToBytes("ZZ"));
    }

    @Test
    public void handleResponseKeepsOnlyChecksummedPmtkLines() {
        open();
        assertFalse(screen.handleResponse("$GPRMC,120000.000,A,4807.0380,N,01131.0000,E*00"));
        // Without the '*' field the line is refused and nothing changes, as usedMemory staying 0
        // shows.
        assertFalse(screen.handleResponse("$PMTK182,3,8,00001A2B"));
        assertEquals(0, screen.deviceState.usedMemory);
        // Hex 00001A2B is 6699 (4096 + 2560 + 32 + 11). The trailing carriage return is tolerated.
        assertTrue(screen.handleResponse("$PMTK182,3,8,00001A2B*00\r"));
        assertEquals(6699, screen.deviceState.usedMemory);
        // A value that is not hex is still accepted as a line, and logInterval reads 0 afterwards.
        assertTrue(screen.handleResponse("$PMTK182,3,3,abc*00"));
        assertEquals(0, screen.deviceState.logInterval);
        assertTrue(screen.handleResponse("$PMTK001,182,2,3*00"));
        assertEquals(3, screen.deviceState.addressStatus);
    }

    @Test
    public void versionAnswerEndsTheStatusAndEnablesClearAndExportWhenRecordsExist() {
        open();
        // Before any answer reporting records, the version answer leaves clear and export
        // disabled. After the answer carrying 2, the same version answer enables both.
        screen.handleResponse("$PMTK182,3,12,00000001*00");
        assertFalse(screen.clearButton.isEnabled() || screen.exportButton.isEnabled());
        screen.handleResponse("$PMTK182,3,10,00000002*00");
        screen.handleResponse("$PMTK182,3,12,00000001*00");
        assertTrue(screen.clearButton.isEnabled() && screen.exportButton.isEnabled());
    }

    @Test
    public void firmwareAnswerSetsTheModelFromTheProductId() {
        open();
        assertTrue(screen.handleResponse("$PMTK705,AXN_1.3,0005,GR-245,1.0*00"));
        assertEquals("AXN_1.3, 0005, GR-245, 1.0", screen.deviceState.firmwareVersion);
        assertEquals("Holum M-24", screen.deviceState.modelName);
        assertTrue(screen.deviceState.holumModel);
    }

    @Test
    public void anAnswerContainingTheExpectedTextSendsTheNextCommand() {
        open();
        final RecordingLink link = new RecordingLink();
        screen.setConnection(link);
        // Only the first command is written. The other two wait in the queue until an answer
        // contains the expected text of the command before them.
        screen.sendCommand("$PMTK604", "$");
        screen.sendCommand("$PMTK605", "$PMTK705,");
        screen.sendCommand("$PMTK182,2,1", "$PMTK182,3,1,");
        assertEquals(1, link.written.size());
        // This answer contains "$", the first command's expected text, so the second command goes
        // out with '*', its checksum and CRLF appended.
        screen.handleResponse("$PMTK500,1000,0,0,0.0,0.0*00");
        assertEquals("$PMTK605*31\r\n", link.written.get(1));
        screen.handleResponse("$PMTK704,1*00");
        assertEquals(2, link.written.size());
        screen.handleResponse("$PMTK705,R,0002,M*00");
        assertEquals(3, link.written.size());
        // The last expected answer empties the queue and leaves no command waiting.
        screen.handleResponse("$PMTK182,3,1,1*00");
        assertTrue(PluginMTK.commandIdle);
    }

    @Test
    public void resendPutsAHotStartFirstAndTheFailedCommandLast() {
        open();
        final RecordingLink link = new RecordingLink();
        screen.setConnection(link);
        screen.sendCommand("$PMTK182,2,3", "$PMTK182,3,3,");
        screen.sendCommand("$PMTK182,2,4", "$PMTK182,3,4,");
        // The resend writes the hot start first. After the next two answers, the fourth write is
        // the failed command again.
        screen.resendCommand();
        assertEquals("$PMTK101*32\r\n", link.written.get(1));
        screen.handleResponse("$PMTK010,001*2E");
        screen.handleResponse("$PMTK182,3,4,0*00");
        assertEquals("$PMTK182,2,3*38\r\n", link.written.get(3));
    }

    @Test
    public void dumpLinesAreAppendedAndABrokenOneIsSkipped() throws IOException {
        open();
        // The file is appended to, so it is deleted first to make the bytes start empty.
        final File bin = new File(PluginMTK.exportPath, "mtk_out.bin");
        bin.delete();
        // Dump lines return false, yet their data is still written to the file.
        assertFalse(screen.handleResponse("$PMTK182,8,00000000,0AFF*00"));
        screen.handleResponse("$PMTK182,8,00000002,ABC*00");
        screen.handleResponse("$PMTK182,8,00000002,7F*00");
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF, 0x7F}, Files.readAllBytes(bin.toPath()));
    }

    @Test
    public void trackLogTexts() {
        final TrackLog log = new TrackLog();
        final String[] runStates = {"0 off", "run", "stop", "3 on", "4 off", "5 off", "6 on"};
        for (int status = 0; status < runStates.length; status++) {
            log.logStatus = status;
            assertEquals(runStates[status], log.getRunStateText());
            // Only "run" and the states whose text ends in "on" count as running, which here means
            // statuses 1, 3 and 6.
            assertEquals(runStates[status].equals("run") || runStates[status].endsWith("on"), log.isRunning());
        }
        log.logStatus = 2;
        log.recordMode = 2;
        // The status text is the run-state text followed by a record-mode word: mode 2 gives "stp"
        // and mode 1 gives "ovp".
        assertEquals("stop stp", log.getStatus());
        log.recordMode = 1;
        log.logStatus = 1;
        assertEquals("run ovp", log.getStatus());
        log.logFormatStatus = 0x2003F;
        assertEquals("2003F", log.getFormat());

        log.setProductId("8300");
        assertEquals("Qstarz BT-1200", log.modelName);
        assertEquals(4194304, log.bufferSize);
        log.setProductId("001D");
        assertEquals("Qstarz BT-Q1000 / BGL-32", log.modelName);
        // An unknown product id becomes the model name itself, with a buffer of 2097152 bytes (2
        // MiB).
        log.setProductId("1234");
        assertEquals("1234", log.modelName);
        assertEquals(2097152, log.bufferSize);
        assertEquals(1048576, log.getBufferSize(5000));
    }

    @Test
    public void timeLimitIsMinutesOrFifteen() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("timelimit", "30").commit();
        assertEquals(30, Prefs.getTimeLimit(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("timelimit", "half").commit();
        // A value that is not an integer falls back to 15 minutes.
        assertEquals(15, Prefs.getTimeLimit(app));
    }
}
