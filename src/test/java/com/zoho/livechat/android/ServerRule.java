package com.zoho.livechat.android;

import android.app.Activity;
import android.app.Application;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.rules.ExternalResource;

import app.connection.PexConnection;
import chatserver.ChatServer;
import preferences.SettingsStore;
import server.ServerUrls;

/**
 * Runs the chat server stand-in for a test and points the library's server setting at it;
 * start() then starts the host process and waits until the visitor is registered and connected.
 */
public class ServerRule extends ExternalResource {

    public ChatServer server;

    @Override
    protected void before() throws Throwable {
        server = new ChatServer("demo");
        // The URL is a system property, so it is set here, before any test calls start() and the
        // library reads it.
        System.setProperty(ServerUrls.SERVER_URL_SETTING, server.getUrl());
        // The certificate is passed the same way as the URL and cleared in after() with it.
        System.setProperty("pex.trusted_certificate", server.getPushCertificatePem());
    }

    @Override
    protected void after() {
        // The test's screens close as when the user leaves them, so none of them hears the next test's broadcasts.
        for (Stage stage : new Stage[] {Stage.RESUMED, Stage.PAUSED, Stage.STOPPED}) {
            // Each screen gets only the lifecycle calls it still lacks. A resumed one is paused,
            // stopped and destroyed, a paused one is stopped and destroyed, and a stopped one is
            // only destroyed.
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (stage == Stage.RESUMED) InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
                if (stage != Stage.STOPPED) InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
            }
        }
        PexConnection.disconnect();
        try {
            server.stop();
        } catch (java.io.IOException e) {
            // after() cannot throw checked exceptions, so a failing stop is rethrown unchecked.
            throw new java.io.UncheckedIOException(e);
        }
        // Both properties are cleared, so neither outlives this test.
        System.clearProperty(ServerUrls.SERVER_URL_SETTING);
        System.clearProperty("pex.trusted_certificate");
    }

    public Application start() throws Exception {
        Application application = Host.start();
        // The start registers the visitor, then opens the live session (which stores "stime").
        Host.waitFor(() -> SettingsStore.getInstance(application).getPreferences().getString("stime", null) != null);
        return application;
    }
}
