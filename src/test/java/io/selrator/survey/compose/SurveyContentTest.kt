/*
 * Composes SurveyContent and SurveyBottomSheet directly in the rule's own activity, without a host
 * or SurveyActivity. Each test decodes a config, shows it with onSubmit appending to submitted,
 * and moves through the pages by clicking visible button labels. Together the tests cover the
 * welcome screen, gating on required questions, the progress bar, branding, scrolling within
 * maxHeight, back navigation in step mode, logic-rule branching and a restricted bottom sheet.
 */
package io.selrator.survey.compose

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import io.selrator.survey.SurveyAnswer
import io.selrator.survey.SurveyConfig
import io.selrator.survey.twoPageSurvey
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SurveyContentTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Holds every answer passed to onSubmit during a test; separate submissions are appended into
     * one flat list.
     */
    private val submitted = mutableListOf<SurveyAnswer>()

    private fun show(json: String) {
        val config = Json.decodeFromString(SurveyConfig.serializer(), json)
        rule.setContent { SurveyContent(config = config, onSubmit = { submitted += it }, onDismiss = {}) }
    }

    /**
     * Matches any node that reports a progress range, which here means the progress bar.
     */
    private val progressBar = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    @Test
    fun welcomeThenPagesInOrderWithRequiredQuestionsProgressAndBranding() {
        show(twoPageSurvey(settings = """{"welcomeScreen": {"title": "Hello", "buttonText": "Go"}}""",
            display = """{"maxHeight": 120}"""))
        // While the welcome screen shows, the first page is not composed until "Go" is pressed.
        rule.onNodeWithText("Favourite drink?").assertDoesNotExist()
        rule.onNodeWithText("Go").performClick()
        // Continue stays disabled until the required q1 has an answer.
        rule.onNodeWithText("Continue").assertIsNotEnabled()
        rule.onNode(progressBar).assertExists()
        rule.onNodeWithText("Powered by Example Surveys").assertExists()
        // With maxHeight 120 the content must scroll, so some node has to report a vertical scroll
        // range whose maximum is above zero.
        rule.onNode(SemanticsMatcher("scrolls within maxHeight") {
            (it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.maxValue?.invoke() ?: 0f) > 0f
        }).assertExists()
        // performScrollTo is needed because the choice and the button can lie outside the 120
        // height.
        rule.onNodeWithText("Coffee").performScrollTo().performClick()
        rule.onNodeWithText("Continue").performScrollTo().assertIsDisplayed().assertIsEnabled().performClick()
        rule.onNodeWithText("Anything else?").assertExists()
        rule.onNodeWithText("Submit").performClick()
        rule.onNodeWithText("Thank you!").assertExists()
        assertEquals(listOf("coffee"), submitted.map { it.choice_id })
    }

    @Test
    fun stepModeGoesBackWithoutProgressOrBranding() {
        // With locale "es", the step buttons read "Siguiente" and "Anterior"; showBranding false
        // hides the powered-by line even though showPowered is true.
        show(twoPageSurvey(settings = """{"oneQuestionAtATime": true, "showProgressBar": false, "locale": "es"}""",
            display = """{"showBranding": false, "showPowered": true}"""))
        rule.onNode(progressBar).assertDoesNotExist()
        rule.onNodeWithText("Powered by Example Surveys").assertDoesNotExist()
        rule.onNodeWithText("Tea").performClick()
        rule.onNodeWithText("Siguiente").performClick()
        rule.onNodeWithText("Anterior").performClick()
        rule.onNodeWithText("Favourite drink?").assertExists()
    }

    /**
     * Builds one boolean question on p1 with a single rule ("equals true", plus the given action
     * and target), followed by two text pages, p2 and p3.
     */
    private fun rulesSurvey(action: String, target: String) = """
        {"id": "s", "pages": [
          {"id": "p1", "page_order": 1, "questions": [{"id": "q1", "text": "Pick", "type": "boolean",
            "logic_rules": [{"condition": "equals", "value": "true", "action": "$action", "target_id": "$target"}]}]},
          {"id": "p2", "page_order": 2, "questions": [{"id": "q2", "text": "Second page", "type": "text"}]},
          {"id": "p3", "page_order": 3, "questions": [{"id": "q3", "text": "Third page", "type": "text"}]}]}
    """

    @Test
    fun logicRulesSkipOrEndOrFallThrough() {
        // The config lives in state and key(config) rebuilds SurveyContent on each change, so
        // every case starts on page 1 with no answers.
        var config by mutableStateOf(Json.decodeFromString(SurveyConfig.serializer(), rulesSurvey("end_survey", "")))
        rule.setContent { key(config) { SurveyContent(config = config, onSubmit = { submitted += it }, onDismiss = {}) } }
        // end_survey reaches the thank-you screen, and skip_to_page or skip_to_question land on
        // p3. An unknown target falls through to the next page, p2.
        for ((action, target, expected) in listOf(
            Triple("end_survey", "", "Thank you!"), Triple("skip_to_page", "p3", "Third page"),
            Triple("skip_to_question", "q3", "Third page"), Triple("skip_to_page", "nowhere", "Second page"),
        )) {
            config = Json.decodeFromString(SurveyConfig.serializer(), rulesSurvey(action, target))
            // "Yes" sets the boolean answer to "true", so the rule's equals condition holds.
            rule.onNodeWithText("Yes").performClick()
            rule.onNodeWithText("Continue").performClick()
            rule.onNodeWithText(expected).assertExists()
        }
        // Only the end_survey case submits, once, with answer_text "true"; the skip cases never
        // reach Submit.
        assertEquals(listOf("true"), submitted.map { it.answer_text })
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Test
    fun restrictedBottomSheetStaysOnSwipeAndSubmits() {
        // Inserts a mobile_display with restricted access right after the id in the JSON.
        val restricted = rulesSurvey("end_survey", "").replace(""""id": "s",""", """"id": "s", "mobile_display": {"accessControl": "restricted"},""")
        val config = Json.decodeFromString(SurveyConfig.serializer(), restricted)
        rule.setContent { SurveyBottomSheet(config = config, onSubmit = { submitted += it }, onDismiss = {}) }
        // A swipe down on a restricted sheet must leave it open, which the check that "Yes" is
        // still displayed confirms.
        rule.onNodeWithText("Pick").performTouchInput { swipeDown() }
        rule.waitForIdle()
        rule.onNodeWithText("Yes").assertIsDisplayed().performClick()
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("Thank you!").assertExists()
        assertEquals(1, submitted.size)
    }
}
