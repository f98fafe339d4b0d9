/*
 * Plain classes dispatched by type on the default EventBus; most carry no data and only name the
 * screen or action to show.
 */
package ru.cyvodex.casesimulator

// The EventBus events that the screens, MainActivity and MusicService pass to each other.
class PauseMusic
class ResumeMusic
class RestartEvent
class ShowFullscreenEvent(val placement: String)
class HeaderVisibilityEvent(val visible: Boolean)
class SetBackgroundEvent(val image: String)
class OpenCaseTrigger(val fromClicker: Boolean)
class PreviewCaseTrigger
class DropDetailsTrigger
class CaseListTrigger
class InventoryTrigger
class CasinoTrigger
class ClickerTrigger
