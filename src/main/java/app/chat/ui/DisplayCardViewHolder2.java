/*
 * Binds one chat message that carries a display card into a recycled row. The row can hold an
 * optional image, or a video thumbnail with a provider bar, title and favicon, plus the message
 * text, a time label and a list of action buttons. bindMessage hides every optional part, then
 * shows each one the card's meta supports. It then builds a fresh ActionAdapter for the card's
 * actions, after dropping client actions the app has not registered. Client action state lives in
 * the shared ActionCache as a list of Hashtables keyed by message id, each holding a
 * ClientActionRecord matched by client action name, label and action name. A tap adds a pending
 * record and calls the configured handler. Its result, or the end of a countdown, replaces that
 * record with a finished one, which the next bind shows once before dropping it.
 */
package app.chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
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

import java.net.MalformedURLException;
import java.net.URL;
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
 * View holder for rendering {@link com.zoho.livechat.android.modules.messages.domain.entities.Message}
 * of type WidgetImage/Video into layout.
 *
 * @see CardActionListener
 */
public class DisplayCardViewHolder2 extends BaseMessageViewHolder {

    private final LinearLayout container;
    private final CardView cardView;
    private final ImageView imageView;
    private final TextView titleView;
    private final LinearLayout actionsContainer;
    private final RecyclerView actionsRecycler;
    /**
     * Replaced by a new adapter on each bind that still has actions to show; callbacks refresh
     * whichever adapter this field holds when they run.
     */
    private ActionAdapter actionAdapter;
    /**
     * May be null; image and video taps then do nothing.
     */
    private final CardActionListener listener;
    private final RelativeLayout videoContainer;
    private final LinearLayout providerContainer;
    private final LinearLayout providerLinkButton;
    private final TextView providerNameView;
    private final RelativeLayout titleContainer;
    private final TextView cardTitleView;
    private final ImageView favIconView;
    /**
     * Created once here and handed to the recycler on each bind that has actions, so rebinding
     * does not build a new manager.
     */
    private final LinearLayoutManager actionsLayoutManager;
    /**
     * Link preview data of the last bound video card; it is assigned only on the video path.
     */
    private Message.Meta.DisplayCard.LinkInfo linkInfo;

    /**
     * Assigned only when the bound card declares a type; otherwise it keeps the value from an
     * earlier bind, or null before any.
     */
    private Message.MessageType cardType = null;
    /**
     * Card URL of the last bound video card; the image tap handler opens it when the card is a
     * video.
     */
    private String videoUrl = null;
    private ConstraintLayout timeContainer;
    private TextView timeView;

    /**
     * Looks up and styles every child view once; bindMessage only changes their contents and
     * visibility. Theme colors are resolved from attributes against each view's own context.
     */
    public DisplayCardViewHolder2(View itemView, boolean isIncoming, CardActionListener listener) {
        super(itemView, isIncoming);
        this.listener = listener;
        this.container = itemView.findViewById(R.id.S2);
        // The outer container is fixed to the base class's maximum content width with wrapped
        // height, so cards share one width whatever their content.
        ConstraintLayout.LayoutParams constraintLayoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        constraintLayoutParams.width = getMaxContentWidth();
        constraintLayoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        container.setLayoutParams(constraintLayoutParams);

        cardView = itemView.findViewById(R.id.Z0);
        cardView.setCardBackgroundColor(ThemeUtils.getColor(cardView.getContext(), R.attr.L0));
        imageView = itemView.findViewById(R.id.F1);
        titleView = itemView.findViewById(R.id.z3);
        titleView.setTypeface(ViewUtils.getRegularTypeface());
        setupMessageText(titleView);
        actionsContainer = itemView.findViewById(R.id.D2);
        // SRC_ATOP paints the theme color only where the background drawable already draws, so the
        // background keeps its shape and only its color changes.
        actionsContainer.getBackground().setColorFilter(ThemeUtils.getColor(actionsContainer.getContext(), R.attr.H), PorterDuff.Mode.SRC_ATOP);
        actionsRecycler = itemView.findViewById(R.id.B2);
        actionsRecycler.getBackground().setColorFilter(ThemeUtils.getColor(actionsRecycler.getContext(), R.attr.H), PorterDuff.Mode.SRC_ATOP);
        actionsLayoutManager = new LinearLayoutManager(actionsRecycler.getContext());
        videoContainer = itemView.findViewById(R.id.v5);

        providerContainer = itemView.findViewById(R.id.r3);
        providerContainer.setBackgroundColor(ThemeUtils.getColor(providerContainer.getContext(), R.attr.j));
        providerLinkButton = itemView.findViewById(R.id.t3);
        providerNameView = itemView.findViewById(R.id.s3);
        providerNameView.setTypeface(ViewUtils.getRegularTypeface());
        providerNameView.setTextColor(ThemeUtils.getColor(providerNameView.getContext(), R.attr.b0));

        titleContainer = itemView.findViewById(R.id.v3);
        cardTitleView = itemView.findViewById(R.id.u3);
        // The link title is bold, unlike the other texts, which use the plain regular typeface.
        cardTitleView.setTypeface(ViewUtils.getRegularTypeface(), Typeface.BOLD);
        cardTitleView.setTextColor(ThemeUtils.getColor(cardTitleView.getContext(), R.attr.c0));

        favIconView = itemView.findViewById(R.id.q3);

        timeContainer = itemView.findViewById(R.id.S9);
        timeView = itemView.findViewById(R.id.T9);
        timeView.setTypeface(ViewUtils.getRegularTypeface());
    }

    private static void openProviderUrl(String url, View view) {
        LiveChatUtil.openUrl(url);
    }

    /**
     * Removes the drawable from the main image view, leaving it empty until a later load sets one.
     */
    public void clearImage() {
        imageView.setImageDrawable(null);
    }

    @Override
    public void bindMessage(SalesIQChat chat, final Message message) {
        // The base class binds first; everything below touches only this card's own views.
        super.bindMessage(chat, message);
        // RecyclerView reuses rows, so every optional part is hidden first and shown again only
        // when this message has data for it. Without this, a previous card's image, video bar or
        // title would stay visible.
        imageView.setVisibility(View.GONE);
        videoContainer.setVisibility(View.GONE);
        titleContainer.setVisibility(View.GONE);
        favIconView.setVisibility(View.GONE);
        providerContainer.setVisibility(View.GONE);
        // The time row is at least the content width less 4 dp, and at the end of the bind its
        // maximum is set to the full content width.
        timeContainer.setMinWidth(getMaxContentWidth() - ViewUtils.dpToPx(4.0F));
        // The message body is rendered as formatted text into titleView, not into cardTitleView,
        // which holds the link title.
        MessageTextRenderer.setFormattedText(titleView, message.getMessage(), true);
        if(message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getType() != null) {
            DisplayCardViewHolder2.this.cardType = message.getMeta().getDisplayCard().getType();
        }

        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null)
        {
            // An image URL wins over the video path: a Video card that also has an image is shown
            // as a plain image.
            if (message.getMeta().getDisplayCard().getImage() != null)
            {
                imageView.setVisibility(View.VISIBLE);
                Message.Meta.DisplayCard.ImagePosition imagePosition = message.getMeta().getDisplayCard().getImagePosition();
                // Only Fit and Fill change the scale type; a null position leaves the scale type
                // the view already had, possibly from an earlier bind.
                if (imagePosition != null)
                {
                    if (imagePosition == Message.Meta.DisplayCard.ImagePosition.Fit)
                    {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    else if (imagePosition == Message.Meta.DisplayCard.ImagePosition.Fill)
                    {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                }
                ImageLoader.load(imageView, message.getMeta().getDisplayCard().getImage());
            }
            else if (cardType == Message.MessageType.Video)
            {
                // Video cards show both the image view, for the thumbnail, and the video
                // container.
                imageView.setVisibility(View.VISIBLE);
                videoContainer.setVisibility(View.VISIBLE);
                Message.Meta.DisplayCard displayCard = message.getMeta().getDisplayCard();
                videoUrl = displayCard.getUrl();
                linkInfo = displayCard.getLinkInfo();
                if (linkInfo != null)
                {
                    String thumbnailUrl = linkInfo.getThumbnailUrl();
                    // With no thumbnail URL, nothing is loaded into the image view.
                    if (thumbnailUrl != null && thumbnailUrl.length() > 0) {
                        ImageLoader.load(imageView, thumbnailUrl);
                    }
                    String providerUrl = linkInfo.getProviderUrl();

                    String providerName = linkInfo.getProviderName();
                    // Without a provider name, the host part of the video URL is used instead. A
                    // URL that cannot be parsed leaves the name empty, which keeps the provider
                    // bar hidden.
                    if (providerName == null || providerName.isEmpty()) {
                        try{
                            URL parsedUrl = new URL(videoUrl);
                            providerName = parsedUrl.getHost();
                        }
                        catch (MalformedURLException malformedURLException) {

                        }
                    }
                    if (providerName != null && !providerName.isEmpty())
                    {
                        providerContainer.setVisibility(View.VISIBLE);
                        providerNameView.setText(providerName);
                        // A provider without a link gets its click listener cleared, so a listener
                        // left on this reused row by another message cannot open that old link.
                        if (providerUrl != null && providerUrl.length() > 0)
                        {
                            this.providerLinkButton.setOnClickListener(view -> openProviderUrl(providerUrl, view));
                        }
                        else
                        {
                            providerLinkButton.setOnClickListener(null);
                        }
                    }

                    if (linkInfo.getTitle() != null && !linkInfo.getTitle().isEmpty()) {
                        // The title is converted by LiveChatUtil.getString and checked again; only
                        // a non-empty result shows the title bar.
                        String title = LiveChatUtil.getString(linkInfo.getTitle());
                        if (title.length() > 0)
                        {
                            titleContainer.setVisibility(View.VISIBLE);
                            cardTitleView.setText(title);
                        }
                    }

                    // The favicon gets its own image load and is shown only for a non-empty link.
                    if (linkInfo.getFavIconLink() != null && !linkInfo.getFavIconLink().isEmpty())
                    {
                        String favicon = linkInfo.getFavIconLink();
                        if (favicon.length() > 0)
                        {
                            favIconView.setVisibility(View.VISIBLE);
                            ImageLoader.load(favIconView, favicon);
                        }
                    }

                }
            }
        }
        else
        {
            // With no display card, only the image is hidden here; the other optional parts were
            // already hidden at the top.
            imageView.setVisibility(View.GONE);
        }

        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getActions() != null)
        {
            // The list is walked from its end, so removing an entry does not shift the indices
            // still to be visited.
            List<Message.Meta.DisplayCard.Action> actionList = message.getMeta().getDisplayCard().getActions();
            // Client actions that are not registered in the app are not shown
            for (int i = actionList.size() - 1; i >= 0; i--) {
                Message.Meta.DisplayCard.Action action = actionList.get(i);
                // Only "client_action" entries are filtered; their client action name must be in
                // the list returned by ZohoLiveChat.ChatConfig.getClientActions(), while every other action type is kept
                // as it is.
                if (action != null && "client_action".equalsIgnoreCase(action.getType())) {
                    if (!ZohoLiveChat.ChatConfig.getClientActions().contains(action.getClientActionName()))
                    {
                        actionList.remove(i);
                    }
                }
            }
            // When every action was filtered out, the actions area is hidden just as when the card
            // had none.
            if (actionList.size() > 0)
            {
                actionsContainer.setVisibility(View.VISIBLE);
                actionsRecycler.setLayoutManager(actionsLayoutManager);
                // A new adapter per bind carries this message, so cached client action records can
                // be looked up by its id.
                actionAdapter = new ActionAdapter(actionList, message);
                actionsRecycler.setAdapter(actionAdapter);
            }
            else
            {
                actionsContainer.setVisibility(View.GONE);
            }
        }
        else
        {
            actionsContainer.setVisibility(View.GONE);
        }

        // The listener is set again on every bind so that it captures this message.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {

                    // This branch runs whenever the card has an image URL, even for a Video card,
                    // which matches how the image was chosen for display above.
                    if (DisplayCardViewHolder2.this.cardType == Message.MessageType.WidgetImage || message.getMeta().getDisplayCard().getImage() != null)
                    {
                        listener.onImageClick(message);
                    }
                    else if (DisplayCardViewHolder2.this.cardType == Message.MessageType.Video)
                    {
                        // Video taps open the card URL saved during this bind.
                        LiveChatUtil.openUrl(videoUrl);
                    }
                }
            }
        });
        timeView.setText(message.getFormattedClientTime());
        timeContainer.setMaxWidth(getMaxContentWidth());
    }

    /**
     * Shows one button per card action and runs the action on tap. It also receives countdown
     * callbacks from client action timers, so a pending action can turn into a timeout.
     */
    public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ActionViewHolder> implements LoaderTimerListener {

        /**
         * The list left after bindMessage filtered out unregistered client actions.
         */
        private List<Message.Meta.DisplayCard.Action> actions;
        public Message message;
        /**
         * A single field for the whole adapter. Binding a row takes the cached record's timer into
         * it, cancels that timer and starts a replacement from the remaining time.
         */
        private ActionTimer countDownTimer;

        ActionAdapter(List<Message.Meta.DisplayCard.Action> actions, Message message) {
            this.actions = actions;
            this.message = message;
        }

        class ActionViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout actionButton;
            private TextView labelView;
            private View dividerView;
            private ProgressBar progressBar;

            ActionViewHolder(View view) {
                super(view);
                actionButton = view.findViewById(R.id.g1);
                labelView = view.findViewById(R.id.c1);
                labelView.setTypeface(ViewUtils.getMediumTypeface());
                dividerView = view.findViewById(R.id.e1);
                progressBar = view.findViewById(R.id.d1);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ActionViewHolder holder, int position) {
            // Any exception while binding a row is logged rather than thrown, so a bad action
            // leaves that row partly bound instead of breaking the list.
            try {
                final Message.Meta.DisplayCard.Action action = actions.get(position);
                final String label = action.getLabel();
                final String actionName = action.getName();
                final String actionType = action.getType();
                // Label, theme color and hidden progress are reset first, because the row may have
                // shown a status or a spinner for another action.
                holder.labelView.setText(label);
                holder.labelView.setVisibility(View.VISIBLE);
                holder.labelView.setTextColor(ThemeUtils.getColor(holder.labelView.getContext(), R.attr.a));
                holder.progressBar.setVisibility(View.GONE);
                // URL actions open their link; types other than url and client_action get no new
                // listener here.
                if (actionType.equalsIgnoreCase("url")) {
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LiveChatUtil.openUrl(action.getLink());
                        }
                    });
                }
                else if (actionType.equalsIgnoreCase("client_action"))
                {
                    final String clientActionName = action.getClientActionName();
                    // The cache is searched for a record with this message id and the same client
                    // action name, label and action name. The first match decides how the row
                    // looks, and the loop stops there.
                    ArrayList<Hashtable> records = ActionCache.getActions();
                    if (records != null && records.size() > 0) {
                        for (int i = 0; i < records.size(); i++) {
                            Hashtable hashtable = records.get(i);
                            if (hashtable != null) {
                                ClientActionRecord cachedRecord = (ClientActionRecord) hashtable.get(message.getId());
                                if (cachedRecord != null && cachedRecord.clientActionName.equals(clientActionName) && cachedRecord.label.equals(label) && cachedRecord.name.equals(actionName)) {
                                    countDownTimer = cachedRecord.timer;
                                    long startTime = cachedRecord.startTime;
                                    boolean actionTimerStarted = false;
                                    // startTime is zero in finished records, so only a pending
                                    // record restarts its countdown. With the default 30 s timeout
                                    // and a start 12 s ago, getRemainingSeconds gives 18, and a
                                    // timer of 18000 ms is started in place of the old one.
                                    if (startTime != 0) {
                                        int seconds = getRemainingSeconds(startTime);
                                        if (seconds != 0) {
                                            if (countDownTimer != null) {
                                                countDownTimer.cancel();
                                            }
                                            countDownTimer = new ActionTimer(seconds * 1000, 1000L, cachedRecord);
                                            countDownTimer.setListener(this);
                                            countDownTimer.start();
                                            actionTimerStarted = true;
                                        }
                                    }
                                    // A record with a status is finished, so the status text
                                    // replaces the label: green for success, red for failure or
                                    // timeout. Other statuses keep the theme color set above.
                                    if (cachedRecord.status != null) {
                                        holder.labelView.setVisibility(View.VISIBLE);
                                        if (cachedRecord.statusText != null) {
                                            // The raw text Timeout, which onFinish writes, is
                                            // replaced by a string resource; any other text is
                                            // shown as stored.
                                            if (cachedRecord.statusText.equalsIgnoreCase("Timeout")) {
                                                holder.labelView.setText(holder.labelView.getContext().getResources().getString(R.string.q0));
                                            } else {
                                                holder.labelView.setText(cachedRecord.statusText);
                                            }
                                            if (cachedRecord.status.equalsIgnoreCase("success")) {
                                                holder.labelView.setTextColor(Color.GREEN);
                                            } else if (cachedRecord.status.equalsIgnoreCase("failure") || cachedRecord.status.equalsIgnoreCase("timeout")) {
                                                holder.labelView.setTextColor(Color.RED);
                                            }
                                        }
                                        // With skipPut set to true, storeCachedAction only removes
                                        // the matched record. The result shows on this bind, and
                                        // later binds show the plain label again and accept taps.
                                        ClientActionRecord clientActionRecord = new ClientActionRecord(message.getId(), message.getId(), actionName, label, clientActionName, false, null, null, 0, actionTimerStarted ? countDownTimer : null);
                                        Hashtable newBlock = new Hashtable();
                                        newBlock.put(message.getId(), clientActionRecord);
                                        storeCachedAction(newBlock, message, actionName, label, clientActionName, true);
                                        break;
                                    }
                                    // The action is still running: show progress instead of the label
                                    holder.progressBar.setVisibility(View.VISIBLE);
                                    holder.labelView.setVisibility(View.GONE);
                                    break;
                                }
                                // A cache entry that does not match keeps the spinner hidden, and
                                // the search goes on.
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap is ignored while any matching record is cached, so a pending
                            // or not yet shown result blocks a second run of the same action.
                            boolean allow = true;
                            ArrayList<Hashtable> records = ActionCache.getActions();
                            if (records != null && records.size() > 0) {
                                for (int i = 0; i < records.size(); i++) {
                                    Hashtable hashtable = records.get(i);
                                    if (hashtable != null) {
                                        ClientActionRecord cachedRecord = (ClientActionRecord) hashtable.get(message.getId());
                                        if (cachedRecord != null && cachedRecord.clientActionName.equals(clientActionName) && cachedRecord.label.equals(label) && cachedRecord.name.equals(actionName)) {
                                            allow = false;
                                        }
                                    }
                                }
                            }
                            // The action runs only when a handler is configured and the client
                            // action name is registered; otherwise the tap does nothing.
                            if (allow && ZohoLiveChat.ChatConfig.getActionHandler() != null) {
                                if (ZohoLiveChat.ChatConfig.getClientActions().contains(clientActionName)) {
                                    // The pending record stores the current time as startTime,
                                    // which a later bind turns into a countdown. It enters the
                                    // cache before the handler is called, so an immediate result
                                    // can find and replace it.
                                    ClientActionRecord clientActionRecord = new ClientActionRecord(message.getId(), message.getId(), actionName, label, clientActionName, true, null, null, TimeUtils.getCurrentTime(), null);
                                    if (records == null) {
                                        records = new ArrayList<>();
                                    }
                                    Hashtable newBlock = new Hashtable();
                                    newBlock.put(message.getId(), clientActionRecord);
                                    records.add(newBlock);
                                    ActionCache.setActions(records);
                                    final ActionTarget target = new ActionTarget(null, actionName, label, clientActionName);
                                    try {
                                        // All four callbacks go to reportActionResult: onSuccess
                                        // maps to success and onFailure to failure, with the
                                        // optional string passed as the reason.
                                        ZohoLiveChat.ChatConfig.getActionHandler().handleCustomAction(target, new SalesIQCustomActionListener() {
                                            @Override
                                            public void onSuccess() {
                                                reportActionResult(message, target, "success", null);
                                            }

                                            @Override
                                            public void onSuccess(String s) {
                                                reportActionResult(message, target, "success", s);
                                            }

                                            @Override
                                            public void onFailure() {
                                                reportActionResult(message, target, "failure", null);
                                            }

                                            @Override
                                            public void onFailure(String s) {
                                                reportActionResult(message, target, "failure", s);
                                            }
                                        });
                                        // Redrawing the rows makes this one find its pending
                                        // record, start its countdown and show the progress bar.
                                        if (actionAdapter != null) {
                                            actionAdapter.notifyDataSetChanged();
                                        }
                                    } catch (Exception e) {
                                        LiveChatUtil.log(e);
                                    }
                                }
                            }
                        }
                    });
                }
                // Only the last row hides its divider; the others show it again, since rows are
                // reused.
                if (position == getItemCount() - 1) {
                    holder.dividerView.setVisibility(View.GONE);
                }
                else {
                    holder.dividerView.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e)
            {
                LiveChatUtil.log(e);
            }
        }

        // Seconds left of the configured client action timeout, counted from the given start time
        public int getRemainingSeconds(long startTime) {
            // The timeout is read in milliseconds from preferences, 30000 when unset, and cut to
            // whole seconds; elapsed time is also truncated, so 12.9 s counts as 12. A start time
            // of zero or less yields 0, which the caller treats as no countdown.
            int seconds = (int) (FontProvider.getPreferences().getLong("timeout", 30000)) / 1000;
            if (startTime > 0) {
                seconds = seconds - (int) ((TimeUtils.getCurrentTime() - startTime) / 1000);
            } else {
                seconds = 0;
            }
            return seconds;
        }

        @NonNull
        @Override
        public ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating against the parent without attaching gives the row the recycler's layout
            // params; RecyclerView attaches it itself.
            return new ActionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_action_row, parent, false));
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty.
            if (actions == null) {
                return 0;
            }
            return actions.size();
        }

        private void reportActionResult(Message message, ActionTarget target, String status, String reason) {
            // Builds a finished, non-pending record carrying the status and reason. It replaces
            // the matching cached record, then the rows are redrawn so the status text appears;
            // the message id goes through LiveChatUtil.getString for both the record and its key.
            ClientActionRecord clientActionRecord = new ClientActionRecord(LiveChatUtil.getString(message.getId()), target.elementId, target.name, target.label, target.clientActionName, false, status, reason, 0, null);
            Hashtable newBlock = new Hashtable();
            newBlock.put(LiveChatUtil.getString(message.getId()), clientActionRecord);
            storeCachedAction(newBlock, message, target.name, target.label, target.clientActionName, false);
            actionAdapter.notifyDataSetChanged();
        }

        // Removes the matching cached record and, unless skipPut is set, stores newBlock in its place
        private void storeCachedAction(Hashtable newBlock, Message message, String name, String label, String clientActionName, boolean skipPut) {
            // Only the first record matching message id, client action name, label and action name
            // is touched.
            ArrayList<Hashtable> records = ActionCache.getActions();
            for (int i = 0; i < records.size(); i++) {
                Hashtable hashtable = records.get(i);
                if (hashtable != null) {
                    ClientActionRecord cachedRecord = (ClientActionRecord) hashtable.get(message.getId());
                    if (cachedRecord != null && cachedRecord.clientActionName.equals(clientActionName) && cachedRecord.label.equals(label) && cachedRecord.name.equals(name)) {
                        // A result ends the record's countdown, so it cannot time out later.
                        if (cachedRecord.timer != null) cachedRecord.timer.cancel();
                        // The break right after the removal keeps the loop from going on over the
                        // changed list.
                        records.remove(i);

                        if (!skipPut)
                        {
                            // The replacement is appended at the end of the list, not put at the
                            // old position.
                            records.add(newBlock);
                        }

                        // The changed list is written back to ActionCache so later lookups see it.
                        ActionCache.setActions(records);
                        break;
                    }
                }
            }
        }

        @Override
        public void onTick(int i) {
        }

        @Override
        public void onFinish(ClientActionRecord clientActionRecord) {
            Hashtable newBlock;
            clientActionRecord.pending = false;
            clientActionRecord.status = "timeout";
            clientActionRecord.statusText = "Timeout";
            clientActionRecord.startTime = 0;
            newBlock = new Hashtable();
            newBlock.put(clientActionRecord.messageId, clientActionRecord);
            updateCachedAction(newBlock, clientActionRecord);
            if (actionAdapter != null) {
                actionAdapter.notifyDataSetChanged();
            }
        }
        /**
         * Unlike storeCachedAction, this always puts newBlock in place of the match, cancels no
         * timer, and does nothing when the cache is null.
         */
        private void updateCachedAction(Hashtable newBlock, ClientActionRecord clientActionRecord) {
            ArrayList<Hashtable> records = ActionCache.getActions();
            if (records != null) {
                for (int i = 0; i < records.size(); i++) {
                    Hashtable hashtable = records.get(i);
                    if (hashtable != null) {
                        ClientActionRecord cachedRecord = (ClientActionRecord) hashtable.get(clientActionRecord.messageId);
                        if (cachedRecord != null && cachedRecord.clientActionName.equals(clientActionRecord.clientActionName) && cachedRecord.label.equals(clientActionRecord.label) && cachedRecord.name.equals(clientActionRecord.name)) {
                            records.remove(i);
                            records.add(newBlock);
                            ActionCache.setActions(records);
                            break;
                        }
                    }
                }
            }
        }
    }



}
