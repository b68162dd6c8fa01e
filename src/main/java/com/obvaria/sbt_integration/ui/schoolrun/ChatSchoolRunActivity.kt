/*
 * Runs one chat room screen. It loads the room's message history page by page through the REST
 * client and shows it in a reversed list. A Socket.IO connection keeps the room live, bringing in
 * new messages and typing notices and sending text, attachment messages and the user's own typing
 * state. allHistory is the single list shared by the adapter, the socket listeners, the senders
 * and the pager, with the newest entry at index 0. Attachments are first uploaded as multipart
 * files, and the returned file id and URL are then sent like a text message. A secondary dialog
 * turns dates, weekdays, a child and a stop into a route request posted to the server.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.GenericResponse
import com.obvaria.sbt_integration.ui.chat.model.FileUpload
import com.obvaria.sbt_integration.ui.chat.model.Message
import com.obvaria.sbt_integration.ui.chat.model.Room
import com.obvaria.sbt_integration.ui.schoolrun.model.GistChatDraftRequest
import com.obvaria.sbt_integration.ui.schoolrun.model.MessageDaysChat
import com.obvaria.sbt_integration.ui.schoolrun.model.SimpleDataRun
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.copyInputStreamToFile
import com.obvaria.sbt_integration.utils.mSocket
import com.obvaria.sbt_integration.utils.receiveNotification
import com.obvaria.sbt_integration.utils.savebitmap
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import es.renvaria.recycleradapter.RecyclerAdapter
import kotlinx.android.synthetic.main.activity_chat_school_run.*
import java.io.File
import java.io.IOException
import java.security.KeyStore
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatSchoolRunActivity : AppCompatActivity() {
    /**
     * Room from the "room" extra: idRoom names the socket room and the history to load, while
     * idRoomUser tags outgoing messages and filters incoming ones.
     */
    lateinit var room: Room
    /**
     * Created in configList; it must exist before downloadHistory or any socket listener calls
     * setData on it.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>

    /**
     * Socket event names must match the server's; RECEIVE_MESSAGE and EVENT_TYPING are also the
     * keys used to remove listeners in onDestroy.
     */
    private val EVENT_SEND_MESSAGE = "createMessage"
    private val RECEIVE_MESSAGE = "newMessage"
    private val EVENT_JOIN = "join"
    private val EVENT_LEAVE = "leave"
    private val EVENT_TYPING = "isTyping"
    /**
     * Names of people typing in this room right now, kept free of duplicates by onTypingStatus and
     * rendered by updateLabelTypingInGroup.
     */
    private var namesOfTypings = ArrayList<String>()
    /**
     * Backing list of the adapter with the newest message at index 0: live and sent messages are
     * inserted at 0, and fetched pages are appended at the end.
     */
    var allHistory = ArrayList<Message>()
    /**
     * True while a page request started by the scroll listener is in flight, so further scroll
     * events do not start a second request.
     */
    var isLoading: Boolean = false
    /**
     * Set once the first history request completes, whether it succeeded or failed; sendMessage
     * refuses to send before that.
     */
    var isFirstDownloaded: Boolean = false
    /**
     * True during an attachment upload; onBackPressed will not leave while it is set.
     */
    var isUploading: Boolean = false
    /**
     * Zero-based index of the next history page to request; downloadHistory advances it and a full
     * reload resets it to 0.
     */
    var pageSelected = 0
    var isLastPage: Boolean = false
    /**
     * Time of the last non-empty text change, read by the delayed check in the typing detector.
     */
    var dateTyping: Date? = null
    /**
     * Turns stored timestamps in the formatBD layout into the hour and minute shown under each
     * bubble.
     */
    val formatPrettyMinutes = SimpleDateFormat("HH:mm")
    val formatBD = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private lateinit var simpleDataRun: SimpleDataRun
    /**
     * Absolute path of the temp file handed to the camera; onActivityResult reads it when the
     * capture returns.
     */
    private var currentPhotoPath = ""
    /**
     * Request code for gallery picks; its value 0 differs from the camera and document codes,
     * which is how onActivityResult tells the results apart.
     */
    private var SELECTED_FILE: Int = 0
    private val REQUEST_CAMERA = 1
    private val REQUEST_DOCUMENT = 2
    private val REQUEST_RELOAD_TITLE_AND_IMAGE = 6
    /**
     * Kept as fields, so dates picked in the request dialog survive between openings and the end
     * picker's minimum follows the chosen start.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener

    /**
     * Runs on the socket thread, so parsing and list changes are posted to the UI thread. Payloads
     * for another room user id, or payloads missing any expected key, are dropped without a
     * message; a matching one is inserted at index 0 as the newest message.
     */
    private val onNewMessageReceive =
        Emitter.Listener {
            runOnUiThread {
                val data = it[0] as JSONObject
                val idRoomUser = try {
                    data.getInt("idRommUser")
                } catch (e: JSONException) {
                    return@runOnUiThread
                }
                if (idRoomUser == room.idRoomUser) {
                    val messageText: String
                    val date: String
                    val type: Int
                    val idFile: Int
                    val urlFile: String
                    val fromId: Int
                    try {
                        messageText = data.getString("message")
                        date = data.getString("date")
                        type = data.getInt("type")
                        idFile = data.getInt("idFile")
                        urlFile = data.getString("urlFile")
                        fromId = data.getInt("idFromMessage")
                    } catch (e: JSONException) {
                        return@runOnUiThread
                    }

                    allHistory.add(0, Message("", messageText, type, idFile, date, urlFile, fromId))
                    mAdapter.setData(allHistory)
                }
            }
        }

    /**
     * Typing notices carry the sender name, the room id and a flag; notices for any other room are
     * dropped before the name list changes.
     */
    private val onTypingStatus = Emitter.Listener { args ->
        runOnUiThread {
            val data = args[0] as JSONObject

            val username: String
            val roomTyping: String
            val typing: Boolean
            try {
                username = data.getString("from")
                roomTyping = data.getString("room")
                typing = data.getBoolean("isTyping")
            } catch (e: JSONException) {
                return@runOnUiThread
            }

            if (roomTyping != room.idRoom) {
                return@runOnUiThread
            }
            
            // A name is added on a "typing" event only if it is not listed yet, so repeated
            // heartbeats keep a single entry. Each "not typing" removes that entry.
            if (typing) {
                if (!namesOfTypings.contains(username))
                    namesOfTypings.add(username)
            } else {
                if (namesOfTypings.contains(username))
                    namesOfTypings.remove(username)
            }
            updateLabelTypingInGroup()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_school_run)

        // The "room" extra is required. "simpleData" is optional; without it simpleDataRun stays
        // uninitialised, which showChatOrRequest checks before opening the request dialog.
        room = intent.getSerializableExtra("room") as Room
        if (intent.getSerializableExtra("simpleData") != null) {
            simpleDataRun = intent.getSerializableExtra("simpleData") as SimpleDataRun
        }

        // Order matters: configList creates the adapter that downloadHistory and the socket
        // listeners feed, so both run after it.
        clicks()

        configList()

        downloadHistory()

        lblTitleRoom.text = room.name
        // With a non-empty photo the image replaces the initials and the rest of the header setup
        // is skipped, but the socket is still prepared before returning.
        if (room.photo != null) {
            if (room.photo!!.isNotEmpty()) {
                imgChat.visibility = View.VISIBLE
                lblInit.visibility = View.GONE
                Glide.with(this).load(room.photo).apply(RequestOptions.circleCropTransform()).into(
                    imgChat
                )
                prepareSocket()
                return
            }
        }
        imgChat.visibility = View.GONE
        // Initials fallback: with two or more words the first letters of the first two words are
        // used, e.g. "North Route" gives "NR"; a single word gives its first two letters, e.g.
        // "Bus" gives "BU".
        if (room.name.split(" ").size > 1) {
            lblInit.text = StringBuilder().append(room.name.split(" ")[0][0].toString().toUpperCase()).append(room.name.split(" ")[1][0].toString().toUpperCase()).toString()
        } else {
            lblInit.text = StringBuilder().append(room.name.split(" ")[0][0].toString().toUpperCase()).append(room.name.split(" ")[0].getOrNull(1)?.toString()?.toUpperCase() ?: "").toString()
        }
        clPhoto.background.setTint(Color.WHITE)

        prepareSocket()
    }

    /**
     * Platform default hostname verifier, handed to the socket options in prepareSocket.
     */
    val myHostnameVerifier: HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

    // Platform default trust managers, so the socket server's certificate chain is validated
    val trustAllCerts: Array<TrustManager> =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            init(null as KeyStore?)
            trustManagers
        }

    fun prepareSocket() {
        // The TLS context uses the platform's default trust managers, so the socket gets ordinary
        // certificate validation.
        val sc = SSLContext.getInstance("TLS")
        sc.init(null, trustAllCerts, null)
        val opt = IO.Options()
        opt.hostnameVerifier = myHostnameVerifier
        opt.sslContext = sc
        // forceNew gives this screen its own connection rather than a shared one. On "reconnect"
        // the same socket joins the room again.
        opt.forceNew = true
        opt.reconnection = true

        // mSocket is a shared top-level variable, so the listeners registered on it here must be
        // removed in onDestroy, or they would keep firing after this screen is gone.
        mSocket = IO.socket("https://chat-ws.example:3002", opt)
        mSocket.connect()
        mSocket.on(RECEIVE_MESSAGE, onNewMessageReceive)
        mSocket.on(EVENT_TYPING, onTypingStatus)
        // After a reconnect the server sees a new connection, so the room is joined again here as
        // well as once right after connecting.
        mSocket.on("reconnect",
            Emitter.Listener {
                joinToRoom()
            })

        joinToRoom()
    }

    /**
     * Wires the header, send and attach buttons and the typing detector on the message field.
     */
    fun clicks() {
        // Both this button and the back key return RESULT_OK to the caller.
        imgBack.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }

        btnSend.setOnClickListener {
            sendMessage()
        }

        lblTitleRoom.setOnClickListener {
        }

        // The attach menu opens at once only when camera and storage write are both granted;
        // otherwise validatePermissions asks for them and opens the menu if both are then granted.
        btnAttach.setOnClickListener {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                showAttachDialog()
            } else {
                validatePermissions()
            }
        }

        // Typing detector: the first keystroke after a pause sends "typing", and a single check
        // five seconds later decides whether to repeat "typing" or to send "not typing".
        txtMessage.addTextChangedListener(object : TextWatcher {
            // True when no five-second window is running, so the next keystroke may open one.
            private var typingPaused = true

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    dateTyping = Date()
                    btnSend.setImageResource(R.drawable.ic_chat_sent_message)
                    // A text change while the field lacks focus and no window is running sends
                    // "not typing" instead of opening a window.
                    if (!txtMessage.hasFocus() && typingPaused) {
                        sendTypingStatus(false)
                        return
                    }

                    if (typingPaused) {
                        typingPaused = false
                        sendTypingStatus(true)
                        // Delayed check: "typing" is sent again when the last keystroke is no more
                        // than five seconds old. Example: the window opens at 0 ms, the last
                        // keystroke is at 3000 ms and the check runs at 5000 ms; 5000 − 5000 = 0 ≤
                        // 3000, so "typing" is repeated, otherwise "not typing" is sent.
                        // typingPaused is reset first, so the next keystroke opens a new window.
                        Handler().postDelayed({
                            typingPaused = true
                            val newTime = Date()
                            if (newTime.time - 5 * 1000 <= dateTyping!!.time) {
                                sendTypingStatus(true)
                            } else
                                sendTypingStatus(false)
                        }, 5000)
                    }
                } else
                    btnSend.setImageResource(R.drawable.ic_chat_empty_send)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
    }

    /**
     * The "not typing" notice and the leave event are emitted while the socket is still connected.
     * The listeners are then removed from the shared socket, and only after that is it
     * disconnected.
     */
    override fun onDestroy() {
        sendTypingStatus(false)
        mSocket.off(RECEIVE_MESSAGE, onNewMessageReceive)
        mSocket.off(EVENT_TYPING, onTypingStatus)
        leaveRoom()
        mSocket.disconnect()
        super.onDestroy()
    }

    /**
     * Leaving is refused while an upload runs; the upload callbacks re-enable this screen's
     * controls when it ends.
     */
    override fun onBackPressed() {
        if (!isUploading) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            val message = getString(R.string.uploading)
            showFailToast(this, message)
        }
    }

    private fun configList() {
        // reverseLayout = true puts adapter position 0, the newest message, at the bottom, so
        // pages appended to the list appear above it.
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, true)
        rcMessages.layoutManager = layoutManager

        mAdapter = object : RecyclerAdapter<ViewHolderImpl>(
            allHistory,
            R.layout.item_chat,
            ViewHolderImpl::class.java
        ) {
            // Each row holds every bubble variant, and one is shown per message. The variant is
            // chosen by type and by whether the sender id equals the logged-in user's id.
            override fun onBindViewHolder(holder: ViewHolderImpl, position: Int) {
                val message = allHistory[position]
                val isMine = message.idUserapp == userLogged?.idUserapp
                // Stored timestamps follow yyyy-MM-dd HH:mm:ss, so one ending in 14:05:09 shows as
                // 14:05; a value that does not parse is shown unchanged.
                val created = try {
                    formatPrettyMinutes.format(formatBD.parse(message.created))
                } catch (e: ParseException) {
                    message.created
                }

                // All variants are hidden first because rows are recycled; without this a row
                // could keep the layout of the message it showed before.
                holder.clMyText.visibility = View.GONE
                holder.clOtherText.visibility = View.GONE
                holder.clMyDocument.visibility = View.GONE
                holder.clOtherDocument.visibility = View.GONE
                holder.clMyImage.visibility = View.GONE
                holder.clOtherImage.visibility = View.GONE
                holder.clEvents.visibility = View.GONE

                // 1 = text, 2 = document, 3 = image, anything else is shown as an event
                when (message.type) {
                    1 -> if (isMine) {
                        holder.clMyText.visibility = View.VISIBLE
                        holder.lblMyText.text = message.text
                        holder.lblMyCreated.text = created
                    } else {
                        holder.clOtherText.visibility = View.VISIBLE
                        holder.lblNamePersonText.text = message.from
                        holder.lblOtherText.text = message.text
                        holder.lblOtherCreated.text = created
                    }
                    2 -> if (isMine) {
                        holder.clMyDocument.visibility = View.VISIBLE
                        holder.lblMyDocument.text = message.nameFile
                        holder.lblMyCreatedDocument.text = created
                    } else {
                        holder.clOtherDocument.visibility = View.VISIBLE
                        holder.lblNamePersonDocument.text = message.from
                        holder.lblOtherDocument.text = message.nameFile
                        holder.lblOtherCreatedDocument.text = created
                    }
                    3 -> if (isMine) {
                        holder.clMyImage.visibility = View.VISIBLE
                        // For image messages the text field holds the image URL, which Glide loads
                        // into the bubble.
                        Glide.with(this@ChatSchoolRunActivity).load(message.text).into(holder.imgMyImage)
                        holder.lblMyCreatedImage.text = created
                    } else {
                        holder.clOtherImage.visibility = View.VISIBLE
                        holder.lblNamePersonImage.text = message.from
                        Glide.with(this@ChatSchoolRunActivity).load(message.text).into(holder.imgOtherImage)
                        holder.lblOtherCreatedImage.text = created
                    }
                    else -> {
                        holder.clEvents.visibility = View.VISIBLE
                        holder.lblTextEvent.text = message.text
                    }
                }
            }
        }

        rcMessages.adapter = this.mAdapter

        // Calls loadMoreItems once the last adapter position is visible, which in the reversed
        // list is the top of the screen.
        rcMessages.addOnScrollListener(object : PaginationScrollListener(layoutManager) {
            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            // isLoading is set before the request so further scroll events do not start another;
            // both callbacks of downloadHistory clear it.
            override fun loadMoreItems() {
                isLoading = true
                downloadHistory()
            }
        })
    }

    /**
     * Joining sends only the room id; leaveRoom also sends the user id.
     */
    private fun joinToRoom() {
        val data = JSONObject()
        data.put("room", room.idRoom)
        mSocket.emit(EVENT_JOIN, data)
    }

    private fun leaveRoom() {
        val data = JSONObject()
        data.put("room", room.idRoom)
        data.put("idUser", userLogged?.idUserapp)
        mSocket.emit(EVENT_LEAVE, data)
    }

    /**
     * Sends typed text over the socket and echoes it into the list at once. Until the first
     * history request has finished it only shows a toast.
     */
    private fun sendMessage() {

        if (!isFirstDownloaded) {
            val message = getString(R.string.loading_messages)
            showFailToast(this, message)
            return
        }

        val message = txtMessage.text.toString()
        // Empty input sends nothing; the field is cleared before the event is emitted.
        if (message == "")
            return
        txtMessage.setText("")

        // Text messages use type 1, idFile −1 and an empty nameFile; attachments go through
        // sendAttach with the same keys.
        val data = JSONObject()
        data.put("from", userLogged!!.name)
        data.put("text", message)
        data.put("type", 1)
        data.put("idFile", -1)
        data.put("idRoomUser", room.idRoomUser)
        data.put("nameFile", "")
        data.put("idUser", userLogged!!.idUserapp)
        mSocket.emit(EVENT_SEND_MESSAGE, data)


        // Local echo: the message is inserted as newest with the current time in formatBD and the
        // user's own id, so the binder shows it as the user's bubble.
        allHistory.add(
            0,
            Message("", message, 1, -1, formatBD.format(Date()), "", userLogged!!.idUserapp)
        )
        mAdapter.setData(allHistory)
    }

    /**
     * Sends an uploaded file as a chat message. text carries the file URL, and type is 2 for
     * documents or 3 for images, matching the binder's cases; the local echo is added as in
     * sendMessage.
     */
    private fun sendAttach(type: Int, idFile: Int, urlFile: String, nameFile: String) {
        val data = JSONObject()
        data.put("from", userLogged!!.name)
        data.put("text", urlFile)
        data.put("type", type)
        data.put("idFile", idFile)
        data.put("idRoomUser", room.idRoomUser)
        data.put("nameFile", nameFile)
        data.put("idUser", userLogged!!.idUserapp)
        mSocket.emit(EVENT_SEND_MESSAGE, data)


        allHistory.add(
            0,
            Message("", urlFile, type, idFile, formatBD.format(Date()), nameFile, userLogged!!.idUserapp)
        )
        mAdapter.setData(allHistory)
    }

    /**
     * Emits a typing notice for this room under the user's name; receiving clients check the room
     * id and add or remove the name.
     */
    internal fun sendTypingStatus(typing: Boolean) {
        val data = JSONObject()
        data.put("from", userLogged!!.name)
        data.put("room", room.idRoom)
        data.put("isTyping", typing)
        mSocket.emit(EVENT_TYPING, data)
    }

    /**
     * Requests page pageSelected of this room's history, showing the progress bar until either
     * callback hides it.
     */
    fun downloadHistory() {
        prgBar.visibility = View.VISIBLE
        buildApiClient(this)!!.getHistory(room.idRoom, pageSelected)
            .enqueue(object : Callback<ArrayList<Message>> {
                // A failure still marks the first download as done and clears isLoading, so
                // sending and later paging are not blocked. pageSelected is unchanged, so the next
                // attempt asks for the same page.
                override fun onFailure(call: Call<ArrayList<Message>>, t: Throwable) {
                    isFirstDownloaded = true
                    isLoading = false
                    prgBar.visibility = View.INVISIBLE
                    showFailToast(this@ChatSchoolRunActivity, resources.getString(R.string.connect_error))
                }

                override fun onResponse(
                    call: Call<ArrayList<Message>>,
                    response: Response<ArrayList<Message>>
                ) {
                    isFirstDownloaded = true
                    isLoading = false
                    prgBar.visibility = View.INVISIBLE
                    // Unsuccessful or empty-bodied responses leave pageSelected and isLastPage
                    // unchanged.
                    if (!response.isSuccessful)
                        return

                    if (response.body() == null)
                        return

                    // The page number advances only on a successful, non-empty-bodied response, so
                    // each page is appended exactly once.
                    pageSelected += 1
                    // An empty page means the oldest message has arrived: no more pages are asked.
                    isLastPage = response.body()!!.isEmpty()

                    // Each page is appended after the entries already loaded, which the reversed
                    // list shows above them.
                    allHistory.addAll(response.body()!!)

                    mAdapter.setData(allHistory)
                }
            })
    }

    /**
     * Builds the typing label. One or two names are joined by ", " and followed by the singular or
     * plural phrase, e.g. ["A", "B"] gives "A, B" plus are_typing. Three or more names give only
     * the count, e.g. "3 " plus people_is_typing. The label is hidden when the list is empty.
     */
    fun updateLabelTypingInGroup() {
        var namesInString = ""
        var messageToShow: String

        if (namesOfTypings.size >= 3) {
            messageToShow =
                String.format(
                    "%d %s",
                    namesOfTypings.size,
                    resources.getText(R.string.people_is_typing)
                )
        } else {
            for ((i, personTyping) in namesOfTypings.withIndex()) {
                namesInString =
                    if (i == 0)
                        String.format("%s", personTyping)
                    else
                        String.format("%s, %s", namesInString, personTyping)
            }
            messageToShow = if (namesOfTypings.size > 1)
                String.format(
                    "%s %s",
                    namesInString,
                    resources.getText(R.string.are_typing)
                )
            else
                String.format("%s %s", namesInString, resources.getText(R.string.is_typing))
        }
        lblIsTyping.text = messageToShow

        if (namesOfTypings.isNotEmpty())
            lblIsTyping.visibility = View.VISIBLE
        else
            lblIsTyping.visibility = View.GONE
    }

    /**
     * Looks up every bubble variant of item_chat once per holder, so binding only toggles
     * visibility and sets content.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val clMyText = view.findViewById<ConstraintLayout>(R.id.clMyText)
        val lblMyText = view.findViewById<TextView>(R.id.lblMyText)
        val lblMyCreated = view.findViewById<TextView>(R.id.lblMyCreated)
        val clOtherText = view.findViewById<ConstraintLayout>(R.id.clOtherText)
        val lblNamePersonText = view.findViewById<TextView>(R.id.lblNamePersonText)
        val lblOtherText = view.findViewById<TextView>(R.id.lblOtherText)
        val lblOtherCreated = view.findViewById<TextView>(R.id.lblOtherCreated)

        val clMyDocument = view.findViewById<ConstraintLayout>(R.id.clMyDocument)
        val lblMyDocument = view.findViewById<TextView>(R.id.lblMyDocument)
        val lblMyCreatedDocument = view.findViewById<TextView>(R.id.lblMyCreatedDocument)
        val clOtherDocument = view.findViewById<ConstraintLayout>(R.id.clOtherDocument)
        val lblNamePersonDocument = view.findViewById<TextView>(R.id.lblNamePersonDocument)
        val lblOtherDocument = view.findViewById<TextView>(R.id.lblOtherDocument)
        val lblOtherCreatedDocument = view.findViewById<TextView>(R.id.lblOtherCreatedDocument)

        val clMyImage = view.findViewById<ConstraintLayout>(R.id.clMyImage)
        val imgMyImage = view.findViewById<ImageView>(R.id.imgMyImage)
        val lblMyCreatedImage = view.findViewById<TextView>(R.id.lblMyCreatedImage)
        val clOtherImage = view.findViewById<ConstraintLayout>(R.id.clOtherImage)
        val lblNamePersonImage = view.findViewById<TextView>(R.id.lblNamePersonImage)
        val imgOtherImage = view.findViewById<ImageView>(R.id.imgOtherImage)
        val lblOtherCreatedImage = view.findViewById<TextView>(R.id.lblOtherCreatedImage)

        val clEvents = view.findViewById<ConstraintLayout>(R.id.clEvents)
        val lblTextEvent = view.findViewById<TextView>(R.id.lblTextEvent)
    }

    internal fun updateTitleAndPhoto(){

    }

    /**
     * Scroll listener for a LinearLayoutManager. It asks the subclass for its loading and
     * last-page state and calls loadMoreItems when the end of the adapter comes into view.
     */
    abstract class PaginationScrollListener : RecyclerView.OnScrollListener {
        var layoutManager: LinearLayoutManager

        constructor(layoutManager: LinearLayoutManager) {
            this.layoutManager = layoutManager
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val visibleItemCount = layoutManager.childCount
            val totalItemCount = layoutManager.itemCount
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

            // Example: 10 rows are visible, the first visible is at position 40 and there are 50
            // items, so 10 + 40 ≥ 50 starts a load. A first position of −1, meaning no rows are
            // laid out, never starts one.
            if (!isLoading() && !isLastPage()) {
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount
                    && firstVisibleItemPosition >= 0
                    ) {
                    loadMoreItems()
                }
            }
        }

        abstract fun isLoading(): Boolean

        abstract fun isLastPage(): Boolean

        abstract fun loadMoreItems()
    }


    /**
     * Offers two actions for a parent id. Option 0 opens the request dialog, but only when
     * simpleDataRun was passed in; option 1 opens a private chat with that parent.
     */
    internal fun showChatOrRequest(idParent: Int) {
        val options = arrayOf<CharSequence>(getString(R.string.send_a_request), getString(R.string.open_private_chat))
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.select_action))
        builder.setItems(options, which@ DialogInterface.OnClickListener { di, i ->
            when (i) {
                0 -> if (::simpleDataRun.isInitialized) showDialogRequest(idParent)
                1 -> openPrivateChat(idParent)
            }
        })
        builder.show()
    }

    /**
     * Builds the request dialog, which collects dates, weekdays, a child and, for outbound trips,
     * a stop into a GistChatDraftRequest posted on Apply. The spinner listeners update the locals
     * idChild, idStop and schoolType, and the Apply handler reads them.
     */
    private fun showDialogRequest(idParent: Int) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_send_request)
        val imgClose: ImageView = dialog.findViewById(com.obvaria.sbt_integration.kingswood.R.id.imgClose)
        val textView44: TextView = dialog.findViewById(R.id.textView44)
        val spnClass: Spinner = dialog.findViewById(R.id.spnClass)
        val imgSpnClass: ImageView = dialog.findViewById(R.id.imgSpnClass)
        val textView45: TextView = dialog.findViewById(R.id.textView45)
        val spnStop: Spinner = dialog.findViewById(com.obvaria.sbt_integration.kingswood.R.id.spnStop)
        val imgSpnStop: ImageView = dialog.findViewById(com.obvaria.sbt_integration.kingswood.R.id.imgSpnStop)
        val spnTypeTravel: Spinner = dialog.findViewById(R.id.spnTypeTravel)
        val spnStartDateChangeRouteSbt: TextView = dialog.findViewById(com.obvaria.sbt_integration.kingswood.R.id.spnStartDateChangeRouteSbt)
        val spnEndDateChangeRouteSbt: TextView = dialog.findViewById(com.obvaria.sbt_integration.kingswood.R.id.spnEndDateChangeRouteSbt)
        val chkMondayChangeRouteSbt: CheckBox = dialog.findViewById(com.obvaria.sbt_integration.kingswood.R.id.chkMondayChangeRouteSbt)
        val chkTuesdayChangeRouteSbt: CheckBox = dialog.findViewById(com.obvaria.sbt_integration.kingswood.R.id.chkTuesdayChangeRouteSbt)
        val chkWednesdayChangeRouteSbt: CheckBox = dialog.findViewById(com.obvaria.sbt_integration.kingswood.R.id.chkWednesdayChangeRouteSbt)
        val chkThursdayChangeRouteSbt: CheckBox = dialog.findViewById(com.obvaria.sbt_integration.kingswood.R.id.chkThursdayChangeRouteSbt)
        val chkFridayChangeRouteSbt: CheckBox = dialog.findViewById(com.obvaria.sbt_integration.kingswood.R.id.chkFridayChangeRouteSbt)
        val chkSaturdayChangeRouteSbt: CheckBox = dialog.findViewById(com.obvaria.sbt_integration.kingswood.R.id.chkSaturdayChangeRouteSbt)
        val chkSundayChangeRouteSbt: CheckBox = dialog.findViewById(com.obvaria.sbt_integration.kingswood.R.id.chkSundayChangeRouteSbt)
        val btnApply: Button = dialog.findViewById(R.id.btnApply)

        // Values used when no spinner selection has been reported: child 0, stop 0, inbound trip.
        var idChild = 0
        var idStop = 0
        var schoolType = "inbound"

        // The child spinner and its label are made visible only for users of the USER permission
        // type.
        if (userLogged?.permission == UserTypes.USER.type) {
            textView44.visibility = View.VISIBLE
            spnClass.visibility = View.VISIBLE
            imgSpnClass.visibility = View.VISIBLE
        }

        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        // format is what the dialog shows and what Apply parses back; this formatBD shadows the
        // field and is the yyyy-MM-dd form sent to the server.
        val format = SimpleDateFormat("dd/MM/yyyy")
        val formatBD = SimpleDateFormat("yyyy-MM-dd")

        // The date listeners write the shared calendars and the label text, and Apply later
        // reparses that label text.
        startDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, monthOfYear)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            spnStartDateChangeRouteSbt.text = format.format(startDayCalendar.time)
        }

        endDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, monthOfYear)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            spnEndDateChangeRouteSbt.text = format.format(endDayCalendar.time)
        }

        spnStartDateChangeRouteSbt.setOnClickListener {
            val datePicker = DatePickerDialog(
                this, R.style.AppThemeDatePicker,
                startDate, startDayCalendar.get(Calendar.YEAR),
                startDayCalendar.get(Calendar.MONTH), startDayCalendar.get(Calendar.DAY_OF_MONTH)
            )
            // The start picker cannot go earlier than today.
            datePicker.datePicker.minDate = System.currentTimeMillis()
            datePicker.show()
        }

        spnEndDateChangeRouteSbt.setOnClickListener {
            val datePicker = DatePickerDialog(
                this, R.style.AppThemeDatePicker,
                endDate, endDayCalendar.get(Calendar.YEAR),
                endDayCalendar.get(Calendar.MONTH), endDayCalendar.get(Calendar.DAY_OF_MONTH)
            )
            // The end picker's minimum is the chosen start, so an end earlier than the start
            // cannot be picked.
            datePicker.datePicker.minDate = startDayCalendar.timeInMillis
            datePicker.show()
        }

        var listSpinner = ArrayList<String>()

        // Spinner rows follow the order of simpleDataRun.children, so a selected position maps
        // back to a child id by index; the stop spinner does the same with stops.
        for (child in simpleDataRun.children)
            listSpinner.add(child.name)

        val adapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, listSpinner)
        adapter.setDropDownViewResource(R.layout.item_spinner)

        spnClass.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                idChild = simpleDataRun.children[position].id
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        spnClass.adapter = adapter
        listSpinner = ArrayList<String>()
        for (stop in simpleDataRun.stops)
            listSpinner.add(stop.name)

        val adapterStop = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, listSpinner)
        adapterStop.setDropDownViewResource(R.layout.item_spinner)

        spnStop.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                idStop = simpleDataRun.stops[position].id
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        spnStop.adapter = adapterStop
        listSpinner = ArrayList<String>()
        // Position 0 is inbound and position 1 is outbound, and the listener below relies on that
        // order.
        listSpinner.add(getString(R.string.inbound_low))
        listSpinner.add(getString(R.string.outbound_low))

        val adapterStop2 = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, listSpinner)
        adapterStop2.setDropDownViewResource(R.layout.item_spinner)

        spnTypeTravel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                schoolType = if (position == 0)
                    "inbound"
                else
                    "outbound"

                // The stop picker applies only to outbound trips, so it is shown for position 1
                // and hidden otherwise.
                if (position == 1) {
                    textView45.visibility = View.VISIBLE
                    spnStop.visibility = View.VISIBLE
                    imgSpnStop.visibility = View.VISIBLE
                } else {
                    textView45.visibility = View.GONE
                    spnStop.visibility = View.GONE
                    imgSpnStop.visibility = View.GONE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        spnTypeTravel.adapter = adapterStop2


        // Apply checks in order the start date, the end date, then at least one weekday; each
        // failure shows a toast and leaves the dialog open. A date label still showing its
        // placeholder string counts as not chosen.
        btnApply.setOnClickListener {
            if (spnStartDateChangeRouteSbt.text.toString() == getString(R.string.select_start_date)) {
                showFailToast(this, getString(R.string.start_date_is_required))
            } else if (spnEndDateChangeRouteSbt.text.toString() == getString(R.string.select_end_date)) {
                showFailToast(this, getString(R.string.end_date_is_required))
            } else {
                // Only the seven day flags of this object are read below; the empty strings fill
                // the other constructor slots.
                val algo = MessageDaysChat(
                    chkMondayChangeRouteSbt.isChecked,
                    "",
                    chkTuesdayChangeRouteSbt.isChecked,
                    "",
                    chkWednesdayChangeRouteSbt.isChecked,
                    "",
                    chkThursdayChangeRouteSbt.isChecked,
                    "",
                    chkFridayChangeRouteSbt.isChecked,
                    "",
                    chkSaturdayChangeRouteSbt.isChecked,
                    "",
                    chkSundayChangeRouteSbt.isChecked,
                    ""
                )


                var dayOfWeek: String? = null

                if (!algo.monday && !algo.tuesday && ! algo.wednesday && !algo.thursday &&
                    !algo.friday && !algo.saturday && !algo.sunday) {
                    showFailToast(this, getString(R.string.select_day))
                    return@setOnClickListener
                }

                // Checked days are joined with commas in Monday-to-Sunday order, e.g. Monday,
                // Wednesday and Friday give "monday,wednesday,friday". The check above ensures at
                // least one day is set, so dayOfWeek is non-null at the post.
                if (algo.monday)
                    dayOfWeek = "monday"

                if (algo.tuesday) {
                    dayOfWeek = if (dayOfWeek == null)
                        "tuesday"
                    else
                        "$dayOfWeek,tuesday"
                }

                if (algo.wednesday) {
                    dayOfWeek = if (dayOfWeek == null)
                        "wednesday"
                    else
                        "$dayOfWeek,wednesday"
                }

                if (algo.thursday) {
                    dayOfWeek = if (dayOfWeek == null)
                        "thursday"
                    else
                        "$dayOfWeek,thursday"
                }

                if (algo.friday) {
                    dayOfWeek = if (dayOfWeek == null)
                        "friday"
                    else
                        "$dayOfWeek,friday"
                }

                if (algo.saturday) {
                    dayOfWeek = if (dayOfWeek == null)
                        "saturday"
                    else
                        "$dayOfWeek,saturday"
                }

                if (algo.sunday) {
                    dayOfWeek = if (dayOfWeek == null)
                        "sunday"
                    else
                        "$dayOfWeek,sunday"
                }

                // The shown dd/MM/yyyy labels are parsed and reformatted as yyyy-MM-dd. Outbound
                // trips send the chosen stop id and a 1, and inbound trips send 0 for both.
                buildApiClient(this)?.postSendDraftChat(
                    GistChatDraftRequest(idChild, idParent, formatBD.format(format.parse(spnStartDateChangeRouteSbt.text.toString())),
                        formatBD.format(format.parse(spnEndDateChangeRouteSbt.text.toString())), dayOfWeek!!,
                            schoolType, if (schoolType == "outbound") idStop else 0,
                            if (schoolType == "outbound") 1 else 0 )
                )?.enqueue(object : Callback<GenericResponse> {
                    override fun onResponse(call: Call<GenericResponse>, response: Response<GenericResponse>) {
                        when {
                            response.isSuccessful -> {
                                // The error toast appears only when flag is not 1 and code is not
                                // 200. Otherwise the dialog closes and an alert confirms the
                                // request, with a distinct message when code is 201.
                                if (response.body()!!.flag != 1 && response.body()!!.code != 200) {
                                    showFailToast(this@ChatSchoolRunActivity, response.body()!!.mensaje)
                                } else {
                                    dialog.dismiss()
                                    val builderAlert = AlertDialog.Builder(this@ChatSchoolRunActivity)
                                    builderAlert.setTitle(R.string.alerts)
                                    if (response.body()?.code == 201)
                                        builderAlert.setMessage(R.string.request_success_first)
                                    else
                                        builderAlert.setMessage(R.string.request_success)
                                    builderAlert.setCancelable(true)
                                    builderAlert.setPositiveButton(
                                        R.string.accept
                                    ) { _, _ -> }
                                    val alert = builderAlert.create()
                                    alert.show()
                                }
                            }
                            // Among non-successful HTTP responses, 403 has its own message and
                            // every other code shows the 502 text.
                            response.code() == 403 -> {
                                showFailToast(this@ChatSchoolRunActivity, getString(R.string.error_403))
                            }
                            else -> {
                                showFailToast(this@ChatSchoolRunActivity, getString(R.string.error_502))
                            }
                        }
                    }

                    override fun onFailure(call: Call<GenericResponse>, t: Throwable) {
                        showFailToast(this@ChatSchoolRunActivity, resources.getText(R.string.connect_error).toString())
                    }
                })

            }
        }

        // After show(), the dialog window is stretched to full width at content height and given a
        // transparent background.
        dialog.show()
        val window = dialog.window!!
        val wlp = window.attributes
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    }

    /**
     * Asks the server to create a private chat with the parent. On success a new instance of this
     * screen opens on the returned room, and finishing this one leads to onDestroy, which leaves
     * the current room.
     */
    private fun openPrivateChat(idParent: Int) {
        prgBar.visibility = View.VISIBLE

        buildApiClient(this)?.postCreateChat(idParent)?.enqueue(object : Callback<Room> {
            override fun onFailure(call: Call<Room>, t: Throwable) {
                showFailToast(this@ChatSchoolRunActivity, getString(R.string.connect_error))
                prgBar.visibility = View.GONE
            }

            override fun onResponse(call: Call<Room>, response: Response<Room>) {
                prgBar.visibility = View.GONE
                if (!response.isSuccessful)
                    return

                val intent = Intent(this@ChatSchoolRunActivity, ChatSchoolRunActivity::class.java)
                intent.putExtra("room", response.body())
                startActivity(intent)
                finish()
            }
        })
    }

    /**
     * Asks for camera and storage write through Dexter, then checks both grants itself instead of
     * reading the report; the attach menu opens only when both are granted.
     */
    private fun validatePermissions() {
        Dexter.withContext(this)
            .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {

                    if (ContextCompat.checkSelfPermission(
                            this@ChatSchoolRunActivity,
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(
                            this@ChatSchoolRunActivity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) == PackageManager.PERMISSION_GRANTED
                    )
                        showAttachDialog()
                    else
                        showFailToast(this@ChatSchoolRunActivity, getString(R.string.should_permissions))
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>?, token: PermissionToken?
                ) {
                }
            }).check()
    }

    /**
     * The three options map by index to the gallery, camera and document pickers.
     */
    private fun showAttachDialog() {
        val options = arrayOf<CharSequence>(
            getString(R.string.select_photo_gallery),
            getString(R.string.capture_photo),
            getString(R.string.select_file)
        )
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.select_action))
        builder.setItems(options, which@ DialogInterface.OnClickListener { di, i ->
            when (i) {
                0 -> openGallery()
                1 -> openCamera()
                2 -> openPickDocument()
            }
        })
        builder.show()
    }

    private fun openPickDocument() {
        // The REQUEST_DOCUMENT code routes the result to the document branch of onActivityResult.
        val intent = Intent().setType("application/*").setAction(Intent.ACTION_GET_CONTENT)
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), REQUEST_DOCUMENT)
    }

    private fun openGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_an_image)), SELECTED_FILE)
    }

    /**
     * The camera writes the full-size photo into a file in app-specific storage, shared through
     * FileProvider. Nothing happens when no camera app handles the intent or the file cannot be
     * created.
     */
    private fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null) {
            val photoFile: File? = try {
                createImageFile()
            } catch (ex: IOException) {
                null
            }
            photoFile?.also {
                // getUriForFile needs a FileProvider declared with this authority, the package
                // name plus ".fileprovider".
                val photoURI: Uri = FileProvider.getUriForFile(
                    this,
                    application.packageName + ".fileprovider",
                    it
                )
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(intent, REQUEST_CAMERA)
            }
        }
    }

    /**
     * Creates a uniquely named JPEG in the app's external pictures directory and stores its path
     * in currentPhotoPath for onActivityResult.
     */
    private fun createImageFile(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir).apply {
            currentPhotoPath = absolutePath
        }
    }

    /**
     * Uses the provider's display name for content URIs. Otherwise, or when no name is found, it
     * takes the last segment of the URI path, e.g. "/docs/report.pdf" gives "report.pdf". Returns
     * null when there is neither a name nor a path.
     */
    fun getFileName(uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor: Cursor? = contentResolver.query(uri, null, null, null, null)
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            } finally {
                cursor?.close()
            }
        }
        if (result == null) {
            result = uri.path
            val cut: Int? = result?.lastIndexOf('/')
            if (cut != null && cut != -1) {
                result = result?.substring(cut + 1)
            }
        }
        return result
    }

    /**
     * Routes picker results: camera and gallery images are uploaded as images, documents as files,
     * and the reload code clears the history and fetches it again from page 0. Cancelled results,
     * and gallery or document results without data, match no branch and are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) -> {
                // The camera app wrote the photo to currentPhotoPath, so the result intent is not
                // read.
                uploadAttach(File(currentPhotoPath), true)
            }
            (requestCode == SELECTED_FILE && resultCode == Activity.RESULT_OK && data != null) -> {
                try {
                    // The picked image is decoded to a Bitmap and written to a file by savebitmap
                    // before upload; read errors are only printed.
                    val selectedImage: Bitmap =
                        MediaStore.Images.Media.getBitmap(
                            applicationContext.contentResolver,
                            data.data
                        )
                    val f: File = savebitmap(selectedImage)

                    uploadAttach(f, true)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            (requestCode == REQUEST_DOCUMENT && resultCode == Activity.RESULT_OK && data != null) -> {
                val uri = data.data!!
                val storageDir = Environment.getExternalStorageDirectory()

                // Only the final name segment is kept, and the copy is placed directly in the root
                // of external storage. The canonical-parent check drops names that resolve
                // elsewhere; e.g. ".." resolves to the root's parent, so the result is ignored
                // without an upload.
                val fileDocument = File(storageDir, File(getFileName(uri)).name)
                if (fileDocument.canonicalFile.parentFile != storageDir.canonicalFile)
                    return

                val stream = contentResolver.openInputStream(uri)!!

                fileDocument.copyInputStreamToFile(stream)

                uploadAttach(fileDocument, false)
            }
            (requestCode == REQUEST_RELOAD_TITLE_AND_IMAGE && resultCode == Activity.RESULT_OK) -> {
                // List, paging flags and page index are reset together, so downloadHistory starts
                // again at page 0 and appends to an empty list.
                updateTitleAndPhoto()
                allHistory.clear()
                isLastPage = false
                isLoading = false
                pageSelected = 0
                downloadHistory()
            }
        }
    }

    /**
     * Uploads one file as a multipart part named "file". The message type, 3 for images and 2 for
     * documents, is fixed here and used when the upload returns.
     */
    fun uploadAttach(file: File, isImage: Boolean) {
        val multipartTypeString = if (isImage)
            "image/*"
        else
            "application/*"

        val messageType = if (isImage)
            3
        else
            2

        // Back, attach and send are disabled and isUploading is set until either callback restores
        // them, so no second upload or message can start mid-upload.
        prgBar.visibility = View.VISIBLE
        imgBack.isEnabled = false
        btnAttach.isEnabled = false
        btnSend.isEnabled = false
        isUploading = true

        val reqFile: RequestBody = RequestBody.create(MediaType.parse(multipartTypeString), file)
        val body: MultipartBody.Part =
            MultipartBody.Part.createFormData("file", file.name, reqFile)

        buildApiClient(this)!!.uploadFile(body).enqueue(object : Callback<FileUpload> {
            override fun onFailure(call: Call<FileUpload>, t: Throwable) {
                prgBar.visibility = View.GONE
                imgBack.isEnabled = true
                btnAttach.isEnabled = true
                btnSend.isEnabled = true
                isUploading = false
                showFailToast(this@ChatSchoolRunActivity, getString(R.string.connect_error))
            }

            override fun onResponse(
                call: Call<FileUpload>,
                response: Response<FileUpload>
            ) {
                prgBar.visibility = View.GONE
                imgBack.isEnabled = true
                btnAttach.isEnabled = true
                btnSend.isEnabled = true
                isUploading = false
                if (!response.isSuccessful || response.body() == null)
                    return

                // The server's file id, URL and name become the chat message sent over the socket.
                sendAttach(
                    messageType,
                    response.body()!!.idFile,
                    response.body()!!.url,
                    response.body()!!.name
                )
            }
        })
    }

    /**
     * Records whether this screen has flipped the shared receiveNotification flag, so each flip
     * made on resume is undone exactly once on stop.
     */
    private var notificationToggled = false

    override fun onStop() {
        if (notificationToggled) {
            receiveNotification = !receiveNotification
            notificationToggled = false
        }
        super.onStop()
    }

    /**
     * Example: with receiveNotification true, onResume sets it to false and onStop sets it back to
     * true; a second onResume without an onStop in between changes nothing.
     */
    override fun onResume() {
        if (!notificationToggled) {
            receiveNotification = !receiveNotification
            notificationToggled = true
        }
        super.onResume()
    }
}
