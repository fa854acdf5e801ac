/*
 * Binds a list of patients to RecyclerView rows, showing each patient's email and status. Status
 * text turns green for AUTHORIZED and yellow for UNAUTHORIZED. Rows are inflated from
 * recycler_patient_model, and every holder receives the listener given to the constructor, so row
 * taps are reported through OnNoteListener.
 */
package com.dorbedex.app.omnytraq;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorbedex.app.omnytraq.msg.entities.User;

import java.util.List;

public class PatientListAdapter extends RecyclerView.Adapter<PatientsHolder> {
    List<User.Patient> patientList;
    Context context;
    private PatientListAdapter.OnNoteListener mOnNoteListener;
    private static final String TAG = "PatientListAdapter";

    /**
     * The list is kept by reference, so changes to it appear only after the RecyclerView is
     * notified.
     */
    public PatientListAdapter(Context context, List<User.Patient> patientList, OnNoteListener onNoteListener) {
        this.context = context;
        this.patientList = patientList;
        this.mOnNoteListener = onNoteListener;
    }

    @NonNull
    @Override
    public PatientsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        View view = li.inflate(R.layout.recycler_patient_model, parent, false);
        return new PatientsHolder(view, mOnNoteListener);
    }

    @Override
    public void onBindViewHolder(@NonNull PatientsHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder: ");
        holder.tv_email_patient.setText(patientList.get(position).getEmailId());
        // getStatus must not return null. The switch compares its toString text, so only those two
        // exact strings set a colour.
        String status = patientList.get(position).getStatus().toString();
        holder.tv_status_patient.setText(status);
        switch (status) {
            case "AUTHORIZED":
                // Recycled rows keep whatever colour the last bind set.
                holder.tv_status_patient.setTextColor(Color.parseColor(context.getString(R.string.colorgreen)));
                break;
            case "UNAUTHORIZED":
                holder.tv_status_patient.setTextColor(Color.parseColor(context.getString(R.string.coloryellow)));
                break;
        }

    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of an exception.
        if (patientList == null) {
            return 0;
        } else {
            return patientList.size();
        }

    }

    /**
     * Callback handed to every PatientsHolder; its arguments are a row position and a device id
     * string.
     */
    public interface OnNoteListener {
        void onNoteClick(int position, String deviceId);
    }
}
