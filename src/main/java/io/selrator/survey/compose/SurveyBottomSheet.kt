/*
 * Hosts the survey in a Material 3 modal bottom sheet. Corner radius and access control come from
 * the config's mobile_display settings. All callbacks and any restored draft answers and page
 * index are passed through to SurveyContent. When access control is "restricted", dismiss requests
 * from the sheet are ignored, the default sheet state refuses to hide, and the drag handle slot is
 * empty; otherwise the standard drag handle shows.
 */
package io.selrator.survey.compose

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import io.selrator.survey.SurveyAnswer
import io.selrator.survey.SurveyConfig

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SurveyBottomSheet(
    config: SurveyConfig,
    onSubmit: (List<SurveyAnswer>) -> Unit,
    onDismiss: () -> Unit,
    // A restricted sheet refuses to move to Hidden, so a swipe down cannot hide it.
    sheetState: SheetState = rememberModalBottomSheetState(
        confirmValueChange = { it != SheetValue.Hidden || config.mobile_display?.accessControl != "restricted" }
    ),
    onAnswerChanged: ((SurveyAnswer) -> Unit)? = null,
    onPageViewed: ((String, Int) -> Unit)? = null,
    onQuestionAnswered: ((String, String, Double) -> Unit)? = null,
    onDraftChanged: ((answers: Map<String, SurveyAnswer>, pageIndex: Int) -> Unit)? = null,
    initialAnswers: Map<String, SurveyAnswer>? = null,
    initialPageIndex: Int? = null,
) {
    val mobileDisplay = config.mobile_display
    // Falls back to 16 dp when mobile_display, sheetConfig or cornerRadius is null.
    val cornerRadius = mobileDisplay?.sheetConfig?.cornerRadius ?: 16
    // Only the exact value "restricted" locks the sheet. Null or any other value leaves it
    // dismissible.
    val isRestricted = mobileDisplay?.accessControl == "restricted"

    // In restricted mode onDismissRequest is a no-op lambda, so the sheet never calls onDismiss
    // through this path.
    ModalBottomSheet(
        onDismissRequest = if (isRestricted) { {} } else onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = cornerRadius.dp, topEnd = cornerRadius.dp),
        dragHandle = if (isRestricted) {
            // No drag handle when dismissal is restricted
            {}
        } else { { BottomSheetDefaults.DragHandle() } },
    ) {
        // accessControl is narrowed to either "restricted" or null. onDismiss is still passed here
        // in restricted mode.
        SurveyContent(
            config = config,
            onSubmit = onSubmit,
            onDismiss = onDismiss,
            accessControl = if (isRestricted) "restricted" else null,
            onAnswerChanged = onAnswerChanged,
            onPageViewed = onPageViewed,
            onQuestionAnswered = onQuestionAnswered,
            initialAnswers = initialAnswers,
            initialPageIndex = initialPageIndex,
            onDraftChanged = onDraftChanged,
        )
    }
}
