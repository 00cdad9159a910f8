/*
 * Names of the library's settings, one enum constant each.
 */
package preferences

enum class SettingKey {
    IsLoggerEnabled,
    FeedbackValidityDuration,
    ShowFeedbackAfterSkip,
}
