package app.ble.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;

import host.DeviceDriver;

public class ClockSyncSessionTest {
    static final long NOW = 1772800000000L; // 2026-03-06T12:26:40Z
    // A heart-rate record body (date, then bpm) as the ring stores it after the opcode and index.
    static final byte[] OLDER = {0x26, 3, 6, 8, 0x30, 0, 70};
    static final byte[] NEWER = {0x26, 3, 6, 9, 0x30, 0, 75};

    // Set up the way RingBridgePlugin.startX3Sync does, in the phone's zone UTC.
    static ClockSyncSession session(int[] wearer, HexCodec reference) {
        ClockSyncSession session = new ClockSyncSession();
        session.rawValues = wearer;
        session.commandPlan = wearer == null ? ClockSyncSession.COMMAND_PLAN : ClockSyncSession.COMMAND_PLAN_EXTENDED;
        session.phoneZone = TimeZone.getTimeZone("UTC");
        session.baseTimeMillis = NOW;
        session.reference = reference;
        session.active = true;
        return session;
    }

    static byte[] reply(int opcode, int... args) {
        return DeviceDriver.x3Frame(opcode, args);
    }

    // The ring's answer to a history request: records (the opcode, two index bytes, the body), then
    // the end marker.
    static byte[] records(int command, byte[]... bodies) {
        int width = bodies.length == 0 ? 0 : bodies[0].length + 3;
        byte[] packet = new byte[bodies.length * width + 2];
        for (int i = 0; i < bodies.length; i++) {
            packet[i * width] = (byte) command;
            System.arraycopy(bodies[i], 0, packet, i * width + 3, width - 3);
        }
        packet[packet.length - 2] = (byte) command;
        packet[packet.length - 1] = (byte) 0xff;
        return packet;
    }

    static byte[] passClockSteps(ClockSyncSession session) {
        return passClockSteps(session, 0x12, 0x26, 0x40);
    }

    // Answers the first clock read with the ring's time on NOW's day, the clock set, and the
    // verify read with the time the set frame carried; returns the request that follows.
    static byte[] passClockSteps(ClockSyncSession session, int hour, int minute, int second) {
        assertEquals(65, session.buildRequest(NOW, false)[0]);
        byte[] set = session.accept(reply(65, 0x26, 3, 6, hour, minute, second), NOW, NOW);
        assertEquals(1, set[0]);
        assertArrayEquals(new byte[]{0x26, 3, 6, 0x12, 0x26, 0x40}, Arrays.copyOfRange(set, 1, 7));
        assertEquals(65, session.accept(reply(1), NOW, NOW)[0]);
        return session.accept(reply(65, set[1], set[2], set[3], set[4], set[5], set[6]), NOW + 1000L, NOW);
    }

    @Test
    public void recordPacketsAreCheckedAndCounted() {
        ClockSyncSession session = session(null, null);
        byte[] request = passClockSteps(session);
        while ((request[0] & 0xff) != 34) request = session.accept(reply(request[0] & 0xff), NOW, NOW);
        byte[] page = Arrays.copyOf(records(34, NEWER, OLDER), 20);
        assertNull(session.accept(page, NOW, NOW));
        assertNull(session.accept(page, NOW, NOW)); // a repeat is ignored
        assertEquals(2, session.pendingCount);
        assertEquals(6, session.packetCount);
        assertEquals(4, session.accept(records(34), NOW, NOW)[0]);
        assertEquals(3, session.packetCounts[34]);
        // The newest-first records are kept as the pattern for a later resume.
        assertEquals(2, ((byte[][]) session.patternsByCommand.get(34)).length);
        assertNull(session.accept(new byte[]{4, 1, 2}, NOW, NOW));
        assertEquals("SYNC_INCOMPLETE", session.errorReason);
    }

    @Test
    public void aStoredRecordCannotAnchorAResumeAcrossAClockMovedBackOrAfterAWeek() {
        // A stored record inside the span the clock was just moved back over cannot anchor a resume.
        HexCodec ahead = new HexCodec();
        ahead.localRefTime = NOW - 3600000L;
        ahead.sentTime = NOW - 3600000L;
        ahead.deviceRefTime = ClockSyncSession.parseBcdDate(new byte[]{0x26, 3, 6, 0x13, 0, 0}) - 3600000L;
        ahead.recordsByType.put(34, new byte[][]{{0x26, 3, 6, 0x12, 0x40, 0, 70}});
        ClockSyncSession movedBack = session(null, ahead);
        byte[] request = passClockSteps(movedBack, 0x13, 0, 0);
        assertTrue(movedBack.timeValid);
        assertEquals(1, movedBack.candidates.size());
        while ((request[0] & 0xff) != 34) request = movedBack.accept(reply(request[0] & 0xff), NOW, NOW);
        assertArrayEquals(new byte[]{34, 0, 0, 0, 0}, Arrays.copyOf(request, 5));
        // A reference older than a week is not trusted.
        HexCodec reference = new HexCodec();
        reference.localRefTime = NOW - 604800000L;
        reference.sentTime = NOW - 3600000L;
        reference.deviceRefTime = ClockSyncSession.parseBcdDate(new byte[]{0x26, 3, 6, 0x12, 0x26, 0x40}) - 3600000L;
        reference.recordsByType.put(34, new byte[][]{NEWER, OLDER});
        ClockSyncSession stale = session(null, reference);
        passClockSteps(stale);
        assertFalse(stale.timeValid);
    }
}
