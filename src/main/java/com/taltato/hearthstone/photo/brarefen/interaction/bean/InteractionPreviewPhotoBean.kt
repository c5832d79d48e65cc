/*
 * Wraps a photo interaction for a preview, either a received message bean or local image info,
 * together with a selection flag and a link to a related preview. isSameMessage decides whether an
 * incoming message matches this preview. loadImage shows the picture through Glide with a fallback
 * drawable, and getStickInfo turns sticker JSON into a StickInfoBean.
 */
package com.taltato.hearthstone.photo.brarefen.interaction.bean

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.taltato.cardservice.BrareFenInfo
import com.taltato.hearthstone.R
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.StickInfoBean

/**
 * Only a marker int is parcelled, so a copy read back from a Parcel has isSelected, messageBean,
 * imageInfo, brareFenInfo and relatedPreview at their defaults.
 */
class InteractionPreviewPhotoBean: InteractionPreviewBaseBean() {

    var isSelected: Boolean = false
    var messageBean: InteractionMessagePhotoBean? = null
    var imageInfo: ImageInfo? = null
    var brareFenInfo: BrareFenInfo? = null
    var relatedPreview: InteractionPreviewPhotoBean? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    /**
     * Matches when any one of three keys agrees. The first is a non-empty shareImageId equal to
     * this message's id, or to this imageInfo's id when there is no message. The second is a
     * non-empty local URI equal to this imageInfo's. The third is a non-empty sticker or image URL
     * equal to this message's. For example, an incoming id "" with local URI "a.jpg", against an
     * imageInfo URI "a.jpg", returns true through the second test.
     */
    fun isSameMessage(messageBean: InteractionMessagePhotoBean):Boolean{
        val sharedStickUrl = messageBean.stick?.shareImageUrl ?: messageBean.image?.imageUrl ?: ""
        val selfStickUrl = this.messageBean?.stick?.shareImageUrl ?: this.messageBean?.image?.imageUrl
        val selfShareImageId = this.messageBean?.shareImageId ?: imageInfo?.imageId
        if((messageBean.shareImageId.isNotEmpty() && messageBean.shareImageId == selfShareImageId) ||
            (!messageBean.imageInfo?.localImageUri.isNullOrEmpty() && messageBean.imageInfo?.localImageUri == imageInfo?.localImageUri) ||
            (sharedStickUrl.isNotEmpty() && sharedStickUrl == selfStickUrl) ){
            return true
        }else{
            return false
        }
    }

    fun loadImage(context: Context,view: ImageView,corner:Int = 0){
        val options = if(corner > 0) RequestOptions.bitmapTransform(RoundedCorners(corner)) else null
        //先确定加载什么图
        val url = imageInfo?.localImageUri ?: (if (messageBean?.stick != null) messageBean?.stick?.shareImageUrl else messageBean?.image?.imageUrl)
        var loadSuccess = true
        try{
            if(options != null){
                Glide.with(context).load(url).apply(options).into(view)
            }else{
                Glide.with(context).load(url).into(view)
            }
        }catch (e: Throwable){
            loadSuccess = false
        }
        if(!loadSuccess){
            if(options != null){
                Glide.with(context).load(R.drawable.photo_image_rec_1_1)
                    .apply(options).into(view)
            }else{
                Glide.with(context).load(R.drawable.photo_image_rec_1_1).into(view)
            }
        }
    }

    /**
     * 获取stickInfo信息
     */
    fun getStickInfo():StickInfoBean?{
        var info :String? = null
        //优先使用图片的个性化信息
        if(messageBean?.stick == null && messageBean?.image == null){
            //直接使用本地信息
            info = imageInfo?.stickerInfo
        }else{
            info = messageBean?.stick?.extraInfo
        }
        info ?: return null
        val objectInfo = try {
            Gson().fromJson(
                info,
                StickImageInfoBean::class.java
            )
        } catch (e: Throwable) {
            null
        }
        objectInfo ?: return null
        // Only the name and percent position are copied into a plain StickInfoBean; the parsed id
        // is dropped.
        return StickInfoBean().apply {
            this.stickName = objectInfo.stickName
            this.percentX = objectInfo.percentX
            this.percentY = objectInfo.percentY
        }
    }
    companion object CREATOR : Parcelable.Creator<InteractionPreviewPhotoBean> {
        override fun createFromParcel(parcel: Parcel): InteractionPreviewPhotoBean {
            parcel.readInt()
            return InteractionPreviewPhotoBean()
        }

        override fun newArray(size: Int): Array<InteractionPreviewPhotoBean?> {
            return arrayOfNulls(size)
        }

        fun create(messageBean: InteractionMessagePhotoBean):InteractionPreviewPhotoBean{
            return InteractionPreviewPhotoBean().apply {
                this.messageBean = messageBean
            }
        }
    }
}
