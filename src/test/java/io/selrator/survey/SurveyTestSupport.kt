/*
 * Shared by the tests: survey configs as JSON, and starting the example host, which hands the
 * config to SurveyActivity.launch (or shows SurveyContent itself when embedded).
 */
package io.selrator.survey

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.selrator.survey.compose.SurveyActivity
import io.selrator.survey.example.ExampleHostActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** One required multiple-choice question on page 1, an optional text question on page 2. */
fun twoPageSurvey(settings: String = "{}", display: String = "null") = """
    {"id": "s1", "name": "Coffee survey", "settings": $settings, "mobile_display": $display,
     "pages": [
       {"id": "p2", "page_order": 2, "questions": [{"id": "q2", "text": "Anything else?", "type": "text"}]},
       {"id": "p1", "page_order": 1, "questions": [
         {"id": "q1", "text": "Favourite drink?", "type": "multiple_choice", "is_required": true,
          "choices": [{"id": "tea", "label": "Tea", "choice_order": 2}, {"id": "coffee", "label": "Coffee", "choice_order": 1}]}]}
     ]}
""".trimIndent()

fun startHost(configJson: String, embedded: Boolean = false): ExampleHostActivity {
    val intent = Intent(ApplicationProvider.getApplicationContext(), ExampleHostActivity::class.java)
        .putExtra(ExampleHostActivity.EXTRA_CONFIG_JSON, configJson)
        .putExtra(ExampleHostActivity.EXTRA_EMBEDDED, embedded)
    return Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().get()
}

/** Starts the SurveyActivity that the host asked for. */
fun launchSurvey(host: ExampleHostActivity): ActivityScenario<SurveyActivity> =
    ActivityScenario.launch(shadowOf(host).nextStartedActivity)
