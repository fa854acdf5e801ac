/*
 * Unit tests of helper code that needs no screen. They cover byte decoding and flag checks in
 * SensorDataParser, JSON and Java serialization of the cloud entities, angle and magnitude math in
 * MathUtils, time formatting in TimeUtil, and property lookup in FileUtil. Robolectric supplies
 * the Android org.json classes and the application context that FileUtil reads from.
 */
package com.dorbedex.app.omnytraq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbedex.app.omnytraq.msg.entities.HospitalRecords;
import com.dorbedex.app.omnytraq.msg.entities.User;
import com.dorbedex.app.omnytraq.msg.entities.UserStatus;
import com.dorbedex.util.FileUtil;
import com.dorbedex.util.MathUtils;
import com.dorbedex.util.TimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private static byte[] bytes(int... values) {
        // Takes ints so that literals above 0x7F need no cast; (byte) keeps the low eight bits, so
        // 0xFF becomes -1 while -10 stays -10.
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void sensorDataParserReadsLittleEndianValuesWithASignedHighByte() {
        // Low byte 0x2C plus high byte 0x01 × 256 gives 300.
        assertEquals(300, SensorDataParser.getHRData(bytes(0x2C, 0x01), 0, new int[1])[0]);
        // The high byte 0xFF counts as -1, so the value is -1 × 256 + 0 = -256.
        assertEquals(-256, SensorDataParser.getSPO2Data(bytes(0x00, 0xFF), 0, null));
        assertEquals(25.5f, SensorDataParser.getTemperatureC(bytes(0, 0xF6, 0x09), 1), 0.001f);
        assertEquals(36.6f, SensorDataParser.getSkinTemp(bytes(0x4C, 0x0E), 0), 0.001f);
        // The same two bytes that give 25.5 °C at offset 1 above give 25.5 × 9 / 5 + 32 = 77.9 °F.
        assertEquals(77.9f, SensorDataParser.getTemperatureF(bytes(0xF6, 0x09), 0), 0.001f);
        int[] steps = new int[1];
        // A single byte is read unsigned: 0xFF gives 255 steps, not -1.
        SensorDataParser.getPedometerData(bytes(0xFF), 0, steps);
        assertEquals(255, steps[0]);
    }

    @Test
    public void sensorDataParserFlagsRealTimeMarkerAndHrvPackets() {
        int flags = SensorDataParser.SENSOR_FLAG_HEART_RATE | SensorDataParser.SENSOR_FLAG_BODY_TEMP;
        // Each change check looks only at its own flag bit, so the two bits set here leave the
        // other three false.
        assertTrue(SensorDataParser.hrHasChanged(flags));
        assertTrue(SensorDataParser.temperatureHasChanged(flags));
        assertFalse(SensorDataParser.spo2HasChanged(flags));
        assertFalse(SensorDataParser.pedometerHasChanged(flags));
        assertFalse(SensorDataParser.ambiTempHasChanged(flags));
        // Only the byte at the offset is checked, and only the value 1 marks real-time data.
        assertTrue(SensorDataParser.isDataRealtime(bytes(0, 1), 1));
        assertFalse(SensorDataParser.isDataRealtime(bytes(0, 2), 1));

        // The size depends on the byte seven places after the offset; 10 and -10 there give 3 and
        // 62.
        assertEquals(3, SensorDataParser.getHRVPacketSize(bytes(0, 0, 0, 0, 0, 0, 0, 10), 0));
        assertEquals(62, SensorDataParser.getHRVPacketSize(bytes(0, 0, 0, 0, 0, 0, 0, -10), 0));
        // The first byte, 1, comes back as is, and the little-endian pair 0x34, 0x03 gives 0x0334
        // = 820; the trailing 9 is ignored.
        assertArrayEquals(new int[]{1, 820}, SensorDataParser.getBMDTData(bytes(1, 0, 0x34, 0x03, 9), 0, null));
        // after a one-byte header: the header is skipped and the reads stay inside the packet
        assertEquals(3, SensorDataParser.getHRVPacketSize(bytes(9, 0, 0, 0, 0, 0, 0, 0, 10), 1));
        assertArrayEquals(new int[]{1, 820}, SensorDataParser.getBMDTData(bytes(9, 1, 0, 0x34, 0x03), 1, null));
    }

    @Test
    public void cloudEntitiesKeepTheirFieldsThroughJsonAndSerialization() throws Exception {
        // The constructor takes fifteen strings; height and weight are checked because toJSON must
        // write them under those keys.
        User user = new User(UUID.randomUUID().toString(), "uid", "ann@example.com", "", "Ann", "", "R1", "", "Female",
                "1/2/1980", "", "", "", "170", "60");
        assertEquals("170", user.toJSON().getString("height"));
        assertEquals("60", user.toJSON().getString("weight"));
        user.setPatients(Collections.singletonList(new User.Patient("kin@example.com", "", UserStatus.PENDING)));
        // writeObject throws NotSerializableException if User or its nested Patient cannot be
        // serialized.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(user);

        // a record without a manual heart rate, as toJson writes it, still gives its SpO2 values
        HospitalRecords record = HospitalRecords.fromJSONObject(new JSONObject(
                "{id:'h1',patientId:'p1',tenantId:'t1',ringId:'R1',time:5,hrDorbedex:70,spo2Dorbedex:97,spo2Manual:96}"));
        assertNull(record.getHrManual());
        assertEquals(Integer.valueOf(97), record.getSpo2Dorbedex());
        assertEquals(Integer.valueOf(96), record.getSpo2Manual());
    }

    @Test
    public void mathUtilsConvertsAnglesAndMagnitudes() {
        // 3-4-5 triangle: the magnitude of (3, 4) is 5.
        assertEquals(5.0, MathUtils.getMagnitude(3, 4), 1e-9);
        assertEquals(180.0, MathUtils.radiansToDegrees(Math.PI), 1e-6);
        assertEquals(Math.PI, MathUtils.degreesToRadians(180), 1e-6);
        assertEquals(45.0, MathUtils.getDegrees(1, 1), 1e-6);
        // A zero vector has no direction and must give NaN rather than a number.
        assertTrue(Double.isNaN(MathUtils.getDegrees(0, 0)));
        // The compass angle of {4, 3} matches getDegrees with the two values swapped, (3, 4).
        assertEquals(MathUtils.getDegrees(3, 4), SensorDataParser.getCompassAngleDegrees(new int[]{4, 3}), 1e-4);
    }

    @Test
    public void timeUtilPrintsTimesAndTheUploadingMarker() {
        // This one fixed timestamp prints as the upload marker instead of a time.
        assertEquals("Uploading...", TimeUtil.getInstance().getPrintableTime(1476810610000L));
        Calendar time = Calendar.getInstance();
        time.set(2026, Calendar.MARCH, 7, 9, 5, 30);
        // Month abbreviation, zero-padded day, then 24-hour time with seconds; the milliseconds
        // that Calendar.set leaves untouched do not show.
        assertEquals("Mar 07, 09:05:30", TimeUtil.getInstance().getPrintableTime(time.getTimeInMillis()));
    }

    @Test
    public void fileUtilReadsTheAppProperties() throws Exception {
        assertEquals("127.0.0.1", FileUtil.getProperty("uploadIP", RuntimeEnvironment.getApplication()));
        // An unknown key gives null rather than throwing.
        assertNull(FileUtil.getProperty("noSuchKey", RuntimeEnvironment.getApplication()));
    }
}
