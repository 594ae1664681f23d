package me.fensavel.whispertype.voice

/** What model.json says of an installed model: its spec and the generation it was installed as. */
data class InstalledModelManifest(val spec: ModelSpec, val generation: String)
