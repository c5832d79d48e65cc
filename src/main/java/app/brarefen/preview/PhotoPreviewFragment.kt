/*
 * Previews a photo taken from the preview bean and shares a sticker onto it, filling in the hooks
 * of ShareReactFragment. onCreate sets imageId from the preview bean, and createContentView
 * inflates the binding and loads the image. uploadSticker builds the sticker result with that
 * imageId. onStickerPosted looks up the stored image's file key and region, packs them into a
 * bundle and passes it to the view model's shareSticker. If imageId is still null when these run,
 * empty strings are sent in its place.
 */
package app.brarefen.preview

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.viewModels
import app.interaction.AppPagerViewModel
import app.share.binding.ReactionPhotoStickBinding
import app.share.photo.BrareFenRegistry
import app.sticker.ShareReactFragment
import app.widget.model.WidgetConfig
import com.taltato.cardservice.ShareStickerInfo
import com.taltato.cardservice.BrareFenInfo
import com.taltato.cardservice.brarefen.ShareImageInfo
import com.taltato.hearthstone.base.brarefen.interaction.bean.StickInfoBean
import com.taltato.hearthstone.photo.brarefen.interaction.bean.InteractionPreviewPhotoBean
import com.taltato.hearthstone.photo.utils.DisplayUtils
import photo.history.StickerShareHandler

/**
 * Photo Preview 页面
 *
 * 展示预览图片，并将贴纸分享到对应图片。
 */
class PhotoPreviewFragment : ShareReactFragment<InteractionPreviewPhotoBean>() {

    companion object {
        /**
         * The bundle is attached unchanged, so it must carry the keys that createLaunchArgs reads:
         * key_widget_Id, key_widget_name, KEY_PREVIEW_BEAN and KEY_SHARE_WIDGET_INFO.
         */
        fun newInstance(bundle: Bundle): PhotoPreviewFragment {
            val fragment = PhotoPreviewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private var _photoBinding: ReactionPhotoStickBinding? = null
    /**
     * Throws NullPointerException if read before createContentView assigns _photoBinding.
     */
    private val photoBinding get() = _photoBinding!!

    private val viewModel: StickerShareHandler by viewModels()

    private var imageId: String? = null

    private fun buildShareImageInfo(context: Context): ShareImageInfo? {
        // With no shareInfo the widget id falls back to -1, and a missing shareId or imageId is
        // passed as an empty string.
        val manager = BrareFenRegistry.getOrCreate(context, shareInfo?.widgetId ?: -1)
        val shareId = shareInfo?.shareId ?: ""
        return manager.getShareImageInfo(context, shareId, imageId ?: "")
    }


    override fun getWidgetType(): String = "com.taltato.hearthstone.authority.PHOTO.rectangle"

    override fun createContentView(): View {
        // 构造内容视图
        _photoBinding = ReactionPhotoStickBinding.inflate(LayoutInflater.from(context))
        val imageView = photoBinding.image
        // The last argument is 40 dp converted to pixels through DisplayUtils for this context.
        previewBean?.loadImage(requireContext(), imageView, DisplayUtils.dp2px(requireContext(), 40))
        return imageView
    }

    override fun createLaunchArgs(): WidgetConfig {
        // Missing arguments fall back to widget id 0, the PHOTO.rectangle widget name and null
        // beans.
        return WidgetConfig(
            widgetId = arguments?.getInt("key_widget_Id", 0) ?: 0,
            widgetName = arguments?.getString(
                "key_widget_name", "com.taltato.hearthstone.authority.PHOTO.rectangle"
            ) ?: "com.taltato.hearthstone.authority.PHOTO.rectangle",
            previewBean = arguments?.getParcelable("KEY_PREVIEW_BEAN", InteractionPreviewPhotoBean::class.java),
            brareFenInfo = arguments?.getParcelable("KEY_SHARE_WIDGET_INFO", BrareFenInfo::class.java)
        )
    }

    override fun toStickInfo(previewBean: InteractionPreviewPhotoBean): StickInfoBean? = previewBean.getStickInfo()


    /**
     * Builds the result locally from the sticker's name, its percent position and the current
     * imageId.
     */
    override suspend fun uploadSticker(result: StickInfoBean): ShareStickerInfo =
        ShareStickerInfo(
            imageId ?: "",
            result.stickName,
            result.percentX,
            result.percentY
        )

    override fun createViewModel(): AppPagerViewModel = viewModel

    override fun onStickerPosted(stickInfo: ShareStickerInfo) {
        // Does nothing if the fragment is no longer attached to a context.
        val ctx = context ?: return
        val shareImageInfo = buildShareImageInfo(ctx)
        // Both values become empty strings when no share image info is found.
        val imageS3Key = shareImageInfo?.fileKey ?: ""
        val imageS3Region = shareImageInfo?.s3Region ?: ""

        val extras = Bundle().apply {
            putString("key_share_id", shareInfo?.shareId ?: "")
            putString("key_share_location", shareInfo?.shareLocation ?: "")
            putString("key_share_image_id", imageId ?: "")
            putString("key_image_s3_key", imageS3Key)
            putString("key_image_s3_region", imageS3Region)
            // 贴纸代码取自 stickName
            putString("key_stickerCode", stickInfo.stickName)
            putString("key_extra_info", stickInfo.getJsonStr())
        }
        viewModel.shareSticker(ctx, extras, stickInfo)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prefers the message bean's shareImageId; falls back to imageInfo.imageId, and stays null
        // if neither exists.
        imageId = previewBean?.messageBean?.shareImageId ?: previewBean?.imageInfo?.imageId
    }
}
