/*
 * Binds a chat message that carries a display card into a RecyclerView row, showing a formatted
 * title, an optional description, a list of article links, an optional image, action buttons and
 * the message time. bindMessage reads the card from the message meta, filters its actions and
 * hands the articles and actions to the two inner adapters. Client actions are tracked in the
 * shared ActionCache list, where each entry maps a message id to a ClientActionRecord matched by
 * name, label and client action name. A tap adds a pending record and calls the configured action
 * handler. Its success or failure callback, or an ActionTimer that runs out, swaps in a record
 * with a status, which the next bind shows once and then removes.
 */
package app.chat.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.ClientActionRecord;
import com.zoho.livechat.android.ActionTarget;
import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageTextRenderer;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import actions.ActionCache;
import actions.ActionTimer;
import common.TimeUtils;
import core.FontProvider;
import display.ViewUtils;
import imaging.ImageLoader;
import listeners.CardActionListener;

public class DisplayCardHolder3 extends BaseMessageViewHolder
{
    /**
     * Looks up every child view once and applies the fixed styling, so bindMessage only has to set
     * content and visibility for each message.
     */
    public DisplayCardHolder3(View itemView, boolean isIncoming, CardActionListener listener) {
        super(itemView, isIncoming);
        this.callback = listener;
        this.cardLayout = itemView.findViewById(R.id.P2);
        // The card takes its width from getCardWidth and grows vertically with its content.
        ConstraintLayout.LayoutParams cardParam = (ConstraintLayout.LayoutParams) this.cardLayout.getLayoutParams();
        cardParam.width = getCardWidth();
        cardParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.cardLayout.setLayoutParams(cardParam);
        this.image = itemView.findViewById(R.id.F1);
        this.title = itemView.findViewById(R.id.M2);
        this.title.setTypeface(ViewUtils.getBoldTypeface());
        setupMessageText(this.title);
        this.description = itemView.findViewById(R.id.r1);
        this.description.setTypeface(ViewUtils.getRegularTypeface());
        this.articlesContainer = itemView.findViewById(R.id.l1);
        this.articlesLabel = itemView.findViewById(R.id.m1);
        this.articlesLabel.setTypeface(ViewUtils.getBoldTypeface());
        this.articlesList = itemView.findViewById(R.id.k1);
        this.articlesLayoutManager = new LinearLayoutManager(this.articlesList.getContext());
        this.actionsContainer = itemView.findViewById(R.id.D2);
        // SRC_ATOP recolors the existing background drawable with the theme color while keeping
        // its shape and transparency; the action list below gets the same tint.
        this.actionsContainer.getBackground().setColorFilter(ThemeUtils.getColor(this.actionsContainer.getContext(), R.attr.H), PorterDuff.Mode.SRC_ATOP);
        this.actionsList = itemView.findViewById(R.id.B2);
        this.actionsList.getBackground().setColorFilter(ThemeUtils.getColor(this.actionsList.getContext(), R.attr.H), PorterDuff.Mode.SRC_ATOP);
        // Both layout managers are created here and reused on each bind rather than built for
        // every message.
        this.actionsLayoutManager = new LinearLayoutManager(actionsList.getContext());

        setupMessageText(this.description);
        this.time = itemView.findViewById(R.id.T);
        this.articlesLabel.setTypeface(ViewUtils.getRegularTypeface());
    }

    /**
     * A tap on the card image is forwarded to the listener as an image click for the whole
     * message; the view argument is not used.
     */
    private void handleCardClick(Message message, View view) {
        this.callback.onImageClick(message);
    }

    @Override
    public void bindMessage(SalesIQChat chat, final Message message) {
        // The base class binds the shared parts first; the title comes from the message text, not
        // from the card.
        super.bindMessage(chat, message);
        MessageTextRenderer.setFormattedText(this.title, message.getMessage(), isIncoming);
        // Without meta or a display card, only the base binding and the title are applied.
        if(message.getMeta() != null && message.getMeta().getDisplayCard() != null) {
            String desc = message.getMeta().getDisplayCard().getDescription();
            // A null description hides the view; a non-null one is HTML-unescaped before
            // formatting.
            if (desc != null) {
                description.setVisibility(View.VISIBLE);
                MessageTextRenderer.setFormattedText(description, LiveChatUtil.unescapeHtml(desc), true);
            } else {
                description.setVisibility(View.GONE);
            }
            List<Object> articles = message.getMeta().getDisplayCard().getArticles();
            if(articles != null && articles.size() > 0){
                this.articlesContainer.setVisibility(View.VISIBLE);
                // Boolean.TRUE.equals treats a null hide flag as false, so the label is shown
                // unless the card explicitly asks to hide it.
                if(Boolean.TRUE.equals(message.getMeta().getDisplayCard().isHideLabel())){
                    this.articlesLabel.setVisibility(View.GONE);
                } else {
                    this.articlesLabel.setVisibility(View.VISIBLE);
                }
                this.articlesList.setLayoutManager(this.articlesLayoutManager);
                // The articles arrive as List<Object>; the cast through List<?> reinterprets them
                // as the LinkedTreeMap items ArticleAdapter reads, without checking each element.
                this.articlesList.setAdapter(new ArticleAdapter((List<LinkedTreeMap<String, Object>>)(List<?>)articles));
            } else {
                this.articlesContainer.setVisibility(View.GONE);
            }
            if(message.getMeta().getDisplayCard().getImage() != null) {
                this.image.setVisibility(View.VISIBLE);
                ImageLoader.loadRoundedImage(this.image, message.getMeta().getDisplayCard().getImage(), 12.0F);
            } else {
                this.image.setVisibility(View.GONE);
            }
            if(message.getMeta().getDisplayCard().getActions() != null) {
                List<Message.Meta.DisplayCard.Action> actions = message.getMeta().getDisplayCard().getActions();
                // Walking from the end lets remove(i) run without shifting the entries still to be
                // visited. For actions [A, B, C] where B is an unregistered client action, C is
                // checked, then B is removed, then A keeps index 0.
                for (int i = actions.size()-1; i >= 0; i--) {
                    Message.Meta.DisplayCard.Action a = actions.get(i);
                    if(a != null && "client_action".equalsIgnoreCase(LiveChatUtil.getString(a.getType()))){
                        String clientActionName = LiveChatUtil.getString(a.getClientActionName());
                        // A client action is kept only if its name appears in the client actions
                        // registered with ChatConfig; url and other types pass through untouched.
                        if(!ZohoLiveChat.ChatConfig.getClientActions().contains(clientActionName)) {
                            actions.remove(i);
                        }
                    }
                }
                // If filtering removed every action, the action area is hidden just as when the
                // card has none.
                if(actions.size() > 0) {
                    this.actionsContainer.setVisibility(View.VISIBLE);
                    this.actionsList.setLayoutManager(this.actionsLayoutManager);
                    // A new adapter is made on each bind and kept in actionAdapter, which the
                    // adapter's callbacks use to refresh the rows.
                    this.actionAdapter = new ActionAdapter(actions, message);
                    this.actionsList.setAdapter(this.actionAdapter);
                } else {
                    this.actionsContainer.setVisibility(View.GONE);
                }
            } else {
                this.actionsContainer.setVisibility(View.GONE);
            }
            this.time.setText(message.getFormattedClientTime());
            // The click lambda captures this bind's message, so a recycled row reports the message
            // it currently shows.
            this.image.setOnClickListener(view -> handleCardClick(message, view));
        }
    }

    /**
     * Adapter for the card's action buttons. It is also the listener for each ActionTimer it
     * starts, so a timer that runs out comes back to onFinish here.
     */
    public class ActionAdapter extends RecyclerView.Adapter<DisplayCardHolder3.ActionAdapter.ActionViewHolder> implements LoaderTimerListener {
        private List<Message.Meta.DisplayCard.Action> actions;
        private Message message;
        /**
         * Holds the timer started by the latest bind of a pending action; this one field is shared
         * by all rows of the adapter.
         */
        private ActionTimer countDownTimer;
        ActionAdapter(List<Message.Meta.DisplayCard.Action> actions, Message message){
            this.actions = actions;
            this.message = message;
        }

        /**
         * Called from onFinish. It finds the first cached entry whose record, looked up by the
         * stringified message id, has the same client action name, label and name, and replaces it
         * with entry. The old entry is removed and the new one appended, so it moves to the end of
         * the list. The loop stops at the first match, which keeps remove(i) from disturbing the
         * scan. A null list is written back unchanged.
         */
        private void replaceCachedAction(Hashtable<String, ClientActionRecord> entry, ClientActionRecord record){
            ArrayList<Hashtable> records = ActionCache.getActions();
            if(records != null) {
                for (int i = 0; i < records.size(); i++) {
                    Hashtable cachedEntry = records.get(i);
                    if (cachedEntry != null) {
                        ClientActionRecord cached = (ClientActionRecord) cachedEntry.get(LiveChatUtil.getString(record.messageId));
                        if (cached != null) {
                            if (cached.clientActionName.equals(record.clientActionName) && cached.label.equals(record.label) && cached.name.equals(record.name)) {
                                records.remove(i);
                                records.add(entry);
                                break;
                            }
                        }
                    }
                }
            }
            ActionCache.setActions(records);
        }

        /**
         * Turns a handler result into a cache record that is not pending and has a status,
         * optional text, start time 0 and no timer, so a later bind shows the result instead of
         * restarting a countdown.
         */
        private void storeActionResult(Message message, ActionTarget target, String status, String text){
            ClientActionRecord actionRecord = new ClientActionRecord(LiveChatUtil.getString(message.getId()), target.elementId, target.name, target.label, target.clientActionName, false, status, text, 0, null);
            Hashtable<String, ClientActionRecord> entry = new Hashtable<>();
            entry.put(LiveChatUtil.getString(message.getId()), actionRecord);
            // With removeOnly false the matching pending record is replaced by this one, and the
            // refresh that follows makes the row show the result.
            updateCachedAction(entry, message, target.name, target.label, target.clientActionName, false);
            actionAdapter.notifyDataSetChanged();
        }

        /**
         * Finds the first record stored under message.getId() with the same client action name,
         * label and name, cancels its timer, removes it, and appends entry unless removeOnly is
         * set. If no record matches, nothing is added and entry is dropped.
         */
        private void updateCachedAction(Hashtable<String, ClientActionRecord> entry, Message message, String name, String label, String clientActionName, boolean removeOnly){
            ArrayList<Hashtable> records = ActionCache.getActions();
            for (int i = 0; i < records.size(); i++) {
                Hashtable cachedEntry = records.get(i);
                if(cachedEntry != null) {
                    ClientActionRecord cached = (ClientActionRecord) cachedEntry.get(message.getId());
                    if(cached != null) {
                        if (cached.clientActionName.equals(clientActionName) && cached.label.equals(label) && cached.name.equals(name)) {
                            // A result ends the record's countdown, so it cannot time out a later try.
                            if (cached.timer != null) cached.timer.cancel();
                            records.remove(i);
                            if(!removeOnly){
                                records.add(entry);
                            }
                            break;
                        }
                    }
                }
            }

            ActionCache.setActions(records);
        }

        /**
         * Opens the action's link; the tapped view is not used.
         */
        private static void openActionUrl(Message.Meta.DisplayCard.Action action, View view){
            LiveChatUtil.openUrl(action.getLink());
        }

        /**
         * Works in whole seconds. The stored "timeout" value in milliseconds (30000 when unset) is
         * cast and divided to give 30, and the seconds elapsed since startTime are subtracted. A
         * start 12 s ago leaves 30 - 12 = 18, and one 45 s ago gives -15. A startTime of 0 or
         * below returns 0.
         */
        public int remainingTimeout(long startTime) {
            int timeout = (int) FontProvider.getPreferences().getLong("timeout", 30000) / 1000;
            int remaining = 0;
            if (startTime > 0) {
                remaining = timeout - (int) ((TimeUtils.getCurrentTime() - startTime) / 1000);
            }
            return remaining;
        }

        @Override
        public void onBindViewHolder(DisplayCardHolder3.ActionAdapter.ActionViewHolder holder, int position) {
            // Any exception while binding is logged, and the row keeps whatever was set before it.
            try{
                Message.Meta.DisplayCard.Action action = this.actions.get(position);
                String label = action.getLabel();
                String actionName = action.getName();
                // Label, color and progress are reset first because recycled holders may still
                // show a previous action's state or spinner.
                holder.label.setText(label);
                holder.label.setVisibility(View.VISIBLE);
                holder.label.setTextColor(ThemeUtils.getColor(holder.label.getContext(), R.attr.a));
                holder.progress.setVisibility(View.GONE);
                if("url".equalsIgnoreCase(action.getType())){
                    holder.container.setOnClickListener(view -> openActionUrl(action, view));
                } else if(action.getType().equalsIgnoreCase("client_action")){
                    final String clientActionName = action.getClientActionName();
                    ArrayList<Hashtable> records = ActionCache.getActions();
                    boolean updateTimerInitiated = false;
                    if(records != null && records.size() > 0) {
                        for (int i = 0; i < records.size(); i++) {
                            Hashtable cachedEntry = records.get(i);
                            if (cachedEntry != null) {
                                ClientActionRecord cached = (ClientActionRecord) cachedEntry.get(this.message.getId());
                                if (cached != null) {
                                    // A record matches only when message id, client action name,
                                    // label and name are all equal, so buttons sharing all three
                                    // on one message share one record.
                                    if (cached.clientActionName.equals(clientActionName) && cached.label.equals(label) && cached.name.equals(actionName)) {
                                        updateTimerInitiated = false;
                                        this.countDownTimer = cached.timer; // existing timer of this action, cancelled before restarting
                                        int remainingTimeout = 0;
                                        // A pending record keeps its start time, so a rebind
                                        // restarts the countdown with only the seconds left. For a
                                        // tap 10 s ago with the default timeout, a 20000 ms timer
                                        // ticking every 1000 ms is started and bound to the same
                                        // record.
                                        if(cached.startTime != 0) { // remaining timeout of timer
                                            remainingTimeout = remainingTimeout(cached.startTime);
                                            if (remainingTimeout != 0) {
                                                if (this.countDownTimer != null) {
                                                    this.countDownTimer.cancel();
                                                }
                                                this.countDownTimer = new ActionTimer(remainingTimeout * 1000, 1000, cached);
                                                this.countDownTimer.setListener(this);
                                                this.countDownTimer.start();
                                                updateTimerInitiated = true;
                                            }
                                        }
                                        // A status means the handler or the timer has finished;
                                        // the result is shown in place of the button label.
                                        if (cached.status != null) { // show success or failure status
                                            holder.label.setVisibility(View.VISIBLE);
                                            if(cached.statusText != null) { // assign status message
                                                // The timer stores the literal "Timeout" text, which
                                                // is replaced by the string resource q0 for display.
                                                if(cached.statusText.equalsIgnoreCase("Timeout")){
                                                    holder.label.setText(holder.label.getContext().getResources().getString(R.string.q0));
                                                } else {
                                                    holder.label.setText(cached.statusText);
                                                }
                                                // Colors are set only inside the statusText check,
                                                // so a status without text keeps the default theme
                                                // color; failure and timeout both show red.
                                                if (cached.status.equalsIgnoreCase("success")) {
                                                    holder.label.setTextColor(Color.GREEN);
                                                } else if (cached.status.equalsIgnoreCase("failure") || cached.status.equalsIgnoreCase("timeout")) {
                                                    holder.label.setTextColor(Color.RED);
                                                }
                                            }

                                            // With removeOnly set to true, updateCachedAction
                                            // only removes the matching record and adds none. The
                                            // result is shown on this bind, and later binds show
                                            // the plain button that can be tapped again.
                                            ClientActionRecord actionRecord = new ClientActionRecord(this.message.getId(), this.message.getId(), actionName, label, clientActionName, false, null,
                                                    null, 0, updateTimerInitiated ? this.countDownTimer : null);
                                            Hashtable<String, ClientActionRecord> entry = new Hashtable<>();
                                            entry.put(this.message.getId(), actionRecord);
                                            updateCachedAction(entry, this.message, actionName, label, clientActionName, true);
                                            break;
                                        }
                                        // A matching record with no status is still pending, so
                                        // the spinner replaces the label until a result arrives.
                                        holder.progress.setVisibility(View.VISIBLE);
                                        holder.label.setVisibility(View.GONE);
                                        break;
                                    }
                                }
                                // Runs only for entries that did not match, since both match paths
                                // break out first. The bar stays hidden unless a pending match is
                                // found.
                                holder.progress.setVisibility(View.GONE);
                            }
                        }
                    }

                    // The click handler is set whether or not a record was found, and it decides
                    // on each tap from the cache as it is at that moment.
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ArrayList<Hashtable> actionRecordsList = ActionCache.getActions();
                            boolean newAction = true;
                            if(actionRecordsList != null && actionRecordsList.size() > 0) {
                                for (int i = 0; i < actionRecordsList.size(); i++) {
                                    Hashtable actionCache = actionRecordsList.get(i);
                                    if(actionCache != null) {
                                        ClientActionRecord cached = (ClientActionRecord) actionCache.get(ActionAdapter.this.message.getId());
                                        if (cached != null) {
                                            if (cached.clientActionName.equals(clientActionName) && cached.label.equals(label) && cached.name.equals(actionName)) {
                                                newAction = false; // stop from double tap of action button
                                            }
                                        }
                                    }
                                }
                            }

                            // Any matching record blocks the tap, whether it is pending or holds a
                            // result not yet shown, so the handler runs at most once per record.
                            if (!newAction) {
                                return;
                            }
                            // The handler is called only when one is configured and the action
                            // name is still registered; otherwise the tap does nothing.
                            if(ZohoLiveChat.ChatConfig.getActionHandler() != null && ZohoLiveChat.ChatConfig.getClientActions().contains(clientActionName)) {
                                // The new record is pending, has no status and starts its clock
                                // now; its timer is created later, when the row rebinds.
                                ClientActionRecord actionRecord = new ClientActionRecord(ActionAdapter.this.message.getId(), ActionAdapter.this.message.getId(), actionName, label, clientActionName, true, null,
                                        null, TimeUtils.getCurrentTime(), null);

                                // The cache list may not exist yet on the first tap, so it is
                                // created here.
                                if(actionRecordsList == null){
                                    actionRecordsList = new ArrayList<>();
                                }

                                Hashtable<String, ClientActionRecord> actionCache = new Hashtable<>();
                                actionCache.put(ActionAdapter.this.message.getId(), actionRecord);
                                actionRecordsList.add(actionCache);
                                ActionCache.setActions(actionRecordsList);

                                // ActionTarget carries the button's name, label and client action
                                // name back to storeActionResult; its first argument is null.
                                ActionTarget target = new ActionTarget(null, actionName, label, clientActionName);
                                try {
                                    // The four callbacks differ only in the status, "failure" or
                                    // "success", and in whether a message text is passed on.
                                    ZohoLiveChat.ChatConfig.getActionHandler().handleCustomAction(target, new SalesIQCustomActionListener() {
                                        @Override
                                        public void onFailure() {
                                            storeActionResult(ActionAdapter.this.message, target, "failure", null);
                                        }

                                        @Override
                                        public void onFailure(String s) {
                                            storeActionResult(ActionAdapter.this.message, target, "failure", s);
                                        }

                                        @Override
                                        public void onSuccess() {
                                            storeActionResult(ActionAdapter.this.message, target, "success", null);
                                        }

                                        @Override
                                        public void onSuccess(String s) {
                                            storeActionResult(ActionAdapter.this.message, target, "success", s);
                                        }
                                    });
                                    // This refresh makes the row rebind, find the new pending
                                    // record, show the spinner and start its ActionTimer.
                                    if(actionAdapter != null) {
                                        actionAdapter.notifyDataSetChanged();
                                    }
                                } catch(Exception e){ LiveChatUtil.log(e); }
                            }
                        }
                    });
                }
                // The divider is hidden under the last button only; with three actions, the row at
                // position 2 has none.
                if(position == getItemCount() - 1) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                LiveChatUtil.log(e);
            }
        }

        @Override
        public DisplayCardHolder3.ActionAdapter.ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_action_row, parent, false);
            return new DisplayCardHolder3.ActionAdapter.ActionViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // A null action list counts as empty.
            if(this.actions == null) {
                return 0;
            }
            return this.actions.size();
        }

        /**
         * Per-second ticks are not shown; only the end of the countdown is handled.
         */
        @Override
        public void onTick(int seconds){
        }

        @Override
        public void onFinish(ClientActionRecord actionRecord){
            actionRecord.pending = false;
            actionRecord.status = "timeout";
            actionRecord.statusText = "Timeout";
            actionRecord.startTime = 0;
            Hashtable<String, ClientActionRecord> entry = new Hashtable<>();
            entry.put(actionRecord.messageId, actionRecord);
            replaceCachedAction(entry, actionRecord);
            if(actionAdapter != null){
                actionAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Views of one action row: the tappable container, the label, the divider below it and the
         * progress spinner.
         */
        class ActionViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout container;
            private TextView label;
            private View divider;
            private ProgressBar progress;

            ActionViewHolder(View itemView) {
                super(itemView);
                this.container = itemView.findViewById(R.id.g1);
                this.label = itemView.findViewById(R.id.c1);
                this.label.setTypeface(ViewUtils.getBoldTypeface());
                this.divider = itemView.findViewById(R.id.e1);
                this.progress = itemView.findViewById(R.id.d1);
            }
        }
    }

    /**
     * Adapter for the card's article links. Each item is a map whose first key is the article id
     * and whose value under that key is the title.
     */
    public class ArticleAdapter extends RecyclerView.Adapter<DisplayCardHolder3.ArticleAdapter.ArticleViewHolder> {
        private List<LinkedTreeMap<String, Object>> articles;

        ArticleAdapter(List<LinkedTreeMap<String, Object>> articles) {
            this.articles = articles;
        }

        /**
         * Starts ArticlesActivity with the id passed as "article_id", using the outer row's
         * context; the view argument is not used.
         */
        private void openArticle(String id, View view){
            Intent article = new Intent(itemView.getContext(), ArticlesActivity.class);
            article.putExtra("article_id", id);
            itemView.getContext().startActivity(article);
        }

        @Override
        public void onBindViewHolder(DisplayCardHolder3.ArticleAdapter.ArticleViewHolder holder, final int position) {
            LinkedTreeMap<String, Object> item = this.articles.get(position);
            // Only the first key is used, since the break ends the loop after one pass. A map with
            // no keys leaves the row's previous title and listener in place.
            for(final String id: item.keySet()){
                holder.title.setText((String)item.get(id));
                holder.container.setOnClickListener(view -> openArticle(id, view));
                break;
            }
        }

        @Override
        public DisplayCardHolder3.ArticleAdapter.ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_article_row, parent, false);
            return new DisplayCardHolder3.ArticleAdapter.ArticleViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // A null article list counts as empty.
            if(this.articles == null) {
                return 0;
            }
            return this.articles.size();
        }

        /**
         * Applies the fixed styling of an article row: the article icon, the regular title
         * typeface and the theme text color.
         */
        class ArticleViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout container;
            private ImageView icon;
            private TextView title;

            ArticleViewHolder(View itemView) {
                super(itemView);
                this.container = itemView.findViewById(R.id.i1);
                this.icon = itemView.findViewById(R.id.h1);
                this.icon.setImageDrawable(this.icon.getContext().getResources().getDrawable(R.drawable.article_icon));
                this.title = itemView.findViewById(R.id.j1);
                this.title.setTypeface(ViewUtils.getRegularTypeface());
                this.title.setTextColor(ThemeUtils.getColor(this.title.getContext(), R.attr.a));
            }
        }
    }

    private ConstraintLayout cardLayout;
    private ImageView image;
    private TextView description;
    private TextView articlesLabel;
    private LinearLayout articlesContainer;
    private RecyclerView articlesList;
    private LinearLayoutManager articlesLayoutManager;
    private LinearLayout actionsContainer;
    private RecyclerView actionsList;
    private TextView title;
    private LinearLayoutManager actionsLayoutManager;
    /**
     * The adapter from the latest bind, through which the ActionAdapter callbacks refresh the
     * rows.
     */
    private ActionAdapter actionAdapter;
    private TextView time;
    /**
     * Receives the image click from handleCardClick.
     */
    private CardActionListener callback;
}
