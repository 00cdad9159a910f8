/*
 * Renders a chat message as its text, a time, and a sideways-scrolling row of cards, each with an
 * optional image, a title, a subtitle and a vertical list of buttons. bindMessage finds the
 * largest visible button count across the cards and stores it in maxActionCount. Both nested
 * adapters read it, so every card's button list has that many rows, with blank rows at the top of
 * shorter lists. A url button opens a link, while a client_action button hands the tap to the
 * registered action handler. Each client_action tap is tracked through records in the shared
 * ActionCache, keyed by message id and matched on element id, client action name, label and name.
 * A pending record shows a spinner and drives an ActionTimer; a result or timeout replaces it, and
 * the next bind shows the status once and then drops the record from the cache.
 */
package app.chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

/**
 * Holds the views for one card message. The constructor finds, sizes and styles them once, and
 * bindMessage fills them again for each message the holder is reused for.
 */
public class DisplayCardHolder2 extends BaseMessageViewHolder {

    /** The largest button count of the bound message's elements; each bind counts it anew. */
    private int maxActionCount = 0;
    private LinearLayout cardContainer, contentContainer;
    private TextView messageText;
    private RecyclerView elementsRecycler;
    private CardActionListener listener;
    private ElementAdapter elementAdapter;
    /**
     * Replaced each time any element with buttons is bound, so after scrolling it refers to the
     * adapter of the last bound element. The action callbacks and saveActionResult notify whatever
     * this field holds at that moment.
     */
    private ActionAdapter actionAdapter;
    private LinearLayoutManager elementLayoutManager, actionLayoutManager;
    private ConstraintLayout footerContainer;
    private TextView timeText;

    /**
     * The card is as wide as the base class's maximum content width plus 20 dp, its height wraps
     * its content, and the card and footer both get a rounded 12 dp background in the same theme
     * color.
     */
    public DisplayCardHolder2(View convertView, boolean isIncoming, CardActionListener listener) {
        super(convertView, isIncoming);

        this.listener = listener;
        cardContainer = convertView.findViewById(R.id.c3);
        cardContainer.setBackground(ThemeUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ThemeUtils.getColor(cardContainer.getContext(), R.attr.c1), ViewUtils.dpToPx(12), 0, 0));
        contentContainer = convertView.findViewById(R.id.b3);
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentContainer.setLayoutParams(contentLayoutParams);
        messageText = convertView.findViewById(R.id.aa);
        messageText.setTypeface(ViewUtils.getRegularTypeface());
        setupMessageText(messageText);
        elementsRecycler = convertView.findViewById(R.id.H1);
        // Cards are laid out in one horizontal row, left to right.
        elementLayoutManager = new LinearLayoutManager(elementsRecycler.getContext(), RecyclerView.HORIZONTAL, false);
        elementsRecycler.setLayoutManager(elementLayoutManager);
        ConstraintLayout.LayoutParams cardLayoutParams = (ConstraintLayout.LayoutParams) cardContainer.getLayoutParams();
        cardLayoutParams.width = getMaxContentWidth() + ViewUtils.dpToPx(20);
        cardLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        cardContainer.setLayoutParams(cardLayoutParams);
        footerContainer = convertView.findViewById(R.id.ba);
        footerContainer.setBackground(ThemeUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ThemeUtils.getColor(footerContainer.getContext(), R.attr.c1), ViewUtils.dpToPx(12), 0, 0));
        timeText = convertView.findViewById(R.id.ca);
        timeText.setTypeface(ViewUtils.getRegularTypeface());
    }

    /**
     * Buttons are counted per card with the same rule ElementAdapter uses to filter them: an
     * action counts unless it is a client_action whose name the app has not registered. Example:
     * cards with actions [url, registered client_action] and [unregistered client_action] give
     * counts 2 and 0, so maxActionCount becomes 2.
     */
    @Override
    public void bindMessage(SalesIQChat chat, Message msg) {
        super.bindMessage(chat, msg);
        // Reset before counting, so a holder reused from a message with more buttons keeps no
        // extra blank rows.
        maxActionCount = 0;

        MessageTextRenderer.setFormattedText(messageText, msg.getMessage(), isIncoming);
        // When the meta or its display card is missing, the recycler keeps the visibility and
        // adapter it had from the previous bind; only a present card with a null or empty element
        // list hides it.
        if (msg.getMeta() != null && msg.getMeta().getDisplayCard() != null) {
            List<Message.Meta.DisplayCard.Element> elements = msg.getMeta().getDisplayCard().getElements();
            if (elements != null && elements.size() > 0) {
                // The card with the most visible buttons decides how many button rows every card gets
                for (int j = 0; j < elements.size(); j++) {
                    List<Message.Meta.DisplayCard.Action> actions = (ArrayList<Message.Meta.DisplayCard.Action>) elements.get(j).getActions();
                    if (actions!=null) {
                        int buttonCount = 0;
                        for (int k = 0; k < actions.size(); k++) {
                            Message.Meta.DisplayCard.Action action = actions.get(k);
                            if (!"client_action".equalsIgnoreCase(LiveChatUtil.getString(action.getType())) || (ZohoLiveChat.ChatConfig.getClientActions().contains(action.getClientActionName())))
                                buttonCount = buttonCount + 1;
                        }
                        if (maxActionCount < buttonCount)
                            maxActionCount = buttonCount;
                    }
                }
                elementsRecycler.setVisibility(View.VISIBLE);
                // A new adapter is made on every bind and holds this message, so clicks and cache
                // records refer to the message now shown.
                elementAdapter = new ElementAdapter(elements, msg);
                elementsRecycler.setAdapter(elementAdapter);
                elementAdapter.notifyDataSetChanged();
            }  else {
                elementsRecycler.setVisibility(View.GONE);
            }

        }
        // The time is set whether or not a card is present.
        timeText.setText(msg.getFormattedClientTime());
    }

    /**
     * Shows one card per element, in list order, each at the same fixed width and each with its
     * own nested ActionAdapter for its buttons.
     */
    public class ElementAdapter extends RecyclerView.Adapter<ElementAdapter.ElementViewHolder> {
        private final List<Message.Meta.DisplayCard.Element> elements;
        private final Message message;

        ElementAdapter(List<Message.Meta.DisplayCard.Element> elements, Message msg) {
            this.elements = elements;
            this.message = msg;
        }

        @NonNull
        @Override
        public ElementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Links inside the subtitle react to taps only because this movement method is set.
            ElementViewHolder elementViewHolder = new ElementViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.carousel_element, parent, false));
            elementViewHolder.subtitleText.setMovementMethod(LinkMovementMethod.getInstance());
            return elementViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ElementAdapter.ElementViewHolder holder, int position) {
            // Only the card at adapter position 0 shows its buttons container; every other card
            // hides it.
            holder.buttonsContainer.setVisibility(holder.getBindingAdapterPosition() == 0 ? View.VISIBLE : View.GONE);
            Message.Meta.DisplayCard.Element element = elements.get(position);

            // A recycled card shows no image of the element it showed before.
            holder.elementImage.setVisibility(element.getImage() != null ? View.VISIBLE : View.GONE);
            // The image is loaded only when the element has one.
            if (element.getImage() != null)
                ImageLoader.load(holder.elementImage, element.getImage());
            holder.titleText.setText(element.getTitle());
            // Subtitles are always rendered as incoming text, whatever the direction of the
            // message.
            MessageTextRenderer.setFormattedText(holder.subtitleText, element.getSubTitle(), true);
            List<Message.Meta.DisplayCard.Action> actions = element.getActions();
            // Nor the actions of that element.
            holder.actionsRecycler.setAdapter(null);
            if (actions != null) {
                // Client actions that the app has not registered are not shown
                for (int k = actions.size() - 1; k >= 0; k--) {
                        Message.Meta.DisplayCard.Action action = actions.get(k);
                        if (action != null && "client_action".equalsIgnoreCase(LiveChatUtil.getString(action.getType()))) {
                            if (!ZohoLiveChat.ChatConfig.getClientActions().contains(action.getClientActionName()))
                                actions.remove(action);
                        }
                }
                // A card with a null or empty action list keeps the null adapter set above and
                // shows no button rows, even when other cards get padding rows.
                if (actions.size() > 0) {
                    actionLayoutManager = new LinearLayoutManager(holder.actionsRecycler.getContext());
                    holder.actionsRecycler.setLayoutManager(actionLayoutManager);
                    // The adapter receives the filtered list and the element id; together with
                    // each action's label, name and client action name, these identify the cache
                    // record of each button.
                    actionAdapter = new ActionAdapter(element.getId(), actions, message);
                    holder.actionsRecycler.setAdapter(actionAdapter);
                }
            }
            holder.elementImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it reflects the card's place in the
                    // adapter when tapped.
                    listener.onElementClick(message, holder.getBindingAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list gives no cards.
            if (elements == null)
                return 0;
            return elements.size();
        }

        class ElementViewHolder extends RecyclerView.ViewHolder {
            private ImageView elementImage;
            private TextView titleText;
            private TextView subtitleText;
            private RecyclerView actionsRecycler;
            private LinearLayout buttonsContainer, elementContainer;

            ElementViewHolder(@NonNull View itemView) {
                super(itemView);
                elementContainer = itemView.findViewById(R.id.J1);
                // Each card is fixed at the maximum content width with an 8 dp gap on its right.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getMaxContentWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0,0,ViewUtils.dpToPx(8),0);
                elementContainer.setLayoutParams(layoutParams);
                elementContainer.setBackground(ThemeUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ThemeUtils.getColor(elementContainer.getContext(), R.attr.c1), ViewUtils.dpToPx(12), 0, 0));

                buttonsContainer = itemView.findViewById(R.id.n);
                elementImage = itemView.findViewById(R.id.F1);
                titleText = itemView.findViewById(R.id.O2);
                titleText.setTypeface(ViewUtils.getMediumTypeface());
                subtitleText = itemView.findViewById(R.id.L2);
                subtitleText.setTypeface(ViewUtils.getRegularTypeface());
                actionsRecycler = itemView.findViewById(R.id.f1);
                // Tints the button list's existing background with a theme color; the layout is
                // expected to give that view a background.
                actionsRecycler.getBackground().setColorFilter(ThemeUtils.getColor(actionsRecycler.getContext(), R.attr.H), PorterDuff.Mode.SRC_ATOP);
            }
        }

    }

    /**
     * Lists one element's buttons, padded at the top to maxActionCount rows. It also listens to
     * the ActionTimers it starts, so a pending client action that gets no answer in time becomes a
     * timeout record.
     */
    public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ActionViewHolder> implements LoaderTimerListener {
        private String elementId;
        private List<Message.Meta.DisplayCard.Action> actions;
        private Message message;
        /**
         * Takes the timer of a matching record on bind; when a countdown is resumed, that timer is
         * cancelled and replaced here by a new one.
         */
        private ActionTimer timer;

        ActionAdapter(String elementId, List<Message.Meta.DisplayCard.Action> actions, Message msg) {
            this.elementId = elementId;
            this.actions = actions;
            this.message = msg;
        }

        class ActionViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout actionContainer;
            private TextView actionLabel;
            private View divider;
            private ProgressBar progressBar;

            ActionViewHolder(@NonNull View itemView) {
                super(itemView);
                actionContainer = itemView.findViewById(R.id.g1);
                actionLabel = itemView.findViewById(R.id.c1);
                actionLabel.setTypeface(ViewUtils.getMediumTypeface());
                divider = itemView.findViewById(R.id.e1);
                progressBar = itemView.findViewById(R.id.d1);
            }
        }

        @NonNull
        @Override
        public ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ActionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_action_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ActionAdapter.ActionViewHolder holder, int position) {
            try {
                // Leading rows are blank padding so that every card shows the same number of rows
                if (holder.getBindingAdapterPosition() >= maxActionCount - actions.size()) {
                    Message.Meta.DisplayCard.Action action = actions.get(position - (maxActionCount - actions.size()));
                    String label = action.getLabel();
                    String actionName = action.getName();
                    holder.actionLabel.setText(label);
                    holder.actionLabel.setVisibility(View.VISIBLE);
                    // Color, visibility and spinner are reset because a recycled row may still
                    // show the status color or spinner of its previous action.
                    holder.actionLabel.setTextColor(ThemeUtils.getColor(holder.actionLabel.getContext(), R.attr.a));
                    holder.progressBar.setVisibility(View.GONE);

                    // Types are compared ignoring case.
                    if ("url".equalsIgnoreCase(action.getType())) {
                        holder.actionContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LiveChatUtil.openUrl(action.getLink());
                            }
                        });

                    } else if ("client_action".equalsIgnoreCase(action.getType())) {
                        boolean timerIsSet = false;
                        int secondsLeft = 0;
                        String clientActionName = action.getClientActionName();
                        // The cache is a list of one-entry tables keyed by message id. The first
                        // record matching all four fields of this button decides what the row
                        // shows, and the loop stops there.
                        ArrayList<Hashtable> storedList = ActionCache.getActions();
                        if (storedList != null && storedList.size() > 0) {
                            for (int i = 0; i < storedList.size(); i++) {
                                Hashtable storedHash = storedList.get(i);
                                if (storedHash != null) {
                                    ClientActionRecord record = (ClientActionRecord) storedHash.get(message.getId());
                                    if (record != null && record.elementId.equals(elementId) && record.clientActionName.equals(clientActionName)
                                            && record.label.equals(label) && record.name.equals(actionName)) {
                                        timer = record.timer;

                                        // Resume the countdown of an action that is still waiting for its result
                                        if (record.startTime != 0 && (secondsLeft = remainingSeconds(record.startTime)) != 0) {
                                            timerIsSet = true;
                                            if (timer != null)
                                                timer.cancel();
                                            // Example: with the default 30 000 ms timeout and a
                                            // start 12 s ago, 18 seconds remain, so an 18 000 ms
                                            // timer ticking every 1000 ms is started with the
                                            // record attached.
                                            timer = new ActionTimer(1000 * secondsLeft, 1000, record);
                                            timer.setListener(this);
                                            timer.start();
                                        }
                                        // A status means the handler answered or the countdown ran
                                        // out.
                                        if (record.status != null) {
                                            holder.actionLabel.setVisibility(View.VISIBLE);
                                            if (record.statusText != null) {
                                                // The literal text Timeout, set by onFinish, is
                                                // swapped for a string resource, and any other text
                                                // from the handler is shown as given. Success turns
                                                // it green; failure or timeout turns it red. With no
                                                // status text, the row keeps the button's own label
                                                // and theme color.
                                                holder.actionLabel.setText(record.statusText.equalsIgnoreCase("Timeout") ? holder.actionLabel.getContext().getResources().getString(R.string.q0) : record.statusText);
                                                if (record.status.equalsIgnoreCase("success"))
                                                    holder.actionLabel.setTextColor(Color.GREEN);
                                                else if (record.status.equalsIgnoreCase("failure") || record.status.equalsIgnoreCase("timeout"))
                                                    holder.actionLabel.setTextColor(Color.RED);
                                            }
                                            // The result is shown now, so it is removed from the cache
                                            record = new ClientActionRecord(message.getId(), elementId, actionName, label, clientActionName, false, null, null, 0, timerIsSet ? timer : null);
                                            storedHash = new Hashtable();
                                            storedHash.put(message.getId(), record);
                                            // removeOnly is true, so storeActionResult cancels the
                                            // stored record's timer and drops the record without
                                            // adding this entry. The next bind then shows the
                                            // plain button again, and it can be tapped anew.
                                            storeActionResult(storedHash, message, elementId, actionName, label, clientActionName, true);
                                        } else {
                                            // No status yet means the action is still pending, so
                                            // a spinner replaces the label.
                                            holder.progressBar.setVisibility(View.VISIBLE);
                                            holder.actionLabel.setVisibility(View.GONE);
                                        }
                                        break;
                                    } else {
                                        holder.progressBar.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                        // A tap starts the action only when no record for this button is in the
                        // cache and an action handler is registered, so a pending or not yet shown
                        // result blocks repeat taps.
                        holder.actionContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ArrayList<Hashtable> storedList = ActionCache.getActions();
                                boolean isEmpty = true;
                                if (storedList != null && storedList.size() > 0) {
                                    for (int i = 0; i < storedList.size(); i++) {
                                        Hashtable storedHash = storedList.get(i);
                                        if (storedHash != null) {
                                            ClientActionRecord record = (ClientActionRecord) storedHash.get(message.getId());
                                            if (record != null && record.elementId.equals(elementId) && record.clientActionName.equals(clientActionName)
                                                    && record.label.equals(label) && record.name.equals(actionName)) {
                                                isEmpty = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (isEmpty && ZohoLiveChat.ChatConfig.getActionHandler()!=null) {
                                    // The new record is pending, has no status and stores the
                                    // current time, which the next bind turns into a running
                                    // countdown.
                                    ClientActionRecord record = new ClientActionRecord(message.getId(), elementId, actionName, label, clientActionName, true, null, null, TimeUtils.getCurrentTime(), null);
                                    // A missing cache list is created here, and setActions stores
                                    // the grown list.
                                    if (storedList == null)
                                        storedList = new ArrayList<>();
                                    Hashtable entry = new Hashtable();
                                    entry.put(message.getId(), record);
                                    storedList.add(entry);
                                    ActionCache.setActions(storedList);
                                    ActionTarget target = new ActionTarget(elementId, actionName, label, clientActionName);
                                    try {
                                        // Each callback stores a finished success or failure
                                        // record with the optional text in place of the pending
                                        // one. It then rebinds both adapters so the row shows the
                                        // result.
                                        ZohoLiveChat.ChatConfig.getActionHandler().handleCustomAction(target, new SalesIQCustomActionListener() {
                                            @Override
                                            public void onSuccess() {
                                                saveActionResult(message, target, "success", null);
                                                actionAdapter.notifyDataSetChanged();
                                                elementAdapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onSuccess(final String string) {
                                                saveActionResult(message, target, "success", string);
                                                actionAdapter.notifyDataSetChanged();
                                                elementAdapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onFailure() {
                                                saveActionResult(message, target, "failure", null);
                                                actionAdapter.notifyDataSetChanged();
                                                elementAdapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onFailure(final String string) {
                                                saveActionResult(message, target, "failure", string);
                                                actionAdapter.notifyDataSetChanged();
                                                elementAdapter.notifyDataSetChanged();
                                            }
                                        });
                                        // Rebinding right after the call shows the spinner for the
                                        // new pending record and starts its countdown.
                                        elementAdapter.notifyDataSetChanged();

                                    } catch (Exception e) {
                                        // If the handler throws, the error is logged and the
                                        // pending record already added stays in the cache.
                                        LiveChatUtil.log(e);
                                    }
                                }
                            }
                        });
                    }
                    // The last row, counted among all maxActionCount rows, has no divider below
                    // it.
                    if (position == getItemCount() - 1) {
                        holder.divider.setVisibility(View.GONE);
                    } else {
                        holder.divider.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Padding rows hide the divider and take the card's background color; their
                    // label and click listener are left as they were.
                    holder.divider.setVisibility(View.GONE);
                    holder.actionContainer.setBackgroundColor(ThemeUtils.getColor(holder.actionContainer.getContext(), R.attr.c1));

                }

            } catch (Exception e) {
                // Any error while binding is logged, and the row keeps whatever it showed before.
                LiveChatUtil.log(e);
            }
        }

        @Override
        public int getItemCount() {
            // The count is maxActionCount rather than the list size, so every card shows the same
            // number of rows; a null list gives none.
            if (actions == null)
                return 0;
            else
                return maxActionCount;
        }

        /**
         * Reads the timeout in milliseconds from preferences, 30 000 by default, and subtracts the
         * whole seconds elapsed since ts. Example: a timeout of 30 000 and a start 10 s ago gives
         * 30 - 10 = 20. A ts of 0 or less gives 0, which callers treat as no countdown.
         */
        public int remainingSeconds(long ts) {
            long timeoutmillis = FontProvider.getPreferences().getLong("timeout", 30 * 1000);
            int seconds = (int) timeoutmillis / 1000;
            return ts > 0 ? seconds - (int) ((TimeUtils.getCurrentTime() - ts) / 1000) : 0;
        }

        /**
         * Builds a finished record with the given status and text, no start time and no timer. It
         * stores that record in place of the matching pending one and then rebinds the current
         * action adapter.
         */
        private void saveActionResult(Message msg, ActionTarget target, String status, String statusText) {
            ClientActionRecord record = new ClientActionRecord(LiveChatUtil.getString(msg.getId()), target.elementId, target.name, target.label, target.clientActionName, false, status, statusText, 0, null);
            Hashtable storedHash = new Hashtable();
            storedHash.put(LiveChatUtil.getString(msg.getId()), record);
            storeActionResult(storedHash, msg, target.elementId, target.name, target.label, target.clientActionName, false);
            actionAdapter.notifyDataSetChanged();
        }

        /**
         * Finds the first record for the same message, element, client action name, label and
         * name. It cancels that record's timer, removes the record and, unless removeOnly is set,
         * appends the given entry at the end of the list. When nothing matches, the cache is left
         * unchanged.
         */
        private void storeActionResult(Hashtable entry, Message msg, String elementId, String actionName, String label, String clientActionName, boolean removeOnly) {
            ArrayList<Hashtable> storedList = ActionCache.getActions();
            for (int j = 0; j < storedList.size(); j++) {
                Hashtable storedTable = storedList.get(j);
                if (storedTable != null) {
                    ClientActionRecord storedRecord = (ClientActionRecord) storedTable.get(msg.getId());
                    if (storedRecord != null && storedRecord.elementId.equals(elementId)
                            && storedRecord.clientActionName.equals(clientActionName) && storedRecord.label.equals(label) && storedRecord.name.equals(actionName)) {
                        // A result ends the record's countdown, so it cannot time out later.
                        if (storedRecord.timer != null) storedRecord.timer.cancel();
                        storedList.remove(j);
                        if (!removeOnly)
                            storedList.add(entry);
                        ActionCache.setActions(storedList);
                        break;
                    }
                }
            }
        }

        /**
         * Ticks are ignored; a pending row shows a spinner, not a count.
         */
        @Override
        public void onTick(int ticker) {
        }
        @Override
        public void onFinish(ClientActionRecord record) {
            record.pending = Boolean.FALSE;
            record.status = "timeout";
            record.statusText = "Timeout";
            record.startTime = 0;
            Hashtable entry = new Hashtable();
            entry.put(record.messageId, record);
            updateStoredAction(entry, record);
            elementAdapter.notifyDataSetChanged();
        }

        /**
         * Works like storeActionResult with removeOnly false, but it matches on the record's own
         * fields, cancels no timer and does nothing when the cache list is null.
         */
        private void updateStoredAction(Hashtable entry, ClientActionRecord record) {
            ArrayList<Hashtable> storedList = ActionCache.getActions();
            if (storedList != null) {
                for (int j = 0; j < storedList.size(); j++) {
                    Hashtable storedHash = storedList.get(j);
                    if (storedHash != null) {
                        ClientActionRecord storedRecord = (ClientActionRecord) storedHash.get(record.messageId);
                        if (storedRecord != null && storedRecord.elementId.equals(record.elementId) && storedRecord.clientActionName.equals(record.clientActionName)
                                && storedRecord.label.equals(record.label) && storedRecord.name.equals(record.name)) {

                            storedList.remove(j);
                            storedList.add(entry);
                            ActionCache.setActions(storedList);
                            break;
                        }
                    }
                }
            }
        }
    }
}
