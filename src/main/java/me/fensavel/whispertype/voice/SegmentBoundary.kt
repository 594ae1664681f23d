package me.fensavel.whispertype.voice

enum class SegmentBoundary {
    /**
     * Cut at a quiet window found past the soft limit.
     */
    Pause,
    /** Cut at the byte cap or at the end of input; the speaker may or may not have paused here. */
    Hard
}
