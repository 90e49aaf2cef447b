/*
 * Renders a survey as a themed Compose screen, moving from an optional welcome screen through one
 * or more pages of questions to submission and a thank-you overlay that dismisses itself.
 * SurveyContent holds all mutable state: page index, answers, "other" texts, timers and flags. It
 * hands that state to the private helpers as maps and setter lambdas, so handleAnswer, handleNext
 * and onPageTransition change screen state without owning it. Answers flow from
 * SurveyQuestionRenderer through handleAnswer into the shared map. The Next or Submit button runs
 * handleNext, which checks required answers, applies the first logic rule that fires, then moves
 * pages through onPageTransition or submits, reporting page views, answer durations and draft
 * snapshots to the host.
 */
package io.selrator.survey.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.selrator.survey.SurveyAnswer
import io.selrator.survey.SurveyChoiceConfig
import io.selrator.survey.SurveyConfig
import io.selrator.survey.SurveyLocalization
import io.selrator.survey.SurveyPageConfig
import io.selrator.survey.SurveyQuestionConfig
import io.selrator.survey.SurveySettingsHelper
import io.selrator.survey.SurveyThemeConfig
import io.selrator.survey.evaluateLogicRules
import io.selrator.survey.orderChoices

import kotlin.random.Random

import kotlinx.coroutines.delay

/**
 * Internal content view for rendering a survey campaign.
 */
@Composable
fun SurveyContent(
    config: SurveyConfig,
    onSubmit: (List<SurveyAnswer>) -> Unit,
    onDismiss: () -> Unit,
    accessControl: String? = config.mobile_display?.accessControl,
    allowScrolling: Boolean? = config.mobile_display?.allowScrolling,
    onAnswerChanged: ((SurveyAnswer) -> Unit)? = null,
    onPageViewed: ((String, Int) -> Unit)? = null,
    onQuestionAnswered: ((String, String, Double) -> Unit)? = null,
    initialAnswers: Map<String, SurveyAnswer>? = null,
    initialPageIndex: Int? = null,
    onDraftChanged: ((Map<String, SurveyAnswer>, Int) -> Unit)? = null
) {
    // Both helpers are rebuilt only when the config instance changes, so the colors derived from
    // them below stay stable across recompositions.
    val settings = remember(config) { SurveySettingsHelper.fromSettings(config.settings) }
    val theme = remember(config) { SurveyThemeConfig.fromSettings(config.settings) }
    val locale = settings.locale

    // Each color is null when its hex string is missing or malformed, and null means each use site
    // falls back to a Material theme color.
    val accentColor = remember(theme) { parseHexColor(theme.primaryColor) }
    val bgColor = remember(theme) { parseHexColor(theme.backgroundColor) }

    val txtColor = remember(theme) { parseHexColor(theme.textColor) }

    // Corner radius passed to the question renderers, defaulting to 8 when the theme leaves it
    // unset.
    val radius = theme.borderRadius ?: 8.0

    // State
    var currentPageIndex by remember { mutableIntStateOf(initialPageIndex ?: 0) }
    // Seeded from initialAnswers only on first composition, since remember has no key. Keyed by
    // question id, so answering a question again replaces its earlier answer.
    val answers = remember {
        mutableStateMapOf<String, SurveyAnswer>().apply {
            initialAnswers?.let { putAll(it) }
        }
    }
    // Set when a submit starts; both button layouts read it to disable themselves and show a
    // spinner.
    var isSubmitting by remember { mutableStateOf(false) }
    var showThankYou by remember { mutableStateOf(false) }
    // Guards `onDismiss` against double-firing — the auto-dismiss timer in
    // the thank-you LaunchedEffect and the "Close" button can both reach this
    // callback.
    var hasDismissed by remember { mutableStateOf(false) }
    // Raised by handleNext when required questions are unanswered. Cleared by any new answer or by
    // moving back a page.
    var showValidationError by remember { mutableStateOf(false) }
    // Starts visible only when settings define a welcome screen; its Start action is the one place
    // this is cleared.
    var showWelcomeScreen by remember { mutableStateOf(settings.welcomeScreen != null) }

    // Other field texts
    val otherTexts = remember { mutableStateMapOf<String, String>() }

    // Per-question timing
    var pageStartTime by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Maps question id to the time its page was shown. handleAnswer subtracts this value to get a
    // duration, so a question with no entry produces no duration event.
    val questionStartTimes = remember { mutableStateMapOf<String, Long>() }

    // Sorted pages
    val sortedPages = remember(config) {
        // page_order decides navigation order, and every index below refers to this sorted list,
        // not to config.pages.
        config.pages.sortedBy { it.page_order }
    }

    // An index outside the page list renders nothing at all. That includes any index when the
    // survey has no pages.
    val currentPage = sortedPages.getOrNull(currentPageIndex) ?: return

    // The seed is the page id's hash, so a page's shuffled order is identical on every
    // recomposition and every time the page is shown again.
    val sortedQuestions = remember(currentPage, settings) {
        val sorted = currentPage.questions.sortedBy { it.question_order }
        if (settings.shuffleQuestions) {
            sorted.shuffled(Random(currentPage.id.hashCode()))
        } else {
            sorted
        }
    }

    // Depends only on the index in sorted order, so a logic rule that skips straight to the final
    // page shows Submit there.
    val isLastPage = currentPageIndex == sortedPages.size - 1
    // Link questions never block progress, even when flagged required. With no required questions
    // canProceed is true, because all() on an empty list is true.
    val requiredQuestions = sortedQuestions.filter { it.is_required && it.type != "link" }
    val canProceed = requiredQuestions.all { answers.containsKey(it.id) }

    // Start timing on appear + fire page_viewed
    LaunchedEffect(showWelcomeScreen) {
        // Keyed on the welcome screen, this runs once the starting page is shown: on first
        // composition, or when Start hides the welcome screen. It times and reports just the
        // starting page. Later page changes repeat this work through onPageTransition or the
        // Previous handler.
        if (showWelcomeScreen) return@LaunchedEffect
        pageStartTime = System.currentTimeMillis()
        sortedQuestions.forEach { questionStartTimes[it.id] = System.currentTimeMillis() }
        // Reports the page at the current index, which is initialPageIndex when one was given.
        onPageViewed?.invoke(sortedPages[currentPageIndex].id, currentPageIndex)
    }

    // Build custom color scheme from hex colors
    val baseColorScheme = MaterialTheme.colorScheme
    // Only primary and its two companions are overridden; every other role keeps the surrounding
    // theme's value. Example: accent #3366CC gives white text on that blue and a primaryContainer
    // of the same blue at 15% alpha.
    val customColorScheme = if (accentColor != null) {
        baseColorScheme.copy(
            primary = accentColor,
            onPrimary = Color.White,
            primaryContainer = accentColor.copy(alpha = 0.15f)
        )
    } else {
        baseColorScheme
    }

    MaterialTheme(colorScheme = customColorScheme) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (bgColor != null) Modifier.background(bgColor) else Modifier)
        ) {
            // Welcome screen
            AnimatedVisibility(
                visible = showWelcomeScreen && settings.welcomeScreen != null,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // The non-null assertion relies on the visible condition above also checking
                // welcomeScreen, so this block is only composed when it is set.
                WelcomeScreenContent(
                    screen = settings.welcomeScreen!!,
                    textColor = txtColor,
                    accentColor = customColorScheme.primary,
                    onStart = {
                        showWelcomeScreen = false
                    }
                )
            }

            // Thank you overlay
            LaunchedEffect(showThankYou) {
                // Runs when showThankYou becomes true, then after 5 seconds dismisses unless Close
                // already did. If showThankYou changes or the screen leaves composition first, the
                // coroutine is cancelled and this dismissal never happens.
                if (showThankYou) {
                    delay(5000)
                    if (!hasDismissed) {
                        hasDismissed = true
                        onDismiss()
                    }
                }
            }

            AnimatedVisibility(
                visible = showThankYou,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                ThankYouContent(
                    settings = settings,
                    textColor = txtColor,
                    accentColor = customColorScheme.primary ,
                    locale = locale
                )
            }

            // Main survey content
            AnimatedVisibility(
                visible = !showThankYou && !showWelcomeScreen,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // Scrolling stays on unless allowScrolling is explicitly false, so a null setting
                // still scrolls. maxHeight, when given, is read as dp and caps the scrolling
                // area, so taller content scrolls within it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (config.mobile_display?.maxHeight != null) {
                                Modifier.heightIn(max = config.mobile_display!!.maxHeight!!.dp)
                            } else Modifier
                        )
                        .then(
                            if (allowScrolling == false) Modifier
                            else Modifier.verticalScroll(rememberScrollState())
                        )
                ) {
                    // Header
                    val hdrAlign = when (accessControl) {
                        "left" -> Alignment.Start
                        "right" -> Alignment.End
                        else -> Alignment.CenterHorizontally
                    }
                    // accessControl picks the header alignment: "left" and "right" map to start
                    // and end, and any other value, including null, centers it.
                    Column(horizontalAlignment = hdrAlign, modifier = Modifier.fillMaxWidth()) {
                        // Survey name
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(
                                text = config.name,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = txtColor ?: MaterialTheme.colorScheme.onSurface,
                                modifier = Modifier.weight(1f)
                            )
                            // Shares the hasDismissed guard with the thank-you timer, so onDismiss
                            // runs at most once across these two paths.
                            IconButton(onClick = {
                                if (!hasDismissed) {
                                    hasDismissed = true
                                    onDismiss()
                                }
                            }) {
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = "Close",
                                    tint = txtColor ?: MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }

                        // Progress bar
                        if (settings.showProgressBar && sortedPages.size > 1) {
                            // Shown only for surveys with more than one page. The current page
                            // counts as done, so page 2 of 4 reads (1 + 1) / 4 = 0.5 and the last
                            // page reads 1.0.
                            LinearProgressIndicator(
                                progress = { (currentPageIndex + 1).toFloat() / sortedPages.size },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp),
                                color = customColorScheme.primary,
                                trackColor = customColorScheme.surfaceVariant
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                        }
                    }

                    // Questions
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(24.dp)
                    ) {
                        // Both branches render the same question with the same answer handling.
                        // The animateTransitions branch only adds a faint divider below each
                        // question.
                        sortedQuestions.forEach { question ->
                            if (settings.animateTransitions) {
                                // Choices come from resolvedChoices rather than the renderer's
                                // default, so the shuffleOptions setting takes effect here.
                                SurveyQuestionRenderer(
                                    question = question,
                                    answer = answers[question.id],
                                    onAnswer = { answer ->
                                        handleAnswer(
                                            questionStartTimes, answers, onAnswerChanged, onDraftChanged, sortedQuestions, onQuestionAnswered,
                                            { showValidationError = it },
                                            question.id, answer, currentPageIndex
                                        )
                                    },
                                    txtColor = txtColor,
                                    accentColor = customColorScheme.primary,
                                    radius = radius,
                                    locale = locale,
                                    choices = resolvedChoices(settings, question),
                                    otherText = otherTexts[question.id] ?: "",
                                    onOtherTextChanged = { otherTexts[question.id] = it }
                                )
                                HorizontalDivider(
                                    modifier = Modifier.padding(top = 16.dp),
                                    color = customColorScheme.onSurfaceVariant.copy(alpha = 0.1f)
                                )
                            } else {
                                SurveyQuestionRenderer(
                                    question = question,
                                    answer = answers[question.id],
                                    onAnswer = { answer ->
                                        handleAnswer(
                                            questionStartTimes, answers, onAnswerChanged, onDraftChanged, sortedQuestions, onQuestionAnswered,
                                            { showValidationError = it },
                                            question.id, answer, currentPageIndex
                                        )
                                    },
                                    txtColor = txtColor,
                                    accentColor = customColorScheme.primary,
                                    radius = radius,
                                    locale = locale,
                                    choices = resolvedChoices(settings, question),
                                    otherText = otherTexts[question.id] ?: "",
                                    onOtherTextChanged = { otherTexts[question.id] = it }
                                )
                            }
                        }
                    }

                        // Validation error
                        if (showValidationError) {
                            // Text comes from SurveyLocalization through localize, using the
                            // survey's locale.
                            Text(
                                text = localize(locale, "survey.please_answer"),
                                fontSize = 11.sp,
                                color = MaterialTheme.colorScheme.error,
                                modifier = Modifier.padding(horizontal = 16.dp)
                            )
                        }

                        // One question at a time nav
                        if (settings.oneQuestionAtATime) {
                            // Step-style navigation: a Previous button from the second page on,
                            // plus a Next or Submit button that shares handleNext with the
                            // multi-page layout.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                if (currentPageIndex > 0) {
                                    // Going back repeats onPageTransition's steps inline against
                                    // the decremented index. It evaluates no logic rules, so it
                                    // always goes to the previous page in sorted order, even after
                                    // a rule skipped ahead.
                                    OutlinedButton(
                                        onClick = {
                                            currentPageIndex -= 1
                                            pageStartTime = System.currentTimeMillis()
                                            val newPage = sortedPages[currentPageIndex]
                                            questionStartTimes.clear()
                                            newPage.questions.forEach { questionStartTimes[it.id] = System.currentTimeMillis() }
                                            onPageViewed?.invoke(newPage.id, currentPageIndex)
                                            onDraftChanged?.invoke(answers, currentPageIndex)
                                            showValidationError = false
                                        },
                                        modifier = Modifier.weight(1f)
                                    ) {
                                        Icon(Icons.Default.ChevronLeft, null, modifier = Modifier.size(16.dp))
                                        Spacer(modifier = Modifier.width(4.dp))
                                        Text(localize(locale, "survey.previous"), maxLines = 1)
                                    }
                                }

                                // Disabled while submitting or while any required question on the
                                // page lacks an answer.
                                Button(
                                    onClick = {
                                        handleNext(
                                            canProceed, sortedQuestions, answers, onSubmit, sortedPages,
                                            isLastPage, { showValidationError = it }, { isSubmitting = it },
                                            { showThankYou = it }, { currentPageIndex = it }, questionStartTimes,
                                            onPageViewed, onDraftChanged, { pageStartTime = it }, currentPageIndex
                                        )
                                    },
                                    enabled = !isSubmitting && canProceed,
                                    modifier = Modifier.weight(1f)
                                ) {
                                    // While submitting, the spinner replaces the chevron, but the
                                    // label stays.
                                    if (isSubmitting) {
                                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                                    } else if (!isLastPage) {
                                        Icon(Icons.Default.ChevronRight, null, modifier = Modifier.size(16.dp))
                                        Spacer(modifier = Modifier.width(4.dp))
                                    }
                                    // The label follows isLastPage only, even though a logic rule
                                    // on this page may still end or redirect the survey.
                                    Text(if (isLastPage) localize(locale, "survey.submit") else localize(locale, "survey.next"), maxLines = 1)
                                }
                            }
                        } else {
                            // Multi-page mode
                            Button(
                                onClick = {
                                    handleNext(
                                        canProceed, sortedQuestions, answers, onSubmit, sortedPages,
                                        isLastPage, { showValidationError = it }, { isSubmitting = it },
                                        { showThankYou = it }, { currentPageIndex = it }, questionStartTimes,
                                        onPageViewed, onDraftChanged, { pageStartTime = it }, currentPageIndex
                                    )
                                },
                                enabled = !isSubmitting && canProceed,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = customColorScheme.primary
                                )
                            ) {
                                if (isSubmitting) {
                                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                                }
                                // Multi-page mode uses the "survey.continue" key where step mode
                                // uses "survey.next".
                                Text(text = if (isLastPage) localize(locale, key = "survey.submit") else localize(locale, key = "survey.continue"))
                            }
                        }

                        // Branding
                        if (config.mobile_display?.showBranding ?: config.mobile_display?.showPowered ?: true) {
                            // showBranding wins when set, and showPowered is consulted only when
                            // showBranding is null. Branding shows when both are null or when
                            // mobile_display is absent.
                            Text(
                                text = "Powered by Example Surveys",
                                fontSize = 10.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 8.dp),
                                textAlign = TextAlign.Center
                            )
                        }
                }
            }
        }
    }
}

/**
 * Renders a single survey question based on its type.
 */
@Composable
fun SurveyQuestionRenderer(
    question: SurveyQuestionConfig,
    answer: SurveyAnswer?,
    onAnswer: (SurveyAnswer) -> Unit,
    choices: List<SurveyChoiceConfig> = question.choices.sortedBy { it.choice_order },
    accentColor: Color = MaterialTheme.colorScheme.primary,
    txtColor: Color? = null,
    radius: Double = 8.0,
    locale: String? = null,
    otherText: String = "",
    onOtherTextChanged: ((String) -> Unit)? = {}
) {
    // Lays out a title row, an optional description, then an answer widget picked by
    // question.type.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(
                text = question.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = txtColor ?: MaterialTheme.colorScheme.onSurface
            )
            // Required questions get a trailing asterisk in the theme's error color.
            if (question.is_required) {
                Text(text = "*", color = MaterialTheme.colorScheme.error)
            }
        }

        question.description?.let {
            // Drawn at 60% alpha of the text color, or of onSurfaceVariant when no text color is
            // given.
            Text(
                text = it,
                fontSize = 12.sp,
                color = (txtColor ?: MaterialTheme.colorScheme.onSurfaceVariant).copy(alpha = 0.6f)
            )
        }

        // Most renderers receive only the answer field their type stores: answer_text for text and
        // boolean, choice_id for multiple choice and dropdown, answer_number for the numeric
        // scales. multi_select, link, matrix and ranking get the whole answer.
        when (question.type) {
            "text" -> TextRenderer(question, answer?.answer_text ?: "", onAnswer, txtColor, radius, locale)
            "multiple_choice" -> MultipleChoiceRenderer(question, answer?.choice_id, onAnswer, choices, accentColor, txtColor, radius, otherText, onOtherTextChanged, locale)
            "multi_select" -> MultiSelectRenderer(question, answer, onAnswer, choices, accentColor, txtColor, radius, otherText, onOtherTextChanged, locale)
            "dropdown" -> DropdownRenderer(question, answer?.choice_id, onAnswer, choices, txtColor, radius, locale)
            "boolean" -> BooleanRenderer(question, answer?.answer_text, onAnswer, accentColor, txtColor, radius, locale)
            "slider" -> SliderRenderer(question, answer?.answer_number, onAnswer, accentColor, txtColor, locale)
            "rating" -> RatingRenderer(question, answer?.answer_number, onAnswer, accentColor)
            "nps" -> NPSRenderer(question, answer?.answer_number, onAnswer, accentColor, txtColor, locale)
            "thumbs" -> ThumbsRenderer(question, answer?.answer_number, onAnswer, accentColor, radius)
            "emoji" -> EmojiRenderer(question, answer?.answer_number, onAnswer, accentColor, txtColor)
            "link" -> LinkRenderer(question, answer, onAnswer, accentColor)
            "matrix" -> MatrixRenderer(question, answer, onAnswer, accentColor, txtColor, locale)
            "ranking" -> RankingRenderer(question, answer, onAnswer, choices, accentColor, txtColor, radius, locale)
            else -> {
                // Unrecognised types show a placeholder naming the type instead of an input.
                Text(
                    text = "Unsupported: ${question.type}",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

// === Helpers ===

internal fun resolvedChoices(settings: SurveySettingsHelper, question: SurveyQuestionConfig): List<SurveyChoiceConfig> {
    // Choices are put in choice_order first, so orderChoices always starts from the same base
    // list. It also receives the question id along with the shuffleOptions flag.
    val sorted = question.choices.sortedBy { it.choice_order }
    return orderChoices(sorted, question.id, settings.shuffleOptions)
}

/**
 * Accepts exactly six hex digits after stripping leading '#' characters and returns an opaque
 * color. It returns null for null input, any other length, or text that is not hex. Example:
 * "#FF8000" gives 0xFF8000, so red = 255/255 = 1.0, green = 0x80/255 ≈ 0.50 and blue = 0.
 * Eight-digit values carrying alpha fail the length check.
 */
fun parseHexColor(hex: String?): Color? {
    if (hex == null) return null
    val clean = hex.trimStart('#')
    if (clean.length != 6) return null
    val color = clean.toLongOrNull(16) ?: return null
    return Color(
        red = ((color shr 16) and 0xFF) / 255f,
        green = ((color shr 8) and 0xFF) / 255f,
        blue = (color and 0xFF) / 255f
    )
}

/**
 * Call sites pass the locale first; lookup and any fallback are left to SurveyLocalization.
 */
private fun localize(locale: String?, key: String): String {
    return SurveyLocalization.string(key, locale)
}

/**
 * Records one answer: reports how long the question took, stores the answer, notifies the host
 * twice and clears the validation error. It runs on every change, so a question edited several
 * times reports a duration each time, each measured from when its page was shown.
 */
internal fun handleAnswer(
    questionStartTimes: MutableMap<String, Long>,
    answers: MutableMap<String, SurveyAnswer>,
    onAnswerChanged: ((SurveyAnswer) -> Unit)?,
    onDraftChanged: ((Map<String, SurveyAnswer>, Int) -> Unit)?,
    sortedQuestions: List<SurveyQuestionConfig>,
    onQuestionAnswered: ((String, String, Double) -> Unit)?,
    setValidationError: (Boolean) -> Unit,
    questionId: String,
    answer: SurveyAnswer,
    currentPageIndex: Int
) {
    // Fire question_answered event with duration
    val startTime = questionStartTimes[questionId]
    if (startTime != null) {
        // Measured in milliseconds as a Double from page display to this answer. Example: a page
        // shown at 10,000 ms and answered at 13,500 ms reports 3500.0.
        val durationMs = (System.currentTimeMillis() - startTime).toDouble()
        // The elvis branch reports type "unknown" when no question on the current page has this
        // id. A found question whose type is null also reports "unknown".
        sortedQuestions.find { it.id == questionId }?.let { q ->
            onQuestionAnswered?.invoke(questionId, q.type ?: "unknown", durationMs)
        } ?: onQuestionAnswered?.invoke(questionId, "unknown", durationMs)
    }

    // The map is written before both callbacks, so onDraftChanged already sees the new answer.
    answers[questionId] = answer
    onAnswerChanged?.invoke(answer)
    // Passes the state map itself together with the current page index.
    onDraftChanged?.invoke(answers, currentPageIndex)
    setValidationError(false)
}

/**
 * Resets per-page timing and notifies the host after a page change. Callers set the index first
 * and pass that same index here, because this reads the new page by its index rather than from
 * state.
 */
internal fun onPageTransition(
    questionStartTimes: MutableMap<String, Long>,
    sortedPages: List<SurveyPageConfig>,
    onPageViewed: ((String, Int) -> Unit)?,
    onDraftChanged: ((Map<String, SurveyAnswer>, Int) -> Unit)?,
    answers: MutableMap<String, SurveyAnswer>,
    resetPageTime: (Long) -> Unit,
    currentPageIndex: Int
) {
    resetPageTime(System.currentTimeMillis())
    // Drops the previous page's timers before the new page's questions are seeded.
    questionStartTimes.clear()
    val newPage = sortedPages[currentPageIndex]
    // Every question on the new page gets the same start time, whatever its shuffled position.
    newPage.questions.forEach { questionStartTimes[it.id] = System.currentTimeMillis() }
    onPageViewed?.invoke(newPage.id, currentPageIndex)
    // The host's draft pairs the current answers with the page now shown.
    onDraftChanged?.invoke(answers, currentPageIndex)
}

/**
 * Decides what Next or Submit does. It blocks on missing required answers; otherwise it follows
 * the first logic rule that fires on this page; otherwise it advances one page, or submits on the
 * last one. It changes screen state only through the setter lambdas SurveyContent passes in.
 */
internal fun handleNext(
    canProceed: Boolean,
    sortedQuestions: List<SurveyQuestionConfig>,
    answers: MutableMap<String, SurveyAnswer>,
    onSubmit: (List<SurveyAnswer>) -> Unit,
    sortedPages: List<SurveyPageConfig>,
    isLastPage: Boolean,
    setValidationError: (Boolean) -> Unit,
    setSubmitting: (Boolean) -> Unit,
    setShowThankYou: (Boolean) -> Unit,
    setPageIndex: (Int) -> Unit,
    questionStartTimes: MutableMap<String, Long>,
    onPageViewed: ((String, Int) -> Unit)?,
    onDraftChanged: ((Map<String, SurveyAnswer>, Int) -> Unit)?,
    resetPageTime: (Long) -> Unit,
    currentPageIndex: Int
) {
    if (!canProceed) {
        // Shows the "please answer" message and leaves the page and answers unchanged.
        setValidationError(true)
        return
    }

    // Evaluate logic rules
    for (question in sortedQuestions) {
        // Questions are checked in displayed order, which may be shuffled, and the first one whose
        // rules yield an action decides. An unanswered question passes null to evaluateLogicRules.
        val currentAnswer = answers[question.id]
        val action = evaluateLogicRules(question.logic_rules, currentAnswer)
        if (action != null) {
            when (action.action) {
                "skip_to_question" -> {
                    // Jumps to the page that contains the target question, not to the question
                    // itself. When no page holds the target, the loop moves on to later questions.
                    val targetPageIndex = sortedPages.indexOfFirst { page ->
                        page.questions.any { it.id == action.targetId }
                    }
                    if (targetPageIndex >= 0) {
                        setPageIndex(targetPageIndex)
                        onPageTransition(questionStartTimes, sortedPages, onPageViewed, onDraftChanged, answers, resetPageTime, targetPageIndex)
                        // Returning here skips the remaining questions' rules and the default
                        // advance below.
                        return
                    }
                }
                "skip_to_page" -> {
                    // A target page id that matches no page falls through, just like a missing
                    // question target.
                    val targetPageIndex = sortedPages.indexOfFirst { it.id == action.targetId }
                    if (targetPageIndex >= 0) {
                        setPageIndex(targetPageIndex)
                        onPageTransition(questionStartTimes, sortedPages, onPageViewed, onDraftChanged, answers, resetPageTime, targetPageIndex)
                        return
                    }
                }
                "end_survey" -> {
                    // Ends early with every answer gathered so far, including answers from earlier
                    // pages. It then shows the thank-you screen, whose timer later dismisses.
                    setSubmitting(true)
                    onSubmit(answers.values.toList())
                    setShowThankYou(true)
                    return
                }
            }
        }
    }

    // Reached when no rule fired, or when every fired rule had a missing target or an action not
    // handled above. The last page submits; any other page moves to the next page in sorted order.
    if (isLastPage) {
        setSubmitting(true)
        // Collected from the shared map, so answers from every visited page go out in one list.
        onSubmit(answers.values.toList())
        setShowThankYou(true)
    } else {
        val newIndex = currentPageIndex + 1
        setPageIndex(newIndex)
        onPageTransition(questionStartTimes, sortedPages, onPageViewed, onDraftChanged, answers, resetPageTime, newIndex)
    }
}
