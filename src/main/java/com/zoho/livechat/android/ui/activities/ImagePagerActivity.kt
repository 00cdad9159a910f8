/*
 * Builds a swipeable gallery from the image messages of one chat. onCreate reads the chat id from
 * the intent and finishes at once if it is absent. Otherwise a lifecycle coroutine loads the chat
 * and its messages, keeps the image messages that have an attachment, turns each into an ImageItem
 * and gives the list to an ImagePagerAdapter on the pager. The companion's intent() builds the
 * Intent that carries both extras.
 */
package com.zoho.livechat.android.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import app.chat.ui.BaseMessageViewHolder
import app.messages.MessagesRepository
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import imagemodels.ImageItem
import imagepager.ImagePagerAdapter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.io.File

/**
 * The image pager: the images of a chat, one a page in the order of the chat, opened at one of
 * them. An image downloaded to the device is shown from there, another from the server.
 */
class ImagePagerActivity : AppCompatActivity() {

    lateinit var pager: ViewPager
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.image_pager_screen)
        pager = findViewById(R.id.image_pager)
        val chatId = intent.getStringExtra(EXTRA_CHAT_ID) ?: return finish()
        lifecycleScope.launch {
            val chat = LiveChatUtil.getChat(chatId)
            // Only the first emission of the flow is taken, so the pages are a snapshot and
            // messages that arrive later do not appear.
            val images = MessagesRepository.getInstance(application).getMessages(chatId).first()
                .filter { it.messageType == Message.MessageType.Image && it.attachment != null }
            val items = images.map { image ->
                val localFile = image.extras?.localFilePath?.let { File(it) }?.takeIf { it.exists() }
                ImageItem(localFile?.absolutePath ?: BaseMessageViewHolder.getDownloadUrl(chat, image.attachment))
            }
            pager.adapter = ImagePagerAdapter(this@ImagePagerActivity, items)
            // The map keeps the order of images, so a message's index there is also its page; an
            // unknown id gives -1, which is coerced to the first page.
            pager.currentItem = images.indexOfFirst { it.id == intent.getStringExtra(EXTRA_MESSAGE_ID) }.coerceAtLeast(0)
        }
    }

    companion object {
        const val EXTRA_CHAT_ID = "chid"
        const val EXTRA_MESSAGE_ID = "message_id"

        fun intent(context: Context, chatId: String, messageId: String): Intent =
            Intent(context, ImagePagerActivity::class.java).putExtra(EXTRA_CHAT_ID, chatId).putExtra(EXTRA_MESSAGE_ID, messageId)
    }
}
