/*
 * Binds a card message: formatted text, an optional rounded image, a list of links, a list of
 * actions and a time footer. The card is sized wider when it has no image. LinkAdapter opens each
 * link's URL. ActionAdapter either opens a URL or hands a client action to the app's registered
 * action handler. Client-action state is shared through ActionCache, a list of single-entry
 * Hashtables keyed by message id. A record in it is matched by client action name, label and name.
 * A tap stores a pending record with a start time. Handler callbacks replace it with a result, and
 * a rebind restarts a countdown whose finish marks it as timed out.
 */
package app.chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.ClientActionRecord;
import com.zoho.livechat.android.ActionTarget;
import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageTextRenderer;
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

public class DisplayCardHolder extends BaseMessageViewHolder {

    private ConstraintLayout cardLayout;
    private ImageView cardImage;
    private TextView messageText;
    private RecyclerView linksList;
    private LinearLayoutManager linksLayoutManager;
    private LinearLayout actionsContainer;
    private RecyclerView actionsList;
    private LinearLayoutManager actionsLayoutManager;
    private TextView timeText;
    private LinearLayout footerLayout;
    private ConstraintLayout contentLayout;
    /**
     * Holds the most recent ActionAdapter. Callbacks from any adapter created by this holder
     * refresh this one, not their own.
     */
    private ActionAdapter actionAdapter;
    private CardActionListener listener;

    public DisplayCardHolder(View view, boolean isIncoming, CardActionListener listener) {
        super(view, isIncoming);
        this.listener = listener;
        cardLayout = view.findViewById(R.id.Z2);
        cardLayout.setBackground(cardLayout.getContext().getResources().getDrawable(R.drawable.card_surface));
        // SRC_ATOP paints the theme color only where the drawable already has pixels, so the card
        // shape is kept and recolored.
        cardLayout.getBackground().setColorFilter(ThemeUtils.getColor(cardLayout.getContext(), R.attr.c1), PorterDuff.Mode.SRC_ATOP);
        cardImage = view.findViewById(R.id.F1);
        messageText = view.findViewById(R.id.M2);
        messageText.setTypeface(ViewUtils.getMediumTypeface());
        setupMessageText(messageText);
        linksList = view.findViewById(R.id.E2);
        // The inflated layout must give this list a background, or getBackground has nothing to
        // tint.
        linksList.getBackground().setColorFilter(ThemeUtils.getColor(linksList.getContext(), R.attr.H), PorterDuff.Mode.SRC_ATOP);
        // Created once and reused by every bind, as is the actions layout manager.
        linksLayoutManager = new LinearLayoutManager(linksList.getContext());
        actionsContainer = view.findViewById(R.id.D2);
        actionsContainer.setBackground(actionsContainer.getContext().getResources().getDrawable(R.drawable.card_surface));
        actionsContainer.getBackground().setColorFilter(ThemeUtils.getColor(actionsContainer.getContext(), R.attr.c1), PorterDuff.Mode.SRC_ATOP);
        footerLayout = view.findViewById(R.id.C2);
        footerLayout.getBackground().setColorFilter(ThemeUtils.getColor(footerLayout.getContext(), R.attr.c1), PorterDuff.Mode.SRC_ATOP);
        actionsList = view.findViewById(R.id.B2);
        actionsList.getBackground().setColorFilter(ThemeUtils.getColor(actionsList.getContext(), R.attr.H), PorterDuff.Mode.SRC_ATOP);
        actionsLayoutManager = new LinearLayoutManager(actionsList.getContext());
        contentLayout = view.findViewById(R.id.e6);
        contentLayout.setBackground(contentLayout.getContext().getResources().getDrawable(R.drawable.card_surface));
        contentLayout.getBackground().setColorFilter(ThemeUtils.getColor(contentLayout.getContext(), R.attr.c1), PorterDuff.Mode.SRC_ATOP);
        timeText = view.findViewById(R.id.F2);
        timeText.setTypeface(ViewUtils.getMediumTypeface());
    }

    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        super.bindMessage(chat, message);
        setBubbleBackground(cardLayout, R.attr.c1);
        MessageTextRenderer.setFormattedText(messageText, message.getMessage(), isIncoming);
        // Reset for recycling: a holder that last showed a card with links or actions would
        // otherwise keep them visible for a card without them.
        linksList.setVisibility(View.GONE);
        actionsContainer.setVisibility(View.GONE);
        if(message.getMeta()!=null && message.getMeta().getDisplayCard()!=null){
            // The links list is shown only for a non-empty list, with a new adapter on each bind.
            if(message.getMeta().getDisplayCard().getLinks()!=null && message.getMeta().getDisplayCard().getLinks().size()>0){
                linksList.setVisibility(View.VISIBLE);
                linksList.setLayoutManager(linksLayoutManager);
                linksList.setAdapter(new LinkAdapter(message.getMeta().getDisplayCard().getLinks()));
            }
            if(message.getMeta().getDisplayCard().getActions()!=null) {
                // This list is filtered in place below. The loop walks from the end so that
                // remove(i) never shifts an entry not yet visited. Null entries and types other
                // than client_action are kept. Example: [url, client_action "x" unregistered,
                // client_action "y" registered] loses only index 1 and keeps two actions.
                List<Message.Meta.DisplayCard.Action> actions = message.getMeta().getDisplayCard().getActions();
                // Drop client actions that the app has not registered
                for (int i = actions.size() - 1; i >= 0; i--) {
                    Message.Meta.DisplayCard.Action action = actions.get(i);
                    if (action == null) {
                        continue;
                    }
                    if ("client_action".equalsIgnoreCase(action.getType())) {
                        if (!ZohoLiveChat.ChatConfig.getClientActions().contains(action.getClientActionName())) {
                            actions.remove(i);
                        }
                    } else {
                        continue;
                    }
                }
                // If every action was removed, the container stays hidden.
                if (actions.size() > 0) {
                    actionsContainer.setVisibility(View.VISIBLE);
                    actionsList.setLayoutManager(actionsLayoutManager);
                    actionAdapter = new ActionAdapter(actions,message);
                    actionsList.setAdapter(actionAdapter);
                }else{
                    actionsContainer.setVisibility(View.GONE);
                }
            }
        }
        // True when the card has no image, so the card takes the full content width.
        boolean bigText = true;
        if(message.getMeta()!=null && message.getMeta().getDisplayCard()!=null && message.getMeta().getDisplayCard().getImage()!=null){
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(cardImage,message.getMeta().getDisplayCard().getImage(),12);
            bigText = false;
        }else{
            cardImage.setVisibility(View.GONE);
        }
        timeText.setText(message.getFormattedClientTime());
        // Set even when the image is hidden; a GONE view receives no taps.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               listener.onImageClick(message);
            }
        });
        if(bigText){
            cardLayout.setMaxWidth(getMaxContentWidth());
            contentLayout.setMaxWidth(getMaxContentWidth());
            // Holds back 28 dp, converted to pixels, from the card width for the text. The same
            // offset is used in both branches.
            messageText.setMaxWidth(getMaxContentWidth()-ViewUtils.dpToPx(28));
        }else{
            cardLayout.setMaxWidth(getCardWidth());
            contentLayout.setMaxWidth(getCardWidth());
            messageText.setMaxWidth(getCardWidth()-ViewUtils.dpToPx(28));
        }
        bindFooter(message,bigText,cardLayout,timeText,null,false);
    }


    /**
     * Builds one row per link. Each row shows the link's text, or its URL when the text is blank,
     * plus an icon and a divider after every row but the last.
     */
    public class LinkAdapter extends RecyclerView.Adapter<LinkAdapter.LinkViewHolder> {
        private final List<Message.Meta.DisplayCard.Link> links;

        LinkAdapter(List<Message.Meta.DisplayCard.Link> links) {
            this.links = links;
        }

        @NonNull
        @Override
        public LinkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_link_row, parent, false);
            return new LinkViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // A null list yields zero rows.
            return links == null ? 0 : links.size();
        }

        private static void openLink(LinkViewHolder holder, String url, View view) {
            // Only the URL is used; the holder and view arguments are ignored.
            LiveChatUtil.openUrl(url);
        }

        @Override
        public void onBindViewHolder(@NonNull LinkViewHolder holder, int position) {
            Message.Meta.DisplayCard.Link currentLink = links.get(position);
            String text = currentLink.getText();
            String url = currentLink.getUrl();
            String icon = currentLink.getIcon();
            // Text that is only whitespace counts as blank. For example, "  " shows the URL
            // instead.
            if (text != null && text.trim().length() > 0) {
                holder.titleView.setText(text);
            } else {
                holder.titleView.setText(url);
            }
            // A given icon is loaded remotely. Otherwise the bundled link icon is tinted with a
            // theme color.
            if(icon!=null){
                ImageLoader.load(holder.iconView,icon);
            }else{
                holder.iconView.setImageDrawable(holder.iconView.getContext().getResources().getDrawable(R.drawable.link_icon));
                holder.iconView.setColorFilter(ThemeUtils.getColor(holder.iconView.getContext(),R.attr.K));
            }
            // Without a URL the row takes no tap, also when it is recycled from a row with one.
            if (url != null) {
                holder.container.setOnClickListener(view -> openLink(holder, url, view));
            } else {
                holder.container.setOnClickListener(null);
            }
            // With three links, only position 2 hides its divider.
            if (position== getItemCount() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
        }

        class LinkViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout container;
            private ImageView iconView;
            private TextView titleView;
            private View divider;

            LinkViewHolder(@NonNull View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.z2);
                iconView = itemView.findViewById(R.id.y2);
                titleView = itemView.findViewById(R.id.A2);
                titleView.setTypeface(ViewUtils.getRegularTypeface());
                divider = itemView.findViewById(R.id.x2);
            }
        }
    }

    /**
     * Renders action rows. URL actions open their link. Client actions show a label, a spinner
     * while pending, or a colored result restored from ActionCache. As a LoaderTimerListener, it
     * receives the finish of countdowns it restarts.
     */
    public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ActionViewHolder> implements LoaderTimerListener {
        private final List<Message.Meta.DisplayCard.Action> actions;
        /**
         * Last countdown started while binding a row. It is replaced when another row restarts
         * one.
         */
        private ActionTimer timer;
        private Message message;

        ActionAdapter(List<Message.Meta.DisplayCard.Action> actions,Message message) {
            this.actions = actions;
            this.message = message;
        }

        @NonNull
        @Override
        public ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_action_row, parent, false);
            return new ActionViewHolder(view);
        }

        // Seconds left of the configured timeout, counted from the given start time
        public int remainingSeconds(long timestamp) {
            // Reads the timeout in milliseconds from preferences, 30000 by default. The cast to
            // int applies before dividing by 1000, giving 30 seconds.
            long timeout = FontProvider.getPreferences().getLong("timeout", 30 * 1000);
            int totalTimeInSeconds = (int) timeout / 1000;
            int timeRemaining = 0;
            // A start time of 0 means no countdown, and 0 is returned; callers skip restarting on
            // 0. Example: 30 s total, started 12 s ago, gives 18. More than 30 s elapsed gives a
            // negative number.
            if (timestamp > 0) {
                int timeElapsed = (int) ((TimeUtils.getCurrentTime() - timestamp) / 1000);
                timeRemaining = totalTimeInSeconds - timeElapsed;
            }
            return timeRemaining;
        }

        @Override
        public int getItemCount() {
            return actions == null ? 0 : actions.size();
        }

        @Override
        public void onTick(int timeRemaining) {

        }

        @Override
        public void onFinish(ClientActionRecord record) {
            record.pending = false;
            record.status = "timeout";
            record.statusText = "Timeout";
            record.startTime = 0L;
            // The entry is keyed by the record's own messageId.
            Hashtable entry = new Hashtable<>();
            entry.put(record.messageId,record);
            // Puts the timed-out record in the cache in place of the matching one.
            replaceEntry(entry,record);
            if(actionAdapter!=null){
                actionAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Finds the first cached entry whose record under the message id has the same client
         * action name, label and name. It removes that entry and appends the new one at the end,
         * so the entry's position changes. A null cache or no match leaves the cache as it is.
         */
        private void replaceEntry(Hashtable entry, ClientActionRecord actionRecord) {
            ArrayList<Hashtable> records = ActionCache.getActions();
            if (records == null) {
                return;
            }
            for (int i = 0; i < records.size(); i++) {
                Hashtable hashtable = records.get(i);
                if (hashtable == null) {
                    continue;
                }
                ClientActionRecord cachedRecord = (ClientActionRecord) hashtable.get(actionRecord.messageId);
                if (cachedRecord == null) {
                    continue;
                }
                if (cachedRecord.clientActionName.equals(actionRecord.clientActionName) && cachedRecord.label.equals(actionRecord.label) && cachedRecord.name.equals(actionRecord.name)) {
                    records.remove(i);
                    records.add(entry);
                    ActionCache.setActions(records);
                    return;
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ActionViewHolder holder, int position) {
            // Any exception while binding is logged, and the row is left as far as it got.
            try {
                Message.Meta.DisplayCard.Action action = actions.get(position);
                String label = action.getLabel();
                String actionName = action.getName();
                String type = action.getType();
                // Reset to label, theme color and no spinner first, because recycled rows may
                // still show another action's state.
                holder.titleView.setText(label);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setTextColor(ThemeUtils.getColor(holder.titleView.getContext(), R.attr.a));
                holder.progressBar.setVisibility(View.GONE);
                if ("url".equalsIgnoreCase(type)) {
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LiveChatUtil.openUrl(action.getLink());
                        }
                    });
                } else if (type.equalsIgnoreCase("client_action")) {
                    // Looks for a cache record left by an earlier tap on this same action of this
                    // message, and restores its state.
                    String clientActionName = action.getClientActionName();
                    ArrayList<Hashtable> records = ActionCache.getActions();
                    // Restore the state of an action that was already triggered for this message
                    if (records != null && records.size() > 0) {
                        for (int i = 0; i < records.size(); i++) {
                            Hashtable hashtable = records.get(i);
                            if (hashtable == null) {
                                continue;
                            }
                            ClientActionRecord actionRecord = (ClientActionRecord) hashtable.get(message.getId());
                            if (actionRecord == null) {
                                // Entries for other messages only hide the spinner and move on.
                                holder.progressBar.setVisibility(View.GONE);
                                continue;
                            }
                            if (actionRecord.clientActionName.equals(clientActionName) && actionRecord.label.equals(label) && actionRecord.name.equals(actionName)) {
                                long startTime;
                                timer = actionRecord.timer;
                                boolean restart = false;
                                // A non-zero start time means the action is still counting. The
                                // old timer is cancelled before a new one starts, so two do not
                                // run at once. Example: 18 s left gives ActionTimer(18000, 1000).
                                // With 0 left, nothing restarts.
                                if ((startTime = actionRecord.startTime) != 0) {
                                    int remaining = remainingSeconds(startTime);
                                    if (remaining != 0) {
                                        if (timer != null) {
                                            timer.cancel();
                                        }
                                        timer = new ActionTimer(remaining * 1000, 1000L, actionRecord);
                                        timer.setListener(this);
                                        timer.start();
                                        restart = true;
                                    }
                                }
                                // A status means the handler answered or the countdown ended. A
                                // "Timeout" text is swapped for a localized string. Success is
                                // green and failure or timeout is red; any other status keeps the
                                // theme color.
                                if (actionRecord.status != null) {
                                    holder.titleView.setVisibility(View.VISIBLE);
                                    if (actionRecord.statusText != null) {
                                        holder.titleView.setText(actionRecord.statusText.equalsIgnoreCase("Timeout") ? holder.titleView.getContext().getResources().getString(R.string.q0) : actionRecord.statusText);
                                        if (actionRecord.status.equalsIgnoreCase("success")) {
                                            holder.titleView.setTextColor(Color.GREEN);
                                        } else if (actionRecord.status.equalsIgnoreCase("failure") || actionRecord.status.equalsIgnoreCase("timeout")) {
                                            holder.titleView.setTextColor(Color.RED);
                                        }
                                    }
                                    // storeEntry runs with filterOnly true. It only removes the
                                    // matching cached record and cancels its timer; the entry
                                    // built here is not added. A result is therefore shown on this
                                    // bind and then dropped from the cache.
                                    ClientActionRecord newRecord = new ClientActionRecord(message.getId(), message.getId(),actionName,label,clientActionName,false,null,null,0L,restart?timer:null);
                                    Hashtable entry = new Hashtable<>();
                                    entry.put(String.valueOf(message.getId()),newRecord);
                                    storeEntry(entry,message,actionName,label,clientActionName,true);
                                } else {
                                    // A matching record with no status is still waiting, so a
                                    // spinner replaces the label.
                                    holder.progressBar.setVisibility(View.VISIBLE);
                                    holder.titleView.setVisibility(View.GONE);
                                }
                                // Only the first matching record is used.
                                break;
                            }
                            // Reached only after a record for this message that did not match this
                            // action.
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    }
                    // A tap is ignored while any matching record is cached, pending or with an
                    // unshown result. This keeps the action from being sent twice.
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean stored = false;
                            ArrayList<Hashtable> records = ActionCache.getActions();
                            if (records != null && records.size() > 0) {
                                for (int i = 0; i < records.size(); i++) {
                                    Hashtable hashtable = records.get(i);
                                    if (hashtable == null) {
                                        continue;
                                    }
                                    ClientActionRecord actionRecord = (ClientActionRecord) hashtable.get(message.getId());
                                    if (actionRecord == null) {
                                        continue;
                                    }
                                    if (actionRecord.clientActionName.equals(clientActionName) && actionRecord.label.equals(label) && actionRecord.name.equals(actionName)) {
                                        stored = true;
                                    }
                                }
                            }
                            // The action is sent only when no record exists, an action handler is
                            // set, and the client action name is still registered.
                            if (!stored && ZohoLiveChat.ChatConfig.getActionHandler() != null && ZohoLiveChat.ChatConfig.getClientActions().contains(clientActionName)) {
                                // The pending record carries the current time as its start and no
                                // timer. A countdown is attached only when a later bind calls
                                // remainingSeconds.
                                ClientActionRecord actionRecord = new ClientActionRecord(message.getId(), message.getId(),actionName,label,clientActionName,true,null,null,TimeUtils.getCurrentTime(),null);
                                if(records==null){
                                    records = new ArrayList<>();
                                }
                                Hashtable entry = new Hashtable<>();
                                entry.put(message.getId(),actionRecord);
                                records.add(entry);
                                ActionCache.setActions(records);
                                // The target has no element id; storeResult later reads its name,
                                // label and client action name back.
                                ActionTarget target = new ActionTarget(null, actionName, label, clientActionName);
                                try {
                                    // Each of the four callbacks goes to storeResult. The variants
                                    // without a status pass a null status text.
                                    ZohoLiveChat.ChatConfig.getActionHandler().handleCustomAction(target, new SalesIQCustomActionListener() {
                                        @Override
                                        public void onFailure() {
                                            storeResult(message,target,"failure",null);
                                        }

                                        @Override
                                        public void onFailure(String status) {
                                            storeResult(message,target,"failure",status);
                                        }

                                        @Override
                                        public void onSuccess() {
                                            storeResult(message,target,"success",null);
                                        }

                                        @Override
                                        public void onSuccess(String status) {
                                            storeResult(message,target,"success",status);
                                        }
                                    });
                                    // Refreshes the current adapter so the row rebinds and shows
                                    // the spinner for the new pending record.
                                    if(actionAdapter!=null){
                                        actionAdapter.notifyDataSetChanged();
                                    }
                                } catch (Exception e) {
                                    // If the handler throws, the pending record stays in the
                                    // cache, so further taps are ignored.
                                    LiveChatUtil.log(e);
                                }

                            }
                        }
                    });
                }
                // The last row hides its divider.
                if (position == getItemCount() - 1) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                LiveChatUtil.log(ex);
            }
        }

        private void storeResult(Message message, ActionTarget target, String status, String statusText) {
            // The record is keyed by the message id as a string, with a start time of 0 and no
            // timer. A later bind therefore shows the result and restarts no countdown.
            ClientActionRecord actionRecord = new ClientActionRecord(LiveChatUtil.getString(message.getId()),target.elementId, target.name, target.label, target.clientActionName, false, status, statusText, 0L, null);
            Hashtable entry = new Hashtable<>();
            entry.put(LiveChatUtil.getString(message.getId()),actionRecord);
            // With filterOnly false, the result replaces the matching record. If none is cached,
            // for example because it was dropped earlier, nothing is stored.
            storeEntry(entry,message,target.name,target.label,target.clientActionName,false);
            if(actionAdapter!=null){
                actionAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Finds the first cached entry for this message whose record matches the client action
         * name, label and name. It cancels that record's timer and removes it, then appends the
         * new entry at the end unless filterOnly is set. If nothing matches, the cache is
         * unchanged.
         */
        private void storeEntry(Hashtable entry,Message message,String actionName,String label,String clientActionName,boolean filterOnly){
            ArrayList<Hashtable> records = ActionCache.getActions();
            for (int i=0;i<records.size();i++) {
                Hashtable hashtable = records.get(i);
                if (hashtable == null) {
                    continue;
                }
                ClientActionRecord cachedRecord = (ClientActionRecord) hashtable.get(message.getId());
                if(cachedRecord==null){
                    continue;
                }
                if (cachedRecord.clientActionName.equals(clientActionName) && cachedRecord.label.equals(label) && cachedRecord.name.equals(actionName)) {
                    // A result ends the record's countdown, so it cannot time out later.
                    if (cachedRecord.timer != null) cachedRecord.timer.cancel();
                    records.remove(i);
                    if(!filterOnly) {
                        records.add(entry);
                    }
                    ActionCache.setActions(records);
                    return;
                }
            }
        }

        /**
         * Holds the row container that takes taps, the label, the pending spinner and the divider.
         */
        class ActionViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout container;
            private TextView titleView;
            private ProgressBar progressBar;
            private View divider;

            ActionViewHolder(@NonNull View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.g1);
                titleView = itemView.findViewById(R.id.c1);
                titleView.setTypeface(ViewUtils.getRegularTypeface());
                divider = itemView.findViewById(R.id.e1);
                progressBar = itemView.findViewById(R.id.d1);
            }

        }

    }
}
