/*
 * Shows the bundled license.html asset as rendered HTML and reports the user's choice: the Accept
 * button records true, and cancelling the dialog records false. Each outcome is stored in
 * mLicenseAccepted and, when a listener has been set, is also passed to OnLicenseAcceptListener.
 * Accepting dismisses the dialog itself.
 */
package com.dorbedex.app.license;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorbedex.app.omnytraq.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseDialog extends DialogFragment implements View.OnClickListener {


    /**
     * Stays false until the Accept button is pressed.
     */
    private boolean mLicenseAccepted;
    private OnLicenseAcceptListener listener = null;

    public LicenseDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_license, container);
        TextView textView = (TextView) rootView.findViewById(R.id.license_text);
        Button btnAccept = (Button) rootView.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(this);


        // If the asset cannot be opened or read, the exception is swallowed and the text view
        // keeps its layout contents.
        try {
            StringBuilder buffer = new StringBuilder();
            InputStream json = getActivity().getAssets().open("license.html");
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(json));
            String str;

            // readLine strips line terminators, so lines are joined with no separators; the HTML
            // markup, not line breaks, drives the rendered layout.
            while ((str = in.readLine()) != null) {
                buffer.append(str);
            }

            in.close();
            textView.setText(Html.fromHtml(buffer.toString()));
        } catch (IOException e) {
        }


        getDialog().setTitle(R.string.title_license);

        return rootView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel covers back-press and outside-touch dismissal. The dismiss() call in onClick does
        // not trigger it, so a single close never reports both outcomes.
        mLicenseAccepted = false;
        if (listener != null){
            listener.onLicenseAccepted(false);
        }
        super.onCancel(dialog);

    }

    @Override
    public void onClick(View v) {
        mLicenseAccepted = true;
        if (listener != null){
            listener.onLicenseAccepted(true);
        }
        dismiss();
    }

    public interface OnLicenseAcceptListener{
        void onLicenseAccepted(boolean isLicenseAccepted);
    }

    public void setListener(OnLicenseAcceptListener listener) {
        this.listener = listener;
    }

    public boolean isLicenseAccepted() {
        return mLicenseAccepted;
    }
}
