/*
 * The README's example run (mvn -B test -Dtest=ExampleRun -Dsurvey.config=FILE): the example host
 * launches the survey from the config file, and this prints each screen, answers the questions it
 * shows (first choice, a short text), presses Start/Continue/Submit and prints what the host's
 * onSubmit and onDismiss received. Its name keeps it out of the plain test run.
 */
package io.selrator.survey.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import io.selrator.survey.SurveyConfig
import io.selrator.survey.SurveyLocalization
import io.selrator.survey.SurveySettingsHelper
import io.selrator.survey.launchSurvey
import io.selrator.survey.startHost
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs under Robolectric like a test but walks a real config file through the host, printing each
 * screen rather than asserting.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Advances the manual clock by 1000 ms so transitions settle, then prints every text node from
     * the unmerged tree, so each label appears separately.
     */
    private fun show(label: String) {
        rule.mainClock.advanceTimeBy(1000)
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("[$label] " + texts.joinToString(" | "))
    }

    /**
     * True when at least one node shows this text.
     */
    private fun present(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun run() {
        // Without the survey.config property, the bundled example file is used.
        val json = File(System.getProperty("survey.config") ?: "src/test/resources/example-survey.json").readText()
        val config = Json.decodeFromString(SurveyConfig.serializer(), json)
        // Settings are read separately to learn the welcome button text and the locale for the
        // button labels.
        val settings = SurveySettingsHelper.fromSettings(config.settings)
        val host = startHost(json)
        val scenario = launchSurvey(host)
        rule.mainClock.autoAdvance = false
        show("opened")
        // The welcome button is pressed only if it is actually shown.
        settings.welcomeScreen?.buttonText?.takeIf { present(it) }?.let {
            rule.onNodeWithText(it).performClick()
            show("started")
        }
        // Labels for continue, next and submit in the survey's locale; the first one found on
        // screen is pressed each step.
        val buttons = listOf("survey.continue", "survey.next", "survey.submit").map { SurveyLocalization.string(it, settings.locale) }
        // One step per page at most, skipped once the host has received a submit or a dismiss.
        repeat(config.pages.size) { step ->
            if (host.submitted.isNotEmpty() || host.dismissCount > 0) return@repeat
            rule.mainClock.advanceTimeBy(1000)
            // Only questions visible now are answered: the first text field gets "Example answer",
            // and other questions get their lowest-ordered choice if its label is shown.
            config.pages.flatMap { it.questions }.filter { present(it.text) }.forEach { question ->
                val first = question.choices.minByOrNull { it.choice_order }
                if (question.type == "text") rule.onAllNodes(hasSetTextAction())[0].performTextInput("Example answer")
                else if (first != null && present(first.label)) rule.onAllNodesWithText(first.label)[0].performClick()
            }
            show("page ${step + 1} answered")
            // If no known button is shown, the step ends without a click.
            val button = buttons.firstOrNull { present(it) } ?: return@repeat
            rule.onNodeWithText(button).performClick()
        }
        show("after submit")
        println("onSubmit received: ${host.submitted}")
        // 5000 ms lets the thank-you screen's timed dismiss run.
        rule.mainClock.advanceTimeBy(5000)
        rule.waitForIdle()
        // If the activity can no longer be reached, it is reported as finishing.
        println("onDismiss called ${host.dismissCount} time(s); survey finishing: " + runCatching { var f = true; scenario.onActivity { f = it.isFinishing }; f }.getOrDefault(true))
    }
}
