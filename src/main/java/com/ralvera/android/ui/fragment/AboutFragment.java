/*
 * Shows a read-only about screen. onCreateView inflates the about layout and fills its build text
 * view with the string that the static getBuildInfo assembles from the application's BuildInfo and
 * its recorded launch time.
 */
package com.ralvera.android.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.app.BuildInfo;
import com.ralvera.android.app.WiperApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        TextView buildTextView = (TextView) view.findViewById(R.id.about_build);
        buildTextView.setText(getBuildInfo());

        return view;
    }

    /**
     * Builds a newline-separated report. Both times go through one formatter that uses the
     * device's default locale and a 24-hour clock.
     */
    public static String getBuildInfo() {
        BuildInfo buildInfo = new BuildInfo(WiperApplication.getInstance());

        DateFormat dateTimeFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.getDefault());

        StringBuilder buildInfoBuilder = new StringBuilder().append("About build:").append("\n")
            .append("\n")
            .append("Package: ").append(buildInfo.getPackageName()).append("\n")
            .append("Version: ").append(buildInfo.getVersionName()).append("\n")
            .append("Build#: ").append(buildInfo.getVersionCode()).append("\n")
            .append(buildInfo.isDebugable() ? "Debug: " + buildInfo.isDebugable() : "").append("\n")
            .append("\n")
            .append("Build SHA: ").append(buildInfo.getCommitSha()).append("\n")
            .append("Build branch: ").append(buildInfo.getBranch()).append("\n")
            .append("Build time: ").append(dateTimeFormat.format(new Date(buildInfo.getTimestamp()))).append("\n")
            .append("\n")
            .append(buildInfo.isDebugable() ? "User-Agent: " + buildInfo.getUserAgent() : "").append("\n")
            .append("\n")
            .append("Launch time: ").append(dateTimeFormat.format(new Date(WiperApplication.getLaunchTime().millis)));
        return buildInfoBuilder.toString();
    }
}
