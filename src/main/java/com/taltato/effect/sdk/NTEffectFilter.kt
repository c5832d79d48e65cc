/*
 * Runs image effects in native code from the nt_effect library, which is loaded when the class is
 * first used. applyGrayEffect first makes sure the source is ARGB_8888. It then calls
 * doImageEffect with effect type 1 and the caller's out bitmap. The returned flag decides whether
 * the caller gets out or the untouched source back.
 */
package com.taltato.effect.sdk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Picture

class NTEffectFilter {

    companion object {
        init {
            System.loadLibrary("nt_effect")
        }
    }

    /**
     * An ARGB_8888 input comes back as the same instance. Any other config is drawn into a
     * recorded Picture and rendered into a new ARGB_8888 bitmap of the same size.
     */
    private fun toArgb8888(bitmap: Bitmap): Bitmap {
      return  if(bitmap.config == Bitmap.Config.ARGB_8888){
            bitmap}else {
          val width = bitmap.width
          val height = bitmap.height
          val picture = Picture()
          val canvas: Canvas  = picture.beginRecording(width, height)
          canvas.drawBitmap(bitmap, 0f, 0f, null)
          picture.endRecording()
          Bitmap.createBitmap(picture, width, height, Bitmap.Config.ARGB_8888)
      }
    }

    /**
     * 灰度效果：成功返回 out，失败返回 source
     */
    fun applyGrayEffect(source:Bitmap,out:Bitmap,params:GrayParam):Bitmap{
        val colorBitmap  = toArgb8888(source)
        val ret = doImageEffect(
            // 效果类型：灰度
            1,
            out,
            colorBitmap,
            params
        )
        return if(ret){
            out
        }else {
            source
        }

    }

    private external fun doImageEffect(
        type: Int,
        out: Bitmap,
        inBitmap: Bitmap,
        effectParam:Any
    ): Boolean
}
