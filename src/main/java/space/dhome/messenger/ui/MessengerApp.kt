/*
 * Composes the messenger UI. App shows a login form or a tabbed main screen, depending on the
 * shared bound flag, and while bound it opens the realtime socket and tries the client plane.
 * Screens fetch through ApiClient via loaded(), which keys each fetch on local reload counters and
 * on the updates counter that socket events bump, so a new message refetches the chat list, queue
 * threads and the open chat. Navigation inside the chats tab is a single MScreen value, and the
 * other tabs keep their own substate. Coroutines and effects are pinned to the main dispatcher, so
 * state writes after IO happen on the main thread. Settings also starts and stops DhomeVpnService
 * with an Xray config built from the server's link.
 */
package space.dhome.messenger.ui

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import space.dhome.messenger.MainActivity
import space.dhome.messenger.R
import space.dhome.messenger.data.ApiClient
import space.dhome.messenger.data.ChatSummary
import space.dhome.messenger.data.SearchResult
import space.dhome.messenger.data.Session
import space.dhome.messenger.vpn.DhomeVpnService
import space.dhome.messenger.vpn.VpnState
import space.dhome.messenger.vpn.XrayConfig

/**
 * Slot types for Picture's placeholder and error content, shaped like SubcomposeAsyncImage's
 * loading and error lambdas.
 */
private typealias Loading = @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit
private typealias Failed = @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit

/** The whole UI: the bind screen while unbound, else the main screen. */
@Composable
fun App(session: Session, api: ApiClient, bound: MutableState<Boolean>, onLanguage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberMainScope()
    // Bumped once per realtime event and passed down as a fetch key, so open screens reload on new
    // messages.
    val updates = remember { mutableIntStateOf(0) }
    // Restarts on each change of bound; the body acts only when bound has just become true.
    OnMain(bound.value) { if (bound.value) api.tryClientPlane() }
    DisposableEffect(bound.value) {
        // Each event is handled through scope.launch, so the notification and the counter write
        // run on the main dispatcher whatever thread the callback comes from; onDispose cancels
        // the socket when bound turns false or App leaves composition.
        val socket = if (bound.value) api.connectRealtime { scope.launch { notifyNewMessage(context); updates.intValue++ } } else null
        onDispose { socket?.cancel() }
    }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            // Binding sets bound to true; logout calls api.logout and sets it false, which also
            // disposes the socket effect above.
            if (!bound.value) BindScreen(api) { bound.value = true }
            else MainScreen(session, api, updates.intValue, onLanguage) { api.logout(); bound.value = false }
        }
    }
}

private fun notifyNewMessage(context: Context) {
    val nm = context.getSystemService(NotificationManager::class.java) ?: return
    // Creating the channel on each call is harmless, since Android keeps an existing channel with
    // the same id.
    nm.createNotificationChannel(NotificationChannel("messages", context.getString(R.string.notif_channel), NotificationManager.IMPORTANCE_DEFAULT))
    val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
    // The fixed id 1 makes every new message replace the previous notification instead of
    // stacking; FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
    nm.notify(1, Notification.Builder(context, "messages").setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle(context.getString(R.string.app_name)).setContentText(context.getString(R.string.notif_new_message))
        .setContentIntent(open).setAutoCancel(true).build())
}

/** The result of [fetch], run again whenever a key changes; null while loading. */
@Composable
private fun <T> loaded(vararg keys: Any?, fetch: suspend () -> T): Result<T>? {
    // Stays null only until the first fetch ends; when a key changes, the old result stays shown
    // until the new fetch assigns its own.
    var result by remember { mutableStateOf<Result<T>?>(null) }
    OnMain(*keys) { result = runCatching { fetch() } }
    return result
}

/**
 * A coroutine scope whose coroutines resume on the main thread after their IO calls, also where the
 * effect context doesn't dispatch (Compose's test host resumes them on the thread that woke them).
 */
@Composable
private fun rememberMainScope() = rememberCoroutineScope { Dispatchers.Main }

/** A LaunchedEffect whose body resumes on the main thread, like [rememberMainScope]'s coroutines. */
@Composable
private fun OnMain(vararg keys: Any?, block: suspend CoroutineScope.() -> Unit) = LaunchedEffect(*keys) { withContext(Dispatchers.Main, block) }

/** What failed and why; tapping it tries again. */
@Composable
private fun Failure(what: Int, e: Throwable, retry: () -> Unit) = TextButton(retry, Modifier.padding(8.dp)) {
    ComposableSingletons.retryIcon()
    // Shows the resource label and then the message, falling back to the exception's class name
    // when the message is null.
    Text(" ${stringResource(what)}: ${e.message ?: e.javaClass.simpleName}", color = MaterialTheme.colorScheme.error)
}

@Composable
private fun Picture(url: String?, loading: Loading, error: Failed, modifier: Modifier) =
    SubcomposeAsyncImage(url, null, modifier, loading = loading, error = error)

@Composable
private fun Avatar(api: ApiClient, login: String) =
    Picture(api.avatarUrl(login), ComposableSingletons.avatarLoading, ComposableSingletons.avatarError, Modifier.size(40.dp).clip(CircleShape))

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Bar(title: @Composable () -> Unit, back: @Composable () -> Unit, onBack: () -> Unit, refresh: (@Composable () -> Unit)? = null, onRefresh: () -> Unit = {}) {
    // Makes the system back gesture do the same as the navigation icon.
    BackHandler(onBack = onBack)
    TopAppBar(title, navigationIcon = { IconButton(onBack, content = back) },
        actions = { if (refresh != null) IconButton(onRefresh, content = refresh) })
}

@Composable
private fun BindScreen(api: ApiClient, onBound: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberMainScope()
    var server by remember { mutableStateOf("") }
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.bind_title), style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(server, { server = it }, label = ComposableSingletons.serverLabel, singleLine = true)
        OutlinedTextField(login, { login = it }, label = ComposableSingletons.loginLabel, singleLine = true)
        OutlinedTextField(password, { password = it }, label = ComposableSingletons.passwordLabel, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        Button({
            // Checks server, then login, then password, and reports only the first blank one; for
            // example, with the server filled and login blank, the error is the h_login text.
            val empty = listOf(server to R.string.h_server, login to R.string.h_login, password to R.string.h_password)
                .firstOrNull { it.first.isBlank() }
            if (empty != null) error = context.getString(empty.second)
            else scope.launch {
                // Any exception from login becomes the error text, and onBound runs only when none
                // was thrown, which flips App's bound flag to true.
                error = try { api.login(server, login, password); null } catch (e: Exception) { e.message ?: e.javaClass.simpleName }
                if (error == null) onBound()
            }
        }) { Text(stringResource(R.string.bind_btn)) }
        error?.let { Text("${stringResource(R.string.bind_fail)}: $it", color = MaterialTheme.colorScheme.error) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainScreen(session: Session, api: ApiClient, updates: Int, onLanguage: (String) -> Unit, onLogout: () -> Unit) {
    // Only the tab index is saveable, so after a language change recreates the activity, the same
    // tab shows but the chats tab is back at its list.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var screen by remember { mutableStateOf<MScreen>(MScreen.List) }
    var reload by remember { mutableIntStateOf(0) }
    val toList = { screen = MScreen.List }
    // On the chats tab, a non-list screen replaces the whole main screen, top bar and tab row
    // included, through an early return; the screen value is kept while another tab is shown.
    if (tab == 0) when (val s = screen) {
        MScreen.List -> {}
        MScreen.Search -> return SearchScreen(api, toList) { screen = it }
        is MScreen.Queue -> return QueueScreen(api, s.queue, updates, toList) { screen = it }
        is MScreen.Chat -> return ChatScreen(api, s, updates, toList)
    }
    Column {
        TopAppBar(ComposableSingletons.appTitle, actions = {
            if (tab == 0) {
                IconButton({ screen = MScreen.Search }, content = ComposableSingletons.searchIcon)
                IconButton({ reload++ }, content = ComposableSingletons.listRefreshIcon)
            }
        })
        ScrollableTabRow(tab, edgePadding = 0.dp) {
            listOf(R.string.tab_chats, R.string.tab_feed, R.string.tab_shop, R.string.tab_cloud, R.string.tab_settings)
                .forEachIndexed { i, label -> Tab(tab == i, { tab = i }, text = { Text(stringResource(label)) }) }
        }
        when (tab) {
            // Both counters only ever increase, so their sum changes on every refresh tap and
            // every realtime event, and either one refetches the list.
            0 -> ChatList(api, reload + updates, { reload++ }) { screen = it }
            1 -> Feed(api)
            2 -> Shop(api)
            3 -> Cloud(api)
            else -> Settings(session, api, onLanguage, onLogout)
        }
    }
}

@Composable
private fun ChatRow(api: ApiClient, c: ChatSummary, onClick: () -> Unit) = ListItem(
    headlineContent = { Text(c.label()) },
    modifier = Modifier.clickable(onClick = onClick),
    supportingContent = { Text(c.preview, maxLines = 1) },
    leadingContent = { Avatar(api, c.avatarLogin()) },
    trailingContent = { if (c.unreadCount > 0) Badge { Text("${c.unreadCount}") } },
)

/**
 * Chats from the list open by id, with no address.
 */
private fun chatOf(c: ChatSummary) = MScreen.Chat(c.id, null, c.label(), c.avatarLogin())

@Composable
private fun ChatList(api: ApiClient, reload: Int, retry: () -> Unit, open: (MScreen) -> Unit) {
    // Switching between chats and queues only re-filters the fetched list; it is not a fetch key,
    // so nothing is refetched.
    var queues by remember { mutableStateOf(false) }
    TabRow(if (queues) 1 else 0) {
        Tab(!queues, { queues = false }, text = ComposableSingletons.chatsTabText)
        Tab(queues, { queues = true }, text = ComposableSingletons.queuesTabText)
    }
    // While the first load runs, only the sub-tab row shows.
    val chats = loaded(reload) { api.chats() } ?: return
    chats.onFailure { return Failure(if (queues) R.string.e_queues else R.string.e_chats, it, retry) }
    LazyColumn {
        // One fetched list feeds both sub-tabs: conversations in one, queues in the other.
        items(chats.getOrThrow().filter { if (queues) it.isQueue else it.isConversation }) { c ->
            ChatRow(api, c) { open(if (c.isQueue) MScreen.Queue(c) else chatOf(c)) }
        }
    }
}

@Composable
private fun QueueScreen(api: ApiClient, queue: ChatSummary, updates: Int, onBack: () -> Unit, open: (MScreen) -> Unit) = Column {
    var reload by remember { mutableIntStateOf(0) }
    Bar({ Text(stringResource(R.string.msg_requests_of, queue.label())) }, ComposableSingletons.queueBackIcon, onBack,
        ComposableSingletons.queueRefreshIcon) { reload++ }
    // Refetches all chats and keeps the threads whose parentId is this queue's id; updates is a
    // key, so new messages refresh the threads.
    val threads = loaded(reload, updates) { api.chats().filter { it.isThread && it.parentId == queue.id } } ?: return@Column
    threads.onFailure { return@Column Failure(R.string.e_queues, it) { reload++ } }
    LazyColumn { items(threads.getOrThrow()) { t -> ChatRow(api, t) { open(chatOf(t)) } } }
}

@Composable
private fun SearchScreen(api: ApiClient, onBack: () -> Unit, open: (MScreen) -> Unit) = Column {
    val scope = rememberMainScope()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<Result<List<SearchResult>>?>(null) }
    Bar(ComposableSingletons.searchText, ComposableSingletons.searchBackIcon, onBack)
    // Joins users, groups, queues and results into one list in that order; tapping the Failure
    // runs the current query again.
    val search: () -> Unit = { scope.launch { results = runCatching { api.search(query).let { it.users + it.groups + it.queues + it.results } } } }
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(query, { query = it }, Modifier.weight(1f), label = ComposableSingletons.searchUserLabel, singleLine = true)
        Button(search) { ComposableSingletons.searchText() }
    }
    // A failed search shows the Failure and an empty list, because getOrNull gives null and
    // orEmpty turns it into no items.
    results?.onFailure { Failure(R.string.e_generic, it, search) }
    LazyColumn {
        items(results?.getOrNull().orEmpty()) { r ->
            ListItem({ Text(r.title.ifBlank { r.address }) }, Modifier.clickable {
                // A result with a chat opens it by id; a result with a blank chat opens with
                // chatId null and its address, e.g. chat "" and address A give Chat(null, A, ...),
                // so ChatScreen sends to the address.
                open(MScreen.Chat(r.chat.ifBlank { null }, r.address.takeIf { r.chat.isBlank() }, r.title, r.login()))
            }, supportingContent = { Text(r.address) }, leadingContent = { Avatar(api, r.login()) })
        }
    }
}

@Composable
private fun ChatScreen(api: ApiClient, s: MScreen.Chat, updates: Int, onBack: () -> Unit) = Column {
    val scope = rememberMainScope()
    // Kept as local state because the first send to an address creates a chat, whose id is looked
    // up afterwards and then used for fetching and sending.
    var chatId by remember { mutableStateOf(s.chatId) }
    var reload by remember { mutableIntStateOf(0) }
    var text by remember { mutableStateOf("") }
    Bar({ Row(verticalAlignment = Alignment.CenterVertically) { Avatar(api, s.avatarLogin); Text(" ${s.title}") } },
        ComposableSingletons.chatBackIcon, onBack, ComposableSingletons.chatRefreshIcon) { reload++ }
    // With no chat id, the fetch yields an empty list without calling the server.
    val messages = loaded(chatId, reload, updates) { chatId?.let { api.messages(it) }.orEmpty() }
    // Runs after each new load and marks the chat read up to its highest seq, e.g. seqs 3, 5 and 4
    // give markRead(id, 5); it does nothing without a chat id, without messages, or after a failed
    // load.
    OnMain(messages) {
        val id = chatId ?: return@OnMain
        messages?.getOrNull()?.maxOfOrNull { it.seq }?.let { api.markRead(id, it) }
    }
    messages?.onFailure { Failure(R.string.e_messages, it) { reload++ } }
    LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp)) {
        items(messages?.getOrNull().orEmpty()) { m ->
            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start) {
                // Others' messages are labelled with the sender name, or with the author's login
                // when the name is blank.
                if (!m.mine) Text(m.senderName.ifBlank { m.author.login() }, style = MaterialTheme.typography.labelSmall)
                Text(m.text)
            }
        }
    }
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = ComposableSingletons.messageLabel)
        Button({
            // The body is captured before launching, so edits made while the send is in flight do
            // not change what is sent.
            val body = text
            if (body.isNotBlank()) scope.launch {
                runCatching {
                    val id = chatId
                    // With no id, sends to the address and then looks for a conversation whose
                    // avatar login matches this screen's; if none is found, chatId stays null and
                    // the next send goes to the address again.
                    if (id != null) api.sendMessage(id, body) else {
                        api.sendToAddress(s.address.orEmpty(), body)
                        chatId = api.chats().firstOrNull { it.isConversation && it.avatarLogin() == s.avatarLogin }?.id
                    }
                    // Cleared only when the send succeeded; runCatching swallows a failure and
                    // leaves the text in place for another try.
                    text = ""
                }
                // Reloads after success and failure alike.
                reload++
            }
        }) { Text(stringResource(R.string.a_send)) }
    }
}

@Composable
private fun Title(id: Int) = Text(stringResource(id), Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)

@Composable
private fun Feed(api: ApiClient) = Column {
    val scope = rememberMainScope()
    var reload by remember { mutableIntStateOf(0) }
    Title(R.string.feed_title)
    val posts = loaded(reload) { api.news() } ?: return@Column
    posts.onFailure { return@Column Failure(R.string.e_feed, it) { reload++ } }
    LazyColumn {
        items(posts.getOrThrow()) { p ->
            Card(Modifier.fillMaxWidth().padding(8.dp)) {
                api.postCoverUrl(p)?.let { Picture(it, ComposableSingletons.coverLoading, ComposableSingletons.coverError, Modifier.fillMaxWidth().height(160.dp)) }
                Text(p.text, Modifier.padding(12.dp))
                Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.feed_comments, p.comments.size), Modifier.weight(1f))
                    // The feed reloads only when the like succeeds, so the shown count comes from
                    // the refetched post.
                    TextButton({ scope.launch { api.likePost(p.id).onSuccess { reload++ } } }) {
                        Icon(Icons.Filled.ThumbUp, null)
                        Text(" ${p.likes}")
                    }
                }
            }
        }
    }
}

@Composable
private fun Shop(api: ApiClient) = Column {
    var open by remember { mutableStateOf<OpenProduct?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // An opened product replaces the whole shop column, title included; onBack clears it and the
    // list shows again.
    open?.let { return@Column ProductScreen(api, it) { open = null } }
    Title(R.string.shop_title)
    val products = loaded(reload) { api.shopProducts() } ?: return@Column
    products.onFailure { return@Column Failure(R.string.e_shop, it) { reload++ } }
    LazyColumn {
        items(products.getOrThrow()) { p ->
            val image = api.absoluteUrl(p.thumbnailUrl)
            ListItem({ Text(p.label()) }, Modifier.clickable {
                // The node base is taken from the thumbnail URL, and the product screen fetches
                // the product's detail and media against that base.
                open = OpenProduct(api.nodeBaseOf(p.thumbnailUrl), p.id, p.label(), image, p.shownPrice(), p.currency)
            }, supportingContent = { Text("%.2f %s".format(p.shownPrice(), p.currency)) },
                leadingContent = { Picture(image, ComposableSingletons.thumbnailLoading, ComposableSingletons.thumbnailError, Modifier.size(48.dp)) })
        }
    }
}

@Composable
private fun ProductScreen(api: ApiClient, open: OpenProduct, onBack: () -> Unit) = Column {
    var reload by remember { mutableIntStateOf(0) }
    Bar({ Text(open.title) }, ComposableSingletons.productBackIcon, onBack)
    val detail = loaded(open, reload) { api.productDetail(open.base, open.id) } ?: return@Column
    // On failure, the shown error carries the product title as its message, not the original
    // exception.
    val d = detail.getOrNull() ?: return@Column Failure(R.string.e_shop, IllegalStateException(open.title)) { reload++ }
    // Media URLs that mediaUrl cannot resolve are dropped; if none remain, the list thumbnail is
    // used, and with no thumbnail either, no picture is shown.
    d.media.mapNotNull { api.mediaUrl(open.base, it.url) }.ifEmpty { listOfNotNull(open.image) }.forEach {
        Picture(it, ComposableSingletons.productImageLoading, ComposableSingletons.productImageError, Modifier.fillMaxWidth().height(200.dp))
    }
    Text(d.description, Modifier.padding(16.dp))
    // Shows two decimals, e.g. 12.5 and USD show as 12.50 USD, formatted in the JVM's default
    // locale.
    Text("%.2f %s".format(d.shownPrice(), d.currency), Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun Cloud(api: ApiClient) = Column {
    var path by remember { mutableStateOf("/") }
    var reload by remember { mutableIntStateOf(0) }
    Title(R.string.cloud_title)
    val listing = loaded(path, reload) { api.cloudList(path) } ?: return@Column
    listing.onFailure { return@Column Failure(R.string.e_cloud, it) { reload++ } }
    LazyColumn {
        if (path != "/") item {
            // Strips the last segment, e.g. /docs/a gives /docs and /docs gives an empty string,
            // which becomes /.
            val up = path.substringBeforeLast('/').ifEmpty { "/" }
            ListItem({ Text(up) }, Modifier.clickable { path = up }, leadingContent = ComposableSingletons.upIcon)
        }
        items(listing.getOrThrow().entries) { e ->
            ListItem({ Text(e.name + if (e.isDir) "/" else "") }, Modifier.clickable(enabled = e.isDir) { path = e.path },
                supportingContent = { if (!e.isDir) Text("${e.size} B") })
        }
    }
}

@Composable
private fun Settings(session: Session, api: ApiClient, onLanguage: (String) -> Unit, onLogout: () -> Unit) =
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.set_title), style = MaterialTheme.typography.titleLarge)
        Text("${stringResource(R.string.set_account)}: ${session.login}")
        Text("${stringResource(R.string.set_server)}: ${session.server}")
        Text(stringResource(R.string.set_language))
        Row {
            listOf("en" to R.string.lang_en, "es" to R.string.lang_es, "ru" to R.string.lang_ru).forEach { (code, label) ->
                TextButton({ onLanguage(code) }, enabled = session.lang != code) { Text(stringResource(label)) }
            }
        }
        Vpn(api)
        TextButton(onLogout, content = ComposableSingletons.logoutText)
    }

@Composable
private fun ColumnScope.Vpn(api: ApiClient) {
    val context = LocalContext.current
    val scope = rememberMainScope()
    // Collected on the main dispatcher, so service-side state changes reach composition on the
    // main thread.
    val connected by VpnState.connected.collectAsState(context = Dispatchers.Main)
    val connecting by VpnState.connecting.collectAsState(context = Dispatchers.Main)
    val error by VpnState.error.collectAsState(context = Dispatchers.Main)
    var notConfigured by remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf("") }
    val service = Intent(context, DhomeVpnService::class.java)
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The config is stored in pending before the consent screen opens, because this callback
        // starts the service only after the user accepts.
        if (it.resultCode == Activity.RESULT_OK) context.startService(service.putExtra(DhomeVpnService.EXTRA_CONFIG, pending))
    }
    Text(stringResource(R.string.vpn_title), style = MaterialTheme.typography.titleMedium)
    Text(stringResource(if (connected) R.string.vpn_on else if (connecting) R.string.vpn_connecting else R.string.vpn_off))
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (notConfigured) Text(stringResource(R.string.vpn_not_configured))
    // While connected or connecting, the button sends ACTION_STOP to the service instead of a
    // config.
    if (connected || connecting) Button({ context.startService(service.setAction(DhomeVpnService.ACTION_STOP)) }, content = ComposableSingletons.disconnectText)
    else Button({
        scope.launch {
            val link = api.xrayLink()
            // A missing link shows the not-configured note and stops; a later tap that gets a link
            // clears the note.
            notConfigured = link == null
            if (link == null) return@launch
            pending = XrayConfig.build(link, api.clientPlaneSocksPort())
            // VpnService.prepare returns null when consent is already granted, and the service
            // then starts at once; otherwise the consent screen opens and the launcher callback
            // starts it.
            VpnService.prepare(context)?.let { consent.launch(it) }
                ?: context.startService(service.putExtra(DhomeVpnService.EXTRA_CONFIG, pending))
        }
    }) { Text(stringResource(R.string.vpn_connect)) }
}
