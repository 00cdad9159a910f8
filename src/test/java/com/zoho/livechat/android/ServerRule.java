package com.zoho.livechat.android;

import android.app.Application;

import org.junit.rules.ExternalResource;

import chatserver.ChatServer;
import preferences.SettingsStore;
import server.ServerUrls;

/**
 * Runs the chat server stand-in for a test and points the library's server setting at it;
 * start() then starts the host process and waits until the visitor is registered.
 */
public class ServerRule extends ExternalResource {

    public ChatServer server;

    @Override
    protected void before() throws Throwable {
        server = new ChatServer("demo");
        System.setProperty(ServerUrls.SERVER_URL_SETTING, server.getUrl());
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty(ServerUrls.SERVER_URL_SETTING);
    }

    public Application start() throws Exception {
        Application application = Host.start();
        Host.waitFor(() -> SettingsStore.getInstance(application).getScreenName() != null);
        return application;
    }
}
