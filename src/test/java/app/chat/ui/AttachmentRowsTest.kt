/*
 * Robolectric tests of the chat screen's file, image and audio rows against the chat server that
 * ServerRule runs. Each test seeds messages in one of two ways. Some go straight into the
 * repository with local files in extras, so they count as already on the device. Others are
 * operator files posted to a conversation started on the server. The test then opens ChatActivity
 * and waits for its rows. It clicks row views, advances the paused main looper, and checks
 * drawables, visibilities and what the server received. Toggling the server's availability drives
 * the failure and retry paths.
 */
package app.chat.ui

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.conversations.ConversationsRepository
import app.messages.MessagesRepository
import chatserver.ChatServer
import com.zoho.livechat.android.Host
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ServerRule
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.DatabaseUtility
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.ui.activities.ImagePagerActivity
import com.zoho.livechat.android.utils.ChatHelper
import com.zoho.livechat.android.utils.FileNameHelper
import com.zoho.livechat.android.utils.UploadManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import preferences.SettingsStore
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.Base64

/** The file, image and audio rows of the chat screen, and the image pager. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class AttachmentRowsTest {

    /**
     * rule.server is where the tests post operator files, read conversations and switch
     * availability; rule.start hands back the application.
     */
    @get:Rule
    val rule = ServerRule()

    private lateinit var messages: MessagesRepository
    /**
     * The visitor's wms id, the sender id of the visitor's own messages, so messages sent with it
     * become the visitor's rows.
     */
    private lateinit var visitor: String

    @Before
    fun setUp() {
        // The rule must start before settings are read, and the !! fails setup if no visitor id
        // was stored by then.
        val application = rule.start()
        messages = MessagesRepository.getInstance(application)
        visitor = SettingsStore.getInstance(application).getVisitorWmsId()!!
        ChatHelper.clearPendingConversation()
        // Transfer spinners turn without end; frames run only as the test advances the clock.
        ShadowChoreographer.setPaused(true)
    }

    /**
     * setup runs the activity through create, start and resume, so its rows can be awaited at
     * once.
     */
    private fun open(chatId: String?): ChatActivity =
        Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(Host.start(), chatId)).setup().get()

    /**
     * The rows are read again after the wait, so the returned list is the one that met the
     * condition.
     */
    private fun waitForRows(activity: ChatActivity, condition: (List<RecyclerView.ViewHolder>) -> Boolean): List<RecyclerView.ViewHolder> {
        Host.waitFor { condition(Host.rows(activity)) }
        return Host.rows(activity)
    }

    private fun save(message: Message) = runBlocking { messages.saveMessage(message, false) }

    /** A conversation started on the server, as the chat screen starts one. */
    private fun startConversation(): ChatServer.Conversation = runBlocking {
        // A temporary chat, temp_chid, keyed by ack-a, holds the visitor's question q1. Starting
        // the chat sends that question, so the server's conversation begins with one message, and
        // later uploads make it two and three.
        DatabaseUtility.syncConversation(SalesIQChat("ack-a", "temp_chid", 0))
        messages.saveMessage(Message(acknowledgementKey = "ack-a", chatId = "temp_chid", id = "q1", messageType = Message.MessageType.Question,
            message = "Hi", sender = visitor, serverTime = 1), false)
        ConversationsRepository.getInstance(Host.start()).startConversation("ack-a", "ack-a", false, false, null, null, null)
        rule.server.getConversation("ack-a")
    }

    private fun file(name: String, bytes: ByteArray): File =
        File(Host.start().cacheDir, name).apply { writeBytes(bytes) }

    /**
     * serverTime comes from the id, so these rows sort by id. The file's path and size in extras
     * make the message count as already on the device, and a duration also gives the shown time
     * text 0:05.
     */
    private fun localFile(id: String, type: Message.MessageType, file: File, sender: String = "operator-1", duration: Long? = null) = Message(
        chatId = "chat-1", id = id, messageType = type, sender = sender, serverTime = id.toLong(),
        attachment = Message.Attachment(fileName = file.name, size = file.length(), type = "image/png", url = "file-$id"),
        extras = Message.Extras(file.absolutePath, file.length(), duration, duration?.let { "0:05" }),
    )

    /** Runs the main thread for the time, a tenth of a second at a time (as the audio's clock ticks). */
    private fun play(millis: Long) = repeat((millis / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /**
     * The resource id the shown drawable was created from, or null when the view has none, for
     * comparison with R.drawable ids.
     */
    private fun drawableRes(view: ImageView) = view.drawable?.let { shadowOf(it).createdFromResId }

    /**
     * Base64 text, decoded into the image files' bytes and also given as a blurred preview.
     */
    private val tinyPng = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="

    /** Picks the file in the picker that the attach button opens. */
    private fun pick(activity: ChatActivity, file: File) {
        // The attach button must start a GET_CONTENT picker for result, and the file's URI is then
        // returned as if the user had picked it.
        activity.findViewById<View>(R.id.attach_button).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun anImageRowShowsItsPreviewAndSizeAndOpensThePagerAtItsImage() {
        // Chat chat-1 gets three image messages. 101 exists only on the server, with a blurred
        // preview and 4096 bytes. 102 comes from the operator and 103 from the visitor, both with
        // files on the device.
        DatabaseUtility.syncConversation(SalesIQChat("ack-1", "chat-1", 2))
        val png = Base64.getDecoder().decode(tinyPng)
        save(Message(chatId = "chat-1", id = "101", messageType = Message.MessageType.Image, sender = "operator-1", serverTime = 101,
            attachment = Message.Attachment(blurImage = tinyPng,
                fileName = "far.png", size = 4096, type = "image/png", url = "file-1")))
        save(localFile("102", Message.MessageType.Image, file("near.png", png)))
        save(localFile("103", Message.MessageType.Image, file("last.png", png), sender = visitor))
        val activity = open("chat-1")
        // The screen shows four rows, and the first three, in serverTime order, are the image
        // holders.
        val rows = waitForRows(activity) { it.size == 4 }.take(3).map { it as AttachmentViewHolder2 }

        // Not on the device: the blurred preview under the download action, and the size.
        val far = rows[0].itemView
        assertNotNull(far.findViewById<ImageView>(R.id.iv_blur).drawable)
        assertEquals(View.VISIBLE, far.findViewById<View>(R.id.blur_overlay).visibility)
        assertEquals(R.drawable.download, drawableRes(far.findViewById(R.id.loading_icon)))
        // Sizes are in decimal kilobytes with at most one decimal: 4096 / 1000 = 4.096 shows as
        // 4.1 kB.
        assertEquals("4.1 kB", far.findViewById<TextView>(R.id.filesize_text).text.toString())
        // On the device: no action over the picture; the visitor's own image shows its status.
        assertEquals(View.GONE, rows[1].itemView.findViewById<View>(R.id.container_play).visibility)
        assertEquals(View.GONE, rows[1].itemView.findViewById<View>(R.id.status_icon_right).visibility)
        assertEquals(View.VISIBLE, rows[2].itemView.findViewById<View>(R.id.status_icon_right).visibility)

        // Tapping the operator's local image opens the pager over all three images, at that
        // image's index, 1.
        rows[1].itemView.findViewById<View>(R.id.attachment_section).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ImagePagerActivity::class.java.name, started.component!!.className)
        val pager = Robolectric.buildActivity(ImagePagerActivity::class.java, started).setup().get().pager
        // The pager's adapter is set later on the main thread, so the looper is idled inside the
        // wait.
        Host.waitFor { shadowOf(Looper.getMainLooper()).idle(); pager.adapter != null }
        assertEquals(3, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)

        // Moving to the last page must keep the current item at 2 while the visible pages load.
        pager.currentItem = 2
        // Each page shows its image: the ones on the device load from their files.
        Host.waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            (0 until pager.childCount).map { pager.getChildAt(it).findViewById<ImageView>(R.id.zoomableImageView).drawable }.count { it != null } >= 2
        }
        assertEquals(2, pager.currentItem)
    }

    @Test
    fun aMediaRowBoundToAnotherMessageShowsThatMessagesActionAndPreview() {
        // Four operator files go to a server conversation: two PNG images, a 2000-byte video and a
        // 3000-byte HEIC picture.
        val conversation = startConversation()
        val png = Base64.getDecoder().decode(tinyPng)
        fun post(type: String, name: String, mime: String, content: ByteArray) =
            rule.server.postOperatorFile(conversation.chatId, "operator-1", "Olga", type, name, mime, content)
        val first = post("image", "first.png", "image/png", png)
        val second = post("image", "second.png", "image/png", png)
        val clip = post("video", "clip.mp4", "video/mp4", ByteArray(2000) { 1 })
        // The server makes no preview of a picture it can't read.
        val photo = post("image", "photo.heic", "image/heic", ByteArray(3000) { 2 })
        val activity = open(conversation.chatId)
        // Each call finds the row by message id again, since a holder can be rebound to another
        // position.
        fun row(id: String) = Host.rows(activity).first { (it as? AttachmentViewHolder2)?.message?.id == id } as AttachmentViewHolder2
        fun icon(row: AttachmentViewHolder2) = row.itemView.findViewById<ImageView>(R.id.loading_icon)
        fun thumbnail(row: AttachmentViewHolder2) = row.itemView.findViewById<ImageView>(R.id.iv_blur)
        Host.waitFor { Host.rows(activity).count { it is AttachmentViewHolder2 } == 4 }
        // Clicking each attachment section starts its download; the HEIC picture is never clicked
        // and stays undownloaded.
        for (posted in listOf(first, second, clip)) {
            row(posted.id).itemView.findViewById<View>(R.id.attachment_section).performClick()
        }
        // Downloaded: a picture shows itself with no action over it, a video its play action.
        Host.waitFor { listOf(first, second).all { icon(row(it.id)).visibility == View.GONE && thumbnail(row(it.id)).drawable != null } }
        Host.waitFor { drawableRes(icon(row(clip.id))) == R.drawable.play }

        val picture = row(first.id)
        // The first picture's holder, bound at the video's position, must show the video's play
        // action instead of keeping its own hidden icon.
        activity.adapter.bindViewHolder(picture, row(clip.id).bindingAdapterPosition)
        assertEquals(View.VISIBLE, icon(picture).visibility)
        assertEquals(R.drawable.play, drawableRes(icon(picture)))

        val other = row(second.id)
        // Bound at the undownloaded HEIC's position, the second picture's holder shows the
        // download action and drops its earlier thumbnail.
        activity.adapter.bindViewHolder(other, row(photo.id).bindingAdapterPosition)
        assertEquals(R.drawable.download, drawableRes(icon(other)))
        assertEquals(null, thumbnail(other).drawable)
    }

    @Test
    fun aFileDownloadsFromTheServerWithARetryAfterAFailureThenOpens() {
        val conversation = startConversation()
        // 30,000 bytes in a repeating pattern let the saved file be compared byte for byte; the
        // row shows the size as 30 kB.
        val content = ByteArray(30_000) { (it % 251).toByte() }
        val posted = rule.server.postOperatorFile(conversation.chatId, "operator-1", "Olga", "file", "report.pdf", "application/pdf", content)
        val activity = open(conversation.chatId)
        // The row is found again on every call, since the list may rebind it while the test runs.
        fun row() = waitForRows(activity) { rows -> rows.any { it is AttachmentViewHolder } }.first { it is AttachmentViewHolder }.itemView

        assertEquals("report.pdf", row().findViewById<TextView>(R.id.l0).text.toString())
        assertEquals("30 kB", row().findViewById<TextView>(R.id.n0).text.toString())
        // The extension is shown apart from the name. Before the download f0 is visible and k0
        // hidden, and later steps show k0 appearing once the file is stored.
        assertEquals("pdf", row().findViewById<TextView>(R.id.h0).text.toString())
        assertEquals(View.VISIBLE, row().findViewById<View>(R.id.f0).visibility)
        assertEquals(View.GONE, row().findViewById<View>(R.id.k0).visibility)

        // The server can't be reached: the download fails and the download action comes back.
        rule.server.setUnavailable(true)
        // Holding the server's lock keeps its answer waiting, so m0 can be seen while the download
        // is still in progress.
        synchronized(rule.server) {
            val downloading = row()
            downloading.findViewById<View>(R.id.f0).performClick()
            assertEquals(View.VISIBLE, downloading.findViewById<View>(R.id.m0).visibility)
        }
        // Waits until the upload manager no longer lists the download. Then it waits until m0
        // hides and d0 offers the download again.
        Host.waitFor { Host.rows(activity); !UploadManager.getInstance().isDownloading(posted.id) }
        waitForRows(activity) { row().findViewById<View>(R.id.m0).visibility == View.GONE }
        assertEquals(R.drawable.download, drawableRes(row().findViewById(R.id.d0)))

        rule.server.setUnavailable(false)
        row().findViewById<View>(R.id.f0).performClick()
        // k0 shows once the file is on the device, and the message's extras then hold a local path
        // with exactly the posted bytes.
        waitForRows(activity) { row().findViewById<View>(R.id.k0).visibility == View.VISIBLE }
        val local = runBlocking { messages.getMessage(conversation.chatId, posted.id, null).data!!.extras!! }
        assertArrayEquals(content, File(local.localFilePath!!).readBytes())

        row().findViewById<View>(R.id.d5).performClick()
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)
        // The viewer gets a content URI under the activity's authority. The file's base name, the
        // message id and the extension form its name, so report.pdf becomes report_<id>.pdf.
        assertEquals("content://${ChatActivity.FILES_AUTHORITY}/attachments/report_${posted.id}.pdf", viewer.data.toString())

        // Synced again from the server, the message keeps its file on the device.
        val again = open(conversation.chatId)
        // Opening the chat again syncs its messages from the server, and k0 must still show, so
        // the sync keeps the local file.
        Host.waitFor { Host.rows(again).any { it is AttachmentViewHolder && it.itemView.findViewById<View>(R.id.k0).visibility == View.VISIBLE } }
    }

    @Test
    fun aSharedFileUploadsAndAFailedUploadIsSentAgainOnTap() {
        val conversation = startConversation()
        val activity = open(conversation.chatId)
        // Two rows exist before the upload, so the picked file's row appears at index 1.
        waitForRows(activity) { it.size == 2 }
        val notes = file("notes.txt", "Order 1042: two boxes".toByteArray())

        // While the server is busy the row shows the upload.
        synchronized(rule.server) {
            pick(activity, notes)
            // Inside the lock the server can't answer the upload, so the row still shows m0 and
            // the sending status.
            val uploading = waitForRows(activity) { it.size == 3 }[1].itemView
            assertEquals("notes.txt", uploading.findViewById<TextView>(R.id.l0).text.toString())
            assertEquals(View.VISIBLE, uploading.findViewById<View>(R.id.m0).visibility)
            assertEquals(R.drawable.status_sending, drawableRes(uploading.findViewById(R.id.o0)))
        }
        Host.waitFor { Host.rows(activity); conversation.messages.size == 2 }
        val sent = conversation.messages[1]
        // A .txt file reaches the server as a message of type file, next to the question.
        assertEquals("file", sent.type)
        assertEquals("notes.txt", sent.attachment.fileName)
        waitForRows(activity) { it[1].itemView.findViewById<View>(R.id.k0).visibility == View.VISIBLE }
        // After the upload finishes, k0 shows and o0 changes to the sent status.
        assertEquals(R.drawable.status_sent, drawableRes(Host.rows(activity)[1].itemView.findViewById(R.id.o0)))

        rule.server.setUnavailable(true)
        pick(activity, file("photo.png", ByteArray(1000) { 7 }))
        // With the server unavailable, the picked PNG makes an image row whose message ends in
        // Failure, showing the retry action.
        val failed = waitForRows(activity) { it.size == 4 && (it[2] as? AttachmentViewHolder2)?.message?.status == Message.Status.Failure }[2].itemView
        assertEquals(R.drawable.retry, drawableRes(failed.findViewById(R.id.loading_icon)))

        rule.server.setUnavailable(false)
        // Tapping the retry container sends the image again, and the server receives it as its
        // third message, of type image.
        failed.findViewById<View>(R.id.loading_icon_container).performClick()
        Host.waitFor { Host.rows(activity); conversation.messages.size == 3 }
        assertEquals("image", conversation.messages[2].type)
        waitForRows(activity) { (it[2] as AttachmentViewHolder2).message.status == Message.Status.Sent }
    }

    @Test
    fun sharingAnImageOverTheLimitShowsTheLimitDialogInsteadOfSending() {
        val conversation = startConversation()
        val activity = open(conversation.chatId)
        waitForRows(activity) { it.size == 2 }
        val big = File(Host.start().cacheDir, "big.png")
        // setLength makes a file of exactly IMAGE_SIZE_LIMIT bytes without writing content, so a
        // size equal to the limit is already refused.
        RandomAccessFile(big, "rw").use { it.setLength(ChatActivity.IMAGE_SIZE_LIMIT) }

        pick(activity, big)
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(activity.getString(R.string.M2), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // No row is added, and the server still holds only the question.
        assertEquals(2, Host.rows(activity).size)
        assertEquals(1, conversation.messages.size)
    }

    @Test
    fun audioPlaysAndPausesWithItsSeekBarAndTimeAndAnotherRowStopsIt() {
        DatabaseUtility.syncConversation(SalesIQChat("ack-1", "chat-1", 2))
        val first = file("first.m4a", ByteArray(100))
        val second = file("second.m4a", ByteArray(100))
        for (audio in listOf(first, second)) {
            // Robolectric's media player knows a file only when its data source is registered, so
            // each file is registered with a 5000 ms duration.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.start(), Uri.fromFile(audio)), ShadowMediaPlayer.MediaInfo(5000, 0))
        }
        save(localFile("201", Message.MessageType.Audio, first, duration = 5000))
        save(localFile("202", Message.MessageType.Audio, second, duration = 5000))
        val activity = open("chat-1")
        val rows = waitForRows(activity) { it.size == 3 }.take(2).map { it.itemView }
        fun seekBar(row: View) = row.findViewById<SeekBar>(R.id.J0)
        fun time(row: View) = row.findViewById<TextView>(R.id.C0).text.toString()
        // Before playing, the time shows the stored duration text, and the seek bar's max is the
        // duration in milliseconds.
        assertEquals("0:05", time(rows[0]))
        assertEquals(5000, seekBar(rows[0]).max)

        rows[0].findViewById<View>(R.id.A0).performClick()
        // play(2100) idles the looper 21 times for 100 ms. Progress may trail the clock by up to a
        // few ticks, so the check allows 1800 to 2100.
        play(2100)
        assertTrue(seekBar(rows[0]).progress in 1800..2100)
        assertEquals("0:02", time(rows[0]))
        assertEquals(R.drawable.pause, drawableRes(rows[0].findViewById(R.id.x0)))

        // A second click on A0 pauses playback: progress stays in the same range and x0 shows play
        // again.
        rows[0].findViewById<View>(R.id.A0).performClick()
        play(1000)
        val paused = seekBar(rows[0]).progress
        assertTrue(paused in 1800..2100)
        assertEquals(R.drawable.play, drawableRes(rows[0].findViewById(R.id.x0)))
        // Bound again (as when the list changes), the paused row still offers to play.
        activity.adapter.notifyDataSetChanged()
        // After the rebind the seek bar still holds the paused position, so a row keeps its
        // playback state across binds.
        val rebound = Host.rows(activity)[0].itemView
        assertEquals(paused, seekBar(rebound).progress)
        assertEquals(R.drawable.play, drawableRes(rebound.findViewById(R.id.x0)))

        // Playing resumes where it was; the second row's audio then stops the first.
        val again = Host.rows(activity).take(2).map { it.itemView }
        // The holders are fetched again after the rebind. Resuming continues from the paused
        // position, so a second later the first row is near paused + 1000.
        again[0].findViewById<View>(R.id.A0).performClick()
        play(1000)
        again[1].findViewById<View>(R.id.A0).performClick()
        play(1000)
        // Starting the second audio stops the first, whose progress then stays fixed over another
        // second.
        val stopped = seekBar(again[0]).progress
        assertTrue(stopped in paused + 800..paused + 1200)
        assertTrue(seekBar(again[1]).progress in 800..1200)
        play(1000)
        assertEquals(stopped, seekBar(again[0]).progress)
        assertEquals(R.drawable.play, drawableRes(again[0].findViewById(R.id.x0)))
        // The second audio has kept playing: after about 2000 ms its progress is not below 1800.
        assertFalse(seekBar(again[1]).progress < 1800)
    }

    @Test
    fun anAudioRowBoundToAnotherAudioShowsNoneOfTheFirstOnesPlay() {
        val conversation = startConversation()
        val application = Host.start()
        for (name in listOf("one.mp3", "two.mp3")) {
            // Each posted audio gets its duration and media info registered at the path its
            // download will use. That path is built from the file name and the message id.
            rule.server.postOperatorFile(conversation.chatId, "operator-1", "Olga", "audio", name, "audio/mpeg", ByteArray(100) { 5 }).let {
                val local = File(UploadManager.getDirectory(application), FileNameHelper.getFileName(name, it.id.toLong()))
                ShadowMediaMetadataRetriever.addMetadata(local.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(application, Uri.fromFile(local)), ShadowMediaPlayer.MediaInfo(5000, 0))
            }
        }
        val activity = open(conversation.chatId)
        fun audioRows() = Host.rows(activity).filterIsInstance<AudioAttachmentViewHolder>().map { it.itemView }
        fun seekBar(row: View) = row.findViewById<SeekBar>(R.id.J0)
        Host.waitFor { audioRows().size == 2 }
        // Clicking A0 on both rows downloads them, and the wait ends when both show 0:05.
        audioRows().forEach { it.findViewById<View>(R.id.A0).performClick() }
        Host.waitFor { audioRows().all { it.findViewById<TextView>(R.id.C0).text.toString() == "0:05" } }

        val (first, second) = Host.rows(activity).filterIsInstance<AudioAttachmentViewHolder>()
        first.itemView.findViewById<View>(R.id.A0).performClick()
        play(1000)
        // The first audio has now played about a second.
        assertTrue(seekBar(first.itemView).progress in 800..1200)
        // The first audio plays on while its row shows the second.
        activity.adapter.bindViewHolder(first, second.bindingAdapterPosition)
        // After another second, the rebound holder shows the second audio's state, progress 0 and
        // the play action, not the first audio's progress.
        play(1000)
        assertEquals(0, seekBar(first.itemView).progress)
        assertEquals(R.drawable.play, drawableRes(first.itemView.findViewById(R.id.x0)))
    }

    @Test
    fun theVisitorsAudioRowBoundToAFailedAudioSendsItAgainOnATapOfItsRetry() {
        val conversation = startConversation()
        val activity = open(conversation.chatId)
        waitForRows(activity) { it.size == 2 }
        // The first pick succeeds, and its audio row appears at index 1.
        pick(activity, file("hello.mp3", ByteArray(500) { 3 }))
        // Sent, the audio is on the device and plays from its own action.
        val sent = waitForRows(activity) { it.size == 3 && it[1] is AudioAttachmentViewHolder && it[1].itemView.findViewById<View>(R.id.B0).visibility == View.GONE }[1]

        rule.server.setUnavailable(true)
        pick(activity, file("again.mp3", ByteArray(500) { 4 }))
        // With the server down, the second pick fails and its row's y0 shows retry.
        val failed = waitForRows(activity) { it.size == 4 && drawableRes(it[2].itemView.findViewById(R.id.y0)) == R.drawable.retry }[2]
        rule.server.setUnavailable(false)

        // The sent row's holder is bound to the failed message, and a tap on its B0 must retry
        // that message, so the server receives again.mp3 as its third message.
        activity.adapter.bindViewHolder(sent, failed.bindingAdapterPosition)
        sent.itemView.findViewById<View>(R.id.B0).performClick()
        Host.waitFor { Host.rows(activity); conversation.messages.size == 3 }
        assertEquals("again.mp3", conversation.messages[2].attachment.fileName)
    }
}
