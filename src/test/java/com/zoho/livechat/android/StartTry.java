/*
 * Walks the library end to end as a user would and records each screen. ServerRule starts the chat
 * server and points the library at it. start() waits for the visitor's live session; the test then
 * opens the launcher activity, one article and two chat screens, pushing operator messages and
 * files from the server side. Every wait pairs idle(), which drains the main looper, with a check
 * on the server or an adapter. show() prints a screen's visible texts and writes its PNG under
 * target/screens/.
 */
package com.zoho.livechat.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.utils.LiveChatUtil;

import app.launcher.LauncherUtil;
import display.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import preferences.SettingsStore;

/**
 * The README's start command: runs the program in its host as a user would, prints the texts on
 * screen and saves screenshots under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTry {

    /**
     * JUnit runs the rule's before() ahead of the test and its after() once it ends, so each run
     * gets its own server and its activities are torn down afterwards.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void start() throws Exception {
        // Returns only once the live session is open, so the visitor id printed next was stored by
        // the registration before it.
        server.start();
        System.out.println("== registered with the chat server stand-in at " + server.server.getUrl()
                + " as " + SettingsStore.getInstance(RuntimeEnvironment.getApplication()).getVisitorWmsId());
        LauncherUtil.setLauncherVisible(true);  // the host app asks for the floating launcher
        Activity main = launchMain();
        RecyclerView articles = main.findViewById(R.id.articles_list);
        // The row is looked up again on each check, because the list fills only after the article
        // request completes and the looper has run.
        Host.waitFor(() -> idle() && row(articles, "Opening hours") != null);
        show("main", main);
        // Opens one article from the list, as a user taps it.
        row(articles, "Opening hours").performClick();
        // Under Robolectric a click only records the started intent; the article screen is built
        // here from that same intent, so it gets the extras the list put there.
        Activity article = Robolectric.buildActivity(ArticlesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.waitFor(() -> idle() && article.findViewById(R.id.article_progress).getVisibility() == View.GONE);
        show("article", article);

        // A null chat id opens the screen with no conversation; the wait below sees the server
        // create one after the first text is sent.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ChatActivity.Companion.intent(main, null)).setup().get();
        type(chat, "Hello, I need help with my order");
        // Emptiness is checked first because firstKey() reads element 0; the local chat for the
        // server's chatId must also exist before the second text goes out.
        Host.waitFor(() -> idle() && !server.server.getConversationKeys().isEmpty()
                && LiveChatUtil.getChat(server.server.getConversation(firstKey()).chatId) != null);
        type(chat, "It is order 1042");
        Host.waitFor(() -> idle() && server.server.getConversation(firstKey()).messages.size() == 2);
        // The operator picks the chat up and answers; both come over the live connection.
        server.server.acceptChat(server.server.getConversation(firstKey()).chatId, "operator-1", "Olga");
        server.server.postOperatorMessage(server.server.getConversation(firstKey()).chatId, "operator-1", "Olga", "Hi! Order 1042 ships today.");
        // Five items appear only after the pick-up and the reply have arrived over the live
        // connection.
        Host.waitFor(() -> idle() && chat.getAdapter().getItemCount() == 5);
        show("chat", chat);

        // The operator sends a photo and a document; the chat, opened again, shows them.
        String chatId = server.server.getConversation(firstKey()).chatId;
        // A 96 by 64 bitmap in one solid colour, encoded as lossless PNG, gives the server real
        // image bytes to serve.
        Bitmap photo = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF2E7D32);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.server.postOperatorFile(chatId, "operator-1", "Olga", "image", "parcel.png", "image/png", png.toByteArray());
        server.server.postOperatorFile(chatId, "operator-1", "Olga", "file", "invoice-1042.pdf", "application/pdf", "%PDF-1.4 invoice".getBytes());
        // Opening the chat again by its id loads the files: seven items, two more than the five
        // seen before.
        ChatActivity reopened = Robolectric.buildActivity(ChatActivity.class, ChatActivity.Companion.intent(main, chatId)).setup().get();
        Host.waitFor(() -> idle() && reopened.getAdapter().getItemCount() == 7);
        show("chat-files", reopened);
    }

    /**
     * Runs every task queued on the paused main looper, then returns true so it can lead a
     * condition joined with &&.
     */
    private static boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * Throws IndexOutOfBoundsException while no conversation exists, which is why the first wait
     * checks for an empty list before calling it.
     */
    private String firstKey() {
        return server.server.getConversationKeys().get(0);
    }

    /** The row of the list that shows the text, if it is on screen. */
    static View row(RecyclerView list, String text) {
        // Only views attached to the list are searched, so a row not yet bound or scrolled away
        // gives null; the match is mapped to the list's direct child holding it.
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : list.findContainingItemView(found.get(0));
    }

    /** Types the text into the chat's input and taps send. */
    static void type(ChatActivity chat, String text) {
        chat.getViewHolder().getInputField().setText(text);
        chat.getViewHolder().getActionLayout().performClick();
        // Runs what the send click posted to the main looper before returning.
        idle();
    }

    /** Starts the launcher activity that the manifest names, as Android does. */
    static Activity launchMain() throws Exception {
        Context context = Host.start();
        // The package manager resolves the manifest's launcher entry; with none, the intent is
        // null and the next line throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Prints the visible texts of the activity's window and saves its screenshot. */
    static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + name + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // The activity's other windows (the floating launcher) at their window positions.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Only visible windows whose context is this activity are drawn, so the decor view
            // itself and other screens' windows are skipped.
            if (window != root && window.getContext() == activity && window.getVisibility() == View.VISIBLE) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                System.out.println("  [window at " + params.x + "," + params.y + "]");
                printTexts(window);
                canvas.save();
                // Each window sits at its layout x and y, shifted down by
                // ViewUtils.statusBarHeight(); save and restore keep the shift from carrying over
                // to the next window.
                canvas.translate(params.x, params.y + ViewUtils.statusBarHeight());
                window.draw(canvas);
                canvas.restore();
            }
        }
        // The path is relative to the working directory; mkdirs creates target/screens on first
        // use, and a later screen with the same name overwrites the file.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + file);
    }

    private static void printTexts(View view) {
        // Invisible or gone views return early, so nothing beneath them is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass with text counts, buttons and edit fields included; children are
        // then visited depth first in order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
