/*
 * Renders one survey page inside an animated-visibility content slot: a header with the survey
 * name and an optional close control, a page progress bar, a list of questions, a validation
 * message and back and forward buttons. One class holds the page data, the callbacks and shared
 * Compose state objects as constructor fields. Its invoke function reads these fields while
 * composing and writes them from click and answer handlers. Answer edits go through handleAnswer,
 * back navigation lowers currentPageIndex and then calls onPageTransition, and the forward button
 * defers to handleNext. All three share the same answers map, timing maps and flags, so their
 * writes drive recomposition.
 */
package io.selrator.survey.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.selrator.survey.SurveyAnswer
import io.selrator.survey.SurveyConfig
import io.selrator.survey.SurveyLocalization
import io.selrator.survey.SurveyPageConfig
import io.selrator.survey.SurveyQuestionConfig
import io.selrator.survey.SurveySettingsHelper

/**
 * The MutableState, MutableIntState, MutableLongState and SnapshotStateMap fields are shared with
 * the caller, and writing them triggers recomposition of every reader. The plain fields, such as
 * currentPage, sortedQuestions, canProceed and isLastPage, are fixed when the instance is built.
 * They do not follow later changes to currentPageIndex on their own.
 */
private class SurveyPageContent(
    private val sortedPages: List<SurveyPageConfig>,
    private val colorScheme: ColorScheme,
    private val allowScrolling: Boolean?,
    private val config: SurveyConfig,
    private val txtColor: Color?,
    private val accessControl: String,
    private val onDismiss: () -> Unit,
    private val hasDismissed: MutableState<Boolean>,
    private val currentPageIndex: MutableIntState,
    private val currentPage: SurveyPageConfig,
    private val sortedQuestions: List<SurveyQuestionConfig>,
    private val answers: SnapshotStateMap<String, SurveyAnswer>,
    private val onQuestionAnswered: (String, String, Double) -> Unit,
    private val onAnswerChanged: (SurveyAnswer) -> Unit,
    private val onDraftChanged: ((Map<String, SurveyAnswer>, Int) -> Unit)?,
    private val radius: Double,
    private val locale: String,
    private val otherTexts: SnapshotStateMap<String, String>,
    private val questionStartTimes: SnapshotStateMap<String, Long>,
    private val showValidationError: MutableState<Boolean>,
    private val settings: SurveySettingsHelper,
    private val onPageViewed: ((String, Int) -> Unit)?,
    private val canProceed: Boolean,
    private val onSubmit: (List<SurveyAnswer>) -> Unit,
    private val isLastPage: Boolean,
    private val pageStartTime: MutableLongState,
    private val isSubmitting: MutableState<Boolean>,
    private val showThankYou: MutableState<Boolean>,
) {
    /**
     * The operator form lets an instance be called with function-call syntax, passing the caller's
     * AnimatedVisibilityScope.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Stacks the header, progress bar, page body, error text and navigation row top to bottom
        // at full width.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Top bar: survey name + close
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When txtColor is null, the text falls back to the theme's onSurface colour; the
                // same fallback is used for the other main texts.
                Text(
                    text = config.name,
                    color = txtColor ?: colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The close control is hidden only when accessControl equals "restricted" exactly
                // (case-sensitive); any other value shows it.
                if (accessControl != "restricted") {
                    IconButton(
                        onClick = {
                            if (!hasDismissed.value) {
                                // The flag is set before the callback, and the check above it
                                // means later taps once the flag is true never reach onDismiss
                                // again.
                                hasDismissed.value = true
                                // Because of the guard, this runs at most once for as long as
                                // hasDismissed stays true.
                                onDismiss()
                            }
                        },
                    ) {
                        // A single-character glyph serves as the close icon, sized and coloured
                        // like the survey name.
                        Text(
                            text = "\u2715",
                            color = txtColor ?: colorScheme.onSurface,
                            fontSize = 16.sp,
                        )
                    }
                }
            }

            // Progress indicator (multi-page only)
            if (sortedPages.size > 1) {
                // Progress is (index + 1) / pageCount; for example, index 0 of 4 pages gives 0.25
                // and index 3 gives 1.0. The bar only appears with two or more pages, so a single
                // page never shows a full bar.
                LinearProgressIndicator(
                    progress = {
                        (currentPageIndex.intValue + 1).toFloat() / sortedPages.size
                    },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(3.dp),
                    color = colorScheme.primary,
                )
            }

            // Page content
            Column(
                modifier =
                    Modifier
                        .weight(1f, fill = false)
                        .then(
                            if (allowScrolling != false) {
                                // Scrolling is on when allowScrolling is null or true; only an
                                // explicit false turns it off. With weight(1f, fill = false), the
                                // body takes at most the remaining height, which leaves room for
                                // the error text and buttons below.
                                Modifier.verticalScroll(rememberScrollState())
                            } else {
                                // An empty Modifier adds nothing, so the chain goes straight on to
                                // padding when scrolling is off.
                                Modifier
                            },
                        ).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Page title
                currentPage.title?.let { title ->
                    Text(
                        text = title,
                        color = txtColor ?: colorScheme.onSurface,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // copy(alpha = 0.7f) replaces the colour's alpha rather than scaling it, so a
                // custom txtColor is also drawn at 70 percent.
                currentPage.description?.let { desc ->
                    Text(
                        text = desc,
                        color = (txtColor ?: colorScheme.onSurfaceVariant).copy(alpha = 0.7f),
                        fontSize = 13.sp,
                    )
                }

                // Questions
                for (question in sortedQuestions) {
                    // The question id is captured by the closures below, so each question's
                    // callbacks read and write only its own map entries.
                    val key = question.id
                    // Reading the SnapshotStateMap during composition subscribes to it; the value
                    // is null until the question has an answer.
                    val existingAnswer = answers[key]
                    // Each answer goes to handleAnswer with every shared state and this question's
                    // key. Other-text edits skip handleAnswer and write straight into otherTexts.
                    SurveyQuestionRenderer(
                        question = question,
                        answer = existingAnswer,
                        onAnswer = { newAnswer ->
                            handleAnswer(
                                questionStartTimes = questionStartTimes,
                                answers = answers,
                                onAnswerChanged = onAnswerChanged,
                                onDraftChanged = onDraftChanged,
                                sortedQuestions = sortedQuestions,
                                onQuestionAnswered = onQuestionAnswered,
                                currentPageIndex = currentPageIndex.intValue,
                                setValidationError = { showValidationError.value = it },
                                questionId = key,
                                answer = newAnswer,
                            )
                        },
                        choices = resolvedChoices(settings, question),
                        accentColor = colorScheme.primary,
                        txtColor = txtColor,
                        radius = radius,
                        locale = locale,
                        otherText = otherTexts[key] ?: "",
                        onOtherTextChanged = { otherTexts[key] = it },
                    )
                }
            }

            // Validation error
            AnimatedVisibility(visible = showValidationError.value) {
                // The message is looked up by key for the current locale, and it fades in or out
                // whenever showValidationError changes. Both handleAnswer and handleNext receive
                // that flag.
                Text(
                    text = SurveyLocalization.string("survey.please_answer", locale),
                    color = colorScheme.error,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 20.dp),
                )
            }

            // Navigation buttons
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The back button appears only from the second page onward.
                if (currentPageIndex.intValue > 0) {
                    // The index is lowered before onPageTransition runs, so the transition sees
                    // the page being entered, not the one being left.
                    OutlinedButton(
                        onClick = {
                            currentPageIndex.intValue -= 1
                            onPageTransition(
                                questionStartTimes = questionStartTimes,
                                sortedPages = sortedPages,
                                onPageViewed = onPageViewed,
                                onDraftChanged = onDraftChanged,
                                answers = answers,
                                resetPageTime = { pageStartTime.longValue = it },
                                currentPageIndex = currentPageIndex.intValue,
                            )
                        },
                    ) {
                        Text(text = SurveyLocalization.string("survey.previous", locale))
                    }
                } else {
                    // Without this spacer on the first page, SpaceBetween would have only one
                    // child and the forward button would sit at the left instead of the right
                    // edge.
                    Spacer(Modifier.width(1.dp))
                }

                // handleNext gets the captured canProceed and isLastPage along with the shared
                // state. Disabling the button while isSubmitting is true blocks repeated taps
                // during a submission.
                Button(
                    onClick = {
                        handleNext(
                            canProceed = canProceed,
                            sortedQuestions = sortedQuestions,
                            answers = answers,
                            onSubmit = onSubmit,
                            sortedPages = sortedPages,
                            isLastPage = isLastPage,
                            setValidationError = { showValidationError.value = it },
                            setSubmitting = { isSubmitting.value = it },
                            setShowThankYou = { showThankYou.value = it },
                            setPageIndex = { currentPageIndex.intValue = it },
                            questionStartTimes = questionStartTimes,
                            onPageViewed = onPageViewed,
                            onDraftChanged = onDraftChanged,
                            resetPageTime = { pageStartTime.longValue = it },
                            currentPageIndex = currentPageIndex.intValue,
                        )
                    },
                    enabled = !isSubmitting.value,
                ) {
                    // The label key switches from the next label to the submit label on the last
                    // page.
                    Text(
                        text = SurveyLocalization.string(
                            if (isLastPage) "survey.submit" else "survey.next",
                            locale,
                        ),
                    )
                }
            }
        }
    }
}
