/*
 * Builds the screen time widget's child view from a usage record: createView first checks usage
 * permission, then picks an expression sticker, a progress-and-time view or an over-limit view.
 * The usage percentage from the config bean drives both the expression level and the choice
 * between the usage and limit layouts, with 100 percent as the cut-off. Each builder inflates a
 * fresh binding, splits the usage minutes into hours and minutes for its texts and visibility, and
 * turns dp sizes from the view config into pixel text sizes.
 */
package screentime.view

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import app.share.binding.ScreenTimeExpressionBinding
import app.share.binding.ScreenTimeItemBinding
import app.share.binding.ScreenTimeNoPermissionBinding
import app.share.binding.ScreenTimeOverLimitItemBinding
import com.taltato.hearthstone.R
import com.taltato.hearthstone.photo.utils.DisplayUtils
import com.taltato.hearthstone.screentime.bean.ScreenTimeConfigBean
import progress.PointsProgressConfig
import progress.ProgressSegment
import screentime.style.ScreenTimeViewConfig

/**
 * create suitable sub-view by the user's screen time info
 */
object ScreenTimeViewFactory {

    /**
     * Only these two levels exist; createExpressionView treats any level other than the happy one
     * as sad.
     */
    private const val EXPRESSION_HAPPY_LEVEL = 1
    private const val EXPRESSION_SAD_LEVEL = 2

    private fun createExpressionView(context: Context, level: Int): View {

        // The binding is inflated without a parent, so the returned root has no parent layout
        // params until the caller attaches it.
        val binding = ScreenTimeExpressionBinding.inflate(LayoutInflater.from(context))

        val expressionIconDrawable = when (level) {
            EXPRESSION_HAPPY_LEVEL -> R.drawable.icon_expression_happy
            else -> R.drawable.icon_expression_sad
        }
        binding.lottieView.setImageResource(expressionIconDrawable)
        return binding.root
    }

    private fun createUsageView(
        context: Context,
        configBean: ScreenTimeConfigBean,
        viewConfig: ScreenTimeViewConfig
    ): View {

        // time information
        val usageTime = configBean.usageTime
        val usagePercentage = configBean.obtainPercentage()
        // usageTime is treated as minutes: 135 gives hours 2 and minutes 15.
        val hours = usageTime / 60
        val minutes = usageTime % 60

        val binding = ScreenTimeItemBinding.inflate(LayoutInflater.from(context))

        // points progress view
        binding.pointsProgress.run {
            // The config is built only to feed the setters below; the secondary segment ends at 80
            // of the 100 maximum and has its own color.
            val config = PointsProgressConfig(
                currentProgress = usagePercentage,
                maxProgress = 100,
                trackColor = context.getColor(R.color.screen_time_points_progress_track_color),
                progressColor = context.getColor(R.color.screen_time_points_progress_progress_color),
                secondProgressInfo = ProgressSegment(
                    maxProgress = 80,
                    progressColor = context.getColor(R.color.screen_time_points_progress_second_progress_color),
                )
            )
            setProgress(config.currentProgress)
            setMaxProgress(config.maxProgress)
            setTrackColor(config.trackColor)
            setProgressColor(config.progressColor)
            config.secondProgressInfo?.let { secondProgressInfo ->
                setSecondProgress(secondProgressInfo.progressColor, secondProgressInfo.maxProgress)
            }
        }

        // time hour text
        binding.hourText.run {
            // Hours and their unit are hidden below one hour, so 45 minutes shows only 45 and the
            // minute unit, while minutes always show, even 0 for whole hours.
            visibility = if (hours > 0) View.VISIBLE else View.GONE
            text = hours.toString()
            // The dp value is converted to pixels first and then passed with COMPLEX_UNIT_PX, so
            // it is not scaled a second time as sp.
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                DisplayUtils.dp2px(context, viewConfig.hourTextSize).toFloat()
            )
        }

        // hour unit text
        binding.hourUnitText.run {
            visibility = if (hours > 0) View.VISIBLE else View.GONE
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                DisplayUtils.dp2px(context, viewConfig.hourUnitTextSize).toFloat()
            )
        }

        // time minute text
        binding.minuteText.run {
            text = minutes.toString()
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                DisplayUtils.dp2px(context, viewConfig.minuteTextSize).toFloat()
            )
        }

        // minute unit text
        binding.minuteUnitText.run {
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                DisplayUtils.dp2px(context, viewConfig.minuteUnitTextSize).toFloat()
            )
        }
        return binding.root
    }

    /**
     * createView reaches this only at 100 percent or more; it shows the total usage together with
     * the amount spent over the limit.
     */
    private fun createLimitView(
        context: Context,
        configBean: ScreenTimeConfigBean,
        viewConfig: ScreenTimeViewConfig
    ): View {
        // time information
        val usageTime = configBean.usageTime
        val limitTime = configBean.limitTime
        val hours = usageTime / 60
        val minutes = usageTime % 60

        // Example: usage 150 with limit 120 gives 30 over, shown as 30m; usage 200 gives 80 over,
        // so overHours 1 and overMinutes 20, shown as 1h 20m.
        val overLimitTime = usageTime - limitTime
        val overHours = overLimitTime / 60
        val overMinutes = overLimitTime % 60

        val binding = ScreenTimeOverLimitItemBinding.inflate(LayoutInflater.from(context))


        // over limit time
        binding.tvOverTime.run {
            // Visibility is forced on in code, whatever default the layout sets.
            visibility = View.VISIBLE
            text = if (overHours > 0) {
                "${overHours}h ${overMinutes}m"
            } else {
                "${overMinutes}m"
            }
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                DisplayUtils.dp2px(context, viewConfig.overTimeTextSize).toFloat()
            )
        }

        // over limit text
        binding.tvOverLimitTxt.run {
            visibility = View.VISIBLE
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                DisplayUtils.dp2px(context, viewConfig.overLimitTextSize).toFloat()
            )
        }

        // Uses the same hour and minute split and the same hiding rule as the usage view, applied
        // to this layout's own views.
        binding.tvHour.run {
            visibility = if (hours > 0) View.VISIBLE else View.GONE
            text = hours.toString()
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                DisplayUtils.dp2px(context, viewConfig.hourTextSize).toFloat()
            )
        }

        // hour unit text
        binding.tvHourUnit.run {
            visibility = if (hours > 0) View.VISIBLE else View.GONE
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                DisplayUtils.dp2px(context, viewConfig.hourUnitTextSize).toFloat()
            )
        }

        // time minute text
        binding.tvMinute.run {
            text = minutes.toString()
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                DisplayUtils.dp2px(context, viewConfig.minuteTextSize).toFloat()
            )
        }

        // minute unit text
        binding.tvMinuteUnit.run {
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                DisplayUtils.dp2px(context, viewConfig.minuteUnitTextSize).toFloat()
            )
        }

        return binding.root
    }

    /**
     * Exactly 100 percent already counts as sad: 99 returns the happy level, 100 returns the sad
     * level.
     */
    private fun getExpressionLevel(usagePercentage: Int): Int {
        return if (usagePercentage < 100) {
            EXPRESSION_HAPPY_LEVEL
        } else {
            EXPRESSION_SAD_LEVEL
        }
    }

    /**
     * create suitable view for the given view type
     */
    fun createView(
        context: Context,
        viewType: Int,
        configBean: ScreenTimeConfigBean,
        viewConfig: ScreenTimeViewConfig
    ): View {


        // Without usage permission no percentage is read and viewType is ignored, so every type
        // gets the no-permission layout.
        if (configBean.hasUsagePermission) {
            // create suitable type view
            val percentage = configBean.obtainPercentage()
            val level = getExpressionLevel(percentage)
            // view type 0 shows the expression sticker
            if (viewType == 0) {
                return createExpressionView(context, level)
            }
            // Any viewType other than 0 is chosen by level: under 100 percent shows the progress
            // view, 100 or more shows the over-limit view.
            return if (level == EXPRESSION_HAPPY_LEVEL) {
                createUsageView(context, configBean, viewConfig)
            } else {
                createLimitView(context, configBean, viewConfig)
            }
        } else {
            // create non-permission view.
            val binding = ScreenTimeNoPermissionBinding.inflate(LayoutInflater.from(context))
            return binding.root
        }
    }


}
