/*
 * Binds a chat message that carries a slider or range-slider widget into a recycled list row. The
 * constructor looks up and styles the views once, and bindMessage fills them for each message. The
 * seek bar and submit button are turned on only for the last message of a chat whose status is 2,
 * 5 or 6. While they are on, the seek bar's change listener keeps the selected-value label current
 * through showSelectedValues, and the submit button passes the chosen values to the widget action
 * listener. Bubble width follows: wrap-content for plain text, card width otherwise.
 */
package app.chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.ui.customviews.slider.RangeSeekBar;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import imaging.ImageLoader;
import json.JsonUtils;
import display.ViewUtils;
import listeners.CardActionListener;
import listeners.WidgetActionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Row holder whose widgetType, fixed at construction, picks single or range mode for every message
 * it binds.
 */
public class WidgetSeekBarHolder extends BaseMessageViewHolder {
	private ConstraintLayout messageContainer;
	private ImageView cardImage;
	private TextView messageText;
	private LinearLayout inputLayout;
	private ConstraintLayout bubbleLayout;
	private LinearLayout submitButton;
	private TextView submitLabel;
	private RangeSeekBar seekBar;
	private RelativeLayout seekBarContainer;
	private TextView selectedValueText;
	private TextView minValueText;
	private TextView maxValueText;

	private LinearLayout lastStatusLayout;
	private TextView lastStatusText;
	private TextView timeText;

	private WidgetActionListener actionListener;
	private CardActionListener cardClickListener;
	private Message.MessageType widgetType;

	/**
	 * The action listener is stored both in the base class and in this field, because the submit
	 * handler calls the field directly.
	 */
	public WidgetSeekBarHolder(View view, boolean isIncoming, WidgetActionListener actionListener, Message.MessageType widgetType, CardActionListener cardClickListener) {
		super(view, isIncoming);
		super.setActionListener(actionListener);
		this.actionListener = actionListener;
		this.widgetType = widgetType;
		this.cardClickListener = cardClickListener;

		messageContainer = view.findViewById(R.id.j3);
		// Clears any click listener on the bubble container; only the card image and the submit
		// button get handlers, set in bindMessage.
		messageContainer.setOnClickListener(null);

		cardImage = view.findViewById(R.id.F1);
		messageText = view.findViewById(R.id.M2);
		messageText.setTypeface(ViewUtils.getRegularTypeface());
		setupMessageText(messageText);
		inputLayout = view.findViewById(R.id.J2);
		bubbleLayout = view.findViewById(R.id.x8);
		submitButton = view.findViewById(R.id.o1);
		submitLabel = view.findViewById(R.id.q1);

		// SRC_ATOP recolours the button's existing background with the theme colour while keeping
		// that background's shape and transparency.
		submitButton.getBackground().setColorFilter(ThemeUtils.getColor(submitButton.getContext(), R.attr.H), PorterDuff.Mode.SRC_ATOP);
		submitLabel.setTypeface(ViewUtils.getBoldTypeface());
		submitLabel.setText(R.string.X1);
		submitLabel.setTextColor(ThemeUtils.getAccentColor(submitLabel.getContext()));

		seekBar = view.findViewById(R.id.u8);
		seekBarContainer = view.findViewById(R.id.H2);
		ViewCompat.setBackground(seekBarContainer, createRoundedBackground());

		selectedValueText = view.findViewById(R.id.I2);
		selectedValueText.setTypeface(ViewUtils.getRegularTypeface());
		minValueText = view.findViewById(R.id.w8);
		minValueText.setTypeface(ViewUtils.getRegularTypeface());
		maxValueText = view.findViewById(R.id.v8);
		maxValueText.setTypeface(ViewUtils.getRegularTypeface());

		lastStatusLayout = view.findViewById(R.id.z8);
		lastStatusText = view.findViewById(R.id.A8);
		lastStatusText.setTypeface(ViewUtils.getRegularTypeface());
		timeText = view.findViewById(R.id.y8);
		timeText.setTypeface(ViewUtils.getRegularTypeface());
	}

	/**
	 * Single mode shows only the first value; otherwise all values are joined, so ["10", "40"]
	 * shows "10 - 40".
	 */
	private void showSelectedValues(ArrayList<String> values) {
		if (widgetType == Message.MessageType.WidgetSlider) {
			selectedValueText.setText(values.get(0));
		} else {
			selectedValueText.setText(TextUtils.join(" - ", values));
		}
	}

	/**
	 * Each call creates a new drawable with a 4dp corner radius, filled with the themed colour.
	 */
	private GradientDrawable createRoundedBackground() {
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(ViewUtils.dpToPx(4f));
		background.setColor(ThemeUtils.getColor(itemView.getContext(), R.attr.X));
		return background;
	}

	@Override
	public void bindMessage(final SalesIQChat chat, final Message message) {
		super.bindMessage(chat, message);

		setBubbleBackground(messageContainer, R.attr.c1);
		bubbleLayout.setMaxWidth(getMaxContentWidth());
		com.zoho.livechat.android.modules.messages.ui.MessageTextRenderer.setFormattedText(messageText, message.getMessage(), isIncoming);
		// compact bubble when there is neither a card image nor an active widget
		boolean textOnly = true;

		// Each link of the chain is null-checked, so a message without meta or a display card
		// simply hides the image.
		if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
			cardImage.setVisibility(View.VISIBLE);
			textOnly = false;
			ImageLoader.loadRoundedImage(cardImage, message.getMeta().getDisplayCard().getImage(), 12f);
		} else {
			cardImage.setVisibility(View.GONE);
		}

		// Set on every bind so the handler captures the current message rather than one from an
		// earlier use of this recycled row.
		cardImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cardClickListener.onImageClick(message);
			}
		});

		// The widget is interactive only on the newest message and only while the chat status is
		// 2, 5 or 6; older widget messages render as read-only cards or text.
		boolean enableWidget = message.isLastMessage() && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5);
		if (enableWidget) {
			inputLayout.setVisibility(View.VISIBLE);
			submitButton.setVisibility(View.VISIBLE);
			int accentColor = ThemeUtils.getColor(itemView.getContext(), R.attr.Y);
			// Lighter shades of the accent colour are made with getColorWithAlpha, for the
			// progress track and the dots.
			int progressColor = ThemeUtils.getColorWithAlpha(accentColor, 14);
			int dotColor = ThemeUtils.getColorWithAlpha(accentColor, 54);
			int dotColorLight = ThemeUtils.getColorWithAlpha(Color.WHITE, 54);

			// Starts as an empty list and is replaced by the input card's values when an input
			// card exists; those values become the tick labels.
			List<Object> widgetValues = new ArrayList<>();
			if (message.getMeta().getInputCard() != null) {
				widgetValues = message.getMeta().getInputCard().getValues();
			}

			if (widgetType == Message.MessageType.WidgetSlider) {
				seekBar.setSeekBarMode(RangeSeekBar.SEEKBAR_MODE_SINGLE);
				seekBar.setTickMarkTextArray(widgetValues.toArray(new String[widgetValues.size()]));
			} else {
				seekBar.setSeekBarMode(RangeSeekBar.SEEKBAR_MODE_RANGE);
				seekBar.setTickMarkTextArray(widgetValues.toArray(new String[widgetValues.size()]));
				seekBar.setRangeInterval(1f);
			}

			seekBar.setIndicatorShowMode(RangeSeekBar.INDICATOR_ALWAYS_HIDE);
			seekBar.setIndicatorBackgroundColor(accentColor);
			seekBar.setProgressColors(progressColor, accentColor);
			seekBar.setDotColor(dotColor);
			seekBar.setDotColorLight(dotColorLight);
			seekBar.setProgressHeight(ViewUtils.dpToPx(4f));
			seekBar.setThumbDrawable(LiveChatUtil.changeDrawableColor(seekBar.getContext(), R.drawable.slider_thumb, accentColor));

			submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Nothing is sent when no value is selected. The slider sends its single value
					// as both title and reply; range mode sends a joined title and a JSON reply,
					// e.g. ["10", "40"] gives the title "10 - 40", with the type set to
					// WidgetRangeSlider.
					ArrayList<String> values = seekBar.getValues();
					if (values.size() > 0 && actionListener != null) {
						String widgetReply;
						String widgetTitle;
						Message.MessageType replyType = widgetType;

						if (widgetType == Message.MessageType.WidgetSlider) {
							widgetTitle = values.get(0);
							widgetReply = values.get(0);
						} else {
							widgetTitle = TextUtils.join(" - ", values);
							widgetReply = JsonUtils.toJson(values);
							replyType = Message.MessageType.WidgetRangeSlider;
						}
						actionListener.onWidgetAction(widgetTitle, replyType, widgetReply, null);
					}
				}
			});

			// The end labels are the first and last entries of the value list, matching the ends
			// of the tick array.
			minValueText.setText(widgetValues.get(0).toString());
			maxValueText.setText(widgetValues.get(widgetValues.size() - 1).toString());

			// Shows the starting selection right away, before the user moves a thumb; after that
			// the listener below updates it.
			showSelectedValues(seekBar.getValues());
			seekBar.setOnRangeChangeListener(new RangeSeekBar.OnRangeChangeListener() {
				@Override
				public void onRangeChanged(ArrayList<String> values) {
					showSelectedValues(values);
				}
			});
			// An active widget needs card layout even when there is no image.
			textOnly = false;

		} else {
			submitButton.setVisibility(View.GONE);
			inputLayout.setVisibility(View.GONE);
		}

		// Time placement and bubble width depend on whether this is a compact text bubble or a
		// card.
		String formattedTime = message.getFormattedClientTime();
		ConstraintLayout.LayoutParams constraintLayoutParams = (ConstraintLayout.LayoutParams) messageContainer.getLayoutParams();
		if (textOnly) {
			constraintLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			timeText.setVisibility(View.VISIBLE);
			timeText.setText(formattedTime);
			lastStatusLayout.setVisibility(View.GONE);

			// The 28dp subtracted leaves room for the bubble's padding inside the width limit; the
			// card branch does the same with the card width.
			messageText.setMaxWidth(getMaxContentWidth() - ViewUtils.dpToPx(28f));
		} else {
			constraintLayoutParams.width = getCardWidth();
			messageText.setMaxWidth(getCardWidth() - ViewUtils.dpToPx(28f));
			// On the last message the time goes into the status row; other cards show it in the
			// plain time label.
			if (message.isLastMessage()) {
				lastStatusLayout.setVisibility(View.VISIBLE);
				timeText.setVisibility(View.GONE);
				lastStatusText.setText(formattedTime);
			} else {
				lastStatusLayout.setVisibility(View.GONE);
				timeText.setVisibility(View.VISIBLE);
				timeText.setText(formattedTime);
			}
		}
		constraintLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// The params object is set back on the view so the width and height changes take effect.
		messageContainer.setLayoutParams(constraintLayoutParams);
	}

}
