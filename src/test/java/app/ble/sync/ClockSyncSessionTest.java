package app.ble.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

import protocol.RingParser;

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
        return RingParser.buildCommand(opcode, args);
    }

    // The ring's answer to a history request: records with index bytes, then the end marker.
    static byte[] records(int command, byte[]... bodies) {
        int width = RingParser.historyCountFor(command);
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
    public void stepsRunThroughThePlanAndEndFinished() {
        ClockSyncSession session = session(null, null);
        byte[] request = passClockSteps(session);
        assertEquals(TimeZone.getTimeZone("UTC"), session.ringZone);
        List<Integer> sent = new ArrayList<>();
        while (request != null) {
            int command = request[0] & 0xff;
            sent.add(command);
            int width = RingParser.historyCountFor(command);
            // History requests ask for a full transfer {0, 0, 0}; the ring answers with no records.
            if (width > 0) assertArrayEquals(new byte[]{0, 0, 0, 0}, Arrays.copyOfRange(request, 1, 5));
            request = session.accept(width > 0 ? new byte[]{(byte) command, (byte) 0xff} : reply(command), NOW, NOW);
        }
        assertEquals(Arrays.asList(19, 39, 34, 4, 81, 85, 84, 102, 87, 86, 98, 82, 83), sent);
        assertTrue(session.finished);
        assertFalse(session.active);
        assertEquals(0, session.currentCommand());
    }

    @Test
    public void wearerStepSendsTheProfileAndRecordsTheAnswer() {
        ClockSyncSession session = session(new int[]{0, 30, 200, 70}, null);
        byte[] wearer = passClockSteps(session);
        assertArrayEquals(new byte[]{2, 0, 30, (byte) 200, 70, 83}, Arrays.copyOf(wearer, 6));
        assertEquals(19, session.accept(reply(130), NOW, NOW)[0]);
        assertEquals("rejected", session.statusText);
        ClockSyncSession acknowledged = session(new int[]{1, 30, 170, 60}, null);
        passClockSteps(acknowledged);
        assertEquals(19, acknowledged.accept(reply(2), NOW, NOW)[0]);
        assertEquals("acknowledged", acknowledged.statusText);
    }

    @Test
    public void clockFailuresStopTheSession() {
        ClockSyncSession rejected = session(null, null);
        rejected.buildRequest(NOW, false);
        rejected.accept(reply(65, 0x26, 3, 6, 0x12, 0x26, 0x40), NOW, NOW);
        assertNull(rejected.accept(reply(129), NOW, NOW));
        assertEquals("DEVICE_CLOCK_SET_FAILED", rejected.errorReason);
        assertFalse(rejected.active);
        // The verify read is more than five minutes from the reference time: no fallback to the
        // ring's own zone, the session fails.
        ClockSyncSession mismatch = session(null, null);
        mismatch.buildRequest(NOW, false);
        mismatch.accept(reply(65, 0x26, 3, 6, 0x12, 0x26, 0x40), NOW, NOW);
        mismatch.accept(reply(1), NOW, NOW);
        assertNull(mismatch.accept(reply(65, 0x26, 3, 6, 0x12, 0x31, 0x41), NOW, NOW));
        assertEquals("DEVICE_CLOCK_MISMATCH", mismatch.errorReason);
        assertNull(mismatch.ringZone);
        ClockSyncSession unreadable = session(null, null);
        unreadable.buildRequest(NOW, false);
        unreadable.accept(reply(65, 0x26, 3, 6, 0x12, 0x26, 0x40), NOW, NOW);
        unreadable.accept(reply(1), NOW, NOW);
        unreadable.accept(reply(65, 0x26, 0x13, 6, 0x12, 0x26, 0x40), NOW, NOW);
        assertEquals("DEVICE_CLOCK_MISMATCH", unreadable.errorReason);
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
    public void resumeStartsFromTheStoredRecordAndFallsBackOnAMismatch() {
        HexCodec reference = new HexCodec();
        reference.localRefTime = NOW - 3600000L;
        reference.sentTime = NOW - 3600000L;
        reference.deviceRefTime = ClockSyncSession.parseBcdDate(new byte[]{0x26, 3, 6, 0x12, 0x26, 0x40}) - 3600000L;
        reference.recordsByType.put(34, new byte[][]{NEWER, OLDER});
        ClockSyncSession session = session(null, reference);
        byte[] request = passClockSteps(session);
        assertTrue(session.timeValid);
        while ((request[0] & 0xff) != 34) request = session.accept(reply(request[0] & 0xff), NOW, NOW);
        // Mode 0, two zeros, then the six-byte key of the last stored record.
        assertArrayEquals(new byte[]{34, 0, 0, 0, 0x26, 3, 6, 8, 0x30, 0}, Arrays.copyOf(request, 10));
        byte[] latest = {0x26, 3, 6, 0x10, 0, 0, 80};
        assertEquals(4, session.accept(records(34, latest, NEWER, OLDER), NOW, NOW)[0]);
        assertEquals(1, session.readCount);
        // A tail that does not match the stored records redoes the step as a full transfer.
        ClockSyncSession mismatch = session(null, reference);
        request = passClockSteps(mismatch);
        while ((request[0] & 0xff) != 34) request = mismatch.accept(reply(request[0] & 0xff), NOW, NOW);
        byte[] redo = mismatch.accept(records(34, latest, OLDER), NOW, NOW);
        assertArrayEquals(new byte[]{34, 0, 0, 0, 0}, Arrays.copyOf(redo, 5));
        assertTrue(mismatch.unsupportedCommands.contains(34));
        assertEquals(0, mismatch.readCount);
        // A stored record inside the span the clock was just moved back over cannot anchor a resume.
        HexCodec ahead = new HexCodec();
        ahead.localRefTime = NOW - 3600000L;
        ahead.sentTime = NOW - 3600000L;
        ahead.deviceRefTime = ClockSyncSession.parseBcdDate(new byte[]{0x26, 3, 6, 0x13, 0, 0}) - 3600000L;
        ahead.recordsByType.put(34, new byte[][]{{0x26, 3, 6, 0x12, 0x40, 0, 70}});
        ClockSyncSession movedBack = session(null, ahead);
        request = passClockSteps(movedBack, 0x13, 0, 0);
        assertTrue(movedBack.timeValid);
        assertEquals(1, movedBack.candidates.size());
        while ((request[0] & 0xff) != 34) request = movedBack.accept(reply(request[0] & 0xff), NOW, NOW);
        assertArrayEquals(new byte[]{34, 0, 0, 0, 0}, Arrays.copyOf(request, 5));
        // A reference older than a week is not trusted.
        reference.localRefTime = NOW - 604800000L;
        ClockSyncSession stale = session(null, reference);
        passClockSteps(stale);
        assertFalse(stale.timeValid);
    }
}
