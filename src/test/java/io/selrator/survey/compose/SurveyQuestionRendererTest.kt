/*
 * Renders SurveyQuestionRenderer directly, one question per type in a Column, and checks the
 * SurveyAnswer each interaction produces. render keeps each question's answer and "other" text in
 * remembered state, so the renderer always receives its latest answer. It also copies every answer
 * into the answers map by question id, and the assertions read from that map. Unknown types and a
 * link question are covered too.
 */
package io.selrator.survey.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import io.selrator.survey.SurveyAnswer
import io.selrator.survey.SurveyQuestionConfig
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SurveyQuestionRendererTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Keeps only the latest answer for each question id, overwritten on every change.
     */
    private val answers = mutableMapOf<String, SurveyAnswer>()

    /** Renders the questions as SurveyContent does: each keeps its last answer and "other" text. */
    private fun render(vararg questions: String) {
        val configs = questions.map { Json.decodeFromString(SurveyQuestionConfig.serializer(), it) }
        rule.setContent {
            Column {
                configs.forEach { question ->
                    var answer by remember { mutableStateOf<SurveyAnswer?>(null) }
                    var other by remember { mutableStateOf("") }
                    // Feeding the stored answer back is what lets multi_select add Dog to Cat
                    // instead of replacing it.
                    SurveyQuestionRenderer(question, answer, { answer = it; answers[question.id] = it },
                        otherText = other, onOtherTextChanged = { other = it })
                }
            }
        }
    }

    /**
     * Gives the first label the highest choice_order, so ("First", "Second") become 2 and 1 and
     * show as Second, then First.
     */
    private fun choices(vararg labels: String) =
        labels.mapIndexed { i, label -> """{"id": "${label.lowercase()}", "label": "$label", "choice_order": ${labels.size - i}}""" }.joinToString(",")

    @Test
    fun choiceQuestionsStoreTheChosenIdsAndOtherText() {
        render(
            """{"id": "mc", "text": "MC", "type": "multiple_choice", "choices": [${choices("Red", "Other")}]}""",
            """{"id": "ms", "text": "MS", "type": "multi_select", "choices": [${choices("Cat", "Dog")}]}""",
            """{"id": "dd", "text": "DD", "type": "dropdown", "choices": [${choices("Oslo", "Rome")}]}""",
        )
        // Choosing Other shows a text field; the typed text is kept as answer_text next to
        // choice_id "other".
        rule.onNodeWithText("Other").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Green")
        rule.onNodeWithText("Cat").performClick()
        rule.onNodeWithText("Dog").performClick()
        rule.onNodeWithText("Select an option").performClick()
        // The dropdown item is clicked through its semantics action after the placeholder opens
        // the menu.
        rule.onNodeWithText("Rome").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(SurveyAnswer("mc", choice_id = "other", answer_text = "Green"), answers["mc"])
        assertEquals(listOf("cat", "dog"), answers["ms"]?.choice_ids)
        assertEquals("rome", answers["dd"]?.choice_id)
    }

    @Test
    fun scaleQuestionsStoreTheirNumberOrText() {
        render(
            """{"id": "b", "text": "B", "type": "boolean"}""",
            """{"id": "r", "text": "R", "type": "rating"}""",
            """{"id": "n", "text": "N", "type": "nps"}""",
            """{"id": "t", "text": "T", "type": "thumbs"}""",
            """{"id": "e", "text": "E", "type": "emoji"}""",
            """{"id": "s", "text": "S", "type": "slider", "properties": {"min": 0, "max": 100, "step": 10}}""",
        )
        rule.onNodeWithText("No").performClick()
        // Index 3 is the fourth star, recorded as 4.0.
        rule.onAllNodes(hasText("\u2605"))[3].performClick()
        rule.onNodeWithText("9").performClick()
        rule.onNodeWithText("\uD83D\uDC4E").performClick()
        rule.onNodeWithText("\uD83D\uDE04").performClick()
        rule.onNode(androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(43f) }
        assertEquals("false", answers["b"]?.answer_text)
        // In order: rating 4, nps 9, thumbs 0, emoji 5, slider 40.
        assertEquals(listOf(4.0, 9.0, 0.0, 5.0, 40.0), listOf("r", "n", "t", "e", "s").map { answers[it]?.answer_number })
    }

    @Test
    fun textLinkMatrixAndRankingAnswersAndUnknownTypes() {
        render(
            """{"id": "x", "text": "X", "type": "text"}""",
            """{"id": "l", "text": "L", "type": "link", "properties": {"url": "https://example.com/a", "buttonText": "Read"}}""",
            """{"id": "m", "text": "M", "type": "matrix", "properties": {"rows": ["Speed"], "columns": ["Bad", "Good"]}}""",
            """{"id": "k", "text": "K", "type": "ranking", "choices": [${choices("First", "Second")}]}""",
            """{"id": "u", "text": "U", "type": "hologram"}""",
        )
        rule.onNode(hasSetTextAction()).performTextInput("Hi")
        rule.onNodeWithText("Good").performClick()
        // Moving the first shown row (Second, order 1) down puts First above it, giving the ids
        // first, second.
        rule.onAllNodesWithContentDescription("Move down")[0].performClick()
        // An unknown type shows a placeholder naming the type instead of failing.
        rule.onNodeWithText("Unsupported: hologram").assertExists()
        assertEquals("Hi", answers["x"]?.answer_text)
        assertEquals(mapOf("Speed" to "Good"), answers["m"]?.matrix_answers)
        assertEquals(listOf("first", "second"), answers["k"]?.choice_ids)
        // The click is wrapped so that a failure from it cannot end the test; the answer is still
        // expected to hold the link's url.
        runCatching { rule.onNodeWithText("Read").performClick() }
        assertEquals("https://example.com/a", answers["l"]?.answer_text)
    }
}
