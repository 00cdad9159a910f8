package com.zoho.livechat.android;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ui.activities.ChatActivity;

import com.zoho.livechat.android.utils.VisitorState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host process of tests and tries. Android creates every provider of the manifest when the
 * process starts; Robolectric creates them only on first use, so start() does it first.
 */
public final class Host {

    private Host() {
    }

    /** Waits up to ten seconds for work on other threads to make the condition true. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 500 tries of 20 ms make ten seconds. The condition is checked before each sleep, so a
        // true one returns at once.
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries == 500) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** The chat screen's rows on screen, once the main looper has run what is due. */
    public static List<RecyclerView.ViewHolder> rows(ChatActivity activity) {
        // Running 20 ms of due work lets the list lay out first. Only attached children are read,
        // so rows scrolled off are absent.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        RecyclerView list = activity.getViewHolder().getMessagesList();
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildViewHolder(list.getChildAt(i)));
        }
        return rows;
    }

    private static Application started;

    /** Starts the process of this test once; later calls give its Application. */
    public static Application start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new Application. A different instance means a new process
        // to set up.
        if (application == started) {
            return application;
        }
        started = application;
        // A new process knows nothing yet of the visitor's form.
        VisitorState.setFormEmpty(null);
        VisitorState.setFormConfig(null);
        VisitorState.setConversationField(null);
        // Every provider of the manifest, created in the order the package lists them.
        ProviderInfo[] providers = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        return application;
    }
}
