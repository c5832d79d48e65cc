/*
 * Turns a widget's stored photo list and its interaction history pages into an InterActionBean,
 * which pairs a message list with a preview list. loadInitialData and loadInteractionBean load the
 * widget's image info through BrareFenRegistry and store it in imageInfoList via setImageInfos.
 * createPreviewBeans and findImageInfoById both read that shared list, so it has to be set before
 * the beans are built. Each history item becomes an InteractionMessagePhotoBean, messages are kept
 * only if their image's localImageUri is in the current image list, and the lists are reordered so
 * the image currently shown on the host comes first.
 */
package photo.history

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.viewModelScope
import app.interaction.InteractionViewModel
import app.quarevan.InteractionRepo
import app.share.photo.BrareFenRegistry
import com.google.gson.Gson
import com.taltato.cardservice.bean.AccountInfo
import com.taltato.hearthstone.R
import com.taltato.hearthstone.base.brarefen.interaction.bean.InterActionBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionHistoryPageBaseInfo
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionMessageBaseBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.brarefen.entity.InteractionHistoryPageInfo
import com.taltato.hearthstone.photo.brarefen.entity.PhotoInteractionHistoryPageItem
import com.taltato.hearthstone.photo.brarefen.interaction.bean.ImageInfo
import com.taltato.hearthstone.photo.brarefen.interaction.bean.InteractionMessagePhotoBean
import com.taltato.hearthstone.photo.brarefen.interaction.bean.InteractionPreviewPhotoBean
import com.taltato.hearthstone.photo.brarefen.interaction.bean.BrareFenImageInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import photo.sync.BrareFenNetProxy
import telveria.StickerRepository

class PhotoHistoryViewModel : InteractionViewModel() {
    private val logTag = "PhotoHistoryViewModel"
    /**
     * Shared cache of the widget's images, set only by setImageInfos; while it is null,
     * createPreviewBeans yields an empty list and findImageInfoById yields null.
     */
    private var imageInfoList: List<ImageInfo>? = null

    /**
     * 若第一条图片消息与第一个图片预览的图片 id 相同，则把该消息挂到该预览上
     */
    private fun linkMatchingMessage(interAction: InterActionBean) {
        // Only the first photo preview and the first photo message are compared, so this runs
        // after reordering and links whatever ended up at index 0 of each list.
        val resolvedPreviewBean =
            interAction.previewList?.filterIsInstance<InteractionPreviewPhotoBean>()?.firstOrNull()
        val resolvedMessageBean =
            interAction.messageList?.filterIsInstance<InteractionMessagePhotoBean>()?.firstOrNull()
        if (resolvedMessageBean != null && resolvedPreviewBean != null) {
            if (resolvedPreviewBean.imageInfo?.imageId == resolvedMessageBean.shareImageId) {
                resolvedPreviewBean.messageBean = resolvedMessageBean
            }
        }
    }

    /**
     * Wraps each message as a preview and keeps those whose shareImageId is non-empty and not yet
     * seen, either among existing preview image ids or earlier in this batch; e.g. previews with
     * ids {a,b} and messages a, c, c, "" keep one preview for c. A null message list gives null.
     */
    private fun filterNewMessages(
        interactionBeans: List<InteractionPreviewPhotoBean>?,
        pageInteractionMessageBeans: List<InteractionMessagePhotoBean>?
    ): MutableList<InteractionPreviewPhotoBean>? {
        //获取新消息集合
        val messageList =
            pageInteractionMessageBeans?.map {
                // The wrapped preview carries only the message; its imageInfo stays unset.
                wrapMessageAsPreview(it)
            }
        //获取之前的交互图片id列表
        val seenImageIds =
            interactionBeans?.map { it.imageInfo?.imageId }?.toMutableSet() ?: mutableSetOf()
        return messageList?.filter{it.messageBean?.shareImageId?.let {imageId ->
            if (imageId.isNotEmpty() && !seenImageIds.contains(imageId)) {
                // Adding the id here drops later messages in the same batch that share it.
                seenImageIds.add(imageId)
                return@filter true
            }
            return@filter false
        }?:false}?.toMutableList()
    }
    /**
     * Builds a message from one history item: the poster's name and avatar come from the signed-in
     * account when the ids match, otherwise from StickerRepository, and imageInfo is looked up in
     * imageInfoList by the derived shareImageId.
     */
    private fun convertHistoryItemToMessage(
        context: Context,
        accountInfo: AccountInfo?,
        historyItem: PhotoInteractionHistoryPageItem
    ): InteractionMessagePhotoBean {
        // 1. 确定目标用户的信息（当前用户 or 远程用户）
        val (userName, userAvatar) = if (accountInfo?.accountId == historyItem.userId) {
            (accountInfo?.name ?: "") to accountInfo?.avatar
        } else {
            // Lookup for a user other than the signed-in account; a missing result gives an empty
            // name and a null avatar.
            val info = StickerRepository.getUserInfo(context, historyItem.userId, context.packageName)
            (info?.name ?: "") to info?.avatar
        }

        // 2. 消息类型：history.postType==1 → 1（分享），否则→2（互动），用于确定 shareImageId 和发送文本
        val messagePostType = if (historyItem.postType == 1) 1 else 2

        // 3. 初始 shareImageId 由 postType 决定
        val shareImageId = if (messagePostType == 1) {
            // postType 1 means the id is the image id itself; any other postType, e.g. 3, maps to
            // 2 and takes the sticker's id instead.
            historyItem.id   // 分享消息：id 就是图片 ID，直接使用
        } else {
            historyItem.postSticker?.shareImageId ?: ""  // 互动消息：使用贴纸的 shareImageId
        }

        CardLabLogger.infoTagged(
            logTag,
            "xyz,covertHistoryPageBeanToMessageBean  userName:$userName, userAvatar:$userAvatar, accountInfo:$accountInfo, accountId:${accountInfo?.accountId}, " +
                    "posticker:${historyItem.postSticker}, stickImageUrl:${historyItem.postSticker?.shareImageUrl}"
        )

        // desc uses the normalised type (1 or 2), while type keeps the raw postType, so an item
        // with postType 3 gets the reaction text but type 3.
        return InteractionMessagePhotoBean(
            shareImageId = shareImageId,
            userAvatar = userAvatar,
            userId = historyItem.userId,
            userName = userName,
            desc = getShareTypeText(context, messagePostType),
            time = parseRequestTimeMillis(historyItem.createTime),
            image = historyItem.postImage,
            stick = historyItem.postSticker,
            type = historyItem.postType,
            imageInfo = findImageInfoById(shareImageId)
        )
    }

    /**
     * 根据 postType 返回发送方式文本
     */
    private fun getShareTypeText(context: Context, postType: Int): String {
        // Values other than 1 and 2 give an empty string; both converters in this class only pass
        // 1 or 2.
        return when (postType) {
            1 -> context.getString(R.string.share_interaction_shared_a_photo)
            2 -> context.getString(R.string.share_interaction_send_a_reaction)
            else -> ""
        }
    }

    /**
     * 将预览项转换为一条消息
     */
    private fun convertPreviewToMessage(
        context: Context,
        accountInfo: AccountInfo?,
        previewBean: InteractionPreviewPhotoBean
    ):  InteractionMessagePhotoBean {
        // Builds a message for an image that has no history entry; a preview with no imageInfo
        // ends up with empty ids and time 0.
        val (userName, userAvatar) = if (accountInfo?.accountId == previewBean.imageInfo?.userId) {
            (accountInfo?.name ?: "") to accountInfo?.avatar
        } else {
            val info = StickerRepository.getUserInfo(context, previewBean.imageInfo?.userId ?: "", context.packageName)
            (info?.name ?: "") to info?.avatar
        }

        // An image with no sticker info counts as a share (1); otherwise it counts as a reaction
        // (2).
        val postType = if (previewBean.imageInfo?.stickerInfo.isNullOrEmpty()) {
            1 // 分享消息
        } else {
            2 // 互动消息
        }
        CardLabLogger.infoTagged(
            logTag,
            "xyz,covertHistoryPageBeanToMessageBean  userName:$userName, userAvatar:$userAvatar, accountInfo:$accountInfo, accountId:${accountInfo?.accountId}"
        )
        return InteractionMessagePhotoBean(
            shareImageId = previewBean.imageInfo?.imageId ?: "",
            userAvatar = userAvatar,
            userId = previewBean.imageInfo?.userId ?: "",
            userName = userName,
            desc = getShareTypeText(context, postType),
            time = previewBean.imageInfo?.createTime ?: 0L,
            image = null,
            stick = null,
            type = postType,
            imageInfo = previewBean.imageInfo,
        )
    }

    private fun wrapMessageAsPreview(
        message: InteractionMessagePhotoBean
    ): InteractionPreviewPhotoBean {
        return InteractionPreviewPhotoBean().apply {
            messageBean = message
        }
    }

    /**
     * 仅保留 localImageUri 非空且存在于当前彩图列表中的消息
     */
    private fun filterMessagesByImageIds(
        messages: List<InteractionMessagePhotoBean>?,
        validImageInfos: List<ImageInfo>?
    ): MutableList<InteractionMessagePhotoBean>? {
        // When the image list is null, validIds is null and the contains check is never true, so
        // every message is dropped and an empty list comes back.
        if (messages == null) return null
        val validIds = validImageInfos?.map { it.localImageUri }?.toMutableList()
        return messages.filter { msg ->
            msg.imageInfo?.localImageUri.let {
                // The URI comes from the imageInfo attached by findImageInfoById, so a message
                // whose shareImageId matched no cached image has no URI and is removed.
                !it.isNullOrEmpty() && (validIds?.contains(msg.imageInfo?.localImageUri) == true)
            }
        }.toMutableList()
    }

    /**
     * Unlike buildInteractionBeanFromPage, this leaves previews as the bare image list and neither
     * appends message previews nor links a message to the first preview.
     */
    private fun buildHistoryInteractionBean(
        context: Context,
        accountInfo: AccountInfo?,
        pageInfo: InteractionHistoryPageBaseInfo<*>?,
        imageInfo: BrareFenImageInfo?,
        currentImage: ImageInfo?,
        isPreImage: Boolean
    ): InterActionBean {
        val previewList = createPreviewBeans()
        val messageBeans = pageInfo?.pageData?.map {
            // Each page item must be a PhotoInteractionHistoryPageItem; any other type fails the
            // cast with ClassCastException.
            convertHistoryItemToMessage(context, accountInfo, it as PhotoInteractionHistoryPageItem)
        }
        val filteredMessages = filterMessagesByImageIds(messageBeans, imageInfo?.imageInfos)
        val bean = InterActionBean(filteredMessages, previewList)
        if (isPreImage) {
            moveCurrentImageToFront(context, accountInfo, bean, currentImage)
        }
        return bean
    }

    /**
     * Steps in order: previews for every cached image, history messages filtered by local URI,
     * previews appended for messages with unseen share ids, reordering, then linking index 0 of
     * both lists.
     */
    private fun buildInteractionBeanFromPage(
        context: Context,
        pageInfo: InteractionHistoryPageBaseInfo<*>?,
        imageInfo: BrareFenImageInfo?,
        currentImage: ImageInfo?,
        isPreImage: Boolean
    ): InterActionBean {
        // - previewList: 当前彩图列表中的所有图片, 包括未被消息覆盖的
        val previewList = createPreviewBeans()

        // - messageBeans: 从历史页数据转换的消息列表
        val messageBeans = pageInfo?.pageData?.map {
            convertHistoryItemToMessage(context, accountInfo, it as PhotoInteractionHistoryPageItem)
        }
        val filteredMessages = filterMessagesByImageIds(messageBeans, imageInfo?.imageInfos)
        // apply runs only when filterNewMessages returns a list, that is, when the filtered
        // message list is not null.
        filterNewMessages(previewList,filteredMessages)?.apply {
            previewList.addAll(this.toList())
        }
        val bean = InterActionBean(filteredMessages, previewList)
        if (isPreImage) {
            moveCurrentImageToFront(context, accountInfo, bean, currentImage)
        }else{
            // Without a current image to pin, the preview that matches the newest message is put
            // first instead.
            updateFirstMessageInPreview(bean)
        }

        // 同步 previewList 中对应的 InteractionPreviewPhotoBean 的消息状态
        linkMatchingMessage(bean)

        return bean
    }

    // ===== 工具方法 =====

    private fun findImageInfoById(imageId: String?): ImageInfo? {
        // Returns the first cached image whose id equals the given id, or null when none matches
        // or the cache is unset.
        return imageInfoList?.firstOrNull { it.imageId == imageId }
    }

    /**
     * Returns a new mutable list on each call, so callers can append to it and reorder it without
     * touching imageInfoList.
     */
    private fun createPreviewBeans(): MutableList<InteractionPreviewPhotoBean> {
        val list = mutableListOf<InteractionPreviewPhotoBean>()
        imageInfoList?.forEach { imageInfo ->
            list.add(InteractionPreviewPhotoBean().apply {
                this.imageInfo = imageInfo
                // Each preview gets the view model's brareFenInfo alongside its own image.
                brareFenInfo = this@PhotoHistoryViewModel.brareFenInfo
            })
        }
        return list
    }

    /**
     * 将当前彩图对应的项移到列表首位。
     *
     * 按 localUri 匹配当前彩图：
     *    - 若 message 已存在：将 preview 中的包装对象与该 message 都移到首位，无需新增 message。
     *    - 若 message 不存在：
     *      先将 previewItem 移到首位，再将该 previewItem 转换为
     *      InteractionMessagePhotoBean 插入 message 列表的 index 0。
     */
    private fun moveCurrentImageToFront(
        context: Context,
        accountInfo: AccountInfo?,
        bean: InterActionBean,
        currentImage: ImageInfo?
    ): InterActionBean {
        // Nothing is reordered when there is no current image or it has neither an id nor a local
        // URI.
        if (currentImage == null) return bean
        if (currentImage.imageId.isEmpty() && currentImage.localImageUri.isNullOrEmpty()) return bean

        // 用 localUri 匹配当前彩图对应的预览项
        val currentLocalImageUriStr = currentImage.localImageUri

        CardLabLogger.infoTagged(
            logTag,
            "preCurrentImageOnInteractionBean currentLocalImageUriStr:$currentLocalImageUriStr "
        )

        // 找到当前彩图对应的 previewItem 包装对象，并移到首位
        val previewItem = bean.previewList?.firstOrNull {
            it is InteractionPreviewPhotoBean && it.imageInfo?.localImageUri == currentLocalImageUriStr
        }
        (bean.previewList as ArrayList<InteractionPreviewBaseBean>?)?.apply {
            if (previewItem != null) {
                remove(previewItem)
                add(0, previewItem)
            }
        }

        // 在 message 列表中查找同一张彩图的消息（可能不存在）
        val targetMsg = bean.messageList?.firstOrNull {
            it is InteractionMessagePhotoBean && it.imageInfo?.localImageUri == currentLocalImageUriStr
        }

        // With no message list, only the previews are reordered.
        if (bean.messageList == null) return bean
        val messageList = bean.messageList as ArrayList<InteractionMessageBaseBean>

        if (targetMsg != null) {
            // 消息已存在：移到 index 0，与 previewItem 的 index 0 对齐
            messageList.apply {
                remove(targetMsg)
                add(0, targetMsg)
            }
            return bean
        }

        // 该彩图没有历史消息：将 previewItem 转换为新消息，插入 index 0
        val newMsg = (previewItem as? InteractionPreviewPhotoBean)?.let {
            convertPreviewToMessage(context,accountInfo,it)
        }
        newMsg?.let { messageList.add(0, it) }
        return bean
    }

    /**
     * 将第一条消息对应的预览项替换为带该消息的预览项，并移到首位
     */
    private fun updateFirstMessageInPreview(interAction: InterActionBean) {
        // Returns early on an empty message list, a non-photo first message or a missing preview
        // list.
        val messageBean = interAction.messageList?.firstOrNull() ?: return
        val message = messageBean as? InteractionMessagePhotoBean ?: return
        val previewList = interAction.previewList as ArrayList<InteractionPreviewBaseBean>? ?: return
        // 查找与该消息对应的预览项，替换为带消息的包装对象
        val oldPreview = previewList.firstOrNull { previewBean ->
            previewBean is InteractionPreviewPhotoBean && previewBean.isSameMessage(message)
        }
        // When no preview matches, both lists stay as they are.
        if (oldPreview!= null){
            previewList.apply {
                remove(oldPreview)
                val newPreview = InteractionPreviewPhotoBean.create(message)
                // The replacement preview's image is looked up again by the message's shareImageId
                // rather than copied from the removed preview.
                newPreview.imageInfo = findImageInfoById(message.shareImageId)
                add(0,newPreview)
            }
        }
    }

    // ===== 图片信息初始化 =====

    private fun setImageInfos(brareFenImageInfo: BrareFenImageInfo?, accountInfo: AccountInfo?) {
        val imageInfos = brareFenImageInfo?.imageInfos
        imageInfos?.forEach {
            // Images without a userId are filled in with the signed-in account id, changing the
            // shared ImageInfo objects in place, so convertPreviewToMessage later treats them as
            // the user's own.
            it.userId = if (it.userId.isNullOrEmpty()) accountInfo?.accountId else it.userId
        }
        imageInfoList = imageInfos
    }

    // ===== 初始数据加载 =====

    override fun loadInitialData(context: Context, bundle: Bundle) {
        // Same bundle key that loadHistoryBean and loadInteractionBean read.
        val widgetId = bundle.getInt("key_widget_Id")
        val brareFenImageInfo = BrareFenRegistry.getOrCreate(context, widgetId).loadImageInfo(context, widgetId)
        // A null image info or hasData false resets state in a coroutine and skips the base class
        // load.
        if (brareFenImageInfo?.hasData != true) {
            viewModelScope.launch {
                resetState()
            }
            return
        }
        // Stored before calling super so that any bean built during the base load sees the image
        // list.
        setImageInfos(brareFenImageInfo, accountInfo)
        super.loadInitialData(context, bundle)
    }
    // ===== 历史页加载 =====
    override suspend fun requestHistoryDateInfoFromCache(
        context: Context,
        widgetId: Int
    ): Flow<InteractionHistoryPageInfo?> = flow {
        var historyPageBaseInfo: InteractionHistoryPageInfo? = null
        // Catching Throwable covers both storage and JSON parsing failures; either one is logged.
        try {
            val json = InteractionRepo.loadInteractionPageInfo(context, widgetId)
            historyPageBaseInfo = Gson().fromJson(
                json,
                InteractionHistoryPageInfo::class.java
            )
            CardLabLogger.infoTagged(
                logTag,
                "xyz requestHistoryDateInfoFromCache data:$historyPageBaseInfo, json:$json"
            )
        } catch (e: Throwable) {
            CardLabLogger.infoTagged(
                logTag,
                "xyz requestHistoryDateInfoFromCache error:${(e.message)}"
            )
        }
        // Gson returns null for null or empty JSON; on any failure the flow completes without emitting.
        historyPageBaseInfo?.let { emit(it) }
    }

    /**
     * Reads fresh image info to find the current image but does not call setImageInfos, so message
     * images and previews still come from whatever imageInfoList last held.
     */
    override suspend fun loadHistoryBean(
        context: Context,
        bundle: Bundle,
        pageInfo: InteractionHistoryPageBaseInfo<*>?
    ): InterActionBean {
        // Same widget key as loadInitialData; key_pre_image chooses whether the current image is
        // moved to the front.
        val widgetId = bundle.getInt("key_widget_Id")
        val isPreImage = bundle.getBoolean("key_pre_image")
        val brareFenImageInfo = BrareFenRegistry.getOrCreate(context, widgetId).loadImageInfo(context, widgetId)
        val currentImage = brareFenImageInfo?.imageInfos?.firstOrNull { it.isCurrentShowOnHost }
        return buildHistoryInteractionBean(context, accountInfo, pageInfo, brareFenImageInfo, currentImage, isPreImage)
    }

    override suspend fun loadHistoryPage(
        context: Context,
        bundle: Bundle,
        userId: Int,
        pageSize: Int
    ): Flow<InteractionHistoryPageBaseInfo<*>?> {
        // A null firstPageRequestTime is sent as an empty string; pageSize is stored only after
        // the request flow is created.
        val flow = BrareFenNetProxy.getInteractionHistory(context, bundle, userId, pageSize, firstPageRequestTime ?: "")
        this.pageSize = pageSize
        return flow
    }
    /**
     * Returns every converted message from the new page, unfiltered by local URI, paired only with
     * previews for share ids not already among the old previews' image ids.
     */
    override fun mergeHistoryPage(
        result: InteractionHistoryPageBaseInfo<*>?,
        context: Context,
        bundle: Bundle,
        oldPreviewList: List<InteractionPreviewBaseBean>?
    ): InterActionBean {
        // 将历史页结果逐条转换为 InteractionMessagePhotoBean
        val newMessageList=  result?.pageData?.map {
            convertHistoryItemToMessage(context, accountInfo, it as PhotoInteractionHistoryPageItem)
        }
        // Expects every old preview to be an InteractionPreviewPhotoBean; filterNewMessages reads
        // imageInfo from each element.
        val newPreviewList = filterNewMessages(oldPreviewList as List<InteractionPreviewPhotoBean>, newMessageList)
        return  InterActionBean(newMessageList,newPreviewList?.toList())
    }

    // ===== 常规消息加载 =====

    override suspend fun loadInteractionBean(
        context: Context,
        bundle: Bundle,
        result: InteractionHistoryPageBaseInfo<*>?
    ): InterActionBean {
        val widgetId = bundle.getInt("key_widget_Id")
        val isPreImage = bundle.getBoolean("key_pre_image")
        val brareFenImageInfo = BrareFenRegistry.getOrCreate(context, widgetId).loadImageInfo(context, widgetId)
        val hasData = brareFenImageInfo?.hasData ?: false
        val currentImageInfo = brareFenImageInfo?.imageInfos?.firstOrNull { it.isCurrentShowOnHost }
        CardLabLogger.logTagged(
            logTag,
            "xyz, hasData:$hasData currentImageInfoOnHost:$currentImageInfo "
        )
        // Refreshes the shared image cache before building, so previews and message images match
        // this load.
        setImageInfos(brareFenImageInfo, accountInfo)
        return buildInteractionBeanFromPage(context, result, brareFenImageInfo, currentImageInfo, isPreImage)
    }
}
