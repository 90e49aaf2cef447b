/*
 * Chooses how a survey is shown on a phone from the optional mobile display settings, then wraps
 * the survey UI in that container. The "sheet" style hands everything to SurveyBottomSheet. The
 * popup and drawer styles draw a tinted full-screen scrim and place SurveyContent in a sized
 * Surface. Any other style fills the screen. Every branch forwards the same submit, dismiss,
 * analytics and draft callbacks, plus any restored answers and page index, unchanged.
 */
package io.selrator.survey.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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

@Composable
private fun SurveyActivityContent(
    config: SurveyConfig,
    mobileDisplay: SurveyMobileDisplayConfig?,
    onSubmit: (List<SurveyAnswer>) -> Unit,
    onDismiss: () -> Unit,
    onAnswerChanged: ((SurveyAnswer) -> Unit)? = null,
    onPageViewed: ((pageId: String, pageIndex: Int) -> Unit)? = null,
    onQuestionAnswered: ((pageId: String, questionId: String, responseTimeMs: Double) -> Unit)? = null,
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
