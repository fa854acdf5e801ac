/*
 * Decodes raw byte arrays from a sensor band into numeric readings and tests a bitmask of change
 * flags. Most readers call getTwoByteValue, which builds a signed little-endian 16-bit number,
 * then scale it: divide by 10 for humidity and by 100 for pressure and temperatures. Single bytes
 * are read unsigned through getOneByteValue. All methods are static and keep no state beyond
 * logging each decoded value, so the caller supplies each field's offset and must make sure the
 * array reaches far enough.
 */
package com.dorbedex.app.omnytraq;

import android.util.Log;

import com.dorbedex.util.MathUtils;

public class SensorDataParser {
    public static final String TAG = "OMNYTRAQ.SensorDataParser";

    /**
     * Each flag is a distinct single bit, so several can be OR'd into one mask and tested
     * separately by the HasChanged methods below.
     */
    public static final int SENSOR_FLAG_ACCELEROMETER = 0x0001;
    public static final int SENSOR_FLAG_SPO2 = 0x0002;
    public static final int SENSOR_FLAG_HUMIDITY = 0x0004;
    public static final int SENSOR_FLAG_HEART_RATE = 0x0008;
    public static final int SENSOR_FLAG_AMBI_TEMP = 0x0010;
    public static final int SENSOR_FLAG_BODY_TEMP = 0x0020;
    public static final int SENSOR_FLAG_DT_BM = 0x0040;

    /**
     * The six data sizes all derive from this count, so changing it changes every one of them.
     */
    public static final int SENSOR_VALID_COUNT = 2;
    public static final int SENSOR_TEMP_DATA_SIZE = SENSOR_VALID_COUNT;
    public static final int SENSOR_PRES_DATA_SIZE = SENSOR_VALID_COUNT;
    public static final int SENSOR_HUMD_DATA_SIZE = SENSOR_VALID_COUNT;
    public static final int SENSOR_SPO2_DATA_SIZE = SENSOR_VALID_COUNT;
    public static final int SENSOR_HEART_RATE_DATA_SIZE = SENSOR_VALID_COUNT;
    public static final int SENSOR_ACCEL_DATA_SIZE = SENSOR_VALID_COUNT;



    public static final int SENSOR_ACCEL_MAX = 127;
    public static final int SENSOR_ACCEL_MIN = -127;
    public static final int SENSOR_GYRO_MAX = 327;
    public static final int SENSOR_GYRO_MIN = -327;
    public static final int SENSOR_MAGNO_MAX = 180;
    public static final int SENSOR_MAGNO_MIN = -180;
    public static final int SENSOR_HUMIDITY_MAX = 100;
    public static final int SENSOR_HUMIDITY_MIN = 0;
    public static final int SENSOR_PRESSURE_MAX = 120;
    public static final int SENSOR_PRESSURE_MIN = -40;
    public static final float SENSOR_A_TEMP_MAX_C = 60.0f;
    public static final float SENSOR_A_TEMP_MIN_C = -40.0f;
    public static final float SENSOR_B_TEMP_MAX_C = 60.0f;
    public static final float SENSOR_B_TEMP_MIN_C = -40.0f;
    public static final float SENSOR_A_TEMP_MAX_F = 120.0f;
    public static final float SENSOR_A_TEMP_MIN_F = -40.0f;
    public static final float SENSOR_B_TEMP_MAX_F = 120.0f;
    public static final float SENSOR_B_TEMP_MIN_F = -40.0f;

    //tells that data sent by fitness band is real time or from flash
    private static final int REAL_TIME = 1;

    // little-endian: low byte unsigned, high byte signed
    private static int getTwoByteValue(byte[] data, int start_pos) {
        // The shift keeps the high byte's sign, giving a range of -32768 to 32767; for example
        // bytes 0x18, 0xFC give -1024 + 24 = -1000.
        return (data[start_pos+1] << 8) + (data[start_pos] & 255);
    }

    public static float getHumidityPercent(byte[] data, int start_loc) {
        // Bytes 0xF4, 0x01 give 500, so 50.0 percent.
        float humidPercent = getTwoByteValue(data, start_loc) / 10f;
        Log.i(TAG, "Humidity in SensorDataParser : " + humidPercent);
        return humidPercent;
    }

    public static float getPressureMBar(byte[] data, int start_loc) {
        float val = getTwoByteValue(data, start_loc) / 100f;
        Log.i(TAG, "Pressure in SDP: " + val);
        return val;
    }

    public static float getTemperatureC(byte[] data, int start_loc) {
        // Hundredths of a degree: the raw value -1000 from the example above becomes -10.0.
        float val = getTwoByteValue(data, start_loc) / 100f;
        Log.i(TAG, "tempC in SDP: " + val);
        return val;
    }

    public static float tempCtoF(float tempC) {
        return tempC * 9f / 5f + 32f;
    }

    public static float tempFtoC(float tempF) {
        return (tempF - 32f) * 5f / 9f;
    }

    public static float getTemperatureF(byte[] data, int start_loc) {
        // Continuing the example, -10.0 C converts to -18 + 32 = 14.0 F.
        float val = getTemperatureC(data, start_loc);
        float tempF = tempCtoF(val);
        Log.i(TAG, "tempF in SDP: " + tempF);
        return tempF;
    }

    public static void getPedometerData(byte[] data, int start_pos, int[] retval) {
        // Only one unsigned byte is read, so the step count is 0 to 255 and only retval[0] is
        // written.
        int retstep = getOneByteValue(data[start_pos]);
        Log.i(TAG, "Pedometer Steps: " + String.valueOf(retstep));
        retval[0] = retstep;
    }

    public static int[] getHRData(byte[] data, int start_pos, int[] retval) {
        // Writes retval[0] and hands back the same array, so the caller must pass an array of
        // length one or more.
        retval[0] = getTwoByteValue(data, start_pos);
        Log.i(TAG, "HR: " + String.valueOf(retval[0]));
        return retval;
    }

    public static float getSkinTemp(byte[] data, int start_pos) {
        float st = getTwoByteValue(data, start_pos) / 100f;
        Log.i(TAG, "Skin Temp: " + String.valueOf(st));
        return(st);
    }

    public static float getAmbiTemp(byte[] data, int start_pos){
        float at = getTwoByteValue(data, start_pos) / 100f;
        Log.i(TAG, "Ambi Temp: " + String.valueOf(at));
        return(at);
    }

    public static boolean isDataRealtime(byte[] data, int start_pos) {
        // Returns true only for a byte equal to REAL_TIME; zero and every other value count as not
        // real time.
        int get = getOneByteValue(data[start_pos]);
        Log.d(TAG, "Data from flash: "+get);
        return (get == REAL_TIME);
    }

    // packet size is read from byte 7, in units of four
    public static int getHRVPacketSize(byte[] data, int start_pos)
    {
        int by = getOneByteValue(data[start_pos + 7]);
        // The byte is unsigned, so 10 gives ceil(2.5) = 3 and 246 gives ceil(61.5) = 62.
        double result = Math.ceil((by)/4.0);

        return (int) result;
    }


    public static int[] getBMDTData(byte[] data, int start_pos, int[] retval) {

        // One value per byte pair from start_pos on. A trailing odd byte is dropped, so a 5-byte
        // array read from 0 yields 2 values.
        int[] bmdt = new int[(data.length - start_pos)/2];
        int j = 0;

        for(int i = start_pos + 1; i < data.length; i+=2) {
            // Reads at start_pos, which advances by 2 each pass, while i only bounds the loop so
            // the pair's high byte stays inside the array.
            bmdt[j] = getTwoByteValue(data, start_pos);
            j++;
            start_pos += 2;
        }

        Log.i(TAG, "HRV Packet Size: " + bmdt.length);
        return bmdt;
    }


    private static int getBeatsMissedSum(int[] bmdt) {
        int sum = 0;

        for(int i = 0; i < bmdt.length; i++)
        {
            sum = sum + bmdt[i];
        }

        return sum;
    }

    private static int getMaxDeltaT(int[] bmdt) {
        // Starts from the first element, so an empty array throws ArrayIndexOutOfBoundsException
        // rather than returning a value.
        int max = bmdt[0];
        for(int i = 1; i < bmdt.length; i++)
            if(bmdt[i] > max) {
                max = bmdt[i];
            }

        return max;
    }
    public static float getCompassAngleDegrees(int[] magn) {
        // Passes the second element before the first, so magn needs at least two elements.
        return (float) MathUtils.getDegrees(magn[1], magn[0]);
    }

    //for SPO2
    public static int getSPO2Data(byte[] data, int start_pos, int[] retval) {
        // Returns the decoded value directly; retval is not written.
        int spo2 = getTwoByteValue(data, start_pos);
        Log.i(TAG, "SPO2 : " + String.valueOf(spo2));
        return spo2;
    }

    private static int getOneByteValue(byte b) {
        // Masking drops the sign extension, so 0xFF reads as 255 rather than -1.
        return b & 255;
    }

    public static boolean pedometerHasChanged(final int flags) {
        // Step changes are signalled by the accelerometer bit, as there is no separate pedometer
        // flag; any mask with bit 0x0001 set returns true.
        return (flags & SENSOR_FLAG_ACCELEROMETER) > 0;
    }

    public static boolean hrHasChanged(final int flags) {
        return (flags & SENSOR_FLAG_HEART_RATE) > 0;
    }

    public static boolean spo2HasChanged(final int flags) {
        return (flags & SENSOR_FLAG_SPO2) > 0;
    }

    public static boolean humidityHasChanged(final int flags) {
        return (flags & SENSOR_FLAG_HUMIDITY) > 0;
    }

    public static boolean ambiTempHasChanged(final int flags) {
        return (flags & SENSOR_FLAG_AMBI_TEMP) > 0;
    }

    public static boolean temperatureHasChanged(final int flags) {
        return (flags & SENSOR_FLAG_BODY_TEMP) > 0;
    }
}
