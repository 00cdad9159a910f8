/*
 * Holds references to the views of an inflated layout, each looked up once by id in the
 * constructor, and styles many of them there with typefaces and colour filters. Every getter
 * returns the cached instance, so changes a caller makes act on the live layout.
 * setBoldedEmptyText is the only method that changes view content: it fills emptyText with
 * formatted text in which the inserted argument is bold.
 */
package chat.widget;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.utils.ThemeUtils;

import display.ViewUtils;

public class ChatViewHolder {

	/**
	 * Each view field is assigned exactly once, in the constructor, and never reassigned, because
	 * the class has no setters.
	 */
	private TextView nameView;
	private TextView timeView;
	private TextView badgeView;
	private Group badgeGroup;
	private ImageView iconView;
	private RelativeLayout bubbleLayout;
	private ImageView checkImage;
	private LinearLayout tailLayout;
	private RelativeLayout highlightLayout;
	private LinearLayout rightLayout;
	private LinearLayout leftLayout;
	private LinearLayout menuLayout;
	private TextView dateView;
	private TextView dayView;
	private LinearLayout chipLayout;
	private TextView chipText;
	private TextView chipSubtext;
	private View divider;
	private View spacer;
	private ConstraintLayout constraintRoot;
	private TextView emptyText;

	private RelativeLayout rootLayout;
	private ImageView avatarView;
	private RecyclerView messagesList;
	private RelativeLayout typingLayout;
	private ImageView typingImage;
	private ProgressBar loadingBar;
	private RelativeLayout retryLayout;
	private TextView retryText;
	private RelativeLayout footerLayout;
	private LinearLayout statusLayout;
	private TextView statusText;
	private LinearLayout actionLayout;
	private TextView actionText;
	private LinearLayout progressLayout;
	private ProgressBar progressBar;
	private FrameLayout overlayFrame;
	private LinearLayout headerLayout;
	private TextView titleView;
	private LinearLayout infoLayout;
	private TextView infoText;
	private FrameLayout frameLayout;
	private LinearLayout bodyLayout;
	private EditText inputField;

	public View getSpacer() {
		return this.spacer;
	}

	public ImageView getTypingImage() {
		return typingImage;
	}

	public RelativeLayout getTypingLayout() {
		return typingLayout;
	}

	public LinearLayout getBodyLayout() {
		return bodyLayout;
	}

	public TextView getTitleView() {
		return titleView;
	}

	public LinearLayout getProgressLayout() {
		return progressLayout;
	}

	/**
	 * Formats the string resource R.string.x2 with resource as its single String.format argument,
	 * then bolds the first occurrence of resource in the result. For example, with resource "ab"
	 * first found at index 5, the bold span covers indices 5 to 7, start inclusive and end
	 * exclusive. A later repeat of the same text stays plain.
	 */
	public void setBoldedEmptyText(String resource) {
		String emptyStr = emptyText.getContext().getString(R.string.x2);
		emptyStr = String.format(emptyStr, resource);
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(emptyStr);
		int startInd = emptyStr.indexOf(resource);
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps the bold from spreading to text that is later inserted at
		// either edge of the span.
		ssb.setSpan(new StyleSpan(Typeface.BOLD), startInd, startInd + resource.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		emptyText.setText(ssb);
	}

	/**
	 * Every lookup runs against the given root view. A view that the layout lacks comes back null,
	 * and the styling call that follows that lookup would then throw NullPointerException, so the
	 * layout must contain each id that is styled here.
	 */
	public ChatViewHolder(View view) {
		headerLayout = view.findViewById(R.id.P0);
		frameLayout = view.findViewById(R.id.w3);
		bodyLayout = view.findViewById(R.id.p9);
		titleView = view.findViewById(R.id.q9);
		// Typefaces are applied once here, so text set later through the getters keeps them.
		titleView.setTypeface(ViewUtils.getRegularTypeface());
		infoLayout = view.findViewById(R.id.i7);
		infoText = view.findViewById(R.id.j7);
		infoText.setTypeface(ViewUtils.getRegularTypeface());
		inputField = view.findViewById(R.id.T6);
		inputField.setTypeface(ViewUtils.getRegularTypeface());
		rootLayout = view.findViewById(R.id.A);
		avatarView = view.findViewById(R.id.z);
		messagesList = view.findViewById(R.id.C3);
		// A null ItemAnimator turns off RecyclerView's default add, remove and change animations,
		// so item updates redraw in place.
		messagesList.setItemAnimator(null);
		typingLayout = view.findViewById(R.id.i8);
		typingImage = view.findViewById(R.id.h8);
		loadingBar = view.findViewById(R.id.K6);
		// SRC_ATOP keeps the spinner drawable's shape and alpha but replaces its colour with the
		// accent colour.
		loadingBar.getIndeterminateDrawable().setColorFilter(ThemeUtils.getAccentColor(loadingBar.getContext()), PorterDuff.Mode.SRC_ATOP);
		retryLayout = view.findViewById(R.id.B3);
		retryText = view.findViewById(R.id.m7);
		retryText.setTypeface(ViewUtils.getRegularTypeface());
		footerLayout = view.findViewById(R.id.l9);
		statusLayout = view.findViewById(R.id.H9);
		statusText = view.findViewById(R.id.G9);
		statusText.setTypeface(ViewUtils.getRegularTypeface());
		actionLayout = view.findViewById(R.id.I9);
		actionText = view.findViewById(R.id.J9);
		actionText.setTypeface(ViewUtils.getMediumTypeface());
		progressLayout = view.findViewById(R.id.k7);
		progressBar = view.findViewById(R.id.l7);
		// This second spinner gets a fixed white tint instead of a theme colour.
		progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		overlayFrame = view.findViewById(R.id.G0);
		// The overlay always starts hidden, whatever visibility the layout file gives it, and GONE
		// also removes it from layout measurement.
		overlayFrame.setVisibility(View.GONE);
		divider = view.findViewById(R.id.P7);
		divider.getBackground().setColorFilter(ThemeUtils.getColor(divider.getContext(), R.attr.w1), PorterDuff.Mode.SRC_ATOP);
		nameView = view.findViewById(R.id.Q7);
		nameView.setTypeface(ViewUtils.getRegularTypeface());
		nameView.setTextColor(ThemeUtils.getColor(nameView.getContext(), R.attr.x1));
		timeView = view.findViewById(R.id.O7);
		timeView.setTextColor(ThemeUtils.getColor(timeView.getContext(), R.attr.A1));
		timeView.setTypeface(ViewUtils.getRegularTypeface());
		iconView = view.findViewById(R.id.N7);
		iconView.setColorFilter(ThemeUtils.getColor(iconView.getContext(), R.attr.z1), PorterDuff.Mode.SRC_ATOP);
		bubbleLayout = view.findViewById(R.id.M7);
		bubbleLayout.getBackground().setColorFilter(ThemeUtils.getColor(bubbleLayout.getContext(), R.attr.y1), PorterDuff.Mode.SRC_ATOP);
		checkImage = view.findViewById(R.id.L7);
		tailLayout = view.findViewById(R.id.t8);
		highlightLayout = view.findViewById(R.id.K7);
		// MULTIPLY blends the filter colour into the background's own pixels, so unlike the
		// SRC_ATOP tints elsewhere, the result depends on the background's original colours.
		highlightLayout.getBackground().setColorFilter(ThemeUtils.getColorWithAlpha(ThemeUtils.getColor(highlightLayout.getContext(), R.attr.a), 64), PorterDuff.Mode.MULTIPLY);
		badgeView = view.findViewById(R.id.R7);
		badgeGroup = view.findViewById(R.id.S7);
		// This replaces whatever background the layout file set for the badge with a newly built
		// rounded drawable, instead of tinting the existing one.
		badgeView.setBackground(ThemeUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ThemeUtils.getColor(badgeView.getContext(), R.attr.B1), ViewUtils.dpToPx(4.0f), 0, 0));
		badgeView.setTypeface(ViewUtils.getMediumTypeface());
		leftLayout = view.findViewById(R.id.D);
		rightLayout = view.findViewById(R.id.C);
		menuLayout = view.findViewById(R.id.u7);
		dateView = view.findViewById(R.id.z7);
		dateView.setTextColor(ThemeUtils.getColor(dateView.getContext(), R.attr.t1));
		// The two-argument setTypeface applies the bold style on top of the given typeface, and
		// Android synthesises bold if that typeface has no bold variant.
		dateView.setTypeface(ViewUtils.getRegularTypeface(), Typeface.BOLD);
		dayView = view.findViewById(R.id.y7);
		dayView.setTextColor(ThemeUtils.getColor(dayView.getContext(), R.attr.s1));
		dayView.setTypeface(ViewUtils.getRegularTypeface());
		chipLayout = view.findViewById(R.id.w7);
		chipLayout.getBackground().setColorFilter(ThemeUtils.getColor(chipLayout.getContext(), R.attr.p1), PorterDuff.Mode.SRC_ATOP);
		chipText = view.findViewById(R.id.v7);
		chipText.setTextColor(ThemeUtils.getColor(chipText.getContext(), R.attr.r1));
		chipText.setTypeface(ViewUtils.getRegularTypeface(), Typeface.BOLD);
		chipSubtext = view.findViewById(R.id.x7);
		chipSubtext.setTextColor(ThemeUtils.getColor(chipSubtext.getContext(), R.attr.q1));
		chipSubtext.setTypeface(ViewUtils.getRegularTypeface());
		spacer = view.findViewById(R.id.Q0);
		// constraintRoot is looked up but not styled, so only the caller's use of it depends on
		// this id being present.
		constraintRoot = view.findViewById(R.id.D3);
		// setBoldedEmptyText dereferences emptyText, so the layout needs R.id.E3 for that method to
		// work.
		emptyText = view.findViewById(R.id.E3);
	}

	public TextView getNameView() {
		return nameView;
	}

	public TextView getBadgeView() {
		return badgeView;
	}

	public Group getBadgeGroup() {
		return badgeGroup;
	}

	public ImageView getAvatarView() {
		return avatarView;
	}

	public RelativeLayout getRootLayout() {
		return rootLayout;
	}

	public LinearLayout getRightLayout() {
		return rightLayout;
	}

	public LinearLayout getLeftLayout() {
		return leftLayout;
	}

	public LinearLayout getActionLayout() {
		return actionLayout;
	}

	public TextView getActionText() {
		return actionText;
	}

	public LinearLayout getStatusLayout() {
		return statusLayout;
	}

	public TextView getStatusText() {
		return statusText;
	}

	public LinearLayout getHeaderLayout() {
		return headerLayout;
	}

	public RelativeLayout getRetryLayout() {
		return retryLayout;
	}

	public RecyclerView getMessagesList() {
		return messagesList;
	}

	public ConstraintLayout getConstraintRoot() {
		return constraintRoot;
	}

	public RelativeLayout getFooterLayout() {
		return footerLayout;
	}

	public ProgressBar getLoadingBar() {
		return loadingBar;
	}

	public EditText getInputField() {
		return inputField;
	}

	public TextView getRetryText() {
		return retryText;
	}

	public LinearLayout getMenuLayout() {
		return menuLayout;
	}

	public TextView getChipText() {
		return chipText;
	}

	public TextView getDayView() {
		return dayView;
	}

	public RelativeLayout getHighlightLayout() {
		return highlightLayout;
	}

	public FrameLayout getOverlayFrame() {
		return overlayFrame;
	}

	public ImageView getCheckImage() {
		return checkImage;
	}

	public LinearLayout getTailLayout() {
		return tailLayout;
	}
}
