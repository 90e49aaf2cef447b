/*
 * Shows a survey in its own Compose activity. `launch` encodes the config as a JSON intent extra
 * and parks the submit and dismiss callbacks in companion fields; the other pending setters must
 * be called before the activity starts. `onCreate` reads the display style with a regex before
 * `super.onCreate` to adjust the window, moves every pending value into instance fields and clears
 * the statics, then decodes the config, installs the back handler and sets the content. The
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
import androidx.compose.material3.MaterialTheme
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
            if (Build.VERSION.SDK_INT >= 21) {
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
