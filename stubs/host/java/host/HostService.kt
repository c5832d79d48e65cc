/*
 * Stand-in for the launcher's card host: its bound service (action com.taltato.cardservice.BIND_SERVICE),
 * which the app reaches through app.cardbind.CardServiceHandler. It keeps the host's real state: the
 * widgets it placed (provider, options, host, state, last card), the theme colour mode, the signed-in
 * account (none by default), the shares and the stickers it offers.
 */
package host

import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import app.cardbind.CardWidgetService
import com.taltato.cardservice.BaseShareImageInfo
import com.taltato.cardservice.BrareFenInfo
import com.taltato.cardservice.CardWidgetMetaInfo
import com.taltato.cardservice.CardWidgetViewInfo
import com.taltato.cardservice.UserInfo
import com.taltato.cardservice.bean.AccountInfo
import com.taltato.cardservice.bean.StickerResourceInfo
import java.util.UUID

class HostService : CardWidgetService.Stub() {

    /** One widget placed on a host: hostId 0 is the launcher, 1 the lock screen (systemui). */
    class Widget(
        val id: Int,
        val provider: ComponentName,
        val authority: String,
        val hostId: Int,
        var options: Bundle,
        var state: Boolean = false,
        var viewJson: String? = null
    )

    private val widgets = LinkedHashMap<Int, Widget>()
    private var nextWidgetId = 1

    /** The launcher's theme colour ("Bauhaus") mode. */
    @Volatile
    var themeColorMode = false

    /** The signed-in account; null while nobody is signed in. */
    @Volatile
    var account: AccountInfo? = null

    /** Shares the host created (createShareUri) or was told of, by share id. */
    private val shares = LinkedHashMap<String, Uri>()

    /** Stickers the host offers, by code. */
    private val stickers = LinkedHashMap<String, Uri>()

    @Synchronized
    fun addWidget(provider: ComponentName, authority: String, hostId: Int, options: Bundle): Widget {
        val widget = Widget(nextWidgetId++, provider, authority, hostId, Bundle(options))
        widgets[widget.id] = widget
        return widget
    }

    @Synchronized
    fun widget(widgetId: Int): Widget? = widgets[widgetId]

    @Synchronized
    fun widgets(): List<Widget> = widgets.values.toList()

    @Synchronized
    fun setOptions(widgetId: Int, options: Bundle) {
        widgets[widgetId]?.options = Bundle(options)
    }

    @Synchronized
    fun setViewJson(widgetId: Int, json: String) {
        widgets[widgetId]?.viewJson = json
    }

    @Synchronized
    fun addSticker(code: String, uri: Uri) {
        stickers[code] = uri
    }

    @Synchronized
    fun isStickerUri(uri: String): Boolean = stickers.values.any { it.toString() == uri }

    /** Ends a share; false when the host has no share of that id. */
    @Synchronized
    fun stopShare(shareId: String): Boolean = shares.remove(shareId) != null

    override fun getServiceVersion(): Int = SERVICE_VERSION

    @Synchronized
    override fun getAppWidgetIds(provider: ComponentName): IntArray =
        widgets.values.filter { it.provider == provider }.map { it.id }.toIntArray()

    @Synchronized
    override fun getWidgetBundle(widgetId: Int): Bundle? = widgets[widgetId]?.options?.let { Bundle(it) }

    @Synchronized
    override fun getCardWidgetViewInfo(widgetId: Int): CardWidgetViewInfo? = widgets[widgetId]?.let {
        CardWidgetViewInfo(it.id, it.id, it.hostId, it.viewJson, 0, null, null, null)
    }

    @Synchronized
    override fun getCardWidgetMetaInfo(widgetId: Int): CardWidgetMetaInfo? = widgets[widgetId]?.let {
        CardWidgetMetaInfo(it.provider.packageName, it.authority)
    }

    @Synchronized
    override fun updateWidgetState(widgetId: Int, state: Boolean) {
        widgets[widgetId]?.state = state
    }

    @Synchronized
    override fun removeWidget(widgetId: Int) {
        widgets.remove(widgetId)
    }

    /** The share history sheet calls this each time it opens, so it cannot remove the placed cards: nothing to clear here. */
    override fun clearAllWidgets() {
    }

    override fun isThemeColorModeEnabled(): Boolean = themeColorMode

    override fun getAccountInfo(packageName: String?): AccountInfo? = account

    /** The name of each user the host has met (signed in, or posted to a share), by account id. */
    val userNames = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** The host resolves its signed-in user and every other user it has met. */
    override fun getUserInfo(userId: String?, packageName: String?): UserInfo? =
        account?.takeIf { it.accountId == userId }?.let {
            UserInfo(it.accountId, it.accountId, it.region, it.avatar, it.name, null)
        } ?: userId?.let { id -> userNames[id]?.let { UserInfo(id, id, account?.region, null, it, null) } }

    /** Widgets that are shared cards (the host sent them createBrareFen or notifyBrareFenUploadRes): share id and creator. */
    private val widgetShares = LinkedHashMap<Int, Pair<String, String?>>()

    /** The account signed in when each widget became a shared card (the card's user). */
    private val widgetAccounts = LinkedHashMap<Int, String?>()

    /** The shared cards of [shareId] whose user is not [userId]. */
    @Synchronized
    fun otherCardsOfShare(shareId: String, userId: String): List<Int> =
        widgetShares.filter { (id, share) -> share.first == shareId && widgetAccounts[id] != userId }.keys.toList()

    /** The receiver of each share: the first account other than its creator that joined it. */
    private val receivers = LinkedHashMap<String, String>()

    /** A widget that is a shared card of [shareId] (the first marked), if any. */
    @Synchronized
    fun sharingWidget(shareId: String): Int? = widgetShares.entries.firstOrNull { it.value.first == shareId }?.key

    /** Marks a widget as a shared card of [shareId]; the creator is the one who shared it first. */
    @Synchronized
    fun shareWidget(widgetId: Int, shareId: String) {
        val creator = widgetShares.values.firstOrNull { it.first == shareId }?.second ?: account?.accountId
        widgetShares[widgetId] = shareId to creator
        widgetAccounts[widgetId] = account?.accountId
        account?.accountId?.takeIf { it != creator }?.let { receivers.putIfAbsent(shareId, it) }
        shares.getOrPut(shareId) { Uri.parse("content://$HOST_AUTHORITY/share/$shareId") }
    }

    @Synchronized
    fun unshareWidget(widgetId: Int) {
        widgetShares.remove(widgetId)
    }

    @Synchronized
    override fun getBrareFenInfo(widgetId: Int): BrareFenInfo? {
        val (shareId, creator) = widgetShares[widgetId] ?: return null
        val widget = widgets[widgetId] ?: return null
        val me = account?.accountId
        // Share state 2: sharing (the app's react and add-photo buttons check it).
        return BrareFenInfo(shareId, widgetId, widgetId, 0, 2, creator, receivers[shareId], true, account?.region,
            System.currentTimeMillis().toString(), me, null, CardWidgetMetaInfo(widget.provider.packageName, widget.authority),
            creator == me, true, if (me != null) 1 else 0, null)
    }

    @Synchronized
    override fun getShareImageInfo(shareId: String): BaseShareImageInfo? =
        if (shares.containsKey(shareId)) {
            // The share's location is the account's region, as in getBrareFenInfo (the sticker sync needs it).
            BaseShareImageInfo(shareId, account?.region, account?.region, account?.accountId, S3_REGION)
        } else null

    @Synchronized
    override fun getStickerUri(stickerCode: String?): Uri? = stickers[stickerCode]

    @Synchronized
    override fun hasShare(shareId: String?): Boolean = shares.containsKey(shareId)

    /** Only a signed-in host can share; the share gets a new id under the host's authority. */
    @Synchronized
    override fun createShareUri(creator: String?, receiver: String?, packageName: String?): Uri? {
        if (account == null) return null
        val shareId = UUID.randomUUID().toString()
        val uri = Uri.parse("content://$HOST_AUTHORITY/share/$shareId")
        shares[shareId] = uri
        return uri
    }

    @Synchronized
    override fun getWidgetList(): List<StickerResourceInfo> =
        stickers.map { (code, uri) -> StickerResourceInfo(code, uri) }

    companion object {
        /** Covers every version-gated API in app.cardbind.FeatureGate. */
        const val SERVICE_VERSION = 2
        const val HOST_PACKAGE = "com.taltato.cardservice"
        const val HOST_AUTHORITY = "com.taltato.cardservice"
        const val BIND_ACTION = "com.taltato.cardservice.BIND_SERVICE"
        /** The S3 region the host gives shares. */
        const val S3_REGION = "ap-south-1"
    }
}
