/*
 * Renders a chat message that carries a display card: a horizontally paging strip of image
 * elements, an optional title and subtitle, a time label and a vertical list of action rows.
 * bindMessage fills the holder's views and builds a fresh ElementAdapter and ActionAdapter for
 * each card. The element adapter's scroll listener keeps elementPosition on the element in view,
 * and the action adapter reads it to choose which element an action targets. Client actions are
 * tracked in the shared ActionCache, a list of single-entry tables that map a message id to a
 * ClientActionRecord. A tap stores a pending record and calls the configured action handler; its
 * callbacks, or an ActionTimer that runs out, replace that record with a result and redraw the
 * rows through notifyDataSetChanged.
 */
package app.chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.zoho.commons.PagerScrollingIndicator;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.ClientActionRecord;
import com.zoho.livechat.android.ActionTarget;
import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageTextRenderer;
import com.zoho.livechat.android.ui.customviews.MobilistenFlexboxLayout;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.MobilistenUtil;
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

/**
 * The inner adapters are non-static, so they share this holder's elementPosition, scrollListener
 * and listener, and they act on this holder's recycler views.
 */
public class DisplayCardViewHolder extends BaseMessageViewHolder {

    private ConstraintLayout containerLayout, cardLayout;
    private LinearLayout elementsLayout, actionsLayout;
    private MobilistenFlexboxLayout textLayout;
    private RecyclerView elementsRecycler, actionsRecycler;
    /**
     * Both managers are built once in the constructor and reattached on each card bind; the
     * element list scrolls horizontally and the action list uses the default vertical orientation.
     */
    private LinearLayoutManager elementsLayoutManager, actionsLayoutManager;
    private ElementAdapter elementAdapter;
    private ActionAdapter actionAdapter;
    private TextView messageView, titleView, subtitleView, plainTimeView, cardTimeView;

    /**
     * Receives taps on element images, with the message and the element's adapter position.
     */
    private CardActionListener listener;
    /**
     * Index of the element currently snapped into view; reset to 0 on each card bind and updated
     * by the element scroll listener once scrolling stops. The action adapter reads it when
     * binding a row and when a tap creates a record.
     */
    private int elementPosition = 0;
    /** The element list's scroll listener of the last element bind. */
    private RecyclerView.OnScrollListener scrollListener;

    public DisplayCardViewHolder(View itemView, boolean isIncoming, CardActionListener cardAction) {
        super(itemView, isIncoming);
        listener = cardAction;
        containerLayout = itemView.findViewById(R.id.container);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) containerLayout.getLayoutParams();
        // Caps the message container at the base holder's maximum content width, so a wide card
        // cannot stretch past the message column.
        layoutParams.width = getMaxContentWidth();
        containerLayout.setLayoutParams(layoutParams);

        cardLayout = itemView.findViewById(R.id.card_view);
        // The card and the elements block get a 12 dp rounded rectangle in the theme's
        // cardBackground colour; the actions block below uses actionsBackground instead.
        cardLayout.setBackground(ThemeUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ThemeUtils.getColor(cardLayout.getContext(), R.attr.cardBackground), ViewUtils.dpToPx(12), 0, 0));
        elementsLayout = itemView.findViewById(R.id.elements);
        elementsLayout.setBackground(ThemeUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ThemeUtils.getColor(elementsLayout.getContext(), R.attr.cardBackground), ViewUtils.dpToPx(12), 0, 0));

        textLayout = itemView.findViewById(R.id.text_layout);

        actionsLayout = itemView.findViewById(R.id.actions);
        actionsLayout.setBackground(ThemeUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ThemeUtils.getColor(actionsLayout.getContext(), R.attr.actionsBackground), ViewUtils.dpToPx(12), 0, 0));

        elementsRecycler = elementsLayout.findViewById(R.id.recyclerview);
        elementsLayoutManager = new LinearLayoutManager(elementsRecycler.getContext(), RecyclerView.HORIZONTAL, false);
        // The snap helper settles each swipe on a single element, so the first visible position
        // read when scrolling stops is the element actually shown.
        new PagerSnapHelper().attachToRecyclerView(elementsRecycler);

        messageView = itemView.findViewById(R.id.message);
        messageView.setTypeface(ViewUtils.getRegularTypeface());
        setupMessageText(messageView);
        titleView = itemView.findViewById(R.id.title);
        titleView.setTypeface(ViewUtils.getMediumTypeface());
        subtitleView = itemView.findViewById(R.id.subtitle);
        subtitleView.setTypeface(ViewUtils.getRegularTypeface());

        actionsRecycler = itemView.findViewById(R.id.actionsrecycler);
        // Tints the recycler's existing background drawable with SRC_ATOP, which keeps its shape
        // and recolours it; the layout must give this view a background, since getBackground() is
        // dereferenced directly.
        actionsRecycler.getBackground().setColorFilter(ThemeUtils.getColor(actionsRecycler.getContext(), R.attr.actionsListBackground), PorterDuff.Mode.SRC_ATOP);
        actionsLayoutManager = new LinearLayoutManager(actionsRecycler.getContext());

        setupMessageText(messageView);
        // The subtitle gets the same text setup as the message body.
        setupMessageText(subtitleView);

        // Only one time label is visible per card: plainTime when the card has neither title nor
        // subtitle, cardTime otherwise, as chosen in bindMessage.
        plainTimeView = itemView.findViewById(R.id.plainTime);
        plainTimeView.setTypeface(ViewUtils.getRegularTypeface());
        cardTimeView = itemView.findViewById(R.id.cardTime);
        cardTimeView.setTypeface(ViewUtils.getRegularTypeface());
    }

    /**
     * The base class binds first, then the message text, then the card parts; the time text is set
     * at the end for every message, with or without a card.
     */
    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        super.bindMessage(chat, message);

        MessageTextRenderer.setFormattedText(messageView, message.getMessage(), isIncoming);

        // Without meta or a display card, only the message text and time are updated and the card
        // views are left as they are.
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null) {
            List<Message.Meta.DisplayCard.Element> elements = message.getMeta().getDisplayCard().getElements();
            // Element setup runs only when the list has at least one entry.
            if (elements != null && elements.size() > 0) {
                elementsRecycler.setLayoutManager(elementsLayoutManager);
                // A new adapter per bind means a recycled holder never keeps the previous card's
                // element list.
                elementAdapter = new ElementAdapter(message.getMeta().getDisplayCard(), message);
                elementsRecycler.setAdapter(elementAdapter);
                // Each new card starts at its first element, and its actions apply to that element.
                elementsRecycler.scrollToPosition(0);
                elementPosition = 0;
                PagerScrollingIndicator pager = itemView.findViewById(R.id.pager);
                // In right-to-left layouts the indicator is mirrored by a 180 degree turn about
                // its vertical axis, so its dots follow the swipe direction.
                pager.setRotationY(MobilistenUtil.isRtl() ? 180.0f : 0);
                pager.attachToRecyclerView(elementsRecycler);
            }

            String title = message.getMeta().getDisplayCard().getTitle();
            // Only a null title hides the view; an empty string keeps it visible.
            titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
            if (title != null) {
                MessageTextRenderer.setFormattedText(titleView, title, true);
            }

            String subTitle = message.getMeta().getDisplayCard().getSubTitle();
            // The text block gets a 10 dp top margin only when a subtitle is present, and the
            // margin is reset to 0 otherwise, so recycled holders do not keep a stale gap.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) textLayout.getLayoutParams();
            if (subTitle != null) {
                subtitleView.setVisibility(View.VISIBLE);
                MessageTextRenderer.setFormattedText(subtitleView, subTitle, true);
                mlp.topMargin = ViewUtils.dpToPx(10);
            } else {
                subtitleView.setVisibility(View.GONE);
                mlp.topMargin = 0;
            }
            textLayout.setLayoutParams(mlp);

            // Example: a card with a title and no subtitle shows cardTime; a card with neither
            // shows plainTime.
            if (title == null && subTitle == null) {
                plainTimeView.setVisibility(View.VISIBLE);
                cardTimeView.setVisibility(View.GONE);
            } else {
                plainTimeView.setVisibility(View.GONE);
                cardTimeView.setVisibility(View.VISIBLE);
            }


            List<Message.Meta.DisplayCard.Action> actions = message.getMeta().getDisplayCard().getActions();
            // Hidden first, so a card whose actions are null, or all filtered out, shows no
            // actions block.
            actionsLayout.setVisibility(View.GONE);
            if (actions != null) {
                List<Message.Meta.DisplayCard.Action> filteredActions = new ArrayList<>(actions);
                // Walking the original list backwards keeps its indices aligned with the copy:
                // removing index i only shifts entries that were already visited. Example: [A, B,
                // C] with B unregistered: i=2 keeps C, i=1 removes B, i=0 keeps A, leaving [A, C].
                for (int i = actions.size() - 1; i >= 0; i--) {
                    Message.Meta.DisplayCard.Action action = actions.get(i);

                    // Client actions that are not registered with the SDK are not shown
                    if ("client_action".equalsIgnoreCase(LiveChatUtil.getString(action.getType()))){
                        // A client action with a null name is kept; only a named action missing
                        // from the chat config's registered client actions is removed.
                        String clientActionName = action.getClientActionName();
                        if (clientActionName != null && !ZohoLiveChat.ChatConfig.getClientActions().contains(clientActionName)){
                            filteredActions.remove(i);
                        }
                    }

                }
                // When every action is filtered out, the actions block stays hidden.
                if (filteredActions.size() > 0){
                    actionsLayout.setVisibility(View.VISIBLE);
                    actionsRecycler.setLayoutManager(actionsLayoutManager);
                    // The qualified this.new binds the inner adapter to this holder, so its rows
                    // read this holder's elementPosition.
                    actionAdapter = this.new ActionAdapter(filteredActions,message.getMeta().getDisplayCard(), message);
                    actionsRecycler.setAdapter(actionAdapter);
                }
            }
        }

        // Both labels get the same text, and the visibility set above decides which one shows.
        String time = message.getFormattedClientTime();
        plainTimeView.setText(time);
        cardTimeView.setText(time);
    }


    /**
     * Rows for the card's actions; as a LoaderTimerListener it receives onFinish when an
     * ActionTimer for a pending client action runs out.
     */
    public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ActionViewHolder> implements LoaderTimerListener {
        private List<Message.Meta.DisplayCard.Action> actions;
        private Message.Meta.DisplayCard card;
        private Message message;

        /**
         * Holds the timer of the most recently matched cached record; one field is shared by every
         * row of this adapter.
         */
        private ActionTimer actionTimer;

        ActionAdapter(List<Message.Meta.DisplayCard.Action> actions, Message.Meta.DisplayCard card, Message message) {
            this.actions = actions;
            this.card = card;
            this.message = message;
        }

        /**
         * Action rows reuse the layout of the initial option items.
         */
        @NonNull
        @Override
        public ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.livechat_initial_option_item, parent, false);
            return new ActionViewHolder(view);
        }

        /**
         * Any exception while binding is logged, and the row keeps whatever state it had reached.
         */
        @Override
        public void onBindViewHolder(@NonNull ActionViewHolder holder, int position) {
            try {
                Message.Meta.DisplayCard.Action action = this.actions.get(position);
                String label = action.getLabel();
                String name = action.getName();

                Message.Meta.DisplayCard.Element element = null;
                // The element is looked up by the holder's current elementPosition; it stays null
                // when the card has no element list and is only needed to write back a finished
                // record.
                if (this.card.getElements() != null){
                    element = this.card.getElements().get(elementPosition);
                }

                // Rows are recycled, so each bind first resets to the plain state: visible label
                // in the action colour and no spinner; the client-action branch below may override
                // it.
                holder.labelView.setText(label);
                holder.labelView.setVisibility(View.VISIBLE);
                holder.labelView.setTextColor(ThemeUtils.getColor(holder.labelView.getContext(), R.attr.actionTextColor));
                holder.progressBar.setVisibility(View.GONE);

                // A null action type makes equalsIgnoreCase throw, which the surrounding try logs.
                if (action.getType().equalsIgnoreCase("url")) {
                    String link = action.getLink();
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The link is captured at bind time, so a tap opens the URL of the
                            // action this row was last bound to.
                            LiveChatUtil.openUrl(link);
                        }
                    });
                } else if (action.getType().equalsIgnoreCase("client_action")) {
                    // A cached record matches this row when it is stored under this message's id
                    // and its client action name, label and name all equal the row's; the first
                    // match ends the scan.
                    String clientActionName = action.getClientActionName();
                    ArrayList<Hashtable> cache = ActionCache.getActions();
                    if (cache != null && cache.size() > 0){
                        for (int i = 0; i < cache.size(); i++) {
                            Hashtable entry = cache.get(i);
                            if (entry != null) {
                                ClientActionRecord cachedRecord = (ClientActionRecord) entry.get(message.getId());
                                if (cachedRecord != null) {
                                    if (cachedRecord.clientActionName.equals(clientActionName) && cachedRecord.label.equals(label) && cachedRecord.name.equals(name)) {
                                        actionTimer = cachedRecord.timer;

                                        // A non-zero start time marks a record that is still
                                        // pending: a tap stores the current time, while results
                                        // and timeouts store 0.
                                        long startTime = cachedRecord.startTime;
                                        int timerStarted = 0;
                                        // Resume the timeout countdown of a still pending action
                                        if (startTime != 0L) {
                                            // This holds the seconds still left; any non-zero value,
                                            // including a negative one after the budget is spent,
                                            // restarts a timer below.
                                            int secondsLeft = remainingSeconds(startTime);

                                            if (secondsLeft != 0) {
                                                if (actionTimer != null) {
                                                    actionTimer.cancel();
                                                }

                                                // Example: with the stored timeout of 30000 ms and a
                                                // start 12 s ago, secondsLeft is 30 - 12 = 18, so
                                                // the new timer runs 18000 ms with 1000 ms ticks and
                                                // reports to this adapter's onFinish.
                                                actionTimer = new ActionTimer(secondsLeft * 1000, 1000L, cachedRecord);
                                                actionTimer.setListener(this);
                                                actionTimer.start();
                                                timerStarted = 1;
                                            }
                                        }

                                        // A non-null status means a result has arrived; a pending
                                        // record with no status shows the spinner in place of the
                                        // label.
                                        if (cachedRecord.status != null) {
                                            holder.labelView.setVisibility(View.VISIBLE);
                                            if (cachedRecord.statusText != null) {
                                                // The status text "Timeout" is shown as the
                                                // localised timeout string and any other text as it
                                                // is; success turns it green, failure or timeout
                                                // red, and any other status keeps the action colour.
                                                holder.labelView.setText(cachedRecord.statusText.equalsIgnoreCase("Timeout") ? holder.labelView.getContext().getResources().getString(R.string.livechat_actions_error_timeout) : cachedRecord.statusText);
                                                if (cachedRecord.status.equalsIgnoreCase("success")) {
                                                    holder.labelView.setTextColor(Color.GREEN);
                                                } else if (cachedRecord.status.equalsIgnoreCase("failure") || cachedRecord.status.equalsIgnoreCase("timeout")) {
                                                    holder.labelView.setTextColor(Color.RED);
                                                }
                                            }

                                            // updateCachedAction is called with removeOnly set, so
                                            // once a result has been shown the matching record,
                                            // and its timer, are dropped from the cache; a later
                                            // bind of this row finds no record and shows the plain
                                            // label.
                                            if (element != null) {
                                                ClientActionRecord record = new ClientActionRecord(message.getId(), element.getId(), name, label, clientActionName, false, null, null, 0, timerStarted != 0 ? actionTimer : null);
                                                Hashtable table = new Hashtable();
                                                table.put(message.getId(), record);
                                                updateCachedAction(table, message, name, label, clientActionName, true);
                                            }
                                        } else {
                                            holder.progressBar.setVisibility(View.VISIBLE);
                                            holder.labelView.setVisibility(View.GONE);
                                        }
                                        break;
                                    }
                                }
                                // Runs for each non-null cache entry that did not match; a match
                                // breaks out first, so a pending record's spinner stays visible.
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                    // Every client-action row gets the tap handler, whatever state its cached
                    // record is in.
                    holder.container.setOnClickListener(view -> onActionClicked(clientActionName,label,name,view));
                }

                // The last row hides its divider, so the list ends without a trailing line.
                if (position == getItemCount() - 1) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                LiveChatUtil.log(e);
            }
        }

        /**
         * Ticks are ignored; only the end of the countdown changes the row.
         */
        @Override
        public void onTick(int accuracyInSecs) {}


        @Override
        public int getItemCount() {
            return actions == null ? 0 : actions.size();
        }

        class ActionViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout container;
            private TextView labelView;
            private View divider;
            private ProgressBar progressBar;

            ActionViewHolder(@NonNull View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.optionlayout);
                labelView = itemView.findViewById(R.id.optiontxt);
                labelView.setTypeface(ViewUtils.getMediumTypeface());
                divider = itemView.findViewById(R.id.clickdivider);
                progressBar = itemView.findViewById(R.id.progress);
            }
        }

        /**
         * A tap starts the action only when no record for it is cached yet and an action handler
         * is configured; a second tap on a pending, or already finished but still cached, action
         * does nothing.
         */
        private void onActionClicked(String clientActionName, String label, String name, View view) {
            ArrayList<Hashtable> cache = ActionCache.getActions();
            // The action is started only when it is not already pending for this message
            boolean isActiveActionAbsent = true;
            if (cache != null && cache.size() > 0){
                for (int i = 0; i < cache.size(); i++) {
                    Hashtable entry = cache.get(i);
                    if (entry != null) {
                        ClientActionRecord cachedRecord = (ClientActionRecord) entry.get(message.getId());
                        if (cachedRecord != null) {
                            if (cachedRecord.clientActionName.equals(clientActionName) && cachedRecord.label.equals(label) && cachedRecord.name.equals(name)) {
                                isActiveActionAbsent = false;
                                break;
                            }
                        }
                    }
                }
            }

            if (isActiveActionAbsent && ZohoLiveChat.ChatConfig.getActionHandler() != null) {
                // The action is tied to the element in view at tap time through elementPosition.
                Message.Meta.DisplayCard.Element element = card.getElements().get(elementPosition);

                // The pending record carries the current time as its start and no status or timer;
                // the rebind triggered below finds it and starts the countdown from this start
                // time.
                ClientActionRecord activeAction = new ClientActionRecord(message.getId(), element.getId(), name, label, clientActionName, true, null, null, TimeUtils.getCurrentTime(), null);
                if (cache == null) {
                    cache = new ArrayList<>();
                }

                Hashtable table = new Hashtable();
                table.put(message.getId(), activeAction);

                // The new table is appended to the list and written back with setActions.
                cache.add(table);
                ActionCache.setActions(cache);

                ActionTarget actionTarget = new ActionTarget(element.getId(), name, label, clientActionName);
                try {
                    // The handler receives the element id, name, label and client action name;
                    // each of the four callbacks stores a success or failure result, with or
                    // without text, and redraws the rows.
                    ZohoLiveChat.ChatConfig.getActionHandler().handleCustomAction(actionTarget, new SalesIQCustomActionListener() {
                        @Override
                        public void onFailure() {
                            storeActionResult(message, actionTarget, "failure", null);
                            actionAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            storeActionResult(message, actionTarget, "failure", errorMessage);
                            actionAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onSuccess() {
                            storeActionResult(message, actionTarget, "success", null);
                            actionAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onSuccess(String successMessage) {
                            storeActionResult(message, actionTarget, "success", successMessage);
                            actionAdapter.notifyDataSetChanged();
                        }
                    });
                    // Redrawing right after dispatch rebinds this row, which finds the new pending
                    // record, starts its timer and shows the spinner.
                    actionAdapter.notifyDataSetChanged();
                } catch (Exception exception) {
                    LiveChatUtil.log(exception);
                }
            }
        }

        /**
         * The result record is no longer pending, has status and text, a zero start time and no
         * timer, so a rebind shows it without restarting a countdown; it replaces the matching
         * cached record and is dropped when no record matches.
         */
        private void storeActionResult(Message message, ActionTarget target, String status, String statusText) {
            ClientActionRecord record = new ClientActionRecord(LiveChatUtil.getString(message.getId()), target.elementId, target.name, target.label, target.clientActionName, false, status, statusText, 0, null);
            Hashtable table = new Hashtable();
            table.put(LiveChatUtil.getString(message.getId()), record);
            updateCachedAction(table, message, target.name, target.label, target.clientActionName, false);
            actionAdapter.notifyDataSetChanged();
        }

        /**
         * Replaces, or with removeOnly just removes, the first cached record matching name, label
         * and client action name for this message; the cache must be non-null here, since its size
         * is read without a check.
         */
        private void updateCachedAction(Hashtable newEntry, Message message, String name, String label, String clientActionName, boolean removeOnly) {
            ArrayList<Hashtable> cache = ActionCache.getActions();
            for (int i = 0; i < cache.size(); i++) {
                Hashtable entry = cache.get(i);
                if (entry != null) {
                    ClientActionRecord cachedRecord = (ClientActionRecord) entry.get(message.getId());
                    if (cachedRecord != null) {
                        if (cachedRecord.clientActionName.equals(clientActionName) && cachedRecord.label.equals(label) && cachedRecord.name.equals(name)) {
                            // A result ends the record's countdown, so it cannot time out later.
                            if (cachedRecord.timer != null) cachedRecord.timer.cancel();
                            // Removing at i and then breaking keeps the loop from reading shifted
                            // indices; the replacement entry goes to the end of the list.
                            cache.remove(i);
                            if (!removeOnly) {
                                cache.add(newEntry);
                            }
                            ActionCache.setActions(cache);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Unlike updateCachedAction, this tolerates a null cache, leaves the old record's timer
         * alone and writes the cache back even when nothing matched.
         */
        private void replaceCachedAction(Hashtable newEntry, ClientActionRecord record) {
            ArrayList<Hashtable> cache = ActionCache.getActions();
            if (cache != null) {
                for (int i = 0; i < cache.size(); i++) {
                    Hashtable entry = cache.get(i);
                    if (entry != null) {
                        ClientActionRecord cachedRecord = (ClientActionRecord) entry.get(record.messageId);
                        if (cachedRecord != null) {
                            if (cachedRecord.clientActionName.equals(record.clientActionName) && cachedRecord.label.equals(record.label) && cachedRecord.name.equals(record.name)) {
                                cache.remove(i);
                                cache.add(newEntry);
                                break;
                            }
                        }
                    }
                }
            }
            ActionCache.setActions(cache);
        }

        // Seconds left until a client action started at the given time times out
        public int remainingSeconds(long timestampInMillis) {
            // The cast applies to the stored long before the division, so the default 30000 ms
            // becomes 30 s; the result is that budget minus whole elapsed seconds, or 0 when the
            // timestamp is not positive.
            int systemSetTimeoutInSecs = (int) FontProvider.getPreferences().getLong("timeout", 30000L) / 1000;
            return timestampInMillis > 0 ? systemSetTimeoutInSecs - (int) ((TimeUtils.getCurrentTime() - timestampInMillis) / 1000L) : 0;
        }

        /**
         * Marks the record timed out and finished, with a zero start time so a rebind does not
         * restart the countdown, and stores it in place of the cached record; the status text
         * "Timeout" is what bind maps to the localised message.
         */
        @Override
        public void onFinish(ClientActionRecord record) {
            record.pending = false;
            record.status = "timeout";
            record.statusText = "Timeout";
            record.startTime = 0L;
            Hashtable table = new Hashtable();
            table.put(record.messageId, record);
            replaceCachedAction(table, record);
            actionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Pages of card images; each bind also replaces the single scroll listener that keeps
     * elementPosition current.
     */
    public class ElementAdapter extends RecyclerView.Adapter<ElementAdapter.ElementViewHolder> {
        private List<Message.Meta.DisplayCard.Element> elements;
        private Message.Meta.DisplayCard card;
        private Message message;

        ElementAdapter(Message.Meta.DisplayCard card, Message message) {
            this.card = card;
            this.elements = card.getElements();
            this.message = message;
        }

        /**
         * Each element page uses the display card element layout.
         */
        @NonNull
        @Override
        public ElementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.livechat_display_card_element, parent, false);
            return new ElementViewHolder(view);
        }

        /**
         * The element is read by the holder's binding adapter position, not by the position
         * parameter.
         */
        @Override
        public void onBindViewHolder(@NonNull ElementViewHolder holder, int position) {
            try {
                Message.Meta.DisplayCard.Element element = elements.get(holder.getBindingAdapterPosition());

                // The image view is made visible on every bind, so a recycled page never stays
                // hidden.
                holder.imageView.setVisibility(View.VISIBLE);
                // Without an image the card is cleared, so a recycled one shows no other element's.
                ImageLoader.load(holder.imageView, element.getImage());

                // Track the element shown once scrolling settles, with one listener in place of the last bind's
                elementsRecycler.removeOnScrollListener(scrollListener);
                // Example: swiping from the first element to the second and letting it settle sets
                // elementPosition to 1, so a later action tap targets the second element's id.
                scrollListener = new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // The position is read only in the idle state, after a fling or drag has
                        // settled.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            // With the snap helper, the first visible item at rest is the page
                            // shown; the cast assumes the recycler still uses a
                            // LinearLayoutManager.
                            elementPosition = ((LinearLayoutManager)elementsRecycler.getLayoutManager()).findFirstVisibleItemPosition();
                        }
                    }
                };
                elementsRecycler.addOnScrollListener(scrollListener);
            } catch (Exception e) {
                LiveChatUtil.log(e);
            }
            // The tap handler is attached outside the try, so it is set even when the binding
            // above fails; the position is read when the tap happens.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onElementClick(message, holder.getBindingAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null element list yields no pages.
            return elements == null ? 0 : elements.size();
        }

        class ElementViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout container;
            private CardView cardView;
            private ProgressBar progressBar;
            private ImageView imageView;

            ElementViewHolder(@NonNull View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.element_container);
                // Page colours come from the theme: the container gets elementBackground and the
                // card view's background drawable is tinted with cardBackground.
                container.setBackgroundColor(ThemeUtils.getColor(container.getContext(), R.attr.elementBackground));
                cardView = itemView.findViewById(R.id.cardview);
                cardView.getBackground().setColorFilter(ThemeUtils.getColor(cardView.getContext(), R.attr.cardBackground), PorterDuff.Mode.SRC_ATOP);
                progressBar = itemView.findViewById(R.id.progressBar);
                imageView = itemView.findViewById(R.id.imageView);
            }
        }
    }
}
