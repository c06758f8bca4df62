/*
 * Inflates the about layout and fills its version text from the stored version preference,
 * prefixed with "Version ".
 */
package com.bririlia.networktrafficmonitor2pro.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririlia.networktrafficmonitor2pro.R;
import com.bririlia.networktrafficmonitor2pro.controllers.ConfigController;

/**
 * About page: the app name and the installed version.
 */
public class FragmentAbout extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        // The version preference defaults to the installed versionName.
        Object version = ConfigController.getPreference(getContext(), ConfigController.SP_KEY_NTM_VERSION);
        ((TextView) rootView.findViewById(R.id.about_version)).setText("Version " + version);

        // If the preference is null, string concatenation shows it as "Version null".
        return rootView;
    }
}
