/*
 * The labels the survey screens show, by key, in the survey's locale. "es-MX" and "es_MX" read
 * as "es"; a locale without a table, or a key missing from it, falls back to English, and a key
 * English lacks comes back as itself.
 */
package io.selrator.survey

/**
 * A single shared lookup whose only state is the read-only table below, built once when the object
 * is first used; callers pass a key and the survey's locale on every call, and nothing is cached
 * between calls.
 */
object SurveyLocalization {
    /**
     * Keyed by a bare lower-case language code, because string() cuts a locale down to that form
     * before looking it up. All four tables carry the same 18 keys, so the English fallback only
     * matters for a language with no table. A key added to only one table makes every other
     * language show its English text.
     */
    private val strings: Map<String, Map<String, String>> = mapOf(
        "en" to mapOf(
            "survey.please_answer" to "Please answer all required questions",
            "survey.previous" to "Previous",
            "survey.next" to "Next",
            "survey.continue" to "Continue",
            "survey.submit" to "Submit",
            "survey.start" to "Start",
            "survey.thank_you" to "Thank you!",
            "survey.thank_you_message" to "Your response has been recorded.",
            "survey.type_answer" to "Type your answer",
            "survey.other" to "Please specify",
            "survey.select" to "Select an option",
            "survey.yes" to "Yes",
            "survey.no" to "No",
            "survey.open_link" to "Open link",
            "survey.not_likely" to "Not likely",
            "survey.very_likely" to "Very likely",
            "survey.move_up" to "Move up",
            "survey.move_down" to "Move down",
        ),
        "es" to mapOf(
            "survey.please_answer" to "Responde todas las preguntas obligatorias",
            "survey.previous" to "Anterior",
            "survey.next" to "Siguiente",
            "survey.continue" to "Continuar",
            "survey.submit" to "Enviar",
            "survey.start" to "Comenzar",
            "survey.thank_you" to "¡Gracias!",
            "survey.thank_you_message" to "Tu respuesta ha sido registrada.",
            "survey.type_answer" to "Escribe tu respuesta",
            "survey.other" to "Especifica",
            "survey.select" to "Elige una opción",
            "survey.yes" to "Sí",
            "survey.no" to "No",
            "survey.open_link" to "Abrir enlace",
            "survey.not_likely" to "Poco probable",
            "survey.very_likely" to "Muy probable",
            "survey.move_up" to "Subir",
            "survey.move_down" to "Bajar",
        ),
        "fr" to mapOf(
            "survey.please_answer" to "Veuillez répondre à toutes les questions obligatoires",
            "survey.previous" to "Précédent",
            "survey.next" to "Suivant",
            "survey.continue" to "Continuer",
            "survey.submit" to "Envoyer",
            "survey.start" to "Commencer",
            "survey.thank_you" to "Merci !",
            "survey.thank_you_message" to "Votre réponse a été enregistrée.",
            "survey.type_answer" to "Saisissez votre réponse",
            "survey.other" to "Précisez",
            "survey.select" to "Choisissez une option",
            "survey.yes" to "Oui",
            "survey.no" to "Non",
            "survey.open_link" to "Ouvrir le lien",
            "survey.not_likely" to "Peu probable",
            "survey.very_likely" to "Très probable",
            "survey.move_up" to "Monter",
            "survey.move_down" to "Descendre",
        ),
        "de" to mapOf(
            "survey.please_answer" to "Bitte beantworten Sie alle Pflichtfragen",
            "survey.previous" to "Zurück",
            "survey.next" to "Weiter",
            "survey.continue" to "Fortfahren",
            "survey.submit" to "Absenden",
            "survey.start" to "Starten",
            "survey.thank_you" to "Vielen Dank!",
            "survey.thank_you_message" to "Ihre Antwort wurde gespeichert.",
            "survey.type_answer" to "Ihre Antwort",
            "survey.other" to "Bitte angeben",
            "survey.select" to "Option wählen",
            "survey.yes" to "Ja",
            "survey.no" to "Nein",
            "survey.open_link" to "Link öffnen",
            "survey.not_likely" to "Unwahrscheinlich",
            "survey.very_likely" to "Sehr wahrscheinlich",
            "survey.move_up" to "Nach oben",
            "survey.move_down" to "Nach unten",
        ),
    )

    /**
     * Never returns null: the result is the label, the English label, or the key itself. Callers
     * can therefore use it directly as display text.
     */
    fun string(key: String, locale: String?): String {
        // Lowercases first, which does not depend on the device locale. It then cuts at the first
        // '-' and then at the first '_'. For example, "ES_mx" becomes "es_mx", stays whole at the
        // dash step and becomes "es" at the underscore step. "pt-BR" becomes "pt", which has no
        // table. A null locale stays null and matches no table.
        val language = locale?.lowercase()?.substringBefore('-')?.substringBefore('_')
        // Lookup runs in three steps: the language's table, then the English table, then the key.
        // For example, ("survey.next", "de-AT") gives "Weiter", and ("survey.foo", "fr") gives
        // "survey.foo". getValue("en") would throw only if the English table were removed.
        return strings[language]?.get(key) ?: strings.getValue("en")[key] ?: key
    }
}
