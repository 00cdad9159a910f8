package listeners;

import android.widget.ImageView;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

import java.io.File;

/**
 * What a chat row asks of the chat screen.
 */
public interface CardActionListener {
    /** The action of the chat-status card. */
    void onStatusClick();

    /** The action button under the last message. */
    void onActionButtonClick();

    /** The rating of a feedback card. */
    void onFeedbackClick(Message message);

    /** Older messages than this one. */
    void onLoadMoreClicked(Message message);

    /**
     * The message of the row the visitor pressed and held. Like the other callbacks, it takes the
     * row's own Message.
     */
    void onMessageLongClicked(Message message);

    /** The image of a card: opens the card's link, or else the image. */
    void onImageClick(Message message);

    /** The picture of an image message: the chat's images open at this one. */
    void onAttachmentClick(ImageView thumbnail, Message message);

    /** A file on the device, handed to an app that shows it. */
    void openFile(File file);

    /** The image of a carousel card's element at the position. */
    void onElementClick(Message message, int position);
}
