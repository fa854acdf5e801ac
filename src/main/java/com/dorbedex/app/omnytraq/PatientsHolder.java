package com.dorbedex.app.omnytraq;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/**
 * One patient row of PatientListAdapter; a tap on the row goes to its OnNoteListener.
 */
public class PatientsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    TextView tv_email_patient, tv_status_patient;
    private final PatientListAdapter.OnNoteListener onNoteListener;

    public PatientsHolder(View itemView, PatientListAdapter.OnNoteListener onNoteListener) {
        super(itemView);
        tv_email_patient = (TextView) itemView.findViewById(R.id.tv_email_patient);
        tv_status_patient = (TextView) itemView.findViewById(R.id.tv_status_patient);
        this.onNoteListener = onNoteListener;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        onNoteListener.onNoteClick(getAdapterPosition(), tv_email_patient.getText().toString());
    }
}
