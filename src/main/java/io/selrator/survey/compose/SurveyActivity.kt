/*
 * Shows a survey in its own Compose activity. `launch` encodes the config as a JSON intent extra
 * and parks the submit and dismiss callbacks in companion fields; the other pending setters must
 * be called before the activity starts. `onCreate` reads the display style with a regex before
 * `super.onCreate` to adjust the window, moves every pending value into instance fields and clears
 * the statics, then decodes the config, installs the back handler and sets the content. A
 * configuration change hands them back to the statics in `onDestroy` for the new instance. The
 * `hasFinished` flag is shared by the back handler and the content's dismiss path, so the dismiss
 * callback runs at most once.
 */
package io.selrator.survey.compose

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import io.selrator.survey.SurveyAnswer
import io.selrator.survey.SurveyConfig
import io.selrator.survey.SurveyMobileDisplayConfig
import kotlinx.serialization.json.Json

/**
 * Activity for displaying a survey using Jetpack Compose.
 */
class SurveyActivity : ComponentActivity() {
    /**
     * The pending fields hold one survey's hand-off at a time. A second `launch` or setter call
     * before the next `onCreate` overwrites the earlier values.
     */
    companion object {
        private const val TAG = "SurveyActivity"
        private const val EXTRA_SURVEY_CONFIG = "survey_config"
        private const val EXTRA_SURVEY_ID = "survey_id"

        // Callbacks handed over to the next activity instance
        internal var pendingOnSubmit: ((List<SurveyAnswer>) -> Unit)? = null
        internal var pendingOnDismiss: (() -> Unit)? = null

        // Callbacks for state subscription
        internal var pendingOnAnswerChanged: ((SurveyAnswer) -> Unit)? = null
        internal var pendingOnPageViewed: ((String, Int) -> Unit)? = null
        internal var pendingOnQuestionAnswered: ((String, String, Double) -> Unit)? = null
        internal var pendingOnDraftChanged: ((Map<String, SurveyAnswer>, Int) -> Unit)? = null
        /**
         * `onCreate` passes these to the content as the starting draft and page. Null means none
         * was given.
         */
        internal var pendingInitialAnswers: Map<String, SurveyAnswer>? = null
        internal var pendingInitialPageIndex: Int? = null

        // Public setters for callbacks
        fun setPendingOnAnswerChanged(callback: (SurveyAnswer) -> Unit) {
            pendingOnAnswerChanged = callback
        }

        fun setPendingOnPageViewed(callback: (String, Int) -> Unit) {
            pendingOnPageViewed = callback
        }

        fun setPendingOnQuestionAnswered(callback: (String, String, Double) -> Unit) {
            pendingOnQuestionAnswered = callback
        }

        fun setPendingOnDraftChanged(callback: (Map<String, SurveyAnswer>, Int) -> Unit) {
            pendingOnDraftChanged = callback
        }

        /**
         * Accepts null, so a caller can clear a draft set earlier and let the next launch start
         * empty.
         */
        fun setPendingInitialAnswers(answers: Map<String, SurveyAnswer>?) {
            pendingInitialAnswers = answers
        }

        fun setPendingInitialPageIndex(index: Int?) {
            pendingInitialPageIndex = index
        }

        /**
         * Launch the survey activity.
         *
         * @param activity The host activity
         * @param config Survey configuration
         * @param onSubmit Callback when survey is submitted with answers
         * @param onDismiss Callback when survey is dismissed
         */
        fun launch(
            activity: Activity,
            config: SurveyConfig,
            onSubmit: (List<SurveyAnswer>) -> Unit,
            onDismiss: () -> Unit
        ) {
            // Stored before `startActivity` so the new instance finds them in `onCreate`. Values
            // from the other setters are not reset here; they stay until an `onCreate` consumes
            // them.
            pendingOnSubmit = onSubmit
            pendingOnDismiss = onDismiss

            // The config crosses the intent as a JSON string, and `onCreate` decodes it with the
            // same serializer.
            val configJson = Json.encodeToString(SurveyConfig.serializer(), config)

            // Check animation style
            val displayStyle = config.mobile_display?.displayStyle

            val intent = Intent(activity, SurveyActivity::class.java).apply {
                putExtra(EXTRA_SURVEY_CONFIG, configJson)
                putExtra(EXTRA_SURVEY_ID, config.id)
            }
            activity.startActivity(intent)

            // Apply animation after starting activity
            when (displayStyle) {
                "push_navigation" -> {
                    // Called right after `startActivity` so it applies to that transition. Any
                    // other style, or null, keeps the default animation.
                    activity.overridePendingTransition(
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right
                    )
                }
                "no_transition" -> {
                    // Passing 0 for both animations turns the open animation off.
                    activity.overridePendingTransition(0, 0)
                }
            }
        }
    }

    /**
     * Stays null if the extra is missing or fails to decode. `finish()` then skips its transition
     * override.
     */
    private var surveyConfig: SurveyConfig? = null
    private var onSubmitCallback: ((List<SurveyAnswer>) -> Unit)? = null
    private var onDismissCallback: (() -> Unit)? = null
    private var onAnswerChangedCallback: ((SurveyAnswer) -> Unit)? = null
    private var onPageViewedCallback: ((String, Int) -> Unit)? = null
    private var onQuestionAnsweredCallback: ((String, String, Double) -> Unit)? = null
    private var onDraftChangedCallback: ((Map<String, SurveyAnswer>, Int) -> Unit)? = null
    private var initialAnswers: Map<String, SurveyAnswer>? = null
    private var initialPageIndex: Int? = null
    /**
     * Set by whichever dismiss path runs first, so a later back press or dismiss does not call the
     * callback or `finish()` again.
     */
    private var hasFinished: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Extract display style first to determine theme
        val configJson = intent.getStringExtra(EXTRA_SURVEY_CONFIG)
        // The style is pulled straight from the raw JSON because the window changes below are made
        // before `super.onCreate` and before the config is decoded. For example, `{"displayStyle":
        // "sheet"}` yields "sheet".
        val displayStyle = extractDisplayStyle(configJson)

        if (needsTranslucentTheme(displayStyle)) {
            // Make window background transparent
            window.setBackgroundDrawableResource(android.R.color.transparent)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.statusBarColor = android.graphics.Color.TRANSPARENT
            }
        }

        // The drawer keeps the content behind it visible but dimmed; 0.4 dims it to 40%.
        if (displayStyle == "side_drawer") {
            // Dim the content behind the drawer and slide it in
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val params = window.attributes
            params.dimAmount = 0.4f
            window.attributes = params
            overridePendingTransition(android.R.anim.slide_in_left, 0)
        }

        super.onCreate(savedInstanceState)

        // Retrieve callbacks
        onSubmitCallback = pendingOnSubmit
        onDismissCallback = pendingOnDismiss
        onAnswerChangedCallback = pendingOnAnswerChanged
        onPageViewedCallback = pendingOnPageViewed
        onQuestionAnsweredCallback = pendingOnQuestionAnswered
        onDraftChangedCallback = pendingOnDraftChanged
        initialAnswers = pendingInitialAnswers
        initialPageIndex = pendingInitialPageIndex

        // Clear pending callbacks
        pendingOnSubmit = null
        pendingOnDismiss = null
        pendingOnAnswerChanged = null
        pendingOnPageViewed = null
        pendingOnQuestionAnswered = null
        pendingOnDraftChanged = null
        pendingInitialAnswers = null
        pendingInitialPageIndex = null

        // Parse config
        if (configJson == null) {
            Log.e(TAG, "No survey config provided")
            finish()
            return
        }

        try {
            surveyConfig = Json.decodeFromString(SurveyConfig.serializer(), configJson)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse SurveyConfig", e)
            finish()
            return
        }

        val config = surveyConfig!!
        val mobileDisplay = config.mobile_display

        // Set up back press handler for interceptBackButton and restricted mode
        setupBackPressHandler(mobileDisplay)

        // Capture callbacks in local vals
        val capturedOnAnswerChanged = onAnswerChangedCallback
        val capturedOnPageViewed = onPageViewedCallback
        val capturedOnQuestionAnswered = onQuestionAnsweredCallback
        val capturedOnDraftChanged = onDraftChangedCallback
        val capturedInitialAnswers = initialAnswers
        val capturedInitialPageIndex = initialPageIndex

        // Set content
        setContent {
            MaterialTheme {
                SurveyActivityContent(
                    config = config,
                    mobileDisplay = mobileDisplay,
                    onSubmit = { answers ->
                        onSubmitCallback?.invoke(answers)
                    },
                    onDismiss = {
                        if (!hasFinished) {
                            // Set before the callback and `finish()` so that a re-entrant dismiss
                            // or back press during them is ignored.
                            hasFinished = true
                            onDismissCallback?.invoke()
                            finish()
                        }
                    },
                    onAnswerChanged = capturedOnAnswerChanged,
                    onPageViewed = capturedOnPageViewed,
                    onQuestionAnswered = capturedOnQuestionAnswered,
                    onDraftChanged = capturedOnDraftChanged,
                    initialAnswers = capturedInitialAnswers,
                    initialPageIndex = capturedInitialPageIndex
                )
            }
        }
    }

    /**
     * Set up back press handler based on intercept and access control settings.
     *
     * - interceptBackButton: When true, back presses are intercepted
     * - accessControl == "restricted": When true, back presses are intercepted
     */
    private fun setupBackPressHandler(mobileDisplay: SurveyMobileDisplayConfig?) {
        // A missing display config or flag counts as not intercepting.
        val shouldInterceptBack = mobileDisplay?.interceptBackButton ?: false
        val isRestricted = mobileDisplay?.accessControl == "restricted"

        // Registered enabled with this activity as lifecycle owner, so the system's default back
        // behaviour never runs while the activity is active. When back is not allowed, a press
        // only logs and the survey stays open.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Only allow back press if not intercepted and not restricted
                if (!shouldInterceptBack && !isRestricted) {
                    if (!hasFinished) {
                        hasFinished = true
                        onDismissCallback?.invoke()
                        finish()
                    }
                } else {
                    Log.d(TAG, "Back press intercepted (interceptBackButton=$shouldInterceptBack, accessControl=${mobileDisplay?.accessControl})")
                }
            }
        })
    }

    /**
     * A configuration change (such as rotation) destroys this instance and creates a new one, so
     * the callbacks and draft go back to the pending fields for the new instance's `onCreate`.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isChangingConfigurations) {
            pendingOnSubmit = onSubmitCallback
            pendingOnDismiss = onDismissCallback
            pendingOnAnswerChanged = onAnswerChangedCallback
            pendingOnPageViewed = onPageViewedCallback
            pendingOnQuestionAnswered = onQuestionAnsweredCallback
            pendingOnDraftChanged = onDraftChangedCallback
            pendingInitialAnswers = initialAnswers
            pendingInitialPageIndex = initialPageIndex
        }
    }

    /**
     * Whenever `finish()` is called, the override runs after `super.finish()` so it applies to the
     * closing transition. Only "no_transition" changes the animation; the other styles, and a null
     * config after an early failure, keep the default.
     */
    override fun finish() {
        super.finish()

        // Apply dismiss animation
        when (surveyConfig?.mobile_display?.displayStyle) {
            "no_transition" -> {
                overridePendingTransition(0, 0)
            }
        }
    }

    /**
     * Only these three styles get the transparent window background and status bar; every other
     * value, and null, leaves the window as is.
     */
    private fun needsTranslucentTheme(displayStyle: String?): Boolean {
        return when (displayStyle) {
            "sheet", "overlay_popup", "side_drawer" -> true
            else -> false
        }
    }

    private fun extractDisplayStyle(configJson: String?): String? {
        if (configJson == null) return null
        // Matches the first `"displayStyle"` key anywhere in the text, including nested objects,
        // and captures up to the next quote. A JSON null or a non-string value does not match, so
        // the result is null.
        val regex = """"displayStyle"\s*:\s*"([^"]+)"""".toRegex()
        return regex.find(configJson)?.groupValues?.getOrNull(1)
    }
}

/*
 * Chooses how a survey is shown on a phone from the optional mobile display settings, then wraps
 * the survey UI in that container. The "sheet" style hands everything to SurveyBottomSheet. The
 * popup and drawer styles draw a tinted full-screen scrim and place SurveyContent in a sized
 * Surface. Any other style fills the screen. Every branch forwards the same submit, dismiss,
 * analytics and draft callbacks, plus any restored answers and page index, unchanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SurveyActivityContent(
    config: SurveyConfig,
    mobileDisplay: SurveyMobileDisplayConfig?,
    onSubmit: (List<SurveyAnswer>) -> Unit,
    onDismiss: () -> Unit,
    onAnswerChanged: ((SurveyAnswer) -> Unit)? = null,
    onPageViewed: ((pageId: String, pageIndex: Int) -> Unit)? = null,
    onQuestionAnswered: ((questionId: String, questionType: String, responseTimeMs: Double) -> Unit)? = null,
    onDraftChanged: ((answers: Map<String, SurveyAnswer>, pageIndex: Int) -> Unit)? = null,
    initialAnswers: Map<String, SurveyAnswer>? = null,
    initialPageIndex: Int? = null,
) {
    // A null mobileDisplay or a null style becomes "full_screen", which the else branch handles,
    // as it does any unrecognised string.
    val displayStyle = mobileDisplay?.displayStyle ?: "full_screen"
    // This is null when no mobile settings exist. The sheet branch never receives it, while the
    // other three branches pass it to SurveyContent.
    val accessControl = mobileDisplay?.accessControl

    when (displayStyle) {
        "sheet" -> {
            // The bottom sheet gets neither accessControl nor interceptBackButton, so the scrim
            // dismissal rules used below do not apply here.
            SurveyBottomSheet(
                config = config,
                onSubmit = onSubmit,
                onDismiss = onDismiss,
                onAnswerChanged = onAnswerChanged,
                onPageViewed = onPageViewed,
                onQuestionAnswered = onQuestionAnswered,
                onDraftChanged = onDraftChanged,
                initialAnswers = initialAnswers,
                initialPageIndex = initialPageIndex,
            )
        }
        "overlay_popup" -> {
            // Percent becomes a fraction of screen width. The default 80 gives 0.8, so a
            // 400dp-wide screen yields a 320dp popup. Nothing clamps the value, so percentages
            // above 100 exceed the screen.
            val widthFraction = (mobileDisplay?.popupConfig?.widthPercent ?: 80) / 100f
            // The default 70 gives 0.7, so on an 800dp-tall screen the popup may reach 560dp.
            // heightIn sets only a maximum, so shorter content yields a shorter popup.
            val heightFraction = (mobileDisplay?.popupConfig?.heightPercent ?: 70) / 100f
            val cornerRadius = mobileDisplay?.popupConfig?.cornerRadius ?: 16

            // Children stack in order, so the scrim drawn first lies beneath the centred popup.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // Scrim
                val dismissModifier = if (accessControl != "restricted" && mobileDisplay?.interceptBackButton != true) {
                    // Tapping the scrim dismisses only when access is not "restricted" and the
                    // back button is not intercepted. indication = null removes the ripple across
                    // the whole tinted area. remember keeps one interaction source across
                    // recompositions.
                    Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { onDismiss() },
                    )
                } else {
                    // A plain Modifier leaves the scrim visible but makes taps outside the survey
                    // do nothing.
                    Modifier
                }

                // fillMaxSize makes the whole screen the click target. then() appends the dismiss
                // behaviour after the tint.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.5f))
                        .then(dismissModifier),
                )

                // Popup surface
                val maxHeight = LocalConfiguration.current.screenHeightDp.dp * heightFraction
                // The same rounded shape is used for both the Surface shape and clip, so the
                // background and the contents both follow the corners.
                Surface(
                    modifier = Modifier
                        .width(LocalConfiguration.current.screenWidthDp.dp * widthFraction)
                        .heightIn(max = maxHeight)
                        .clip(RoundedCornerShape(cornerRadius.dp)),
                    shape = RoundedCornerShape(cornerRadius.dp),
                    tonalElevation = 6.dp,
                    shadowElevation = 8.dp,
                ) {
                    // Unlike the sheet branch, this branch forwards accessControl into the
                    // content.
                    SurveyContent(
                        config = config,
                        onSubmit = onSubmit,
                        onDismiss = onDismiss,
                        accessControl = accessControl,
                        onAnswerChanged = onAnswerChanged,
                        onPageViewed = onPageViewed,
                        onQuestionAnswered = onQuestionAnswered,
                        initialAnswers = initialAnswers,
                        initialPageIndex = initialPageIndex,
                        onDraftChanged = onDraftChanged,
                    )
                }
            }
        }
        "side_drawer" -> {
            // The width default is 80, giving 0.8. Height is always the full screen.
            val widthFraction = (mobileDisplay?.drawerConfig?.widthPercent ?: 80) / 100f
            // The default 0 gives square corners. Only the end-side corners are rounded, because
            // the drawer hugs the start edge.
            val cornerRadius = mobileDisplay?.drawerConfig?.cornerRadius ?: 0

            // Scrim taps dismiss only when dismissal is allowed
            val dismissModifier = if (accessControl != "restricted" && mobileDisplay?.interceptBackButton != true) {
                // This uses the same gating as the popup scrim. It is computed before the Box
                // instead of inside it, with equal effect.
                Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { onDismiss() },
                )
            } else {
                Modifier
            }

            // The Surface below overrides TopStart with CenterStart. Since it fills the height,
            // both place it flush against the start edge.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Scrim
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.4f))
                        .then(dismissModifier),
                )

                // Drawer surface
                Surface(
                    modifier = Modifier
                        .width(LocalConfiguration.current.screenWidthDp.dp * widthFraction)
                        .fillMaxHeight()
                        .align(Alignment.CenterStart),
                    shape = RoundedCornerShape(topEnd = cornerRadius.dp, bottomEnd = cornerRadius.dp),
                    tonalElevation = 6.dp,
                    shadowElevation = 8.dp,
                ) {
                    // The drawer content receives the same arguments as the popup content.
                    SurveyContent(
                        config = config,
                        onSubmit = onSubmit,
                        onDismiss = onDismiss,
                        accessControl = accessControl,
                        onAnswerChanged = onAnswerChanged,
                        onPageViewed = onPageViewed,
                        onQuestionAnswered = onQuestionAnswered,
                        initialAnswers = initialAnswers,
                        initialPageIndex = initialPageIndex,
                        onDraftChanged = onDraftChanged,
                    )
                }
            }
        }
        else -> {
            // full_screen (default)
            Surface(
                modifier = Modifier.fillMaxSize(),
            ) {
                // Full screen has no scrim and no tap-outside dismissal, so leaving depends only
                // on what SurveyContent offers.
                SurveyContent(
                    config = config,
                    onSubmit = onSubmit,
                    onDismiss = onDismiss,
                    accessControl = accessControl,
                    onAnswerChanged = onAnswerChanged,
                    onPageViewed = onPageViewed,
                    onQuestionAnswered = onQuestionAnswered,
                    initialAnswers = initialAnswers,
                    initialPageIndex = initialPageIndex,
                    onDraftChanged = onDraftChanged,
                )
            }
        }
    }
}
