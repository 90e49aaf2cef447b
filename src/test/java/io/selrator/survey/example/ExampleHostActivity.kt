/*
 * The README's example: a host app's Activity that decodes a survey config from JSON and shows it,
 * either full screen through SurveyActivity.launch or embedded in its own Compose screen through
 * SurveyContent. It keeps what its callbacks receive, so ExampleRun and the tests can read it.
 */
package io.selrator.survey.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import io.selrator.survey.SurveyAnswer
import io.selrator.survey.SurveyConfig
import io.selrator.survey.compose.SurveyActivity
import io.selrator.survey.compose.SurveyContent
import kotlinx.serialization.json.Json

class ExampleHostActivity : ComponentActivity() {
    companion object {
        const val EXTRA_CONFIG_JSON = "config_json"
        const val EXTRA_EMBEDDED = "embedded"
    }

    val submitted = mutableListOf<List<SurveyAnswer>>()
    var dismissCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = Json.decodeFromString(SurveyConfig.serializer(), intent.getStringExtra(EXTRA_CONFIG_JSON)!!)
        val onSubmit = { answers: List<SurveyAnswer> -> submitted += answers; Unit }
        val onDismiss = { dismissCount++; Unit }
        if (intent.getBooleanExtra(EXTRA_EMBEDDED, false)) {
            setContent {
                MaterialTheme {
                    SurveyContent(config = config, onSubmit = onSubmit, onDismiss = onDismiss)
                }
            }
        } else {
            SurveyActivity.launch(this, config, onSubmit, onDismiss)
        }
    }
}
