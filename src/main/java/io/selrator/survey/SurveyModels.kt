/*
 * The survey as the host hands it over: a config decoded from JSON, its pages, questions and
 * choices, the mobile display settings and the answers the screens give back. Question fields keep
 * the snake_case names of the JSON; the mobile display settings keep their camelCase ones. Keys a
 * class does not know are skipped, so a config with extra fields still decodes.
 */
@file:OptIn(ExperimentalSerializationApi::class)

package io.selrator.survey

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys
import kotlinx.serialization.json.JsonObject

@Serializable
@JsonIgnoreUnknownKeys
data class SurveyConfig(
    val id: String,
    val name: String = "",
    val pages: List<SurveyPageConfig> = emptyList(),
    /** Read by SurveySettingsHelper and SurveyThemeConfig. */
    val settings: JsonObject? = null,
    val mobile_display: SurveyMobileDisplayConfig? = null,
)

@Serializable
@JsonIgnoreUnknownKeys
data class SurveyPageConfig(
    val id: String,
    val title: String? = null,
    val description: String? = null,
    val page_order: Int = 0,
    val questions: List<SurveyQuestionConfig> = emptyList(),
)

@Serializable
@JsonIgnoreUnknownKeys
data class SurveyQuestionConfig(
    val id: String,
    val text: String = "",
    val description: String? = null,
    val type: String? = null,
    val is_required: Boolean = false,
    val question_order: Int = 0,
    val choices: List<SurveyChoiceConfig> = emptyList(),
    val logic_rules: List<SurveyLogicRule> = emptyList(),
    /** Type-specific values (ranges, labels, rows, a link), read with PropertyResolver. */
    val properties: JsonObject? = null,
)

@Serializable
@JsonIgnoreUnknownKeys
data class SurveyChoiceConfig(
    val id: String,
    val label: String = "",
    val image_url: String? = null,
    val choice_order: Int = 0,
)

/**
 * When the answer meets `condition` against `value` ("equals", "not_equals", "contains",
 * "greater_than", "less_than"), Next takes `action` ("skip_to_page", "skip_to_question",
 * "end_survey") towards `targetId`.
 */
@Serializable
@JsonIgnoreUnknownKeys
data class SurveyLogicRule(
    val condition: String,
    val value: String? = null,
    val action: String,
    @SerialName("target_id") val targetId: String? = null,
)

@Serializable
@JsonIgnoreUnknownKeys
data class SurveyMobileDisplayConfig(
    val displayStyle: String? = null,
    val accessControl: String? = null,
    val interceptBackButton: Boolean? = null,
    val allowScrolling: Boolean? = null,
    val maxHeight: Int? = null,
    val showBranding: Boolean? = null,
    val showPowered: Boolean? = null,
    val popupConfig: SurveyPanelConfig? = null,
    val drawerConfig: SurveyPanelConfig? = null,
    val sheetConfig: SurveyPanelConfig? = null,
)

/** Size and corners of the popup, drawer or sheet; each reader uses the fields it needs. */
@Serializable
@JsonIgnoreUnknownKeys
data class SurveyPanelConfig(
    val widthPercent: Int? = null,
    val heightPercent: Int? = null,
    val cornerRadius: Int? = null,
)

/**
 * One question's answer. Each type fills the field it stores: answer_text (text, boolean, link,
 * "other" text), choice_id (multiple_choice, dropdown), answer_number (numeric scales), choice_ids
 * (multi_select, and ranking in ranked order) or matrix_answers (row to column).
 */
@Serializable
@JsonIgnoreUnknownKeys
data class SurveyAnswer(
    val question_id: String,
    val answer_text: String? = null,
    val choice_id: String? = null,
    val answer_number: Double? = null,
    val choice_ids: List<String>? = null,
    val matrix_answers: Map<String, String>? = null,
)
