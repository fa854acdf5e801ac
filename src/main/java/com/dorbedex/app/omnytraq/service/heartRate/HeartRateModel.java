/*
 * Wraps the shared HeartRateStore and hands each HeartRate record to it for insertion as a
 * database row.
 */
package com.dorbedex.app.omnytraq.service.heartRate;

import android.content.Context;

import com.dorbedex.app.omnytraq.msg.entities.HeartRate;

public class HeartRateModel {

        HeartRateStore heartRateStore = null;

        public HeartRateModel(Context context){
            heartRateStore = HeartRateStore.getInstance(context);
        }

        public void post(HeartRate heartRate){
            heartRateStore.post(heartRate);
        }
}
